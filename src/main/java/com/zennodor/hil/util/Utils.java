package com.zennodor.hil.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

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

    /**
     * Opens the dialler with the number filled in; it does not place the call. A missing or JSON
     * null mobile holds "N/A", so it is treated like an empty number and only a Toast is shown.
     */
    public static void dial(Context ctx, String mobile) {
        if (!mobile.isEmpty() && !mobile.equals("N/A")) {
            ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
        } else {
            Toast.makeText(ctx.getApplicationContext(), "No Number Available to Call!", Toast.LENGTH_SHORT).show();
        }
    }
}
