/*
 * Shows a searchable list of distributor pipeline entries fetched from a remote API, with a
 * spinner choosing which status to load and a text box narrowing the loaded list by firm name.
 * Creating the view or picking a spinner entry first checks connectivity, then volleyConn queues a
 * GET built by getParams while a progress dialog spins, and onResponse or onErrorResponse
 * dismisses it. A successful response replaces distList, sorts it by name and binds a fresh
 * adapter whose clicks open a detail screen or dial the mobile number. The text filter reads
 * distList, and the requests and click handlers read _statusSelected, so both are state shared
 * between the listeners and the network callbacks.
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
import com.zennodor.hil.APDistActivity;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.R;
import com.zennodor.hil.ViewDistDetailsActivity;
import com.zennodor.hil.adapters.DistPipelineAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.DistPipelineInfo;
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

/**
 * Acts as its own Volley error listener and result handler, so both callbacks run on this fragment
 * instance and update its views directly.
 */
public class DistPipelineFragment extends Fragment implements Response.ErrorListener,VolleyHandler<Object> {

    /**
     * Spinner labels in display order; a selected position indexes this list and its lowercased
     * label becomes _statusSelected, so position 2 gives warm.
     */
    public List<String> _roles = new ArrayList<>();
    private TextView totalCountText;
    private EditText distFilter;
    RecyclerView mRecyclerView;
    private DB dataBase;
    /**
     * Lowercased status filter sent by getParams and passed to the detail screen; the value all
     * asks for hot, warm and dropped together.
     */
    private String _statusSelected;
    LinearLayoutManager mLayoutManager;
    DistPipelineAdapter mAdapter;
    /**
     * Progress dialog shown while a request is pending and dismissed in either network callback.
     */
    private ProgressDialog dialog;
    /**
     * Distributors from the last successful response, sorted by firm name; the text filter and the
     * unfiltered click handlers both read it.
     */
    private ArrayList<DistPipelineInfo> distList = new ArrayList<>();

