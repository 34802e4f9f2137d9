/*
 * Shows a modal filter dialog where the user picks a from/to date range and then either one
 * employee chosen by role or a state with several of its cities, and hands those choices back to
 * its host. Role, state and city lists come from GET requests that all report to this object's
 * onResponse, which reads the shared RequestType field to decide how to parse each reply and which
 * spinner to fill. The choices are kept in fields read through the getters, and some are also
 * written to AppPreferences. A host builds the object, registers a doneListener with
 * SetOnItemClickListener, calls setFilterDialog, and reads the getters inside onDonePressed or
 * onStateDonePressed.
 */
package com.zennodor.hil.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.R;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.CityModel;
import com.zennodor.hil.models.RoleModel;
import com.zennodor.hil.models.StateModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog to choose from the filter options.
 */

public class FilterDialogX implements Response.ErrorListener, VolleyHandler<Object> {

    /**
     * Spinner of employees for the chosen role. Its positions line up with _ids and _names, and
     * position 0 is the placeholder.
     */
    private Spinner empSelect;
    private Button okBtn;
    /**
     * Shown in place of okBtn while an employee list request is pending, and swapped back in
     * onResponse or onErrorResponse.
     */
    private ProgressBar loader;
    private Context ctx;
    private RadioGroup radioGroup;

    //State-Layout & Flags
    private RadioButton stateRadio, roleRadio;
    /**
     * Multi-choice city picker. It stays disabled until a non-empty city list arrives for a picked
     * state.
     */
    private MultiSelectionSpinner citySpinner;
    private Spinner stateSpinner;
    private ProgressBar stateLoader;
    private Button stateokBtn;
    private TextView noDataText, noStateDataText, selEmpTitle;
    private RelativeLayout stateLayout, roleLayout, empSelLayout;
    private TextView fromDate, toDate;
    private Button dateClearBtn;
    /**
     * Set by some employee list replies to a message for an empty list.
     */
    private String noDataVal;
    /**
     * isEmpSelected becomes true only when the employee spinner moves off its placeholder at
     * position 0. The employee OK button will not close the dialog while it is false.
     */
    private boolean isEmpSelected = false, isStateSelected = false;

    /**
     * Parsed states, sorted by name so that a state spinner position indexes straight into this
     * list.
     */
    private ArrayList<StateModel> statesData = new ArrayList<>();
    /**
     * Cities of the most recently loaded state. The state OK button maps the selected names back
     * to ids through this list.
     */
    private ArrayList<CityModel> cityData = new ArrayList<>();

    private List<String> cityName = new ArrayList<>(); //array of cities
    private List<String> cityId = new ArrayList<>();

    /**
     * Parallel lists filled by onResponse. Index 0 always holds the placeholder id "0" and name
     * "Select", and index i of each matches position i of the employee spinner. _roles holds the
     * labels of the role spinner.
     */
    private List<String> _ids = new ArrayList<>(),
            _names = new ArrayList<>(),
            _roles = new ArrayList<>();

    /**
     * From and to dates as dd-MM-yyyy text. clearData sets both to null.
     */
    private String _fromDate = "", _toDate = "";
    /**
     * Results that the host reads through the getters after a done callback.
     */
    private String empName, empId, empRoleSelected, stateName, stateId; //variables for setting values to parent activity

    /**
     * Compared against "dashboard" to choose which parts of the dialog are shown.
     */
    private String fragmentName = null;
    /**
     * Tells onResponse which list the next reply holds: "_associate", "_mdo", "_asm",
     * "_statehead", "_rsm", "_stateList" or "cities_list". null means the role placeholder was
     * chosen. Only one value exists at a time, so a reply is parsed by the value current when it
     * arrives, not the value current when it was sent.
     */
    private String RequestType; // for managing JSONResponse
    /**
     * Last date picked in either picker. Both pickers share these fields, so each one opens on
     * that date. selMonth is stored 1-based, so 0 in any field means nothing has been picked yet.
     */
    private int selYear = 0, selMonth = 0, selDay = 0;
    /**
     * Host callback. When it is null, most OK branches leave the dialog open.
     */
    private doneListener mItemClickListener; //interface

    private DB dataBase;
    private AppPreferences userPref;
    /**
     * Set only by picking a to-date. Both OK buttons copy the date texts into _fromDate and
     * _toDate only when this is true, and clearData resets it.
     */
    private boolean dateSelected = false;
    /**
     * Set to true each time a state is picked in the state spinner.
     */
    private boolean stateFlag = false;


    //Constructors
    public FilterDialogX(Context context) {
        ctx = context;
    }

    /**
     * fragName is the value that setFilterDialog compares against "dashboard".
     */
    public FilterDialogX(Context context, String fragName) {
        ctx = context;
        fragmentName = fragName;
    }

