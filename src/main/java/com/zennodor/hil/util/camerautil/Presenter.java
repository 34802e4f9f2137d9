package com.zennodor.hil.util.camerautil;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Takes a photo through the camera app: makes the image file, has the View start the camera for
 * it, and when the camera returns shows the photo (a file that is no longer empty) or an error.
 * One photo at a time; a new takePicture replaces the file waited for.
 */
public class Presenter implements UserActionListener {

    private static final String TAG = "camerautil.Presenter";
    private final View view;
    private ImageFile imageFile;

    public Presenter(View view) {
        this.view = view;
    }

    @Override
    public void takePicture(Context context, String fileName) throws IOException {
        imageFile = new ImageFile(context, fileName);
        view.openCamera(context, imageFile);
    }

    @Override
    public void imageAvailable() {
        if (imageFile != null && imageFile.getFile().length() > 0) {
            view.showImagePreview(imageFile.getFile().getAbsolutePath());
        } else {
            Log.e(TAG, "imageAvailable: no photo in the image file");
            imageCaptureFailed();
        }
    }

    @Override
    public void imageCaptureFailed() {
        // The empty file made for the photo is not needed any more.
        if (imageFile != null && imageFile.getFile().length() == 0) {
            imageFile.getFile().delete();
        }
        imageFile = null;
        view.showImageError();
    }
}
