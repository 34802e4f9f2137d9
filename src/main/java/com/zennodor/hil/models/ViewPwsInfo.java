/*
 * Holds plumCount and cDate, both kept as Strings rather than a number or date.
 */
package com.zennodor.hil.models;

public class ViewPwsInfo {
    public String plumCount, cDate;
}
