/*
 * Shows an operations dashboard of targets against actuals. When the view is created it checks
 * connectivity, picks an endpoint and a label from the stored category, and sends a GET through
 * the app-wide Volley queue. The filter parameters for that request come from saved preferences.
 * The reply reaches onResponse, which parses six JSON sections into the string and int fields, and
 * setOperationValues then copies those fields into the text views. onErrorResponse maps Volley
 * error types to alert messages. One progress dialog is shown when the request starts and is
 * dismissed on response, on error or when the view is torn down; teardown also cancels the pending
 * request.
 */
package com.zennodor.hil.fragments;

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
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.R;
import com.zennodor.hil.backgroundtask.CustomRequest;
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

/**
 * Operations/Business details fragment
 */
public class OperationsFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {
    /**
     * Supplies the category, time frame, id filters, dates and cities that getParams sends.
     */
    private AppPreferences userPref;
    /**
     * A single spinner shared by volleyConn, both callbacks and onDestroyView, so any of them can
     * dismiss what volleyConn showed.
     */
    ProgressDialog dialog;
    DB dataBase;
    TextView tvPWSConductedTarget, tvPWSConductedActual, tvNoOnRetailersTarget, tvNoOnRetailersActual, tvShopBoardInstalledTarget, tvShopBoardInstalledActual, plumPwsConducted, plumPmConducted, tvPmConductedActual, tvPmConductedTarget, tvExstRetailerTarget, tvExstRetailerActual, tvPlumbersText;
    /**
     * Parsed values are kept as text so they can go straight into setText; each is overwritten by
     * onResponse before setOperationValues reads them.
     */
    String priTarget = "0";
    String priActual = "0";
    String terTarget = "0";
    String terActual = "0";
    String pmConductedTarget = "0";
    String exRetMapped = "0";
    String exRetVisited = "0";
    String propRetVisited = "0";
    String propRetMapped = "0";
    String pmConductedActual = "0";
    /**
     * Counts of attendees from the plumbers_in_pws and plumbers_in_pm sections, read through
     * optInt.
     */
    int plumPws, plumPm;
    /**
     * Kept only so onDestroyView can cancel a request that is still in flight.
     */
    CustomRequest operationsRequest;

