/*
 * Six public String fields, each null until a caller assigns it.
 */
package com.zennodor.hil.models;

public class DistVisitsInfo {
    public String dID, dName, dType, dAddress, dCity, dPropName;
}
