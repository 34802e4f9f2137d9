package com.zennodor.hil.util.camerautil;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A new, empty JPEG file for one photo, in the app's files folder under images/ (the folder the
 * FileProvider "com.zennodor.hil" shares as files-path images/). Its name is the given name, then
 * the time it was made, e.g. images/FOOD_BILL_20240131_101500_123.jpg.
 */
public class ImageFile {

    private static final String FOLDER = "images";
    private final File file;

    public ImageFile(Context context, String name) throws IOException {
        File folder = new File(context.getFilesDir(), FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        file = new File(folder, name + "_" + time + ".jpg");
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Cannot create " + file);
        }
    }

    public File getFile() {
        return file;
    }
}
