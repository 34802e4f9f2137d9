/*
 * Shows the distributors returned by a remote API as a list sorted by firm name, with a text box
 * that narrows the list by name. When the view is created it sets up a spinner dialog and the
 * recycler. If a connection is active it sends a GET request built from the stored API token and
 * user preferences; otherwise it shows a status dialog. The request reports back to this fragment
 * through onResponse or onErrorResponse, which close the spinner, fill distList and bind a new
 * adapter whose rows open a details screen or dial the mobile number. The filter reads distList,
 * so it has data only after a successful response.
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
import com.zennodor.hil.ViewDistDetailsActivity;
import com.zennodor.hil.adapters.ViewDistAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.ViewDistInfo;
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

public class DistributorsSubFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {
    EditText distFilter;
    ViewDistAdapter mAdapter;
    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    private TextView distCountText;
    private ProgressDialog dialog;
    /**
     * Kept so onDestroyView can cancel a request that is still pending.
     */
    private CustomRequest request;
    /**
     * Holds the full, name-sorted result of the last successful response. The filter copies
     * matching entries out of it and never changes it.
     */
    private ArrayList<ViewDistInfo> distList = new ArrayList<>();
    DB dataBase;
    AppPreferences userPref;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sub_view_distributors, container, false);
        userPref = new AppPreferences(getActivity());
        dataBase = new DB(getActivity());
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        //make dialog not cancelable with touch of outside.
        dialog.setCanceledOnTouchOutside(false);
        distCountText = (TextView) view.findViewById(R.id.distList_totalCountText);
        distFilter = (EditText) view.findViewById(R.id.Dist_filterNames);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.viewDist_list);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // When offline, no request is sent. distList stays empty, so typing in the filter matches
        // nothing.
        if (isNetworkAvailable()) {
            volleyConn();
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }
        distFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both the typed text and each name are lowercased, so matching ignores case.
                // Empty text matches every name because contains("") is true, so clearing the box
                // lists all entries again.
                String text = s.toString().toLowerCase();
                ArrayList<ViewDistInfo> tempList = new ArrayList<>();
                for (int i = 0; i < distList.size(); i++) {
                    // Only id, name, mobile, category and dLocation are copied into the filtered
                    // items.
                    ViewDistInfo item = new ViewDistInfo();
                    if (distList.get(i).dName.toLowerCase().contains(text)) {
                        item.dID = distList.get(i).dID;
                        item.dName = distList.get(i).dName;
                        item.dMobile = distList.get(i).dMobile;
                        item.dCategory = distList.get(i).dCategory;
                        item.dLocation = distList.get(i).dLocation;
                        tempList.add(item);
                    }
                }
                // When nothing matches, the list is hidden. The count text still shows the full
                // total, because only onResponse sets it.
                if (tempList.size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    // Each keystroke builds a new adapter over tempList. The listeners below index
                    // tempList, so a clicked position refers to the filtered row and not to
                    // distList.
                    mAdapter = new ViewDistAdapter(getActivity().getApplicationContext(), tempList);
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    mAdapter.SetOnItemClickListener(new ViewDistAdapter.OnItemClickListener() {
                        @Override
                        public void OnItemClick(View view, int position) {
                            // The details screen opens only for a non-empty name. A name that was
                            // null in the JSON is stored as "N/A", which counts as non-empty.
                            if (!tempList.get(position).dName.isEmpty()) {
                                Intent intent = new Intent(getActivity().getApplicationContext(), ViewDistDetailsActivity.class);
                                intent.putExtra("_firmName", tempList.get(position).dName);
                                intent.putExtra("_idVal", tempList.get(position).dID);
                                intent.putExtra("parentName", "distributors");
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onCallClick(View v, int pos) {
                            // Dials the filtered item's number. This may be "N/A" when the server
                            // sent null.
                            Utils.dial(getActivity(), tempList.get(pos).dMobile);
                        }

                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }

    /**
     * This fragment is both the success handler and the error handler. The request is queued under
     * the tag "DistributorsList" and the spinner is shown afterwards; one of the two callbacks
     * closes it.
     */
    public void volleyConn() {
        request = new CustomRequest(Request.Method.GET, "https://backend.example/api/android/v/1.0/distributors/", getParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(request, "DistributorsList");
        if (dialog != null)
            dialog.show();
    }

    /**
     * The category preference is matched ignoring case. "all" sends two indexed entries, "pipes"
     * or "putty" sends one, and any other value sends no category key. Each hierarchy id is added
     * only when it is non-empty. Example: category "Pipes" with only an asm id of 12 gives
     * api_token, global_categories[0]=pipes, status[0]=converted and asm_id=12.
     */
    public Map<String, String> getParams() {
        Map<String, String> map = new HashMap<>();
        map.put("api_token", dataBase.getApiToken());
        if (userPref.getCategory().equalsIgnoreCase("all")) {
            map.put("global_categories[0]", "pipes");
            map.put("global_categories[1]", "putty");
        } else if (userPref.getCategory().equalsIgnoreCase("pipes")) {
            map.put("global_categories[0]", "pipes");
        } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
            map.put("global_categories[0]", "putty");
        }
        // Always sent, so the request asks only for converted records.
        map.put("status[0]", "converted");
        if (!userPref.getAssociateId().isEmpty()) {
            map.put("associate_id", userPref.getAssociateId());
            Log.e("associate_id", String.valueOf(userPref.getAssociateId()));
        }
        if (!userPref.getAsmId().isEmpty()) {
            map.put("asm_id", userPref.getAsmId());
            Log.e("asm_id", String.valueOf(userPref.getAsmId()));
        }
        if (!userPref.getMdoId().isEmpty()) {
            map.put("mdo_id", userPref.getMdoId());
            Log.e("mdo_id", String.valueOf(userPref.getMdoId()));
        }
        if (!userPref.getRsmId().isEmpty()) {
            map.put("rsm_id", userPref.getRsmId());
            Log.e("rsm_id", String.valueOf(userPref.getRsmId()));
        }
        if (!userPref.getStateheadId().isEmpty()) {
            map.put("state_head_id", userPref.getStateheadId());
            Log.e("state_head_id", String.valueOf(userPref.getStateheadId()));
        }
        return map;
    }

    /**
     * Returns true only when there is an active network and it reports connected. This says
     * nothing about whether the server can be reached, which is why a request can still end in
     * onErrorResponse.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Volley does not deliver a response for a cancelled request, so no callback touches views
     * after this. The spinner is closed so it does not stay attached to the activity window.
     */
    @Override
    public void onDestroyView() {
        if (request != null) {
            request.cancel();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * The whole handler sits in a try block, so any exception raised while reading resources or
     * showing dialogs is printed instead of being thrown.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Network failures other than a missing connection, server and auth failures are only
            // logged and show no dialog. Timeouts and other error types show the status dialog
            // instead.
            if (null != error) {
                // Volley's NoConnectionError is a subclass of NetworkError. It is excluded here so
                // it falls through to the final else and shows the no-connection dialog.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("DistSubFrag", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("DistSubFrag", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("DistSubFrag", getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            } else {
                // A null error shows both the custom status dialog and a separate alert with the
                // same message.
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only String responses are parsed; any other type is ignored. A "success" status rebuilds the
     * list and "fail" shows a message. Any other status changes nothing.
     */
    @Override
    public void onResponse(Object response, PARSER_TYPE parserType) {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        Log.e("Distributors_TAG", String.valueOf(response));
        if (null != response && response instanceof String) {
            try {
                JSONObject sObj = new JSONObject((String) response);
                String status = sObj.optString("status");
                if (status.equalsIgnoreCase("success")) {
                    // getJSONObject throws when "data" is absent. The catch below handles it
                    // before distList is cleared, so the previous list is kept.
                    JSONObject dataObj = sObj.getJSONObject("data");
                    JSONArray sJar = dataObj.optJSONArray("distributors");
                    // Clearing before refilling stops a repeated response from adding duplicate
                    // entries.
                    distList.clear();
                    for (int i = 0; i < sJar.length(); i++) {
                        ViewDistInfo item = new ViewDistInfo();
                        JSONObject index = sJar.getJSONObject(i);
                        item.dID = optString(index, "id");
                        item.dName = optString(index, "firm_name");
                        item.dMobile = optString(index, "mobile");
                        item.dCategory = optString(index, "category");
                        // Defaults to 0 when location_flag is missing or not numeric.
                        item.dLocation = index.optInt("location_flag", 0);
                        distList.add(item);
                    }
                    // For an empty result the list is hidden and the count text is left as it was.
                    if (distList.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        // Sorts distList itself, ignoring case; for example, "alpha" comes before
                        // "Beta". Filter results keep this order because they are built from
                        // distList in sequence.
                        Collections.sort(distList, new Comparator<ViewDistInfo>() {
                            @Override
                            public int compare(ViewDistInfo lhs, ViewDistInfo rhs) {
                                return lhs.dName.compareToIgnoreCase(rhs.dName);
                            }
                        });
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mAdapter = new ViewDistAdapter(getActivity().getApplicationContext(), distList);
                        mRecyclerView.setAdapter(mAdapter);
                        // Shows the size of the full list, not a filtered one.
                        distCountText.setText("Total Distributors Count : " + String.valueOf(distList.size()));
                        mAdapter.SetOnItemClickListener(new ViewDistAdapter.OnItemClickListener() {
                            @Override
                            public void OnItemClick(View view, int position) {
                                if (!distList.get(position).dName.isEmpty()) {
                                    Intent intent = new Intent(getActivity().getApplicationContext(), ViewDistDetailsActivity.class);
                                    intent.putExtra("_firmName", distList.get(position).dName);
                                    intent.putExtra("_idVal", distList.get(position).dID);
                                    intent.putExtra("parentName", "distributors");
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onCallClick(View v, int pos) {
                                Utils.dial(getActivity(), distList.get(pos).dMobile);
                            }

                        });
                    }
                } else if (status.equalsIgnoreCase("fail")) {
                    // Walks the messages array and keeps the last String entry, skipping other
                    // types. For example, ["a", {}, "b"] yields "b". If there is no error object,
                    // no array or no string entry, errorMessage stays null and is passed to the
                    // dialog as is.
                    JSONObject errorObj = sObj.optJSONObject("error");
                    JSONArray jar = errorObj != null ? errorObj.optJSONArray("messages") : null;
                    String errorMessage = null;
                    for (int i = 0; jar != null && i < jar.length(); i++) {
                        Object jo = jar.get(i);
                        if (jo instanceof String) {
                            errorMessage = String.valueOf(jo);
                        }
                    }
                    setStatusDialog(false, errorMessage);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * JSONObject.isNull is true both for a missing key and for JSON null, and either case returns
     * "N/A". Otherwise optString converts the value to text, so the number 42 becomes "42".
     */
    private String optString(JSONObject json, String key) {
        return json.isNull(key) ? "N/A" : json.optString(key);
    }

    /**
     * Session errors reported through the handler produce no visible response in this fragment.
     */
    @Override
    public void onSessionError(String errorMessage) {

    }

    /**
     * Builds a new custom dialog on every call. The local dialog hides the spinner field of the
     * same name. statusFlag only chooses between the success icon and the no-data icon; the
     * message is shown the same way in both cases. Every call in this class passes false. The OK
     * button just closes the dialog.
     */
    public void setStatusDialog(boolean statusFlag, String statusMessage) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView statusIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView statusText = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button btnOk = (Button) dialog.findViewById(R.id.dialog_okBtn);
        if (statusFlag) {
            statusIcon.setImageResource(R.drawable.ic_success_icon);
            statusText.setText(statusMessage);

        } else {
            statusIcon.setImageResource(R.drawable.ic_nodata);
            statusText.setText(statusMessage);
        }
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
