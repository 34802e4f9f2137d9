/*
 * Carries the same fields as RecWorkshopInfo but implements Parcelable, so it can travel inside
 * Android Intents or Bundles. writeToParcel and the Parcel constructor must handle fields in the
 * same order: four strings, a visibility byte, then one value slot for the image.
 */
package com.zennodor.hil.models;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class RecWorkshopModel implements Parcelable {
    public String rName, rMobileNum, rClass, rType;
    public boolean isVisible;
    public Drawable rDelImage;

    /**
     * Reads back in write order; since the writer puts null in the image slot, rDelImage always
     * comes back null.
     */
    public RecWorkshopModel(Parcel in) {
        rName = in.readString();
        rMobileNum = in.readString();
        rClass = in.readString();
        rType = in.readString();
        isVisible = in.readByte() != 0;
        rDelImage = (Drawable) in.readValue(Drawable.class.getClassLoader());
    }

    /**
     * Empty constructor for building an instance field by field.
     */
    public RecWorkshopModel(){}

    public static final Creator<RecWorkshopModel> CREATOR = new Creator<RecWorkshopModel>() {
        @Override
        public RecWorkshopModel createFromParcel(Parcel in) {
            return new RecWorkshopModel(in);
        }

        @Override
        public RecWorkshopModel[] newArray(int size) {
            return new RecWorkshopModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rName);
        dest.writeString(rMobileNum);
        dest.writeString(rClass);
        dest.writeString(rType);
        dest.writeByte((byte) (isVisible ? 1 : 0));
        // A Drawable cannot be parcelled, so null is written in its place.
        dest.writeValue(null);
    }
}
