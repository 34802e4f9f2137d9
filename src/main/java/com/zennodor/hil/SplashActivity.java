/*
 * Runs at launch and decides where the user goes next. It first clears stored hierarchy and
 * location selections. It then chains two GETs on its own request queue: a version check, and, if
 * the installed version is current, a server status check. A status reply sends the user to login
 * or home depending on whether an API token is stored. An outdated version opens the forced-update
 * screen, and an HTTP error reply opens the server-down screen. Both replies arrive in one
 * onResponse and are told apart by their PARSER_TYPE.
 */
package com.zennodor.hil;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {
    private ProgressBar spinner;
    /**
     * A private queue, not the app-wide one; onDestroy stops it.
     */
    private RequestQueue requestQueue;
    DB dataBase;
    AppPreferences userPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        dataBase = new DB(this);
        userPref = new AppPreferences(this);
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        // Every launch starts with these selections unset, whatever the previous session chose.
        userPref.setAssociateId(null);
        userPref.setAsmId(null);
        userPref.setMdoId(null);
        userPref.setRsmId(null);
        userPref.setStateId(null);
        userPref.setCityId(null);
        userPref.setStateName(null);
        userPref.setCityNames(null);

        spinner = (ProgressBar) findViewById(R.id.Splash_progressBar);
        spinner.setVisibility(View.VISIBLE);

        if(isNetworkAvailable()) {
            Log.e("Splash_Response", "FirstCheck");
            versionCheckRequest();
        } else {
            setStatusDialog(false , getResources().getString(R.string.no_network_connection));
        }
    }

    /**
     * Called only from the VERSION_CHECK case. Each navigation is followed by finish, so Back does
     * not return to the splash. The current-version path checks connectivity again before sending
     * the status request.
     */
    public void versionCheck(boolean isLatest) {
        if (!isLatest) {
            spinner.setVisibility(View.INVISIBLE);
            Intent intent = new Intent(SplashActivity.this, ForceUpdateActivity.class);
            startActivity(intent);
            finish();
        } else {
            if(isNetworkAvailable()) {
                Log.e("Splash_Response", "VersionCheck");
                volleyConn();
            }else {
                spinner.setVisibility(View.INVISIBLE);
                setStatusDialog(false , getResources().getString(R.string.no_network_connection));
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void volleyConn() {
        // The STATUS type routes the reply to the STATUS case, which does not read the body, so
        // any successful reply goes on to routing.
        CustomRequest mCustomRequest = new CustomRequest(Request.Method.GET, "https://portal.example/status", getParams_2(), SplashActivity.this, SplashActivity.this, PARSER_TYPE.STATUS);
        requestQueue.add(mCustomRequest);
    }

    /**
     * Empty map; neither splash request sends the API token.
     */
    public Map<String, String> getParams_2() {
        Map<String, String> params = new HashMap<>();
        return params;
    }

    public void versionCheckRequest() {
        Log.e("Splash","versionCheckRequest: ");
        // The installed version is part of the request path. VERSION_CHECK routes the reply to the
        // matching case in onResponse.
        CustomRequest mCustomRequest = new CustomRequest(Request.Method.GET, "https://portal.example/api/android/v/1.0/mobile_version/check_version/1.8.4", getVersionCheckParams(), SplashActivity.this, SplashActivity.this, PARSER_TYPE.VERSION_CHECK);
        requestQueue.add(mCustomRequest);
    }

    public Map<String, String> getVersionCheckParams() {
        Map<String, String> params = new HashMap<>();
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Only errors that carry an HTTP response with data and a non-200 code navigate away.
        // Errors without a response, such as a connection failure, do nothing here, and the splash
        // stays on screen with its spinner.
        NetworkResponse httpResponse = volleyError.networkResponse;
        if (httpResponse != null && httpResponse.data != null && httpResponse.statusCode != 200) {
            spinner.setVisibility(View.INVISIBLE);
            Intent intent = new Intent(SplashActivity.this, ServerDownActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        Log.e("Splash_Response",String.valueOf(response));
        // The spinner is hidden for every reply type, including the version reply that goes on to
        // start the status request.
        spinner.setVisibility(View.INVISIBLE);
        switch (type) {
            case STATUS:
                // An empty stored token means no user is logged in, so the user goes to login;
                // otherwise the user goes to home.
                if (dataBase.getApiToken().equals("") && dataBase.getApiToken().isEmpty()){
                    Intent loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                    finish();
                }else {
                    // Default category and time frame are reset on each logged-in launch before
                    // the home screen opens.
                    userPref.setCategory("pipes");
                    userPref.setTimeFrame("mtd");
                    Intent homeIntent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(homeIntent);
                    finish();
                }
                break;

            case VERSION_CHECK:
                JSONObject mainResponse = null;
                try {
                    // Only a "success" status continues the chain. Any other status, or a
                    // JSONException, stops here with the spinner hidden and no navigation.
                    mainResponse = new JSONObject(String.valueOf(response));
                    String status = mainResponse.getString("status");
                    if (status.equalsIgnoreCase("success")){
                        JSONObject data = mainResponse.optJSONObject("data");
                        // optBoolean reads a missing or unparseable value as false, which sends
                        // the user to the forced-update screen.
                        boolean check_status = data.optBoolean("check_status");
                        versionCheck(check_status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    public void setStatusDialog(boolean status, String txtMessage){

        // The same custom dialog as elsewhere. OK finishes the splash, and with it this entry
        // screen.
        final Dialog dialog = new Dialog(this,R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView ivStatus = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (status) {
            ivStatus.setImageResource(R.drawable.ic_success_icon);
            tvDesc.setText(txtMessage);
        } else {
            ivStatus.setImageResource(R.drawable.ic_nodata);
            tvDesc.setText(txtMessage);
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SplashActivity.this.finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, so queued requests are not processed after the
        // activity is destroyed.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onSessionError(String msg) {

    }
}
