package com.zennodor.hil.util.camerautil;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The screen side of taking a photo with the camera app: the Presenter asks it to start the
 * camera for a file, then to show the photo taken or an error.
 */
public interface View {

    /**
     * Starts the camera app so that it writes the photo into imageFile.
     */
    void openCamera(Context context, ImageFile imageFile);

    /**
     * The photo is in the file at path (an absolute file path).
     */
    void showImagePreview(@NonNull String path);

    void showImageError();
}
