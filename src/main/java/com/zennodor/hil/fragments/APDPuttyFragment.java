/*
 * Collects the putty step of a distributor form, joins it to the earlier steps kept in preferences
 * and sends one create or update request. At start it reads the first step's JSON, plus the pipes
 * step's JSON for category "all", then chains three lookups (primary categories, current stages
 * and next steps), each started from the previous reply. Every reply and failure returns through
 * onResponse or onErrorResponse, and the shared requestType field tells onResponse which reply it
 * holds. After the last lookup an edit session prefills the widgets; saving validates, stores the
 * putty values in preferences and sends the fields built by getSubmitDataParams.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.DigitsKeyListener;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zennodor.hil.APDistActivity;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.R;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.CurrentStatusModel;
import com.zennodor.hil.models.NextStepsModel;
import com.zennodor.hil.models.PrimaryCategoryModel;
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
 * Acts as both the Volley error listener and the VolleyHandler for every request it sends, so all
 * replies land in the two callbacks below. The single progress dialog field is shown when a
 * request is queued and dismissed in whichever callback runs.
 */
public class APDPuttyFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {
    private Context ctx;
    private DB dataBase;
    private AppPreferences userPref;
    private ProgressDialog dialog;
    /**
     * Tells whether the chosen type shows the primary category block. It starts true to match the
     * first role, Distributor, which the type spinner holds by default. It decides which branch
     * validateValues takes and whether primary category and brands are sent.
     */
    private boolean isTypeSelected = true;

    //Views Declarations
    private EditText brandsDealingInEdit, remarksEdit, existingRetEdit, monthlyTOEdit, pfMonthEdit;
    /**
     * Error labels stay hidden until validateValues finds their field missing. Each spinner's
     * listener hides its label again once a choice is accepted.
     */
    private TextView priCategoryErr, typeErr, probabilityErr, currentStatusErr, nextStepErr;
    private LinearLayout primaryCategoryLayout;
    private Spinner priCategorySpinner, typeSpinner, probabilitySpinner, currentSpinner, nextStepSpinner;
    private Button saveBtn, backBtn;

    //String Values
    private String distID, currentStatusVal, nextStepsVal, requestType, pcLayoutVal, typeVal, probabilityVal;
    /**
     * The lookup lists hold models in spinner order. Index 0 is the placeholder with id "0" and
     * name "Select", added before the server items, so a spinner position maps straight to a list
     * index. Nothing here clears them; each reply only appends.
     */
    final ArrayList<PrimaryCategoryModel> primaryCategory = new ArrayList<>();
    final ArrayList<CurrentStatusModel> currentStatusModel = new ArrayList<>();
    final ArrayList<NextStepsModel> nextStepsModel = new ArrayList<>();
    /**
     * roles and probability back the two fixed spinners. Their title-case entries are lowercased
     * when copied into typeVal and probabilityVal.
     */
    final ArrayList<String> roles = new ArrayList<>();
    final ArrayList<String> probability = new ArrayList<>();
    /**
     * json is the record being edited (edit state only), pipesJson is the pipes step (category
     * "all" only) and firstJson is the first step. getSubmitDataParams reads firstJson and
     * pipesJson, and setValues reads json.
     */
    private JSONObject json, pipesJson, firstJson;