    /**
     * Builds the dialog, wires every listener and shows it. Call SetOnItemClickListener first if
     * the host wants the done callbacks. The role read from DB decides both the entries of the
     * role spinner and which layouts are visible. For an associate it also starts the state list
     * request immediately.
     */
    public void setFilterDialog(final Context context) {
        ctx = context;

        // DB supplies the user's role and the API token. AppPreferences keeps state, city, date
        // and employee ids beyond this dialog.
        dataBase = new DB(ctx);
        userPref = new AppPreferences(ctx);

        // The layout must be set before the findViewById calls below, which look up views inside
        // this dialog.
        final Dialog dialog = new Dialog(ctx, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_filter);

        //function for role selection
        if (dataBase.getEmpRole().equalsIgnoreCase("mdo")) {
            // The label order must match the role spinner switch below: position 1 is ASSOCIATE, 2
            // MDO, 3 ASM, 4 State Head and 5 RSM. For mdo, position 0 is SELF, which the switch
            // treats like the Select placeholder. A role that matches none of these checks leaves
            // _roles empty.
            _roles.clear();
            _roles.add("SELF");
            _roles.add("ASSOCIATE");
        }
        if (dataBase.getEmpRole().equalsIgnoreCase("asm")) {
            _roles.clear();
            _roles.add("Select");
            _roles.add("ASSOCIATE");
            _roles.add("MDO");
        }
        if (dataBase.getEmpRole().equalsIgnoreCase("state-head")) {
            _roles.clear();
            _roles.add("Select");
            _roles.add("ASSOCIATE");
            _roles.add("MDO");
            _roles.add("ASM");
        }
        if (dataBase.getEmpRole().equalsIgnoreCase("rsm")) {
            _roles.clear();
            _roles.add("Select");
            _roles.add("ASSOCIATE");
            _roles.add("MDO");
            _roles.add("ASM");
            _roles.add("State Head");
        }
        if (dataBase.getEmpRole().equalsIgnoreCase("sales-head") || dataBase.getEmpRole().equalsIgnoreCase("coo")) {
            _roles.clear();
            _roles.add("Select");
            _roles.add("ASSOCIATE");
            _roles.add("MDO");
            _roles.add("ASM");
            _roles.add("State Head");
            _roles.add("RSM");
        }
        Spinner roleSelect = (Spinner) dialog.findViewById(R.id.dialog_roleSelect);
        empSelect = (Spinner) dialog.findViewById(R.id.dialog_selectDis); //find view for emp-select-dialog
        noDataText = (TextView) dialog.findViewById(R.id.dialog_noDataText); //view for text of emp select-dialog
        okBtn = (Button) dialog.findViewById(R.id.dialog_filterBtn); //ok button of emp spinner
        loader = (ProgressBar) dialog.findViewById(R.id.dialog_progressBar); //loader for emp spinner
        selEmpTitle = (TextView) dialog.findViewById(R.id.dialog_disText);
        empSelLayout = (RelativeLayout) dialog.findViewById(R.id.empSelectLayout);

        //View for state Layout
        stateLoader = (ProgressBar) dialog.findViewById(R.id.dialog_stateprogressBar);
        stateSpinner = (Spinner) dialog.findViewById(R.id.dialog_stateSelect);
        citySpinner = (MultiSelectionSpinner) dialog.findViewById(R.id.dialog_selectCity);
        stateokBtn = (Button) dialog.findViewById(R.id.dialog_statefilterBtn);
        // Enabled only after a city list with at least one city arrives.
        citySpinner.setEnabled(false);

        //Radio Buttons view
        roleRadio = (RadioButton) dialog.findViewById(R.id.dialog_roleSelectRadio);
        // The role layout is the default. Checking stateRadio switches to the state layout.
        roleRadio.setChecked(true);
        stateRadio = (RadioButton) dialog.findViewById(R.id.dialog_stateSelectRadio);
        radioGroup = (RadioGroup) dialog.findViewById(R.id.dialog_radioGroup);
        roleLayout = (RelativeLayout) dialog.findViewById(R.id.dialog_roleLayout);
        stateLayout = (RelativeLayout) dialog.findViewById(R.id.dialog_stateLayout);
        noStateDataText = (TextView) dialog.findViewById(R.id.dialog_noStateDataText);

        //dateView initialization
        dateClearBtn = (Button) dialog.findViewById(R.id.dialog_dateClearBtn);
        fromDate = (TextView) dialog.findViewById(R.id.dialog_fromDate);
        toDate = (TextView) dialog.findViewById(R.id.dialog_toDate);
        RelativeLayout tfLayout = (RelativeLayout) dialog.findViewById(R.id.dialog_tfLayout);
        // The date row is hidden only outside the dashboard and only for the sales-head or coo
        // roles. Everyone else sees it.
        tfLayout.setVisibility(View.VISIBLE);
        // The to-date stays disabled until a from-date is picked or a stored range is restored, so
        // its picker can take its minimum from the from-date text.
        toDate.setEnabled(false);
        if (!fragmentName.equalsIgnoreCase("dashboard")) {
            if (dataBase.getEmpRole().equalsIgnoreCase("sales-head") || dataBase.getEmpRole().equalsIgnoreCase("coo")) {
                tfLayout.setVisibility(View.GONE);
            }
        }

        /*
         * Date Picker dialog to pick from date in filter
         */
        Log.e("FilterDialog", "setFilterDialog: Here");
        // Opens a picker on the last date chosen in either picker, or on today when none has been
        // chosen.
        fromDate.setOnClickListener(view -> {
            Log.e("FilterDialog", "onClick: fromDate");
            // Get Current Date
            final Calendar c = Calendar.getInstance();
            int mYear = 0, mMonth = 0, mDay = 0;

            // The month is stored 1-based, but DatePickerDialog expects it 0-based, hence the
            // minus one. Picking the third month gives monthOfYear 2, which is stored as 3, and
            // reopening passes 2 again.
            if (selYear != 0 && selMonth != 0 && selDay != 0) {
                mYear = selYear;
                mMonth = selMonth - 1;
                mDay = selDay;
            } else {
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
            }

            DatePickerDialog fromDatePicker = new DatePickerDialog(ctx,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            selYear = year;
                            // Stored 1-based so that a non-zero selMonth reliably means a date was
                            // picked, since January arrives as 0.
                            selMonth = monthOfYear + 1;
                            selDay = dayOfMonth;

                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, monthOfYear);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            // Day 5 of monthOfYear 2 formats as 05-03 followed by the four-digit
                            // year. The to-date picker parses this same pattern to set its
                            // minimum.
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                            String strFromDate = sdf.format(cal.getTime());
                            fromDate.setText(strFromDate);
                            // _fromDate takes the text at once. The to-date, by contrast, reaches
                            // _toDate only through an OK button.
                            _fromDate = strFromDate;
                            // Unlocks the to-date only once a from-date exists to bound it.
                            toDate.setEnabled(true);
                        }
                    }, mYear, mMonth, mDay
            );

