/*
 * Loads one day's customer visits from a web service and lets the user browse them by category.
 * volleyConn sends a GET built by getParams. onResponse parses the JSON into four lists:
 * distributors, retailers, b2b projects and trade projects. getDataDis and its siblings turn
 * whichever list the spinner selects into SalesPlanInfo rows for VisitsAdapter. The filter dialogs
 * write the chosen employee's ID and location choices into AppPreferences, and getParams reads
 * those IDs back, so a filter must write them before the next request is queued. _requestType must
 * be set before each request because it decides how the reply is parsed, and _selVal keeps the
 * chosen category across refreshes and resumes.
 */
package com.zennodor.hil.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.widget.AutoCompleteTextView;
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
import com.zennodor.hil.ViewVisitsActivity;
import com.zennodor.hil.adapters.VisitsAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.SalesPlanInfo;
import com.zennodor.hil.models.VisitsDistInfo;
import com.zennodor.hil.models.VisitsMDInfo;
import com.zennodor.hil.models.VisitsMdoInfo;
import com.zennodor.hil.models.VisitsOthersInfo;
import com.zennodor.hil.models.VisitsRetailerInfo;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.FilterDialog;
import com.zennodor.hil.util.FilterDialogX;
import com.zennodor.hil.util.PARSER_TYPE;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the Volley error listener and the app's VolleyHandler, so one instance receives the
 * success and failure callbacks of every request it queues. Results go straight into this
 * fragment's lists and views, which is why onResponse checks getActivity before touching them.
 */
