/*
 * Two String fields and an int Status, which defaults to 0 until set.
 */
package com.zennodor.hil.models;

public class SalesPlanInfo {
    public String ActivityPlanned,ChannelPartners;
    public int Status;
}
