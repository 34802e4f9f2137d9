package com.zennodor.hil.util;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.zennodor.hil.R;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

    public static void showAlertWithMessage(Context ctx, String message) {
        new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
