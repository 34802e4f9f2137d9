/*
 * Three public String fields: distName, retName and lastDate, the date kept as text.
 */
package com.zennodor.hil.models;

public class PMSRepInfo {
    public String distName, retName, lastDate;
}
