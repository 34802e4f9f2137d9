/*
 * Lets the user enter a mobile number and asks a remote service to send a one-time password to it,
 * then opens OTPActivity with the returned code. A click on submit checks the input length and
 * connectivity, and volleyConn then queues a GET request whose parameters come from getParams_2.
 * Volley calls back either onResponse or onErrorResponse. Both callbacks restore the input and
 * button that volleyConn disabled, so those views stay locked only while a request is pending. The
 * _mNumVal field is written on submit and read later by getParams_2 and onResponse, so it must be
 * set before volleyConn runs.
 */
package com.zennodor.hil;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VerifyMobileActivity extends AppCompatActivity  implements Response.ErrorListener, VolleyHandler<Object> {

    EditText mobileNumVal;
    Button submitBtn;
    private ProgressBar spinner;
    /**
     * _mNumVal holds the number captured at submit time, and _OtpVal holds the code taken from a
     * successful response; both are forwarded to OTPActivity.
     */
    String _mNumVal, _OtpVal;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);

        mobileNumVal = (EditText) findViewById(R.id.verify_mobileNumVal);
        submitBtn = (Button) findViewById(R.id.verify_btn_submit);
        spinner = (ProgressBar)findViewById(R.id.verify_progressBar);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String value = mobileNumVal.getText().toString();
                // Only the length is checked, so any text of at least 10 characters passes. For
                // example, "98765" has length 5 and gets the field error, while a 10-character
                // entry goes on to the network check.
                if (value.length() >= 10 && !TextUtils.isEmpty(value)) {
                    _mNumVal = mobileNumVal.getText().toString();
                    if(isNetworkAvailable()) {
                        volleyConn();
                    }else{
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                    }
                }else {
                    mobileNumVal.setError("Please enter a Valid Phone Number!");
                    mobileNumVal.requestFocus();
                }
            }
        });

        findViewById(R.id.verify_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network at all, as well as when the active network
        // exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void volleyConn(){
        String url = "https://api.example/api/android/v/1.0/password-reset/send-otp";

        CustomRequest customRequest = new CustomRequest(Request.Method.GET, url
                , getParams_2(), this, this, PARSER_TYPE.DEFAULT);
        // The request is queued before the views are locked. Its callbacks arrive later on the
        // main thread, and each one re-enables the views set below.
        MyApplication.getInstance().addToRequestQueue(customRequest, "VerifyMobile");

            spinner.setVisibility(View.VISIBLE);
            mobileNumVal.setEnabled(false);
            submitBtn.setEnabled(false);
            submitBtn.setBackgroundResource(R.drawable.button_background_brown);
            submitBtn.setText(getResources().getString(R.string.password_change_submitting));
    }

    /**
     * Sends the number read at submit time under the "mobile" key; it is null if called before any
     * submit.
     */
    public Map<String, String> getParams_2(){

        Map<String, String> params = new HashMap<>();
        params.put("mobile", _mNumVal);
        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {

        try {

            spinner.setVisibility(View.INVISIBLE);
            submitBtn.setEnabled(true);
            mobileNumVal.setEnabled(true);
            submitBtn.setBackgroundResource(R.drawable.button_background);
            submitBtn.setText(getResources().getString(R.string.password_change_submit));
            // Volley's NoConnectionError is a subclass of NetworkError, so it has to be tested
            // before the NetworkError branch or it would be handled there. A NetworkError that is
            // not a NoConnectionError is only logged, and no dialog is shown for it.
            if (error != null) {

                if (error instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (error instanceof ServerError) {
                    Log.e("VerifyMobile_Err", getResources().getString(R.string.server_error));
                    setStatusDialog(false, getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("VerifyMobile_Err", getResources().getString(R.string.auth_error));
                    setStatusDialog(false, getResources().getString(R.string.auth_error));
                } else if (error instanceof NetworkError) {
                    Log.e("VerifyMobile_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            }else {
                // A null error falls back to the same no-connection message.
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        }catch (Exception e){ e.printStackTrace(); }

    }

    @Override
    public void onResponse(Object response, PARSER_TYPE responseType) {
        spinner.setVisibility(View.INVISIBLE);
        submitBtn.setEnabled(true);
        mobileNumVal.setEnabled(true);
        submitBtn.setBackgroundResource(R.drawable.button_background);
        submitBtn.setText(getResources().getString(R.string.password_change_submit));
        if (response != null && response instanceof String) {
            try {
                final JSONObject res_object = new JSONObject((String) response);
                String status = res_object.optString("status");
                // The status is compared case-insensitively, so "success" and "SUCCESS" also
                // match. Any status other than success or fail only restores the views.
                if (status.equalsIgnoreCase("Success")) {

                    JSONObject verify_data = res_object.getJSONObject("data");
                    // getString throws a JSONException when "data" or "otp" is missing. The catch
                    // below then prints it, and no screen is opened.
                    String OTP = verify_data.getString("otp");

                    if (OTP != null) {
                        _OtpVal = String.valueOf(OTP);
                        Intent intent = new Intent(this, OTPActivity.class);
                        intent.putExtra("OtpVal", _OtpVal);
                        intent.putExtra("mNumVal", _mNumVal);
                        startActivity(intent);
                    }

                } else if (status.equalsIgnoreCase("fail")) {

                    // The number field is cleared so the user must type it again. Each string
                    // entry in messages overwrites stringData; for ["a", 5, "b"] the dialog shows
                    // "b", and with no string entries it receives null.
                    mobileNumVal.setText("");
                    JSONObject obj = res_object.optJSONObject("error");
                    JSONArray arr = obj.optJSONArray("messages");
                    String stringData =null;

                    // only the last string message is shown
                    for ( int i = 0; i < arr.length(); i++)
                    {
                        Object json = arr.get(i);

                        if (json instanceof String) {

                            stringData = String.valueOf(json);
                        }
                    }

                    setStatusDialog(false,stringData);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSessionError(String errorMsg) { }

    /**
     * isSuccess only picks the icon; the title text is set the same way in both cases. OK just
     * dismisses, so the user stays on this screen to retry.
     */
    public void setStatusDialog(boolean isSuccess, String title) {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView successIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView titleVal = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);
        if (isSuccess) {
            successIcon.setImageResource(R.drawable.ic_success_icon);
            titleVal.setText(title);
        } else {
            successIcon.setImageResource(R.drawable.ic_nodata);
            titleVal.setText(title);
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
