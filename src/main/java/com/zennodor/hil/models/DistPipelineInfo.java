/*
 * Public fields for one entry; all are Strings except the int dLocation, which defaults to 0.
 */
package com.zennodor.hil.models;

public class DistPipelineInfo {
    public String dID, dName, dMobile, dCategory,dStatus;
    public int dLocation;
}
