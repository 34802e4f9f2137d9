/*
 * Runs the first page of a distributor form. It collects the firm name, proprietor name, mobile
 * number, alternate number and address, a state and a city from two server-filled spinners,
 * birthday and anniversary dates, and a category from two checkboxes. When the view is created, a
 * saved draft or the record being edited is read from the host activity into json and copied into
 * the views. onResume then asks for the state list, and picking a state asks for its cities; both
 * replies arrive in onResponse, which tells them apart by requestType. The Next button validates
 * the fields, stores them as JSON in AppPreferences, and tells the host activity which step to
 * open.
 */
package com.zennodor.hil.fragments;

import android.app.DatePickerDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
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
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.CityModel;
import com.zennodor.hil.models.StateModel;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is passed as both the success and the error listener of each CustomRequest it
 * builds, so every list reply lands in onResponse or onErrorResponse.
 */
public class APDFirstFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {

    /**
     * Holds the application context, used only for AppPreferences; dialogs and adapters are built
     * on getActivity() instead.
     */
    private Context ctx;

    private Spinner stateSpinner, citySpinner;
    /**
     * One progress dialog is shared by the state and city requests and is dismissed by whichever
     * reply or error comes first.
     */
    private ProgressDialog dialog;
    private DB dataBase;
    /**
     * Is either "state_list" or "cities_list" and is set just before a request is queued; there is
     * one value for both requests, so onResponse parses every reply as the kind most recently
     * requested.
     */
    private String requestType;
    /**
     * Is set only in the "edit" state; while it is non-null, validateValues starts from a copy of
     * json instead of an empty object.
     */
    private String distID;
    /**
     * Each flag is true only while its spinner is past position 0; validation checks
     * isStateSelected but, for the city, tests cityIdVal.
     */
    private boolean isStateSelected = false, isCitySelected = false;
    /**
     * stateIdVal is "0" when the placeholder is chosen; cityIdVal stays null until a real city is
     * picked and goes back to null whenever a new state is picked.
     */
    private String stateIdVal, cityIdVal;
    /**
     * These mirror the two checkboxes and are written only by their change listeners.
     */
    private boolean puttyVal, pipeVal;
    /**
     * Holds the draft or the record under edit, or null when neither is there; it fills the views
     * and is later matched against the loaded lists to reselect the saved state and city.
     */
    private JSONObject json;
    private AppPreferences userPref;


    //Views
    private EditText firmNameEdit, propNameEdit, mobileNumberEdit, alternateNumberEdit, addressEdit;
    private TextView stateErrText, cityErrText;
    private TextView dobText, annDateText;
    private CheckBox puttyCheckbox, pipesCheckbox;
    private Button nextBtn;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public APDFirstFragment() {
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addprspdist_first, container, false);
        // The application context outlives the activity, so the preferences object does not hold
        // the activity.
        ctx = getActivity().getApplicationContext();
        dataBase = new DB(getActivity());
        userPref = new AppPreferences(ctx);

