/*
 * Shows a filter dialog where the signed-in employee picks a date range and, on the dashboard,
 * either a state or a subordinate role plus one employee of that role. setFilterDialog reads the
 * stored role and API token through DB, fills the role spinner, and wires up the date pickers,
 * radio buttons and OK button. Picking a role sends a Volley GET for that role's employees.
 * onResponse parses the JSON into the parallel _ids and _names lists and fills the employee
 * spinner. Callers register a doneListener, then read the chosen role, id and name through the
 * getters once onDonePressed fires.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own Volley success and error listener, so every list request passes this for both.
 */
public class FilterDialog implements Response.ErrorListener,VolleyHandler<Object> {
    private Context ctx;
    /**
     * RequestType is null for SELF and otherwise names the list last requested, such as "_mdo". It
     * chooses the JSON key read in onResponse and turns on the OK button's employee checks.
     * noDataVal holds the message shown when that list comes back empty.
     */
    private String RequestType,noDataVal, fragmentName = "";
    private String empRoleSelected;
    private String empId;
    private String empName;
    /**
     * Holds the from date as dd-MM-yyyy text and stays empty until one is picked. The to-date
     * picker parses it to set its lower bound.
     */
    private String _fromDate = "";
    private TextView fromDate, toDate,noDataText,selEmpTitle;
    /**
     * Holds the last date picked in either picker, with the month stored 1-based. A 0 in any field
     * means nothing is picked yet, so the pickers open on today.
     */
    private int selYear = 0, selMonth = 0, selDay = 0;
    private RadioGroup radioGroup;
    private RadioButton roleRadio, stateRadio;
    private DB dataBase;
    private RelativeLayout roleLayout,stateLayout,empSelLayout;
    private Button okBtn;
    private ProgressBar loader;
    private doneListener mItemClickListener;
    private Spinner empSelect;
    private boolean isEmpSelected = false;
    /**
     * onDonePressed receives the OK button's view just before the dialog is dismissed.
     */
    public interface doneListener {
        public void onDonePressed(View v);
    }

    /**
     * With no fragment name, the role radio group stays hidden, because only "dashboard" shows it.
     */
    public FilterDialog(Context c){
        this.ctx = c;
    }

    public FilterDialog(Context c,String fragmentName){
        this.ctx = c;
        this.fragmentName = fragmentName;
    }

    /**
     * _ids and _names run in parallel. After a response, index 0 holds the "0"/"Select"
     * placeholder, so one spinner position indexes both lists.
     */
    private List<String> _ids = new ArrayList<>();
    private List<String> _names = new ArrayList<>();
    /**
     * Feeds the role spinner. Its order decides which switch case each spinner position reaches.
     */
    private List<String> _roles = new ArrayList<>();

