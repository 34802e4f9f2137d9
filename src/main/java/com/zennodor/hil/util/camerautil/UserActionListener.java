package com.zennodor.hil.util.camerautil;

import android.content.Context;

import java.io.IOException;

/**
 * What the screen tells the Presenter while a photo is taken.
 */
public interface UserActionListener {

    /**
     * Makes a new image file whose name starts with fileName and asks the View to open the camera
     * for it.
     */
    void takePicture(Context context, String fileName) throws IOException;

    /**
     * The camera app returned with a photo.
     */
    void imageAvailable();

    /**
     * The camera app returned without a photo.
     */
    void imageCaptureFailed();
}
