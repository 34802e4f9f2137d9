/*
 * Four String fields and an int dLocation, default 0, all public.
 */
package com.zennodor.hil.models;

public class ViewDistInfo {
   public String dName, dID, dMobile, dCategory;
   public int dLocation;
}
