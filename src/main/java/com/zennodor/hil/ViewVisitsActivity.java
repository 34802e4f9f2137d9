/*
 * Loads one recorded visit for a firm and date from the server, then shows it read-only, shows an
 * entry form or a no-data layout, or opens a status dialog that closes the screen. onCreate takes
 * the firm name, id, date and role from the launching Intent and fills the header views. If a
 * network is active, it sends a GET through CustomRequest, and getParams_2 builds that request's
 * parameters from those values, the stored API token and the user's hierarchy ids. The reply
 * reaches onResponse or onErrorResponse. The isEdited and isDateSelected flags are read when
 * parameters are built, so a request built after createView carries the remark fields.
 */
package com.zennodor.hil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is both the Volley error listener and the app's VolleyHandler, which is why
 * volleyConn passes this instance twice to CustomRequest.
 */
public class ViewVisitsActivity extends AppCompatActivity implements Response.ErrorListener ,VolleyHandler<Object>{

    DB dataBase;
    RelativeLayout noDataLayout;
    ImageView editBtn;
    Button saveBtn;
    ScrollView dataLayout;
    ImageView visitBtn;
    TextView disName,dateVisit,roleVal,contactsVal,contactsTitle,
            nextVisitDate,_objEditVal,_disVal,_outVal,_compInfoVal,datePicker;

    /**
     * The remark strings (_objVal, _discussionVal, _outcomeVal, _competitorInfo) are copied from
     * the loaded visit, and getParams_2 sends them back as remarks[...] only when isEdited is
     * true.
     */
    String _nameVal, _idVal, _dateVal,_objVal, _discussionVal,_outcomeVal,_date,_competitorInfo,_roleName = null;

    /**
     * One spinner dialog is shared by every request: volleyConn shows it, and both callbacks
     * dismiss it before doing anything else.
     */
    private ProgressDialog dialog;
    private AppPreferences userPref;
    /**
     * Kept so onDestroy can cancel the request that is still in flight.
     */
    private CustomRequest jsObjRequest;
    /**
     * isEdited makes onResponse treat success as a save confirmation and makes getParams_2 add
     * remark fields. isDateSelected chooses between _date and an empty next_visit_date.
     * isDialogFirstSelected is cleared after the first contacts dialog opens.
     */
    boolean isEdited = false, isDateSelected = false,isDialogFirstSelected = true;


    /**
     * Next visit date as loaded from the server, or "N/A" when the server sends none.
     */
    String nextDateVal;

    /**
     * These four lists run in parallel: index i in each describes the same contact, in response
     * order. The contacts click handler reads all four by the same index, so they must always be
     * filled together.
     */
    List<String> contactsId = new ArrayList<>();
    List<String> contactsName = new ArrayList<>();
    List<String> contactsMobile = new ArrayList<>();
    List<String> contactsType = new ArrayList<>();

    /**
     * Holds the adapter's contact list as it stood at the latest save press in the contacts
     * dialog.
     */
    List<DialogRecVisitsInfo> stList = new ArrayList<>();


