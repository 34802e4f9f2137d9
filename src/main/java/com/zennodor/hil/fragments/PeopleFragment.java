/*
 * Shows the people tab: incentive and trends figures fetched from the server, with the visible
 * cards chosen by the employee role stored in the local database. onCreateView builds the progress
 * dialog and sets card visibility. When a network is active, volleyConn then queues a GET through
 * the app-wide Volley queue carrying the token and any stored manager ids. onResponse writes the
 * incentive and trends strings from the data object into their text views, and onErrorResponse
 * maps Volley error types to alert messages. Both callbacks dismiss the spinner first.
 */
package com.zennodor.hil.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * People tab fragment
 */
public class PeopleFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {
    private AppPreferences userPref;
    ProgressDialog dialog;
    DB dataBase;
    CardView trendsCard, incentiveCard;
    TextView trendsVal, incentiveVal;

    public PeopleFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_people, container, false);

        userPref = new AppPreferences(getActivity());
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        dataBase = new DB(getActivity());

        trendsCard = view.findViewById(R.id.ppl_trendsCard);
        incentiveCard = view.findViewById(R.id.ppl_incentiveLayout);
        incentiveVal = view.findViewById(R.id.ppl_incentiveVal);
        trendsVal = view.findViewById(R.id.ppl_trendsVal);

        // Roles are compared exactly, so case matters. "sales-head" or "coo" shows only trends,
        // "rsm" shows both cards, and any other role shows only incentive. Visibility is fixed
        // here, before the request, whatever the response later contains.
        if (dataBase.getEmpRole().equals("sales-head") || dataBase.getEmpRole().equals("coo")) {
            incentiveCard.setVisibility(View.GONE);
            trendsCard.setVisibility(View.VISIBLE);
        } else if (dataBase.getEmpRole().equals("rsm")) {
            incentiveCard.setVisibility(View.VISIBLE);
            trendsCard.setVisibility(View.VISIBLE);
        } else {
            incentiveCard.setVisibility(View.VISIBLE);
            trendsCard.setVisibility(View.GONE);
        }

        // When offline, a no-data dialog replaces the request and the spinner is never shown.
        if (isNetworkAvailable()) {
            volleyConn();
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }
        return view;
    }

    //############ Check Network Connection
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //############## Volley Network Connection
    public void volleyConn() {
        // Uses the DEFAULT parser type and the queue tag "People"; the dialog is shown after
        // queueing.
        CustomRequest request = new CustomRequest(Request.Method.GET, "https://dashboard.example/api/android/v/1.0/people", getParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(request, "People");
        if (dialog != null) {
            dialog.show();
        }
    }

    //############## Send Parameters
    public Map<String, String> getParams() {
        // The token is always sent; each manager id is added only when its preference is
        // non-empty.
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());

        if (!userPref.getAsmId().isEmpty()) {
            params.put("asm_id", userPref.getAsmId());
        }

        if (!userPref.getMdoId().isEmpty()) {
            params.put("mdo_id", userPref.getMdoId());
        }

        if (!userPref.getRsmId().isEmpty()) {
            // The rsm id preference is sent under the key "rdo_id".
            params.put("rdo_id", userPref.getRsmId());
        }
        return params;
    }

    private void sendRequest(final String strUrl) {
        if (dialog != null) {
            dialog.show();
        }
        StringRequest strLogReq = new StringRequest(Request.Method.POST, strUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseFromServer) {
                Log.e("Login_TAG", String.valueOf(responseFromServer));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("api_token", dataBase.getApiToken());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Accept", "application/json");
                headers.put("crmx-hil-android-user", "YOUR_ANDROID_USER");
                headers.put("crmx-hil-android-password", "YOUR_ANDROID_PASSWORD");
                return headers;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(strLogReq);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any exception thrown while showing the alert is swallowed by the empty catch.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                // NoConnectionError extends NetworkError in Volley, so it is excluded here and
                // falls through to the no-network message at the end.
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
        JSONObject obj, data;

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // A null or non-String result is ignored; the spinner has already been dismissed above.
        if (result != null && result instanceof String) {
            try {
                obj = new JSONObject((String) result);

                // A status other than "success" updates nothing and shows no alert.
                if (obj.optString("status").equalsIgnoreCase("success")) {
                    //get data here
                    data = obj.getJSONObject("data");
                    // getString throws when "incentive" is missing, and the exception is caught
                    // below with neither view updated. If "trends" alone is missing, incentive has
                    // already been written. A numeric value is turned into its text form.
                    String incentive = data.getString("incentive");

                    if (!incentive.isEmpty()) {
                        incentiveVal.setText(incentive);
                    } else {
                        incentiveVal.setText("");
                    }

                    String trends = data.getString("trends");
                    if (!trends.isEmpty()) {
                        trendsVal.setText(trends);
                    } else {
                        trendsVal.setText(trends);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //############### Alert Dialog
    public void setStatusDialog(boolean status, String message) {
        // This local dialog shadows the progress-dialog field. status picks the success or no-data
        // icon, the message is shown in both cases, and OK dismisses the dialog.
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


    /**
     * Session errors are ignored by this fragment.
     */
    @Override
    public void onSessionError(String errMsg) {
    }
}
