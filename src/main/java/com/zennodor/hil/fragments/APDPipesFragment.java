/*
 * Runs the pipes page of a multi-page distributor form. It shows two spinners with fixed choices
 * and three spinners filled from server lists, then checks the input and either moves on or sends
 * the record. On creation it reads the first page's saved JSON, then chains three GET requests for
 * primary categories, current stages and next steps, each started from the previous one's success
 * branch. The shared requestType field tells onResponse which reply has arrived. In "edit" state,
 * setValues preselects the stored values once the last list loads. On Next, validateValues saves
 * this page as JSON, then either the activity advances (category "all") or a submit or update
 * request is built from both pages.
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

public class APDPipesFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {

    private android.content.Context ctx;
    /**
     * One progress spinner shared by every request method; each shows it after queueing, and both
     * response callbacks dismiss it first.
     */
    private android.app.ProgressDialog dialog;

    private Spinner typeSpinner, probabilitySpinner, currentSpinner, priCategorySpinner, nextStepSpinner;

    private TextView typeErr,
            probabilityErr,
            currentStatusErr,
            priCategoryErr,
            nextStepErr;

    private EditText existingRetEdit,
            brandsDealingInEdit,
            monthlyTOEdit,
            pfMonthEdit,
            remarksEdit;

    private LinearLayout primaryCategoryLayout;

    private Button backBtn, nextBtn;

    /**
     * Supplies the api_token that every request in this fragment carries.
     */
    private DB dataBase;
    /**
     * Holds the first page's JSON that this page reads, and receives this page's JSON from
     * validateValues.
     */
    private AppPreferences userPref;

    /**
     * First page's values; read by initViews, the Next handler, getSubmitDataParams and setValues.
     * It stays null when no saved string exists or parsing fails.
     */
    private JSONObject json;
    /**
     * Tag of the request in flight, set just before each request is queued; onResponse switches on
     * it. The lookups are chained, so only one of them is outstanding at a time.
     */
    private String requestType;

    /**
     * Lower-cased role text, e.g. "Customer" becomes "customer"; sent as pipes_type.
     */
    private String typeVal;
    /**
     * Lower-cased probability text, e.g. "Hot" becomes "hot"; sent as pipes_status.
     */
    private String probabilityVal;
    /**
     * Server ids picked in the three loaded spinners; "0" means the "Select" placeholder, and
     * validateValues rejects it.
     */
    private String currentStatusVal, nextStepsVal, pcLayoutVal;

    /**
     * Set only in "edit" state, where it becomes a path segment of the update request.
     */
    private String distID;

    /**
     * True for Distributor and Customer. It decides whether a primary category is required and
     * whether category and brands are sent. It starts true to match the default selection at
     * position 0.
     */
    private boolean isTypeSelected = true;

    /**
     * Each list gets a "Select" entry with id "0" at index 0 before the server items, so a spinner
     * position equals the list index.
     */
    final ArrayList<PrimaryCategoryModel> primaryCategory = new ArrayList<>();
    final ArrayList<CurrentStatusModel> currentStatusModel = new ArrayList<>();
    final ArrayList<NextStepsModel> nextStepsModel = new ArrayList<>();

    /**
     * Fixed choices added in initClickListeners; spinner position equals list index, and setValues
     * searches these lists for stored strings.
     */
    final ArrayList<String> roles = new ArrayList<>();
    final ArrayList<String> probability = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_addprspdist_pipes, container, false);

        // Application context kept in a field; the dialogs and adapters below use the activity
        // instead.
        ctx = getActivity().getApplicationContext();
        userPref = new AppPreferences(getActivity());
        dataBase = new DB(getActivity());

        // The first page's data is the JSON it saved in preferences, in both states; in "edit" it
        // also holds the record's values. "edit" also takes the distributor id used in the update
        // URL. A malformed string leaves json unset and is only logged.
        try {
            // getParentState decides which saved data applies; any state other than "newData" or
            // "edit" leaves json unset.
            if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("newData")) {
                if (userPref.getAPDFirstJson() != null) {
                    json = new JSONObject(userPref.getAPDFirstJson());
                }
            } else if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("edit")) {
                if (userPref.getAPDFirstJson() != null) {
                    json = new JSONObject(userPref.getAPDFirstJson());
                }
                distID = ((APDistActivity) getActivity()).getDistID();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // initViews reads json for the button label, so it must run after the block above; the
        // listener setup needs the views that initViews finds.
        initViews(view);
        initClickListeners();

        // Only the first lookup starts here; onResponse starts the next two in turn.
        if (isNetworkAvailable()) {
            requestType = "primary_category";
            primaryCategoryRequest("https://app.example/api/android/v/1.0/primary-categories");
        } else {
            setStatusDialog(false, "Please Check your Connection!");
        }

        return view;
    }

    private void initViews(View view) {
        dialog = new android.app.ProgressDialog(getActivity());
        dialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        typeSpinner = view.findViewById(R.id.APD_pipes_typeSpinner);
        probabilitySpinner = view.findViewById(R.id.APD_pipes_leadStatusDrop);
        currentSpinner = view.findViewById(R.id.APD_pipes_currentStatusSpinner);
        nextStepSpinner = view.findViewById(R.id.APD_pipes_nextStepSpinner);
        priCategorySpinner = view.findViewById(R.id.APD_pipes_primaryCategorySpinner);

        existingRetEdit = view.findViewById(R.id.APD_pipes_exist_retailNet);
        // Limits input to digits plus a sign and a decimal point, per
        // DigitsKeyListener.getInstance(true, true); the same holds for the two fields below.
        existingRetEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
        monthlyTOEdit = view.findViewById(R.id.APD_pipes_monthlyTurnover);
        monthlyTOEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
        pfMonthEdit = view.findViewById(R.id.APD_pipes_PF_month);
        pfMonthEdit.setKeyListener(DigitsKeyListener.getInstance(true, true));
        brandsDealingInEdit = view.findViewById(R.id.APD_pipes_primaryBrandsDealingIn);
        remarksEdit = view.findViewById(R.id.APD_pipes_remarks);

        typeErr = view.findViewById(R.id.APD_typeErrText);
        probabilityErr = view.findViewById(R.id.APD_probabilityErrText);
        currentStatusErr = view.findViewById(R.id.APD_currentStatusErrText);
        priCategoryErr = view.findViewById(R.id.APD_priCategoryErrText);
        nextStepErr = view.findViewById(R.id.APD_nextStepErrText);

        primaryCategoryLayout = view.findViewById(R.id.APD_pipes_primaryCategoryLayout);

        nextBtn = view.findViewById(R.id.APD_pipes_nextBtn);

        // The button reads "next" when the saved category is "all" and "submit" otherwise. The
        // click handler decides what actually happens.
        if (json.optString("category").equalsIgnoreCase("all")) {
            nextBtn.setText(getResources().getString(R.string.apd_pipes_next_text));
        } else {
            nextBtn.setText(getResources().getString(R.string.apd_pipes_submit_text));
        }

        backBtn = view.findViewById(R.id.APD_pipes_backBtn);
    }

    private void initClickListeners() {

        // Order matters: positions 0 and 2 (Distributor, Customer) are the ones the listener
        // treats as needing a primary category.
        roles.add("Distributor");
        roles.add("Wholesaler");
        roles.add("Customer");
        roles.add("Builder");

        ArrayAdapter<String> dataAdapter4 = new ArrayAdapter<>
                (getActivity(), android.R.layout.simple_spinner_dropdown_item, roles);
        dataAdapter4.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

        typeSpinner.setAdapter(dataAdapter4);
        // The listener set below receives this initial selection once the spinner is laid out,
        // which is what first fills typeVal.
        typeSpinner.setSelection(0);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only Distributor and Customer have a primary category
                if (position == 0 || position == 2) {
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

                // Runs in both branches so typeVal always follows the shown role.
                typeVal = roles.get(position).toLowerCase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        probability.add("Hot");
        probability.add("Warm");
        probability.add("Dropped");

        ArrayAdapter<String> probabilityAdapter = new ArrayAdapter<>
                (getActivity(), android.R.layout.simple_spinner_dropdown_item, probability);
        probabilityAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        probabilitySpinner.setAdapter(probabilityAdapter);

        probabilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                probabilityErr.setVisibility(View.GONE);
                probabilitySpinner.setBackground(getResources().getDrawable(R.drawable.text_background));

                // Like typeVal, this is filled by the initial selection set below.
                probabilityVal = probability.get(position).toLowerCase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        probabilitySpinner.setSelection(0);

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // validateValues marks the first bad field and returns false, or saves this
                    // page's JSON to preferences and returns true.
                    if (validateValues()) {
                        // With category "all" nothing is sent here; the activity shows the next
                        // page, and the record is sent from there.
                        if (json.optString("category").equalsIgnoreCase("all")) {
                            ((APDistActivity) getActivity()).nextSelected(2);
                        } else {
                            // Sets requestType first so onResponse routes the reply to the right
                            // success dialog.
                            if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("edit")) {
                                requestType = "update";
                                updateDataRequest();
                            } else {
                                requestType = "submit";
                                submitDataRequest();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((APDistActivity) getActivity()).backSelected(1);
            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * returns null when there is none.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Sends the new record using getSubmitDataParams; this fragment serves as both response and
     * error listener, so onResponse or onErrorResponse finishes the flow.
     */
    public void submitDataRequest() {
        CustomRequest jsonRequest = new CustomRequest(Request.Method.GET,
                "https://app.example/api/android/v/1.0/distributors/store", getSubmitDataParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "APD_submit");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * The URL depends on the form's category. For "pipes", the category name is included as a path
     * segment. For "putty", the path has only the distributor id, e.g.
     * ".../distributors/42/update". Update and submit share the queue tag "APD_submit".
     */
    public void updateDataRequest() {
        // Categories other than "pipes" and "putty" build no request here.
        CustomRequest jsonRequest = null;

        if (json.optString("category").equalsIgnoreCase("pipes")) {
            jsonRequest = new CustomRequest(Request.Method.GET,
                    "https://app.example/api/android/v/1.0/distributors/" + distID + "/" + json.optString("category") + "/update", getSubmitDataParams(), this, this, PARSER_TYPE.DEFAULT);
        } else if (json.optString("category").equalsIgnoreCase("putty")) {
            jsonRequest = new CustomRequest(Request.Method.GET,
                    "https://app.example/api/android/v/1.0/distributors/" + distID + "/update", getSubmitDataParams(), this, this, PARSER_TYPE.DEFAULT);
        }

        MyApplication.getInstance().addToRequestQueue(jsonRequest, "APD_submit");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Merges first-page fields from json with this page's widgets into one flat string map.
     * Callers run it only after validateValues succeeded, so the three spinner ids below are real
     * ids and not "0".
     */
    public Map<String, String> getSubmitDataParams() {

        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());

        String category = json.optString("category");
        // "all" sends two indexed entries; a single category uses the "[]" key; any other value
        // adds no sales_organization_type entry.
        if (category.equalsIgnoreCase("all")) {
            params.put("sales_organization_type[0]", "pipes");
            params.put("sales_organization_type[1]", "putty");
        } else if (category.equalsIgnoreCase("pipes")) {
            params.put("sales_organization_type[]", "pipes");
        } else if (category.equalsIgnoreCase("putty")) {
            params.put("sales_organization_type[]", "putty");
        }

        // optString gives "" for a missing key, so these keys are always present but may be empty.
        params.put("firm_name", json.optString("firm_name"));
        params.put("name", json.optString("prop_name"));
        params.put("address", json.optString("address"));
        params.put("state_id", json.optString("state_id"));
        params.put("city_id", json.optString("city_id"));
        params.put("mobile", json.optString("mobile_number"));
        params.put("pipes_current_stage_id", currentStatusVal);
        params.put("pipes_next_step_id", nextStepsVal);
        params.put("pipes_potential_per_month", pfMonthEdit.getText().toString());
        params.put("pipes_type", typeVal);
        params.put("pipes_status", probabilityVal);
        params.put("pipes_current_monthly_turnover", monthlyTOEdit.getText().toString());

        // Optional first-page fields are sent only when the first page stored them.
        if (json.has("alt_mobile"))
            params.put("alternate_mobile", json.optString("alt_mobile"));
        if (json.has("dob"))
            params.put("date_of_birth", json.optString("dob"));
        if (json.has("ann_date"))
            params.put("anniversary_date", json.optString("ann_date"));
        if (!remarksEdit.getText().toString().isEmpty())
            params.put("pipes_remarks", remarksEdit.getText().toString());
        if (!existingRetEdit.getText().toString().isEmpty())
            params.put("pipes_existing_retailers_count", existingRetEdit.getText().toString());

        // Wholesaler and Builder send neither primary category nor brands, even if the hidden
        // fields hold text.
        if (isTypeSelected) {
            if (pcLayoutVal != null && !pcLayoutVal.isEmpty()) {
                params.put("pipes_primary_category_id", pcLayoutVal);
            }
            if (!brandsDealingInEdit.getText().toString().isEmpty()) {
                params.put("pipes_brands_dealing_in", brandsDealingInEdit.getText().toString());
            }
        }

        return params;
    }

    /**
     * Third step of the lookup chain; its reply fills the next-step spinner and, in edit state,
     * triggers setValues.
     */
    public void nextStepsRequest(String url) {
        CustomRequest jsonRequest = new CustomRequest(Request.Method.GET,
                url, getNextStepsParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "APD_Pipes_Next_Steps");
        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getNextStepsParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    /**
     * Second step of the chain, queued from the primary-category success branch.
     */
    public void currentStatusRequest(String url) {
        CustomRequest jsonRequest = new CustomRequest(Request.Method.GET,
                url, getCurrentStatusParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "APD_Pipes_Current_Status");
        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getCurrentStatusParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    /**
     * First step of the chain, queued from onCreateView; every lookup carries only the api_token.
     */
    public void primaryCategoryRequest(String url) {
        CustomRequest jsonRequest = new CustomRequest(Request.Method.GET,
                url, getPrimaryCategoryParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "APD_Pipes_Primary_Category");
        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getPrimaryCategoryParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // The dismissal happens first so the spinner never stays up after a failure, whatever
            // branch follows.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            Log.e("Error_Json", "Test");

            NetworkResponse networkResponse = error.networkResponse;

            // A reply with a body is checked only for status 422, whose validation message is
            // shown; any other status with a body shows no dialog.
            if (networkResponse != null && networkResponse.data != null) {
                switch (networkResponse.statusCode) {
                    case 422:
                        String errStr = new String(networkResponse.data);
                        String jsonError = trimMessage(errStr);

                        if (jsonError != null) {
                            Log.e("Error_Json", String.valueOf(jsonError));
                            setStatusDialog(false, String.valueOf(jsonError));
                        }
                        break;
                }
            } else {
                if (error != null) {
                    // NoConnectionError is a subclass of NetworkError in Volley, so it is excluded
                    // here and gets its own message further down.
                    if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                        setStatusDialog(false, getResources().getString(R.string.network_error));
                    } else if (error instanceof ServerError) {
                        setStatusDialog(false, getResources().getString(R.string.server_error));
                    } else if (error instanceof AuthFailureError) {
                        setStatusDialog(false, getResources().getString(R.string.auth_error));
                    } else if (error instanceof NoConnectionError) {
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                    } else if (error instanceof TimeoutError) {
                        setStatusDialog(false, getResources().getString(R.string.time_out_error));
                    } else {
                        // Error types not listed above fall back to the no-connection message.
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
     * Expects a body shaped like {"error":{"messages":[...]}} and returns the last string entry.
     * For example, ["Mobile taken","Name required"] gives "Name required". Non-string entries are
     * skipped. It returns null when the key is missing, the array is empty or parsing fails.
     */
    public String trimMessage(String json) {

        String err = null;

        Log.e("JSON_String", String.valueOf(json));

        JSONObject obj;
        try {
            obj = new JSONObject(json);

            Log.e("JSON_Obj", String.valueOf(obj));

            JSONObject jsonObject = obj.optJSONObject("error");
            JSONArray jsonArray = jsonObject != null ? jsonObject.optJSONArray("messages") : null;

            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                Object MessageJsonArray = jsonArray.get(i);
                // If value is String
                if (MessageJsonArray instanceof String) {
                    err = String.valueOf(MessageJsonArray);

                    Log.e("JSON_Err", String.valueOf(err));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return err;
    }

    @Override
    public void onSessionError(String error) {

    }

    @Override
    public void onResponse(Object response, PARSER_TYPE type) {

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // Dismissal happens first; a detached fragment then stops here, because every later branch
        // needs the activity.
        if (getActivity() == null) {
            return;
        }

        // Only String responses are handled, and a reply whose status is not "success" is dropped
        // without a message.
        if (response != null && response instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String) response);
                if (jsonObject.optString("status").equalsIgnoreCase("success")) {

                    String status = "";

                    // Maps requestType onto the branch name; an unknown value leaves status empty,
                    // and nothing in the second switch runs.
                    switch (requestType) {
                        case "primary_category":
                            status = "primary_category";
                            break;
                        case "current_status":
                            status = "current_status";
                            break;
                        case "next_steps":
                            status = "next_steps";
                            break;
                        case "submit":
                            status = "submit";
                            break;
                        case "update":
                            status = "update";
                            break;
                    }

                    switch (status) {
                        case "primary_category":

                            ArrayList<String> primaryCategoryVal = new ArrayList<>();

                            JSONArray primaryCategoryArray = jsonObject.getJSONArray("data");
                            // Placeholder first, so server item i sits at position i+1. For
                            // example, picking position 2 reads primaryCategory.get(2), the second
                            // server item.
                            primaryCategory.add(new PrimaryCategoryModel("0", "Select"));
                            for (int i = 0; i < primaryCategoryArray.length(); i++) {
                                JSONObject primaryObject = primaryCategoryArray.optJSONObject(i);
                                String priID = primaryObject.getString("id");
                                String priName = primaryObject.getString("name");

                                final PrimaryCategoryModel primaryCategoryModel = new PrimaryCategoryModel(priID, priName);
                                primaryCategory.add(primaryCategoryModel);
                            }

                            // Builds the display names in the same order as the models, keeping
                            // position and index aligned.
                            for (int i = 0; i < primaryCategory.size(); i++) {
                                primaryCategoryVal.add(primaryCategory.get(i).getName());
                            }

                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>
                                    (getActivity(), android.R.layout.simple_spinner_dropdown_item, primaryCategoryVal);
                            dataAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            priCategorySpinner.setAdapter(dataAdapter);

                            priCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    // Position 0 stores "0", which validateValues rejects when the
                                    // type needs a category.
                                    if (position == 0) {
                                        pcLayoutVal = "0";
                                    } else {
                                        priCategoryErr.setVisibility(View.GONE);
                                        priCategorySpinner.setBackground(getResources().getDrawable(R.drawable.text_background));

                                        pcLayoutVal = primaryCategory.get(position).getId();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // Chains the next lookup only after this spinner is ready.
                            if (isNetworkAvailable()) {
                                requestType = "current_status";
                                currentStatusRequest("https://app.example/api/android/v/1.0/current-stages");
                            } else {
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                            }
                            break;
                        case "current_status":

                            ArrayList<String> currentStatusNames = new ArrayList<>();

                            JSONArray currentStatusArray = jsonObject.getJSONArray("data");
                            // Same placeholder scheme as the primary categories: the id at
                            // position p is currentStatusModel.get(p).
                            currentStatusModel.add(new CurrentStatusModel("0", "Select"));
                            for (int i = 0; i < currentStatusArray.length(); i++) {
                                JSONObject currentObject = currentStatusArray.getJSONObject(i);
                                String curID = currentObject.getString("id");
                                String curName = currentObject.getString("name");

                                final CurrentStatusModel currentStatus = new CurrentStatusModel(curID, curName);
                                currentStatusModel.add(currentStatus);
                            }

                            for (int i = 0; i < currentStatusModel.size(); i++) {
                                currentStatusNames.add(currentStatusModel.get(i).getName());
                            }

                            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<>
                                    (getActivity(), android.R.layout.simple_spinner_dropdown_item, currentStatusNames);
                            dataAdapter1.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            currentSpinner.setAdapter(dataAdapter1);

                            currentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    if (position == 0) {
                                        currentStatusVal = "0";
                                    } else {
                                        currentStatusErr.setVisibility(View.GONE);
                                        currentSpinner.setBackground(getResources().getDrawable(R.drawable.text_background));

                                        currentStatusVal = currentStatusModel.get(position).getId();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // Starts the last lookup of the chain.
                            if (isNetworkAvailable()) {
                                requestType = "next_steps";
                                nextStepsRequest("https://app.example/api/android/v/1.0/next-steps");
                            } else {
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                            }
                            break;
                        case "next_steps":

                            ArrayList<String> nextStepsNames = new ArrayList<>();

                            // Placeholder added before the server items, as in the other two
                            // lists.
                            nextStepsModel.add(new NextStepsModel("0", "Select"));
                            JSONArray nextStepsArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < nextStepsArray.length(); i++) {
                                JSONObject nextStepsObject = nextStepsArray.getJSONObject(i);
                                String nextID = nextStepsObject.getString("id");
                                String nextName = nextStepsObject.getString("name");

                                final NextStepsModel nextStepsModel1 = new NextStepsModel(nextID, nextName);
                                nextStepsModel.add(nextStepsModel1);
                            }

                            for (int i = 0; i < nextStepsModel.size(); i++) {
                                nextStepsNames.add(nextStepsModel.get(i).getName());
                            }

                            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<>
                                    (getActivity(), android.R.layout.simple_spinner_dropdown_item, nextStepsNames);
                            dataAdapter2.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            nextStepSpinner.setAdapter(dataAdapter2);

                            nextStepSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    if (position == 0) {
                                        nextStepsVal = "0";
                                    } else {
                                        nextStepErr.setVisibility(View.GONE);
                                        nextStepSpinner.setBackground(getResources().getDrawable(R.drawable.text_background));

                                        nextStepsVal = nextStepsModel.get(position).getId();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            // Prefill waits until this last list is loaded, since setValues
                            // searches all three model lists.
                            if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("edit")) {
                                setValues();
                            }

                            break;
                        case "submit":
                            // A new record gets the dialog that closes the activity; an update
                            // only shows a status message.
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

    /**
     * status chooses the success or no-data icon; OK only dismisses. The local dialog shadows the
     * progress dialog field.
     */
    public void setStatusDialog(boolean status, String msg) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView successIcon;
        TextView titleVal;
        Button okBtn;

        successIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        titleVal = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (status) {
            successIcon.setImageResource(R.drawable.ic_success_icon);
            titleVal.setText(msg);
        } else {
            successIcon.setImageResource(R.drawable.ic_nodata);
            titleVal.setText(msg);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @SuppressLint("SetTextI18n")
    public void setSuccessDialog() {
        // OK here clears the saved category and finishes the hosting activity, ending the form.
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView successIcon;
        TextView titleVal;
        Button okBtn;

        successIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        titleVal = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        successIcon.setImageResource(R.drawable.ic_success_icon);
        titleVal.setText("Saved Successfully!");

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                userPref.setCategory(null);
                getActivity().finish();
            }
        });

        dialog.show();
    }

    /**
     * Checks fields in a fixed order: type and probability, turnover, potential, next step,
     * current status, then primary category when the type needs it. Only the first failure is
     * marked and focused, and the method returns false. On success it writes this page's JSON to
     * preferences and returns true.
     */
    private boolean validateValues() throws JSONException {
        if (!typeVal.isEmpty() && probabilityVal != null && !probabilityVal.isEmpty()) {
            if (!monthlyTOEdit.getText().toString().isEmpty()) {
                if (!pfMonthEdit.getText().toString().isEmpty()) {
                    // "0" is the "Select" placeholder id, so it counts as no choice.
                    if (nextStepsVal != null && !nextStepsVal.isEmpty() && !nextStepsVal.equalsIgnoreCase("0")) {
                        if (currentStatusVal != null && !currentStatusVal.isEmpty() && !currentStatusVal.equalsIgnoreCase("0")) {
                            JSONObject object = new JSONObject();
                            if (!remarksEdit.getText().toString().isEmpty()) {
                                object.put("remarks", remarksEdit.getText().toString());
                            }
                            if (!existingRetEdit.getText().toString().isEmpty()) {
                                object.put("existing_retailers", existingRetEdit.getText().toString());
                            }
                            // Wholesaler and Builder skip the primary-category check and leave
                            // category and brands out of the saved JSON.
                            if (!isTypeSelected) {
                                object.put("channel_partner_type", typeVal);
                                object.put("probability", probabilityVal);
                                object.put("monthly_turnover", monthlyTOEdit.getText().toString());
                                object.put("potential_per_month", pfMonthEdit.getText().toString());
                                object.put("next_steps", nextStepsVal);
                                object.put("current_status", currentStatusVal);

                                userPref.setAPDPipesJson(object.toString());

                                return true;
                            } else {
                                if (pcLayoutVal != null && !pcLayoutVal.isEmpty() && !pcLayoutVal.equalsIgnoreCase("0")) {
                                    object.put("primary_category", pcLayoutVal);
                                    if (!brandsDealingInEdit.getText().toString().isEmpty()) {
                                        object.put("brands_dealing_in", brandsDealingInEdit.getText().toString());
                                    }
                                    object.put("channel_partner_type", typeVal);
                                    object.put("probability", probabilityVal);
                                    object.put("monthly_turnover", monthlyTOEdit.getText().toString());
                                    object.put("potential_per_month", pfMonthEdit.getText().toString());
                                    object.put("next_steps", nextStepsVal);
                                    object.put("current_status", currentStatusVal);

                                    userPref.setAPDPipesJson(object.toString());

                                    return true;
                                } else {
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
                    pfMonthEdit.setError("Enter Aerocon Monthly Potential");
                    pfMonthEdit.requestFocus();
                }
            } else {
                monthlyTOEdit.setError("Enter Current Monthly Turnover");
                monthlyTOEdit.requestFocus();
            }
        } else {
            // Tells which of the two first checks failed, so only that spinner is marked.
            if (typeVal.isEmpty()) {
                typeSpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
                typeErr.setVisibility(View.VISIBLE);
                typeErr.requestFocus();
            } else {
                probabilitySpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
                probabilityErr.setVisibility(View.VISIBLE);
                probabilityErr.requestFocus();
            }
        }

        return false;
    }

    /**
     * Preselects spinners and fills fields from the stored record. Each setSelection fires that
     * spinner's listener, which updates the matching value field, and for the type also
     * isTypeSelected and the category layout. A value not found leaves the spinner where it was.
     */
    private void setValues() {

        if (json != null) {
            // Matching is case-sensitive against the role texts, e.g. a stored "Customer" selects
            // position 2.
            if (roles.contains(json.optString("pipes_channel_partner_type"))) {
                int pos = roles.indexOf(json.optString("pipes_channel_partner_type"));

                typeSpinner.setSelection(pos);
            }

            // Because of the placeholder at index 0, the list index found here is also the spinner
            // position.
            for (PrimaryCategoryModel primaryModel : primaryCategory) {
                if (primaryModel.getId().equals(json.optString("pipes_primary_category"))) {
                    int pos = primaryCategory.indexOf(primaryModel);

                    priCategorySpinner.setSelection(pos);
                }
            }

            if (json.has("pipes_brands_dealing_in")) {
                brandsDealingInEdit.setText(json.optString("pipes_brands_dealing_in"));
            }

            // Reads the "pipe_status" key and matches it case-sensitively against "Hot", "Warm"
            // and "Dropped".
            if (probability.contains(json.optString("pipe_status"))) {
                int pos = probability.indexOf(json.optString("pipe_status"));

                probabilitySpinner.setSelection(pos);
            }

            if (json.has("pipes_existing_retailers")) {
                existingRetEdit.setText(json.optString("pipes_existing_retailers"));
            }

            if (json.has("pipes_monthly_turnover")) {
                monthlyTOEdit.setText(json.optString("pipes_monthly_turnover"));
            }

            if (json.has("pipes_potential_per_month")) {
                pfMonthEdit.setText(json.optString("pipes_potential_per_month"));
            }

            // Same id-to-position lookup as for primary categories; the next-step loop below
            // follows it too.
            for (CurrentStatusModel currentStatus : currentStatusModel) {
                if (currentStatus.getId().equals(json.optString("pipes_current_stage_id"))) {
                    int pos = currentStatusModel.indexOf(currentStatus);

                    currentSpinner.setSelection(pos);
                }
            }

            for (NextStepsModel nextStep : nextStepsModel) {
                if (nextStep.getId().equals(json.optString("pipes_next_steps"))) {
                    int pos = nextStepsModel.indexOf(nextStep);

                    nextStepSpinner.setSelection(pos);
                }
            }
        }
    }
}