    /**
     * Wrapping the base context with Calligraphy lets its custom fonts apply to every view
     * inflated by this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Views are looked up before the request starts because both callbacks write into them, and a
     * missing reference there would fail on arrival of the reply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_visits);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // The custom back view inside the toolbar replaces the standard navigation and simply
        // finishes the activity.
        View customNav = toolbar.findViewById(R.id.recVists_backbtn);
        customNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewVisitsActivity.this.finish();
            }
        });

        // Removing the navigation icon and zeroing the content insets lets the toolbar's custom
        // layout span the full width.
        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // These four extras drive the screen: the role string picks the label text below and the
        // id parameter name in getParams_2.
        _nameVal = getIntent().getStringExtra("firm_name");
        _idVal = getIntent().getStringExtra("firm_id");
        _dateVal = getIntent().getStringExtra("selected_date");
        _roleName = getIntent().getStringExtra("roleVal");

        userPref = new AppPreferences(this);
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        dataBase = new DB(this);

        contactsTitle = (TextView) findViewById(R.id.title_contactsText);
        contactsVal = (TextView) findViewById(R.id.recVisits_selectContacts);
        disName = (TextView) findViewById(R.id.recVisits_disName);
        disName.setText(_nameVal);
        dateVisit = (TextView) findViewById(R.id.recVisits_dateVal);
        dateVisit.setText(_dateVal);
        roleVal = (TextView) findViewById(R.id.recVisits_roleVal);
        // "distributor" and "retailer" are matched case-sensitively, while the two project roles
        // ignore case. A role matching none leaves the label as the layout defines it.
        if (_roleName.equals("distributor")) {
            roleVal.setText(getResources().getString(R.string.view_visits_dist_name));
        }else if (_roleName.equals("retailer")) {
            roleVal.setText(getResources().getString(R.string.view_visits_ret_name));
        }else if (_roleName.equalsIgnoreCase("b2b_projects")) {
            roleVal.setText(getResources().getString(R.string.view_visits_b2b_projects));
        }else if (_roleName.equalsIgnoreCase("trade_projects")) {
            roleVal.setText(getResources().getString(R.string.view_visits_trade_projects));
        }
        nextVisitDate = (TextView) findViewById(R.id.recVisits_nextDateVal);
        datePicker = (TextView) findViewById(R.id.recVisits_selectDate);

        _objEditVal = (TextView) findViewById(R.id.recVisits_objValEdit);
        _disVal = (TextView) findViewById(R.id.recVisits_discValEdit);
        _outVal = (TextView) findViewById(R.id.recVisits_outcomeValEdit);
        _compInfoVal = (TextView) findViewById(R.id.recVisits_competitorInfoEdit);

        editBtn = (ImageView) findViewById(R.id.recVisits_editBtn);
        saveBtn = (Button) findViewById(R.id.recVisits_saveBtn);


        visitBtn = (ImageView)findViewById(R.id.viewVisits_editBtn);

        // Opens RecordVisitsActivity with the same four extras plus state "edit", then finishes
        // this screen, so going back from the editor does not return here.
        visitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent recordVisits = new Intent(ViewVisitsActivity.this,RecordVisitsActivity.class);
                recordVisits.putExtra("firm_name",_nameVal);
                recordVisits.putExtra("firm_id",_idVal);
                recordVisits.putExtra("selected_date",_dateVal);
                recordVisits.putExtra("roleVal",_roleName);
                recordVisits.putExtra("state","edit");
                startActivity(recordVisits);
                ViewVisitsActivity.this.finish();
            }
        });


        // onResponse swaps these two layouts when the server returns an empty visit list.
        noDataLayout = (RelativeLayout) findViewById(R.id.noDataLayout);
        dataLayout = (ScrollView) findViewById(R.id.viewLayout);


        // With no active network, no request is sent and the status dialog explains why; pressing
        // its OK button closes the activity.
        if(isNetworkAvailable()){
            String url = "https://visits.example/api/android/v/1.0/visits/show";
            volleyConn(url,Request.Method.GET);
        }else {
            setStatusDialog(false,getResources().getString(R.string.no_network_connection));
        }

    }


    /**
     * The parameters are built at call time by getParams_2, so the current flags and field values
     * are what gets sent. The request is queued under the tag "ViewVisits", and the spinner is
     * shown after it is queued.
     */
    public void volleyConn(String url,int method){
        jsObjRequest = new CustomRequest(method,
                url, getParams_2(), this, this,PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsObjRequest, "ViewVisits");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Cancelling the outstanding request before teardown means Volley does not deliver a reply
     * into the views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (jsObjRequest != null) {
            jsObjRequest.cancel();
        }
        super.onDestroy();
    }


