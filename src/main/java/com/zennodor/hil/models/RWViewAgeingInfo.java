/*
 * Three public String fields with capitalised names, all null until set.
 */
package com.zennodor.hil.models;

public class RWViewAgeingInfo {
    public String DisName, LastCond,RetContName;

}
