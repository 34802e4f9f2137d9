/*
 * Shows a day's visit plan as two lists, distributors/wholesalers and retailers, switched by a
 * spinner, and loads it from a remote plan endpoint through the shared Volley queue. On creation
 * it fetches the MDO names for an autocomplete field, and that reply chains a plan request for
 * today's date. Later requests come from the date picker, the two submit buttons or the filter
 * dialog. Every request sets _requestType just before it is sent, and onResponse uses it to tell
 * an MDO-list reply from a plan reply. Filter choices are kept in AppPreferences, cleared and
 * rewritten on each filter confirmation, and getParamsPlan reads them back as query parameters,
 * while parsed rows live in distList and retailersList until the visible list is rebuilt from
 * them.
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
import com.zennodor.hil.adapters.SalesPlanAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.SalesPlanInfo;
import com.zennodor.hil.models.VisitsDistInfo;
import com.zennodor.hil.models.VisitsMdoInfo;
import com.zennodor.hil.models.VisitsRetailerInfo;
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
 * Acts as its own Volley success and error listener, so both request kinds arrive in the same
 * callbacks and must be told apart by _requestType.
 */
public class SalesPlanningFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {

    /**
     * Local store read for the logged-in employee's role and for the API token sent with every
     * request.
     */
    DB dataBase;
    TextView datePicker;
    FloatingActionButton filterBtn;
    RelativeLayout areasLayout;
    TextView areasText;
    TextView areasVal;
    RelativeLayout roleLayout;
    TextView roleText;
    TextView roleVal;
    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    SalesPlanAdapter mAdapter;
    AutoCompleteTextView mdoFilter;
    RelativeLayout mdoLayout;
    private ProgressDialog dialog;
    private Dialog statusDialog;
    /**
     * Last date picked in the calendar; 0 means nothing has been picked yet. selMonth is kept
     * 1-based, e.g. picker month index 2 is stored as 3.
     */
    private int selYear = 0;
    private int selMonth = 0;
    private int selDay = 0;
    /**
     * _requestType routes onResponse and holds "_mdoslist" or "_firstRequest"; _date is the plan
     * date as dd-MM-yyyy and starts as today; _mdoIdVal is the id of the MDO chosen in the
     * autocomplete field.
     */
    String _requestType, _date, _mdoIdVal, _areas;
    public String _empName;
    public String _empId;
    public String _empRole;
    /**
     * Only one of filter and filter_x is created in onCreateView, depending on the employee's
     * role, and only the matching one is wired to the filter button.
     */
    public FilterDialog filter;
    public FilterDialogX filter_x;
    private AppPreferences userPref;
    /**
     * Rows parsed from the latest replies; mdoList also backs the name-to-id lookup in the MDO
     * submit handler.
     */
    private ArrayList<VisitsMdoInfo> mdoList = new ArrayList<>();
    private ArrayList<VisitsRetailerInfo> retailersList = new ArrayList<>();
    private ArrayList<VisitsDistInfo> distList = new ArrayList<>();
    public String _roleVal = "Role";
    /**
     * Holds the id, not a role name, of the employee picked in the filter, taken from whichever
     * stored hierarchy id is non-empty.
     */
    String empRole = null;
    private Spinner _roleSelect;
    /**
     * Set when a filter confirmation returns no role, after which the date submit button skips its
     * date check; nothing in this class sets it back to false.
     */
    boolean isNull = false;
    boolean noRetailers = false;
    List<String> _roles = new ArrayList<>();
    /**
     * Spinner position restored after each plan reply: 0 shows distributors, 1 shows retailers.
     */
    int _selVal = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragemt_salesplanning, container, false);
        // Clears stored hierarchy ids so a selection left from earlier use does not narrow this
        // screen's first plan request, which reads them through getParamsPlan.
        userPref = new AppPreferences(getActivity());
        userPref.setAssociateId(null);
        userPref.setMdoId(null);
        userPref.setAsmId(null);
        userPref.setStateheadId(null);
        userPref.setRsmId(null);
        // One progress dialog shared by both request methods; it is shown after a request is
        // queued and dismissed in onResponse or onErrorResponse.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        statusDialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        statusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        statusDialog.setContentView(R.layout.dialog_custom);

        dataBase = new DB(getActivity());


        // These three roles, compared case-insensitively, get the extended filter dialog with
        // state, city and date-range options; every other role gets the basic one. The same test
        // guards the filter button wiring below, and each branch there uses only the filter
        // created here.
        if (dataBase.getEmpRole().equalsIgnoreCase("sales-head") || dataBase.getEmpRole().equalsIgnoreCase("coo") || dataBase.getEmpRole().equalsIgnoreCase("associate")) {
            filter_x = new FilterDialogX(getActivity(), "SalesPlanningFragment");
        } else {
            filter = new FilterDialog(getActivity());
        }
        filterBtn = view.findViewById(R.id.SP_filterBtn);
        roleLayout = view.findViewById(R.id.salesPlanning_roleLayout);
        _roleSelect = view.findViewById(R.id.salesPlanning_roleSelect);
        datePicker = view.findViewById(R.id.salesPlanning_selectDate);
        mdoFilter = view.findViewById(R.id.salesPlanning_mdoFilter);
        mdoLayout = view.findViewById(R.id.salesPlanning_mdoLayout);
        areasLayout = view.findViewById(R.id.salesPlanning_areasLayout);
        roleText = view.findViewById(R.id.salesPlanning_roleText);
        roleVal = view.findViewById(R.id.salesPlanning_roleVal);
        areasText = view.findViewById(R.id.salesPlanning_areasText);
        areasVal = view.findViewById(R.id.salesPlanning_areasVal);

        Log.e("Visit Plan", dataBase.getEmpRole());

        // Associates do not see the role row; this comparison is exact, unlike the
        // case-insensitive test above.
        if (!dataBase.getEmpRole().equals("associate")) {
            roleLayout.setVisibility(View.VISIBLE);
        }

        filterBtn.setVisibility(View.VISIBLE);

        //Spinner entries
        _roles.add("Distributors/WS");
        // Spinner position 0 is the distributors entry added above and 1 is this one;
        // onItemSelected and setSpinnerValue rely on that order.
        _roles.add("Retailers");

        mRecyclerView = (RecyclerView) view.findViewById(R.id.salesPlanning_List);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Default plan date, so a request sent before any calendar pick still carries plan_date.
        _date = getPresentDate();

        //Calendar View
        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mcurrentDate = Calendar.getInstance();
                int mYear = 0;
                int mMonth = 0;
                int mDay = 0;

                mYear = mcurrentDate.get(Calendar.YEAR);
                mMonth = mcurrentDate.get(Calendar.MONTH);
                mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                // Reopens the picker on the last chosen date; selMonth is 1-based, so it is
                // converted back, e.g. stored 3 opens the picker at month index 2.
                if (selYear != 0 && selMonth != 0 && selDay != 0) {
                    mYear = selYear;
                    mMonth = selMonth - 1;
                    mDay = selDay;

                }


                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // The picker reports months 0-based; storing the value plus one keeps
                        // selMonth non-zero, so the reopen check above also works for the first
                        // month.
                        selYear = selectedyear;
                        selMonth = selectedmonth + 1;
                        selDay = selectedday;

                        Calendar mcurrentDate = Calendar.getInstance();
                        mcurrentDate.set(Calendar.YEAR, selectedyear);
                        mcurrentDate.set(Calendar.MONTH, selectedmonth);
                        mcurrentDate.set(Calendar.DAY_OF_MONTH, selectedday);


                        // Builds the same dd-MM-yyyy text as getPresentDate, e.g. day 5 with month
                        // index 2 gives "05-03-" followed by the four-digit year.
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                        String formattedDate = dateFormatter.format(mcurrentDate.getTime());
                        datePicker.setText(formattedDate);
                        _date = formattedDate;
                        // Clears the "Please select a Date" error a submit button may have left.
                        datePicker.setError(null);
                        // Only associates load the plan as soon as a date is picked; other roles
                        // must press a submit button. This path uses volleyConn, so its parameters
                        // come from getParams rather than from the stored filters.
                        if (dataBase.getEmpRole().equals("associate")) {
                            if (isNetworkAvailable()) {
                                _requestType = "_firstRequest";
                                volleyConn();
                            } else
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                        }
                    }
                }, mYear, mMonth, mDay);

                mDatePicker.show();
            }
        });

        // The first load fetches the MDO names for the MDO field; that reply then asks for the plan
        // of today's date with whatever filters are currently stored.
        if (isNetworkAvailable()) {
            _requestType = "_mdoslist";
            MyApplication.getInstance().addToRequestQueue(new CustomRequest(Request.Method.GET, "https://backend.example/api/android/v/1.0/employees/mdos/", getParams(), this, this, PARSER_TYPE.DEFAULT), "SalesPlanning");
        } else
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));

        //Onclick
        view.findViewById(R.id.salesPlanning_submitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names are rebuilt on each click, so the lookup always matches the current
                // mdoList.
                ArrayList<String> namesList = new ArrayList<>();
                for (int i = 0; i < mdoList.size(); i++) {
                    namesList.add(mdoList.get(i).dName);
                }
                // Requires a date, then a non-empty MDO field, then an exact name match. A typed
                // name that is not in the list does nothing and shows no error; with duplicate
                // names, indexOf picks the first one.
                if (!datePicker.getText().toString().isEmpty()) {
                    if (!mdoFilter.getText().toString().isEmpty()) {
                        if (namesList.contains(mdoFilter.getText().toString())) {
                            int indexVal = namesList.indexOf(mdoFilter.getText().toString());
                            // Kept for getParams, which sends it as associate_id for non-associate
                            // users.
                            _mdoIdVal = mdoList.get(indexVal).dID;
                            if (isNetworkAvailable()) {
                                _requestType = "_firstRequest";
                                volleyConn();
                            } else {
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                            }
                        }
                    } else {
                        mdoFilter.setError("Please Select a Mdo");
                        mdoFilter.requestFocus();
                    }
                } else {
                    datePicker.setError("Please select a Date");
                    datePicker.requestFocus();
                }
            }
        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.spinner_item, R.id.spinner_title, _roles);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        _roleSelect.setAdapter(dataAdapter);
        _roleSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Switching tabs only rebuilds the list from rows already parsed, with no request.
                // An empty tab hides the RecyclerView instead of attaching an empty adapter.
                switch (i) {
                    case 0:
                        // Remembered so the next plan reply reopens this same tab.
                        _selVal = 0;
                        if (getDataDis().size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mAdapter = new SalesPlanAdapter(getActivity().getApplicationContext(), getDataDis());
                            mRecyclerView.setAdapter(mAdapter);
                        }
                        break;
                    case 1:
                        _selVal = 1;
                        if (getDataRet().size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mAdapter = new SalesPlanAdapter(getActivity().getApplicationContext(), getDataRet());
                            mRecyclerView.setAdapter(mAdapter);
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (dataBase.getEmpRole().equalsIgnoreCase("sales-head") || dataBase.getEmpRole().equalsIgnoreCase("coo") || dataBase.getEmpRole().equalsIgnoreCase("associate")) {
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new done listener is attached every time the dialog is opened.
                    filter_x.setFilterDialog(getActivity());
                    filter_x.SetOnItemClickListener(new FilterDialogX.doneListener() {
                        @Override
                        public void onDonePressed(View v) {
                            Log.e("SalesPlan_onDonePressed", "Success");
                            roleVal.setError(null);
                            _empName = filter_x.getEmpName();
                            _empId = filter_x.getEmpId();
                            _empRole = filter_x.getEmpRole();

                            // All five ids are cleared first so that the switch below leaves at
                            // most one of them set, and getParamsPlan then sends only that one.
                            userPref.setAssociateId(null);
                            userPref.setMdoId(null);
                            userPref.setAsmId(null);
                            userPref.setStateheadId(null);
                            userPref.setRsmId(null);

                            // An unrecognised role matches no case and leaves every id cleared; a
                            // null or empty role sets isNull instead.
                            if (_empRole != null && !TextUtils.isEmpty(_empRole)) {
                                switch (_empRole) {
                                    case "associate":
                                        userPref.setAssociateId(_empId);
                                        break;
                                    case "mdo":
                                        userPref.setMdoId(_empId);
                                        break;
                                    case "asm":
                                        userPref.setAsmId(_empId);
                                        break;
                                    case "statehead":
                                        userPref.setStateheadId(_empId);
                                        break;
                                    case "rsm":
                                        userPref.setRsmId(_empId);

                                        break;
                                }
                            } else {
                                isNull = true;
                            }
                            // Checked in a fixed order: ASM, MDO, RSM, State Head, then Associate.
                            // The first non-empty id fills empRole and the role row; with none,
                            // the row falls back to the default label and "Selected Self".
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
                                roleText.setText(getResources().getString(R.string.sales_planning_role));
                                roleVal.setText("Selected Self");
                            }
                        }

                        @Override
                        public void onStateDonePressed(View v) {
                            Log.e("VisitPlan_TAG", "State Select");
                            // Location and date-range filters are wiped before the new ones are
                            // copied in, so any field the dialog leaves unset is dropped rather
                            // than kept from an earlier choice.
                            userPref.setCityId(null);
                            userPref.setStateId(null);
                            userPref.setStateName(null);
                            userPref.setCityNames(null);
                            userPref.setFromDate(null);
                            userPref.setToDate(null);

                            String fromDate = null;
                            String toDate = null;
                            // A range is stored only when both ends are non-empty; a from date
                            // without a to date stores neither.
                            if (filter_x.getFromDate() != null && !filter_x.getFromDate().isEmpty()) {
                                fromDate = filter_x.getFromDate();
                                toDate = filter_x.getToDate();
                            }
                            if (fromDate != null && !TextUtils.isEmpty(fromDate) && toDate != null && !TextUtils.isEmpty(toDate)) {
                                userPref.setFromDate(fromDate);
                                userPref.setToDate(toDate);
                            }

                            String stateId = filter_x.getStateId();
                            if (stateId != null) {
                                userPref.setStateId(stateId);
                            } else {
                                userPref.setStateName(null);
                                userPref.setStateId(null);
                            }

                            try {
                                // City ids and names are saved as JSON objects wrapping an array
                                // under the keys cityIds_Val and cityNames_Val; getParamsPlan
                                // parses the ids back out of this shape. Names are written only
                                // when ids are present.
                                if (filter_x.getCityId() != null) {
                                    JSONObject cityIdsJson = new JSONObject();
                                    cityIdsJson.put("cityIds_Val", new JSONArray(filter_x.getCityId()));
                                    userPref.setCityId(cityIdsJson.toString());

                                    JSONObject cityNamesJson = new JSONObject();
                                    cityNamesJson.put("cityNames_Val", new JSONArray(filter_x.getCityName()));
                                    userPref.setCityNames(cityNamesJson.toString());
                                } else {
                                    userPref.setCityId(null);
                                    userPref.setCityNames(null);
                                }
                            } catch (JSONException e) {
                                // On a JSON failure the city entries keep the nulls set at the
                                // top, and the plan request below is still sent.
                                e.printStackTrace();
                            }

                            // Unlike onDonePressed, which only updates the role row, confirming
                            // the state filter requests the plan at once with the stored filters.
                            if (isNetworkAvailable()) {
                                _requestType = "_firstRequest";
                                volleyConnPlan();
                            } else {
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                            }
                        }
                    });
                }
            });
        } else {
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filter.setFilterDialog(getActivity());
                    filter.SetOnItemClickListener(new FilterDialog.doneListener() {
                        @Override
                        public void onDonePressed(View v) {
                            // Same flow as the extended filter's onDonePressed, except that the
                            // no-match branch only resets the role label and leaves roleVal's text
                            // as it was.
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
                                    case "associate":
                                        userPref.setAssociateId(_empId);
                                        break;
                                    case "mdo":
                                        userPref.setMdoId(_empId);
                                        break;
                                    case "asm":
                                        userPref.setAsmId(_empId);
                                        break;
                                    case "statehead":
                                        userPref.setStateheadId(_empId);
                                        break;
                                    case "rsm":
                                        userPref.setRsmId(_empId);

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
                                roleText.setText(getResources().getString(R.string.sales_planning_role));
                            }
                        }
                    });
                }
            });
        }

        view.findViewById(R.id.salesPlanning_date_submitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the last filter returned no role, the date check is skipped and the plan is
                // requested with whatever _date holds, which is today's date until one is picked.
                if (!isNull) {
                    if (!datePicker.getText().toString().isEmpty()) {
                        if (isNetworkAvailable()) {
                            _requestType = "_firstRequest";
                            // Uses volleyConnPlan, so the stored filters apply, unlike the MDO
                            // submit button, which uses volleyConn.
                            volleyConnPlan();
                        } else {
                            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                        }
                    } else {
                        datePicker.setError("Please select a Date");
                        datePicker.requestFocus();
                    }
                } else {
                    if (isNetworkAvailable()) {
                        _requestType = "_firstRequest";
                        volleyConnPlan();
                    } else {
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                    }
                }
            }
        });


        return view;
    }


    /**
     * Formats the device's current date with the same dd-MM-yyyy pattern and locale as the date
     * picker, so both sources give plan_date in one format.
     */
    public String getPresentDate() {

        Calendar c = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);

        String formattedDate = dateFormat.format(c.getTime());

        return formattedDate;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Converts parsed distributors into adapter rows. A true status maps to the ok_circle drawable
     * id and false to 0. A new list is built on every call, so callers that use it twice build it
     * twice.
     */
    public ArrayList<SalesPlanInfo> getDataDis() {

        ArrayList<SalesPlanInfo> salesPlans = new ArrayList<SalesPlanInfo>();

        for (int i = 0; i < distList.size(); i++) {
            SalesPlanInfo salesinfo = new SalesPlanInfo();
            salesinfo.ChannelPartners = distList.get(i).dName;
            salesinfo.ActivityPlanned = distList.get(i).dPlanned;
            if (distList.get(i).dStatus)
                salesinfo.Status = R.drawable.ok_circle;
            else
                salesinfo.Status = 0;

            salesPlans.add(salesinfo);
        }
        return salesPlans;
    }

    /**
     * Retailer counterpart of getDataDis, reading retailersList with the same status mapping.
     */
    public ArrayList<SalesPlanInfo> getDataRet() {

        ArrayList<SalesPlanInfo> salesPlans = new ArrayList<SalesPlanInfo>();

        for (int i = 0; i < retailersList.size(); i++) {
            SalesPlanInfo salesinfo = new SalesPlanInfo();
            salesinfo.ChannelPartners = retailersList.get(i).rName;
            salesinfo.ActivityPlanned = retailersList.get(i).rPlanned;
            if (retailersList.get(i).rStatus)
                salesinfo.Status = R.drawable.ok_circle;
            else
                salesinfo.Status = 0;

            salesPlans.add(salesinfo);
        }

        return salesPlans;
    }

    public void volleyConnPlan() {
        // Like volleyConn, this uses the shared application queue with the "SalesPlanning" tag.
        String api_url = "https://api.salesapp.example/api/android/v/1.0/visit-plan/show";
        // Same endpoint as volleyConn; only the parameters differ, as this one reads the stored
        // filter choices.
        CustomRequest jsonReq = new CustomRequest(Request.Method.GET, api_url, getParamsPlan(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "SalesPlanning");
        // The progress dialog stays up until onResponse or onErrorResponse dismisses it.
        if (null != dialog)
            dialog.show();
    }

    /**
     * Builds query parameters from the stored filters. Each hierarchy id, range end, state or city
     * is sent only when its stored value is non-empty.
     */
    public Map<String, String> getParamsPlan() {
        Map<String, String> params = new HashMap<>();

        params.put("api_token", dataBase.getApiToken());
        // plan_date is left out only when _date is null; onCreateView sets it to today.
        if (_date != null)
            params.put("plan_date", _date);

        if (!userPref.getAssociateId().isEmpty()) {
            params.put("associate_id", userPref.getAssociateId());
            Log.e("asm_id", String.valueOf(userPref.getAssociateId()));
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

        if (!userPref.getFromDate().isEmpty()) {
            params.put("from_date", userPref.getFromDate());
            Log.e("from_date", String.valueOf(userPref.getFromDate()));
        }

        if (!userPref.getToDate().isEmpty()) {
            params.put("to_date", userPref.getToDate());
            Log.e("to_date", String.valueOf(userPref.getToDate()));
        }


        if (!userPref.getStateId().isEmpty()) {
            params.put("state_id", userPref.getStateId());
            Log.e("state_id", String.valueOf(userPref.getStateId()));
        }

        // The stored value is the JSON written in onStateDonePressed. Entries equal to "0" are
        // skipped, but the others keep their array index, e.g. ids ["0","12","15"] become
        // city_id[1]=12 and city_id[2]=15 with no city_id[0].
        if (!userPref.getCityId().isEmpty()) {
            try {
                JSONObject json = new JSONObject(userPref.getCityId());
                Log.e("FinanceJson_Test", json.toString());

                JSONArray jArr = json.optJSONArray("cityIds_Val");
                for (int i = 0; i < jArr.length(); i++) {
                    if (!jArr.optString(i).equals("0")) {
                        params.put("city_id[" + i + "]", jArr.optString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e("city_id", String.valueOf(userPref.getCityId()));
        }

        return params;
    }


    /**
     * Plan request for the MDO-driven flow: the date picker for associates and the MDO submit
     * button.
     */
    public void volleyConn() {
        String api_url = "https://api.salesapp.example/api/android/v/1.0/visit-plan/show";
        CustomRequest jsonReq = new CustomRequest(Request.Method.GET, api_url, getParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "SalesPlanning");
        if (null != dialog)
            dialog.show();
    }

    /**
     * Sends only the token, the plan date and, for non-associates, the chosen MDO's id as
     * associate_id; stored filters are ignored. The initial MDO-list request also uses these
     * parameters.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        params.put("api_token", dataBase.getApiToken());
        params.put("plan_date", _date);
        if (!dataBase.getEmpRole().equals("associate")) {
            params.put("associate_id", _mdoIdVal);
        }


        return params;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable, as does a network that exists but is not connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // Dismissed first so the progress spinner never outlives a failed request.
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                // In Volley, NoConnectionError is a subclass of NetworkError, so it is excluded
                // here to reach its own branch below. Network, server and auth errors are only
                // logged; the user sees a dialog only for no connection, timeouts, other errors or
                // a null error.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("SalesPlan_Frag_Err", this.getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("SalesPlan_Frag_Err", this.getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("SalesPlan_Frag_Err", this.getResources().getString(R.string.auth_error));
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
            // getResources needs the fragment to be attached; this catch keeps an error that
            // arrives after the fragment has left its activity from crashing the app.
            e.printStackTrace();
        }

    }

    @Override
    public void onResponse(Object resObj, PARSER_TYPE parser) {
        // Dismissed before the activity check, so the progress dialog closes even when the reply
        // is then discarded.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        Log.e("Login_TAG", String.valueOf(resObj));
        // A reply that arrives after the fragment is detached is dropped, since the code below
        // uses the activity and its views.
        if (getActivity() == null) {
            return;
        }
        if (resObj != null) {
            // Only string bodies are parsed; any other response object is ignored without
            // feedback.
            if (resObj instanceof String) {
                JSONObject response;

                try {
                    response = new JSONObject((String) resObj);
                    String status = response.optString("status");
                    if (status.equalsIgnoreCase("success")) {
                        // distList is emptied for every success reply, including an MDO-list
                        // reply, while retailersList is emptied only in the plan branch.
                        distList.clear();
                        JSONObject dataObj = response.getJSONObject("data");

                        // _requestType was set just before the request was sent and decides which
                        // arrays are read from data.
                        if (_requestType.equals("_firstRequest")) {
                            JSONArray distributor = dataObj.optJSONArray("distributors");
                            // A missing distributors or retailers array leaves that list empty,
                            // which later hides the RecyclerView for its tab.
                            if (distributor != null) {
                                for (int i = 0; i < distributor.length(); i++) {
                                    VisitsDistInfo itemDist = new VisitsDistInfo();

                                    JSONObject jo_inside = distributor.getJSONObject(i);
                                    itemDist.dName = optString(jo_inside, "name");
                                    itemDist.dPlanned = optString(jo_inside, "activity");
                                    itemDist.dStatus = jo_inside.optBoolean("status");
                                    distList.add(itemDist);
                                }
                            }


                            retailersList.clear();
                            JSONArray retailer = dataObj.optJSONArray("retailers");
                            if (retailer != null) {
                                for (int i = 0; i < retailer.length(); i++) {
                                    VisitsRetailerInfo itemRet = new VisitsRetailerInfo();

                                    JSONObject jo_inside = retailer.getJSONObject(i);
                                    itemRet.rName = optString(jo_inside, "name");
                                    itemRet.rPlanned = optString(jo_inside, "activity");
                                    itemRet.rStatus = jo_inside.optBoolean("status");
                                    retailersList.add(itemRet);
                                }
                            }
                            // Restores the tab. setSelection does not notify the listener when the
                            // position is unchanged, so setSpinnerValue refreshes the list
                            // directly.
                            _roleSelect.setSelection(_selVal);
                            setSpinnerValue();
                        } else if (_requestType.equals("_mdoslist")) {
                            mdoList.clear();
                            // Unlike the plan arrays, a missing mdos array throws; the catch below
                            // then ends handling, so no plan request follows.
                            JSONArray members = dataObj.getJSONArray("mdos");

                            for (int i = 0; i < members.length(); i++) {
                                VisitsMdoInfo itemMDO = new VisitsMdoInfo();

                                JSONObject jo_inside = members.getJSONObject(i);
                                itemMDO.dID = optString(jo_inside, "id");
                                itemMDO.dName = optString(jo_inside, "name");
                                mdoList.add(itemMDO);
                            }

                            ArrayList<String> arrayList = new ArrayList<>();

                            for (int i = 0; i < mdoList.size(); i++) {
                                arrayList.add(mdoList.get(i).dName);
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, R.id.spinner_title, arrayList);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                            mdoFilter.setAdapter(adapter);
                            // Chains the first plan load once the MDO names arrive, using the
                            // stored filters and today's date.
                            _requestType = "_firstRequest";
                            volleyConnPlan();

                        }

                    } else if (status.equalsIgnoreCase("fail")) {
                        // A fail reply is expected to carry error.messages; if either part is
                        // missing it throws and is only logged below.
                        JSONObject errPart = response.getJSONObject("error");
                        JSONArray messages = errPart.getJSONArray("messages");
                        String msgS = null;
                        // The last string entry is the one shown
                        for (int i = 0; i < messages.length(); i++) {
                            Object messageO = messages.get(i);

                            if (messageO instanceof String) {
                                msgS = String.valueOf(messageO);
                            }
                        }
                        // msgS stays null when no message entry is a string, and null is then
                        // passed as the dialog text.
                        setStatusDialog(false, msgS);
                    }
                } catch (final JSONException je) {
                    je.printStackTrace();
                }
            }
        }
    }

    /**
     * JSONObject.isNull is true both for a missing key and for an explicit JSON null, so either
     * case yields "N/A" instead of an empty string.
     */
    private String optString(JSONObject json, String key) {
        return json.isNull(key) ? "N/A" : json.optString(key);
    }

    @Override
    public void onSessionError(String statusMsg) {

    }

    //Status Dialog
    public void setStatusDialog(boolean status, String msg) {
        // Builds a fresh dialog on every call; status true picks the success icon and false the
        // no-data icon, and every caller here passes false. It needs an attached activity to build
        // the dialog.
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_custom);

        ImageView statusIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView statusTxt = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (status) {
            statusIcon.setImageResource(R.drawable.ic_success_icon);
            statusTxt.setText(msg);
        } else {
            statusIcon.setImageResource(R.drawable.ic_nodata);
            statusTxt.setText(msg);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }


    /**
     * Same per-tab logic as onItemSelected, driven by _selVal instead of a spinner position and
     * called after each plan reply. A _selVal outside 0 and 1 leaves the list as it is.
     */
    public void setSpinnerValue() {
        switch (_selVal) {
            case 0:
                _selVal = 0;
                if (getDataDis().size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mAdapter = new SalesPlanAdapter(getActivity().getApplicationContext(), getDataDis());
                    mRecyclerView.setAdapter(mAdapter);
                }
                break;
            case 1:
                _selVal = 1;
                if (getDataRet().size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mAdapter = new SalesPlanAdapter(getActivity().getApplicationContext(), getDataRet());
                    mRecyclerView.setAdapter(mAdapter);
                }
                break;
        }
    }
}