    /**
     * Builds the form map for the visit request. The role is first mapped to a code from 0 to 3,
     * and the code picks the id key. Both project roles send project_id, and an unknown role maps
     * to -1, which adds no id key at all. For example, role "retailer" with id "42" and no date
     * picked gives api_token, retailer_id=42, visit_date, next_visit_date="" and any non-empty
     * hierarchy ids.
     */
    public Map<String, String> getParams_2() {
        Map<String, String> params_2 = new HashMap<>();
        params_2.put("api_token",dataBase.getApiToken());
        int nameVal;
        Log.e("RoleName",_roleName);
        switch (_roleName) {
            case "distributor":
                nameVal = 0;
                break;
            case "retailer":
                nameVal = 1;
                break;
            case "b2b_projects":
                nameVal = 2;
                break;
            case "trade_projects":
                nameVal = 3;
                break;
            default:
                nameVal = -1;
                break;
        }
        switch (nameVal) {
            case 0:
                params_2.put("distributor_id",_idVal);
                Log.e("distributor_id",_idVal);
                break;
            case 1:
                params_2.put("retailer_id",_idVal);
                Log.e("retailer_id",_idVal);
                break;
            case 2:
                params_2.put("project_id",_idVal);
                Log.e("project_id",_idVal);
                break;
            case 3:
                params_2.put("project_id",_idVal);
                Log.e("project_id",_idVal);
                break;
        }

        Log.e("visit_date",String.valueOf(_dateVal));

        params_2.put("visit_date",_dateVal);

        // The remark keys use bracket notation for nested form fields, and they appear only after
        // createView has set isEdited.
        if(isEdited){
            params_2.put("remarks[objective]",_objVal);
            params_2.put("remarks[discussion]",_discussionVal);
            params_2.put("remarks[outcome]",_outcomeVal);
            params_2.put("remarks[competitor_information]",_competitorInfo);
        }
        // next_visit_date is always present in the map; it is an empty string when no date was
        // chosen.
        if(isDateSelected){
            params_2.put("next_visit_date",_date);
        } else {
            params_2.put("next_visit_date", "");
        }
        // Each hierarchy id (asm, mdo, rsm, state head) is added only when its stored preference
        // is non-empty, so the server receives only the levels that apply to this user.
        if(!userPref.getAsmId().isEmpty()){
            params_2.put("asm_id",userPref.getAsmId());
            Log.e("asm_id",String.valueOf(userPref.getAsmId()));
        }

        if(!userPref.getMdoId().isEmpty()){
            params_2.put("mdo_id",userPref.getMdoId());
            Log.e("mdo_id",String.valueOf(userPref.getMdoId()));
        }

        if(!userPref.getRsmId().isEmpty()){
            params_2.put("rsm_id",userPref.getRsmId());
            Log.e("rsm_id",String.valueOf(userPref.getRsmId()));
        }

        if(!userPref.getStateheadId().isEmpty()){
            params_2.put("state_head_id",userPref.getStateheadId());
            Log.e("state_head_id",String.valueOf(userPref.getStateheadId()));
        }
        return params_2;
    }


    /**
     * Returns true only when an active network exists and reports itself connected. It does not
     * test whether the server can actually be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The spinner is dismissed first, whatever the error type is. Any exception thrown while
        // handling the error is caught and printed, so this callback itself cannot crash the
        // activity.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                // Network (other than no connection), server and auth errors are only logged, and
                // the screen stays as it is. Timeouts, any other error and a null error show a
                // status dialog that closes the activity when OK is pressed.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("ViewVisits_Act_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("ViewVisits_Act_Err", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("ViewVisits_Act_Err", getResources().getString(R.string.auth_error));
                } else if (error instanceof NoConnectionError) {
                    setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false,getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                }
            } else {
                setStatusDialog(false,getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Session errors reported through VolleyHandler are deliberately ignored on this screen.
     */
    @Override
    public void onSessionError(String message) {

    }





