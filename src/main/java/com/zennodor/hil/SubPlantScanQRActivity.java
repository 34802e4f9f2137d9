/*
 * Submits a list of scanned codes to a server endpoint, choosing activate or deactivate from the
 * "activityMode" intent extra that onCreate reads. onCreate has to run setUIViews before
 * setClickListener, because the listeners use the views that setUIViews looks up. A submit click
 * checks the list and connectivity. scanQRRequest then queues a Volley request built from
 * getScanQRParams and shows the shared progress dialog. This activity is both the success and the
 * error listener, so onResponse or onErrorResponse dismisses that dialog and reports the outcome
 * through setStatusDialog. The barcodes list is shared by submission, the count badge handler and
 * the result dialogs, each of which clears it.
 */
package com.zennodor.hil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.SubPlantSerialNumbersModel;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SubPlantScanQRActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    private ProgressDialog dialog;
    private Context ctx;
    private DB dataBase;
    private RelativeLayout permissionLayout, cameraLayout;
    private Button manualBtn;
    private String activityParent;
    /**
     * Defaults to true, so an absent or unrecognised activityMode extra gives activate mode.
     */
    private boolean isActive = true;

    Button submitBtn;
    TextView serialCountBtn, grantPermissionBtn;

    /**
     * Codes waiting to be submitted. getBarcodeValues joins them into the scanned_codes parameter,
     * and the list is cleared after a successful submit or when a result dialog is closed.
     */
    private List<String> barcodes = new ArrayList<>();
    /**
     * Sent as a serializable extra to the list screen by the invalid-coupons button in
     * setResponseDialog.
     */
    private List<SubPlantSerialNumbersModel> invalidResponseNumbers = new ArrayList<>();


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font injection apply to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_plant_scan_qr);
        Toolbar toolbar = (Toolbar) findViewById(R.id.plantScanQR_toolbar);
        toolbar.setTitle("");
        View toolbarBack = toolbar.findViewById(R.id.plantScanQR_backBtn);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) toolbar.findViewById(R.id.plantScanQR_titleText);


        // Only "activate" or "deactivate", in any case, changes the title and mode. Null, empty or
        // any other value leaves isActive true and the title as the layout defines it.
        activityParent = getIntent().getStringExtra("activityMode");
        if (activityParent != null && !activityParent.isEmpty()) {
            if (activityParent.equalsIgnoreCase("activate")) {
                isActive = true;
                title.setText(getApplication().getResources().getString(R.string.plant_ad_codes_activate_title));
            } else if (activityParent.equalsIgnoreCase("deactivate")){
                isActive = false;
                title.setText(getApplication().getResources().getString(R.string.plant_ad_codes_deactivate_title));
            }
        }

        // The custom back view above replaces navigation, so the default icon and up arrow are
        // removed and the content insets are zeroed.
        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // ctx must be set before setUIViews, since the progress dialog and the status dialogs are
        // built on it.
        ctx = this;
        dataBase = new DB(this);

        setUIViews();
        setClickListener();
    }

    private void setUIViews() {
        // Created once here and reused for every request. A touch outside does not cancel it, so
        // it stays up until a response callback dismisses it.
        dialog = new ProgressDialog(ctx);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        submitBtn = (Button) findViewById(R.id.plantScanQR_submitBtn);
        serialCountBtn = (TextView) findViewById(R.id.plantScanQR_countFab);
        serialCountBtn.setText("0");
        grantPermissionBtn = (TextView) findViewById(R.id.plantScanQR_grantText);
        cameraLayout = (RelativeLayout) findViewById(R.id.plantScanQR_cameraLayout);
        permissionLayout = (RelativeLayout) findViewById(R.id.planScanQR_noCameraLayout);
        manualBtn = (Button) findViewById(R.id.plantScanQR_manualBtn);
    }

    private void setClickListener(){
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast reports the list size before the empty check runs. An empty list then
                // shows a failure dialog and sends no request.
                Toast.makeText(ctx, "submit -> " + barcodes.size(), Toast.LENGTH_SHORT).show();
                if (barcodes == null || barcodes.size() == 0) {
                    setStatusDialog(false, "No Barcodes Scanned to Submit!");
                } else {
                    // Connectivity is checked before queuing, so an offline device gets an
                    // immediate dialog instead of waiting for a Volley error.
                    if (isNetworkAvailable()) {
                        if (isActive) {
                            scanQRRequest("https://portal.example/api/android/v/1.0/scan-coupon/activate-scanned");
                        } else {
                            scanQRRequest("https://portal.example/api/android/v/1.0/scan-coupon/deactivate-scanned");
                        }
                    } else {
                        setStatusDialog(false, "Please Check your Connection!");
                    }
                }
            }
        });

        serialCountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list screen only when there is at least one code. No extras are
                // attached.
                if (barcodes != null && barcodes.size() != 0) {
                    Intent intent = new Intent(ctx, PlantScanQRListActivity.class);
                    startActivity(intent);
                }
            }
        });


        grantPermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts this activity with its original intent, so the activityMode extra, and
                // the mode it selects, carry over to the new instance.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });

        manualBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current mode as the same activityMode values that onCreate parses,
                // then finishes so that going back does not return here.
                Intent intent = new Intent(SubPlantScanQRActivity.this, SubPlantManualEntryActivity.class);
                if (isActive) {
                    intent.putExtra("activityMode", "activate");
                } else {
                    intent.putExtra("activityMode", "deactivate");
                }
                startActivity(intent);
                finish();
            }
        });
    }



    /**
     * True only when an active network exists and reports connected. This says nothing about
     * whether the server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Parameters are built at call time from the current barcodes. The request is tagged
     * "Plant_Coupon" in the app-wide queue, and the progress dialog shown here is dismissed by
     * whichever callback Volley delivers.
     */
    public void scanQRRequest(String url) {
        CustomRequest strReq = new CustomRequest(Request.Method.GET, url, getScanQRParams(), this, this, PARSER_TYPE.CUSTOMER);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq, "Plant_Coupon");
        if (dialog != null) {
            dialog.show();
        }
    }


    /**
     * Sends the token from the local DB plus the joined list. For example, codes A1 and B2 give
     * scanned_codes "A1,B2".
     */
    public Map<String, String> getScanQRParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("api_token", dataBase.getApiToken());
        map.put("scanned_codes", getBarcodeValues(barcodes));
        return map;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (error != null) {
                if (error instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (error instanceof NetworkError) {
                    Log.e("Err_Connection", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("Err_Connection", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("Err_Connection", getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            } else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        Log.e("Plant_Scan_QR_TAG", String.valueOf(response));
        // Responses that are not Strings are ignored after the progress dialog is dismissed.
        if (response != null && response instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String) response);
                // optString yields an empty value when "status" is missing, so neither branch runs
                // and no dialog appears. The same happens for any status other than success or
                // fail.
                String status = jsonObject.optString("status");
                if (status.equalsIgnoreCase("success")) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    barcodes.clear();

                    setStatusDialog(true, "Submitted Successfully!");

                } else if (status.equalsIgnoreCase("fail")) {
                    // getJSONObject and getJSONArray throw if "error" or "messages" is absent.
                    // Control then falls to the catch block, which shows the server-error dialog.
                    JSONObject error = jsonObject.getJSONObject("error");
                    JSONArray messages = error.getJSONArray("messages");
                    String errorMsg = null;

                    // The last String element wins. For example, ["a", 5, "b"] gives "b". If no
                    // element is a String, errorMsg stays null when it reaches the dialog.
                    for (int i=0; i<messages.length(); i++) {
                        Object obj = messages.get(i);
                        if (obj instanceof String) {
                            errorMsg = String.valueOf(obj);
                        }
                    }

                    setStatusDialog(false, errorMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setStatusDialog(false, getResources().getString(R.string.server_error));
            }
        }
    }


    /**
     * Builds a new Dialog on every call. It is separate from the progress dialog field, which the
     * local variable shadows. The flag only picks the icon; the message is set the same way in
     * both branches, and OK just dismisses.
     */
    public void setStatusDialog(boolean isSuccess, String message) {
        final Dialog dialog = new Dialog(ctx, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView titleText = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);
        if (isSuccess) {
            imageView.setImageResource(R.drawable.ic_success_icon);
            titleText.setText(message);
        } else {
            imageView.setImageResource(R.drawable.ic_nodata);
            titleText.setText(message);
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Shows the valid and invalid counts. Each way out (OK, the close icon or the invalid-coupons
     * button) clears barcodes and resets the badge to "0" before dismissing.
     */
    public void setResponseDialog(int validCount, int invalidCount) {
        final Dialog dialog = new Dialog(ctx, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_plant_codes_list);

        TextView validCouponsVal = (TextView) dialog.findViewById(R.id.dialog_plantCodes_validCouponsVal);
        TextView invalidCouponsVal = (TextView) dialog.findViewById(R.id.dialog_plantCodes_invalidCouponsVal);
        validCouponsVal.setText(String.valueOf(validCount));
        invalidCouponsVal.setText(String.valueOf(invalidCount));
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_plantCodes_okBtn);
        Button invalidCoupons = (Button) dialog.findViewById(R.id.dialog_plantCodes_invalidCouponsBtn);
        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.dialog_plantCodes_closeBtn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barcodes.clear();
                serialCountBtn.setText("0");
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barcodes.clear();
                serialCountBtn.setText("0");
                dialog.dismiss();
            }
        });

        invalidCoupons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, PlantScanQRListActivity.class);
                // The cast depends on ArrayList being Serializable. Writing the extra also needs
                // every SubPlantSerialNumbersModel element to be serializable.
                intent.putExtra("couponsList", (Serializable) invalidResponseNumbers);
                intent.putExtra("activityMode", "invalid");
                startActivity(intent);
                barcodes.clear();
                serialCountBtn.setText("0");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reads only the "status" key, mapping a missing or JSON-null value to "N/A".
     */
    private String optString(JSONObject jsonObject) {
        if (jsonObject.isNull("status"))
            return "N/A";
        return jsonObject.optString("status");
    }

    /**
     * Returns 0 for a missing or null key. Otherwise it returns optInt's coerced value, which is
     * also 0 when the value is not numeric.
     */
    private int optInt(JSONObject jsonObject, String param) {
        if (jsonObject.isNull(param))
            return 0;
        return jsonObject.optInt(param);
    }

    /**
     * A comma follows every element except the last, so three codes give "x,y,z". An empty list
     * yields an empty result.
     */
    private String getBarcodeValues(List<String> barcodes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i=0; i<barcodes.size(); i++) {
            if (i != barcodes.size() -1) {
                stringBuilder.append(barcodes.get(i)).append(",");
            } else {
                stringBuilder.append(barcodes.get(i));
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public void onSessionError(String message) {

    }
}