    /**
     * Builds the form, loads the earlier steps, then starts the lookup chain. Those steps are read
     * before any listener is attached because the back and save handlers and setValues read these
     * fields later. Without a network connection no lookup is queued and the three lookup spinners
     * keep no entries.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addprspdist_putty, container, false);
        ctx = getActivity().getApplicationContext();
        userPref = new AppPreferences(getActivity());
        dataBase = new DB(getActivity());
        try {
            // Earlier steps are read from preferences in both states. "edit" also takes the
            // record JSON and distID from the activity.
            if (userPref.getAPDFirstJson() != null) {
                firstJson = new JSONObject(userPref.getAPDFirstJson());
            }
            // pipesJson is parsed only for category "all", the one case where getSubmitDataParams
            // copies pipes values into the request.
            if (firstJson.optString("category").equalsIgnoreCase("all")) {
                pipesJson = new JSONObject(userPref.getAPDPipesJson());
            }
            // In edit state distID is taken from the activity. updateDataRequest builds its URL
            // from it, so the update path depends on this having run.
            if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("edit")) {
                if (((APDistActivity) getActivity()).getJson() != null) {
                    json = new JSONObject(((APDistActivity) getActivity()).getJson());
                }
                distID = ((APDistActivity) getActivity()).getDistID();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Views must be found before initClickListeners attaches adapters and listeners to them.
        // The fixed spinners are therefore ready before the first lookup reply arrives.
        initViews(view);
        initClickListeners();
        if (isNetworkAvailable()) {
            // requestType is set before the request is queued because onResponse switches on it to
            // know which reply it holds.
            requestType = "primary_category";
            primaryCategoryRequest("https://portal.example/api/android/v/1.0/primary-categories");
        } else {
            setStatusDialog(false, "Please Check your Connection!");
        }
        return view;
    }

    /**
     * Finds every widget and prepares the shared progress dialog. The dialog cannot be closed by
     * touching outside it, so it stays up until a reply or error callback dismisses it.
     */
    private void initViews(View view) {
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        typeSpinner = view.findViewById(R.id.APD_putty_typeSpinner);
        probabilitySpinner = view.findViewById(R.id.APD_putty_leadStatusDrop);
        currentSpinner = view.findViewById(R.id.APD_putty_currentStatusSpinner);
        nextStepSpinner = view.findViewById(R.id.APD_putty_nextStepSpinner);
        priCategorySpinner = view.findViewById(R.id.APD_putty_primaryCategorySpinner);

        existingRetEdit = view.findViewById(R.id.APD_putty_exist_retailNet);
        // DigitsKeyListener.getInstance(true, true) accepts digits plus a sign and a decimal
        // point, so input such as "-12.5" can be typed. The three numeric fields are sent as their
        // plain text.
        existingRetEdit.setKeyListener(DigitsKeyListener.getInstance(true , true));
        monthlyTOEdit = view.findViewById(R.id.APD_putty_monthlyTurnover);
        monthlyTOEdit.setKeyListener(DigitsKeyListener.getInstance(true , true));
        pfMonthEdit = view.findViewById(R.id.APD_putty_PF_month);
        pfMonthEdit.setKeyListener(DigitsKeyListener.getInstance(true , true));
        brandsDealingInEdit = view.findViewById(R.id.APD_putty_primaryBrandsDealingIn);
        remarksEdit = view.findViewById(R.id.APD_putty_remarks);

        typeErr = view.findViewById(R.id.APD_typeErrText);
        probabilityErr = view.findViewById(R.id.APD_probabilityErrText);
        currentStatusErr = view.findViewById(R.id.APD_currentStatusErrText);
        priCategoryErr = view.findViewById(R.id.APD_priCategoryErrText);
        nextStepErr = view.findViewById(R.id.APD_nextStepErrText);

        primaryCategoryLayout = view.findViewById(R.id.APD_putty_primaryCategoryLayout);

        saveBtn = view.findViewById(R.id.APD_putty_saveBtn);
        backBtn = view.findViewById(R.id.APD_putty_backBtn);
    }

    /**
     * Besides attaching the save and back handlers, fills the two fixed spinners and sets their
     * selection listeners.
     */
    private void initClickListeners() {
        roles.add("Distributor");
        roles.add("Wholesaler");
        roles.add("Customer");
        roles.add("Builder");

        // The closed spinner uses the simple dropdown row, while the open list uses single-choice
        // rows.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, roles);
        dataAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        typeSpinner.setAdapter(dataAdapter);
        typeSpinner.setSelection(0);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 0 and 2 (Distributor, Customer) show the primary category block, and 1
                // and 3 (Wholesaler, Builder) hide it. Both paths clear the error mark because any
                // role is a valid choice. For example, picking Wholesaler sets isTypeSelected to
                // false and typeVal to "wholesaler", which later leaves primary category and
                // brands out of both validation and the request.
                if (i == 0 || i == 2) {
                    typeErr.setVisibility(View.GONE);
                    typeSpinner.setBackground(getResources().getDrawable(R.drawable.text_background));
                    isTypeSelected = true;
                    primaryCategoryLayout.setVisibility(View.VISIBLE);
                } else {
                    typeErr.setVisibility(View.GONE);
                    typeSpinner.setBackground(getResources().getDrawable(R.drawable.text_background));
                    isTypeSelected = false;
                    primaryCategoryLayout.setVisibility(View.GONE);
                }
                // typeVal is the lowercased role, e.g. "customer" for position 2, and is stored as
                // channel_partner_type and sent as putty_type.
                typeVal = roles.get(i).toLowerCase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //----------------------------------------Probability Drop Down----------------------------------------
        probability.add("Hot");
        probability.add("Warm");
        probability.add("Dropped");

        // Probability maps the same way. Position 1 stores "warm" in probabilityVal, which
        // validateValues saves as "probability" and getSubmitDataParams sends as putty_status.
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, probability);
        dataAdapter2.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        probabilitySpinner.setAdapter(dataAdapter2);
        probabilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Every entry is a valid choice, so any selection clears the error mark.
                probabilityErr.setVisibility(View.GONE);
                probabilitySpinner.setBackground(getResources().getDrawable(R.drawable.text_background));
                probabilityVal = probability.get(i).toLowerCase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Android spinners report their selection to the listener once laid out. probabilityVal
        // therefore becomes "hot" without user action, and validation passes this field unless a
        // value was never reported.
        probabilitySpinner.setSelection(0);