public class ViewVisitsFragment extends Fragment implements Response.ErrorListener
        , VolleyHandler<Object> {
    TextView datePicker;
    /**
     * selYear, selMonth and selDay stay 0 until the user picks a date, and the picker treats any
     * zero as "no pick yet". selMonth is stored 1-based, so January is 1, unlike Calendar's
     * 0-based months.
     */
    private int selYear = 0;
    private int selMonth = 0;
    private int selDay = 0;
    /**
     * _date holds the chosen day as dd-MM-yyyy text. It starts as today, is sent as visit_date,
     * and is passed to the detail screen when a row is tapped.
     */
    String _date;
    private RecyclerView mRecyclerView;
    private VisitsAdapter mAdapter;
    /**
     * mdoList is filled only by responses of the _mdoslist kind, and its names feed the MDO
     * auto-complete box.
     */
    private ArrayList<VisitsMdoInfo> mdoList = new ArrayList<>();
    /**
     * One list per response category, cleared and refilled by a successful first-request response.
     * RecyclerView positions index straight into these lists, so their order must match the rows
     * built by the getData methods.
     */
    private ArrayList<VisitsRetailerInfo> retailersList = new ArrayList<>();
    private ArrayList<VisitsDistInfo> distributorsList = new ArrayList<>();
    private ArrayList<VisitsMDInfo> mdList = new ArrayList<>();
    private ArrayList<VisitsOthersInfo> othersList = new ArrayList<>();
    /**
     * The insertion order of the spinner labels fixes the positions used in onItemSelected and
     * setSpinnerValue.
     */
    private List<String> _roles = new ArrayList<>();
    /**
     * _requestType picks the parsing branch in onResponse. _roleVal holds either a display label
     * set by a filter (ASM, MDO and so on) or the category key for positions 2 and 3. _roleName
     * holds the category key for positions 0 and 1. empRole receives the selected employee's ID,
     * not a role name.
     */
    private String _requestType, _roleVal = "Role", _roleName, empRole = null;
    private Spinner _roleSelect;
    private ProgressDialog dialog;
    private FloatingActionButton filterBtn;
    private DB dataBase;
    /**
     * Set to true when a filter is confirmed without an employee role, after which the submit
     * button skips its date check.
     */
    private boolean isNull = false;
    private AutoCompleteTextView mdoFilter;
    private TextView roleText, roleVal;

    /**
     * The spinner position last chosen; onResume and onResponse restore it so that a refresh or a
     * return from the detail screen keeps the same category.
     */
    int  _selVal = 0;
    private String _empId, _empName, _empRole;

    private AppPreferences userPref;

    /**
     * onCreateView creates only one of these two, chosen by the logged-in role; the other stays
     * null, and the filter button is wired to the one that exists.
     */
    public FilterDialog filter;
    public FilterDialogX filter_x;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_view_visits, container, false);

        userPref = new AppPreferences(getActivity());

        // The five employee-ID preferences are cleared first so the initial request, whose
        // parameters getParams reads from these preferences, is not narrowed by an employee chosen
        // on an earlier visit to this screen.
        userPref.setAssociateId(null);
        userPref.setMdoId(null);
        userPref.setAsmId(null);
        userPref.setStateheadId(null);
        userPref.setRsmId(null);

        // This one progress dialog is reused for every request: volleyConn shows it, and both
        // response callbacks dismiss it if it is still showing.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        dataBase = new DB(getActivity());

        // Sales head, COO and associates use the extended filter dialog
        if (dataBase.getEmpRole().equalsIgnoreCase("sales-head") || dataBase.getEmpRole().equalsIgnoreCase("coo") || dataBase.getEmpRole().equalsIgnoreCase("associate")) {
            filter_x = new FilterDialogX(getActivity(), "View Visits");
        } else {
            filter = new FilterDialog(getActivity());
        }

        filterBtn = (FloatingActionButton) view.findViewById(R.id.viewVisits_filterBtn);
        _roleSelect = (Spinner) view.findViewById(R.id.salesPlanning_roleSelect);
        datePicker = (TextView) view.findViewById(R.id.salesPlanning_selectDate);
        mdoFilter = (AutoCompleteTextView) view.findViewById(R.id.salesPlanning_mdoFilter);
        roleText = (TextView) view.findViewById(R.id.viewVisits_roleText);
        roleVal = (TextView) view.findViewById(R.id.viewVisits_roleVal);

        RelativeLayout roleLay = (RelativeLayout) view.findViewById(R.id.viewVisits_roleLayout);
        // The employee label row, whose roleText and roleVal show the employee picked through a
        // filter, is made visible for every role other than associate.
        if (!dataBase.getEmpRole().equals("associate")) {
            roleLay.setVisibility(View.VISIBLE);
        }
        filterBtn.setVisibility(View.VISIBLE);


        // Spinner positions follow this insertion order: 0 is Distributors/WS and 1 is Retailers.
        _roles.add("Distributors/WS");
        _roles.add("Retailers");
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Defaults the date to today, so the first request and the submit button have a value even
        // if the picker is never opened.
        _date = getPresentDate();
        datePicker.setText(_date);
        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                int mYear, mMonth, mDay;
                // Any zero field means no earlier pick, so the dialog opens on today. Otherwise it
                // reopens on the last pick, converting the stored 1-based month back to Calendar's
                // 0-based month, so a stored 3 becomes 2.
                if (selYear == 0 || selMonth == 0 || selDay == 0) {
                    mYear = cal.get(Calendar.YEAR);
                    mMonth = cal.get(Calendar.MONTH);
                    mDay = cal.get(Calendar.DAY_OF_MONTH);
                } else {
                    mYear = selYear;
                    mMonth = selMonth - 1;
                    mDay = selDay;
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // A pick of the third month and fifth day arrives as monthOfYear 2 and
                        // dayOfMonth 5, is stored as selMonth 3, and is formatted as 05-03
                        // followed by the chosen year. Only the text and _date change here; no
                        // request is sent until the submit button is pressed.
                        selYear = year;
                        selMonth = monthOfYear + 1;
                        selDay = dayOfMonth;

                        java.util.Calendar newDate = java.util.Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                        String selDate = dateFormatter.format(newDate.getTime());
                        datePicker.setText(selDate);
                        _date = selDate;
                    }
                }, mYear, mMonth, mDay);

                datePickerDialog.show();
            }
        });

        // The first load fires at once for today's date. Without a network, a status dialog is
        // shown instead and the lists stay empty.
        if (isNetworkAvailable()) {
            _requestType = "_firstRequest";
            volleyConn();
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }

        // R.id.spinner_title names the TextView inside spinner_item that receives each label.
        ArrayAdapter adapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spinner_item, R.id.spinner_title, _roles);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        _roleSelect.setAdapter(adapter);

        _roleSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each position rebuilds the adapter from the matching list and hides the
                // RecyclerView when that list is empty, so rows from another category never stay
                // on screen. setSpinnerValue repeats this switch case for case, so a change to one
                // must be mirrored in the other.
                switch (position) {
                    case 0:
                        _roleName = "distributor";
                        _selVal = 0;
                        if (getDataDis().size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            // A new adapter is built on every selection rather than updating the
                            // old one, so the click listener must be attached again each time.
                            mAdapter = new VisitsAdapter(getActivity().getApplicationContext(), getDataDis());
                            mRecyclerView.setAdapter(mAdapter);
                            mAdapter.SetOnItemClickListener(new VisitsAdapter.OnItemClickListener() {
                                @Override
                                public void OnItemClick(View view, int position) {
                                    // Position indexes distributorsList directly, which works
                                    // because getDataDis keeps the same order. _date is read at
                                    // tap time, so the detail screen gets the date currently in
                                    // the picker.
                                    Intent i = new Intent(getActivity().getApplicationContext(), ViewVisitsActivity.class);
                                    i.putExtra("firm_name", distributorsList.get(position).dName);
                                    i.putExtra("firm_id", distributorsList.get(position).dId);
                                    i.putExtra("selected_date", _date);
                                    i.putExtra("roleVal", _roleName);
                                    startActivity(i);
                                }
                            });
                        }
                        break;
                    case 1:
                        _roleName = "retailer";
                        _selVal = 1;
                        if (getDataRet().size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mAdapter = new VisitsAdapter(getActivity().getApplicationContext(), getDataRet());
                            mRecyclerView.setAdapter(mAdapter);
                            mAdapter.SetOnItemClickListener(new VisitsAdapter.OnItemClickListener() {
                                @Override
                                public void OnItemClick(View view, int position) {
                                    Intent i = new Intent(getActivity().getApplicationContext(), ViewVisitsActivity.class);
                                    i.putExtra("firm_name", retailersList.get(position).rName);
                                    i.putExtra("firm_id", retailersList.get(position).rId);
                                    i.putExtra("selected_date", _date);
                                    i.putExtra("roleVal", _roleName);
                                    startActivity(i);
                                }
                            });
                        }
                        break;
                    case 2:
                        // Positions 2 and 3 write their category key into _roleVal instead of
                        // _roleName, and pass _roleVal as the roleVal extra.
                        _roleVal = "b2b_projects";
                        _selVal = 2;
                        if (getDataMD().size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mAdapter = new VisitsAdapter(getActivity().getApplicationContext(), getDataMD());
                            mRecyclerView.setAdapter(mAdapter);
                            mAdapter.SetOnItemClickListener(new VisitsAdapter.OnItemClickListener() {
                                @Override
                                public void OnItemClick(View view, int position) {
                                    Intent i = new Intent(getActivity().getApplicationContext(), ViewVisitsActivity.class);
                                    i.putExtra("firm_name", mdList.get(position).mdName);
                                    i.putExtra("firm_id", mdList.get(position).mdId);
                                    i.putExtra("selected_date", _date);
                                    i.putExtra("roleVal", _roleVal);
                                    startActivity(i);
                                }
                            });
                        }
                        break;
                    case 3:
                        _roleVal = "trade_projects";
                        _selVal = 3;
                        if (getDataOthers().size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mAdapter = new VisitsAdapter(getActivity().getApplicationContext(), getDataOthers());
                            mRecyclerView.setAdapter(mAdapter);
                            mAdapter.SetOnItemClickListener(new VisitsAdapter.OnItemClickListener() {
                                @Override
                                public void OnItemClick(View view, int position) {
                                    Intent i = new Intent(getActivity().getApplicationContext(), ViewVisitsActivity.class);
                                    i.putExtra("firm_name", othersList.get(position).oName);
                                    i.putExtra("firm_id", othersList.get(position).oId);
                                    i.putExtra("selected_date", _date);
                                    i.putExtra("roleVal", _roleVal);
                                    startActivity(i);
                                }
                            });
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The extended dialog reports two kinds of confirmation: an employee choice through
        // onDonePressed, and a state, city and date-range choice through onStateDonePressed.
        if (dataBase.getEmpRole().equalsIgnoreCase("sales-head") || dataBase.getEmpRole().equalsIgnoreCase("coo") || dataBase.getEmpRole().equalsIgnoreCase("associate")) {
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The done listener is registered again on every button click, right after
                    // setFilterDialog is called with the current activity.
                    filter_x.setFilterDialog(getActivity());
                    filter_x.SetOnItemClickListener(new FilterDialogX.doneListener() {
                        @Override
                        public void onDonePressed(View view) {
                            Log.e("ViewVisits_DonePressed", "Success");
                            _empName = filter_x.getEmpName();
                            _empId = filter_x.getEmpId();
                            _empRole = filter_x.getEmpRole();

                            // All five IDs are cleared before the confirmed one is stored, so
                            // after this block at most one of them is set here, and getParams
                            // sends at most one employee ID key.
                            userPref.setAssociateId(null);
                            userPref.setMdoId(null);
                            userPref.setAsmId(null);
                            userPref.setStateheadId(null);
                            userPref.setRsmId(null);

                            // A role string that matches no case leaves every ID cleared and falls
                            // through to the placeholder labels below. A null or empty role sets
                            // isNull instead.
                            if (_empRole != null && !TextUtils.isEmpty(_empRole)) {

                                switch (_empRole) {
                                    case "associate":
                                        userPref.setAssociateId(_empId);
                                        break;
                                    case "mdo":
                                        userPref.setMdoId(_empId);
                                        break;
                                    case "rsm":
                                        userPref.setRsmId(_empId);
                                        break;
                                    case "asm":
                                        userPref.setAsmId(_empId);
                                        break;
                                    case "statehead":
                                        userPref.setStateheadId(_empId);
                                        break;
                                }
                            }else{
                                isNull = true;
                            }


                            // Checks run in the order ASM, MDO, RSM, State Head, Associate; with
                            // only one ID set, the chain just finds it and shows its label beside
                            // the employee's name. For example, role "rsm" stores only the RSM ID,
                            // the first two checks fail, and roleText becomes RSM. No request is
                            // sent here; the list refreshes on submit.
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
                            }else {
                                roleText.setText(getResources().getString(R.string.view_visits_role));
                                roleVal.setText(getResources().getString(R.string.view_visits_select_role));

                            }
                        }

                        @Override
                        public void onStateDonePressed(View view) {
                            Log.e("VisitPlan_TAG", "State Select");
                            // Every location and date preference is cleared first, so a field left
                            // empty in this dialog also drops any earlier value.
                            userPref.setCityId(null);
                            userPref.setStateId(null);
                            userPref.setStateName(null);
                            userPref.setCityNames(null);

                            userPref.setFromDate(null);
                            userPref.setToDate(null);

                            String cities = null, citiesNames = null;
                            String fromDate = null, toDate = null;


                            // The range is stored only when both ends are non-empty. A from-date
                            // without a to-date leaves both preferences cleared from above.
                            if (filter_x.getFromDate() != null && !filter_x.getFromDate().isEmpty()) {

                                fromDate = filter_x.getFromDate();
                                toDate = filter_x.getToDate();
                            }


                            if (fromDate != null && !TextUtils.isEmpty(fromDate)) {
                                if (toDate != null && !TextUtils.isEmpty(toDate)) {
                                    userPref.setFromDate(fromDate);
                                    userPref.setToDate(toDate);
                                }
                            }


                            String stateVal = filter_x.getStateId();

                            // A non-null state ID is stored, while the state name stays cleared
                            // from above. A null state clears both.
                            if (stateVal != null) {
                                userPref.setStateId(stateVal);
                            } else {
                                userPref.setStateName(null);
                                userPref.setStateId(null);
                            }


                            try {
                                JSONObject jsonObject = null;
                                // City IDs and city names are each stored as the text of a JSON
                                // object holding one array, under cityIds_Val and cityNames_Val.
                                // IDs are written before names, so if a JSONException is raised
                                // while the names are built, the IDs stay stored and the names
                                // stay cleared.
                                if (filter_x.getCityId() != null) {
                                    jsonObject = new JSONObject();
                                    jsonObject.put("cityIds_Val", new JSONArray(filter_x.getCityId()));
                                    cities = jsonObject.toString();
                                    userPref.setCityId(cities);

                                    jsonObject = new JSONObject();
                                    jsonObject.put("cityNames_Val", new JSONArray(filter_x.getCityName()));
                                    citiesNames = jsonObject.toString();
                                    userPref.setCityNames(citiesNames);

                                } else {
                                    userPref.setCityId(null);
                                    userPref.setCityNames(null);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Unlike the employee choice, confirming a location or date filter
                            // refreshes the list at once.
                            if (isNetworkAvailable()) {
                                _requestType = "_firstRequest";
                                volleyConn();
                            } else {
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                            }

                        }
                    });
                }
            });
        } else {
            // The standard dialog for the remaining roles handles the employee choice just as the
            // extended dialog does, but has no location callback.
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
            filter.setFilterDialog(getActivity());
            filter.SetOnItemClickListener(new FilterDialog.doneListener() {
                @Override
                public void onDonePressed(View view) {

                    _empName = filter.getEmpName();
                    _empId = filter.getEmpId();
                    _empRole = filter.getEmpRole();

                    // Same single-ID rule as above: every ID is reset, then only the confirmed
                    // role's ID is stored.
                    userPref.setAssociateId(null);
                    userPref.setMdoId(null);
                    userPref.setAsmId(null);
                    userPref.setStateheadId(null);
                    userPref.setRsmId(null);

                    if (_empRole != null && !TextUtils.isEmpty(_empRole)) {

                        switch (_empRole) {
                            case "associate":
                                userPref.setAssociateId(_empId);
                                break;
                            case "mdo":
                                userPref.setMdoId(_empId);
                                break;
                            case "rsm":
                                userPref.setRsmId(_empId);
                                break;
                            case "asm":
                                userPref.setAsmId(_empId);
                                break;
                            case "statehead":
                                userPref.setStateheadId(_empId);
                                break;
                        }
                    }else{
                        isNull = true;
                    }


                    // Same precedence as in the extended dialog: ASM, MDO, RSM, State Head, then
                    // Associate.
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
                    }
                    else{
                        roleText.setText(getResources().getString(R.string.view_visits_role));
                        roleVal.setText(getResources().getString(R.string.view_visits_select_role));

                    }

                }
            });
                }
            });
        }


        // Submit sends a fresh first request for the current _date and whatever employee ID the
        // preferences now hold.
        view.findViewById(R.id.ViewVisits_submitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("ViewVisits","Pressed");
                // While isNull is false, an empty _date shows an error on the date field instead
                // of sending. Once a filter has been confirmed without a role, the request goes
                // out without the date check.
                if(!isNull) {
                    if (TextUtils.isEmpty(_date) || _date == null) {
                        datePicker.setError("Please select a Date!");
                    } else {

                        if (isNetworkAvailable()) {
                            _requestType = "_firstRequest";
                            volleyConn();
                        } else {
                            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                        }
                    }
                }else{

                    if (isNetworkAvailable()) {
                        _requestType = "_firstRequest";
                        volleyConn();
                    } else {
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                    }

                }

            }
        });

        return view;
    }

    /**
     * Formats the device's current date with the same dd-MM-yyyy pattern the picker uses, so
     * visit_date has one format whichever source set it.
     */
    public String getPresentDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
        return sdf.format(calendar.getTime());
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }


    /**
     * Maps each distributor to one SalesPlanInfo row in the same order, so adapter position i
     * matches distributorsList index i. A true dStatus gives the ok_circle drawable ID; false
     * gives 0 instead of a drawable. A new list is built on every call, and an empty source gives
     * an empty list, which callers use to hide the RecyclerView.
     */
    public ArrayList<SalesPlanInfo> getDataDis() {
        ArrayList<SalesPlanInfo> recyclerData = new ArrayList<>();
        for (int i = 0; i < distributorsList.size(); i++) {
            SalesPlanInfo models = new SalesPlanInfo();
            models.ChannelPartners = distributorsList.get(i).dName;
            models.ActivityPlanned = distributorsList.get(i).dPlanned;
            if (distributorsList.get(i).dStatus) {
                models.Status = R.drawable.ok_circle;
            } else {
                models.Status = 0;
            }

            recyclerData.add(models);
        }
        return recyclerData;
    }

    /**
     * Same mapping for retailers. Order is kept, so row positions index retailersList in the
     * retailer click handlers.
     */
    public ArrayList<SalesPlanInfo> getDataRet() {
        ArrayList<SalesPlanInfo> recyclerData = new ArrayList<>();
        for (int i = 0; i < retailersList.size(); i++) {
            SalesPlanInfo models = new SalesPlanInfo();
            models.ChannelPartners = retailersList.get(i).rName;
            models.ActivityPlanned = retailersList.get(i).rPlanned;
            if (retailersList.get(i).rStatus) {
                models.Status = R.drawable.ok_circle;
            } else {
                models.Status = 0;
            }

            recyclerData.add(models);
        }
        return recyclerData;
    }

    /**
     * Same mapping for the b2b project list, with mdStatus choosing between the ok_circle drawable
     * ID and 0.
     */
    public ArrayList<SalesPlanInfo> getDataMD() {
        ArrayList<SalesPlanInfo> recyclerData = new ArrayList<>();
        for (int i = 0; i < mdList.size(); i++) {
            SalesPlanInfo models = new SalesPlanInfo();
            models.ChannelPartners = mdList.get(i).mdName;
            models.ActivityPlanned = mdList.get(i).mdPlanned;
            if (mdList.get(i).mdStatus) {
                models.Status = R.drawable.ok_circle;
            } else {
                models.Status = 0;
            }

            recyclerData.add(models);
        }
        return recyclerData;
    }

    /**
     * Same mapping for the trade project list, with oStatus choosing between the ok_circle
     * drawable ID and 0.
     */
    public ArrayList<SalesPlanInfo> getDataOthers() {
        ArrayList<SalesPlanInfo> recyclerData = new ArrayList<>();
        for (int i = 0; i < othersList.size(); i++) {
            SalesPlanInfo models = new SalesPlanInfo();
            models.ChannelPartners = othersList.get(i).oName;
            models.ActivityPlanned = othersList.get(i).oPlanned;
            if (othersList.get(i).oStatus) {
                models.Status = R.drawable.ok_circle;
            } else {
                models.Status = 0;
            }

            recyclerData.add(models);
        }
        return recyclerData;
    }


    /**
     * Queues a GET request built from getParams, with this fragment as both success and error
     * handler, then shows the progress dialog. Parameters are read at call time, so _date, the
     * employee-ID preferences and _requestType must be set before calling.
     */
    public void volleyConn() {
        CustomRequest request = new CustomRequest(Request.Method.GET, "https://visits.example/api/android/v/1.0/visits",
                getParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(request, "ViewVisits");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Builds the query map from api_token (from the local database), visit_date (from _date) and
     * category (from preferences), plus each employee ID whose getter returns a non-empty string.
     * For example, after an MDO is picked, only mdo_id joins the three fixed keys, giving four
     * entries.
     */
    public Map<String, String> getParams() {

        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        params.put("visit_date", _date);
        params.put("category", userPref.getCategory());

        // Employee IDs go out only when non-empty.
        if(!userPref.getAsmId().isEmpty())
        {
            params.put("asm_id",userPref.getAsmId());
            Log.e("asm_id",String.valueOf(userPref.getAsmId()));
        }

        if(!userPref.getMdoId().isEmpty())
        {
            params.put("mdo_id",userPref.getMdoId());
            Log.e("mdo_id",String.valueOf(userPref.getMdoId()));
        }

        if(!userPref.getRsmId().isEmpty())
        {
            params.put("rsm_id",userPref.getRsmId());
            Log.e("rsm_id",String.valueOf(userPref.getRsmId()));
        }

        if(!userPref.getStateheadId().isEmpty())
        {
            params.put("state_head_id",userPref.getStateheadId());
            Log.e("state_head_id",String.valueOf(userPref.getStateheadId()));
        }

        if(!userPref.getAssociateId().isEmpty())
        {
            params.put("associate_id",userPref.getAssociateId());
        }

        return params;
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then gives null,
     * or when it is not connected. It goes through getActivity, so the fragment must be attached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Dismisses the progress dialog first, so it does not stay up after a failure. Any exception
     * raised below, such as getResources on a detached fragment, is caught and printed.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (error != null) {
                // NoConnectionError is a subclass of Volley's NetworkError, so it is excluded here
                // to reach the later branch that shows the no-network dialog. Server and auth
                // failures are only logged; timeouts get their own message; anything else,
                // including a null error, is reported as no connection.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("ViewVisits_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("ViewVisits_Err", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("ViewVisits_Err", getResources().getString(R.string.auth_error));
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


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog before anything else, so it closes even when the fragment has
     * gone.
     */
    @Override
    public void onResponse(Object responseObject, PARSER_TYPE parserType) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Stops when detached, because the steps below need getActivity for adapters and intents.
        if (getActivity() == null) {
            return;
        }

        try {
            // Resets the spinner to the first category before parsing; the saved _selVal is
            // restored after the lists are refilled.
            _roleSelect.setSelection(0);
        } catch (Exception e) {
            e.printStackTrace();
        }


            String status = null;

            Log.e("Login_TAG", String.valueOf(responseObject));

            // Only String responses are parsed. Status success fills the lists and status fail
            // shows the server's message; any other status, or a non-string object, is only
            // logged.
            if (responseObject != null) {
                if (responseObject instanceof String) {
                    try {
                        JSONObject jObj = new JSONObject(String.valueOf(responseObject));
                        status = jObj.optString("status");

                        if (status.equalsIgnoreCase("success")) {
                            distributorsList.clear();
                            // getJSONObject throws when data is missing, which lands in the
                            // JSONException catch with distributorsList already cleared.
                            JSONObject dataObj = jObj.getJSONObject("data");

                            // _firstRequest rebuilds all four category lists. Each array is
                            // optional, so a missing key leaves that list empty.
                            if (_requestType.equals("_firstRequest")) {
                                JSONArray distributorsArr = dataObj.optJSONArray("distributors");
                                if (distributorsArr != null) {
                                    for (int i = 0; i < distributorsArr.length(); i++) {
                                        VisitsDistInfo models = new VisitsDistInfo();
                                        JSONObject obj = distributorsArr.getJSONObject(i);
                                        // Missing or null fields become N/A through optString, and
                                        // as_per_plan defaults to false when it is absent.
                                        models.dName = optString(obj, "name");
                                        models.dId = optString(obj, "customer_id");
                                        models.dPlanned = optString(obj, "activity");
                                        models.dStatus = obj.optBoolean("as_per_plan");

                                        distributorsList.add(models);
                                    }
                                }

                                // Sorted by name ignoring case, so "beta" and "Alpha" end up as
                                // Alpha then beta. Names are never null, because optString turns
                                // nulls into N/A.
                                Collections.sort(distributorsList, new Comparator<VisitsDistInfo>() {
                                    public int compare(VisitsDistInfo v1, VisitsDistInfo v2) {
                                        return v1.dName.compareToIgnoreCase(v2.dName);
                                    }
                                });


                                // Retailers are cleared and rebuilt the same way, then sorted by
                                // name. The b2b and trade project lists below keep the server's
                                // order.
                                retailersList.clear();
                                JSONArray retailersArr = dataObj.optJSONArray("retailers");
                                if (retailersArr != null) {
                                    for (int i = 0; i < retailersArr.length(); i++) {
                                        VisitsRetailerInfo models = new VisitsRetailerInfo();
                                        JSONObject obj = retailersArr.getJSONObject(i);
                                        models.rName = optString(obj, "name");
                                        models.rId = optString(obj, "customer_id");
                                        models.rPlanned = optString(obj, "activity");
                                        models.rStatus = obj.optBoolean("as_per_plan");

                                        retailersList.add(models);
                                    }
                                }

                                Collections.sort(retailersList, new Comparator<VisitsRetailerInfo>() {
                                    public int compare(VisitsRetailerInfo v1, VisitsRetailerInfo v2) {
                                        return v1.rName.compareToIgnoreCase(v2.rName);
                                    }
                                });


                                mdList.clear();
                                JSONArray mdArr = dataObj.optJSONArray("b2b_projects");
                                if (mdArr != null) {
                                    for (int i = 0; i < mdArr.length(); i++) {
                                        VisitsMDInfo models = new VisitsMDInfo();
                                        JSONObject obj = mdArr.getJSONObject(i);
                                        models.mdName = optString(obj, "name");
                                        models.mdId = optString(obj, "customer_id");
                                        models.mdPlanned = optString(obj, "activity");
                                        models.mdStatus = obj.optBoolean("as_per_plan");

                                        mdList.add(models);
                                    }
                                }

                                othersList.clear();
                                JSONArray othersArr = dataObj.optJSONArray("trade_projects");
                                if (othersArr != null) {
                                    for (int i = 0; i < othersArr.length(); i++) {
                                        VisitsOthersInfo models = new VisitsOthersInfo();
                                        JSONObject obj = othersArr.getJSONObject(i);
                                        models.oName = optString(obj, "name");
                                        models.oId = optString(obj, "customer_id");
                                        models.oPlanned = optString(obj, "activity");
                                        models.oStatus = obj.optBoolean("as_per_plan");

                                        othersList.add(models);
                                    }
                                }


                                // Draws the distributor category directly, then restores the saved
                                // tab. setSelection does not call onItemSelected when the position
                                // is unchanged, so setSpinnerValue redraws the current category
                                // explicitly.
                                if (getDataDis().size() == 0) {
                                    mRecyclerView.setVisibility(View.GONE);
                                } else {
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    mAdapter = new VisitsAdapter(getActivity().getApplicationContext(), getDataDis());
                                    mRecyclerView.setAdapter(mAdapter);
                                    mAdapter.SetOnItemClickListener(new VisitsAdapter.OnItemClickListener() {
                                        @Override
                                        public void OnItemClick(View view, int position) {

                                            Intent i = new Intent(getActivity().getApplicationContext(), ViewVisitsActivity.class);
                                            i.putExtra("firm_name", distributorsList.get(position).dName);
                                            i.putExtra("firm_id", distributorsList.get(position).dId);
                                            i.putExtra("selected_date", _date);
                                            i.putExtra("roleVal", _roleName);
                                            startActivity(i);
                                        }
                                    });
                                }

                                _roleSelect.setVisibility(View.VISIBLE);
                                _roleSelect.setSelection(_selVal);
                                setSpinnerValue();
                            } else if (_requestType.equals("_mdoslist")) {
                                mdoList.clear();
                                JSONArray mdosArr = dataObj.getJSONArray("mdos");
                                for (int i = 0; i < mdosArr.length(); i++) {
                                    VisitsMdoInfo models = new VisitsMdoInfo();
                                    JSONObject obj = mdosArr.getJSONObject(i);
                                    models.dID = obj.getString("id");
                                    models.dName = obj.getString("name");

                                    mdoList.add(models);
                                }

                                List<String> mdoNames = new ArrayList<>();
                                for (int i = 0; i < mdoList.size(); i++) {
                                    mdoNames.add(mdoList.get(i).dName);
                                }

                                ArrayAdapter adapter2 = new ArrayAdapter(getActivity(), R.layout.spinner_item, R.id.spinner_title, mdoNames);
                                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_item);
                                mdoFilter.setAdapter(adapter2);
                            }
                        } else if (status.equalsIgnoreCase("fail")) {
                            // Uses error.messages when present and keeps the last string entry.
                            // With no messages, or no string entries, the message stays null and
                            // the dialog shows no text.
                            JSONArray messages = jObj.optJSONObject("error") != null ? jObj.optJSONObject("error").optJSONArray("messages") : null;

                            String message = null;
                            Object err;
                            for (int i = 0; messages != null && i < messages.length(); i++) {
                                err = messages.get(i);
                                if (err instanceof String) {
                                    message = String.valueOf(err);
                                }
                            }

                            setStatusDialog(false, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

            }
        }
    }

    /**
     * Returns N/A when the key is absent or holds JSON null, and otherwise the value as text. For
     * example, {"name":null} gives N/A and {"name":"Shop A"} gives Shop A. Plain optString would
     * turn a JSON null into the text "null".
     */
    private String optString(JSONObject obj, String key) {
        return obj.isNull(key) ? "N/A" : obj.optString(key);
    }

    /**
     * Builds a fresh, titleless custom dialog on every call. This local dialog hides the
     * progress-dialog field of the same name, so dismissing it leaves the progress dialog alone.
     * It needs an attached activity.
     */
    public void setStatusDialog(boolean status, String msg) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView successIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        // status only picks the icon, success or no-data; the message is shown either way, and OK
        // just closes the dialog.
        if (status) {
            successIcon.setImageResource(R.drawable.ic_success_icon);
            tvMsg.setText(msg);
        } else {
            successIcon.setImageResource(R.drawable.ic_nodata);
            tvMsg.setText(msg);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reapplies the saved category after returning, for example from ViewVisitsActivity, so the
     * spinner does not fall back to position 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        _roleSelect.setSelection(_selVal);
    }

    /**
     * Redraws the list for _selVal without going through the spinner listener, which is needed
     * when the position did not change. It re-assigns _selVal and the category key exactly as
     * onItemSelected does.
     */
    public void setSpinnerValue()
    {
        switch (_selVal) {
            case 0:
                _roleName = "distributor";
                _selVal = 0;
                if (getDataDis().size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mAdapter = new VisitsAdapter(getActivity().getApplicationContext(), getDataDis());
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.SetOnItemClickListener(new VisitsAdapter.OnItemClickListener() {
                        @Override
                        public void OnItemClick(View view, int position) {
                            Intent i = new Intent(getActivity().getApplicationContext(), ViewVisitsActivity.class);
                            i.putExtra("firm_name", distributorsList.get(position).dName);
                            i.putExtra("firm_id", distributorsList.get(position).dId);
                            i.putExtra("selected_date", _date);
                            i.putExtra("roleVal", _roleName);
                            startActivity(i);
                        }
                    });
                }
                break;
            case 1:
                _roleName = "retailer";
                _selVal = 1;
                if (getDataRet().size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mAdapter = new VisitsAdapter(getActivity().getApplicationContext(), getDataRet());
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.SetOnItemClickListener(new VisitsAdapter.OnItemClickListener() {
                        @Override
                        public void OnItemClick(View view, int position) {
                            Intent i = new Intent(getActivity().getApplicationContext(), ViewVisitsActivity.class);
                            i.putExtra("firm_name", retailersList.get(position).rName);
                            i.putExtra("firm_id", retailersList.get(position).rId);
                            i.putExtra("selected_date", _date);
                            i.putExtra("roleVal", _roleName);
                            startActivity(i);
                        }
                    });
                }
                break;
            case 2:
                _roleVal = "b2b_projects";
                _selVal = 2;
                if (getDataMD().size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mAdapter = new VisitsAdapter(getActivity().getApplicationContext(), getDataMD());
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.SetOnItemClickListener(new VisitsAdapter.OnItemClickListener() {
                        @Override
                        public void OnItemClick(View view, int position) {
                            Intent i = new Intent(getActivity().getApplicationContext(), ViewVisitsActivity.class);
                            i.putExtra("firm_name", mdList.get(position).mdName);
                            i.putExtra("firm_id", mdList.get(position).mdId);
                            i.putExtra("selected_date", _date);
                            i.putExtra("roleVal", _roleVal);
                            startActivity(i);
                        }
                    });
                }
                break;
            case 3:
                _roleVal = "trade_projects";
                _selVal = 3;
                if (getDataOthers().size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mAdapter = new VisitsAdapter(getActivity().getApplicationContext(), getDataOthers());
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.SetOnItemClickListener(new VisitsAdapter.OnItemClickListener() {
                        @Override
                        public void OnItemClick(View view, int position) {
                            Intent i = new Intent(getActivity().getApplicationContext(), ViewVisitsActivity.class);
                            i.putExtra("firm_name", othersList.get(position).oName);
                            i.putExtra("firm_id", othersList.get(position).oId);
                            i.putExtra("selected_date", _date);
                            i.putExtra("roleVal", _roleVal);
                            startActivity(i);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onSessionError(String message) {

    }
}
