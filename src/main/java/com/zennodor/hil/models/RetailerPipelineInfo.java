/*
 * Public String fields plus an int rLocation that defaults to 0.
 */
package com.zennodor.hil.models;

public class RetailerPipelineInfo {
    public String rName, rId, rMobile, rCategory, rStatus,rCheckIns;
    public int rLocation;
}