        //-------------------------------------- Save Button Click--------------------------------------
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateValues returns false after marking the first missing field, so nothing
                // is sent. When it returns true it has already saved the putty JSON to
                // preferences. The parent state then picks update (an existing record addressed by
                // distID) or submit (a new record).
                try {
                    if (validateValues()) {
                        if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("edit")) {
                            requestType = "update";
                            updateDataRequest();
                        } else {
                            requestType = "submit";
                            submitDataRequest();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //-------------------------------------- Back Button Click--------------------------------------
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The argument to backSelected is 2 for category "all", whose flow also loaded a
                // pipes step, and 1 for any other category.
                if (firstJson.optString("category").equalsIgnoreCase("all")) {
                    ((APDistActivity) getActivity()).backSelected(2);
                } else {
                    ((APDistActivity) getActivity()).backSelected(1);
                }
            }
        });
    }

    /**
     * Returns true only when an active network exists and is connected. A null NetworkInfo counts
     * as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //-------------------------------------- Submit Data Request-------------------------------------

    public void submitDataRequest() {
        // Sends the new record with the full body from getSubmitDataParams. The request is queued
        // under a tag, and the shared progress dialog stays up until onResponse or onErrorResponse
        // dismisses it.
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.GET, "https://portal.example/api/android/v/1.0/distributors/store", getSubmitDataParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "APD_submit");
        if (dialog != null) {
            dialog.show();
        }
    }

    //--------------------------------------Update Data Request----------------------------------------

    public void updateDataRequest() {
        // Only the save handler in edit state reaches this method, and it uses the same body as a
        // submit.
        CustomRequest jsonObjectRequest = null;
        // The URL depends on the form's category. "pipes" adds a category segment, e.g. distID
        // "15" gives .../distributors/15/pipes/update, while "putty" and "all" give
        // .../distributors/15/update.
        if (firstJson.optString("category").equalsIgnoreCase("pipes")) {
            jsonObjectRequest = new CustomRequest(Request.Method.GET, "https://portal.example/api/android/v/1.0/distributors/" + distID + "/" + firstJson.optString("category") + "/update", getSubmitDataParams(), this, this, PARSER_TYPE.DEFAULT);
        } else {
            jsonObjectRequest = new CustomRequest(Request.Method.GET, "https://portal.example/api/android/v/1.0/distributors/" + distID + "/update", getSubmitDataParams(), this, this, PARSER_TYPE.DEFAULT);
        }
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "APD_submit");
        if (dialog != null) {
            dialog.show();
        }
    }

    //--------------------------------------Submit Data Params----------------------------------------
    public Map<String, String> getSubmitDataParams() {

        // Builds the full body from three sources: firstJson for personal fields, pipesJson for
        // pipes fields when the category is "all", and this fragment's widgets and selected ids
        // for putty fields. Optional values are added only when present, so the server gets no
        // blank entries for them.
        Map<String, String> params = new HashMap<String, String>();
        // Every request in this fragment carries the stored API token.
        params.put("api_token", dataBase.getApiToken());
        //----------------------------------Personal----------------------------------------------------
        String category = firstJson.optString("category");
        Log.e("APD_TAG", "Category -> " + category);
        // Category "all" sends both types as an indexed array, sales_organization_type[0]=pipes
        // and sales_organization_type[1]=putty. A single category uses the empty-bracket form, and
        // any other value sends no type entry.
        if (category.equalsIgnoreCase("all")) {
            params.put("sales_organization_type[0]", "pipes");
            params.put("sales_organization_type[1]", "putty");
        } else if (category.equalsIgnoreCase("pipes")) {
            params.put("sales_organization_type[]", "pipes");
        } else if (category.equalsIgnoreCase("putty")) {
            params.put("sales_organization_type[]", "putty");
        }
        // optString turns a missing key into an empty string, so these personal fields are always
        // present in the map, possibly blank.
        params.put("firm_name", firstJson.optString("firm_name"));
        Log.e("APD_TAG", "Category -> " + category);
        params.put("name", firstJson.optString("prop_name"));
        params.put("address", firstJson.optString("address"));
        params.put("state_id", firstJson.optString("state_id"));
        params.put("city_id", firstJson.optString("city_id"));
        params.put("mobile", firstJson.optString("mobile_number"));
        //----------------------------------PIPES Values----------------------------------------------------
        if (firstJson.optString("category").equalsIgnoreCase("all")) {
            // Pipes values are copied from the keys the pipes step saved. The optional ones are
            // forwarded only if that step stored them, the same rule this fragment applies to its
            // own optional fields.
            params.put("pipes_current_stage_id", pipesJson.optString("current_status"));
            params.put("pipes_next_step_id", pipesJson.optString("next_steps"));
            params.put("pipes_potential_per_month", pipesJson.optString("potential_per_month"));
            params.put("pipes_type", pipesJson.optString("channel_partner_type"));
            params.put("pipes_status", pipesJson.optString("probability"));
            params.put("pipes_current_monthly_turnover", pipesJson.optString("monthly_turnover"));
            if (pipesJson.has("remarks")) {
                params.put("pipes_remarks", pipesJson.optString("remarks"));
            }
            if (pipesJson.has("existing_retailers")) {
                params.put("pipes_existing_retailers_count", pipesJson.optString("existing_retailers"));
            }
            if (pipesJson.has("primary_category")) {
                params.put("pipes_primary_category", pipesJson.optString("primary_category"));
            }
            if (pipesJson.has("brands_dealing_in")) {
                params.put("pipes_brands_dealing_in", pipesJson.optString("brands_dealing_in"));
            }

        }
        // Optional personal fields are sent only when the first step stored them.
        if (firstJson.has("alt_mobile")) {
            params.put("alternate_mobile", firstJson.optString("alt_mobile"));
        }
        if (firstJson.has("dob")) {
            params.put("date_of_birth", firstJson.optString("dob"));
        }
        if (firstJson.has("ann_date")) {
            params.put("anniversary_date", firstJson.optString("ann_date"));
        }

        //----------------------------------Secondary Basic----------------------------------------------------
        params.put("putty_current_stage_id", currentStatusVal);
        // The putty fields are read from widget state at send time, not from the JSON saved in
        // preferences. The ids are the selected model ids, which validation has already checked
        // are not the placeholder "0".
        params.put("putty_next_step_id", nextStepsVal);
        params.put("putty_potential_per_month", pfMonthEdit.getText().toString());
        params.put("putty_type", typeVal);
        params.put("putty_current_monthly_turnover", monthlyTOEdit.getText().toString());
        params.put("putty_status", probabilityVal);
        if (!remarksEdit.getText().toString().isEmpty()) {
            params.put("putty_remarks", remarksEdit.getText().toString());
        }
        if (!existingRetEdit.getText().toString().isEmpty()) {
            params.put("putty_existing_retailers_count", existingRetEdit.getText().toString());
        }
        // Primary category and brands are sent only for a type that shows that block. In that case
        // validateValues has already rejected "0", so pcLayoutVal holds a real id here.
        if (isTypeSelected) {
            if (pcLayoutVal != null && !pcLayoutVal.isEmpty()) {
                params.put("putty_primary_category_id", pcLayoutVal);
            }
            if (!brandsDealingInEdit.getText().toString().isEmpty()) {
                params.put("putty_brands_dealing_in", brandsDealingInEdit.getText().toString());
            }
        }
        return params;
    }

    //--------------------------------------Next Steps Api-------------------------------------------
    public void nextStepsRequest(String url) {
        // Third and last lookup, queued only from the current status reply. Its reply finishes the
        // chain and, in edit state, triggers the prefill.
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.GET, url, getNextStepsParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "APD_putty_Next_Steps");
        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getNextStepsParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    //--------------------------------------Current Status Api-------------------------------------------
    public void currentStatusRequest(String url) {
        // Second lookup, queued only from the primary category reply, so the two never overlap.
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.GET, url, getCurrentStatusParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "APD_putty_Current_Status");
        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getCurrentStatusParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }
    //--------------------------------------Primary Category Api-------------------------------------------

    public void primaryCategoryRequest(String url) {
        // First lookup, queued from onCreateView when a network is available.
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.GET, url, getPrimaryCategoryParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "APD_putty_Primary_Category");
        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getPrimaryCategoryParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    /**
     * Closes the progress dialog, then shows at most one message dialog. With a response body,
     * only status 422 leads to a dialog, whose text trimMessage pulls from the body; other codes
     * with a body are only logged. Without a body, the Volley error class picks a string resource,
     * and unknown classes or a null error fall back to the no-connection text. Any exception
     * thrown along the way is swallowed.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // networkResponse is null when no HTTP reply arrived, e.g. on a timeout, which sends
            // control to the error-class branch.
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                Log.e("Error_Json", "Response Code -> " + response.statusCode);
            }
            if (response != null && response.data != null) {
                if (response.statusCode == 422) {
                    String error_message = trimMessage(new String(response.data));
                    if (error_message != null) {
                        Log.e("Error_Json", String.valueOf(error_message));
                        setStatusDialog(false, String.valueOf(error_message));
                    }
                }
            } else {
                if (error != null) {
                    // NoConnectionError is tested before NetworkError because Volley makes it a
                    // subclass of NetworkError. In the reverse order it would get the generic
                    // network message.
                    if (error instanceof NoConnectionError) {
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                    } else if (error instanceof ServerError) {
                        setStatusDialog(false, getResources().getString(R.string.server_error));
                    } else if (error instanceof AuthFailureError) {
                        setStatusDialog(false, getResources().getString(R.string.auth_error));
                    } else if (error instanceof NetworkError) {
                        setStatusDialog(false, getResources().getString(R.string.network_error));
                    } else if (error instanceof TimeoutError) {
                        setStatusDialog(false, getResources().getString(R.string.time_out_error));
                    } else {
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                    }
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Extracts a display message from an error body shaped like {"error":{"messages":[...]}}. The
     * loop overwrites on each hit, so the last string entry wins: for ["Name required", 3, "Mobile
     * taken"] it returns "Mobile taken". Non-string entries are skipped. A body that is not JSON,
     * or has no string entry, gives null, and onErrorResponse then shows no dialog.
     */
    public String trimMessage(String json) {
        String trimmedString = null;
        String jsonString = json;

        Log.e("JSON_String", String.valueOf(jsonString));
        try {
            JSONObject object = new JSONObject(jsonString);
            Log.e("JSON_Obj", String.valueOf(object));
            JSONArray jsonArray = object.optJSONObject("error").optJSONArray("messages");
            for (int i = 0; i < jsonArray.length(); i++) {
                Object o = jsonArray.get(i);
                if (o instanceof String) {
                    trimmedString = String.valueOf(o);
                    Log.e("JSON_Err", String.valueOf(trimmedString));
                }
            }
            return trimmedString;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Session errors are part of the handler interface but cause no action in this fragment.
     */
    @Override
    public void onSessionError(String message) {

    }

    // Parsing Response

    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        // The progress dialog is closed before the detach check, so it is closed even when the
        // fragment has lost its activity. The early return keeps the adapter and dialog code from
        // using a null activity. Only String replies whose status is "success" are handled; any
        // other reply is dropped without a message.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (getActivity() == null) {
            return;
        }
        if (response != null && response instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String) response);
                if (jsonObject.optString("status").equalsIgnoreCase("success")) {
                    // Replies are routed by requestType, which is set just before each request.
                    // Lookups run strictly in sequence (primary category, then current status,
                    // then next steps), so only one request is in flight at a time. An "update"
                    // reply shows "Edited Successfully!" and keeps the form open, as on the pipes
                    // step.
                    switch (requestType) {
                        // Builds the placeholder-first list, binds it to the spinner and then
                        // queues the current stages lookup. With a server list of
                        // [{"id":"7","name":"Retail"}], the spinner shows "Select" and "Retail",
                        // and position 1 maps to primaryCategory index 1, setting pcLayoutVal to
                        // "7".
                        case "primary_category":
                            //--------------------------------------Primary Category Response-----------------------------------
                            ArrayList<String> primaryCategoryName = new ArrayList<>();
                            JSONObject jsonObject1;
                            // getJSONArray and getString throw when "data", "id" or "name" is
                            // absent. That jumps to the catch below, which ends the chain with no
                            // dialog.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            PrimaryCategoryModel primaryCategoryModel;
                            primaryCategory.add(new PrimaryCategoryModel("0", "Select"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject1 = jsonArray.optJSONObject(i);
                                String id = jsonObject1.getString("id");
                                String name = jsonObject1.getString("name");
                                primaryCategoryModel = new PrimaryCategoryModel(id, name);
                                primaryCategory.add(primaryCategoryModel);
                            }
                            // Names are copied in list order, so adapter position i and
                            // primaryCategory index i refer to the same item.
                            for (int i = 0; i < primaryCategory.size(); i++) {
                                primaryCategoryName.add(primaryCategory.get(i).getName());
                            }
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, primaryCategoryName);
                            dataAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            priCategorySpinner.setAdapter(dataAdapter);
                            priCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Position 0 stores "0", which validation treats as unset, and
                                    // leaves any error mark showing. A real item clears the mark.
                                    if (i == 0) {
                                        pcLayoutVal = "0";
                                    } else {
                                        priCategoryErr.setVisibility(View.GONE);
                                        priCategorySpinner.setBackground(getResources().getDrawable(R.drawable.text_background));
                                        pcLayoutVal = primaryCategory.get(i).getId();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                            // Connectivity is checked again before each step of the chain. If it
                            // fails, a dialog is shown and the later lookups are not requested.
                            if (isNetworkAvailable()) {
                                requestType = "current_status";
                                currentStatusRequest("https://portal.example/api/android/v/1.0/current-stages");
                            } else {
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                            }
                            break;
                        case "current_status":
                            //--------------------------------------Current Status Response-----------------------------------
                            ArrayList<String> currentStatusName = new ArrayList<>();
                            JSONObject jsonObject2;
                            JSONArray jsonArray1 = jsonObject.getJSONArray("data");
                            CurrentStatusModel currentStatusModel1;
                            // Same placeholder scheme as the primary categories. Position 0 stores
                            // "0" in currentStatusVal, which fails validation.
                            currentStatusModel.add(new CurrentStatusModel("0", "Select"));
                            for (int i = 0; i < jsonArray1.length(); i++) {
                                jsonObject2 = jsonArray1.getJSONObject(i);
                                String id = jsonObject2.getString("id");
                                String name = jsonObject2.getString("name");
                                currentStatusModel1 = new CurrentStatusModel(id, name);
                                currentStatusModel.add(currentStatusModel1);
                            }
                            for (int i = 0; i < currentStatusModel.size(); i++) {
                                currentStatusName.add(currentStatusModel.get(i).getName());
                            }
                            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, currentStatusName);
                            dataAdapter2.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            currentSpinner.setAdapter(dataAdapter2);
                            currentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    if (i == 0) {
                                        currentStatusVal = "0";
                                    } else {
                                        currentStatusErr.setVisibility(View.GONE);
                                        currentSpinner.setBackground(getResources().getDrawable(R.drawable.text_background));
                                        currentStatusVal = currentStatusModel.get(i).getId();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                            // Next steps are requested last. Their reply is where edit prefill
                            // runs, since by then all three lookup lists are filled and setValues
                            // can find positions in them.
                            if (isNetworkAvailable()) {
                                requestType = "next_steps";
                                nextStepsRequest("https://portal.example/api/android/v/1.0/next-steps");
                            } else {
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                            }
                            break;
                        case "next_steps":
                            //--------------------------------------Next Steps Response-----------------------------------
                            ArrayList<String> nextStepsName = new ArrayList<>();
                            JSONObject jsonObject3;
                            JSONArray jsonArray2 = jsonObject.getJSONArray("data");
                            NextStepsModel nextStepsModel1;
                            // The placeholder keeps index 0, so nextStepsVal is "0" until a real
                            // step is picked. validateValues checks this before current status.
                            nextStepsModel.add(new NextStepsModel("0", "Select"));
                            for (int i = 0; i < jsonArray2.length(); i++) {
                                jsonObject3 = jsonArray2.getJSONObject(i);
                                String id = jsonObject3.getString("id");
                                String name = jsonObject3.getString("name");
                                nextStepsModel1 = new NextStepsModel(id, name);
                                nextStepsModel.add(nextStepsModel1);
                            }
                            for (int i = 0; i < nextStepsModel.size(); i++) {
                                nextStepsName.add(nextStepsModel.get(i).getName());
                            }
                            ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, nextStepsName);
                            dataAdapter3.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            nextStepSpinner.setAdapter(dataAdapter3);
                            nextStepSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    if (i == 0) {
                                        nextStepsVal = "0";
                                    } else {
                                        nextStepErr.setVisibility(View.GONE);
                                        nextStepSpinner.setBackground(getResources().getDrawable(R.drawable.text_background));
                                        nextStepsVal = nextStepsModel.get(i).getId();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                            //setEditValues
                            if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("edit")) {
                                // Prefill runs only after every spinner has its adapter. Earlier,
                                // the lookup lists would not yet hold the stored ids.
                                setValues();
                            }
                            break;
                        // A successful submit shows a dialog whose done button ends the activity.
                        case "submit":
                            //--------------------------------------Submit Response-----------------------------------
                            setSuccessDialog();
                            break;
                        case "update":
                            setStatusDialog(true, "Edited Successfully!");
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //--------------------------------------Status Dialog-------------------------------------------

    public void setStatusDialog(boolean isValid, String message) {
        // Builds a new custom dialog on each call. isValid only chooses the icon (success or
        // no-data); the message is shown either way. The local dialog shadows the progress dialog
        // field, and the done button dismisses only this one, leaving the form open.
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView successIcon = dialog.findViewById(R.id.dialog_successIcon);
        TextView titleVal = dialog.findViewById(R.id.dialog_titleVal);
        Button doneBtn = dialog.findViewById(R.id.dialog_okBtn);
        if (isValid) {
            successIcon.setImageResource(R.drawable.ic_success_icon);
            titleVal.setText(message);
        } else {
            successIcon.setImageResource(R.drawable.ic_nodata);
            titleVal.setText(message);
        }

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //--------------------------------------Success Dialog-------------------------------------------

    @SuppressLint("SetTextI18n")
    public void setSuccessDialog() {
        // Shown only after a successful submit.
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView successIcon = dialog.findViewById(R.id.dialog_successIcon);
        TextView titleVal = dialog.findViewById(R.id.dialog_titleVal);
        Button doneBtn = dialog.findViewById(R.id.dialog_okBtn);
        successIcon.setImageResource(R.drawable.ic_success_icon);
        titleVal.setText("Saved Successfully!");
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The saved category preference is cleared before the activity finishes, which
                // ends the whole flow.
                userPref.setCategory(null);
                getActivity().finish();
            }
        });
        dialog.show();
    }

    //--------------------------------------Validate Values------------------------------------------

    private boolean validateValues() throws JSONException {
        // Checks the fields in a fixed order: type, probability, monthly turnover, monthly
        // potential, next step, current status, then primary category when the type shows it. Only
        // the first failure is marked red or given an error text and focused, and the method
        // returns false with nothing saved. On success the putty values are written to preferences
        // as JSON before it returns true, so the save handler sends only after this write.
        if (!typeVal.isEmpty()) {
            if (probabilityVal != null && !probabilityVal.isEmpty()) {
                if (!monthlyTOEdit.getText().toString().isEmpty()) {
                    if (!pfMonthEdit.getText().toString().isEmpty()) {
                        // Lookup ids must be set and not "0", the placeholder id, so a spinner
                        // left on "Select" fails here.
                        if (nextStepsVal != null && !nextStepsVal.isEmpty() && !nextStepsVal.equalsIgnoreCase("0")) {
                            if (currentStatusVal != null && !currentStatusVal.isEmpty() && !currentStatusVal.equalsIgnoreCase("0")) {
                                // Optional text fields are added only when non-empty, the same
                                // rule getSubmitDataParams follows.
                                JSONObject params = new JSONObject();
                                if (!remarksEdit.getText().toString().isEmpty()) {
                                    params.put("remarks", remarksEdit.getText().toString());
                                }
                                if (!existingRetEdit.getText().toString().isEmpty()) {
                                    params.put("existing_retailers", existingRetEdit.getText().toString());
                                }
                                // Both branches store the same required keys. Only the primary
                                // branch adds primary_category and brands_dealing_in, and it also
                                // demands a real category id.
                                if (!isTypeSelected) {
                                    //---------------------------------- Po Putty----------------------------------------------------
                                    params.put("channel_partner_type", typeVal);
                                    params.put("probability", probabilityVal);
                                    params.put("monthly_turnover", monthlyTOEdit.getText().toString());
                                    params.put("potential_per_month", pfMonthEdit.getText().toString());
                                    params.put("next_steps", nextStepsVal);
                                    params.put("current_status", currentStatusVal);
                                    // The values are saved under the putty preference key; the
                                    // same call is made on the primary branch below.
                                    userPref.setAPDPuttyJson(params.toString());
                                    return true;
                                } else {
                                    //---------------------------------- Primary Putty----------------------------------------------------
                                    if (pcLayoutVal != null && !pcLayoutVal.isEmpty() && !pcLayoutVal.equalsIgnoreCase("0")) {
                                        params.put("primary_category", pcLayoutVal);
                                        if (!brandsDealingInEdit.getText().toString().isEmpty()) {
                                            params.put("brands_dealing_in", brandsDealingInEdit.getText().toString());
                                        }
                                        params.put("channel_partner_type", typeVal);
                                        params.put("probability", probabilityVal);
                                        params.put("monthly_turnover", monthlyTOEdit.getText().toString());
                                        params.put("potential_per_month", pfMonthEdit.getText().toString());
                                        params.put("next_steps", nextStepsVal);
                                        params.put("current_status", currentStatusVal);
                                        userPref.setAPDPuttyJson(params.toString());
                                        return true;
                                    } else {
                                        // Reached only when the type shows the primary category
                                        // block and the spinner is still on "Select".
                                        priCategorySpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
                                        priCategoryErr.setVisibility(View.VISIBLE);
                                        priCategoryErr.requestFocus();
                                    }
                                }
                            } else {
                                currentSpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
                                currentStatusErr.setVisibility(View.VISIBLE);
                                currentStatusErr.requestFocus();
                            }
                        } else {
                            nextStepSpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
                            nextStepErr.setVisibility(View.VISIBLE);
                            nextStepErr.requestFocus();
                        }
                    } else {
                        // Text fields get an inline error, while spinners use the red background
                        // and their separate error label.
                        pfMonthEdit.setError("Enter Aerocon Monthly Potential");
                        pfMonthEdit.requestFocus();
                    }
                } else {
                    monthlyTOEdit.setError("Enter Current Monthly Turnover");
                    monthlyTOEdit.requestFocus();
                }
            } else {
                probabilitySpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
                probabilityErr.setVisibility(View.VISIBLE);
                probabilityErr.requestFocus();
            }
        } else {
            typeSpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
            typeErr.setVisibility(View.VISIBLE);
            typeErr.requestFocus();
        }
        return false;
    }

    //--------------------------------------Set Values------------------------------------------

    private void setValues(){
        // Moves the widgets to the edited record's values. Spinner positions are found by exact,
        // case-sensitive matching: roles and probability against stored strings, the lookup lists
        // by id. A text field is filled only when its key exists, and an absent key leaves it as
        // it was. A changed spinner position fires its listener, which updates typeVal,
        // probabilityVal and the id fields just as a user choice would.
        if (json != null) {

            // The stored type must equal an entry exactly; for example, "Builder" selects position
            // 3 and hides the primary category block through the listener.
            if (roles.contains(json.optString("putty_channel_partner_type"))) {
                int indexRole = roles.indexOf(json.optString("putty_channel_partner_type"));
                typeSpinner.setSelection(indexRole);
            }

            // The category whose id equals the stored one moves the spinner to its position.
            for (PrimaryCategoryModel success: primaryCategory) {
                // Ids are compared as strings, so the stored value must have the same text form as
                // the ids parsed from the lookup reply.
                if (success.getId().equals(json.optString("putty_primary_category"))){
                    int indexSuccess = primaryCategory.indexOf(success);
                    priCategorySpinner.setSelection(indexSuccess);
                }
            }

            if (json.has("putty_brands_dealing_in")) {
                brandsDealingInEdit.setText(json.optString("putty_brands_dealing_in"));
            }

            // As with the type, the stored status must match a probability entry exactly, e.g.
            // "Warm" selects position 1.
            if (probability.contains(json.optString("putty_status"))) {
                int indexProbability = probability.indexOf(json.optString("putty_status"));
                probabilitySpinner.setSelection(indexProbability);
            }

            // The record keys here differ from the request keys used in getSubmitDataParams, e.g.
            // putty_existing_retailers versus putty_existing_retailers_count.
            if (json.has("putty_existing_retailers")) {
                existingRetEdit.setText(json.optString("putty_existing_retailers"));
            }

            if (json.has("putty_monthly_turnover")) {
                monthlyTOEdit.setText(json.optString("putty_monthly_turnover"));
            }

            if (json.has("putty_potential_per_month")) {
                pfMonthEdit.setText(json.optString("putty_potential_per_month"));
            }

            // The stage whose id equals the stored one moves the current status spinner.
            for (CurrentStatusModel currentStatus:currentStatusModel) {
                if (currentStatus.getId().equals(json.optString("putty_current_stage_id"))){
                    int indexStatus1 = currentStatusModel.indexOf(currentStatus);
                    currentSpinner.setSelection(indexStatus1);
                }
            }

            // The step whose id equals the stored one moves the next step spinner.
            for (NextStepsModel nextSteps:nextStepsModel) {
                if (nextSteps.getId().equals(json.optString("putty_next_steps"))){
                    int indexStatus2 = nextStepsModel.indexOf(nextSteps);
                    nextStepSpinner.setSelection(indexStatus2);
                }
            }
        }
    }
}
