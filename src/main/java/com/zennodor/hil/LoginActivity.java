/*
 * Signs a user in by posting the entered user name and password with Volley. On a successful reply
 * with an accepted role, it stores the account in the local DB and preferences, then opens
 * MainActivity. The login click checks connectivity and input, copies the fields into userName and
 * password, and calls sendRequest, whose request reads those fields later in getParams. Both
 * request callbacks first restore the login button, then report problems through setStatusDialog
 * or Utils alerts. One request queue is created lazily, reused across attempts and stopped in
 * onDestroy. Back press offers to clear preferences and end the process.
 */
package com.zennodor.hil;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    EditText et_Email, et_password;
    /**
     * Set by the login click just before sendRequest. getParams reads them when Volley builds the
     * POST body, so they must hold the submitted values by then.
     */
    String password, userName;
    Button btn_login;
    DB dataBase;
    AppPreferences userPref;
    private ProgressBar spinner;
    TextView forgotPassBtn;
    /**
     * Created on the first sendRequest and reused by later attempts. It stays null if no login was
     * ever sent, which onDestroy checks.
     */
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // LOAD BASIC ELEMENTS
        dataBase = new DB(this);
        userPref = new AppPreferences(this);
        et_Email = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_password);
        btn_login = (Button) findViewById(R.id.btn_login);
        spinner = (ProgressBar)findViewById(R.id.progressBar);
        forgotPassBtn = (TextView)findViewById(R.id.Login_forgotPassBtn);

        // LOGIN CLICK LISTENER
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connectivity is checked before the fields are read. With no active network only
                // the no-network dialog appears and no field is validated.
                if (isNetworkAvailable()){

                    userName = et_Email.getText().toString();
                    password = et_password.getText().toString();

                    // The user name is checked first, and the password only once a user name is
                    // present, so at most one field error appears per click. A value of only
                    // spaces counts as filled in.
                    if (userName.isEmpty() || userName.equals("")) {

                        et_Email.setError("Please enter Email/Mobile");
                        et_Email.requestFocus();
                    }
                    else if (password.equals("") || password.isEmpty()) {

                        et_password.setError("Please enter password");
                        et_password.requestFocus();
                    }
                    else{

                        String baseUrl = "https://portal.example/api/android/v/1.0/login";
                        sendRequest(baseUrl);
                    }
                }
                else
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        });

        // FORGOT PASSWORD CLICK LISTENER
        forgotPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent mIntent = new Intent(LoginActivity.this, VerifyMobileActivity.class);
                startActivity(mIntent);

            }
        });
    }

    private void sendRequest(String baseUrl){

        //SHOW LOADER
        if(spinner != null)
            spinner.setVisibility(View.VISIBLE);
        // While the request is in flight the button is disabled and relabelled, which blocks a
        // second submission. Both the success and error callbacks restore its enabled state,
        // background and label.
        btn_login.setEnabled(false);
        btn_login.setBackgroundResource(R.drawable.button_background_brown);
        btn_login.setText(getResources().getString(R.string.login_signing_in));

        StringRequest mRequest = new StringRequest(Request.Method.POST, baseUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                //HIDE LOADER
                spinner.setVisibility(View.INVISIBLE);
                btn_login.setEnabled(true);
                btn_login.setBackgroundResource(R.drawable.button_background);
                btn_login.setText(getResources().getString(R.string.login_sign_in));

                // PARSE JSON RESPONSE
                try {
                    // A body that is not JSON, or that lacks status, data, user_name, user_role,
                    // user_id or api_token, throws JSONException, which is printed and reported
                    // in a dialog. The loader is already hidden at that point.
                    JSONObject jsonObject = new JSONObject(response);

                    String status = jsonObject.getString("status");

                    // Only "success" and "fail" are handled, ignoring case. Any other status
                    // leaves the form as it is and shows no dialog.
                    if (status.equalsIgnoreCase("success")) {

                        // SAVE RELEVANT VALUES
                        JSONObject mData = jsonObject.getJSONObject("data");
                        String userName = mData.getString("user_name");
                        String userRole = mData.getString("user_role");
                        String userID = mData.getString("user_id");
                        String accessToken = mData.getString("api_token");
                        // optInt and optBoolean return 0 and false for missing keys. A reply
                        // without profile_id therefore stores "0", and one without either
                        // permission flag falls through to the pipes category.
                        int profileId = mData.optInt("profile_id");
                        boolean pipesPermission = mData.optBoolean("pipes");
                        boolean puttyPermission = mData.optBoolean("putty");

                        // Both flags true gives "all", only pipes gives "pipes" and only putty
                        // gives "putty". Neither flag also gives "pipes". This is written before
                        // the role check, so a rejected login still updates it.
                        if(pipesPermission && puttyPermission)
                            userPref.setEmpCategory("all");
                        else if(pipesPermission)
                            userPref.setEmpCategory("pipes");
                        else if(puttyPermission)
                            userPref.setEmpCategory("putty");
                        else
                            userPref.setEmpCategory("pipes");

                        // CHECK USER ROLE AND BEGIN TASK
                        if (userRole != null && !userRole.equalsIgnoreCase("associate") &&
                                !userRole.equalsIgnoreCase("mdo") && !userRole.equalsIgnoreCase("asm") &&
                                !userRole.equalsIgnoreCase("rsm") && !userRole.equalsIgnoreCase("state-head") &&
                                !userRole.equalsIgnoreCase("sales-head") && !userRole.equalsIgnoreCase("coo") &&
                                !userRole.equalsIgnoreCase("dispatcher") || userRole.equalsIgnoreCase("")) {

                            // Because && binds tighter than ||, this branch runs when the role is
                            // not one of associate, mdo, asm, rsm, state-head, sales-head, coo or
                            // dispatcher (ignoring case), or when it is empty. For example "RSM"
                            // passes and "admin" is rejected, with nothing saved to the DB.
                            setStatusDialog(false, "Invalid Login!");
                        }
                        else {

                            // The account is saved, and category "pipes" and time frame "mtd" are
                            // set as defaults, before MainActivity starts. finish then removes the
                            // login screen from the task.
                            dataBase.setEmpDetails(userID, userName, userRole, accessToken);
                            userPref.setProfileId(String.valueOf(profileId));
                            userPref.setCategory("pipes");
                            userPref.setTimeFrame("mtd");

                            Intent mIntent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(mIntent);
                            finish();
                        }

                    } else if (status.equalsIgnoreCase("fail")) {

                        // Both fields are cleared. The message is the last string entry of
                        // error.messages, so ["Bad","Locked"] shows "Locked". Non-string entries
                        // are skipped, and a missing error object or array leaves mMessage null,
                        // which is still passed to the dialog.
                        et_Email.setText("");
                        et_password.setText("");
                        JSONObject mObj = jsonObject.optJSONObject("error");
                        String mMessage = null;
                        JSONArray mArray = mObj != null ? mObj.optJSONArray("messages") : null;
                        for (int i=0; mArray != null && i<mArray.length(); i++) {
                            Object mObject = mArray.get(i);
                            if (mObject instanceof String)
                                mMessage = String.valueOf(mObject);
                        }

                        setStatusDialog(false, mMessage);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    setStatusDialog(false, getResources().getString(R.string.server_error));
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // All error handling sits in this try, so any exception raised while handling the
                // error is only printed.
                try {
                    // HIDE LOADER
                    spinner.setVisibility(View.INVISIBLE);
                    btn_login.setEnabled(true);
                    btn_login.setBackgroundResource(R.drawable.button_background);
                    btn_login.setText(getResources().getString(R.string.login_sign_in));

                    // In Volley, NoConnectionError is a subclass of NetworkError. The NetworkError
                    // check below therefore excludes it, letting a missing connection reach the
                    // final branch and its no-network alert.
                    Log.e("Error_Json", "Test");
                    // GET THE ERROR RESPONSE
                    NetworkResponse mResponse = error.networkResponse;
                    // A 422 with a body produces a dialog, built from errors.user. Other status
                    // codes that carry a body show the server-error dialog.
                    if (mResponse != null && mResponse.data != null) {

                        if (mResponse.statusCode == 422) {
                            // The body bytes are decoded with the platform default charset before
                            // trimMessage reads the JSON.
                            String errorString = new String(mResponse.data);
                            String message = trimMessage(errorString);
                            // If trimMessage returns null, this 422 produces no dialog, only the
                            // earlier log lines.
                            if (message != null) {

                                Log.e("Error_Json", message);
                                setStatusDialog(false, message);

                            }
                        } else
                            setStatusDialog(false, getResources().getString(R.string.server_error));

                    } else if (error != null){

                        // Without a response body, network, server and auth errors are only
                        // logged. Timeouts, no connection and every other error show an alert.
                        if (error instanceof NetworkError && !(error instanceof NoConnectionError))
                            Log.e("Login_Err", getResources().getString(R.string.network_error));
                        else if(error instanceof ServerError)
                            Log.e("Login_Err", getResources().getString(R.string.server_error));
                        else if(error instanceof AuthFailureError)
                            Log.e("Login_Err", getResources().getString(R.string.auth_error));
                        else if(error instanceof TimeoutError)
                            Utils.showAlertWithMessage(LoginActivity. this, getResources().getString(R.string.time_out_error));
                        else
                            Utils.showAlertWithMessage(LoginActivity.this, getResources().getString(R.string.no_network_connection));


                    } else
                        Utils.showAlertWithMessage(LoginActivity.this, getResources().getString(R.string.no_network_connection));


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }) {

            // The user name and password are sent as form parameters named user and password.
            // Volley calls this when it builds the body, so it reads the fields as they were last
            // set by the click.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("user", userName);
                p.put("password", password);
                return p;
            }

            // Each login request sends an Accept header asking for JSON, plus two fixed credential
            // headers with constant values.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("crmx-hil-android-user", "YOUR_API_USER");
                headers.put("crmx-hil-android-password", "YOUR_API_PASSWORD");
                return headers;
            }
        };

        // The queue is built on the first attempt only. Later calls add their request to the same
        // queue.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(LoginActivity.this);
        mRequestQueue.add(mRequest);
    }

    /**
     * Parses the body and returns the last string in the array at errors.user. For example
     * {"errors":{"user":["Invalid","Blocked"]}} gives "Blocked". A body that is not JSON throws
     * JSONException, which is printed and makes the method return null. The raw body, the parsed
     * object and each string found are logged.
     */
    public String trimMessage(String json){
        Log.e("JSON_String", String.valueOf(json));
        try {
            JSONObject mObject = new JSONObject(json);
            Log.e("JSON_Obj", String.valueOf(mObject));
            JSONObject mObj = mObject.optJSONObject("errors");
            String mMessage = null;
            JSONArray mArray = mObj.optJSONArray("user");
            for (int i=0; i<mArray.length(); i++) {
                Object mObject2 = mArray.get(i);
                if (mObject2 instanceof String) {
                    mMessage = String.valueOf(mObject2);
                    Log.e("JSON_Err", String.valueOf(mMessage));
                }
            }

            return mMessage;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(Object response, PARSER_TYPE type) {

        Log.e("Login_TAG", String.valueOf(response));
    }

    @Override
    public void onSessionError(String errorMessage) {

    }


    /**
     * status selects the icon: true uses the success icon and false the no-data icon. message is
     * shown either way. Every call in this file passes false. The OK button only dismisses the
     * dialog.
     */
    public void setStatusDialog(boolean status, String message){

        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView status_icon = (ImageView)dialog.findViewById(R.id.dialog_successIcon);
        TextView status_title = (TextView)dialog.findViewById(R.id.dialog_titleVal);
        Button btnDismiss = (Button)dialog.findViewById(R.id.dialog_okBtn);

        if(status){

            status_icon.setImageResource(R.drawable.ic_success_icon);
            status_title.setText(message);

        }
        else{

            status_icon.setImageResource(R.drawable.ic_nodata);
            status_title.setText(message);

        }

        // CLICK LISTENER
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    //VALIDATE THE INTERNET CONNECTION
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, so the null check
        // must come before isConnected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so no further queued requests are processed after the
        // activity is destroyed. The queue exists only if a login was sent.
        if (mRequestQueue != null)
            mRequestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close this screen. It asks whether to close the whole app.
        showAlertDialog();
    }

    private void showAlertDialog() {
        // build alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // set message of alert dialog
        dialogBuilder.setTitle(getResources().getString(R.string.app_name));
        dialogBuilder.setMessage("Do you want to close the app")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Preferences are cleared before the app's own process is killed, so the
                        // app ends outright instead of only finishing this activity.
                        userPref.clearPreferences();
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                })
                // negative button text and action
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // show alert dialog
        dialogBuilder.show();
    }
}
