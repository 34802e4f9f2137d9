/*
 * Shows a retailer ageing report split into four colour tabs, with the data fetched from a web API
 * through Volley. onCreateView builds the views and a progress spinner, then starts a GET request
 * through volleyConn, which takes its parameters from getParams. The request reports back to this
 * fragment through onResponse or onErrorResponse. onResponse parses the JSON into four PMSRepInfo
 * lists and matching count strings held in fields, and the tab click handlers read these through
 * the getData methods to build a new RWViewAgeingAdapter. Failures show up in setStatusDialog or
 * the log, and onDestroyView cancels the pending request and closes the spinner.
 */
package com.zennodor.hil.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.zennodor.hil.adapters.RWViewAgeingAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.PMSRepInfo;
import com.zennodor.hil.models.RWViewAgeingInfo;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing both Response.ErrorListener and VolleyHandler lets one CustomRequest send its
 * success and its failure to this same instance, which passes itself twice in volleyConn.
 */
public class PwsMonitoringRepFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {
    RecyclerView mRecyclerView;
    RWViewAgeingAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    private Context ctx;
    /**
     * Spinner shown while the request runs; it is dismissed in onResponse, onErrorResponse or
     * onDestroyView, whichever comes first.
     */
    private ProgressDialog dialog;
    TextView yellowBtn, redBtn, greenBtn, whiteBtn, infoVal;
    DB dataBase;
    /**
     * Counts are stored as strings, set only by a successful onResponse, and spliced into the
     * infoVal label whenever a tab is selected.
     */
    String redCountVal, greenCountVal, yellowCountVal, whiteCountVal;
    /**
     * The four lists are filled from the "red", "yellow", "green" and "grey" arrays of the
     * response. The grey entries go into whiteList.
     */
    private ArrayList<PMSRepInfo> redList = new ArrayList<>();
    private ArrayList<PMSRepInfo> yellowList = new ArrayList<>();
    private ArrayList<PMSRepInfo> greenList = new ArrayList<>();
    private ArrayList<PMSRepInfo> whiteList = new ArrayList<>();
    FloatingActionButton filterBtn;
    private AppPreferences userPref;
    /**
     * Kept in a field so onDestroyView can cancel it if the view goes away before the response
     * arrives.
     */
    private CustomRequest mRequest;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Volley delivers no callback for a cancelled request, so onResponse will not touch views
        // that are being torn down.
        if (mRequest != null) {
            mRequest.cancel();
        }
        // The spinner is tied to the activity window, so it is closed here before the view is
        // destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pwsmonitoring_rep, container, false);
        ctx=getActivity().getApplicationContext();
        userPref = new AppPreferences(getActivity());
        // These four ids are reset before volleyConn reads the preferences through getParams, so
        // values stored by another screen do not narrow this request.
        userPref.setMdoId(null);
        userPref.setAsmId(null);
        userPref.setStateheadId(null);
        userPref.setRsmId(null);
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dataBase = new DB(ctx);
        filterBtn = (FloatingActionButton) rootView.findViewById(R.id.ageingRep_filterBtn);
        redBtn = (TextView) rootView.findViewById(R.id.rwViewAgeingRep_redBtn);
        yellowBtn = (TextView) rootView.findViewById(R.id.rwViewAgeingRep_yellowBtn);
        greenBtn = (TextView) rootView.findViewById(R.id.rwViewAgeingRep_greenBtn);
        whiteBtn = (TextView) rootView.findViewById(R.id.rwViewAgeingRep_whiteBtn);
        infoVal = (TextView) rootView.findViewById(R.id.rwViewAgeingRep_infoVal);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.ageingRep_List);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(ctx);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Without a connection no request is sent, and the spinner is never shown because only
        // volleyConn shows it.
        if (isNetworkAvailable()) {
            volleyConn("https://api.example/api/android/v/1.0/workshops/ageing");
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }
        // The red tab is the default selection, matching the label and adapter that onResponse
        // sets after a successful load.
        redBtn.setBackground(getResources().getDrawable(R.drawable.layout_outline));
        yellowBtn.setBackgroundResource(0);
        greenBtn.setBackgroundResource(0);
        // The request finishes later on Volley's queue, so this adapter shows whatever redList
        // holds right now. onResponse replaces it when data arrives.
        mAdapter = new RWViewAgeingAdapter(ctx, getDataRed());
        mRecyclerView.setAdapter(mAdapter);

        // Each of the four tab handlers works the same way: it outlines its own tab, clears the
        // other backgrounds, writes its count into the label, and sets a new adapter built from
        // that tab's list.
        redBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                redBtn.setBackground(getResources().getDrawable(R.drawable.layout_outline));
                yellowBtn.setBackgroundResource(0);
                greenBtn.setBackgroundResource(0);
                whiteBtn.setBackgroundResource(0);
                infoVal.setText("Showing " + redCountVal + " Retailers with More than 60 Days since PWS/PM");
                mAdapter = new RWViewAgeingAdapter(ctx, getDataRed());
                mRecyclerView.setAdapter(mAdapter);
            }
        });
        yellowBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                yellowBtn.setBackground(getResources().getDrawable(R.drawable.layout_outline));
                redBtn.setBackgroundResource(0);
                greenBtn.setBackgroundResource(0);
                whiteBtn.setBackgroundResource(0);
                infoVal.setText("Showing " + yellowCountVal + " Retailers between 30-60 Days since PWS/PM");
                mAdapter = new RWViewAgeingAdapter(ctx, getDataYellow());
                mRecyclerView.setAdapter(mAdapter);
            }
        });
        greenBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                greenBtn.setBackground(getResources().getDrawable(R.drawable.layout_outline));
                redBtn.setBackgroundResource(0);
                yellowBtn.setBackgroundResource(0);
                whiteBtn.setBackgroundResource(0);
                infoVal.setText("Showing " + greenCountVal + " Retailers with Less then 30 Days since PWS/PM");
                mAdapter = new RWViewAgeingAdapter(ctx, getDataGreen());
                mRecyclerView.setAdapter(mAdapter);
            }
        });
        whiteBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                greenBtn.setBackgroundResource(0);
                redBtn.setBackgroundResource(0);
                yellowBtn.setBackgroundResource(0);
                whiteBtn.setBackground(getResources().getDrawable(R.drawable.layout_outline));
                infoVal.setText("Showing " + whiteCountVal + " Retailers with no PWS/PM");
                mAdapter = new RWViewAgeingAdapter(ctx, getDataWhite());
                mRecyclerView.setAdapter(mAdapter);
            }
        });
        return rootView;
    }

    /**
     * Queues the request under the tag "PwsMonitoringReport" and shows the spinner only after it
     * has been added.
     */
    public void volleyConn(String Url) {
        // getParams is evaluated here, once, so later preference changes do not affect a request
        // already built.
        mRequest = new CustomRequest(Request.Method.GET, Url, getParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(mRequest, "PwsMonitoringReport");
        if (dialog!=null){
            dialog.show();
        }
    }

    /**
     * Builds the request parameters. api_token from the local DB is always sent. Each hierarchy id
     * is added only when its preference value is non-empty. For example, if only the associate id
     * is set, the map holds api_token and associate_id.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        if (!userPref.getAssociateId().isEmpty()) {
            params.put("associate_id", userPref.getAssociateId());
            Log.e("associate_id", String.valueOf(userPref.getAssociateId()));
        }
        if (!userPref.getAsmId().isEmpty()) {
            params.put("asm_id", userPref.getAsmId());
            Log.e("asm_id", String.valueOf(userPref.getAsmId()));
        }
        if (!userPref.getMdoId().isEmpty()) {
            params.put("mdo_id", userPref.getMdoId());
            Log.e("mdo_id", String.valueOf(userPref.getMdoId()));
        }
        if (!userPref.getRsmId().isEmpty()) {
            params.put("rsm_id", userPref.getRsmId());
            Log.e("rsm_id", String.valueOf(userPref.getRsmId()));
        }
        if (!userPref.getStateheadId().isEmpty()) {
            params.put("state_head_id", userPref.getStateheadId());
            Log.e("state_head_id", String.valueOf(userPref.getStateheadId()));
        }

        return params;
    }

    /**
     * A null active network means there is no default network at all. A network that exists but is
     * not yet connected also counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Copies each PMSRepInfo into a new RWViewAgeingInfo: distName becomes DisName, retName
     * becomes RetContName, and lastDate becomes LastCond. Each call returns a new list, so an
     * empty red bucket yields an empty adapter. The three methods below do the same for the other
     * buckets.
     */
    public ArrayList<RWViewAgeingInfo> getDataRed() {
        ArrayList<RWViewAgeingInfo> data = new ArrayList<>();
        for (int i = 0; i < redList.size(); i++) {
            RWViewAgeingInfo curItem = new RWViewAgeingInfo();
            curItem.DisName = redList.get(i).distName;
            curItem.RetContName = redList.get(i).retName;
            curItem.LastCond = redList.get(i).lastDate;
            data.add(curItem);
        }
        return data;
    }

    public ArrayList<RWViewAgeingInfo> getDataYellow() {
        ArrayList<RWViewAgeingInfo> data = new ArrayList<>();
        for (int i = 0; i < yellowList.size(); i++) {
            RWViewAgeingInfo curItem = new RWViewAgeingInfo();
            curItem.DisName = yellowList.get(i).distName;
            curItem.RetContName = yellowList.get(i).retName;
            curItem.LastCond = yellowList.get(i).lastDate;
            data.add(curItem);
        }
        return data;
    }

    public ArrayList<RWViewAgeingInfo> getDataGreen() {
        ArrayList<RWViewAgeingInfo> data = new ArrayList<>();
        for (int i = 0; i < greenList.size(); i++) {
            RWViewAgeingInfo curItem = new RWViewAgeingInfo();
            curItem.DisName = greenList.get(i).distName;
            curItem.RetContName = greenList.get(i).retName;
            curItem.LastCond = greenList.get(i).lastDate;
            data.add(curItem);
        }
        return data;
    }

    public ArrayList<RWViewAgeingInfo> getDataWhite() {
        ArrayList<RWViewAgeingInfo> data = new ArrayList<>();
        for (int i = 0; i < whiteList.size(); i++) {
            RWViewAgeingInfo curItem = new RWViewAgeingInfo();
            curItem.DisName = whiteList.get(i).distName;
            curItem.RetContName = whiteList.get(i).retName;
            curItem.LastCond = whiteList.get(i).lastDate;
            data.add(curItem);
        }
        return data;
    }

    /**
     * Volley's NoConnectionError is a subclass of NetworkError, so the first test excludes it and
     * lets it reach its own branch further down. Network, server and auth errors are only logged.
     * No-connection, timeout, any other error type and a null error open the status dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        // Any exception thrown while reporting is caught and dropped, for example getResources
        // failing after the fragment has detached.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("PwsMonitoringRep_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("PwsMonitoringRep_Err", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("PwsMonitoringRep_Err", getResources().getString(R.string.auth_error));
                } else if (error instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            } else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception ex) {
        }

    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        // The spinner is closed before parsing, so it disappears even when the body is not a
        // String or fails to parse.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        String strResponse = "";
        Log.e("PWSMonitoring_TAG", String.valueOf(response));
        if (response != null) {
            // Only String bodies are handled. Any other response type is logged and then ignored.
            if (response instanceof String) {
                strResponse = (String) response;
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);
                    String mStatusStr = jsonObject.optString("status");
                    // The status match ignores case, so "SUCCESS" and "Success" both work. Any
                    // status other than success or fail changes nothing on screen.
                    if (mStatusStr.equalsIgnoreCase("success")) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        greenList.clear();
                        yellowList.clear();
                        redList.clear();
                        whiteList.clear();
                        JSONArray jsonArray = jsonData.optJSONArray("green");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            PMSRepInfo pv = new PMSRepInfo();
                            JSONObject jsonChildNode = jsonArray.getJSONObject(i);
                            pv.distName = getResponse(jsonChildNode, "distributor_name");
                            pv.retName = getResponse(jsonChildNode, "retailer_name");
                            pv.lastDate = getResponse(jsonChildNode, "workshop_date");
                            // The lists are cleared before parsing, so a second
                            // successful response replaces the entries of the first.
                            greenList.add(pv);
                        }
                        // The count is taken after the loop, so it always equals the number of
                        // parsed entries. For example, a green array of 3 objects gives "3".
                        greenCountVal = String.valueOf(greenList.size());

                        JSONArray jsonArray2 = jsonData.optJSONArray("yellow");
                        for (int i = 0; i < jsonArray2.length(); i++) {
                            PMSRepInfo pv = new PMSRepInfo();
                            JSONObject jsonChildNode = jsonArray2.getJSONObject(i);
                            pv.distName = getResponse(jsonChildNode, "distributor_name");
                            pv.retName = getResponse(jsonChildNode, "retailer_name");
                            pv.lastDate = getResponse(jsonChildNode, "workshop_date");
                            yellowList.add(pv);

                        }
                        yellowCountVal = String.valueOf(yellowList.size());
                        JSONArray jsonArray3 = jsonData.optJSONArray("red");
                        for (int i = 0; i < jsonArray3.length(); i++) {
                            PMSRepInfo pv = new PMSRepInfo();
                            JSONObject jsonChildNode = jsonArray3.getJSONObject(i);
                            pv.distName = getResponse(jsonChildNode, "distributor_name");
                            pv.retName = getResponse(jsonChildNode, "retailer_name");
                            pv.lastDate = getResponse(jsonChildNode, "workshop_date");
                            redList.add(pv);
                        }

                        redCountVal = String.valueOf(redList.size());
                        JSONArray jsonArray4 = jsonData.optJSONArray("grey");
                        for (int i = 0; i < jsonArray4.length(); i++) {
                            PMSRepInfo pv = new PMSRepInfo();
                            JSONObject jsonChildNode = jsonArray4.getJSONObject(i);
                            pv.distName = getResponse(jsonChildNode, "distributor_name");
                            pv.retName = getResponse(jsonChildNode, "retailer_name");
                            pv.lastDate = getResponse(jsonChildNode, "workshop_date");
                            whiteList.add(pv);
                        }
                        whiteCountVal = String.valueOf(whiteList.size());
                        // After a reload the red tab is selected again, whatever tab the user had
                        // chosen before.
                        redBtn.setBackground(getResources().getDrawable(R.drawable.layout_outline));
                        yellowBtn.setBackgroundResource(0);
                        greenBtn.setBackgroundResource(0);
                        whiteBtn.setBackgroundResource(0);
                        mAdapter = new RWViewAgeingAdapter(ctx, getDataRed());
                        mRecyclerView.setAdapter(mAdapter);
                        infoVal.setText("Showing " + redCountVal + " Retailers with More than 60 Days since PWS/PM");

                    } else if (mStatusStr.equalsIgnoreCase("fail")) {
                        // Takes the error.messages array from a failed response. Entries that are
                        // not Strings are skipped, and each String overwrites the previous one, so
                        // ["Invalid", "Expired"] shows "Expired". With no messages, errorMsg stays
                        // null and the dialog text is null.
                        JSONObject jsonErrorObject = jsonObject.optJSONObject("error");
                        String errorMsg = null;
                        JSONArray jsonArrayMsg = jsonErrorObject != null ? jsonErrorObject.optJSONArray("messages") : null;
                        for (int j = 0; jsonArrayMsg != null && j < jsonArrayMsg.length(); j++) {
                            Object object = jsonArrayMsg.get(j);
                            if (object instanceof String) {
                                String errorMsgStr = String.valueOf(object);
                                errorMsg = errorMsgStr;
                            }
                        }
                        setStatusDialog(false, errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSessionError(String sessionError) {

    }

    // Returns "N/A" when the key is missing or null
    private String getResponse(JSONObject jsonObject, String optStr) {
        String info;
        if (jsonObject.isNull(optStr)) {
            info = "N/A";
        } else {
            info = jsonObject.optString(optStr);
        }
        return info;
    }

    /**
     * The local dialog hides the progress dialog field of the same name, so this always creates a
     * separate popup that its OK button closes. result only chooses the icon, and both branches
     * show the same message. Every caller in this class passes false, which gives the no-data
     * icon.
     */
    public void setStatusDialog(boolean result, String statusMessage) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView imgView = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView statusTxt = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);
        if (result) {
            imgView.setImageResource(R.drawable.ic_success_icon);
            statusTxt.setText(statusMessage);
        } else {
            imgView.setImageResource(R.drawable.ic_nodata);
            statusTxt.setText(statusMessage);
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
