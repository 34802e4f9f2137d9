/*
 * Three String fields and a boolean mdStatus that starts false.
 */
package com.zennodor.hil.models;

public class VisitsMDInfo {
    public String mdName, mdId, mdPlanned;
    public boolean mdStatus;
}