    /**
     * Only String replies are parsed. The status "success" or "fail" is compared ignoring case,
     * and any other status leaves the screen unchanged.
     */
    @Override
    public void onResponse(Object response, PARSER_TYPE parser_type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Log.e("Login_TAG", String.valueOf(response));

        if (null != response && response instanceof String) {
            try {
                JSONObject resp = new JSONObject((String) response);
                String status = resp.optString("status");
                if (status.equalsIgnoreCase("success")) {
                    // With isEdited false, the reply is the visit lookup. With isEdited true, a
                    // success reply confirms that the entered visit was created.
                    if (!isEdited) {
                        final JSONObject data = resp.getJSONObject("data");

                        // The server sends "visit" either as an array, meaning no single visit to
                        // show, or as an object holding the visit itself.
                        Object obj = data.get("visit");

                        if (obj instanceof JSONArray) {
                            JSONArray mArray = data.getJSONArray("visit");
                            Log.e("VisitArray", "" + mArray);
                            // For an empty list, users whose stored role is "mdo" get the entry
                            // form through createView, and everyone else sees the no-data layout.
                            if(mArray.length()==0){

                                if(dataBase.getEmpRole().equals("mdo")){
                                    createView();
                                }else {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                    dataLayout.setVisibility(View.GONE);
                                }
                            }
                            
                        } else if (obj instanceof JSONObject) {
                            final JSONObject mObj = data.getJSONObject("visit");

                            // The local optString helper turns every missing field into "N/A", so
                            // each view receives some text even from a partial reply.
                            String firmName = optString(mObj,"firm_name");
                            disName.setText(firmName);

                            String visitDate = optString(mObj,"visit_date");
                            dateVisit.setText(visitDate);

                            // If "remarks" is absent, optJSONObject returns null, and each remark
                            // below then shows "N/A" through the helper. The four remark views are
                            // disabled so the loaded text stays read-only.
                            JSONObject nextObj = mObj.optJSONObject("remarks");

                            String objective = optString(nextObj, "objective");
                            _objEditVal.setText(objective);
                            _objEditVal.setEnabled(false);
                            _objVal = objective;

                            String discussion = optString(nextObj, "discussion");
                            _disVal.setText(discussion);
                            _disVal.setEnabled(false);
                            _discussionVal = discussion;

                            String outcome = optString(nextObj, "outcome");
                            _outVal.setText(outcome);
                            _outVal.setEnabled(false);
                            _outcomeVal = outcome;

                            String _nxtVal = optString(mObj, "next_visit_date");
                            nextVisitDate.setText(_nxtVal);
                            nextDateVal = _nxtVal;

                            String _compVal = optString(nextObj,"competitor_information");
                            _compInfoVal.setText(_compVal);
                            _compInfoVal.setEnabled(false);
                            _competitorInfo = _compVal;

                            // Contacts are shown only for the two project roles. The lists are
                            // cleared first so that a repeated reply does not duplicate entries. A
                            // missing contacts array skips the loop and yields "0 Contacts".
                            if(_roleName.equalsIgnoreCase("b2b_projects") || _roleName.equalsIgnoreCase("trade_projects")){
                                contactsId.clear();
                                contactsName.clear();
                                contactsMobile.clear();
                                contactsType.clear();
                                final JSONArray contactsArr = mObj.optJSONArray("contacts");
                                for (int i=0;contactsArr != null && i<contactsArr.length();i++){
                                    JSONObject contactsObj = contactsArr.optJSONObject(i);
                                    String contactsId1 =  optString(contactsObj,"id");
                                    contactsId.add(contactsId1);
                                    String contactsName1 =  optString(contactsObj,"name");
                                    contactsName.add(contactsName1);
                                    String contactsMobile1 =  optString(contactsObj,"mobile");
                                    contactsMobile.add(contactsMobile1);
                                    String contactsType1 =  optString(contactsObj,"type");
                                    contactsType.add(contactsType1);
                                }
                                contactsTitle.setVisibility(View.VISIBLE);
                                contactsVal.setVisibility(View.VISIBLE);
                                // Each click rebuilds a fresh list of DialogRecVisitsInfo objects
                                // from the four parallel lists and opens the dialog in read-only
                                // mode.
                                contactsVal.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ArrayList<DialogRecVisitsInfo> recVisitsInfo = new ArrayList<>();
                                        for(int i=0;i< contactsName.size();i++){
                                            DialogRecVisitsInfo dialogRecVisitsInfo = new DialogRecVisitsInfo();
                                            dialogRecVisitsInfo.setName(contactsName.get(i));
                                            dialogRecVisitsInfo.setPhnum(contactsMobile.get(i));
                                            dialogRecVisitsInfo.setType(contactsType.get(i));
                                            dialogRecVisitsInfo.setId(contactsId.get(i));
                                            recVisitsInfo.add(dialogRecVisitsInfo);
                                        }
                                        setContactsDialog(recVisitsInfo,false);
                                    }
                                });
                                // For example, three parsed contacts give the label "3 Contacts".
                                String contactsText = contactsName.size() + " Contacts";
                                contactsVal.setText(contactsText);
                            }else {
                                contactsTitle.setVisibility(View.GONE);
                                contactsVal.setVisibility(View.GONE);
                            }


                        }
                    } else {
                        setStatusDialog(true, "Created Successfully!");
                    }
                } else if (status.equalsIgnoreCase("fail")) {
                    // On failure, error.messages is scanned and the last String entry wins, while
                    // non-string entries are skipped. For example, ["a","b"] shows "b". If there
                    // is no string, a null title is passed to the dialog.
                    JSONObject errObj = resp.optJSONObject("error");
                    JSONArray messages = errObj != null ? errObj.optJSONArray("messages") : null;

                    String eString = null;
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        // messages.get throws JSONException on a bad index; that exception is
                        // caught by the handler around the parsing.
                        Object mObj = messages.get(i);
                        if (mObj instanceof String) {
                            eString = String.valueOf(mObj);
                        }
                    }
                    setStatusDialog(false, eString);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Turns the screen into an entry form. Setting isEdited makes later requests carry the remarks
     * and makes a later success show "Created Successfully!". The static next-date text is hidden
     * in favour of the date picker.
     */
    private void createView() {
        isEdited = true;

        saveBtn.setVisibility(View.VISIBLE);
        _objEditVal.setVisibility(View.VISIBLE);
        _disVal.setVisibility(View.VISIBLE);
        _outVal.setVisibility(View.VISIBLE);
        _compInfoVal.setVisibility(View.VISIBLE);
        nextVisitDate.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);

    }

    /**
     * Builds a one-off dialog; this local dialog shadows the spinner field. isStatus picks the
     * success or no-data icon, while the title text is set the same way either way. OK dismisses
     * the dialog and finishes the activity, so every status dialog ends the screen.
     */
    public void setStatusDialog(boolean isStatus, String titleText) {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView statusIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);
        if (isStatus) {
            statusIcon.setImageResource(R.drawable.ic_success_icon);
            dialogTitle.setText(titleText);
        } else {
            statusIcon.setImageResource(R.drawable.ic_nodata);
            dialogTitle.setText(titleText);
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ViewVisitsActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Shows the contacts in a list dialog that closes on an outside touch; isEditable controls
     * whether the save button appears. Both branches build the adapter the same way, and the first
     * call only clears isDialogFirstSelected.
     */
    public void setContactsDialog(ArrayList<DialogRecVisitsInfo> contactsInfo, boolean isEditable) {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_recvisits_contacts);
        dialog.setCanceledOnTouchOutside(true);

        RecyclerView mRecyclerView = (RecyclerView) dialog.findViewById(R.id.Dialog_recvisits_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        final DialogRecVisitsAdapter mAdapter;

        if(isDialogFirstSelected){
            mAdapter = new DialogRecVisitsAdapter(this, contactsInfo, isEditable);
            isDialogFirstSelected = false;
        }else {
            mAdapter = new DialogRecVisitsAdapter(this, contactsInfo, isEditable);
        }

        mRecyclerView.setAdapter(mAdapter);

        Button saveBtn = (Button) dialog.findViewById(R.id.Dialog_recvisits_saveBtn);
        if(isEditable){
            saveBtn.setVisibility(View.VISIBLE);
        }else {
            saveBtn.setVisibility(View.GONE);
        }
        // Save stores the adapter's list in stList, then joins the types of selected contacts,
        // each preceded by a newline, and logs the result. For example, selected types "A" and "B"
        // give "\nA\nB". The dialog is then dismissed.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder builder = new StringBuilder();
                stList = mAdapter.getContactsList();
                for(int i=0;i<stList.size();i++){
                    DialogRecVisitsInfo dialogRecVisitsInfo = stList.get(i);
                    if(dialogRecVisitsInfo.isSelected()){
                        builder.append("\n").append(dialogRecVisitsInfo.getType());
                    }
                }
                Log.e("RecVisitsDialogData",builder.toString());
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Returns "N/A" when the object is null or the key is missing or null
    private String optString(JSONObject mObject,String key){
        String sObj = "N/A";
        if(mObject == null || mObject.isNull(key)){
            sObj = "N/A";
        }else {
            sObj = mObject.optString(key);
        }
        return sObj;
    }




}