    private AppPreferences userPref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dist_pipeline, container, false);
        // Held final so the pipeline button listener below can build its intent from it.
        final Context context = getActivity().getApplicationContext();

        userPref = new AppPreferences(getActivity());

        //LoaderStyle
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        // Touches outside the loader do not close it.
        dialog.setCanceledOnTouchOutside(false);


        dataBase = new DB(context);

        final Spinner distPipelineFilter = (Spinner) view.findViewById(R.id.DistPipeline_filterNames);
        totalCountText = (TextView) view.findViewById(R.id.distPipeline_totalCountText);
        distFilter = (EditText) view.findViewById(R.id.distPipeline_filterNames);

        // Cleared first because the field outlives the view, so recreating the view would
        // otherwise append a second set of labels.
        _roles.clear();
        _roles.add("All");
        _roles.add("Hot");
        _roles.add("Warm");
        _roles.add("Dropped");

        ArrayAdapter<String> adapter = new ArrayAdapter(getActivity()
                .getApplicationContext(),R.layout.spinner_item,R.id.spinner_title,_roles);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        distPipelineFilter.setAdapter(adapter);

        // Matches the first spinner entry, so the first request asks for all three statuses.
        _statusSelected = "all";
        mRecyclerView = (RecyclerView) view.findViewById(R.id.distPipeline_list);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Loads as soon as the view is created; without a connection only the status dialog
        // appears and the list stays empty.
        if (isNetworkAvailable()) {
            volleyConn();
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }

        distPipelineFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection replaces the status and reloads from the server; any text already
                // in the filter box is not reapplied to the new result.
                _statusSelected = _roles.get(position).toLowerCase();
                if (isNetworkAvailable()) {
                    volleyConn();
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        distFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matching is a case-insensitive substring test on the firm name, so typing ab
                // keeps both Abc Traders and Slab Works, and an empty string matches every entry.
                String text = s.toString().toLowerCase();
                final ArrayList<DistPipelineInfo> results = new ArrayList<>();
                for (int index = 0; index < distList.size(); index++) {
                    // Matches are copied field by field into new objects in a separate list; dName
                    // is never null here because optString maps missing or null values to N/A.
                    DistPipelineInfo temp = new DistPipelineInfo();
                    if (distList.get(index).dName.toLowerCase().contains(text)) {
                        temp.dID = distList.get(index).dID;
                        temp.dName = distList.get(index).dName;
                        temp.dMobile = distList.get(index).dMobile;
                        temp.dCategory = distList.get(index).dCategory;
                        temp.dStatus = distList.get(index).dStatus;
                        temp.dLocation = distList.get(index).dLocation;
                        results.add(temp);
                    }
                }

                // When nothing matches, the list is hidden but the total count text keeps showing
                // the server total.
                if (results.size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // A new adapter is bound on each keystroke, and its click listener indexes
                    // results, the filtered list, rather than distList.
                    mAdapter = new DistPipelineAdapter(getActivity().getApplicationContext(), results);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();

                    mAdapter.SetOnItemClickListener(new DistPipelineAdapter.OnItemClickListener() {
                        @Override
                        public void OnItemClick(View view, final int position) {
                            // Entries with an empty firm name do not open the detail screen; N/A
                            // is not empty, so entries whose name was missing still open it.
                            if (!results.get(position).dName.isEmpty()) {
                                Intent articlePageIntent = new Intent(getActivity().getApplicationContext(), ViewDistDetailsActivity.class);
                                articlePageIntent.putExtra("_firmName", results.get(position).dName);
                                articlePageIntent.putExtra("_idVal", results.get(position).dID);
                                articlePageIntent.putExtra("parentName", "distPipeline");
                                // The detail screen receives the current status filter and the
                                // location flag, which is 0 when the response omitted it.
                                articlePageIntent.putExtra("_statusSelected", _statusSelected);
                                articlePageIntent.putExtra("location", results.get(position).dLocation);
                                startActivity(articlePageIntent);
                            }
                        }

                        @Override
                        public void onCallClick(View view, int position) {
                            // Dials the mobile of the filtered entry, which is N/A when the server
                            // sent none.
                            Utils.dial(getActivity(), results.get(position).dMobile);
                        }

                    });

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button distPipeline = (Button) view.findViewById(R.id.DistPipeline_pipelineBtn);
        distPipeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent articlePageIntent = new Intent(context, APDistActivity.class);
                articlePageIntent.putExtra("parentName", "newData");
                startActivity(articlePageIntent);
            }
        });

        // Employees whose stored role is sales-head or coo, in any letter case, do not get the
        // pipeline button.
        if(dataBase.getEmpRole().equalsIgnoreCase("sales-head") ||  dataBase.getEmpRole().equalsIgnoreCase("coo")){
            distPipeline.setVisibility(View.GONE);
        }

        return view;
    }


    public void volleyConn() {
        // Each call queues a new GET with the current filters; the progress dialog is shown after
        // queuing and stays up until one of the callbacks dismisses it.
        String url = "https://api.example/api/android/v/1.0/distributors/";
        CustomRequest jsonObjectRequest =
                new CustomRequest(Request.Method.GET, url, getParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "DistPipeline");
        if (dialog != null)
            dialog.show();
    }

    /**
     * Builds the query from the stored API token, the status filter, the stored category
     * preference and whichever hierarchy ids are stored. For example status warm with category
     * pipes gives status[0]=warm and global_categories[0]=pipes, while all with all gives three
     * status keys and two category keys.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        if (_statusSelected.equalsIgnoreCase("all")) {
            params.put("status[0]", "hot");
            params.put("status[1]", "warm");
            params.put("status[2]", "dropped");
        } else {
            params.put("status[0]", _statusSelected);
        }

        // A stored category other than all, pipes or putty adds no category key at all.
        if (userPref.getCategory().equalsIgnoreCase("all")) {
            params.put("global_categories[0]", "pipes");
            params.put("global_categories[1]", "putty");
        } else {
            if (userPref.getCategory().equalsIgnoreCase("pipes")) {
                params.put("global_categories[0]", "pipes");
            } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
                params.put("global_categories[0]", "putty");
            }
        }

        // Each hierarchy id is added only when its stored value is non-empty, so several of them
        // can be sent in one request.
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


    @Override
    public void onResume() {
        super.onResume();
        // Redraws the current adapter when the fragment returns to the foreground, such as after
        // the detail screen closes; it does not fetch again.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * True only when an active network exists and is connected; getActiveNetworkInfo returns null
     * when there is no default network. It calls getActivity, so the fragment must be attached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onSessionError(String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The try block also absorbs the IllegalStateException that getResources throws if the
        // fragment is detached before the error arrives.
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            if (error != null) {
                // Network errors other than a missing connection, server and auth errors are only
                // logged. Timeouts and any other errors show a dialog to the user.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("DistPipeline", getResources().getString(R.string.network_error));

                } else if (error instanceof ServerError) {
                    Log.e("DistPipeline", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("DistPipeline", getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            } else {
                // A null error is handled like a missing connection.
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        // The loader is dismissed before the attachment check so it is closed even when the
        // fragment has been detached.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // Later steps need the activity for contexts and intents, so a response arriving after
        // detachment is dropped.
        if (getActivity() == null) {
            return;
        }

        Log.e("DistPipeline_TAG", String.valueOf(response));

        // Only String responses are parsed; any other type leaves the current list as it was.
        if (response != null && response instanceof String) {
            try {
                JSONObject rootObject = new JSONObject((String) response);
                String status = rootObject.optString("status");
                if (status.equalsIgnoreCase("success")) {
                    // Cleared so the new response replaces the old entries; the adapter bound by
                    // the previous response was constructed with this same list object.
                    distList.clear();
                    JSONObject dataObject = rootObject.getJSONObject("data");
                    JSONArray objArray = dataObject.optJSONArray("distributors");
                    for (int index = 0; index < objArray.length(); index++) {
                        DistPipelineInfo dInfo = new DistPipelineInfo();
                        JSONObject distInf = objArray.getJSONObject(index);

                        dInfo.dID = optString(distInf,"id");
                        dInfo.dName = optString(distInf,"firm_name");
                        dInfo.dMobile  = optString(distInf,"mobile");
                        dInfo.dCategory = optString(distInf,"category");
                        dInfo.dStatus = optString(distInf,"status");
                        // A missing location_flag becomes 0.
                        dInfo.dLocation = distInf.optInt("location_flag", 0);
                        distList.add(dInfo);
                    }
                    if (distList.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        totalCountText.setText("Total Distributor Pipeline Count : 0");
                    } else {

                        // Case-insensitive order by firm name, so Beta and alpha end up as alpha,
                        // Beta.
                        Collections.sort(distList, new Comparator<DistPipelineInfo>() {
                            @Override
                            public int compare(DistPipelineInfo lhs, DistPipelineInfo rhs) {
                                return lhs.dName.compareToIgnoreCase(rhs.dName);
                            }
                        });

                        mRecyclerView.setVisibility(View.VISIBLE);
                        // Unlike the filter path, this adapter and its click listener index
                        // distList itself.
                        mAdapter = new DistPipelineAdapter(getActivity().getApplicationContext(), distList);
                        mRecyclerView.setAdapter(mAdapter);
                        totalCountText.setText("Total Distributor Pipeline Count : " + String.valueOf(distList.size()));
                        mAdapter.SetOnItemClickListener(new DistPipelineAdapter.OnItemClickListener() {
                            @Override
                            public void OnItemClick(View view, int position) {
                                if (!distList.get(position).dName.isEmpty()) {
                                    Intent articlePageIntent = new Intent(getActivity().getApplicationContext(), ViewDistDetailsActivity.class);
                                    articlePageIntent.putExtra("_firmName", distList.get(position).dName);
                                    articlePageIntent.putExtra("_idVal", distList.get(position).dID);
                                    articlePageIntent.putExtra("parentName", "distPipeline");
                                    articlePageIntent.putExtra("_statusSelected", _statusSelected);
                                    articlePageIntent.putExtra("location", distList.get(position).dLocation);
                                    startActivity(articlePageIntent);
                                }
                            }

                            @Override
                            public void onCallClick(View view, int position) {
                                Utils.dial(getActivity(), distList.get(position).dMobile);
                            }

                        });

                    }
                } else if (status.equalsIgnoreCase("fail")) {
                    // On fail, the status dialog shows the last string found in error.messages;
                    // non-string entries are skipped, and if there is no string entry the message
                    // passed is null.
                    JSONObject jsonError = rootObject.optJSONObject("error");
                    JSONArray arr = jsonError != null ? jsonError.optJSONArray("messages") : null;
                    String errormsg = null;
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        Object error = arr.get(i);
                        if (error instanceof String != false) {
                            errormsg = String.valueOf(error);
                        }
                    }
                    setStatusDialog(false, errormsg);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns N/A when the key is missing or holds JSON null, otherwise the value as a string, so
     * none of the parsed fields is left null.
     */
    private String optString(JSONObject json, String key) {
        if (json.isNull(key)) {
            return "N/A";
        }
        return json.optString(key);
    }


    /**
     * Builds a new custom dialog on each call; this local dialog shadows the progress dialog
     * field, so the OK button closes only this status dialog. isSuccess picks only the icon, and
     * the message is set the same way in both branches.
     */
    public void setStatusDialog(boolean isSuccess, String message) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView _successIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView _titleMessage = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button _okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (isSuccess) {
            _successIcon.setImageResource(R.drawable.ic_success_icon);
            _titleMessage.setText(message);
        } else {
            _successIcon.setImageResource(R.drawable.ic_nodata);
            _titleMessage.setText(message);
        }

        _okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
