/*
 * Four String fields and a boolean rStatus that starts false.
 */
package com.zennodor.hil.models;

public class VisitsRetailerInfo {
    public String rName, rId, rCategory, rPlanned;
    public boolean rStatus;
}
