/*
 * Loads the retailer pipeline from a remote endpoint and shows it as a name-sorted list with a
 * total count. The spinner sets _statusSelected, and volleyConn then sends a GET request whose
 * parameters getParams builds from that status and from the stored preferences. This fragment is
 * its own Volley listener: onResponse fills retailersList and rebuilds the adapter, and
 * onErrorResponse reports failures through setStatusDialog. The text watcher narrows the already
 * loaded retailersList locally without a new request. onCreateView must create dataBase, userPref
 * and the progress dialog before the first volleyConn, because getParams and volleyConn read them.
 */
package com.zennodor.hil.subfragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zennodor.hil.AddPrspRetailerActivity;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.R;
import com.zennodor.hil.ViewRetailerDetailsActivity;
import com.zennodor.hil.adapters.RetailerPipelineAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.RetailerPipelineInfo;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetPipelineFragment extends Fragment implements VolleyHandler<Object>,Response.ErrorListener {

    private RecyclerView mRecyclerView;
    RetailerPipelineAdapter mAdapter;
    private Context ctx;
    private ProgressDialog dialog;
    /**
     * Spinner labels. The index of each label must match the spinner positions handled in
     * onItemSelected, and its lowercase form is the status value sent to the server.
     */
    public List<String> _roles = new ArrayList<>();
    private DB dataBase;
    /**
     * Always lowercase. The value "all" is not sent as-is: getParams expands it into the two
     * concrete statuses.
     */
    private String _statusSelected;
    private AppPreferences userPref;
    private TextView retCount;
    private EditText retFilter;
    /**
     * The full result of the last successful response, sorted by name. onResponse replaces its
     * contents, and the text filter reads it as the source list.
     */
    private ArrayList<RetailerPipelineInfo> retailersList = new ArrayList<>();
    LinearLayoutManager mLayoutManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ret_pipeline, container, false);
        // The application context is kept for DB and the first adapter. Dialogs are built from
        // getActivity() instead, since a dialog needs an activity window.
        ctx=getActivity().getApplicationContext();
        userPref = new AppPreferences(getActivity());
        //---------------Progress-Dialog---------------------------------------------------------------
        dialog = new ProgressDialog(getActivity());
        // volleyConn shows this spinner dialog, and onResponse or onErrorResponse dismisses it.
        // Because touches outside do not cancel it, it stays up until a callback arrives.
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dataBase=new DB(ctx);
        Spinner _getView = (Spinner) v.findViewById(R.id.retPipeline_filterNames);
        retCount = (TextView)v.findViewById(R.id.retPipeline_totalCountText);
        retFilter = (EditText) v.findViewById(R.id.retPipeline_filter);
        _roles.clear();_roles.add("All");_roles.add("Identified");_roles.add("Dropped");
        ArrayAdapter adapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spinner_item, R.id.spinner_title, _roles);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        _getView.setAdapter(adapter);
        // The default is "all", so the first request asks for both identified and dropped
        // retailers.
        _statusSelected=_roles.get(0).toLowerCase();

        mRecyclerView = (RecyclerView) v.findViewById(R.id.retPipeline_list);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Loads the list once at creation. Without a connection no request is queued and only the
        // no-network dialog appears.
        if (isNetworkAvailable()) {
            volleyConn();
        } else {
            setStatusDialog(false,getResources().getString(R.string.no_network_connection));
        }

        //-------------------Spinner Selection Listener------------------------
        _getView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 2 each store the lowercase label at that index, and any other
                // position leaves _statusSelected unchanged. Every selection then triggers a fresh
                // server request with the new status.
                switch (position) {
                    case 0:
                        _statusSelected=_roles.get(position).toLowerCase();
                        break;
                    case 1:
                        _statusSelected=_roles.get(position).toLowerCase();
                        break;
                    case 2:
                        _statusSelected=_roles.get(position).toLowerCase();
                        break;
                }
                if (isNetworkAvailable()) {
                    volleyConn();
                } else {
                    setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        retFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matches names case-insensitively as substrings against the full list. For
                // example, typing "ram" keeps "Shri Ram Traders". Empty text matches every name,
                // because contains("") is true, so clearing the box restores the whole sorted
                // list. Matching entries are copied into new objects, so retailersList itself is
                // never modified here. The count label is not updated and keeps the server total.
                final ArrayList<RetailerPipelineInfo> results = new ArrayList<>();
                for(int i=0;i<retailersList.size();i++){
                    RetailerPipelineInfo rInfo=new RetailerPipelineInfo();
                    if(retailersList.get(i).rName.toLowerCase().contains(s.toString().toLowerCase())){
                        rInfo.rName=retailersList.get(i).rName;
                        rInfo.rCheckIns=retailersList.get(i).rCheckIns;
                        rInfo.rMobile=retailersList.get(i).rMobile;
                        rInfo.rId=retailersList.get(i).rId;
                        rInfo.rCategory=retailersList.get(i).rCategory;
                        rInfo.rStatus=retailersList.get(i).rStatus;
                        rInfo.rLocation=retailersList.get(i).rLocation;
                        results.add(rInfo);
                    }
                }
                // With no matches the list is hidden, and the previous adapter stays attached but
                // invisible.
                if(results.size()==0) {
                    mRecyclerView.setVisibility(View.GONE);
                }else{
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // A new adapter is built over results, so the click positions below index the
                    // filtered list, not retailersList.
                    mAdapter = new RetailerPipelineAdapter(getActivity().getApplicationContext(), results);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    mAdapter.SetOnItemClickListener(new RetailerPipelineAdapter.OnItemClickListener() {
                        @Override
                        public void OnItemClick(View view, int position) {
                            // Only an empty name blocks opening details. A name that was JSON null
                            // has become "N/A", which still opens.
                            if(!results.get(position).rName.isEmpty()) {
                                Intent viewDetails = new Intent(getActivity().getApplicationContext(), ViewRetailerDetailsActivity.class);
                                viewDetails.putExtra("_firmName", results.get(position).rName);
                                viewDetails.putExtra("_mobileVal", results.get(position).rMobile);
                                viewDetails.putExtra("_id",results.get(position).rId);
                                viewDetails.putExtra("parentName","retPipeline");
                                startActivity(viewDetails);
                            }
                        }

                        @Override
                        public void onCallClick(View view, int position) {
                            Utils.dial(getActivity(), results.get(position).rMobile);
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button pipelineNewBtn = (Button) v.findViewById(R.id.retPipeline_pipelineBtn);
        pipelineNewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addPipeline = new Intent(ctx, AddPrspRetailerActivity.class);
                addPipeline.putExtra("parentState","newData");
                startActivity(addPipeline);
            }
        });
        // The comparison ignores case. Users with either of these two roles cannot reach the
        // add-retailer screen from here.
        if(dataBase.getEmpRole().equalsIgnoreCase("sales-head") || dataBase.getEmpRole().equalsIgnoreCase("coo")){
            pipelineNewBtn.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Parameters are built at call time, so the request uses the current spinner status and
     * preferences. The fragment is passed as both success and error listener, and the
     * "RetPipeline" tag groups the request in the shared application queue.
     */
    public void volleyConn() {
        CustomRequest jsonObjRequest = new CustomRequest(Request.Method.GET, "https://api.example/api/android/v/1.0/retailers/", getParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonObjRequest, "RetPipeline");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Each call builds a new map. For example, status "all", category "pipes" and asm id "12" give
     * api_token, status[0]=identified, status[1]=dropped, global_categories[0]=pipes and
     * asm_id=12. A category other than all, pipes or putty adds no category keys. Each hierarchy
     * ID is added only when its stored value is non-empty.
     */
    public  Map<String ,String> getParams(){
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        if(_statusSelected.equalsIgnoreCase("all")){
            params.put("status[0]", "identified");
            params.put("status[1]", "dropped");
        }else{
            params.put("status[0]", _statusSelected);
        }

        if (userPref.getCategory().equalsIgnoreCase("all")) {
            params.put("global_categories[0]", "pipes");
            params.put("global_categories[1]", "putty");
        } else if (userPref.getCategory().equalsIgnoreCase("pipes")) {
            params.put("global_categories[0]", "pipes");
        } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
            params.put("global_categories[0]", "putty");
        }

        if(!userPref.getAssociateId().isEmpty()) {
            params.put("associate_id",userPref.getAssociateId());
            Log.e("associate_id",String.valueOf(userPref.getAssociateId()));
        }
        if(!userPref.getAsmId().isEmpty()) {
            params.put("asm_id",userPref.getAsmId());
            Log.e("asm_id",String.valueOf(userPref.getAsmId()));
        }
        if(!userPref.getMdoId().isEmpty()) {
            params.put("mdo_id",userPref.getMdoId());
            Log.e("mdo_id",String.valueOf(userPref.getMdoId()));
        }
        if(!userPref.getRsmId().isEmpty()) {
            params.put("rsm_id",userPref.getRsmId());
            Log.e("rsm_id",String.valueOf(userPref.getRsmId()));
        }
        if(!userPref.getStateheadId().isEmpty()) {
            params.put("state_head_id",userPref.getStateheadId());
            Log.e("state_head_id",String.valueOf(userPref.getStateheadId()));
        }

        return params;
    }

    /**
     * Returns true only when there is an active network that is connected. getActiveNetworkInfo
     * returns null when there is no network at all.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The progress dialog is dismissed first so it never outlives the failed request.
        // getResources and setStatusDialog need an attached fragment, and any exception they throw
        // is caught and printed here instead of propagating. A null error is treated the same as a
        // missing connection.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                // Network errors other than a missing connection, server and auth errors are only
                // logged. Timeouts and any other error show a dialog to the user.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("RetPipeline_Err",getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("RetPipeline_Err",getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("RetPipeline_Err",getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false,getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                }
            } else {
                setStatusDialog(false,getResources().getString(R.string.no_network_connection));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Object response, PARSER_TYPE parser_type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The progress dialog is dismissed before this check, so it closes even if the fragment
        // was detached meanwhile. Everything below needs getActivity(), so the response is dropped
        // when the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        Log.e("Login_TAG",String.valueOf(response));
        // Only String responses are parsed, and any other object is ignored. A status other than
        // "success" or "fail" also does nothing beyond dismissing the progress dialog.
        if ((response != null) && (response instanceof String)) {
            try {
                JSONObject login_response = new JSONObject((String) response);
                String success = login_response.optString("status");
                if (success.equalsIgnoreCase("success")) {
                    // The old list is cleared before parsing so that a refresh replaces it. If
                    // "data" is missing, getJSONObject throws and the catch below only prints the
                    // error, leaving the list empty while the screen keeps showing the previous
                    // adapter.
                    retailersList.clear();
                    JSONObject mainObj=login_response.getJSONObject("data");
                    // A missing or non-array "retailers" value leaves the list empty, which shows
                    // the count as 0.
                    JSONArray jArray=mainObj.optJSONArray("retailers");
                    if(jArray!=null){
                        for(int i=0;i<jArray.length();i++) {
                            RetailerPipelineInfo rInfo = new RetailerPipelineInfo();
                            JSONObject jObj = jArray.getJSONObject(i);
                            rInfo.rId=optString(jObj, "id");
                            rInfo.rName=optString(jObj, "firm_name");
                            rInfo.rMobile=optString(jObj, "mobile");
                            rInfo.rCheckIns=optString(jObj, "points");
                            rInfo.rCategory=optString(jObj, "category");
                            rInfo.rStatus=optString(jObj, "status");
                            // Text fields go through the optString helper, which turns missing or
                            // null values into "N/A". The location flag defaults to 0 when it is
                            // absent or not a number.
                            rInfo.rLocation=jObj.optInt("location_flag",0);

                            retailersList.add(rInfo);
                        }
                    }
                    if (retailersList.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        retCount.setText("Total Retailers Pipeline Count : 0");
                    } else {
                        // Sorting ignores case, so "alpha" sorts before "Beta". Names that became
                        // "N/A" sort among the other names beginning with N.
                        Collections.sort(retailersList, new Comparator<RetailerPipelineInfo>() {
                            @Override
                            public int compare(RetailerPipelineInfo p1, RetailerPipelineInfo p2) {
                                return p1.rName.compareToIgnoreCase(p2.rName); // To compare string values
                            }
                        });
                        mRecyclerView.setVisibility(View.VISIBLE);
                        // This adapter is built directly over retailersList, so click positions
                        // index the sorted full list.
                        mAdapter = new RetailerPipelineAdapter(ctx, retailersList);
                        mRecyclerView.setAdapter(mAdapter);
                        // For example, 14 parsed retailers show "Total Retailers Pipeline Count :
                        // 14".
                        retCount.setText("Total Retailers Pipeline Count : "+String.valueOf(retailersList.size()));
                        mAdapter.SetOnItemClickListener(new RetailerPipelineAdapter.OnItemClickListener() {
                            @Override
                            public void OnItemClick(View view, int position) {
                                if(!retailersList.get(position).rName.isEmpty()) {
                                    Intent viewDetails = new Intent(getActivity().getApplicationContext(), ViewRetailerDetailsActivity.class);
                                    viewDetails.putExtra("_firmName", retailersList.get(position).rName);
                                    viewDetails.putExtra("_mobileVal", retailersList.get(position).rMobile);
                                    viewDetails.putExtra("_id",retailersList.get(position).rId);
                                    viewDetails.putExtra("parentName","retPipeline");
                                    startActivity(viewDetails);
                                }
                            }

                            @Override
                            public void onCallClick(View view, int position) {
                                Utils.dial(getActivity(), retailersList.get(position).rMobile);
                            }
                        });
                    }
                } else if(success.equalsIgnoreCase("fail")) {
                    // When the request fails, only String entries in error.messages are read, and
                    // each one overwrites the last. For example, ["Invalid token", "Expired"]
                    // shows "Expired". If there is no error object or no string message,
                    // messageStr stays null and the dialog shows no text.
                    JSONObject errorObj = login_response.optJSONObject("error");
                    JSONArray messageArr = errorObj != null ? errorObj.optJSONArray("messages") : null;
                    String messageStr = null;

                    for (int m = 0; messageArr != null && m < messageArr.length(); m++) {
                        Object messageValue = messageArr.get(m);
                        if (messageValue instanceof String) {
                            messageStr = String.valueOf(messageValue);
                        }
                    }
                    setStatusDialog(false,messageStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSessionError(String session_error) {

    }
    /**
     * isNull is true both for a missing key and for a JSON null, and either case yields "N/A".
     * Otherwise the value comes back in string form, so {"points":5} yields "5".
     */
    private String optString(JSONObject json, String key) {
        return json.isNull(key) ? "N/A" : json.optString(key);
    }

    /**
     * A new dialog is created on every call, and status only chooses the icon: true gives the
     * success icon and false the no-data icon. Every caller in this class passes false. The OK
     * button dismisses this particular dialog instance.
     */
    public  void setStatusDialog(boolean status,String message){
        final Dialog dialog = new Dialog(getActivity(),R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView imgVal=(ImageView)dialog.findViewById(R.id.dialog_successIcon);
        TextView txtMsg=(TextView)dialog.findViewById(R.id.dialog_titleVal);
        Button dialogButton = (Button) dialog.findViewById(R.id.dialog_okBtn);
        if(status){
            imgVal.setImageResource(R.drawable.ic_success_icon);
            txtMsg.setText(message);
        }else{
            imgVal.setImageResource(R.drawable.ic_nodata);
            txtMsg.setText(message);
        }
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
