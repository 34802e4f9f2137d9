/*
 * Takes the new password twice, checks it locally, and sends it with the mobile number passed in
 * by the caller to a password-reset endpoint. The submit click validates both fields, stores the
 * confirmed value in _PassVal, and checks connectivity before volleyConn queues a POST built from
 * getParams_2. While the request is in flight the inputs are locked, and each callback unlocks
 * them before showing a result dialog. Only a "Success" status leads, through the dialog's OK
 * button, to LoginActivity.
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

public class PasswordChangeActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    /**
     * _firstVal and _secVal hold the raw field texts from the last click, _mNumVal comes from the
     * launching intent, and _PassVal is the confirmed password that getParams_2 reads when the
     * request is built.
     */
    String _firstVal, _secVal, _mNumVal, _PassVal;
    EditText passEditVal, rePassVal;
    Button submitBtn;
    private ProgressBar spinner;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);

        // If the "mNumVal" extra is absent, _mNumVal stays null and is put into the request
        // parameters as null.
        if (getIntent().getStringExtra("mNumVal")!=null){
            _mNumVal = getIntent().getStringExtra("mNumVal");
            Log.e("ReceivedOTP", String.valueOf(_mNumVal));
        }

        passEditVal = (EditText)findViewById(R.id.PC_newPasswordVal);
        rePassVal = (EditText)findViewById(R.id.PC_RePasswordVal);
        submitBtn = (Button)findViewById(R.id.PC_btn_submit);
        spinner = (ProgressBar) findViewById(R.id.PC_progressBar);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _firstVal = passEditVal.getText().toString();
                _secVal = rePassVal.getText().toString();

                // Checks run in a fixed order: the first field must have at least 6 characters,
                // then the second field must have at least 6, and only then are the two compared.
                // Each failure marks one field and stops there, so no request is sent.
                if (!TextUtils.isEmpty(_firstVal) && _firstVal.length()>= 6) {
                    if (!TextUtils.isEmpty(_secVal) && _secVal.length()>= 6) {
                        // Example: "abc123" and "abc124" both pass the length checks, fail here,
                        // and mark the first field with the mismatch text.
                        if (_secVal.equals(_firstVal)){
                            _PassVal = String.valueOf(_secVal);

                            // Connectivity is checked before queueing, so an offline click shows
                            // the no-network dialog and leaves the inputs editable.
                            if (isNetworkAvailable()){
                                volleyConn();
                            }else {
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                            }

                        }else {
                            passEditVal.setError("Password does not Match!");
                            passEditVal.requestFocus();
                            // An empty error string still shows the error marker on the confirm
                            // field without adding a second copy of the message.
                            rePassVal.setError("");
                        }
                    }else {
                        rePassVal.setError("Password does not Match!");
                        rePassVal.requestFocus();
                    }
                }else {
                    passEditVal.setError("Minimum 6 Characters Password!");
                    passEditVal.requestFocus();
                }
            }
        });
    }

    private boolean isNetworkAvailable(){
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return ((info!=null)&&(info.isConnected()));
    }

    /**
     * getParams_2 is evaluated while the request is constructed, so _PassVal and _mNumVal must
     * already be set, which the click handler guarantees. Locking the inputs and switching the
     * button to its brown "submitting" look stops repeat submits until onResponse or
     * onErrorResponse restores them.
     */
    public void volleyConn(){
        CustomRequest request = new CustomRequest
                (Request.Method.POST, "https://app.example/api/android/v/1.0/password-reset/set-password",
                        getParams_2(), this, this, PARSER_TYPE.DEFAULT);

        // The "PasswordChange" tag is passed with the request when it is added to the
        // application's shared queue.
        MyApplication.getInstance().addToRequestQueue(request, "PasswordChange");

        spinner.setVisibility(View.VISIBLE);
        passEditVal.setEnabled(false);
        rePassVal.setEnabled(false);
        submitBtn.setEnabled(false);
        submitBtn.setBackgroundResource(R.drawable.button_background_brown);
        submitBtn.setText(getResources().getString(R.string.password_change_submitting));
    }

    /**
     * Builds a new map on each call from the current field values. The keys "mobile" and
     * "password" are the parameter names sent in the POST.
     */
    public Map<String, String> getParams_2() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", _mNumVal);
        params.put("password", _PassVal);
        return params;
    }

    /**
     * Restores the inputs and button first, so the form is usable again whatever dialog follows.
     * Any exception thrown while handling the error is caught and printed.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            spinner.setVisibility(View.INVISIBLE);
            passEditVal.setEnabled(true);
            rePassVal.setEnabled(true);
            submitBtn.setEnabled(true);
            submitBtn.setBackgroundResource(R.drawable.button_background);
            submitBtn.setText(getResources().getString(R.string.password_change_submit));


            // Volley's NoConnectionError is a subclass of NetworkError, so it has to be tested
            // before the NetworkError branch or it would be handled there. Both null and unmatched
            // error types fall back to the no-network message.
            if (error!=null){
                if (error instanceof  NoConnectionError){
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }else if (error instanceof ServerError){
                    Log.e("PasswordChange_Err", getResources().getString(R.string.server_error));
                    setStatusDialog(false, getResources().getString(R.string.server_error));
                }else if (error instanceof AuthFailureError){
                    Log.e("PasswordChange_Err", getResources().getString(R.string.auth_error));
                    setStatusDialog(false, getResources().getString(R.string.auth_error));
                }else if (error instanceof NetworkError){
                    Log.e("PasswordChange_Err", getResources().getString(R.string.network_error));
                }else if (error instanceof TimeoutError){
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                }else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            }else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlocks the form the same way as the error path, then parses the body as JSON and branches
     * on its "status" field.
     */
    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        spinner.setVisibility(View.INVISIBLE);
        passEditVal.setEnabled(true);
        rePassVal.setEnabled(true);
        submitBtn.setEnabled(true);
        submitBtn.setBackgroundResource(R.drawable.button_background);
        submitBtn.setText(getResources().getString(R.string.password_change_submit));
        // Only String bodies are parsed. JSON errors, and a "fail" status that has no "error"
        // object or "messages" array, raise exceptions that the catch below prints, and no dialog
        // is shown.
        if (response!=null&&response instanceof String){
            try {
                Log.e("PassChange_TAG", String.valueOf(response));
                JSONObject jsonObject = new JSONObject((String) response);
                String status = jsonObject.optString("status");

                // The comparison ignores case, and optString returns "" when "status" is missing.
                // Any value other than success or fail ends here with no dialog.
                if (status.equalsIgnoreCase("Success")){
                    setStatusDialog(true, "Password Successfully Changed!");
                }else if (status.equalsIgnoreCase("fail")){
                    // On failure both fields are cleared so the user re-enters the password from
                    // scratch.
                    passEditVal.setText("");
                    rePassVal.setText("");

                    JSONObject errObj = jsonObject.optJSONObject("error");
                    JSONArray msgArr = errObj.optJSONArray("messages");
                    String errMsg = null;

                    // Each String entry overwrites errMsg, so the dialog shows the last String
                    // message. For ["too short", 5, "reused"] it shows "reused"; if no entry is a
                    // String, the dialog text is set to null.
                    for (int i = 0; i < msgArr.length(); i++) {
                        Object object = msgArr.get(i);
                        if (object instanceof String){
                            errMsg = String.valueOf(object);
                        }
                    }
                    setStatusDialog(false, errMsg);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSessionError(String message) {

    }

    /**
     * Shows a one-button dialog with a success or failure icon. stats is captured by the OK
     * handler, so only a successful change navigates away from this screen.
     */
    public void setStatusDialog(final boolean stats, String message){
        final Dialog dialog=new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView statImage = (ImageView)dialog.findViewById(R.id.dialog_successIcon);
        TextView titleVal = (TextView)dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button)dialog.findViewById(R.id.dialog_okBtn);

        if (stats){
            statImage.setImageResource(R.drawable.ic_success_icon);
            titleVal.setText(message);
        }else {
            statImage.setImageResource(R.drawable.ic_nodata);
            titleVal.setText(message);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Starting LoginActivity and then calling finish() removes this screen, so Back
                // from login does not return to the password form.
                if (stats){
                    startActivity(new Intent(PasswordChangeActivity.this, LoginActivity.class));
                    finish();
                }
            }
        });

        dialog.show();
    }
}