        try {
            // The host's parent state picks the source: "newData" reads the draft string from
            // preferences, "edit" reads the host's JSON and record ID. Any other state, or a
            // JSONException while parsing, leaves json null and the form empty.
            if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("newData")) {
                if (userPref.getAPDFirstJson() != null) {
                    json = new JSONObject(userPref.getAPDFirstJson());
                }
            } else if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("edit")) {
                Log.e("APDFIRST", "Edit");
                if (((APDistActivity) getActivity()).getJson() != null) {
                    Log.e("APDFIRST", "JsonEdit");
                }
                json = new JSONObject(((APDistActivity) getActivity()).getJson());
                distID = ((APDistActivity) getActivity()).getDistID();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Views must be found before listeners can be attached to them.
        initViews(view);
        initClickListeners();
        // The checkbox listeners are already installed, so the setChecked calls in setViewValues
        // fire them, and that is how puttyVal and pipeVal are restored from the saved JSON.
        if (json != null)
            setViewValues();
        // The state list is asked for in onResume, which follows.
        return view;
    }

    private void initViews(View view) {
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        // Touches outside the progress dialog do not close it, so it stays up until the list reply
        // or error dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        stateSpinner = view.findViewById(R.id.APD_stateSpinner);
        citySpinner = view.findViewById(R.id.APD_citySpinner);
        // The city spinner stays disabled until a state is picked while a network is available.
        citySpinner.setEnabled(false);
        cityErrText = view.findViewById(R.id.APD_cityErrText);
        stateErrText = view.findViewById(R.id.APD_stateErrText);

        firmNameEdit = view.findViewById(R.id.APD_firmName);
        propNameEdit = view.findViewById(R.id.APD_propName);
        mobileNumberEdit = view.findViewById(R.id.APD_mobileNum);
        alternateNumberEdit = view.findViewById(R.id.APD_altMobileNum);
        addressEdit = view.findViewById(R.id.APD_address);

        dobText = view.findViewById(R.id.APD_dob);
        annDateText = view.findViewById(R.id.APD_anniversaryDate);

        pipesCheckbox = view.findViewById(R.id.APD_checkbox_pipes);
        puttyCheckbox = view.findViewById(R.id.APD_checkbox_putty);


        nextBtn = view.findViewById(R.id.APD_firstNextBtn);
    }

    private void initClickListeners() {

        // Opens a date picker on today's date and writes the chosen day into the birthday field.
        dobText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // DatePicker months are zero-based, and SimpleDateFormat's MM prints month plus
                // one: day 5 with month index 2 becomes "05-03-" followed by the four-digit year.
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only year, month and day are replaced in a Calendar that starts at the
                        // current time; the time of day never shows because the pattern prints
                        // only the date.
                        Calendar startDate = Calendar.getInstance();
                        startDate.set(Calendar.YEAR, year);
                        startDate.set(Calendar.MONTH, month);
                        startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        String fromDate = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA)
                                .format(startDate.getTime());
                        Log.e("DOB_Date", fromDate);
                        dobText.setText(fromDate);
                    }


                }, year, month, day);

                dialog.show();
            }
        });

        // Works the same way as the birthday picker but fills the anniversary field.
        annDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar startDate = Calendar.getInstance();
                        startDate.set(Calendar.YEAR, year);
                        startDate.set(Calendar.MONTH, month);
                        startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        String fromDate = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA)
                                .format(startDate.getTime());
                        Log.e("AnniversaryDate", fromDate);
                        annDateText.setText(fromDate);
                    }


                }, year, month, day);

                dialog.show();

            }
        });


        // Checking or unchecking a box, whether by the user or by setViewValues, updates the
        // matching flag.
        puttyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                puttyVal = isChecked;
            }
        });

        pipesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pipeVal = isChecked;
            }
        });

        // Both categories or pipes alone go to step 1, and putty alone goes to step 2.
        // validateValues returns true only when at least one flag is set, so one of the three
        // branches always runs after it passes.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (validateValues()) {
                        if (pipeVal && puttyVal) {
                            Log.e("APD_TAG", "Both");
                            ((APDistActivity) getActivity()).nextSelected(1);
                        } else if (pipeVal) {
                            Log.e("APD_TAG", "PIPES");
                            ((APDistActivity) getActivity()).nextSelected(1);
                        } else if (puttyVal) {
                            Log.e("APD_TAG", "PUTTY");
                            ((APDistActivity) getActivity()).nextSelected(2);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Reports false when there is no active network at all, and also when one exists but is not
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * The caller must set requestType to "state_list" first, because onResponse reads that field
     * to know how to parse the reply.
     */
    public void stateListRequest() {

        // The request carries the API token from DB; the "APDState" tag is passed to the
        // application's request queue along with it.
        CustomRequest req = new CustomRequest(Request.Method.GET, "https://app.example/api/android/v/1.0/locations/states", getStatesParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(req, "APDState");
        if (dialog != null)
            dialog.show();
    }

    /**
     * Only the API token is sent for the state list.
     */
    public Map<String, String> getStatesParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());

        return params;
    }

    /**
     * The caller must set requestType to "cities_list" first; the chosen state's ID is sent as
     * state_id.
     */
    public void cityListRequest(String stateId) {

        CustomRequest req = new CustomRequest(Request.Method.GET, "https://app.example/api/android/v/1.0/locations/cities", getCitiesParams(stateId), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(req, "APDCity");
        if (dialog != null)
            dialog.show();
    }

    public Map<String, String> getCitiesParams(String stateId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        params.put("state_id", stateId);


        return params;
    }

    /**
     * Dismisses the progress dialog and then reports the error. Generic network, server and
     * authentication errors are only logged, while a missing connection, a timeout, any other
     * error or a null error shows a failure dialog. Any exception thrown inside is dropped, so a
     * failed request cannot crash the screen from here.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            if (volleyError != null) {
                // Volley's NoConnectionError is a subclass of NetworkError, so it is excluded here
                // to let it reach its own branch, which shows a dialog.
                if (volleyError instanceof NetworkError && !(volleyError instanceof NoConnectionError)) {
                    Log.e("Err_Connection", getResources().getString(R.string.network_error));
                } else if (volleyError instanceof ServerError) {
                    Log.e("Err_Connection", getResources().getString(R.string.server_error));
                } else if (volleyError instanceof AuthFailureError) {
                    Log.e("Err_Connection", getResources().getString(R.string.auth_error));
                } else if (volleyError instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (volleyError instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            } else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Dismisses the progress dialog first, then stops if the fragment has no activity, because the
     * adapters and dialogs below need one.
     */
    @Override
    public void onResponse(Object response, PARSER_TYPE parser_type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (getActivity() == null) {
            return;
        }

        if (response != null) {

            // Only String replies are parsed; any other type is ignored.
            if (response instanceof String) {

                try {
                    JSONObject jsonResponse = new JSONObject(String.valueOf(response));
                    String status = jsonResponse.optString("status");

                    // A "success" reply must contain a "data" object; if it does not,
                    // getJSONObject throws and the catch below only prints the trace.
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        switch (requestType) {
                            case "state_list":
                                // states and stateNames run in parallel, with the "Select State"
                                // placeholder (ID "0") at index 0. Spinner position i therefore
                                // maps to states.get(i): with two states from the server, they sit
                                // at positions 1 and 2.
                                final ArrayList<StateModel> states = new ArrayList<StateModel>();

                                final ArrayList<String> stateNames = new ArrayList<String>();
                                StateModel stateModelDefault = new StateModel();
                                stateModelDefault.setName("Select State");
                                stateNames.add("Select State");
                                stateModelDefault.setId("0");
                                states.add(stateModelDefault);
                                JSONArray stateJsonArray = data.optJSONArray("states");

                                for (int i = 0; i < stateJsonArray.length(); i++) {
                                    StateModel model = new StateModel();
                                    JSONObject jsonObject = stateJsonArray.getJSONObject(i);
                                    // Goes through the local optString, so a missing or JSON-null
                                    // name or id becomes "0".
                                    String name = optString(jsonObject, "name");

                                    stateNames.add(name);
                                    model.setName(name);
                                    model.setId(optString(jsonObject, "id"));
                                    states.add(model);
                                }

                                // The adapter shows only the names; the IDs stay in the states
                                // list and are looked up by position.
                                ArrayAdapter stateSpinnerAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, stateNames);
                                stateSpinnerAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                stateSpinner.setAdapter(stateSpinnerAdapter);

                                // A real state records its ID, clears cityIdVal so a city from the
                                // earlier state cannot pass validation, enables the city spinner
                                // and asks for that state's cities. The placeholder only clears
                                // the state flag.
                                stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                        if (position != 0) {
                                            stateErrText.setVisibility(View.GONE);
                                            stateSpinner.setBackground(getResources().getDrawable(R.drawable.text_background));
                                            isStateSelected = true;
                                            stateIdVal = states.get(position).getId();
                                            cityIdVal = null;
                                            // Without a network the city request is skipped and a
                                            // dialog is shown; the state still counts as selected,
                                            // but cityIdVal stays null, so validation stops at the
                                            // city.
                                            if (isNetworkAvailable()) {
                                                citySpinner.setEnabled(true);
                                                requestType = "cities_list";
                                                cityListRequest(states.get(position).getId());
                                            } else {
                                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                                            }
                                        } else {
                                            isStateSelected = false;
                                            stateIdVal = "0";
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                                // The saved form's state is selected again, which loads its cities.
                                for (StateModel state : states)
                                    if (json != null && state.getId().equals(json.optString("state_id")))
                                        stateSpinner.setSelection(states.indexOf(state));

                                break;
                            case "cities_list":
                                // The "Select City" placeholder with ID "0" sits at index 0, so
                                // spinner positions map straight onto citiesList.
                                final ArrayList<CityModel> citiesList = new ArrayList<CityModel>();
                                CityModel cityModel = new CityModel("0", "Select City");
                                citiesList.add(cityModel);
                                JSONArray citiesJson = data.optJSONArray("cities");
                                // The city spinner is refilled for every reply, even when the state has no cities
                                if (citiesJson != null) {
                                    for (int i = 0; i < citiesJson.length(); i++) {
                                        JSONObject jsonObject = citiesJson.getJSONObject(i);
                                        String name = optString(jsonObject, "name");

                                        String id = optString(jsonObject, "id");
                                        CityModel cityModel1 = new CityModel(id, name);

                                        citiesList.add(cityModel1);

                                    }

                                    // Builds the list of names the spinner shows, in the same
                                    // order as citiesList.
                                    final ArrayList<String> cityNames = new ArrayList<String>();
                                    for (int i = 0; i < citiesList.size(); i++) {
                                        cityNames.add(citiesList.get(i).getName());
                                    }

                                    ArrayAdapter cityadapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, cityNames);
                                    cityadapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                    citySpinner.setAdapter(cityadapter);
                                    // A real city stores its ID in cityIdVal, which validation
                                    // requires; the placeholder clears it.
                                    citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            if (position != 0) {
                                                cityErrText.setVisibility(View.GONE);
                                                citySpinner.setBackground(getResources().getDrawable(R.drawable.text_background));
                                                isCitySelected = true;
                                                cityIdVal = citiesList.get(position).getId();


                                            } else {
                                                isCitySelected = false;
                                                cityIdVal = null;
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });
                                    // Reselects the saved city by comparing ID strings; if the
                                    // saved city is not in this state's list, the spinner stays on
                                    // the placeholder.
                                    for (CityModel city : citiesList)
                                        if (json != null && city.getId().equals(json.optString("city_id")))
                                            citySpinner.setSelection(citiesList.indexOf(city));
                                }
                                break;

                        }
                    } else if (status.equalsIgnoreCase("fail")) {
                        // Each string in error.messages overwrites the last one, so the dialog
                        // shows the final string message; values that are not strings are skipped,
                        // and msg stays null if there are none.
                        JSONObject error = jsonResponse.optJSONObject("error");
                        JSONArray messages = error != null ? error.optJSONArray("messages") : null;
                        String msg = null;
                        for (int j = 0; messages != null && j < messages.length(); j++) {
                            Object o = messages.get(j);
                            if (o instanceof String) {
                                msg = String.valueOf(o);
                            }
                        }
                        setStatusDialog(false, msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a dialog with no title bar. status only chooses the icon, success or no-data, and the
     * message is shown either way. It needs an attached activity, and the OK button is the only
     * control that closes it.
     */
    public void setStatusDialog(boolean status, String message) {
        final Dialog successDialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        successDialog.setContentView(R.layout.dialog_custom);

        ImageView statusImage = successDialog.findViewById(R.id.dialog_successIcon);
        TextView statusTitle = successDialog.findViewById(R.id.dialog_titleVal);
        Button button = successDialog.findViewById(R.id.dialog_okBtn);
        if (status) {
            statusImage.setImageResource(R.drawable.ic_success_icon);
            statusTitle.setText(message);
        } else {
            statusImage.setImageResource(R.drawable.ic_nodata);
            statusTitle.setText(message);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
            }
        });

        successDialog.show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The state adapter is set only when a state list reply succeeds, so this guard is what
        // lets a failed or offline load be retried on the next resume.
        if (stateSpinner.getAdapter() != null) return;

        // The state list is fetched on the first resume of each view, and again only while no
        // list has loaded, so a later resume keeps the chosen state and city.
        if (isNetworkAvailable()) {
            // requestType is set before the request is queued so the reply is parsed as a state
            // list.
            requestType = "state_list";
            stateListRequest();
        } else {
            setStatusDialog(false, "Please check your Connection!");
        }
    }

    /**
     * Session errors passed through VolleyHandler are ignored by this fragment.
     */
    @Override
    public void onSessionError(String message) {

    }

    /**
     * JSONObject.isNull is true both for a missing key and for a JSON null, so either case gives
     * "0", which is the same ID the placeholder entries use.
     */
    private String optString(JSONObject jsonObject, String name) {
        if (jsonObject.isNull(name)) {
            return "0";
        }
        return jsonObject.optString(name);
    }

    /**
     * Checks, in order, a category, firm name, proprietor name, mobile number, address, state and
     * city; the first missing one is flagged and focused, and false is returned. Fields are only
     * checked for being non-empty, not for format. When every check passes, the page's values are
     * saved to preferences before true is returned.
     */
    private boolean validateValues() throws JSONException {

        if (puttyVal || pipeVal) {
            if (!firmNameEdit.getText().toString().isEmpty()) {
                if (!propNameEdit.getText().toString().isEmpty()) {
                    if (!mobileNumberEdit.getText().toString().isEmpty()) {
                        if (!addressEdit.getText().toString().isEmpty()) {
                            if (isStateSelected) {
                                if (cityIdVal != null && !cityIdVal.isEmpty()) {

                                    // In "edit" the record's values are kept under this page's
                                    // values, for the later steps to show and send.
                                    JSONObject jsonObject = distID != null ? new JSONObject(json.toString()) : new JSONObject();
                                    // The required fields are always written; cityIdVal cannot be
                                    // null here, and stateIdVal is a real ID because
                                    // isStateSelected is true.
                                    jsonObject.put("firm_name", firmNameEdit.getText().toString());
                                    jsonObject.put("prop_name", propNameEdit.getText().toString());
                                    jsonObject.put("mobile_number", mobileNumberEdit.getText().toString());
                                    jsonObject.put("address", addressEdit.getText().toString());
                                    jsonObject.put("city_id", cityIdVal);
                                    jsonObject.put("state_id", stateIdVal);

                                    // Both boxes give "all" and a single box gives its own name;
                                    // these are the three strings setViewValues reads back to
                                    // check the boxes.
                                    if (pipeVal && puttyVal) {
                                        jsonObject.put("category", "all");
                                    } else {
                                        if (puttyVal)
                                            jsonObject.put("category", "putty");
                                        else if (pipeVal)
                                            jsonObject.put("category", "pipes");
                                    }

                                    // Each optional field is written only when it is non-empty, so
                                    // in the "edit" case an empty field keeps the value copied
                                    // from the record.
                                    if (!alternateNumberEdit.getText().toString().isEmpty())
                                        jsonObject.put("alt_mobile", alternateNumberEdit.getText().toString());
                                    if (!dobText.getText().toString().isEmpty())
                                        jsonObject.put("dob", dobText.getText().toString());
                                    if (!annDateText.getText().toString().isEmpty())
                                        jsonObject.put("ann_date", annDateText.getText().toString());

                                    // The draft is saved under the same preference that
                                    // onCreateView reads back in the "newData" state, and the
                                    // later steps read in both states.
                                    new AppPreferences(ctx).setAPDFirstJson(jsonObject.toString());
                                    // Reaching this point means the JSON was stored, which is what
                                    // lets the Next button move to a later step.
                                    Log.e("APD_Json", "Stored!");
                                    return true;
                                } else {
                                    // The city error text is set here and the spinner gets a red
                                    // background; picking a real city later hides the text and
                                    // resets the background.
                                    cityErrText.setVisibility(View.VISIBLE);
                                    cityErrText.setText("Please select a City!");
                                    citySpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
                                    cityErrText.requestFocus();
                                }
                            } else {
                                // The state error text is only made visible here, since its
                                // wording is not set in this method; picking a real state hides it
                                // again.
                                stateErrText.setVisibility(View.VISIBLE);
                                stateSpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
                                stateErrText.requestFocus();
                            }
                        } else {
                            // Each text field reports its own error inline and takes focus, so
                            // only the first empty field is flagged on each press.
                            addressEdit.setError("Enter the Address");
                            addressEdit.requestFocus();
                        }
                    } else {
                        mobileNumberEdit.setError("Enter a Mobile Number");
                        mobileNumberEdit.requestFocus();
                    }
                } else {
                    propNameEdit.setError("Enter a Proprietor Name");
                    propNameEdit.requestFocus();
                }
            } else {
                firmNameEdit.setError("Enter a Firm Name");
                firmNameEdit.requestFocus();
            }
        } else {
            // No category is checked, so a dialog is shown instead of an inline error and no other
            // field is checked.
            setStatusDialog(false, "Please Select a Category");
        }

        return false;
    }

    /**
     * Is called only when json is non-null. It copies the category and the text fields back into
     * the views, setting each optional field only when its key is present. An unknown category
     * leaves both boxes unchecked. State and city are not set here; they are reselected once their
     * lists arrive in onResponse.
     */
    private void setViewValues() {
        if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("newData")) {
            // In "newData", json came from this same preference, so the check holds whenever json
            // is non-null here.
            if (userPref.getAPDFirstJson() != null) {
                if (json.optString("category").equalsIgnoreCase("all")) {
                    pipesCheckbox.setChecked(true);
                    puttyCheckbox.setChecked(true);
                } else if (json.optString("category").equalsIgnoreCase("pipes")) {
                    pipesCheckbox.setChecked(true);
                } else if (json.optString("category").equalsIgnoreCase("putty")) {
                    puttyCheckbox.setChecked(true);
                }
                firmNameEdit.setText(json.optString("firm_name"));
                propNameEdit.setText(json.optString("prop_name"));
                addressEdit.setText(json.optString("address"));
                mobileNumberEdit.setText(json.optString("mobile_number"));
                if (json.has("alt_mobile"))
                    alternateNumberEdit.setText(json.optString("alt_mobile"));
                if (json.has("dob"))
                    dobText.setText(json.optString("dob"));
                if (json.has("ann_date"))
                    annDateText.setText(json.optString("ann_date"));
            }
        } else if (((APDistActivity) getActivity()).getParentState().equalsIgnoreCase("edit")) {
            // The "edit" branch fills the same views from the record passed in by the host
            // activity.
            if (json != null) {
                if (json.optString("category").equalsIgnoreCase("all")) {
                    pipesCheckbox.setChecked(true);
                    puttyCheckbox.setChecked(true);
                } else if (json.optString("category").equalsIgnoreCase("pipes")) {
                    pipesCheckbox.setChecked(true);
                } else if (json.optString("category").equalsIgnoreCase("putty")) {
                    puttyCheckbox.setChecked(true);
                }
                firmNameEdit.setText(json.optString("firm_name"));
                propNameEdit.setText(json.optString("prop_name"));
                addressEdit.setText(json.optString("address"));
                mobileNumberEdit.setText(json.optString("mobile_number"));
                if (json.has("alt_mobile"))
                    alternateNumberEdit.setText(json.optString("alt_mobile"));
                if (json.has("dob"))
                    dobText.setText(json.optString("dob"));
                if (json.has("ann_date"))
                    annDateText.setText(json.optString("ann_date"));
            }
        }
    }
}