    public OperationsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_operations, container, false);
        dataBase = new DB(getActivity().getApplicationContext());
        tvPWSConductedTarget = (TextView) view.findViewById(R.id.tv_pws_conducted_target);
        tvPWSConductedActual = (TextView) view.findViewById(R.id.tv_pws_conducted_actual);
        tvNoOnRetailersTarget = (TextView) view.findViewById(R.id.tv_retailers_target);
        tvNoOnRetailersActual = (TextView) view.findViewById(R.id.tv_retailers_actual);
        tvShopBoardInstalledTarget = (TextView) view.findViewById(R.id.tv_shop_board_target);
        tvShopBoardInstalledActual = (TextView) view.findViewById(R.id.tv_shop_board_actual);
        plumPwsConducted = (TextView) view.findViewById(R.id.tv_plumber_pws_cond);
        plumPmConducted = (TextView) view.findViewById(R.id.tv_plumber_pm_cond);
        tvPmConductedActual = (TextView) view.findViewById(R.id.tv_pm_conducted_actual);
        tvPmConductedTarget = (TextView) view.findViewById(R.id.tv_pm_conducted_target);
        tvExstRetailerTarget = (TextView) view.findViewById(R.id.tv_Prosp_retailers_target);
        tvExstRetailerActual = (TextView) view.findViewById(R.id.tv_Prosp_retailers_actual);
         tvPlumbersText= (TextView) view.findViewById(R.id.operations_plumbersText);

        userPref = new AppPreferences(getActivity());
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);



        // Without an active network a no-data dialog is shown and no request is made. With a
        // category other than "pipes" or "putty", neither branch runs, so no request is sent, no
        // spinner appears and the views keep their layout text.
        if (isNetworkAvailable()) {
            if (userPref.getCategory().equalsIgnoreCase("pipes")){
                tvPlumbersText.setText("Plumbers Addressed");
                volleyConn("https://dashboard.example/api/android/v/1.0/dashboards/operation");
            }
             else if (userPref.getCategory().equalsIgnoreCase("putty")) {
                tvPlumbersText.setText("Painters Addressed");
                volleyConn("https://dashboard.example/api/android/v/1.0/dashboards/putty/operations");
            }

        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }

        return view;
    }

    //############ Check for Network connection
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //############## Volley Network Connection
    public void volleyConn(String url) {
        // The fragment acts as both the success and the error listener. The OPERATIONS parser type
        // is handed back to onResponse. The progress dialog is shown only after the request has
        // been queued.
        CustomRequest request = new CustomRequest(Request.Method.GET, url, getParams(), this, this, PARSER_TYPE.OPERATIONS);
        operationsRequest = request;
        MyApplication.getInstance().addToRequestQueue(request, "Operations");
        if (dialog != null) {
            dialog.show();
        }
    }

    //############## Send Parameters
    public Map<String, String> getParams() {
        // api_token, time_frame and category are always sent. Every other filter is added only
        // when its preference is non-empty, so the server sees the key missing rather than empty.
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        params.put("time_frame", userPref.getTimeFrame());
        params.put("category", userPref.getCategory());

        if (!userPref.getAssociateId().isEmpty()) {
            params.put("associate_id", userPref.getAssociateId());
            Log.e("associate_id", String.valueOf(userPref.getAssociateId()));
        }
        if (!userPref.getAsmId().isEmpty()) {
            params.put("asm_id", userPref.getAsmId());
        }

        if (!userPref.getMdoId().isEmpty()) {
            params.put("mdo_id", userPref.getMdoId());
        }

        if (!userPref.getRsmId().isEmpty()) {
            params.put("rsm_id", userPref.getRsmId());
        }

        if (!userPref.getStateheadId().isEmpty()) {
            params.put("state_head_id", userPref.getStateheadId());
            Log.e("state_head_id", String.valueOf(userPref.getStateheadId()));
        }

        if (!userPref.getFromDate().isEmpty()) {
            params.put("from_date", userPref.getFromDate());
            Log.e("from_date", String.valueOf(userPref.getFromDate()));
        }

        if (!userPref.getToDate().isEmpty()) {
            params.put("to_date", userPref.getToDate());
            Log.e("to_date", String.valueOf(userPref.getToDate()));
        }

        if (!userPref.getStateId().isEmpty()) {
            params.put("state_id", userPref.getStateId());
            Log.e("state_id", String.valueOf(userPref.getStateId()));
        }
        if (!userPref.getCityId().isEmpty()) {


            try {
                // The city preference holds JSON text whose "cityIds_Val" array gives the city
                // ids. Each element other than "0" becomes an indexed key at its original
                // position, so ["0","12","15"] yields city_id[1]=12 and city_id[2]=15. If the JSON
                // cannot be parsed, no city keys are added.
                JSONObject obj = new JSONObject(userPref.getCityId());
                Log.e("FinanceJson_Test", obj.toString());
                JSONArray jsonArray = obj.optJSONArray("cityIds_Val");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String str = jsonArray.optString(i);
                    if (!str.equals("0")) {
                        params.put("city_id[" + i + "]", jsonArray.optString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e("city_id", String.valueOf(userPref.getCityId()));
        }


        return params;

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any exception thrown while building or showing the alert is discarded here, so this
        // callback never throws.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                // In Volley, NoConnectionError is a subclass of NetworkError. Excluding it here
                // sends it to the final else and its no-network message; this check must stay
                // before the others for that to work.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.time_out_error));
                } else {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
                }
            } else {
                Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResponse(Object result, PARSER_TYPE parserType) {
        JSONObject obj, data, pws, pm, existRetailer, propRetailer, ter;

        // The spinner is dismissed before parsing, so it closes even when the body is not a String
        // or fails to parse.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        Log.e("Operations_TAG", String.valueOf(result));
        if (result != null && result instanceof String) {
            try {
                obj = new JSONObject((String) result);

                // optString gives "" when status is absent, so a missing status also leads to the
                // alert.
                if (obj.optString("status").equalsIgnoreCase("success")) {

                    //get data here
                    data = obj.getJSONObject("data");

                    // getJSONObject throws when a section is missing; the exception is caught
                    // below. Fields assigned before that point keep their new values, but
                    // setOperationValues is not reached, so the views stay unchanged.
                    pws = data.getJSONObject("pws");
                    priActual = optDouble(pws, "actual");
                    priTarget = optDouble(pws, "target");

                    pm = data.getJSONObject("pm");
                    pmConductedActual = optDouble(pm, "actual");
                    pmConductedTarget = optDouble(pm, "target");

                    existRetailer = data.getJSONObject("existing_retailers");
                    exRetMapped = optDouble(existRetailer, "mapped");
                    exRetVisited = optDouble(existRetailer, "visited");

                    propRetailer = data.getJSONObject("prospective_retailers");
                    propRetMapped = optDouble(propRetailer, "mapped");
                    propRetVisited = optDouble(propRetailer, "visited");


                    ter = data.getJSONObject("shop_boards");
                    terActual = optDouble(ter, "actual");
                    terTarget = optDouble(ter, "target");

                    plumPws = optInt(data.getJSONObject("plumbers_in_pws"), "attended");
                    plumPm = optInt(data.getJSONObject("plumbers_in_pm"), "attended");

                    setOperationValues();

                } else {
                    Utils.showAlertWithMessage(getActivity(), "Unable to Fetch Data from Server!");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setOperationValues() {
        tvPWSConductedTarget.setText(String.valueOf(priTarget));
        tvPWSConductedActual.setText(String.valueOf(priActual));
        tvPmConductedTarget.setText(String.valueOf(pmConductedTarget));
        tvPmConductedActual.setText(String.valueOf(pmConductedActual));
        // Existing-retailer figures go to the tv_retailers views, mapped as target and visited as
        // actual. Prospective-retailer figures go to the tv_Prosp_retailers views with the same
        // pairing.
        tvNoOnRetailersTarget.setText(String.valueOf(exRetMapped));
        tvNoOnRetailersActual.setText(String.valueOf(exRetVisited));
        tvExstRetailerActual.setText(String.valueOf(propRetVisited));
        tvExstRetailerTarget.setText(String.valueOf(propRetMapped));
        tvShopBoardInstalledTarget.setText(String.valueOf(terTarget));
        tvShopBoardInstalledActual.setText(String.valueOf(terActual));

        plumPmConducted.setText(String.valueOf(plumPm));
        plumPwsConducted.setText(String.valueOf(plumPws));
    }

    /**
     * isNull is true both for an absent key and for JSON null, and both give 0. Otherwise
     * org.json's optInt coerces the value: 4.9 becomes 4, "7" becomes 7, and non-numeric text
     * becomes 0.
     */
    private int optInt(JSONObject obj, String key) {
        int val;
        if (obj.isNull(key)) {
            val = 0;
        } else {
            val = obj.optInt(key);
        }
        return val;

    }

    /**
     * No number conversion happens here; the raw value is turned into text. 12.5 gives "12.5", 30
     * gives "30", the string "n/a" stays "n/a", and an absent or null key gives "0".
     */
    private String optDouble(JSONObject obj, String key) {
        String targVal;
        if (obj.isNull(key)) {
            targVal = "0";
        } else {
            targVal = String.valueOf(obj.opt(key));
        }
        return targVal;
    }

    //############### Alert Dialog
    public void setStatusDialog(boolean status, String message) {
        // This local dialog shadows the progress-dialog field, so showing it leaves the spinner
        // untouched. status only picks the icon; the message is shown either way and the OK button
        // closes the dialog.
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView successIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView titleVal = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (status) {
            successIcon.setImageResource(R.drawable.ic_success_icon);
            titleVal.setText(message);
        } else {
            successIcon.setImageResource(R.drawable.ic_nodata);
            titleVal.setText(message);
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled Volley request does not deliver to its listeners, so neither callback can
        // write into the views after they are destroyed.
        if (operationsRequest != null) {
            operationsRequest.cancel();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Session errors are ignored by this fragment.
     */
    @Override
    public void onSessionError(String errMsg) {
    }
}