    /**
     * Must run before anything else here: it creates the DB handle that getParams reads, so the
     * list requests depend on it having run.
     */
    public void setFilterDialog(Context c){

        this.ctx = c;
        dataBase = new DB(this.ctx);
        final Dialog dialog = new Dialog(this.ctx, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_filter);

        // Each check reads the stored role again. A match clears the list and refills it with SELF
        // followed by the roles below that employee. A stored role that matches none of them
        // leaves _roles as it was, which is empty on first use.
        if(dataBase.getEmpRole().equalsIgnoreCase("mdo")){
            _roles.clear();
            _roles.add("SELF");_roles.add("ASSOCIATE");
        }

        if(dataBase.getEmpRole().equalsIgnoreCase("asm")){
            _roles.clear();
            _roles.add("SELF");_roles.add("MDO");
        }

        if(dataBase.getEmpRole().equalsIgnoreCase("state-head")){
            _roles.clear();
            _roles.add("SELF");_roles.add("MDO");_roles.add("ASM");
        }

        if(dataBase.getEmpRole().equalsIgnoreCase("rsm")){
            _roles.clear();
            _roles.add("SELF");_roles.add("MDO");_roles.add("ASM");_roles.add("State Head");
        }

        if(dataBase.getEmpRole().equalsIgnoreCase("sales-head") || dataBase.getEmpRole().equalsIgnoreCase("coo")){
            _roles.clear();
            _roles.add("SELF");_roles.add("MDO");_roles.add("ASM");_roles.add("State Head");_roles.add("RSM");
        }

        noDataText = (TextView) dialog.findViewById(R.id.dialog_noDataText);
        roleRadio = (RadioButton) dialog.findViewById(R.id.dialog_roleSelectRadio);
        stateRadio = (RadioButton) dialog.findViewById(R.id.dialog_stateSelectRadio);
        radioGroup = (RadioGroup) dialog.findViewById(R.id.dialog_radioGroup);
        roleLayout = (RelativeLayout) dialog.findViewById(R.id.dialog_roleLayout);
        stateLayout = (RelativeLayout) dialog.findViewById(R.id.dialog_stateLayout);
        selEmpTitle = (TextView) dialog.findViewById(R.id.dialog_disText);
        empSelLayout = (RelativeLayout) dialog.findViewById(R.id.empSelectLayout);
        this.fromDate = (TextView) dialog.findViewById(R.id.dialog_fromDate);
        this.toDate = (TextView) dialog.findViewById(R.id.dialog_toDate);
        RelativeLayout toDateLay = (RelativeLayout) dialog.findViewById(R.id.dialog_tfLayout);
        toDateLay.setVisibility(View.GONE);
        // toDate stays disabled and has no click listener until a from date is picked.
        toDate.setEnabled(false);

        Log.e("FilterDialog", "setFilterDialog: Here");

        fromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.e("FilterDialog", "onClick: fromDate");
                int year, month, day;
                final Calendar c = Calendar.getInstance();
                // Reopens on the last picked date. The stored month is 1-based, so one is taken
                // off for the 0-based picker. Example: picking 15 March stores 3 and reopens the
                // picker with month 2.
                if (selYear != 0 && selMonth != 0 && selDay != 0) {
                    year = selYear;
                    month = selMonth - 1;
                    day = selDay;
                } else {
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
                DatePickerDialog fromDatePickerDialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int ry, int rm, int rd) {
                        selYear = ry;
                        selMonth = rm + 1;
                        selDay = rd;
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, ry);
                        c.set(Calendar.MONTH, rm);
                        c.set(Calendar.DAY_OF_MONTH, rd);
                        // This dd-MM-yyyy format has to match what the to-date listener parses
                        // from _fromDate.
                        final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                        String selectedDate = sdf.format(c.getTime());
                        fromDate.setText(selectedDate);
                        _fromDate = selectedDate;
                        toDate.setEnabled(true);
                        // The to-date listener is set only here. Each new from date installs a
                        // fresh one that replaces the last.
                        toDate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int year, month, day;
                                final Calendar c = Calendar.getInstance();
                                // Uses the same selYear, selMonth and selDay as the from picker.
                                // Once a to date is picked, reopening either picker starts on that
                                // to date.
                                if (selYear != 0 && selMonth != 0 && selDay != 0) {
                                    year = selYear;
                                    month = selMonth - 1;
                                    day = selDay;
                                } else {
                                    year = c.get(Calendar.YEAR);
                                    month = c.get(Calendar.MONTH);
                                    day = c.get(Calendar.DAY_OF_MONTH);
                                }

                                final DatePickerDialog toDatePickerDialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker datePicker, int ry, int rm, int rd) {
                                        selYear = ry;
                                        selMonth = rm + 1;
                                        selDay = rd;
                                        Calendar c = Calendar.getInstance();
                                        c.set(Calendar.YEAR, ry);
                                        c.set(Calendar.MONTH, rm);
                                        c.set(Calendar.DAY_OF_MONTH, rd);
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                                        String selectedDate = sdf.format(c.getTime());
                                        toDate.setText(selectedDate);
                                    }
                                }, year, month, day);
                                // The maximum of one second before now limits the choice to today
                                // or earlier. The from picker uses the same bound.
                                toDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
                                // The "to" date cannot be earlier than the chosen "from" date
                                Calendar cCal = Calendar.getInstance();
                                Date d = new Date();
                                try {
                                    // sdf is the from picker's formatter. If parsing fails, d
                                    // keeps the current time and the minimum becomes now.
                                    d = sdf.parse(_fromDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                cCal.setTime(d);
                                toDatePickerDialog.getDatePicker().setMinDate(cCal.getTimeInMillis());
                                toDatePickerDialog.show();
                            }
                        });
                    }
                }, year, month, day);
                fromDatePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
                fromDatePickerDialog.show();
            }
        });

        // The radio group appears only on the dashboard. A stored role equal to "associate" gets
        // no role choice, so only the state layout is shown.
        if (fragmentName.equals("dashboard")) {
            if(dataBase.getEmpRole().equals("associate")){
                radioGroup.setVisibility(View.GONE);
                roleLayout.setVisibility(View.GONE);
                stateLayout.setVisibility(View.VISIBLE);
            }else {
                radioGroup.setVisibility(View.VISIBLE);
            }
        } else {
            radioGroup.setVisibility(View.GONE);
        }

        // The two radio buttons switch between the role layout and the state layout. Only the
        // button being checked acts, which ignores the matching uncheck event.
        roleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    roleLayout.setVisibility(View.VISIBLE);
                    stateLayout.setVisibility(View.GONE);
                }
            }
        });

        stateRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    roleLayout.setVisibility(View.GONE);
                    stateLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_roleSelect);
        empSelect = (Spinner) dialog.findViewById(R.id.dialog_selectDis);
        okBtn = (Button) dialog.findViewById(R.id.dialog_filterBtn);
        loader = (ProgressBar) dialog.findViewById(R.id.dialog_progressBar);

        // The adapter wraps _roles itself, so it shows the list exactly as the role checks above
        // left it.
        ArrayAdapter<String> spinnerRoleArrayAdapter = new ArrayAdapter<String>(this.ctx, android.R.layout.simple_spinner_dropdown_item, _roles);
        spinnerRoleArrayAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spinner.setAdapter(spinnerRoleArrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any role change drops the previous employee choice and hides the employee
                // selector until a new list arrives.
                setEmpId(null);
                setEmpName(null);
                isEmpSelected = false;
                selEmpTitle.setVisibility(View.GONE);
                empSelLayout.setVisibility(View.GONE);
                // Only the mdo list has ASSOCIATE after SELF; in the others MDO comes next, so their
                // positions are moved one on to the matching case.
                switch (i > 0 && _roles.contains("MDO") ? i + 1 : i){
                    // Example: a sales-head list SELF, MDO, ASM, State Head, RSM maps position 4
                    // to case 5 and requests RSMs. An mdo list maps position 1 to case 1 and
                    // requests associates.
                    case 0:
                        noDataText.setText("");
                        // SELF clears the role, id and name and leaves RequestType null, so OK
                        // closes the dialog without checking for an employee.
                        RequestType = null;
                        setEmpRole(null);
                        setEmpId(null);
                        setEmpName(null);
                        noDataText.setVisibility(View.GONE);
                        break;
                    case 1:
                        noDataText.setText("");
                        RequestType = "_associate";
                        setEmpRole("associate");
                        // The role and RequestType are set even when offline. No request is sent
                        // then, and the employee lists keep whatever they already held.
                        if(isNetworkAvailable())
                            associateListRequest();
                        break;
                    case 2:
                        noDataText.setText("");
                        RequestType = "_mdo";
                        setEmpRole("mdo");
                        if(isNetworkAvailable())
                            mdoListRequest();
                        break;
                    case 3:
                        noDataText.setText("");
                        RequestType = "_asm";
                        setEmpRole("asm");
                        if(isNetworkAvailable())
                            asmListRequest();
                        break;
                    case 4:
                        noDataText.setText("");
                        RequestType = "_statehead";
                        setEmpRole("statehead");
                        if(isNetworkAvailable())
                            sthListRequest();
                        break;
                    case 5:
                        noDataText.setText("");
                        RequestType = "_rsm";
                        setEmpRole("rsm");
                        if(isNetworkAvailable())
                            rsmListRequest();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With SELF or no role chosen, the dialog closes at once. Otherwise _ids must hold
                // more than the placeholder, and a real employee must be selected, before the
                // listener runs and the dialog closes.
                if(RequestType != null){
                    if(_ids.size() > 1) {
                        if (isEmpSelected) {
                            if (mItemClickListener != null) {
                                mItemClickListener.onDonePressed(v);
                            }
                            dialog.dismiss();
                        } else {
                            noDataText.setVisibility(View.VISIBLE);
                            noDataText.setText("Please select Employee!");
                        }
                    }else {
                        noDataText.setVisibility(View.VISIBLE);
                        noDataText.setText("No Employees Available!");
                    }
                }else {
                    if (mItemClickListener != null) {
                        mItemClickListener.onDonePressed(v);
                    }
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
        // The dialog can be closed by touching outside it, in which case the listener is not
        // called.
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Each list request sends a GET with the API token and swaps the OK button for the loader.
     * onResponse or onErrorResponse swaps them back, so OK cannot be pressed while a list is
     * loading.
     */
    private void associateListRequest(){
        String tag_loader = "MdoList";
        String URL = "https://backend.example/api/android/v/1.0/employees/associates/";
        CustomRequest listRequest = new CustomRequest(Request.Method.GET,
                URL, getParams(),this,this, PARSER_TYPE.DEFAULT);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(listRequest, tag_loader);
        okBtn.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
    }

    private void mdoListRequest(){
        String tag_loader = "MdoList";
        String URL = "https://backend.example/api/android/v/1.0/employees/mdos/";
        CustomRequest listRequest = new CustomRequest(Request.Method.GET,
                URL, getParams(),this,this, PARSER_TYPE.DEFAULT);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(listRequest, tag_loader);
        okBtn.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
    }

    private void asmListRequest(){
        String tag_loader = "AsmList";
        String URL = "https://backend.example/api/android/v/1.0/employees/asms";
        CustomRequest listRequest = new CustomRequest(Request.Method.GET,
                URL, getParams(),this,this, PARSER_TYPE.DEFAULT);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(listRequest, tag_loader);
        okBtn.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
    }

    private void rsmListRequest(){
        String tag_loader = "RsmList";
        String URL = "https://backend.example/api/android/v/1.0/employees/rsms";
        CustomRequest listRequest = new CustomRequest(Request.Method.GET,
                URL, getParams(),this,this, PARSER_TYPE.DEFAULT);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(listRequest, tag_loader);
        okBtn.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
    }

    private void sthListRequest(){
        String tag_loader = "SthList";
        String URL = "https://backend.example/api/android/v/1.0/employees/state-heads";
        CustomRequest listRequest = new CustomRequest(Request.Method.GET,
                URL, getParams(),this,this, PARSER_TYPE.DEFAULT);
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(listRequest, tag_loader);
        okBtn.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the token from the DB created in setFilterDialog. Every list request uses this map.
     */
    private Map<String, String> getParams() {
        Map<String, String> p = new HashMap<>();
        p.put("api_token",dataBase.getApiToken());
        return p;
    }

    @Override
    public void onResponse(Object response,PARSER_TYPE parserType) {
        loader.setVisibility(View.INVISIBLE);
        okBtn.setVisibility(View.VISIBLE);
        Log.e("DialogFilter_TAG",String.valueOf(response));
        if(response != null){
            if(response instanceof String ){
                try {
                    JSONObject jSon = new JSONObject((String) response);
                    String respStatus = jSon.optString("status");
                    if(respStatus.equalsIgnoreCase("success")){
                        JSONObject respData = jSon.getJSONObject("data");
                        // The lists are cleared before an array is picked, so each successful
                        // response replaces the previous role's entries.
                        _ids.clear(); _names.clear();
                        JSONArray respDataArray = null;
                        // The key is chosen by RequestType as it stands when the response arrives,
                        // not when the request was sent.
                        switch (RequestType){
                            case "_associate":
                                respDataArray = respData.optJSONArray("associates");
                                noDataVal = "No Associates Available!";
                                break;
                            case "_mdo":
                                respDataArray = respData.optJSONArray("mdos");
                                noDataVal = "No MDO's Available!";
                                break;
                            case "_asm":
                                respDataArray = respData.optJSONArray("asms");
                                noDataVal = "No ASM's Available!";
                                break;
                            case "_statehead":
                                respDataArray = respData.optJSONArray("state_heads");
                                noDataVal = "No State Head's Available!";
                                break;
                            case "_rsm":
                                respDataArray = respData.optJSONArray("rsms");
                                noDataVal = "No RSM's Available!";
                                break;

                        }
                        // The placeholder at index 0 keeps spinner positions in line with _ids and
                        // _names. A list of N employees ends up with N+1 entries, which is why the
                        // OK check asks for more than one id.
                        _ids.add("0");_names.add("Select");
                        Log.e("Filter-PreLoop", "JsonArrayLen -> "+respDataArray.length());
                        // Only arrays with at least one entry fill the employee spinner. An
                        // empty array shows the role's no-data text and hides the selector.
                        if(respDataArray.length() > 0) {
                            Log.e("FilterDialg", "JsonArrayLen -> " + respDataArray.length());
                            for (int i = 0; i < respDataArray.length(); i++) {
                                // getString throws if an entry lacks "id" or "name". The catch
                                // below then ends the loop and keeps the entries added before it.
                                JSONObject empData = respDataArray.getJSONObject(i);
                                String empId = empData.getString("id");
                                _ids.add(empId);
                                String empName = empData.getString("name");
                                _names.add(empName);
                                if (_names != null && _names.size() > 0) {
                                    selEmpTitle.setVisibility(View.VISIBLE);
                                    empSelLayout.setVisibility(View.VISIBLE);
                                    // The adapter is rebuilt from the live _names list on every
                                    // pass, so after the loop the spinner shows every name.
                                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, _names);
                                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                    empSelect.setAdapter(spinnerArrayAdapter);
                                    empSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                            // Position 0 is the placeholder and clears the choice.
                                            // Any other position copies the name and id at that
                                            // same index.
                                            if (i != 0) {
                                                isEmpSelected = true;
                                                setEmpName(_names.get(i));
                                                setEmpId(_ids.get(i));
                                            } else {
                                                isEmpSelected = false;
                                                setEmpName(null);
                                                setEmpId(null);
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });

                                    empSelect.setEnabled(true);
                                } else {
                                    Log.e("FilterDialg", "JsonArrayLen -> " + respDataArray.length());
                                    noDataText.setVisibility(View.VISIBLE);
                                    noDataText.setText(noDataVal);
                                    empSelect.setEnabled(false);
                                    selEmpTitle.setVisibility(View.GONE);
                                    empSelLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                        else {
                            noDataText.setVisibility(View.VISIBLE);
                            noDataText.setText(noDataVal);
                            empSelect.setEnabled(false);
                            selEmpTitle.setVisibility(View.GONE);
                            empSelLayout.setVisibility(View.GONE);
                        }

                    }
                } catch (Exception e) {
                    // JSON errors, including a missing key or array, are only printed. The OK
                    // button was already restored above.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request only restores the OK button. The lists and messages stay as they were.
        loader.setVisibility(View.INVISIBLE);
        okBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSessionError(String sessionStatus) {

    }
    /**
     * Reads the connected state of the active network. Having no active network counts as offline.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void setEmpName(String selEmpName){
        empName = selEmpName;
    }

    private void setEmpId(String selEmpId){
        empId = selEmpId;
    }

    /**
     * Set by the employee spinner. It is null when nothing or the placeholder is chosen, and after
     * any role change.
     */
    public String getEmpName(){
        return empName;
    }

    public String getEmpId(){
        return empId;
    }

    public void setEmpRole(String roleSel){
        empRoleSelected = roleSel;
    }

    /**
     * Returns the role chosen in the dialog, in lower case such as "statehead", or null for SELF.
     * This is separate from the signed-in employee's role stored in DB.
     */
    public String getEmpRole(){
        return empRoleSelected;
    }
    /**
     * Without a listener, OK still closes the dialog.
     */
    public void SetOnItemClickListener(final doneListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

}
