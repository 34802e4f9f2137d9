/*
 * String fields plus a boolean dStatus, false until set; dPlanned is text.
 */
package com.zennodor.hil.models;

public class VisitsDistInfo {
    public String dName, dId, dCategory, dPlanned;
    public boolean dStatus;
}
