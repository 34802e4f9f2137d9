/*
 * Collects a visit report and sends it through the shared Volley queue, taking firm, role, date
 * and mode from the intent. Every request goes through volleyConn, and _requestType, set just
 * before each send, tells onResponse how to handle the reply. A "show" reply fills the form via
 * setVisitValues; a store or update reply reports success. Saving runs validateValues, then posts
 * getSaveParams to the store or update address. Errors, offline checks and results all end in
 * setStatusDialog, which decides whether OK closes the screen.
 */
package com.zennodor.hil;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zennodor.hil.adapters.DialogRecVisitsAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.DialogRecVisitsInfo;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.text.ParseException;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The visit form: objective, discussion, outcome, competitor information, next visit date and,
 * for projects, the contacts met. With "state" = "new" it stores a new visit for the firm and
 * date it is given; with "edit" it first fetches the stored visit (as ViewVisitsActivity does) and
 * then updates it. Every field is required.
 */
public class RecordVisitsActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    private static final String TAG = "RecordVisits_Act";

    DB dataBase;
    TextView titleText, disName, dateVisit, roleVal, nextVisitDate, contactsVal;
    EditText _objEditVal, _disEditVal, _outEditVal, _compInfoEditVal;
    LinearLayout contactsLayout;
    Button saveBtn;

    /**
     * These are intent extras. _dateVal is the visit date, parsed as dd-MM-yyyy by showDatePicker
     * and sent as visit_date by every request.
     */
    String _nameVal, _idVal, _dateVal, _roleName, _stateVal;
    /**
     * _visitId comes from the stored visit and forms the update address. _nextDateVal stays empty
     * until it is picked or loaded, which validateValues checks. _requestType names the request
     * sent last: "show", "store" or "update".
     */
    String _visitId = "", _nextDateVal = "", _requestType = "";
    /**
     * Starts from state "edit"; setVisitValues clears it when no visit is stored, which turns the
     * save into a store.
     */
    boolean isEditState = false;

    private ProgressDialog dialog;
    private AppPreferences userPref;

    /**
     * The contacts of the stored visit (projects only), one entry per contact. The selected flag
     * says whether the contact is sent with the visit; all start selected.
     */
    ArrayList<DialogRecVisitsInfo> contactsInfo = new ArrayList<>();
    /**
     * Runs parallel to contactsInfo: entry i holds the id of contact i, and getSaveParams sends it
     * when that contact is ticked.
     */
    List<String> contactsId = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_visits);

        _nameVal = getIntent().getStringExtra("firm_name");
        _idVal = getIntent().getStringExtra("firm_id");
        _dateVal = getIntent().getStringExtra("selected_date");
        _roleName = getIntent().getStringExtra("roleVal");
        _stateVal = getIntent().getStringExtra("state");
        isEditState = "edit".equalsIgnoreCase(_stateVal);

        dataBase = new DB(this);
        userPref = new AppPreferences(this);
        // One progress dialog is reused for every request; volleyConn shows it and both reply
        // handlers dismiss it.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        findViewById(R.id.recordVisits_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.recordVisits_titleText);
        setTitleText();
        disName = (TextView) findViewById(R.id.recordVisits_disName);
        disName.setText(_nameVal);
        dateVisit = (TextView) findViewById(R.id.recordVisits_dateVal);
        dateVisit.setText(_dateVal);
        roleVal = (TextView) findViewById(R.id.recordVisits_roleVal);
        // Any other role leaves the role label as the layout sets it.
        if ("distributor".equals(_roleName)) {
            roleVal.setText(getResources().getString(R.string.view_visits_dist_name));
        } else if ("retailer".equals(_roleName)) {
            roleVal.setText(getResources().getString(R.string.view_visits_ret_name));
        } else if ("b2b_projects".equalsIgnoreCase(_roleName)) {
            roleVal.setText(getResources().getString(R.string.view_visits_b2b_projects));
        } else if ("trade_projects".equalsIgnoreCase(_roleName)) {
            roleVal.setText(getResources().getString(R.string.view_visits_trade_projects));
        }

        _objEditVal = (EditText) findViewById(R.id.recordVisits_objectiveEdit);
        _disEditVal = (EditText) findViewById(R.id.recordVisits_discussionEdit);
        _outEditVal = (EditText) findViewById(R.id.recordVisits_outcomeEdit);
        _compInfoEditVal = (EditText) findViewById(R.id.recordVisits_competitorInfoEdit);
        nextVisitDate = (TextView) findViewById(R.id.recordVisits_nextDateVal);
        contactsLayout = (LinearLayout) findViewById(R.id.recordVisits_contactsLayout);
        contactsVal = (TextView) findViewById(R.id.recordVisits_contactsVal);
        saveBtn = (Button) findViewById(R.id.recordVisits_saveBtn);

        nextVisitDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        contactsVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContactsDialog();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateValues()) {
                    // _requestType is set before the network check, so an offline save shows a
                    // status dialog that leaves the form open.
                    _requestType = isEditState ? "update" : "store";
                    if (isNetworkAvailable()) {
                        if (isEditState) {
                            // The update address carries the visit id read by setVisitValues; both
                            // saves send the same parameters.
                            volleyConn("https://visits.example/api/android/v/1.0/visits/" + _visitId + "/update",
                                    Request.Method.POST, getSaveParams());
                        } else {
                            volleyConn("https://visits.example/api/android/v/1.0/visits/store",
                                    Request.Method.POST, getSaveParams());
                        }
                    } else {
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                    }
                }
            }
        });

        if (isEditState) {
            // Set before the network check so that an offline start also counts as a failed fetch,
            // and OK then closes the screen.
            _requestType = "show";
            if (isNetworkAvailable()) {
                volleyConn("https://visits.example/api/android/v/1.0/visits/show", Request.Method.GET, getShowParams());
            } else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        }
    }

    private void setTitleText() {
        if (isEditState) {
            titleText.setText(getResources().getString(R.string.record_visit_form_edit_title));
        } else {
            titleText.setText(getResources().getString(R.string.record_visit_form_new_title));
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The next visit can only fall after the visit date.
     */
    private void showDatePicker() {
        // The stored visit date and the picked next date both use this pattern.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
        Calendar minCal = Calendar.getInstance();
        // If _dateVal is missing or does not parse, minCal stays at now, so the earliest choice is
        // tomorrow.
        if (_dateVal != null) {
            try {
                minCal.setTime(dateFormat.parse(_dateVal));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Calendar.add rolls over month and year, so a visit on the last day of a month makes the
        // first of the next month the earliest choice.
        minCal.add(Calendar.DAY_OF_MONTH, 1);

        Calendar selCal = Calendar.getInstance();
        selCal.setTime(minCal.getTime());
        // The picker opens on a next date already chosen or loaded; otherwise it opens on the
        // earliest allowed day.
        if (!_nextDateVal.isEmpty()) {
            try {
                selCal.setTime(dateFormat.parse(_nextDateVal));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // The picker's month is zero-based like Calendar's, so it is passed straight
                // through; the time of day left in cal does not reach the formatted text.
                cal.set(year, month, dayOfMonth);
                _nextDateVal = dateFormat.format(cal.getTime());
                nextVisitDate.setText(_nextDateVal);
                // Clears the error that validateValues may have set on this label.
                nextVisitDate.setError(null);
            }
        }, selCal.get(Calendar.YEAR), selCal.get(Calendar.MONTH), selCal.get(Calendar.DAY_OF_MONTH));
        // Days before minCal cannot be picked, which keeps the next visit after the visit date.
        datePickerDialog.getDatePicker().setMinDate(minCal.getTimeInMillis());
        datePickerDialog.show();
    }

    private boolean validateValues() {
        // Fields are checked top to bottom, and the first empty one gets the error and the focus;
        // text made only of spaces counts as empty.
        if (TextUtils.isEmpty(_objEditVal.getText().toString().trim())) {
            _objEditVal.setError("Please enter the Objective!");
            _objEditVal.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(_disEditVal.getText().toString().trim())) {
            _disEditVal.setError("Please enter the Discussion!");
            _disEditVal.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(_outEditVal.getText().toString().trim())) {
            _outEditVal.setError("Please enter the Outcome!");
            _outEditVal.requestFocus();
            return false;
        }
        if (TextUtils.isEmpty(_compInfoEditVal.getText().toString().trim())) {
            _compInfoEditVal.setError("Please enter the Competitor Information!");
            _compInfoEditVal.requestFocus();
            return false;
        }
        // The next date sits in a TextView filled by the picker, so the message also goes out as a
        // Toast.
        if (_nextDateVal.isEmpty()) {
            nextVisitDate.setError("Please Select the Next Visit Date!");
            Toast.makeText(this, "Please Select the Next Visit Date!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void volleyConn(String url, int method, Map<String, String> params) {
        // This activity is both the error listener and the handler, so replies come back to
        // onErrorResponse or onResponse below.
        CustomRequest customRequest = new CustomRequest(method, url, params, this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "RecordVisits");
        // The dialog is shown after the request is queued; the handlers dismiss it only if it is
        // showing.
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * The firm id goes under the key of its role, as in ViewVisitsActivity.
     */
    private void putFirmId(Map<String, String> params) {
        // Any role other than these four sends no firm id.
        if ("distributor".equals(_roleName)) {
            params.put("distributor_id", _idVal);
        } else if ("retailer".equals(_roleName)) {
            params.put("retailer_id", _idVal);
        } else if ("b2b_projects".equals(_roleName) || "trade_projects".equals(_roleName)) {
            params.put("project_id", _idVal);
        }
    }

    private boolean isProject() {
        return "b2b_projects".equalsIgnoreCase(_roleName) || "trade_projects".equalsIgnoreCase(_roleName);
    }

    /**
     * The same request ViewVisitsActivity makes to show a visit.
     */
    public Map<String, String> getShowParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        putFirmId(params);
        params.put("visit_date", _dateVal);
        // Each hierarchy id is sent only when its stored value is non-empty.
        if (!userPref.getAsmId().isEmpty()) {
            params.put("asm_id", userPref.getAsmId());
        }
        if (!userPref.getMdoId().isEmpty()) {
            params.put("mdo_id", userPref.getMdoId());
        }
        if (!userPref.getRsmId().isEmpty()) {
            params.put("rsm_id", userPref.getRsmId());
        }
        if (!userPref.getStateheadId().isEmpty()) {
            params.put("state_head_id", userPref.getStateheadId());
        }
        return params;
    }

    public Map<String, String> getSaveParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        putFirmId(params);
        params.put("visit_date", _dateVal);
        String category = userPref.getCategory();
        // category is left out when it is null or empty.
        if (category != null && !category.isEmpty()) {
            params.put("category", category);
        }
        params.put("remarks[objective]", _objEditVal.getText().toString().trim());
        params.put("remarks[discussion]", _disEditVal.getText().toString().trim());
        params.put("remarks[outcome]", _outEditVal.getText().toString().trim());
        params.put("remarks[competitor_information]", _compInfoEditVal.getText().toString().trim());
        params.put("next_visit_date", _nextDateVal);
        if (isProject()) {
            // Only the ticked contacts, as contacts[0], contacts[1] ...
            int index = 0;
            // index counts only ticked contacts, so with three contacts and the second unticked,
            // contacts[0] is the first id and contacts[1] the third.
            for (int i = 0; i < contactsInfo.size(); i++) {
                if (contactsInfo.get(i).isSelected()) {
                    params.put("contacts[" + index + "]", contactsId.get(i));
                    index++;
                }
            }
        }
        Log.e(TAG, "params: " + params.keySet());
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // The progress dialog is closed before any status dialog is built, so the two never
            // overlap.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                // In Volley NoConnectionError is a subclass of NetworkError, so it must be tested
                // first to get its own message.
                if (error instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (error instanceof NetworkError) {
                    Log.e(TAG, getResources().getString(R.string.network_error));
                    setStatusDialog(false, getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e(TAG, getResources().getString(R.string.server_error));
                    setStatusDialog(false, getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e(TAG, getResources().getString(R.string.auth_error));
                    setStatusDialog(false, getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else {
                    // Error types not listed here, and a null error, fall back to the
                    // no-connection message.
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            } else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            // Anything thrown while building the status dialog is only printed here.
            e.printStackTrace();
        }
    }

    @Override
    public void onSessionError(String message) {

    }

    @Override
    public void onResponse(Object response, PARSER_TYPE parser_type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Log.e(TAG, String.valueOf(response));

        // Only String replies are parsed; a reply of any other type just dismisses the progress
        // dialog.
        if (response != null && response instanceof String) {
            try {
                JSONObject resp = new JSONObject((String) response);
                // optString gives an empty string when status is missing, which matches neither
                // branch, so such a reply changes nothing on screen.
                String status = resp.optString("status");
                if (status.equalsIgnoreCase("success")) {
                    // _requestType, not the reply, decides how a success is handled.
                    if (_requestType.equalsIgnoreCase("show")) {
                        setVisitValues(resp.getJSONObject("data"));
                    } else if (_requestType.equalsIgnoreCase("store")) {
                        setStatusDialog(true, "Visit Recorded Successfully!");
                    } else if (_requestType.equalsIgnoreCase("update")) {
                        setStatusDialog(true, "Visit Updated Successfully!");
                    }
                } else if (status.equalsIgnoreCase("fail")) {
                    JSONObject errObj = resp.optJSONObject("error");
                    // The error object and its messages array are both optional; with no String
                    // message eString stays null and the dialog title is left empty.
                    JSONArray messages = errObj != null ? errObj.optJSONArray("messages") : null;

                    String eString = null;
                    // Only the last String entry in messages is shown.
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        Object mObj = messages.get(i);
                        if (mObj instanceof String) {
                            eString = String.valueOf(mObj);
                        }
                    }
                    setStatusDialog(false, eString);
                }
            } catch (JSONException e) {
                // A malformed reply, or a missing data or visit key in a show reply, ends here and
                // is only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the form from data.visit. An empty "visit" array means nothing is stored for this
     * date, and the form then records a new visit.
     */
    private void setVisitValues(JSONObject data) throws JSONException {
        // get throws when visit is missing, and onResponse catches that. An object means a stored
        // visit; anything else, such as an empty array, means none.
        Object obj = data.get("visit");
        if (obj instanceof JSONObject) {
            JSONObject mObj = (JSONObject) obj;
            // The id is kept for the update address built in the save handler.
            _visitId = mObj.optString("id");

            // Without a remarks object the four text fields keep what they had.
            JSONObject remarks = mObj.optJSONObject("remarks");
            if (remarks != null) {
                _objEditVal.setText(optString(remarks, "objective"));
                _disEditVal.setText(optString(remarks, "discussion"));
                _outEditVal.setText(optString(remarks, "outcome"));
                _compInfoEditVal.setText(optString(remarks, "competitor_information"));
            }

            // Loading the date here also satisfies validateValues and decides where the picker
            // opens.
            _nextDateVal = optString(mObj, "next_visit_date");
            nextVisitDate.setText(_nextDateVal);

            if (isProject()) {
                // Both lists are cleared and refilled together so that index i matches in each.
                contactsInfo.clear();
                contactsId.clear();
                JSONArray contactsArr = mObj.optJSONArray("contacts");
                if (contactsArr != null) {
                    for (int i = 0; i < contactsArr.length(); i++) {
                        JSONObject contactsObj = contactsArr.optJSONObject(i);
                        // Entries that are not objects are skipped, so the lists can be shorter
                        // than the array.
                        if (contactsObj == null) {
                            continue;
                        }
                        DialogRecVisitsInfo dialogRecVisitsInfo = new DialogRecVisitsInfo();
                        dialogRecVisitsInfo.setId(optString(contactsObj, "id"));
                        dialogRecVisitsInfo.setName(optString(contactsObj, "name"));
                        dialogRecVisitsInfo.setPhnum(optString(contactsObj, "mobile"));
                        dialogRecVisitsInfo.setType(optString(contactsObj, "type"));
                        // Every loaded contact starts ticked, so saving without opening the dialog
                        // sends them all.
                        dialogRecVisitsInfo.setSelected(true);
                        contactsInfo.add(dialogRecVisitsInfo);
                        contactsId.add(optString(contactsObj, "id"));
                    }
                }
                setContactsText();
                // The contacts row is made visible here, and only for project roles.
                contactsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // With no stored visit the form switches to new mode, so save sends a store request,
            // and the title changes to match.
            isEditState = false;
            setTitleText();
        }
    }

    private void setContactsText() {
        int selected = 0;
        for (DialogRecVisitsInfo info : contactsInfo) {
            if (info.isSelected()) {
                selected++;
            }
        }
        // For example, three loaded contacts with one unticked read "2 of 3 Contacts".
        contactsVal.setText(selected + " of " + contactsInfo.size() + " Contacts");
    }

    /**
     * Lists the visit's contacts with tick boxes. The ticks are kept on the entries themselves.
     */
    public void setContactsDialog() {
        // Inside this method this local dialog hides the progress dialog field of the same name.
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recvisits_contacts);
        dialog.setCanceledOnTouchOutside(true);

        RecyclerView mRecyclerView = (RecyclerView) dialog.findViewById(R.id.Dialog_recvisits_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets contactsInfo itself, so the ticks change the very entries that
        // getSaveParams reads.
        final DialogRecVisitsAdapter mAdapter = new DialogRecVisitsAdapter(this, contactsInfo, true);
        mRecyclerView.setAdapter(mAdapter);

        Button saveBtn = (Button) dialog.findViewById(R.id.Dialog_recvisits_saveBtn);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The count is refreshed on any dismissal: the save button, a touch outside or back.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                setContactsText();
            }
        });
        dialog.show();
    }

    /**
     * A successful save closes the screen on OK, and so does a failed fetch of the stored visit.
     */
    public void setStatusDialog(final boolean isStatus, String titleText) {
        // A failed store or update keeps the filled form for another save; e.g. a "fail" reply to
        // an update shows its message, and OK only closes the dialog.
        final boolean isClosing = isStatus || _requestType.equalsIgnoreCase("show");
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView statusIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);
        if (isStatus) {
            statusIcon.setImageResource(R.drawable.ic_success_icon);
        } else {
            statusIcon.setImageResource(R.drawable.ic_nodata);
        }
        dialogTitle.setText(titleText);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (isClosing) {
                    RecordVisitsActivity.this.finish();
                }
            }
        });
        dialog.show();
    }

    // Returns "" when the key is missing or null
    private String optString(JSONObject mObject, String key) {
        // isNull covers both a missing key and JSON null; optString alone would return the text
        // "null" for a JSON null.
        if (mObject.isNull(key)) {
            return "";
        }
        return mObject.optString(key);
    }
}
