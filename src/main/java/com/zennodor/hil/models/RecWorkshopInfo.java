/*
 * Same public fields as RecWorkshopModel, but without parcel support.
 */
package com.zennodor.hil.models;

import android.graphics.drawable.Drawable;

public class RecWorkshopInfo {
    public String rName, rMobileNum, rClass, rType;
    public boolean isVisible;
    public Drawable rDelImage;
}
