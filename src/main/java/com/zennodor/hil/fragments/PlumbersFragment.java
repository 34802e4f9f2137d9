/*
 * Shows a searchable list of plumbers or painters fetched from a remote API, with MainActivity's
 * category flag choosing which kind everywhere: the column labels, the endpoint, the JSON array
 * key and the detail screen opened on a tap. onCreateView builds the views and starts the request
 * through volleyConn, whose result arrives either in onResponse or in onErrorResponse. A
 * successful response fills the shared data list, which getData sorts in place by sales, highest
 * first, before the list is bound to a ViewPlumAdapter. Typing in the filter field rebuilds the
 * adapter from the rows whose names match. Failures end in a custom dialog built by
 * setStatusDialog, or only in a log entry.
 */
package com.zennodor.hil.fragments;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zennodor.hil.MainActivity;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.PlumberDetailsActivity;
import com.zennodor.hil.R;
import com.zennodor.hil.ViewPaintersDetailsActivity;
import com.zennodor.hil.adapters.ViewPlumAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.ViewPlumInfo;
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
 * Acts as both the error listener and the success handler of the same request, so volleyConn
 * passes this fragment twice to CustomRequest.
 */
public class PlumbersFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {
    EditText plumFilter;
    LinearLayoutManager mLayoutManager;
    ViewPlumAdapter mAdapter;
    RecyclerView mRecyclerView;

    RelativeLayout roleLayout;
    TextView roleText, roleVal, plumbersText, teriText;

