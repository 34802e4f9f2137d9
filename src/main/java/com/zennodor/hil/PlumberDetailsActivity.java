/*
 * Shows one plumber's details. onCreate reads the name, mobile and id from the launching intent
 * and fills the header views at once. If a network is connected, it sends one authenticated GET
 * through the app-wide request queue while a modal spinner shows. Volley then calls back into
 * onResponse or onErrorResponse on this same instance. A success reply is parsed into string
 * fields that setValues copies into the text views. Failures and "fail" replies show a dialog
 * whose OK button closes the screen. The pending request is kept in a field so onDestroy can
 * cancel it.
 */
package com.zennodor.hil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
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
import com.zennodor.hil.models.PlumbersModel;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PlumberDetailsActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object>{
    /**
     * Modal spinner that volleyConn shows and that both Volley callbacks dismiss first.
     * setStatusDialog declares a local with the same name, so its dialog is a separate object.
     */
    private ProgressDialog dialog;
    /**
     * Kept so onDestroy can cancel it. It stays null when onCreate finds no network, because
     * volleyConn never runs in that case.
     */
    private CustomRequest request;
    PlumbersModel model;
    String _firmId,_firmMobile,_firmName;
    /**
     * Filled only when onResponse gets a "success" status. Each holds the JSON value as text, or
     * "N/A" when the key is missing or JSON null.
     */
    String _pId,_pName,_mNum,_pClass,_terSales,_lastPurchased,_lastCode,_retMapped,_plumAttended,_totalCode;
    DB dataBase;
    TextView tvLastCouponRedeemed,tvTotalCouponsRedeemed,tvTertiarySales,tvRetailersMapped,tvPlumbersAttended,
            tvLastPurchased,tvPlumberName,tvMobileNo,tvClass;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On API 19 and up the window may draw under the system bars and gets a translucent
        // navigation bar. These flags are added before setContentView, so the first layout already
        // uses them.
        if (Build.VERSION.SDK_INT >= 19) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_plumbers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is blanked because the toolbar layout carries its own back button, which is
        // the usual way out of this screen.
        toolbar.setTitle("");

        toolbar.findViewById(R.id.PlumberDetails_backBtn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                PlumberDetailsActivity.this.finish();
            }
        });

        // Removing the navigation icon and zeroing the insets lets the toolbar's custom content
        // start at its left edge.
        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        dialog = new ProgressDialog(this);
        /*FOR PROGRESS STYLE*/
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        /*SETTING MESSAGE*/
        dialog.setMessage("Loading. Please wait...");
        /*SET INDETERMINATE*/
        dialog.setIndeterminate(true);
        // Touches outside the spinner do not dismiss it while the request is in flight.
        dialog.setCanceledOnTouchOutside(false);

        // The "id" extra becomes part of the request path. Name and mobile are shown right away so
        // the header is not blank while loading; setValues later overwrites them with the server's
        // values.
        _firmName = getIntent().getStringExtra("_firmName");
        _firmId = getIntent().getStringExtra("id");
        Log.e("PlumberID",_firmId);
        _firmMobile = getIntent().getStringExtra("_mobileVal");
        dataBase = new DB(this);

        tvPlumberName = (TextView) findViewById(R.id.tv_plumber_name);
        tvPlumberName.setText(_firmName);
        tvMobileNo = (TextView) findViewById(R.id.tv_plumber_mobile_no);
        tvMobileNo.setText(_firmMobile);
        tvClass = (TextView) findViewById(R.id.tv_plumber_class_type);
        tvLastCouponRedeemed = (TextView) findViewById(R.id.tv_last_coupon_redeemed);
        tvTotalCouponsRedeemed = (TextView) findViewById(R.id.tv_total_coupons_redeemed);
        tvTertiarySales = (TextView) findViewById(R.id.tv_total_purchase_amount);
        tvRetailersMapped = (TextView) findViewById(R.id.tv_retailers_mapped);
        tvPlumbersAttended = (TextView) findViewById(R.id.tv_plumbers_ws_attended);
        tvLastPurchased = (TextView) findViewById(R.id.tv_plumbers_last_purchased);

        model = new PlumbersModel();

        // When offline at start, no request is queued and the dialog's OK button finishes the
        // activity.
        if(isNetworkAvailable()) {
            volleyConn();
        } else {
            setStatusDialog(false , getResources().getString(R.string.no_network_connection));
        }
    }

    public void volleyConn() {
        // The plumber id is appended to the path, and the token map comes from getParams_2. This
        // instance acts as both the success handler and the error handler. onResponse acts only
        // when the delivered object is a String.
        request = new CustomRequest(Request.Method.GET,
                "https://portal.example/api/android/v/1.0/plumbers/" + _firmId,
                getParams_2(), this, this, PARSER_TYPE.DEFAULT);
        // The request is tagged "PlumberDetails" on the shared application queue.
        MyApplication.getInstance().addToRequestQueue(request, "PlumberDetails");
        if(dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops Volley from delivering a late callback into a destroyed activity whose
        // views and dialogs are gone.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    public Map<String, String> getParams_2() {
        Map<String, String> params = new HashMap<>();
        // The token is read from the local database each time a request is built.
        params.put("api_token", dataBase.getApiToken());
        return params;
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Both a non-null active network and a connected state are required. For example, with no
        // network at all, getActiveNetworkInfo returns null and this returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // onCreate turns home-as-up off, so the toolbar's own back button is the normal exit. This
        // branch covers the platform home item if it is ever delivered.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The spinner is always dismissed first. Network (other than no connection), server and auth
     * errors are only logged and leave the screen open. The remaining cases show a dialog that
     * finishes the activity when closed.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if(volleyError != null) {
                // In Volley, NoConnectionError is a subclass of NetworkError. It is excluded here
                // so that it falls through to its own branch below, which shows a dialog instead
                // of only logging.
                if (volleyError instanceof NetworkError && !(volleyError instanceof NoConnectionError)) {
                    Log.e("PlumberDetails_Err", getResources().getString(R.string.network_error));
                } else if (volleyError instanceof ServerError) {
                    Log.e("PlumberDetails_Err", getResources().getString(R.string.server_error));
                } else if (volleyError instanceof AuthFailureError) {
                    Log.e("PlumberDetails_Err", getResources().getString(R.string.auth_error));
                } else if (volleyError instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
                else if (volleyError instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                }else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            }else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        }catch (Exception e) {
        e.printStackTrace();
    }
    }
    @Override
    public void onSessionError(String s) {

    }
    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        if(dialog != null && dialog.isShowing()) dialog.dismiss();
        // A null or non-String response is ignored; the spinner has already been dismissed.
        if (response != null && response instanceof String) {
            try {
                Log.e("PlumDetails_TAG", String.valueOf(response));
                JSONObject mainResponse = new JSONObject((String) response);
                // optString yields "" when "status" is absent. In that case neither branch
                // matches, and setValues still runs with whatever the fields already hold.
                String status = mainResponse.optString("status");
                if (status.equalsIgnoreCase("success")){
                    // getJSONObject throws when "data" is missing or not an object. The catch
                    // below then shows the server-error dialog.
                    JSONObject data = mainResponse.getJSONObject("data");
                    _pId = optString(data,"id");
                    _pName = optString(data,"name");
                    _mNum = optString(data,"mobile");
                    // JSON null becomes "N/A" through the helper, and an empty string is turned
                    // into "N/A" here as well.
                    String classValue = optString(data,"class");
                    if(!TextUtils.isEmpty(classValue)) {
                        _pClass = classValue;
                    }
                    else{
                        _pClass = "N/A";
                    }
                    _terSales = optString (data,"plumber_sale");
                    _lastCode = optString(data,"last_redeem_date");
                    _retMapped = optString(data,"retailers_count");
                    _plumAttended = optString(data,"workshops_count");
                    _totalCode = optString(data,"total_redemptions");
                    _lastPurchased = optString(data,"last_purchased_from");
                }else if(status.equalsIgnoreCase("fail")) {
                    JSONObject errorObj = mainResponse.optJSONObject("error");
                    JSONArray messageArray = errorObj != null ? errorObj.optJSONArray("messages") : null;
                    String message = null;
                    Object messageObj;
                    // the last string entry of the error messages is shown
                    for (int i = 0 ; messageArray != null && i < messageArray.length() ; i++){
                        messageObj = messageArray.get(i);
                        if (messageObj instanceof String){
                            message = String.valueOf(messageObj);
                        }
                    }
                    setStatusDialog(false , message);
                }
                // Runs after both the success and the fail branch.
                setValues();
            } catch (JSONException e) {
                e.printStackTrace();
                setStatusDialog(false, getResources().getString(R.string.server_error));
            }
        }
    }

    /**
     * After a "success" reply none of these fields is null, because the helper returns either
     * "N/A" or the value's text.
     */
    public void setValues(){
        tvPlumberName.setText(String.valueOf(_pName));
        tvMobileNo.setText(String.valueOf(_mNum));
        tvClass.setText(String.valueOf(_pClass));
        tvLastCouponRedeemed.setText(String.valueOf(_lastCode));
        tvTotalCouponsRedeemed.setText(String.valueOf(_totalCode));
        tvTertiarySales.setText(String.valueOf(_terSales));
        tvRetailersMapped.setText(String.valueOf(_retMapped));
        tvPlumbersAttended.setText(_plumAttended);
        tvLastPurchased.setText(_lastPurchased);
    }

    private String optString(JSONObject jsonObject , String key){
        // isNull is true both for a missing key and for JSON null, and both give "N/A". Other
        // values are coerced to text; for example, retailers_count 12 becomes "12".
        return  jsonObject.isNull(key) ? "N/A" : jsonObject.optString(key);
    }

    public void setStatusDialog(boolean status, String txtMessage){

        // This local dialog shadows the spinner field. The title feature is removed before
        // setContentView, since window features must be requested before content is set.
        final Dialog dialog = new Dialog(this,R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView ivStatus = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        // The flag only picks the icon; the message is set the same way either way. Every caller
        // in this class passes false.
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
                // OK both dismisses the dialog and finishes the activity, so every status dialog
                // ends this screen.
                dialog.dismiss();
                PlumberDetailsActivity.this.finish();
            }
        });
        dialog.show();
    }
}
