/*
 * Shows a dashboard of existing and newly added counts of channel distributors, project
 * distributors, project customers, retailers and plumbers, plus three outstanding buckets.
 * onCreateView binds the views and draws the current counts, which start at zero. If a network is
 * up, it then sends a GET through the app-wide Volley queue, with filters read from preferences
 * and an endpoint chosen by the category "pipes" or "putty". onResponse parses the JSON into int
 * fields and redraws them through setAddedData, and errors are only logged. onDestroyView cancels
 * the pending request and closes the spinner, and onResume redraws the stored counts.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to CustomRequest as both the error listener and the success handler, so one object
 * receives every outcome of the request.
 */
public class ConsumersFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {

    TextView existChannelDistView, addedChannelDistView, existProjectDistView, addedProjectDistView, influencerText;
    TextView existProjectCustomerView, addedProjectCustomerView, existRet, addedRet, existPlum, addedPlum;
    TextView pwsConducted_l30, pwsConducted_3060, pwsConducted_g60;
    Context ctx;
    DB dataBase;
    private AppPreferences userPref;
    ProgressDialog dialog;
    /**
     * Counts start at zero, so the setAddedData call in onCreateView shows zeros until a response
     * arrives. They are instance fields, so onResume redraws whatever the last successful response
     * stored.
     */
    int existChannelDist = 0, existRetailers = 0, existPlumbers = 0;
    int existProjectDist = 0, existProjectCustomers = 0;
    int mChannelDist = 0, mRetailers = 0, mPlumbers = 0, mProjectDist = 0, mProjectCustomers = 0;
    /**
     * These three buckets come from the response's "out_standing" object and are shown in the
     * pwsConducted views.
     */
    int l30Val, val3060, g60;
    /**
     * Kept so onDestroyView can cancel the request if it is still pending.
     */
    private CustomRequest consumersRequest;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_customer, container, false);
        // The application context feeds the preferences and the DB, while dialogs below are built
        // from the activity.
        ctx = getActivity().getApplicationContext();
        userPref = new AppPreferences(ctx);
        dataBase = new DB(ctx);

        existChannelDistView = rootView.findViewById(R.id.cst_mExistDistVal);
        addedChannelDistView = rootView.findViewById(R.id.cst_mAddedDistVal);
        existProjectDistView = rootView.findViewById(R.id.cst_mExistProjDistVal);
        addedProjectDistView = rootView.findViewById(R.id.cst_mAddedProjDistVal);
        existProjectCustomerView = rootView.findViewById(R.id.cst_mExistProjCustVal);
        addedProjectCustomerView = rootView.findViewById(R.id.cst_mAddedProjCustVal);
        influencerText = rootView.findViewById(R.id.customer_influencerText);

        existRet = rootView.findViewById(R.id.cst_mExistRetailersVal);
        addedRet = rootView.findViewById(R.id.cst_mAddedRetailersVal);
        existPlum = rootView.findViewById(R.id.cst_mExistPlumbersVal);
        addedPlum = rootView.findViewById(R.id.cst_mAddedPlumbersVal);

        pwsConducted_l30 = rootView.findViewById(R.id.tv_pws_conducted_target_l30);
        pwsConducted_3060 = rootView.findViewById(R.id.tv_pws_conducted_target_3060);
        pwsConducted_g60 = rootView.findViewById(R.id.tv_pws_conducted_target_g60);

        // Replaces the preferences object made above with one built from the activity.
        userPref = new AppPreferences(getActivity());
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        // The category result is dereferenced directly, so it must not be null. Any category other
        // than pipes or putty leaves the label with its layout text.
        if (userPref.getCategory().equalsIgnoreCase("pipes")) {
            influencerText.setText("Plumbers");
        } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
            influencerText.setText("Painters");
        }
        // Draws the current field values at once, before any request is made.
        setAddedData();

        // If the category is neither pipes nor putty, no request is sent and no spinner appears.
        if (isNetworkAvailable()) {
            if (userPref.getCategory().equalsIgnoreCase("pipes")) {
                volleyConn("https://dashboard.example/api/android/v/1.0/dashboards/customer");
            } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
                volleyConn("https://dashboard.example/api/android/v/1.0/dashboards/putty/customer");
            }
        } else {
            // Without a network, the user sees the custom dialog with the no-data icon instead of
            // a request.
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }
        return rootView;
    }

    //checks network connection
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Queues the request under the tag "Consumers" and shows the spinner after queueing. Each call
     * overwrites consumersRequest, so only the latest request can be cancelled later.
     */
    public void volleyConn(String url) {
        CustomRequest customRequest = new CustomRequest(Request.Method.GET, url, getParams(), this, this, PARSER_TYPE.CUSTOMER);
        MyApplication.getInstance().addToRequestQueue(customRequest, "Consumers");
        consumersRequest = customRequest;
        if (dialog != null) dialog.show();
    }

    /**
     * Always sends the token, time frame and category. Each optional filter is added only when its
     * preference string is non-empty, so every getter must return a non-null value.
     */
    public Map<String, String> getParams() {
        //Create a Map object and put your key and values
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        params.put("time_frame", userPref.getTimeFrame());
        params.put("category", userPref.getCategory());

        if(!userPref.getAssociateId().isEmpty()) {
            params.put("associate_id", userPref.getAssociateId());
            Log.e("associate_id", String.valueOf(userPref.getAssociateId()));
        }
        if(!userPref.getAsmId().isEmpty()) {
            params.put("asm_id", userPref.getAsmId());
            Log.e("asm_id", String.valueOf(userPref.getAsmId()));
        }
        if(!userPref.getMdoId().isEmpty()) {
            params.put("mdo_id", userPref.getMdoId());
            Log.e("mdo_id", String.valueOf(userPref.getMdoId()));
        }
        if(!userPref.getRsmId().isEmpty()) {
            params.put("rsm_id", userPref.getRsmId());
            Log.e("rsm_id", String.valueOf(userPref.getRsmId()));
        }
        if(!userPref.getStateheadId().isEmpty()) {
            params.put("state_head_id", userPref.getStateheadId());
            Log.e("state_head_id", String.valueOf(userPref.getStateheadId()));
        }
        if(!userPref.getFromDate().isEmpty()) {
            params.put("from_date", userPref.getFromDate());
            Log.e("from_date", String.valueOf(userPref.getFromDate()));
        }
        if(!userPref.getToDate().isEmpty()) {
            params.put("to_date", userPref.getToDate());
            Log.e("to_date", String.valueOf(userPref.getToDate()));
        }
        if(!userPref.getStateId().isEmpty()) {
            params.put("state_id", userPref.getStateId());
            Log.e("state_id", String.valueOf(userPref.getStateId()));
        }
        // The city preference holds a JSON object whose "cityIds_Val" array lists city ids.
        // Entries equal to "0" are skipped, but the index is kept, so keys can have gaps:
        // ["0","12","15"] yields city_id[1]=12 and city_id[2]=15. Malformed JSON is caught, and
        // then no city keys are sent.
        if (!userPref.getCityId().isEmpty()) {

            try {
                JSONObject financeJson = new JSONObject(userPref.getCityId());
                Log.e("FinanceJson_Test", financeJson.toString());

                JSONArray jsonArray = financeJson.optJSONArray("cityIds_Val");

                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!jsonArray.optString(i).equals("0")) {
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

    //Error Response
    @Override
    public void onErrorResponse(VolleyError error) {
        // Dismisses the spinner first. Each Volley error subtype maps to a string resource that is
        // only logged, so the user sees no message. The catch also covers getResources failing
        // when the fragment is no longer attached.
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            if (error != null) {
                if (error instanceof NetworkError) {
                    Log.e("ConsumersFragment", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("ConsumersFragment", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("ConsumersFragment", getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    Log.e("ConsumersFragment", getResources().getString(R.string.time_out_error));
                } else {
                    Log.e("ConsumersFragment", getResources().getString(R.string.no_network_connection));
                }
            } else {
                Log.e("ConsumersFragment", getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //success Response
    @Override
    public void onResponse(Object response, PARSER_TYPE operation) {
        // The spinner is dismissed before parsing, whatever the outcome.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        Log.e("Customers_TAG", String.valueOf(response));
        // Only String responses are parsed; any other type is silently ignored.
        if (response != null && response instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String) response);
                String status = jsonObject.optString("status");
                if (status.equalsIgnoreCase("success")) {
                    JSONObject dataJsonObject = jsonObject.optJSONObject("data");

                    JSONObject existJsonObject = dataJsonObject.optJSONObject("existing");
                    existChannelDist = optInt(existJsonObject, "channel_distributors");
                    existProjectDist = optInt(existJsonObject, "project_distributors");
                    // Project customer counts are always set to 0 here, not read from the
                    // response.
                    existProjectCustomers = 0;
                    existRetailers = optInt(existJsonObject, "retailers");
                    existPlumbers = optInt(existJsonObject, "plumbers");

                    JSONObject addedJsonObject = dataJsonObject.optJSONObject("added");
                    mChannelDist = optInt(addedJsonObject, "channel_distributors");
                    mProjectDist = optInt(addedJsonObject, "project_distributors");
                    mProjectCustomers = 0;
                    mRetailers = optInt(addedJsonObject, "retailers");
                    mPlumbers = optInt(addedJsonObject, "plumbers");

                    JSONObject outStanding = dataJsonObject.optJSONObject("out_standing");
                    l30Val = optInt(outStanding, "less_than_30");
                    // The middle bucket is read from the key "_60".
                    val3060 = optInt(outStanding, "_60");
                    g60 = optInt(outStanding, "greater_than_60");

                    setAddedData();

                } else if (status.equalsIgnoreCase("fail")) {
                    // On "fail", getJSONObject and getJSONArray throw JSONException if the keys
                    // are missing, which the catch below prints. Any other status value leaves the
                    // screen unchanged.
                    JSONObject errorJObject = jsonObject.getJSONObject("error");
                    JSONArray msgJArray = errorJObject.getJSONArray("messages");
                    String message = null;
                    // The last String entry in messages wins. If there is none, message stays
                    // null, and TextView.setText(null) shows an empty title.
                    for (int i = 0; i < msgJArray.length(); i++) {
                        Object object = msgJArray.get(i);
                        if (object instanceof String) {
                            message = String.valueOf(object);
                        }
                    }
                    setStatusDialog(false, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Session errors are received but ignored.
     */
    @Override
    public void onSessionError(String sessionError) {

    }

    /**
     * Writes all thirteen stored values to their views. The views are bound in onCreateView, so
     * this must only run after it.
     */
    public void setAddedData() {
        existChannelDistView.setText(String.valueOf(existChannelDist));
        existProjectDistView.setText(String.valueOf(existProjectDist));
        existProjectCustomerView.setText(String.valueOf(existProjectCustomers));
        existRet.setText(String.valueOf(existRetailers));
        existPlum.setText(String.valueOf(existPlumbers));

        addedChannelDistView.setText(String.valueOf(mChannelDist));
        addedProjectDistView.setText(String.valueOf(mProjectDist));
        addedProjectCustomerView.setText(String.valueOf(mProjectCustomers));
        addedRet.setText(String.valueOf(mRetailers));
        addedPlum.setText(String.valueOf(mPlumbers));

        pwsConducted_l30.setText(String.valueOf(l30Val));
        pwsConducted_3060.setText(String.valueOf(val3060));
        pwsConducted_g60.setText(String.valueOf(g60));
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops Volley from delivering callbacks that would touch views after they are
        // destroyed.
        if (consumersRequest != null) consumersRequest.cancel();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the stored fields, so returning to the screen shows the last fetched values
        // without a new request.
        setAddedData();
    }

    /**
     * A missing key or a JSON null gives 0. optInt also coerces numeric strings, so
     * {"retailers":"7"} gives 7, and a non-numeric value gives 0. The jsonObject argument must not
     * be null.
     */
    private int optInt(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? 0 : jsonObject.optInt(key);
    }

    public void setStatusDialog(boolean isApprove, String value) {
        // This local dialog shadows the spinner field; it is a separate, one-off dialog.
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView dialogIcon = dialog.findViewById(R.id.dialog_successIcon);
        TextView dialogTitle = dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = dialog.findViewById(R.id.dialog_okBtn);
        // isApprove only chooses the icon; the title text is set the same way in both branches.
        if (isApprove) {
            dialogIcon.setImageResource(R.drawable.ic_success_icon);
            dialogTitle.setText(value);
        } else {
            dialogIcon.setImageResource(R.drawable.ic_nodata);
            dialogTitle.setText(value);
        }
        // The OK button is the only explicit way the dialog is dismissed here.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