    /**
     * Holds every row parsed from the last successful response; the filter, the click handlers and
     * getData all read this one list, so its order decides which row a tapped position opens.
     */
    ArrayList<ViewPlumInfo> data = new ArrayList<>();
    DB dataBase;
    private AppPreferences userPref;
    /**
     * Spinner shown while a request is in flight; both the success and the error callbacks dismiss
     * it if it is still showing.
     */
    public ProgressDialog dialog;
    boolean isNull = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_plumbers, container, false);
        userPref = new AppPreferences(getActivity());
        // Five stored ids are cleared each time this view is created, before any request is made.
        userPref.setAssociateId(null);
        userPref.setMdoId(null);
        userPref.setAsmId(null);
        userPref.setStateheadId(null);
        userPref.setRsmId(null);
        dataBase = new DB(getActivity());

        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        plumFilter = (EditText) v.findViewById(R.id.Plumbers_filterNames);
        roleText = (TextView) v.findViewById(R.id.plumbers_roleText);
        roleVal = (TextView) v.findViewById(R.id.plumbers_roleVal);
        roleLayout = (RelativeLayout) v.findViewById(R.id.plumbers_filterLayout);
        plumbersText = (TextView) v.findViewById(R.id.plumbers_nameText);
        teriText = (TextView) v.findViewById(R.id.plumbers_teriText);

        // True selects plumber labels, false selects painter labels; the same flag is read again
        // in volleyConn, onResponse and the click handlers rather than being stored here.
        boolean category = ((MainActivity) getActivity()).getCategorySelection();
        if (category) {
            plumbersText.setText("Plumber Name");
            teriText.setText("Tertiary Sales");
        } else {
            plumbersText.setText("Painter Name");
            teriText.setText("Tertiary Sales (MT)");
        }

        mRecyclerView = (RecyclerView) v.findViewById(R.id.plumbersList);
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Only onTextChanged does any work; it rebuilds the adapter on every keystroke instead of
        // filtering the current one in place.
        plumFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Both sides are lowercased, so the match ignores case: typing "ram" matches a row
                // named "Ramesh".
                final String filterText = s.toString().toLowerCase();
                if (filterText != "") {
                    if (!data.isEmpty()) {
                        // Matches keep the order data already has, which after a response is
                        // highest sales first.
                        final ArrayList<ViewPlumInfo> userArray = new ArrayList<ViewPlumInfo>();
                        for (int q = 0; q < data.size(); q++) {
                            if (data.get(q).getName().toLowerCase().contains(filterText)) {
                                userArray.add(data.get(q));
                            }
                        }
                        if (userArray.size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mAdapter = new ViewPlumAdapter(mRecyclerView, getActivity().getApplicationContext(), userArray);
                            mRecyclerView.setAdapter(mAdapter);
                        }
                        // Clicks here index into userArray, not data, because positions in a
                        // filtered list differ from positions in the full list.
                        mAdapter.SetOnItemClickListener(new ViewPlumAdapter.OnItemClickListener() {
                            @Override
                            public void OnItemClick(View v, int position) {
                                if (data != null) {
                                    Intent in = null;
                                    boolean category = ((MainActivity) getActivity()).getCategorySelection();
                                    if (category) {
                                        in = new Intent(getActivity().getApplicationContext(), PlumberDetailsActivity.class);
                                    } else {
                                        in = new Intent(getActivity().getApplicationContext(), ViewPaintersDetailsActivity.class);
                                    }

                                    // These three extras are the only values the detail screen
                                    // receives for the chosen row.
                                    in.putExtra("_firmName", userArray.get(position).getName());
                                    in.putExtra("id", userArray.get(position).getID());
                                    in.putExtra("_mobileVal", userArray.get(position).getNumber());

                                    startActivity(in);
                                }
                            }

                            @Override
                            public void onCallClick(View v, int position) {
                                Utils.dial(getActivity(), userArray.get(position).getNumber());
                            }
                        });
                    } else {
                        // Reached only while no rows have loaded yet, so the list is hidden or
                        // bound to getData's copy of the still-empty data.
                        if (getData().size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mAdapter = new ViewPlumAdapter(mRecyclerView, getActivity().getApplicationContext(), getData());
                            mRecyclerView.setAdapter(mAdapter);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // With no active connection no request is queued, and the spinner is never shown, so only
        // the error dialog appears.
        if (isNetworkAvailable()) {
            volleyConn();
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }
        return v;
    }

    /**
     * Picks the plumber or painter endpoint from the category flag; the reply comes back through
     * onResponse or onErrorResponse.
     */
    public void volleyConn() {
        CustomRequest jsonReq = null;
        boolean category = ((MainActivity) getActivity()).getCategorySelection();
        if (category) {
            jsonReq = new CustomRequest(Request.Method.GET, "https://api.example/api/android/v/1.0/plumbers/", getParams(), this, this, PARSER_TYPE.CUSTOMER);
        } else {
            jsonReq = new CustomRequest(Request.Method.GET, "https://api.example/api/android/v/1.0/painters", getParams(), this, this, PARSER_TYPE.CUSTOMER);
        }
        // The request is tagged "Plumbers" in the application-wide queue, and the spinner is shown
        // only after it is queued.
        MyApplication.getInstance().addToRequestQueue(jsonReq, "Plumbers");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * The API token from the local database is the only parameter sent with the request.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    /**
     * Sorts data in place, then returns new objects carrying only name, sales and class, without
     * id or mobile number.
     */
    public ArrayList<ViewPlumInfo> getData() {
        // Comparing b to a gives a descending order: sales of 5.0, 12.5 and 0.0 become 12.5, 5.0,
        // 0.0. Since Double.compareTo ranks NaN above every number, rows whose sale was missing
        // come first.
        Collections.sort(data, new Comparator<ViewPlumInfo>() {
            public int compare(ViewPlumInfo x, ViewPlumInfo y) {
                Double a = x.getSales();
                Double b = y.getSales();
                return Double.valueOf(b).compareTo(a);
            }
        });

        // Because the copy is built in data's newly sorted order, position n in this list and
        // position n in data are the same row, which lets the click handlers in onResponse read id
        // and mobile from data.
        ArrayList<ViewPlumInfo> userdata = new ArrayList<>();
        userdata.clear();
        for (int i = 0; i < data.size(); i++) {
            ViewPlumInfo user = new ViewPlumInfo();
            user.pName = data.get(i).getName();
            user.pSales = data.get(i).getSales();
            user.pClass = data.get(i).getPClass();
            userdata.add(user);
        }
        return userdata;
    }

    /**
     * A null active network means the device has no connection at all; a network that exists but
     * is not connected also counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Any exception thrown while showing the message, for example when resources cannot be read,
     * is caught and printed so the callback itself never throws.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (volleyError != null) {
                // This check must stay ahead of the NetworkError one, because Volley's
                // NoConnectionError is a subclass of NetworkError and would otherwise only be
                // logged.
                if (volleyError instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (volleyError instanceof NetworkError) {
                    // Network, server and auth errors are written to the log only; the user sees
                    // nothing beyond the spinner going away.
                    Log.e("PlumbersFrag_Err", getResources().getString(R.string.network_error));
                } else if (volleyError instanceof ServerError) {
                    Log.e("PlumbersFrag_Err", getResources().getString(R.string.server_error));
                } else if (volleyError instanceof AuthFailureError) {
                    Log.e("PlumbersFrag_Err", getResources().getString(R.string.auth_error));
                } else if (volleyError instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            } else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a reply shaped like {"status":..., "data":{"plumbers" or "painters":[...]},
     * "error":{"messages":[...]}}; anything that is not a String is ignored.
     */
    @Override
    public void onResponse(Object response, PARSER_TYPE parser_type) {
        // The spinner is dismissed before the activity check so it is cleared whether or not the
        // fragment is still attached.
        if(dialog!= null && dialog.isShowing()){
            dialog.dismiss();
        }
        Log.e("Login_TAG", String.valueOf(response));
        // Without an attached activity the category flag and the application context cannot be
        // read, so the reply is dropped.
        if (getActivity() == null) {
            return;
        }
        if (response != null && response instanceof String) {
            try {
                JSONObject parent = new JSONObject((String) response);
                String status = parent.optString("status");
                // Statuses other than "success" or "fail", compared without case, fall through and
                // change nothing on screen.
                if (status.equalsIgnoreCase("success")) {
                    JSONObject dataObj = parent.getJSONObject("data");
                    JSONArray paintersObj = null;
                    // The array key must match the endpoint chosen in volleyConn, so both read the
                    // same flag.
                    boolean category =  ((MainActivity) getActivity()).getCategorySelection();
                    if(category){
                        paintersObj = dataObj.optJSONArray("plumbers");
                    }else {
                        paintersObj = dataObj.optJSONArray("painters");
                    }
                    ArrayList<ViewPlumInfo> plumbers = new ArrayList<ViewPlumInfo>();
                    // A missing array key yields null from optJSONArray; the loop assumes the
                    // array is present.
                    for (int i = 0; i < paintersObj.length(); i++) {
                        ViewPlumInfo sp = new ViewPlumInfo();
                        JSONObject plum = paintersObj.getJSONObject(i);
                        sp.setID(optString(plum, "id"));
                        sp.setName(optString(plum, "name"));
                        sp.setNumber(optString(plum, "mobile"));
                        // optDouble returns NaN when "plumber_sale" is missing or not numeric, and
                        // the same key is read for painters as for plumbers.
                        sp.setSales(Double.valueOf(plum.optDouble("plumber_sale")));
                        sp.setCategory(optString(plum, "category"));
                        sp.setPClass(optString(plum, "class"));
                        plumbers.add(sp);
                    }
                    // The existing list is cleared and replaced with the new rows.
                    data.clear();
                    data.addAll(plumbers);
                    // Both calls to getData sort data again; the adapter receives the trimmed copy
                    // while clicks read the full rows in data.
                    if (getData().size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mAdapter = new ViewPlumAdapter(mRecyclerView, getActivity().getApplicationContext(), getData());
                        mRecyclerView.setAdapter(mAdapter);
                        mAdapter.SetOnItemClickListener(new ViewPlumAdapter.OnItemClickListener() {
                            @Override
                            public void OnItemClick(View v, int position) {
                                // Missing or null names were stored as "N/A" by optString, so only
                                // a name that came back as an empty string blocks opening the
                                // detail screen.
                                if (!data.get(position).getName().isEmpty()) {
                                    Intent in = null;
                                    boolean category = ((MainActivity) getActivity()).getCategorySelection();
                                    if(category){
                                        in = new Intent(getActivity().getApplicationContext(), PlumberDetailsActivity.class);
                                    }else{
                                        in = new Intent(getActivity().getApplicationContext(), ViewPaintersDetailsActivity.class);
                                    }
                                    in.putExtra("_firmName", data.get(position).getName());
                                    in.putExtra("id", data.get(position).getID());
                                    in.putExtra("_mobileVal", data.get(position).getNumber());
                                    startActivity(in);
                                }
                            }

                            @Override
                            public void onCallClick(View v, int position) {
                                Utils.dial(getActivity(), data.get(position).getNumber());
                            }
                        });
                    }
                } else if (status.equalsIgnoreCase("fail")) {
                    // Each String entry in error.messages is appended with a trailing newline:
                    // ["Invalid token","Retry"] becomes "Invalid token\nRetry\n". Entries that are
                    // not Strings are skipped.
                    JSONObject err = parent.optJSONObject("error");
                    String str = null;
                    JSONArray messages = err != null ? err.optJSONArray("messages") : null;
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        Object obj = messages.get(i);
                        if (obj instanceof String) {
                            str = (str == null ? "" : str) + obj + "\n";
                        }
                    }
                    // When there are no messages str stays null, and the dialog is still shown
                    // with no text.
                    setStatusDialog(false, str);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * JSONObject.isNull is true for a key that is absent or explicitly null, so both cases give
     * "N/A" instead of the "null" text or empty string optString could return.
     */
    private String optString(JSONObject obj, String key) {
        if (obj.isNull(key)) {
            return "N/A";
        } else {
            return obj.optString(key);
        }
    }

    /**
     * Session errors reported by the request layer are ignored here; no dialog appears and the
     * spinner is left as it is.
     */
    @Override
    public void onSessionError(String message) {
    }

    /**
     * status picks only the icon, success or no-data, and the message is shown the same way in
     * both cases; every call in this class passes false.
     */
    public void setStatusDialog(boolean status, String message) {
        // This local Dialog shadows the progress dialog field, so dismissing it in the OK handler
        // leaves the spinner untouched.
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView statusIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView statusVal = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (status) {
            statusIcon.setImageResource(R.drawable.ic_success_icon);
            statusVal.setText(message);
        } else {
            statusIcon.setImageResource(R.drawable.ic_nodata);
            statusVal.setText(message);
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