            /*
             * Latest selectable date is just before now
             */
            fromDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
            fromDatePicker.show();

        });

        /*
         * Date Picker Dialog to pick To Date in filter
         */
        toDate.setOnClickListener(view -> {
            // Get Current Date
            final Calendar c = Calendar.getInstance();
            // Uses the same starting-date rule and the same sel fields as the from-date picker, so
            // it opens on whichever date was picked last.
            int mYear = 0, mMonth = 0, mDay = 0;

            if (selYear != 0 && selMonth != 0 && selDay != 0) {
                mYear = selYear;
                mMonth = selMonth - 1;
                mDay = selDay;
            } else {
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
            }

            DatePickerDialog toDatePicker = new DatePickerDialog(ctx,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            selYear = year;
                            selMonth = monthOfYear + 1;
                            selDay = dayOfMonth;

                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, monthOfYear);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                            String strToDate = sdf.format(cal.getTime());
                            toDate.setText(strToDate);
                            // The to-date text is not stored here. An OK button copies both texts
                            // when this flag is true.
                            dateSelected = true;
                        }
                    }, mYear, mMonth, mDay
            );

            /*
            *   Minimum and Maximum Date Range selector for Date Picker
            * */
            toDatePicker.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000); // Maximum Date
            // Parsing dd-MM-yyyy gives the start of that day, so the from-date itself stays
            // selectable as the to-date.
            Calendar minDate = Calendar.getInstance();
            // If the from-date field is empty or not in dd-MM-yyyy form, the ParseException is
            // caught and res keeps the current time as the minimum.
            Date res = new Date();
            try {
                res = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA).parse(fromDate.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            minDate.setTime(res);
            toDatePicker.getDatePicker().setMinDate(minDate.getTimeInMillis()); //Minimum Date
            toDatePicker.show();

        });

        // Restores a stored range. A stored to-date is shown only together with a stored
        // from-date. Restoring does not set dateSelected, so OK does not copy these texts unless a
        // to-date is picked again.
        if (userPref.getFromDate() != null && !userPref.getFromDate().isEmpty()) {
            fromDate.setText(userPref.getFromDate());
            if (userPref.getToDate() != null && !userPref.getToDate().isEmpty()) {
                toDate.setText(userPref.getToDate());
                toDate.setEnabled(true);
            }
        }

        /*Clear Data on Date Selection*/
        dateClearBtn.setOnClickListener(view -> clearData());

        // Associates have no role list, so they get the state layout directly and no radio group.
        if (fragmentName.equals("dashboard")) {
            if (dataBase.getEmpRole().equals("associate")) {
                radioGroup.setVisibility(View.GONE);
                roleLayout.setVisibility(View.GONE);
                stateLayout.setVisibility(View.VISIBLE);
            } else {
                radioGroup.setVisibility(View.VISIBLE);
            }

        } else {
            radioGroup.setVisibility(View.GONE);
        }

        // Runs after the block above, so for non-associates the radio group ends up visible on
        // every fragment.
        if (dataBase.getEmpRole().equals("associate")) {
            radioGroup.setVisibility(View.GONE);
            roleLayout.setVisibility(View.GONE);
            stateLayout.setVisibility(View.VISIBLE);
        } else {
            radioGroup.setVisibility(View.VISIBLE);
        }

        //radioButton initializers
        roleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Only the newly checked button acts (b true), so each switch runs one branch. An
            // empty RequestType is not null, so the employee OK button then treats it as a role
            // choice that needs an employee.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    roleLayout.setVisibility(View.VISIBLE);
                    stateLayout.setVisibility(View.GONE);
                    RequestType = "";
                }
            }
        });

        stateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    roleLayout.setVisibility(View.GONE);
                    stateLayout.setVisibility(View.VISIBLE);
                    // Set before the request so onResponse parses the reply as a state list. With
                    // no network the layout still switches, but no list loads.
                    RequestType = "_stateList";
                    if (isNetworkAvailable()) {
                         _StateListRequest("https://api.example/api/android/v/1.0/locations/employee-states");
                    }
                }
            }
        });


        // The adapter wraps _roles, so the role labels must be filled in before this point.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, _roles);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        roleSelect.setAdapter(adapter);
        roleSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each role pick first drops any earlier employee and hides the employee row until
                // the new list arrives.
                setEmpId(null);
                setEmpName(null);
                isEmpSelected = false;
                selEmpTitle.setVisibility(View.GONE);
                empSelLayout.setVisibility(View.GONE);

                // Associates have no role list to act on.
                if (!dataBase.getEmpRole().equals("associate")) {
                    switch (i) {
                        case 0:
                            // null marks "no role filter", which lets the employee OK button close
                            // the dialog without an employee.
                            RequestType = null;
                            setEmpRole(null);
                            setEmpId(null);
                            setEmpName(null);

                            empSelect.setEnabled(false);
                            noDataText.setText("");

                            break;

                        case 1:
                            // function on role ASSOCIATE selected

                            noDataText.setText("");
                            // Set before the request is queued so the reply is parsed as this
                            // role's list.
                            RequestType = "_associate";
                            setEmpRole("associate");

                            if (isNetworkAvailable()) {
                                    associateListRequest();
                            }
                            break;

                        case 2:
                            //function on role mdo selected
                            noDataText.setText("");
                            RequestType = "_mdo";
                            setEmpRole("mdo");

                            if (isNetworkAvailable()) {
                                mdoListRequest();
                            }
                            break;

                        case 3:
                            //funtion on role ASM selected
                            noDataText.setText("");
                            RequestType = "_asm";
                            setEmpRole("asm");

                            if (isNetworkAvailable()) {
                                asmListRequest();
                            }
                            break;

                        case 4:
                            //function on role state-head selected
                            noDataText.setText("");
                            RequestType = "_statehead";
                            setEmpRole("statehead");

                            if (isNetworkAvailable()) {
                                    sthListRequest();
                            }
                            break;

                        case 5:
                            //function on role RSM Selected
                            noDataText.setText("");
                            RequestType = "_rsm";
                            setEmpRole("rsm");

                            if (isNetworkAvailable()) {
                                rsmListRequest();
                            }
                            break;

                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Employee path of OK. It first drops any stored state and city filter, so only
                // one of the two filters reaches the host.
                userPref.setStateId(null);
                userPref.setStateName(null);
                userPref.setCityId(null);
                userPref.setCityNames(null);

                // Dates are copied only after a to-date was picked. An empty to-date shows an
                // error but does not stop the rest of this handler.
                if (dateSelected) {
                    if (!fromDate.getText().toString().isEmpty()) {
                        if (!toDate.getText().toString().isEmpty()) {
                            _fromDate = "";
                            setFromDate(fromDate.getText().toString());
                            setToDate(toDate.getText().toString());

                            Log.e("FilterDialogX", "toDate ->" + toDate.getText().toString());
                        }else {
                            toDate.setError("Please select a To Date");
                        }
                    }
                }

                // null means no role was chosen, so the dialog can close without an employee.
                // Otherwise _ids must hold more than the placeholder and one employee must be
                // picked. For example, a list of two MDOs gives size 3.
                if (RequestType != null) {
                    if (_ids.size() > 1) {
                        Log.e("FilterDialogX", "_ids -> okBtn");
                        if (isEmpSelected) {
                            if (mItemClickListener != null) {
                                mItemClickListener.onDonePressed(view);
                            }
                            // Closes even when no listener is set, unlike the other branches.
                            dialog.dismiss();
                        } else {
                            noDataText.setVisibility(View.VISIBLE);
                            noDataText.setText("Please select Employee!");
                        }
                    } else {
                        noDataText.setVisibility(View.VISIBLE);
                        noDataText.setText("No Employees Available!");
                    }

                } else {
                    if (mItemClickListener != null) {
                        mItemClickListener.onDonePressed(view);
                        dialog.dismiss();
                    }
                }


            }
        });

        stateokBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State path of OK. It drops the employee selection and the stored employee ids,
                // copies the dates under the same rule as okBtn, then collects the chosen cities.
                setEmpRole(null);
                setEmpId(null);
                setEmpName(null);
                userPref.setAsmId(null);
                userPref.setRsmId(null);
                userPref.setMdoId(null);
                userPref.setStateheadId(null);

                Log.e("FiterDialogX", "fromDate -> " + userPref.getFromDate());
                Log.e("FiterDialogX", "fromDateIn -> " + getFromDate());

                if (dateSelected) {
                    if (!fromDate.getText().toString().isEmpty()) {
                        if (!toDate.getText().toString().isEmpty()) {
                            _fromDate = "";
                            setFromDate(fromDate.getText().toString());
                            setToDate(toDate.getText().toString());

                            Log.e("FilterDialogX", "toDate ->" + toDate.getText().toString());
                        }else {
                            toDate.setError("Please select a To Date");
                            Log.e("FilterDialogX", "onClick: toDate not Selected!");
                        }
                    }
                }

                // After this, getStateId returns an empty string and getStateName returns null.
                // The picked state's id stays only in the copy the state spinner wrote to
                // userPref.
                setStateId("");
                setStateName(null);

                // Empties the lists held from the previous OK before the new selection replaces
                // them.
                if (cityName != null) {
                    cityName.clear();
                }
                if(cityId != null){
                    cityId.clear();
                }

                // RequestType is non-null once the state radio or the associate path has started a
                // state request.
                if (RequestType != null) {
                    // The spinner returns names. Ids are found by matching each name, ignoring
                    // case, against cityData. Two picked names that each match one city give two
                    // ids in pick order, and a name shared by two cities adds both ids.
                    cities = citySpinner.getSelectedStrings();
                    setCityName(cities);
                    if(cities != null){
                        List<String> selIds = new ArrayList<>();
                        for (int x = 0; x < cities.size(); x++) {
                            for (CityModel model : cityData) {
                                if (cities.get(x).equalsIgnoreCase(model.getName())) {
                                    selIds.add(model.getId());
                                    Log.e("Filter_CityId_Test", "City -> " + cities.get(x));
                                    Log.e("Filter_CityId_Test", "Inside loop -> " + selIds.toString());
                                }
                            }
                        }
                        // Stores an empty list when no name matched.
                        setCityId(selIds);
                        Log.e("Filter_CityId_Test", "getCityId " + getCityId().toString());
                    }


                    // The dialog closes only when a listener is set.
                    if (mItemClickListener != null) {
                        mItemClickListener.onStateDonePressed(v);
                        dialog.dismiss();
                    }

                } else {
                    if (mItemClickListener != null) {
                        mItemClickListener.onStateDonePressed(v);
                        dialog.dismiss();
                    }
                }

            }
        });

        // Fetch data for stateList if USER_ROLE = Associate
        if (dataBase.getEmpRole().equals("associate")) {
            // Associates see only the state layout, so its list is requested as soon as the dialog
            // is built.
            RequestType = "_stateList";
            if (isNetworkAvailable()) {
                 _StateListRequest("https://api.example/api/android/v/1.0/locations/employee-states");
            }
        }

        dialog.show();
        // Tapping outside cancels the dialog without any done callback.
        dialog.setCanceledOnTouchOutside(true);

    }

    /**
     * Names last picked in the city spinner, set by the state OK button.
     */
    private List<String> cities;

    /*http Request for associates*/
    private void associateListRequest() {
        // The reply goes to this object's onResponse or onErrorResponse, both of which restore
        // okBtn and hide loader. The mdo, asm, rsm and state-head requests below follow the same
        // pattern, each tagged in the application's request queue.
        CustomRequest thisRequest = new CustomRequest(Request.Method.GET,
                "https://api.example/api/android/v/1.0/employees/associates/",
                getParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(thisRequest, "MdoList");

        // OK is hidden while the list loads, so the user cannot confirm against the previous list.
        okBtn.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
    }

    /*http Request for mdos*/
    private void mdoListRequest() {
        CustomRequest thisRequest = new CustomRequest(Request.Method.GET,
                "https://api.example/api/android/v/1.0/employees/mdos/",
                getParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(thisRequest, "MdoList");

        okBtn.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
    }

    /*http Request for asms*/
    private void asmListRequest() {
        CustomRequest thisRequest = new CustomRequest(Request.Method.GET,
                "https://api.example/api/android/v/1.0/employees/asms",
                getParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(thisRequest, "AsmList");

        okBtn.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

    }

    /*http Request for rsms*/
    private void rsmListRequest() {
        CustomRequest thisRequest = new CustomRequest(Request.Method.GET,
                "https://api.example/api/android/v/1.0/employees/rsms",
                getParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(thisRequest, "RsmList");

        okBtn.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

    }

    /*http Request for state-head*/
    private void sthListRequest() {
        CustomRequest thisRequest = new CustomRequest(Request.Method.GET,
                "https://api.example/api/android/v/1.0/employees/state-heads",
                getParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(thisRequest, "SthList");

        okBtn.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

    }

    /*
       * Set the parameters for the auth logic
       * */
    private Map<String, String> getParams() {
        // Every request here authenticates with the token held in DB.
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }


    /*http Request for stateList*/
    private void _StateListRequest(String BASE_URL) {
        // Shares stateLoader and stateokBtn with the city request. Both are restored in the
        // response callbacks.
        CustomRequest thisRequest = new CustomRequest(Request.Method.GET,
                BASE_URL,
                getStatesParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(thisRequest, "FilterStateList");

        stateokBtn.setVisibility(View.GONE);
        stateLoader.setVisibility(View.VISIBLE);
    }

    /*
     * set the parameter for state list request
     * */
    private Map<String, String> getStatesParams() {
        // Sends only the token, exactly like getParams.
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    /*http Request for cityList*/
    private void _CityListRequest(String BASE_URL, String id) {
        CustomRequest thisRequest = new CustomRequest(Request.Method.GET,
                BASE_URL,
                getCitiesParams(id), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(thisRequest, "FilterCityList");

        stateokBtn.setVisibility(View.GONE);
        stateLoader.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the state id so the reply lists only that state's cities.
     */
    private Map<String, String> getCitiesParams(String stateId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        params.put("state_id", stateId);
        return params;
    }

    /**
     * Runs for every request of this dialog. It first restores both OK buttons and hides both
     * loaders, then parses only String replies whose status is "success", reading the data object
     * according to RequestType. A JSON error or missing field lands in the final catch and is only
     * printed, leaving the lists as far as they had been filled.
     */
    @Override
    public void onResponse(Object response, PARSER_TYPE parserType) {

        loader.setVisibility(View.INVISIBLE);
        stateokBtn.setVisibility(View.VISIBLE);
        stateLoader.setVisibility(View.INVISIBLE);
        okBtn.setVisibility(View.VISIBLE);

        Log.e("DialogFilterX_TAG", String.valueOf(response));
        // Non-String replies and failed statuses leave every list and spinner unchanged, although
        // the loaders are already hidden.
        if (response != null) {
            if (response instanceof String) {
                try {
                    JSONObject jsonRootObject = new JSONObject((String) response);
                    String status = jsonRootObject.optString("status");
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject jsonObject = jsonRootObject.getJSONObject("data");
                        ArrayList<RoleModel> roles = new ArrayList<RoleModel>();

                        // Clear IDS and Names to Avoid data duplication
                        _ids.clear();
                        _names.clear();

                        // With a placeholder at index 0, spinner position i maps to _ids.get(i)
                        // and _names.get(i), and only positions above 0 are real employees. The
                        // placeholder is added for state and city replies too.
                        String id = "0";
                        String name = "Select";
                        _ids.add(id);
                        _names.add(name);
                        roles.add(new RoleModel(id, name));

                        JSONArray jsonArray;

                        // RequestType is read now. If the user switched role before a reply
                        // arrived, the reply is parsed with the newer type.
                        switch (RequestType) {
                            case "_associate":
                                Log.e("FilterDialogX", "associate -> response");
                                JSONArray mdoArray = jsonObject.getJSONArray("associates");
                                Log.e("FilterDialogX", "mdoArrLen -> " + mdoArray.length());
                                // Only the associate case checks for an empty array. The mdo, asm,
                                // state-head and rsm cases simply add nothing.
                                if (mdoArray.length() > 0) {
                                    for (int i = 0; i < mdoArray.length(); i++) {
                                        JSONObject obj = mdoArray.getJSONObject(i);
                                        String mdoId = obj.getString("id");
                                        _ids.add(mdoId);
                                        String mdoName = obj.getString("name");
                                        _names.add(mdoName);
                                        roles.add(new RoleModel(mdoId, mdoName));

                                    }
                                } else {
                                    Log.e("FilterDialogX", "noData -> response");
                                    noDataVal = "No Associates Available!";
                                }
                                break;
                            case "_mdo":
                                jsonArray = jsonObject.getJSONArray("mdos");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    String mdoId = obj.getString("id");
                                    _ids.add(mdoId);
                                    String mdoName = obj.getString("name");
                                    _names.add(mdoName);
                                    roles.add(new RoleModel(mdoId, mdoName));

                                }
                                break;
                            case "_asm":
                                jsonArray = jsonObject.getJSONArray("asms");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    String asmId = obj.getString("id");
                                    _ids.add(asmId);
                                    String asmName = obj.getString("name");
                                    _names.add(asmName);
                                    roles.add(new RoleModel(asmId, asmName));
                                }
                                break;
                            case "_statehead":
                                jsonArray = jsonObject.getJSONArray("state_heads");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    String sthId = obj.getString("id");
                                    _ids.add(sthId);
                                    String sthName = obj.getString("name");
                                    _names.add(sthName);
                                    roles.add(new RoleModel(sthId, sthName));

                                }

                                noDataVal = "No State Head's Available!";
                                break;

                            case "_rsm":
                                jsonArray = jsonObject.getJSONArray("rsms");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    String rsmId = obj.getString("id");
                                    _ids.add(rsmId);
                                    String rsmName = obj.getString("name");
                                    _names.add(rsmName);
                                    roles.add(new RoleModel(rsmId, rsmName));

                                }
                                noDataVal = "No RSM's Available!";
                                break;

                            case "_stateList":
                                // Cleared first so a repeated state request does not duplicate
                                // entries.
                                statesData.clear();
                                // optJSONArray gives null when "states" is absent, and the length
                                // call then throws into the catch below.
                                JSONArray arr = jsonObject.optJSONArray("states");
                                for (int i = 0; i < arr.length(); i++) {
                                    StateModel model = new StateModel();
                                    JSONObject mainJson = arr.getJSONObject(i);
                                    model.setId(mainJson.getString("id"));
                                    model.setName(mainJson.getString("name"));
                                    statesData.add(model);
                                }
                                // Sorts by name in case-sensitive lexicographic order. This
                                // happens before stateNames is built, so spinner positions match
                                // statesData indexes.
                                Collections.sort(statesData, new Comparator<StateModel>() {
                                    public int compare(StateModel s1, StateModel s2) {
                                        return s1.getName().compareTo(s2.getName());
                                    }
                                });

                                ArrayList<String> stateNames = new ArrayList<>();
                                for (int i = 0; i < statesData.size(); i++) {
                                    stateNames.add(statesData.get(i).getName());
                                }
                                ArrayAdapter<String> statesAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, stateNames);
                                statesAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

                                stateSpinner.setAdapter(statesAdapter);
                                Log.e("FilterDialog", "State Spinner");
                                stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        Log.e("FilterDialog", "State Selected");

                                        // Each pick loads that state's cities and records the
                                        // state. With no network, the city request and the stored
                                        // preference are skipped, but the name and id are still
                                        // set.
                                        stateFlag = true;
                                        if (isNetworkAvailable()) {
                                            // Switching RequestType here makes the next reply
                                            // parse as a city list.
                                            RequestType = "cities_list";
                                            Log.e("FilterDialogX", "State ID -> " + statesData.get(i).getId());
                                            userPref.setStateId(statesData.get(i).getId());
                                            _CityListRequest("https://api.example/api/android/v/1.0/locations/cities", statesData.get(i).getId());
                                        }
                                        isStateSelected = true;
                                        noStateDataText.setVisibility(View.GONE);
                                        setStateName(statesData.get(i).getName());
                                        setStateId(statesData.get(i).getId());
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                    }
                                });

                                // Reselects the state stored earlier when it appears in the new
                                // list, which the listener above then handles like a user pick,
                                // loading its cities.
                                if (!userPref.getStateName().isEmpty() || userPref.getStateName() != null) {
                                    if (stateNames.contains(userPref.getStateName())) {
                                        int index = stateNames.indexOf(userPref.getStateName());
                                        Log.e("FilterDialog", "State Pre Selected");
                                        stateSpinner.setSelection(index);
                                    }
                                }

                                break;

                            case "cities_list":
                                // Cleared even when the new list turns out empty. In that case the
                                // city spinner's items and enabled state are left as they were.
                                cityData.clear();

                                // A missing "cities" key gives null here and ends in the catch
                                // below.
                                arr = jsonObject.optJSONArray("cities");
                                if (arr.length() != 0) {
                                    for (int i = 0; i < arr.length(); i++) {
                                        CityModel model = new CityModel();
                                        JSONObject mainJson = arr.getJSONObject(i);
                                        model.setName(mainJson.getString("name"));
                                        model.setId(mainJson.getString("id"));
                                        cityData.add(model);
                                    }
                                    ArrayList<String> cityNames = new ArrayList<>();
                                    for (int i = 0; i < cityData.size(); i++) {
                                        cityNames.add(cityData.get(i).getName());
                                    }
                                    // The spinner shows names only. The state OK button recovers
                                    // the ids through cityData.
                                    citySpinner.setItems(cityNames);
                                    citySpinner.setEnabled(true);
                                }
                                break;
                        }

                        Log.e("FilterDialogX", "roles -> preLoop");
                        // For non-associates this block runs after every successful reply. roles
                        // holds more than the placeholder only after an employee list, so after a
                        // state or city reply the else branch runs.
                        if (!dataBase.getEmpRole().equals("associate")) {

                            empSelect.setEnabled(true);
                            if (roles.size() > 1) {
                                selEmpTitle.setVisibility(View.VISIBLE);
                                empSelLayout.setVisibility(View.VISIBLE);

                                Log.e("FilterDialogX", "roles -> inLoop");
                                ArrayList<String> namesList = new ArrayList<>();
                                for (int i = 0; i < roles.size(); i++) {
                                    namesList.add(roles.get(i).getName());
                                }

                                // Names come from roles in the same order as _names, so the
                                // positions match.
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, namesList);
                                adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                empSelect.setAdapter(adapter);
                                empSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        // Position 0 is the placeholder and clears the choice. Any
                                        // other position i reads _names and _ids at i.
                                        switch (i) {
                                            case 0:
                                                isEmpSelected = false;
                                                setEmpName(null);
                                                setEmpId(null);
                                                break;

                                            default:
                                                isEmpSelected = true;
                                                setEmpName(_names.get(i));
                                                setEmpId(_ids.get(i));
                                                break;

                                        }

                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                    }
                                });
                            } else {
                                noDataText.setVisibility(View.VISIBLE);
                                noDataText.setText("No Employees Available!");
                                empSelect.setEnabled(false);
                                selEmpTitle.setVisibility(View.GONE);
                                empSelLayout.setVisibility(View.GONE);
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Restores the buttons and hides the loaders so the user can retry. No message is shown, and
     * the lists keep their previous content.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        loader.setVisibility(View.INVISIBLE);
        stateokBtn.setVisibility(View.VISIBLE);
        stateLoader.setVisibility(View.INVISIBLE);
        okBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Session errors from the request layer are ignored here.
     */
    @Override
    public void onSessionError(String s) {
        //Do Nothing
    }

    /**
     * Returns true only when an active network exists and reports itself connected. Every request
     * in this dialog is skipped when it returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        }
        return false;

    }

    /**
     * Wipes the stored and in-dialog date, state and city filters along with the employee role and
     * id. It also resets the date row, so the next OK copies no dates until a new to-date is
     * picked.
     */
    private void clearData() {
        userPref.setFromDate(null);
        userPref.setToDate(null);
        userPref.setCityId(null);
        userPref.setCityNames(null);
        userPref.setStateName(null);
        userPref.setStateId(null);

        setFromDate(null);
        setToDate(null);
        setStateName(null);
        setStateId(null);
        setCityName(null);
        setCityId(null);
        setEmpRole(null);
        setEmpId(null);

        fromDate.setText("");
        toDate.setText("");
        toDate.setEnabled(false);
        dateSelected = false;

        Log.e("filterDialogX", "onClick: dataClear");
    }

    //Interface
    public interface doneListener {
        /**
         * Called after the employee path of OK succeeds. The host reads getEmpRole, getEmpId,
         * getEmpName and the date getters at this point.
         */
        void onDonePressed(View view);

        /**
         * Called after the state OK button. When a state list was requested, getCityId and
         * getCityName hold the picked cities. getStateId is an empty string at this point.
         */
        void onStateDonePressed(View view);
    }

    //getters and setters
    public void setEmpName(String name) {
        empName = name;
    }

    public void setEmpId(String id) {
        empId = id;
    }

    public String getEmpName() {
        return empName;
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpRole(String role) {
        // Holds "associate", "mdo", "asm", "statehead", "rsm" or null, as set by the role spinner
        // and the OK buttons.
        empRoleSelected = role;
    }

    public String getEmpRole() {
        return empRoleSelected;
    }

    private void setStateId(String Id) {
        stateId = Id;
    }

    public String getStateId() {
        return stateId;
    }

    /* setter for from Date of Filter*/
    public void setFromDate(String date) {
        _fromDate = date;
    }

    /* getter for from Date of Filter*/
    public String getFromDate() {
        return _fromDate;
    }

    /* setter for to Date of Filter*/
    public void setToDate(String date) {
        _toDate = date;
    }

    /* getter for to Date of Filter*/
    public String getToDate() {
        return _toDate;
    }

    private void setStateName(String name) {
        stateName = name;
    }

    public String getStateName() {
        return stateName;
    }

    private void setCityId(List<String> id) {
        // Empties the list being replaced, so a list obtained earlier from getCityId is emptied as
        // well. null is accepted and stored.
        if (cityId != null) {
            cityId.clear();
        }
        cityId = id;
    }

    public List<String> getCityId() {
        return cityId;
    }


    private void setCityName(List<String> name) {
        cityName = name;
    }

    public List<String> getCityName() {
        return cityName;
    }


    public void SetOnItemClickListener(final doneListener mItemClickListener) {
        // Must be set before the user presses OK for the done callbacks to fire.
        this.mItemClickListener = mItemClickListener;
    }
}
