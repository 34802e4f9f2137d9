/*
 * Looks up one coupon by the serial number typed into the screen and shows its details. The track
 * button checks that the input is not empty and that a network is connected, then queues a GET
 * request built from the stored API token and the serial while a spinner shows. The fragment
 * listens for both outcomes of that request: onResponse fills the detail views or shows an error
 * dialog, and onErrorResponse logs the failure or shows a dialog. onCreateView must run before any
 * click, because it creates the database helper, the spinner and the view references that the
 * request path uses.
 */
package com.zennodor.hil.fragments.plantfragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.R;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both Volley's ErrorListener and the app's VolleyHandler, so trackCouponRequest passes
 * this same instance as the success and the failure callback.
 */
public class PlantTrackCouponsFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {
    private TextView serialNumberText, skuMappedText,
            statusText, cityText, stateText, rbpText, rbdText;
    private Button trackBtn;
    private EditText serialNumberEdit;
    private DB dataBase;
    private ProgressDialog dialog;
    /**
     * Written by the click handler just before a request and read by getTrackCouponParams, so it
     * holds the last serial the user submitted.
     */
    private String serialNumberVal;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has returned the root view, so getView() has a window token
        // here, and the soft keyboard is hidden when the screen opens.
        InputMethodManager inputManager = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_plant_track_coupons,
                container, false);
        // getTrackCouponParams reads the API token from this helper on every request.
        dataBase = new DB(getActivity());
        setUIViews(root);
        setClickListener();
        return root;
    }

    private void setUIViews(View root) {
        // One spinner is built per view and reused for every request: trackCouponRequest shows it,
        // and both callbacks dismiss it.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        // A tap outside the spinner does not close it while a lookup is running.
        dialog.setCanceledOnTouchOutside(false);

        serialNumberText = (TextView) root.findViewById(R.id.plantTrackCoupons_serialNumberText);
        skuMappedText = (TextView) root.findViewById(R.id.plantTrackCoupons_skuText);
        statusText = (TextView) root.findViewById(R.id.plantTrackCoupons_statusText);
        cityText = (TextView) root.findViewById(R.id.plantTrackCoupons_cityText);
        stateText = (TextView) root.findViewById(R.id.plantTrackCoupons_stateText);

        statusText = (TextView) root.findViewById(R.id.plantTrackCoupons_statusText);
        rbpText = (TextView) root.findViewById(R.id.plantTrackCoupons_rbpText);
        rbdText = (TextView) root.findViewById(R.id.plantTrackCoupons_rbdText);
        serialNumberEdit = (EditText) root.findViewById(R.id.plantTrackCoupons_serialNumbersEdit);
        trackBtn = (Button) root.findViewById(R.id.plantTrackCoupons_trackBtn);
    }

    @Override
    public void onSessionError(String message) {
    }

    private void setClickListener() {
        trackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String serialNumberString = serialNumberEdit.getText().toString();
                // getText().toString() on an EditText yields a string, so the empty check is the
                // test that matters. For example, "" shows the field error and sends nothing, but
                // "  " is not empty and is sent as is.
                if (serialNumberString == null || serialNumberString.isEmpty()) {
                    serialNumberEdit.setError("Please enter Serial/Coupon Number");
                    serialNumberEdit.requestFocus();
                } else {
                    serialNumberVal = serialNumberString;
                    // When offline, the user sees a dialog and no request is queued, so the
                    // spinner never appears.
                    if (isNetworkAvailable()) {
                        trackCouponRequest();
                    } else {
                        setStatusDialog(false, "Please Check your Connection!");
                    }
                }
            }
        });
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so both the null
        // check and isConnected are needed before this reports true.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void trackCouponRequest() {
        // PARSER_TYPE.CUSTOMER is handed to the request and comes back as the parserType argument
        // of onResponse.
        CustomRequest request = new CustomRequest(Request.Method.GET, "https://api.example/api/android/v/1.0/coupon-finder",
                getTrackCouponParams(), this,
                this, PARSER_TYPE.CUSTOMER);
        MyApplication.getInstance().
                addToRequestQueue(request, "Plant_Coupon");
        // The spinner is shown only after the request is queued, and each callback dismisses it
        // before doing anything else.
        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getTrackCouponParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        params.put("serial_no", serialNumberVal);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // Dismissing first means the spinner closes on every error path, even those that only
            // log.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                // In Volley, NoConnectionError is a subclass of NetworkError, so it is excluded
                // here to reach its own branch below. Network, server and auth failures are only
                // logged and show nothing to the user. A timeout, a missing connection, any other
                // type and a null error each show a dialog.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("Err_Connection", getResources().
                            getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("Err_Connection", getResources().
                            getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("Err_Connection", getResources().
                            getString(R.string.auth_error));
                } else if (error instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().
                            getString(R.string.no_network_connection));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false, getResources().
                            getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false, getResources().
                            getString(R.string.no_network_connection));
                }
            } else {
                setStatusDialog(false, getResources().
                        getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            // Catches failures such as calling getResources or building a dialog after the
            // fragment has been detached from its activity.
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Object response, PARSER_TYPE parserType) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The spinner is still dismissed, but a response that arrives after the fragment has
        // detached does not touch resources or views.
        if (getActivity() == null) {
            return;
        }
        Log.e("Plant_Track_Coupon_TAG", String.valueOf(response));
        // Only a String body is parsed, and any other type is ignored. The expected envelope has a
        // "status" field: "success" carries "data", and "fail" carries "error.messages".
        if (response != null && response instanceof String) {
            try {
                JSONObject customerObj = new JSONObject((String) response);
                // optString yields "" when "status" is absent, which matches neither branch, so
                // nothing is shown.
                String responseString = customerObj.optString("status");
                if (responseString.equalsIgnoreCase("success")) {
                    JSONObject plantTrackCouponJSON = customerObj.optJSONObject("data");
                    String serialNumber = optString(plantTrackCouponJSON, "serial_number");
                    serialNumberText.setText(serialNumber);
                    String skuMapped = optString(plantTrackCouponJSON, "sku_mapped");
                    skuMappedText.setText(skuMapped);
                    String couponStatus = optString(plantTrackCouponJSON, "status");
                    statusText.setText(couponStatus);
                    String cityData = optString(plantTrackCouponJSON, "city");
                    cityText.setText(cityData);
                    String stateData = optString(plantTrackCouponJSON, "state");
                    stateText.setText(stateData);
                    // optBoolean falls back to false when the key is missing or cannot be read as
                    // a boolean. For example, {"redeemed_by_painter":"true"} gives true, and a
                    // missing key shows the "no" text.
                    boolean painter = plantTrackCouponJSON.
                            optBoolean("redeemed_by_painter", false);
                    if (painter) {
                        rbpText.setText(getResources().
                                getString(R.string.plant_track_coupons_rbd_yes));
                    } else {
                        rbpText.setText(getResources().
                                getString(R.string.plant_track_coupons_rbd_no));
                    }
                    boolean distributor = plantTrackCouponJSON.
                            optBoolean("redeemed_by_distributor", false);
                    if (distributor) {
                        rbdText.setText(getResources().
                                getString(R.string.plant_track_coupons_rbd_yes));
                    } else {
                        rbdText.setText(getResources().
                                getString(R.string.plant_track_coupons_rbd_no));
                    }

                } else if (responseString.equalsIgnoreCase("fail")) {
                    // getJSONObject and getJSONArray throw when "error" or "messages" is missing.
                    // The catch below then only prints the trace and shows no dialog.
                    JSONObject errorJSON = customerObj.getJSONObject("error");
                    JSONArray messageArray = errorJSON.getJSONArray("messages");
                    String error_msg = null;
                    // the last string entry is the one shown
                    for (int idx = 0; idx < messageArray.length(); idx++) {
                        // For example, messages ["Invalid", 5, "Not found"] shows "Not found". If
                        // no entry is a string, error_msg stays null and the dialog shows no text.
                        Object object = messageArray.get(idx);
                        if (object instanceof String) {
                            error_msg = String.valueOf(object);
                        }
                    }
                    setStatusDialog(false, error_msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new dialog on each call, and a tap on OK dismisses it. isSuccess only picks the
     * icon, and the message text is set the same way in both branches. Every call in this class
     * passes false.
     */
    public void setStatusDialog(boolean isSuccess, String res_msg) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView successIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button dialogOkBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (isSuccess) {
            successIcon.setImageResource(R.drawable.ic_success_icon);
            dialogTitle.setText(res_msg);
        } else {
            successIcon.setImageResource(R.drawable.ic_nodata);
            dialogTitle.setText(res_msg);
        }
        dialogOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns "N/A" when the key is missing or holds JSON null, and otherwise the value as text.
     * For example, {"city":null} gives "N/A", and {"status":3} gives "3".
     */
    private String optString(JSONObject jsonObject, String value) {
        if (jsonObject.isNull(value)) {
            return "N/A";
        } else {
            return jsonObject.optString(value);
        }
    }
}
