/*
 * Loads the user's converted retailers from a remote service with Volley, then lists them sorted
 * by firm name in a RecyclerView with a total count. Typing part of a name narrows the list.
 * onCreateView builds the views and the progress spinner, checks connectivity and calls
 * volleyConn, whose request carries the map from getParams. Volley then calls onResponse or
 * onErrorResponse, and each of these first dismisses the spinner. onResponse refills the shared
 * retailersList, which the text watcher reads on every keystroke to build a filtered copy; tapping
 * a row opens the detail screen with its name, mobile and id, and the call button dials the mobile
 * number.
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
import android.widget.AutoCompleteTextView;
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
import com.zennodor.hil.ViewRetailerDetailsActivity;
import com.zennodor.hil.adapters.ViewRetailerAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.ViewRetailerInfo;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the success handler and the error listener of its own request, so both callbacks
 * work on this fragment's fields and need it still attached to an activity.
 */
public class RetailersSubFragment extends Fragment implements Response.ErrorListener,VolleyHandler<Object> {
    ViewRetailerAdapter mAdapter;
    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    private TextView retCount;
    AutoCompleteTextView retFilter;
    DB dataBase;
    private AppPreferences userPref;
    /**
     * Set during filtering to the name of the last matching retailer in that pass; the filtered
     * click handler tests this value rather than the tapped row's own name.
     */
    private String _delName;
    /**
     * Full list from the latest successful response, sorted by name. The filter reads this list
     * and never changes it, so clearing the filter text brings every retailer back.
     */
    private ArrayList<ViewRetailerInfo> retailersList = new ArrayList<>();
    private ProgressDialog dialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sub_view_retailers, container, false);
        userPref=new AppPreferences(getActivity());
        // Built before the network check because volleyConn calls show on it, and both Volley
        // callbacks dismiss this same instance.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dataBase = new DB(getActivity());
        retFilter = (AutoCompleteTextView)rootView.findViewById(R.id.Retailer_filterNames);
        retCount = (TextView)rootView.findViewById(R.id.retList_totalCountText);
        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.viewRetailer_list);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Without a connection no request is sent and the list stays empty, so the no-network
        // dialog is shown instead. Typing into the filter then hides the empty list.
        if (isNetworkAvailable()) {//check for network connection
            volleyConn();
        }else{
            setStatusDialog(false,getResources().getString(R.string.no_network_connection));
        }
        //filter name from list
        retFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke builds a fresh list of copies. Matching is a case-insensitive
                // substring test, so empty text matches every retailer. Only name, check-ins,
                // mobile, id, category and location flag are copied.
                final ArrayList<ViewRetailerInfo> filteredList=new ArrayList<>();
                for (int i = 0; i < retailersList.size(); i++) {
                    final ViewRetailerInfo viewInfo=new ViewRetailerInfo();
                    // Both sides are lower-cased before contains is checked, so typing "SHA"
                    // matches both "Asha Paints" and "Shanti Hardware".
                    final String text = retailersList.get(i).rName.toLowerCase();
                    if (text.contains(s.toString().toLowerCase())) {
                        viewInfo.rName = retailersList.get(i).rName;
                        viewInfo.rCheckIns=retailersList.get(i).rCheckIns;
                        viewInfo.rMobile = retailersList.get(i).rMobile;
                        viewInfo.rId = retailersList.get(i).rId;
                        viewInfo.rCategory = retailersList.get(i).rCategory;
                        viewInfo.rLocation = retailersList.get(i).rLocation;
                        _delName = retailersList.get(i).rName;
                        filteredList.add(viewInfo);
                    }
                }
                // When nothing matches, the list is hidden. The count label is left showing the
                // full total either way, because only onResponse writes it.
                if (filteredList.size()==0){
                    mRecyclerView.setVisibility(View.GONE);
                }else{
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // A new adapter is built on every keystroke that has matches, bound to this
                    // pass's filteredList, so click positions index into the filtered copies, not
                    // into retailersList.
                    mAdapter = new ViewRetailerAdapter(getActivity().getApplicationContext(), filteredList);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    mAdapter.SetOnItemClickListener(new ViewRetailerAdapter.OnItemClickListener() {
                        @Override
                        public void OnItemClick(View view, int position) {
                            // _delName is the last match from the loop above, so the detail screen
                            // opens whenever that name is non-empty, whichever row was tapped.
                            // Parsed names are never null, because optString turns an absent or
                            // null firm_name into "N/A".
                            if (!_delName.isEmpty()) {
                                Intent intent = new Intent(getActivity().getApplicationContext(), ViewRetailerDetailsActivity.class);
                                intent.putExtra("_firmName", filteredList.get(position).rName);
                                intent.putExtra("_mobileVal", filteredList.get(position).rMobile);
                                intent.putExtra("_id", filteredList.get(position).rId);
                                intent.putExtra("parentName","retailers");
                                startActivity(intent);//pass data to next screen
                            }
                        }

                        @Override
                        public void onCallClick(View view, int position) {
                            Utils.dial(getActivity(), filteredList.get(position).rMobile);
                        }
                    });
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return rootView;
    }

    //volley connection
    public void volleyConn(){
        // This fragment is passed as both listener and error listener. PARSER_TYPE.DEFAULT comes
        // back into onResponse, which does not read it.
        CustomRequest request = new CustomRequest(Request.Method.GET, "https://service.example/api/android/v/1.0/retailers/",getParams(),this,
                this, PARSER_TYPE.DEFAULT);// Adding request to volley request queue
        MyApplication.getInstance().addToRequestQueue(request, "RetailersList");
        // Volley delivers callbacks on the main thread, so neither callback can dismiss the
        // spinner before this call has shown it.
        if(dialog!=null){dialog.show();}// Displaying Progress Dialog
    }

    // Request parameters
    public Map<String, String> getParams() {
        // The map is built fresh on each call, so the token and the preferences are read at
        // request time.
        Map<String, String> params = new HashMap<>();
        params.put("api_token",dataBase.getApiToken());
        // Keys with [n] suffixes carry array values. A category preference of "all" sends two
        // entries, pipes and putty; "pipes" or "putty" sends one; any other value sends none.
        if (userPref.getCategory().equalsIgnoreCase("all")){
            params.put("global_categories[0]","pipes");
            params.put("global_categories[1]","putty");
        }else if (userPref.getCategory().equalsIgnoreCase("pipes")) {
            params.put("global_categories[0]","pipes");
        }else if (userPref.getCategory().equalsIgnoreCase("putty")) {
            params.put("global_categories[0]","putty");
        }
        // Only converted retailers are requested, and this entry is added whatever the category.
        params.put("status[0]", "converted");
        // Each hierarchy id is sent only when its preference is non-empty. A user with several ids
        // set sends all of them, and each id sent is also written to the error log.
        if (!userPref.getAssociateId().isEmpty())
        {  params.put("associate_id",userPref.getAssociateId());
            Log.e("associate_id", String.valueOf(userPref.getAssociateId()));
        }
        if (!userPref.getAsmId().isEmpty())
        {  params.put("asm_id",userPref.getAsmId());
            Log.e("asm_id", String.valueOf(userPref.getAsmId()));
        }
        if (!userPref.getMdoId().isEmpty())
        {  params.put("mdo_id",userPref.getMdoId());
            Log.e("mdo_id", String.valueOf(userPref.getMdoId()));
        }
        if (!userPref.getRsmId().isEmpty())
        {  params.put("rsm_id",userPref.getRsmId());
            Log.e("rsm_id", String.valueOf(userPref.getRsmId()));
        }
        if (!userPref.getStateheadId().isEmpty())
        {  params.put("state_head_id",userPref.getStateheadId());
            Log.e("state_head_id", String.valueOf(userPref.getStateheadId()));
        }
        return params;
    }
    //This method will tell you if the network is available or not.
    private boolean isNetworkAvailable() {
        // The fragment must be attached, since getActivity supplies the system service. A network
        // that is present but not connected also counts as unavailable.
        ConnectivityManager connectivityManager=(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo=connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try{
            // The spinner is closed first, so it goes away whichever branch below runs.
            if(dialog!=null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            // Network errors other than a missing connection, server and auth errors are only
            // logged. A timeout, an unknown type or a null error shows a dialog to the user.
            if (error!=null){
                // NoConnectionError is a subclass of Volley's NetworkError. Excluding it here
                // sends a missing connection to the last else, which shows the no-network dialog;
                // any other unlisted type, such as a parse error, gets that same message.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)){
                    Log.e("RetSubFrag_Err", getResources().getString(R.string.network_error));
                }else if (error instanceof ServerError){
                    Log.e("RetSubFrag_Err", getResources().getString(R.string.server_error));
                }else if (error instanceof AuthFailureError){
                    Log.e("RetSubFrag_Err", getResources().getString(R.string.auth_error));
                }else if (error instanceof TimeoutError){
                    setStatusDialog(false,getResources().getString(R.string.time_out_error));
                }else {
                    setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                }
            }else {
                setStatusDialog(false,getResources().getString(R.string.no_network_connection));
            }
        }catch (Exception e){
            // getResources and the dialog both need an attached activity. If the fragment has been
            // detached by the time the error arrives, the exception is printed and otherwise
            // ignored.
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Object response, PARSER_TYPE parser_type) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // The spinner is closed before this check, so it is dismissed even when the fragment has
        // lost its activity and the response is dropped.
        if (getActivity() == null) {
            return;
        }
        Log.e("Login_TAG", String.valueOf(response));
        // Only a String body is parsed. Any other type, or null, leaves the list as it was.
        if (response != null && response instanceof String) {
            try {
                JSONObject jObj = new JSONObject((String)response);
                String statusCode=jObj.optString("status");
                // Statuses other than "success" and "fail" (compared ignoring case) are dropped
                // without any dialog.
                if (statusCode.equalsIgnoreCase("success")) {
                    // getJSONObject throws if "data" is missing. The JSONException catch below
                    // swallows it, which leaves the previous list in place.
                    JSONObject data=jObj.getJSONObject("data");
                    final JSONArray vArray=data.optJSONArray("retailers");
                    // The list is cleared so that a later response replaces it instead of adding
                    // to it.
                    retailersList.clear();
                    for (int i=0; i<vArray.length(); i++) {
                        ViewRetailerInfo vInfo=new ViewRetailerInfo();
                        JSONObject obj = vArray.getJSONObject(i);
                        // Getting List data from View Retailer list array
                        vInfo.rId = optString(obj, "id");
                        vInfo.rName = optString(obj, "firm_name");
                        vInfo.rMobile = optString(obj, "mobile");
                        vInfo.rCheckIns = optString(obj, "points");
                        vInfo.rCategory = optString(obj, "category");
                        // A missing or non-numeric location_flag falls back to 0.
                        vInfo.rLocation = obj.optInt("location_flag",0);
                        retailersList.add(vInfo); }
                        // An empty array hides the list and leaves the count label unchanged,
                        // since the label is written only in the else branch.
                        if (retailersList.size()==0){
                        mRecyclerView.setVisibility(View.GONE);
                    }else{
                        //sort alphabetical order
                        Collections.sort(retailersList, new Comparator<ViewRetailerInfo>() {
                            // The list is sorted before the adapter is created, so adapter
                            // positions match the retailersList indexes that the click handlers
                            // use. Names are never null here because optString supplies "N/A".
                            @Override
                            public int compare(ViewRetailerInfo info1, ViewRetailerInfo info2){
                                return info1.rName.compareToIgnoreCase(info2.rName);
                            }
                        });
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mAdapter = new ViewRetailerAdapter(getActivity().getApplicationContext(), retailersList);
                        mRecyclerView.setAdapter(mAdapter);
                        retCount.setText("Total Retailers Count : "+String.valueOf(retailersList.size()));
                        mAdapter.SetOnItemClickListener(new ViewRetailerAdapter.OnItemClickListener() {
                            @Override
                            public void OnItemClick(View view, int position) {
                                // Here the tapped row's own name is tested. A missing or null
                                // firm_name was stored as "N/A", so only a present but empty name
                                // keeps the detail screen closed.
                                if (!retailersList.get(position).rName.isEmpty()) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), ViewRetailerDetailsActivity.class);
                                    intent.putExtra("_firmName", retailersList.get(position).rName);
                                    intent.putExtra("_mobileVal", retailersList.get(position).rMobile);
                                    intent.putExtra("_id", retailersList.get(position).rId);
                                    intent.putExtra("parentName","retailers");
                                    startActivity(intent);//pass data to next screen
                                }
                            }

                            @Override
                            public void onCallClick(View view, int position) {
                                Utils.dial(getActivity(), retailersList.get(position).rMobile);
                            }
                        });
                    }
                } else if (statusCode.equalsIgnoreCase("fail")) {
                    JSONObject data=jObj.optJSONObject("error");
                    final JSONArray jArray=data != null ? data.optJSONArray("messages") : null;
                    String errorMsg=null;
                    // The last string message is kept: for ["Invalid token", 5, "Expired"],
                    // errorMsg ends as "Expired". Non-string entries are skipped, and errorMsg
                    // stays null when there are none or when "error" is absent.
                    for(int i = 0; jArray != null && i < jArray.length(); i++) {
                        Object nnJSON = jArray.get(i);
                        if (nnJSON instanceof String) {
                            errorMsg = String.valueOf(jArray.get(i));
                        }
                    }
                    setStatusDialog(false,errorMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Session errors reported through VolleyHandler are ignored, and the spinner is not dismissed
     * here.
     */
    @Override
    public void onSessionError(String message) {

    }

    /**
     * JSONObject.isNull is true for both an absent key and an explicit null, so either one gives
     * "N/A". Other values come back as text: "id": 42 gives "42".
     */
    private String optString(JSONObject json, String key) {
        return json.isNull(key) ? "N/A" : json.optString(key);
    }

    //bg service result dialog
    public void setStatusDialog(boolean isSuccess, String statusMsg) {
        // A new dialog is built on each call. This local variable shadows the progress-spinner
        // field, so dismissing it leaves the spinner alone.
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView icon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView titleMessage = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button ok = (Button) dialog.findViewById(R.id.dialog_okBtn);
        // Only the icon depends on isSuccess, and the message is set the same way in both
        // branches. Every caller in this fragment passes false, so the no-data icon is the one
        // shown.
        if (isSuccess) {
            icon.setImageResource(R.drawable.ic_success_icon);
            titleMessage.setText(statusMsg);
        } else {
            icon.setImageResource(R.drawable.ic_nodata);
            titleMessage.setText(statusMsg);
        }
        // if button is clicked, close the custom dialog
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });dialog.show();
    }
}
