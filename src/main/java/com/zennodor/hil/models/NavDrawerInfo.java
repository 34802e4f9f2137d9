/*
 * Pairs a title string with an int value that defaults to 0.
 */
package com.zennodor.hil.models;

public class NavDrawerInfo {

    public String contentTitle;

    public int contentValue;
}
