/*
 * Public String fields plus an int rLocation defaulting to 0; no accessors.
 */
package com.zennodor.hil.models;

public class ViewRetailerInfo {
    public String rName, rId, rMobile, rCategory,rCheckIns;
    public int rLocation;
}
