/*
 * Shows, for one date and one product category, a list of workshops as firm names with their
 * plumber counts, fetched from the backend with a GET request. onCreateView builds the screen and
 * then loads it. The category spinner writes its value to the preferences, the date picker sets
 * _date, and the filter dialog stores one employee id in the preferences. Pressing submit,
 * confirming a state in the filter, or finishing onCreateView calls volleyConnRet, which builds
 * its query from getParamsRet. onResponse then fills the two parallel lists, getData pairs them,
 * and the result goes to a new adapter. A progress dialog is shown when a request is queued and
 * dismissed in onResponse or onErrorResponse.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.R;
import com.zennodor.hil.adapters.ViewPwsAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.ViewPwsInfo;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.FilterDialog;
import com.zennodor.hil.util.FilterDialogX;
import com.zennodor.hil.util.PARSER_TYPE;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own network results. Both the error listener and the success handler passed to each
 * CustomRequest are this fragment, so onResponse and onErrorResponse always answer requests queued
 * by volleyConnRet.
 */
public class ViewPwsFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {
    /**
     * Parallel to plumbersCount: entry i of each list comes from the same workshop object, because
     * onResponse appends to both in the same loop pass after clearing both.
     */
    public List<String> retName = new ArrayList();
    public List<String> plumbersCount = new ArrayList();
    /**
     * _empId, _empName and _empRole are copied from whichever filter dialog the user last
     * confirmed.
     */
    public String _empId;
    public String _empName;
    public String _empRole;
    /**
     * Both dialogs are kept. filter_x is created only for the three roles checked in onCreateView,
     * and filter is created for every role.
     */
    public FilterDialog filter;
    public FilterDialogX filter_x;
    FloatingActionButton filterBtn;
    TextView datePicker;
    TextView roleText;
    TextView roleVal;
    RelativeLayout roleLayout;
    ViewPwsAdapter mAdapter;
    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    AppPreferences userPref;
    /**
     * Every assignment in this class sets it to "secRequest", and onResponse fills the list only
     * when it holds that value.
     */
    String _requestStatus;
    /**
     * Label shown in roleText after a filter choice, for example "ASM" or "State Head".
     */
    public String _roleVal = "Role";
    /**
     * Holds the selected employee's id, copied from the preferences slot that matched. The submit
     * button requires it to be non-empty for roles other than mdo unless isNull is set.
     */
    String empRole = null;
    /**
     * Date in dd-MM-yyyy form, sent as workshop_date. It starts as today and is replaced by each
     * date picked.
     */
    String _date = null;
    /**
     * selMonth is kept 1-based (January is 1). All three at zero means no date has been picked
     * yet, so the picker opens on today.
     */
    private int selYear = 0, selMonth = 0, selDay = 0;
    private ProgressDialog dialog;
    private DB dataBase;
    /**
     * Set to true when a filter dialog returns an empty or null role. This class only ever sets it
     * to true. Once it is true, submit skips the date and role checks.
     */
    boolean isNull = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order of steps matters. The progress dialog, DB and preferences must exist before the
     * final volleyConnRet call, because that call shows the dialog and reads both stores through
     * getParamsRet.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_vist_pws, container, false);

        // Created up front so that every request can show it. It is indeterminate and cannot be
        // dismissed by touching outside, so it stays up until a response or error handler closes
        // it.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        // Gives the logged-in employee's role, which decides the filter dialog and the checks
        // below, and the api token sent with every request.
        dataBase = new DB(getActivity());

        // Clears the employee ids each time the view is built, so the first request below sends no
        // employee filter left over from an earlier screen.
        userPref = new AppPreferences(getActivity().getApplicationContext());
        userPref.setAssociateId(null);
        userPref.setMdoId(null);
        userPref.setAsmId(null);
        userPref.setStateheadId(null);
        userPref.setRsmId(null);

        // Role names are compared case-insensitively here. sales-head, coo and associate get the
        // extended filter dialog.
        if (dataBase.getEmpRole().equalsIgnoreCase("sales-head") ||
                dataBase.getEmpRole().equalsIgnoreCase("coo") ||
                dataBase.getEmpRole().equalsIgnoreCase("associate")) {
            filter_x = new FilterDialogX(getActivity(), "ViewPwsFragment");
        } else {
            filter = new FilterDialog(getActivity());
        }

        // Runs for every role, so filter is never null after this point, even for roles that use
        // filter_x.
        filter = new FilterDialog(getActivity());

        filterBtn = (FloatingActionButton) rootView.findViewById(R.id.viewPws_filterBtn);

        datePicker = (TextView) rootView.findViewById(R.id.viewPws_selectDate);
        roleText = (TextView) rootView.findViewById(R.id.VisitPws_roleText);
        roleVal = (TextView) rootView.findViewById(R.id.VisitPws_roleVal);
        roleLayout = (RelativeLayout) rootView.findViewById(R.id.VisitPws_filterLayout);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.viewPws_list);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Category selector with two fixed entries. The spinner position, not the label text,
        // decides the value saved to the preferences.
        final Spinner categorySelect = (Spinner) rootView.findViewById(R.id.VisitPws_categorySelect);

        final ArrayList<String> categories = new ArrayList<>();
        categories.add("Pipes");
        categories.add("Putty");

        ArrayAdapter categoryAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                R.layout.spinner_item, R.id.spinner_title, categories);
        categoryAdapter.setDropDownViewResource(R.layout.spinner_item);
        categorySelect.setAdapter(categoryAdapter);

        categorySelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 saves "pipes" and position 1 saves "putty". Any other position falls
                // back to "pipes", so the saved category is always one of these two lowercase
                // values.
                switch (i) {
                    case 0:
                        userPref.setCategory("pipes");
                        break;
                    case 1:
                        userPref.setCategory("putty");
                        break;
                    default:
                        userPref.setCategory("pipes");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Restores the spinner from the saved category. A saved "all" has no entry of its own and
        // shows as Pipes. An unrecognised value leaves the spinner on its default position. A null
        // category skips this step.
        if (userPref.getCategory() != null) {
            if (userPref.getCategory().equalsIgnoreCase("all")) {
                categorySelect.setSelection(0);
            } else if (userPref.getCategory().equalsIgnoreCase("pipes")) {
                categorySelect.setSelection(0);
            } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
                categorySelect.setSelection(1);
            }
        }

        // The default date is today, in the same dd-MM-yyyy form the picker produces, so the first
        // request and later ones send the same date format.
        _date = getPresentDate();
        datePicker.setText(_date);

        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                int year, month, day;

                // Reopens the picker on the last picked date. Calendar months are 0-based, so the
                // stored 1-based selMonth is reduced by one. For example, a stored 3 reopens the
                // picker on month index 2.
                if (selYear != 0 && selMonth != 0 && selDay != 0) {
                    year = selYear;
                    month = selMonth - 1;
                    day = selDay;
                } else {
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // The picker reports a 0-based month, which is stored here as 1-based.
                        // Picking day 7 of month index 2 stores selMonth 3 and selDay 7.
                        selYear = year;
                        selMonth = month + 1;
                        selDay = day;

                        Calendar newDate = Calendar.getInstance();
                        // Converts the picked fields into the text form. Day 7 of month index 2
                        // formats as "07-03" followed by the four-digit year.
                        newDate.set(year, month, day);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                        String getSelDate = simpleDateFormat.format(newDate.getTime());
                        datePicker.setText(getSelDate);
                        // Clears the "Please select a Date!" error that the submit button may have
                        // set.
                        datePicker.setError(null);
                        _date = getSelDate;

                    }
                }, year, month, day);
                datePickerDialog.show();

            }
        });

        // associates don't get the role layout
        if (!dataBase.getEmpRole().equals("associate")) {
            roleLayout.setVisibility(View.VISIBLE);
        }

        filterBtn.setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.viewPws_submitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("ViewPws", "Pressed");

                // An mdo user always sends the request. For other roles, isNull skips validation.
                // Otherwise a non-empty date and a selected employee are both required, and the
                // first one missing gets an error on its field instead of a request.
                if (!dataBase.getEmpRole().equals("mdo")) {
                    if (!isNull) {
                        if (!TextUtils.isEmpty(_date) && _date != null) {
                            if (!TextUtils.isEmpty(empRole) && empRole != null) {
                                if (isNetworkAvailable()) {
                                    // Must be set before queuing, because onResponse only fills
                                    // the list when the status matches.
                                    _requestStatus = "secRequest";
                                    volleyConnRet("https://backend.example/api/android/v/1.0/workshops");
                                } else {
                                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                                }
                            } else {
                                roleVal.setError("Please select a Role!");
                            }
                        } else {
                            datePicker.setError("Please select a Date!");
                        }
                    } else {
                        if (isNetworkAvailable()) {
                            _requestStatus = "secRequest";
                            volleyConnRet("https://backend.example/api/android/v/1.0/workshops");
                        } else {
                            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                        }
                    }
                } else {
                    if (isNetworkAvailable()) {
                        _requestStatus = "secRequest";
                        volleyConnRet("https://backend.example/api/android/v/1.0/workshops");
                    } else {
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                    }
                }
            }
        });

        // Chooses the same dialog type that was created for this role above. Both branches map the
        // chosen employee into the preferences in the same way.
        if (dataBase.getEmpRole().equalsIgnoreCase("sales-head") ||
                dataBase.getEmpRole().equalsIgnoreCase("coo") ||
                dataBase.getEmpRole().equalsIgnoreCase("associate")) {
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is rebuilt and its listener replaced on every click, so only the
                    // latest listener receives done events.
                    filter_x.setFilterDialog(getActivity());

                    filter_x.SetOnItemClickListener(new FilterDialogX.doneListener() {
                        @Override
                        public void onDonePressed(View v) {
                            Log.e("ViewPWS_DonePressed", "Success");
                            _empName = filter_x.getEmpName();
                            _empId = filter_x.getEmpId();
                            _empRole = filter_x.getEmpRole();

                            // Clears all five id slots first, so that after the switch at most one
                            // slot holds an id. The request then filters on only the employee just
                            // chosen.
                            userPref.setAssociateId(null);
                            userPref.setMdoId(null);
                            userPref.setAsmId(null);
                            userPref.setStateheadId(null);
                            userPref.setRsmId(null);

                            // Maps the returned role name to its preference slot. An unlisted role
                            // leaves every slot cleared. A null or empty role instead sets isNull,
                            // which relaxes the submit checks.
                            if (_empRole != null && !TextUtils.isEmpty(_empRole)) {
                                switch (_empRole) {
                                    case "mdo":
                                        userPref.setMdoId(_empId);
                                        break;
                                    case "associate":
                                        userPref.setAssociateId(_empId);
                                        break;
                                    case "asm":
                                        userPref.setAsmId(_empId);
                                        break;
                                    case "rsm":
                                        userPref.setRsmId(_empId);
                                        break;
                                    case "statehead":
                                        userPref.setStateheadId(_empId);
                                        break;
                                }
                            } else {
                                isNull = true;
                            }

                            // Picks the label from the first non-empty slot in the order ASM, MDO,
                            // RSM, State Head, Associate. Because only one slot was filled above,
                            // this is the slot just chosen. empRole takes that id, and the name
                            // clears any earlier role error.
                            if (!userPref.getAsmId().isEmpty()) {
                                empRole = userPref.getAsmId();
                                _roleVal = "ASM";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getMdoId().isEmpty()) {
                                empRole = userPref.getMdoId();
                                _roleVal = "MDO";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getRsmId().isEmpty()) {
                                empRole = userPref.getRsmId();
                                _roleVal = "RSM";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getStateheadId().isEmpty()) {
                                empRole = userPref.getStateheadId();
                                _roleVal = "State Head";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getAssociateId().isEmpty()) {
                                empRole = userPref.getAssociateId();
                                _roleVal = "Associate";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else {
                                roleText.setText(getResources().getString(R.string.view_pws_role));
                            }


                        }

                        // Unlike onDonePressed, this path sends the request straight away. It
                        // first resets every location and date preference, so values from an
                        // earlier filter never carry over.
                        @Override
                        public void onStateDonePressed(View view) {
                            Log.e("VisitPlan_TAG", "State Select");
                            String stateId;
                            String cityId = null;
                            String fromDate = null;
                            String toDate = null;

                            userPref.setCityId(null);
                            userPref.setStateId(null);
                            userPref.setStateName(null);
                            userPref.setCityNames(null);
                            userPref.setFromDate(null);
                            userPref.setToDate(null);

                            // toDate is read only when fromDate is present. The range is stored
                            // only when both ends are non-empty, otherwise both stay null from the
                            // reset above.
                            if (filter_x.getFromDate() != null && !filter_x.getFromDate().isEmpty()) {
                                fromDate = filter_x.getFromDate();
                                toDate = filter_x.getToDate();
                            }

                            if (fromDate != null && !TextUtils.isEmpty(fromDate) &&
                                    toDate != null && !TextUtils.isEmpty(toDate)) {
                                userPref.setFromDate(fromDate);
                                userPref.setToDate(toDate);
                            }

                            // A null state id leaves both the state id and the state name null.
                            stateId = filter_x.getStateId();

                            if (stateId != null) {
                                userPref.setStateId(stateId);
                            } else {
                                userPref.setStateName(null);
                                userPref.setStateId(null);
                            }
                            // City ids and city names are each wrapped as a JSON array under a
                            // single key (cityIds_Val and cityNames_Val), and the resulting object
                            // string is stored. A JSONException stops this block partway, but the
                            // request below is still sent.
                            try {
                                if (filter_x.getCityId() != null) {
                                    JSONObject cityString = new JSONObject();
                                    cityString.put("cityIds_Val", new JSONArray(filter_x.getCityId()));
                                    cityId = cityString.toString();
                                    userPref.setCityId(cityId);

                                    JSONObject cityNameString = new JSONObject();
                                    cityNameString.put("cityNames_Val", new JSONArray(filter_x.getCityName()));
                                    String cityNames = cityNameString.toString();
                                    userPref.setCityNames(cityNames);
                                } else {
                                    userPref.setCityId(null);
                                    userPref.setCityNames(null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Fires immediately after the filter is confirmed, with the current
                            // date and category.
                            if (isNetworkAvailable()) {
                                _requestStatus = "secRequest";
                                volleyConnRet("https://backend.example/api/android/v/1.0/workshops");
                            } else {
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                            }
                        }
                    });
                }
            });
        } else {
            // For other roles, confirming the filter only updates the preferences and the label.
            // No request goes out until submit is pressed.
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filter.setFilterDialog(getActivity());

                    filter.SetOnItemClickListener(new FilterDialog.doneListener() {
                        @Override
                        public void onDonePressed(View v) {
                            _empName = filter.getEmpName();
                            _empId = filter.getEmpId();
                            _empRole = filter.getEmpRole();

                            userPref.setAssociateId(null);
                            userPref.setMdoId(null);
                            userPref.setAsmId(null);
                            userPref.setStateheadId(null);
                            userPref.setRsmId(null);

                            if (_empRole != null && !TextUtils.isEmpty(_empRole)) {
                                switch (_empRole) {
                                    case "mdo":
                                        userPref.setMdoId(_empId);
                                        break;
                                    case "associate":
                                        userPref.setAssociateId(_empId);
                                        break;
                                    case "asm":
                                        userPref.setAsmId(_empId);
                                        break;
                                    case "rsm":
                                        userPref.setRsmId(_empId);
                                        break;
                                    case "statehead":
                                        userPref.setStateheadId(_empId);
                                        break;
                                }
                            } else {
                                isNull = true;
                            }

                            if (!userPref.getAsmId().isEmpty()) {
                                empRole = userPref.getAsmId();
                                _roleVal = "ASM";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getMdoId().isEmpty()) {
                                empRole = userPref.getMdoId();
                                _roleVal = "MDO";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getRsmId().isEmpty()) {
                                empRole = userPref.getRsmId();
                                _roleVal = "RSM";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getStateheadId().isEmpty()) {
                                empRole = userPref.getStateheadId();
                                _roleVal = "State Head";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getAssociateId().isEmpty()) {
                                empRole = userPref.getAssociateId();
                                _roleVal = "Associate";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else {
                                roleText.setText(getResources().getString(R.string.view_pws_role));
                            }
                        }
                    });
                }
            });
        }

        // Initial load when the view is created, using today's date, the saved category and no
        // employee filter, since the ids were cleared above.
        if (isNetworkAvailable()) {
            _requestStatus = "secRequest";
            volleyConnRet("https://backend.example/api/android/v/1.0/workshops");
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }

        return rootView;
    }

    /**
     * Uses the device's default time zone and the same locale as the picked date.
     */
    public String getPresentDate() {
        // Returns today's date as dd-MM-yyyy, the same pattern onDateSet uses.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
        return sdf.format(calendar.getTime());

    }

    // Volley connection setup
    public void volleyConnRet(String url) {
        // The parameters are built at call time, so the request uses the date, category and ids
        // current at this moment. The request is tagged "ViewPws" in the application-wide queue,
        // and the progress dialog is shown after queuing.
        CustomRequest customRequest = new CustomRequest(Request.Method.GET, url, getParamsRet(),
                this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "ViewPws");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * api_token, workshop_date and category are always put, even when null. Each employee id is
     * added only when non-empty.
     */
    public Map<String, String> getParamsRet() {
        Map<String, String> params = new HashMap<>();
        // The token is read from DB on every call rather than cached in the fragment.
        params.put("api_token", dataBase.getApiToken());
        params.put("workshop_date", _date);
        params.put("category", userPref.getCategory());
        // Employee ids are added in the order asm, mdo, rsm, state head, associate. After a filter
        // choice, at most one of them is non-empty.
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

        if (!userPref.getAssociateId().isEmpty()) {
            params.put("associate_id", userPref.getAssociateId());
        }

        return params;
    }

    /**
     * Returns true only when there is an active network and it reports being connected. No
     * network, for example in airplane mode, gives false. Every request path in this class checks
     * it before calling volleyConnRet.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The progress dialog is dismissed first, so it never stays up after a failure. The whole body
     * is inside a catch, because getResources throws if the fragment is no longer attached.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (error != null) {
                // In Volley, NoConnectionError is a subclass of NetworkError, so it is excluded
                // here to reach its own branch below. Network, server and auth errors are only
                // logged. No-connection, timeout and any other error show the status dialog.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("ViewPws_Frag_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("ViewPws_Frag_Err", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("ViewPws_Frag_Err", getResources().getString(R.string.auth_error));
                } else if (error instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            } else {
                Log.e("ViewPws_Frag_Err", getResources().getString(R.string.no_network_connection));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSessionError(String type) {

    }

    /**
     * Dismisses the progress dialog before anything else. It then stops if the fragment is
     * detached, because the code below needs getActivity and the resources.
     */
    @Override
    public void onResponse(final Object response, final PARSER_TYPE parserType) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        if (getActivity() == null) {
            return;
        }
        String status;
        Log.e("Login_TAG", String.valueOf(response));

        if (response != null) {
            // Only String responses are parsed. For any other response type the dialog is closed
            // and nothing else happens.
            if (response instanceof String) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(response));
                    status = jsonObject.optString("status");

                    // A "success" status needs a "data" object. getJSONObject throws when it is
                    // missing, and the catch below takes that case.
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String username;
                        if (_requestStatus.equals("secRequest")) {
                            // Both lists are cleared before filling, so each response replaces the
                            // list instead of adding to it.
                            retName.clear();
                            plumbersCount.clear();

                            JSONArray myWorkshopsJsonArray = data.optJSONArray("workshops");

                            for (int i = 0; i < myWorkshopsJsonArray.length(); i++) {
                                JSONObject visitingWorkshopsObject = myWorkshopsJsonArray.getJSONObject(i);

                                // The firm name and plumber count become "N/A" when they are
                                // missing or JSON null. They are always appended as a pair, which
                                // keeps the two lists the same length.
                                username = optString(visitingWorkshopsObject, "firm_name");
                                retName.add(username);

                                String plumCount = optString(visitingWorkshopsObject, "plumbers_count");
                                plumbersCount.add(plumCount);
                            }

                            // An empty result hides the list. Otherwise a new adapter is built
                            // from getData on every successful response.
                            if (getData().size() == 0) {
                                mRecyclerView.setVisibility(View.GONE);
                            } else {
                                mRecyclerView.setVisibility(View.VISIBLE);
                                mAdapter = new ViewPwsAdapter(getActivity().getApplicationContext(), getData());
                                mRecyclerView.setAdapter(mAdapter);
                            }
                        }
                    } else if (status.equalsIgnoreCase("fail")) {
                        // Reads error.messages when present and keeps the last entry that is a
                        // String. For example, ["a", 5, "b"] shows "b". With no error object or no
                        // string entry, errMsg stays null and the dialog shows no text.
                        JSONArray errorArray = jsonObject.optJSONObject("error") != null ? jsonObject.optJSONObject("error").optJSONArray("messages") : null;
                        String errMsg = null;
                        for (int i = 0; errorArray != null && i < errorArray.length(); i++) {
                            Object value = errorArray.get(i);
                            if (value instanceof String) {
                                String myString = String.valueOf(value);
                                errMsg = myString;
                            }
                        }
                        setStatusDialog(false, errMsg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pairs the two lists by index into ViewPwsInfo items. The firm name goes into cDate and the
     * count into plumCount, so retName must not be longer than plumbersCount.
     */
    public ArrayList<ViewPwsInfo> getData() {
        ArrayList<ViewPwsInfo> data = new ArrayList<>();
        ViewPwsInfo current;

        for (int i = 0; i < retName.size(); i++) {
            current = new ViewPwsInfo();
            current.cDate = retName.get(i);
            current.plumCount = plumbersCount.get(i);
            data.add(current);
        }
        return data;
    }

    /**
     * JSONObject.isNull is true both for an absent key and for JSON null, and either gives "N/A".
     * Other values come back as strings, so a number 12 gives "12".
     */
    private String optString(JSONObject jsonObject, String name) {
        String val = jsonObject.isNull(name) ? "N/A" : jsonObject.optString(name);
        return val;
    }

    /**
     * Builds a new dialog on every call. Its local variable hides the progress dialog field.
     * status only chooses the icon, and the message is shown the same way in both cases. Every
     * call in this class passes false, so it always shows the no-data icon. The OK button closes
     * it.
     */
    public void setStatusDialog(boolean status, String msg) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView dImg = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView dTitle = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button dBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (status) {
            dImg.setImageResource(R.drawable.ic_success_icon);
            dTitle.setText(msg);
        } else {
            dImg.setImageResource(R.drawable.ic_nodata);
            dTitle.setText(msg);
        }

        dBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
