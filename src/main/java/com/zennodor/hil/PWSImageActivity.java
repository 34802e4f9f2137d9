/*
 * Loads a single image from the address in the intent and shows it full screen. The activity is
 * both the success and the error listener of one ImageRequest sent through MyApplication's queue.
 * A progress spinner is visible while the request runs. Either callback hides the spinner, then
 * shows the bitmap or falls back to a placeholder with an error text.
 */
package com.zennodor.hil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows one workshop image, whose address RecordWorkshopActivity passes as "_imageUrl". The image
 * is fetched through the shared Volley queue.
 */
public class PWSImageActivity extends AppCompatActivity implements Response.Listener<Bitmap>, Response.ErrorListener {

    ImageView pwsImage;
    TextView errorText;
    private ProgressBar spinner;
    String _imageUrl;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pws_image);

        _imageUrl = getIntent().getStringExtra("_imageUrl");

        pwsImage = (ImageView) findViewById(R.id.pwsImage_imageView);
        errorText = (TextView) findViewById(R.id.pwsImage_errorText);
        spinner = (ProgressBar) findViewById(R.id.pwsImage_progressBar);

        findViewById(R.id.pwsImage_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A null or empty address skips the request and shows the placeholder and error text at
        // once.
        if (_imageUrl != null && !_imageUrl.isEmpty()) {
            // The screen width bounds both dimensions and FIT_CENTER keeps the aspect ratio, so on
            // a 1080-pixel-wide screen the decoded bitmap fits within 1080 by 1080; RGB_565 stores
            // it at two bytes per pixel.
            int maxSize = getResources().getDisplayMetrics().widthPixels;
            ImageRequest imageRequest = new ImageRequest(_imageUrl, this, maxSize, maxSize,
                    ImageView.ScaleType.FIT_CENTER, Bitmap.Config.RGB_565, this);
            MyApplication.getInstance().addToRequestQueue(imageRequest, "PWSImage");
            // Volley delivers both callbacks on the main thread, so they can hide this spinner
            // directly.
            spinner.setVisibility(View.VISIBLE);
        } else {
            showError();
        }
    }

    @Override
    public void onResponse(Bitmap response) {
        spinner.setVisibility(View.GONE);
        pwsImage.setImageBitmap(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("PWSImage_Err", String.valueOf(error));
        spinner.setVisibility(View.GONE);
        showError();
    }

    private void showError() {
        pwsImage.setImageResource(R.drawable.ic_nodata);
        errorText.setVisibility(View.VISIBLE);
    }
}
