/*
 * Shows one distributor's primary and secondary sales target, achieved value and difference for a
 * single month. onCreate reads the distributor id, month and year from the intent. If the device
 * is connected, volleyConn queues a GET built from getParams_2 and shows the progress dialog.
 * onResponse fills the views from the "data" object and colours each difference by its sign. The
 * status dialog's OK button finishes the activity, and onDestroy cancels the request kept in
 * strReq.
 */
package com.zennodor.hil;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.Utils;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TrackSalesTargetActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    TextView distName, priShortFall, secShortFall, priAssigned, priAchieved, secAssigned, secAchieved, monthVal;
    /**
     * Absolute values of the server's primary and secondary shortfall, as displayed.
     */
    double pri_Shortfall, sec_Shortfall;
    String _distName, _distId;
    private ProgressDialog dialog;
    private CustomRequest strReq;
    /**
     * selMonth is 1-based, because getMonth subtracts 1 before indexing.
     */
    private int selYear = 0, selMonth = 0;
    TextView pri_ShortfallText, sec_ShortfallText;

    DB dataBase;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before the content view is attached. On API 19 and above the layout may extend
        // past the system bars, and the navigation bar becomes translucent.
        if (Build.VERSION.SDK_INT >= 19) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_sales_target);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        View toolbarBack = toolbar.findViewById(R.id.trackST_backBtn);
        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        _distName = getIntent().getStringExtra("dist_name");
        _distId = getIntent().getStringExtra("dist_id");

        // Month defaults to 1 when the extra is absent. Any other value must be a valid 1-based
        // month, or getMonth throws.
        selMonth = getIntent().getIntExtra("dist_month", 1);
        selYear = getIntent().getIntExtra("dist_year", 2016);

        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        dataBase = new DB(this);
        distName = (TextView) findViewById(R.id.trackST_disName);
        priShortFall = (TextView) findViewById(R.id.trackST_shortfallVal);
        priAssigned = (TextView) findViewById(R.id.trackST_pri_assigned);
        priAchieved = (TextView) findViewById(R.id.trackST_pri_achived);

        secShortFall = (TextView) findViewById(R.id.trackST_sec_shortfallVal);
        secAssigned = (TextView) findViewById(R.id.trackST_sec_assigned);
        secAchieved = (TextView) findViewById(R.id.trackST_sec_achived);

        monthVal = (TextView) findViewById(R.id.trackST_monthVal);
        // Shows the full month name in the device's default locale.
        monthVal.setText(getMonth(selMonth));

        pri_ShortfallText = (TextView) findViewById(R.id.trackST_pri_shortfallText);
        sec_ShortfallText = (TextView) findViewById(R.id.trackST_sec_shortfallText);

        // When offline, no request is made. The status dialog appears instead, and its OK button
        // closes the screen.
        if (isNetworkAvailable()) {
            volleyConn();
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }
    }

    public void volleyConn() {
        // Kept in a field so that onDestroy can cancel it. It is tagged "TrackSalesTargetAct" in
        // the app-wide queue.
        strReq = new CustomRequest(Request.Method.GET,
                "https://portal.example/api/android/v/1.0/mdo/sales-target/show", getParams_2(), this, this, PARSER_TYPE.DEFAULT);
// Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq,"TrackSalesTargetAct");
        if (dialog!=null) {
            dialog.show();
        }
    }

    public Map<String, String> getParams_2(){
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        params.put("distributor_id", _distId);
        // The month is sent as a lowercased name in the default locale. For example, selMonth 3
        // gives "march" under an English locale, so the value depends on the device language.
        params.put("month", getMonth(selMonth).toLowerCase());
        params.put("year", String.valueOf(selYear));
        return params;
    }

    public String getMonth(int month) {
        // Month 1 maps to index 0 of the month-name array. A value of 0 or less throws
        // ArrayIndexOutOfBoundsException.
        return new DateFormatSymbols().getMonths()[month-1];
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        try {
            if (dialog!=null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (error!=null) {

                if (error instanceof NoConnectionError) {
                    Utils.showAlertWithMessage(TrackSalesTargetActivity.this, getResources().getString(R.string.no_network_connection));
                } else if (error instanceof NetworkError) {
                    Log.e("TrackSalesActivity_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("TrackSalesActivity_Err", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("TrackSalesActivity_Err", getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    Utils.showAlertWithMessage (TrackSalesTargetActivity.this, getResources().getString(R.string.time_out_error));
                } else {
                    Utils.showAlertWithMessage (TrackSalesTargetActivity.this, getResources().getString(R.string.no_network_connection));
                }

            } else {
                Utils.showAlertWithMessage(TrackSalesTargetActivity.this, getResources().getString(R.string.no_network_connection));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onResponse(Object response, PARSER_TYPE type) {
        if (dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
        }

        Log.e("TrackSalesActivity_TAG", String.valueOf(response));
        // Responses that are not Strings are ignored. The progress dialog has already been
        // dismissed.
        if (response != null && response instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String) response);
                // getString throws when "status" is missing. The catch below only prints that, so
                // no dialog is shown.
                String status = jsonObject.getString("status");
                if (status.equalsIgnoreCase("success")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    //firm name
                    String name = optString(data, "firm_name");
                    distName.setText(String.valueOf(name));

                    //get primary
                    JSONObject primarySales = data.getJSONObject("primary_sales");
                    // Target and actual are read as raw Objects, so whatever JSON type arrives is
                    // concatenated as is. For example, 12.5 becomes "12.5" followed by the lacs
                    // suffix.
                    Object target = primarySales.get("target");
                    priAssigned.setText(target + getResources().getString(R.string.track_sales_lacs));

                    Object actual = primarySales.get("actual");
                    priAchieved.setText(actual + "L");

                    // The displayed difference is never negative. For example, -3.5 shows as 3.5
                    // and 2.0 as 2.0, while the signed value in shortfall drives the colour below.
                    double shortfall = primarySales.getDouble("shortfall");
                    if (shortfall < 0) {
                        pri_Shortfall = Math.abs(shortfall);
                        priShortFall.setText(String.valueOf(pri_Shortfall) + getResources().getString(R.string.track_sales_lacs));
                    } else {
                        pri_Shortfall = shortfall;
                        priShortFall.setText(String.valueOf(pri_Shortfall) + getResources().getString(R.string.track_sales_lacs));
                    }

                    //get secondary
                    JSONObject secondarySales = data.getJSONObject("secondary_sales");
                    Object target_2 = secondarySales.get("target");
                    secAssigned.setText(target_2 + getResources().getString(R.string.track_sales_lacs));

                    Object actual_2 = secondarySales.get("actual");
                    secAchieved.setText(actual_2 + getResources().getString(R.string.track_sales_lacs));

                    double shortfall_2 = secondarySales.getDouble("shortfall");
                    if (shortfall_2 < 0) {
                        sec_Shortfall = Math.abs(shortfall_2);
                        secShortFall.setText(String.valueOf(sec_Shortfall) + getResources().getString(R.string.track_sales_lacs));
                    } else {
                        sec_Shortfall = shortfall_2;
                        secShortFall.setText(String.valueOf(sec_Shortfall) + getResources().getString(R.string.track_sales_lacs));
                    }

                    // A positive shortfall is red, a negative one green, and zero a fixed dark
                    // colour. All three cases set the same label text.
                    if (shortfall > 0) {
                        pri_ShortfallText.setText("Difference");
                        priShortFall.setTextColor(getResources().getColor(R.color.redColor));
                    } else if (shortfall < 0) {
                        pri_ShortfallText.setText("Difference");
                        priShortFall.setTextColor(getResources().getColor(R.color.greenColor));
                    } else if (shortfall == 0) {
                        pri_ShortfallText.setText("Difference");
                        priShortFall.setTextColor(Color.parseColor("#242424"));
                    }

                    // Same sign-to-colour rule as the primary block, applied to the secondary
                    // shortfall.
                    if (shortfall_2 > 0) {
                        sec_ShortfallText.setText("Difference");
                        secShortFall.setTextColor(getResources().getColor(R.color.redColor));
                    } else if (shortfall_2 < 0) {
                        sec_ShortfallText.setText("Difference");
                        secShortFall.setTextColor(getResources().getColor(R.color.greenColor));
                    } else if (shortfall_2 == 0) {
                        sec_ShortfallText.setText("Difference");
                        secShortFall.setTextColor(Color.parseColor("#242424"));
                    }

                } else {
                    // Any status other than success shows this dialog, and its OK button ends the
                    // activity.
                    setStatusDialog(false, "Error while Fetching Data!");
                }
            } catch (JSONException e) {
                // For example, a missing primary_sales object lands here. It is only printed, and
                // the views keep whatever was already set.
                e.printStackTrace();
            }
        }
    }


    /**
     * Maps a missing or JSON-null value to "N/A", so the firm name view never shows the literal
     * null text.
     */
    private String optString(JSONObject jsonObject, String param) {
        if (jsonObject.isNull(param))
            return "N/A";
        return jsonObject.optString(param);
    }


    /**
     * OK both dismisses the dialog and finishes the activity, so every status dialog here ends the
     * screen.
     */
    public void setStatusDialog(boolean isSuccess, String message) {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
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
                finish();
            }
        });
        dialog.show();
    }


    @Override
    protected void onDestroy() {
        // Cancelling stops Volley from delivering a response to this activity after it has been
        // destroyed.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onSessionError(String _message) {

    }
}
