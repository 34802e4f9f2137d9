/*
 * Three String fields and a boolean oStatus that starts false.
 */
package com.zennodor.hil.models;

public class VisitsOthersInfo {
    public String oName, oId, oPlanned;
    public boolean oStatus;
}
