/*
 * Lets the user edit an existing prospect record (Distributor, Wholesaler, Builder or Customer):
 * it fills a form from intent extras and then sends the edited values to the server. On creation
 * it starts a chain of three GET requests, in this order: current statuses, primary categories,
 * then next steps. Each request is sent from the success handler of the one before, and each fills
 * a spinner whose first entry is a "Select" placeholder with id "0". Every Volley callback comes
 * back to the shared onResponse, which picks its branch from _requestType, so that field must be
 * set before each request is queued. Save runs getValidValues, which copies the form into fields
 * that getParams_2 then sends as the update request; success shows a dialog whose OK button closes
 * the screen.
 */
package com.zennodor.hil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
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
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.CurrentStatusModel;
import com.zennodor.hil.models.NextStepsModel;
import com.zennodor.hil.models.PrimaryCategoryModel;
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

public class EditPrespDistActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {
    /**
     * Type spinner backed by _typeStatus; its positions 0 to 3 are the fixed order Distributor,
     * Wholesaler, Builder, Customer, which both the type listener and the intent preselection rely
     * on.
     */
    Spinner _typeSelect;
    Spinner _currentStatus;

    /**
     * Lead status choices in the fixed order Hot, Warm, Dropped; the lead spinner listener and the
     * preselection from the "_probability" extra both map positions 0, 1 and 2 onto this order.
     */
    List<String> leadval=new ArrayList<>();
    Spinner leadSpinner;

    /**
     * Display names for the primary category and next steps spinners, filled in the same index
     * order as primaryCategory and nextStepsModel, so a spinner position is also a valid index
     * into the matching model list.
     */
    public List<String> _pCatValues = new ArrayList<String>();
    public List<String> _nStepsValues = new ArrayList<String>();
    Spinner _primaryCategory;
    Spinner _nextSteps;
    LinearLayout _primaryCategoryLayout;
    TextInputLayout remarksLayout;
    /**
     * True when the selected type is Distributor (position 0) or Customer (position 3); only then
     * is the primary category row shown, required by getValidValues and sent with
     * primary_category_id and primary_brands_dealing_in.
     */
    boolean isRolesSelected=true;
    List<String> _typeStatus = new ArrayList<>();
    /**
     * Id and name pairs for current statuses. Index 0 is always the "Select" placeholder with id
     * "0", followed by the server entries in response order, so spinner position i maps straight
     * to currentStatusModel.get(i).
     */
    private ArrayList<CurrentStatusModel> currentStatusModel = new ArrayList<>();
    public List<String> _cStatusValues = new ArrayList<String>();
    private ArrayList<PrimaryCategoryModel> primaryCategory = new ArrayList<>();
    private ArrayList<NextStepsModel> nextStepsModel = new ArrayList<>();


    /**
     * Local store that supplies the api_token added to every request this screen sends.
     */
    DB dataBase;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its font handling applies to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Form inputs. Their text is read only by getValidValues when Save is pressed, not kept in
     * sync while the user types.
     */
    EditText firmName,propName,PF_month,mobileNum,altNumberEdit,brandsDealingIn,monthlyTrunoverEdit,addressEdit,remarksEdit;


    /**
     * Values taken from the launching intent. _mobileNum, _addressVal, monthlyTurnoverIIntent,
     * altNumberIntent and _remarksVal are later overwritten by getValidValues with the edited text
     * before being sent.
     */
    String _fName,_pName,_retMapped,_lStatus,_idVal,_potMonth,_type,_mobileNum,_parentName,_leadText,_propName,brandsDealingInIntent,monthlyTurnoverIIntent,_addressVal;

     /**
      * Lower-case type name, for example "wholesaler", sent as the "type" parameter; set by the
      * type listener and by the intent preselection.
      */
     String _typeVal;

     /**
      * Set only inside getValidValues, so getParams_2 reads these only after a successful
      * validation on Save.
      */
     String _firmName;
     String _PF_month;

    /**
     * Selected ids of the three server-backed spinners, held as strings. "0" means the placeholder
     * is selected, and null means the spinner has not reported a selection yet; getValidValues
     * treats both as no choice.
     */
    String _primaryCategoryLayoutVal;
    String _nextStepVal;
    String _currentStatusVal;
    /**
     * Read from the extras when present and stored here; none of the methods below reads it.
     */
    String _statusSelected;
    String _brandsDealingIn;
    String _remarksVal;
    /**
     * Names the request whose response is expected next: "current_status", "primary_category",
     * "next_steps" or "update". onResponse reads it when the response arrives, so the value at
     * that moment decides which branch parses the body.
     */
    String _requestType;
    String altNumberIntent;
    /**
     * Ids passed in the intent (default 0), used after each list loads to preselect the matching
     * spinner entry; 0 matches the placeholder id "0".
     */
    int primaryCategoryIntent;
    int nextStepsIntent;
    int currentStatusIntent;

    /*
     * Progress Dialog
     * */
    private ProgressDialog dialog;

    /**
     * True while "Dropped" is the selected lead status; it makes the remarks field mandatory in
     * getValidValues.
     */
    boolean _remarksSelected;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be inflated before the findViewById lookups below.
        setContentView(R.layout.activity_edit_presp_dist);


        // Created before any request is queued, because every params builder reads the API token
        // from it.
        dataBase = new DB(EditPrespDistActivity.this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The toolbar's own navigation icon is removed just below, so this custom back view is the
        // toolbar's only way to close the screen.
        View backBtn = toolbar.findViewById(R.id.addPrespDist_backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // The view ids use the APD_ prefix, so the layout shares id names with the add screen.
        firmName = findViewById(R.id.APD_firmName);
        propName = findViewById(R.id.APD_propName);
        brandsDealingIn = findViewById(R.id.APD_primaryBrandsDealingIn);
        PF_month = findViewById(R.id.APD_PF_month);
        mobileNum = findViewById(R.id.APD_mobileNum);
        leadSpinner = findViewById(R.id.ED_leadStatusDrop);
        _primaryCategory = findViewById(R.id.APD_primaryCategorySpinner);
        _nextSteps = findViewById(R.id.APD_nextStepSpinner);
        _typeSelect = findViewById(R.id.APD_typeSpinner);
        _currentStatus = findViewById(R.id.APD_currentStatusSpinner);
        remarksEdit = findViewById(R.id.APD_remarks);
        remarksLayout = findViewById(R.id.APD_remarksLayout);
        addressEdit = findViewById(R.id.APD_address);
        _primaryCategoryLayout = findViewById(R.id.APD_primaryCategoryLayout);
        altNumberEdit = findViewById(R.id.APD_altMobileNum);
        monthlyTrunoverEdit = findViewById(R.id.APD_monthlyTurnover);




        // Starts the status, category, next-steps chain. Only the first request is sent here; the
        // other two are queued from onResponse after the previous list loads.
        if (isNetworkAvailable()) {
            _requestType="current_status";
            _CurrentStatusRequest("https://api.example/api/android/v/1.0/current-stages");
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }

            // Each string extra both seeds a field and fills its EditText, so the form opens
            // showing the current record.
            _fName = getIntent().getStringExtra("_firmName");
             firmName.setText(_fName);
             _mobileNum = getIntent().getStringExtra("mobile");
            mobileNum.setText(_mobileNum);

            _parentName = getIntent().getStringExtra("parentName");

            _idVal = getIntent().getStringExtra("_idVal");
            // The "_probability" extra holds the lead status text (Hot, Warm or Dropped) that
            // preselects leadSpinner further down.
            _lStatus = getIntent().getStringExtra("_probability");
            _retMapped = getIntent().getStringExtra("_retMapped");
            _pName = getIntent().getStringExtra("_propName");
            propName.setText(_pName);
            _potMonth = getIntent().getStringExtra("_potMonth");
            PF_month.setText(_potMonth);
            _type = getIntent().getStringExtra("_type");
            // Int extras default to 0 when absent, which later selects the "Select" placeholder
            // because its id is "0".
            nextStepsIntent = getIntent().getIntExtra("_nextSteps",0);
            currentStatusIntent = getIntent().getIntExtra("_currentStatus",0);
            primaryCategoryIntent = getIntent().getIntExtra("_primaryCategory",0);
            altNumberIntent = getIntent().getStringExtra("_alternateMobileNumber");
            altNumberEdit.setText(altNumberIntent);
            brandsDealingInIntent = getIntent().getStringExtra("_brandsDealingIn");
            brandsDealingIn.setText(brandsDealingInIntent);
            monthlyTurnoverIIntent = getIntent().getStringExtra("_monthlyTurnover");
            monthlyTrunoverEdit.setText(monthlyTurnoverIIntent);
            _addressVal = getIntent().getStringExtra("address");
            addressEdit.setText(_addressVal);
         _remarksVal = getIntent().getStringExtra("_remarks");
         remarksEdit.setText(_remarksVal);

        // "_statusSelected" is optional, so it is only read when the key is present in the extras.
        if(getIntent().getExtras().containsKey("_statusSelected")) {
            _statusSelected = getIntent().getExtras().getString("_statusSelected");
        }


        // Progress dialog shared by every request method and dismissed in onResponse or
        // errorResponse; touches outside it do not cancel it.
        dialog = new ProgressDialog(EditPrespDistActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);



        // The insertion order here defines positions 0 to 3 for the type listener and the
        // preselection block; reordering these lines changes which types show the primary
        // category.
        _typeStatus.add("Distributor");
        _typeStatus.add("Wholesaler");
        _typeStatus.add("Builder");
        _typeStatus.add("Customer");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(EditPrespDistActivity.this, R.layout.spinner_item, R.id.spinner_title, _typeStatus);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        _typeSelect.setAdapter(adapter);

        _typeSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 1 (Wholesaler) and 2 (Builder) hide the primary category and brands
                // fields and clear isRolesSelected; for example, picking Wholesaler makes
                // getValidValues skip the category check and getParams_2 leave out both category
                // fields.
                if (i!=0 && i!=3){
                    isRolesSelected=false;

                    _primaryCategoryLayout.setVisibility(View.GONE);
                    brandsDealingIn.setVisibility(View.GONE);
                }else {
                    isRolesSelected=true;
                    _primaryCategoryLayout.setVisibility(View.VISIBLE);
                    brandsDealingIn.setVisibility(View.VISIBLE);
                }
                // Lower-cases the label, so "Customer" becomes "customer" for the "type"
                // parameter.
                _typeVal = _typeStatus.get(i).toLowerCase();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Preselects the type from the intent with a case-insensitive match and sets the same
        // visibility and flag as the listener would. A value matching none of the four names
        // changes nothing here.
        if (!_type.isEmpty()) {
            if (_type.equalsIgnoreCase("distributor")) {
                _typeVal = _typeStatus.get(0).toLowerCase();
                _typeSelect.setSelection(0);
                isRolesSelected=true;
                _primaryCategoryLayout.setVisibility(View.VISIBLE);
                brandsDealingIn.setVisibility(View.VISIBLE);
            } else if(_type.equalsIgnoreCase("wholesaler")) {
                _typeVal = _typeStatus.get(1).toLowerCase();
                _typeSelect.setSelection(1);
                isRolesSelected=false;
                _primaryCategoryLayout.setVisibility(View.GONE);
                brandsDealingIn.setVisibility(View.GONE);
            } else if(_type.equalsIgnoreCase("builder")) {
                _typeVal = _typeStatus.get(2).toLowerCase();
                _typeSelect.setSelection(2);
                isRolesSelected=false;
                _primaryCategoryLayout.setVisibility(View.GONE);
                brandsDealingIn.setVisibility(View.GONE);
            } else if(_type.equalsIgnoreCase("customer")) {
                _typeVal = _typeStatus.get(3).toLowerCase();
                _typeSelect.setSelection(3);
                isRolesSelected=true;
                _primaryCategoryLayout.setVisibility(View.VISIBLE);
                brandsDealingIn.setVisibility(View.VISIBLE);
            }
        }

        // Save sends the update only when validation passes and a network is active; _requestType
        // is set to "update" before queuing so onResponse shows the success dialog for this
        // response.
        findViewById(R.id.APD_saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getValidValues()) {
                    if (isNetworkAvailable()) {
                        _requestType="update";
                        // The record id from the intent is placed in the URL path, and the edited
                        // fields travel as the request parameters built by getParams_2.
                        volleyConn("https://api.example/api/android/v/1.0/distributors/"+_idVal+"/update");
                    } else {
                        setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                    }
                }
            }
        });


        // Same order as the lead listener's switch cases 0, 1 and 2.
        leadval.add("Hot");
        leadval.add("Warm");
        leadval.add("Dropped");

        ArrayAdapter<String> leadAdapter = new ArrayAdapter<String>(EditPrespDistActivity.this, R.layout.spinner_item, R.id.spinner_title, leadval);
        leadAdapter.setDropDownViewResource(R.layout.spinner_item);
        leadSpinner.setAdapter(leadAdapter);

        // Matching is case-insensitive; a null or unrecognised status leaves the spinner at its
        // default first entry, Hot.
        if (_lStatus != null) {
            if (_lStatus.equalsIgnoreCase("Hot")) {
                leadSpinner.setSelection(0);
            } else if (_lStatus.equalsIgnoreCase("Warm")) {
                leadSpinner.setSelection(1);
            } else if (_lStatus.equalsIgnoreCase("Dropped")) {
                leadSpinner.setSelection(2);
            }

        }


        leadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every case stores the lower-case label as _leadText, sent as "status[0]". Only
                // Dropped (case 2) marks the remarks as required and adds an asterisk to the hint.
                switch (position) {
                    case 0:
                        _leadText = leadval.get(position).toLowerCase();

                        remarksLayout.setVisibility(View.VISIBLE);
                        remarksLayout.setHint("Remarks");
                        _remarksSelected = false;
                        break;
                    case 1:
                        _leadText = leadval.get(position).toLowerCase();

                        remarksLayout.setVisibility(View.VISIBLE);
                        remarksLayout.setHint("Remarks");

                        _remarksSelected = false;
                        break;
                    case 2:
                        _leadText = leadval.get(position).toLowerCase();

                        remarksLayout.setVisibility(View.VISIBLE);
                        remarksLayout.setHint("Remarks for Dropped *");

                        _remarksSelected = true;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

}

    /**
     * Queues a GET with only the API token. Its response goes to the shared onResponse, which
     * handles it according to whatever _requestType holds at that moment.
     */
    public void  _otherProducts(String url) {
        CustomRequest mCustomReq = new CustomRequest(Request.Method.GET, url, getOtherProductsParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(mCustomReq, "AddPerspectiveOtherProducts`");
        if (dialog != null)
            dialog.show();
    }

    /**
     * The only parameter is the stored API token.
     */
    public Map<String, String> getOtherProductsParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());

        return params;
    }

    /**
     * Sends the update with the parameters from getParams_2, so getValidValues must have filled
     * _firmName, _propName and _PF_month first. The "EditPrespDist" tag groups the request in the
     * application queue.
     */
    public void volleyConn(String url) {
        CustomRequest mCustomReq = new CustomRequest(Request.Method.GET, url, getParams_2(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(mCustomReq, "EditPrespDist");
        if (dialog != null)
            dialog.show();
    }

    public Map<String, String> getParams_2() {
        Map<String, String> params = new HashMap<String, String>();
        // Spaces in the firm name, proprietor name and remarks are replaced by "%20" before
        // sending; for example, "Green Traders" becomes "Green%20Traders". The other fields are
        // sent unchanged.
        params.put("firm_name", _firmName.replace(" ", "%20"));
        params.put("name", _propName.replace(" ", "%20"));
        // The alternate number is left out when it is null, empty or the "N/A" marker.
        if(altNumberIntent !=null && !altNumberIntent.isEmpty() && !altNumberIntent.equalsIgnoreCase("N/A")) {
            params.put("alternate_mobile", altNumberIntent);
            Log.e("alternate_mobile", altNumberIntent);
        }
        params.put("address", _addressVal);
        params.put("current_monthly_turnover", monthlyTurnoverIIntent);
        // The same current-status id is sent twice, as "current_status" and as "current_stage_id".
        params.put("current_status", _currentStatusVal);
        Log.e("current_status",_currentStatusVal);
        params.put("next_step_id", _nextStepVal);
        Log.e("next_steps",_nextStepVal);
        params.put("potential_per_month", _PF_month);
        Log.e("potential_per_month", "" + _PF_month);
        params.put("mobile", _mobileNum);
        params.put("type", _typeVal);
        params.put("api_token", dataBase.getApiToken());
        // The lead status is sent under an indexed key, as a one-element array.
        params.put("status[0]",_leadText);
        Log.e("Remarks",_remarksVal);
        // Remarks are left out when null or equal to "N/A", ignoring case.
        if (_remarksVal != null && !_remarksVal.equalsIgnoreCase("N/A")) {
            params.put("remarks", _remarksVal.replace(" ", "%20"));
        }
        params.put("current_stage_id", _currentStatusVal);
        Log.e("current_stage_id",_currentStatusVal);


        // Category and brands are sent only for Distributor or Customer. getValidValues has
        // already rejected the "0" placeholder for these types, so a category id reaching this
        // point is a real one.
        if (isRolesSelected) {
            if (_primaryCategoryLayoutVal != null  && !_primaryCategoryLayoutVal.isEmpty()) {
                params.put("primary_category_id", _primaryCategoryLayoutVal);
                Log.e("primary_category", _primaryCategoryLayoutVal);
            }
            if(_brandsDealingIn != null && !_brandsDealingIn.isEmpty() && !_brandsDealingIn.equalsIgnoreCase("N/A")) {
                params.put("primary_brands_dealing_in", _brandsDealingIn);
                Log.e("pri_brands_Dealing_In", _brandsDealingIn);
            }
        }
        return params;
    }


    /**
     * Queues the first list request; its response fills the current-status spinner and then queues
     * the primary category request.
     */
    public void _CurrentStatusRequest(String url){
        CustomRequest mCustomReq = new CustomRequest(Request.Method.GET, url, getCurrentStatusParams(), this, this, PARSER_TYPE.DEFAULT);
        // The three list requests all share the "AddPrespDist" tag.
        MyApplication.getInstance().addToRequestQueue(mCustomReq, "AddPrespDist");
        if(dialog!=null)
            dialog.show();
    }

    public Map<String, String> getCurrentStatusParams() {
        Map<String, String> params = new HashMap<String,String>();
        params.put("api_token",dataBase.getApiToken());
        return params;
    }

    /**
     * Second request in the chain, queued from the current-status branch of onResponse after
     * _requestType is set to "primary_category".
     */
    public void _primaryCategoryLayoutRequest(String url){
        CustomRequest mCustomReq = new CustomRequest(Request.Method.GET, url, getPrimaryCategoryParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(mCustomReq, "AddPrespDist");
        if(dialog!=null)
            dialog.show();
    }

    public Map<String, String> getPrimaryCategoryParams() {
        Map<String, String> params = new HashMap<String,String>();
        params.put("api_token",dataBase.getApiToken());
        return params;
    }

    /**
     * Last request in the chain, queued from the primary-category branch of onResponse; its
     * response only fills the next steps spinner.
     */
    public void _NextStepsRequest(String url){
        CustomRequest mCustomReq = new CustomRequest(Request.Method.GET, url, getNextStepsParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(mCustomReq, "AddPrespDist");
        if(dialog!=null)
            dialog.show();
    }

    public Map<String, String> getNextStepsParams() {
        Map<String, String> params = new HashMap<String,String>();
        params.put("api_token",dataBase.getApiToken());
        return params;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        // Each request on this screen passes this activity as its error listener, so this
        // predicate removes all of them from the shared queue and no callback reaches the activity
        // after it is destroyed.
        MyApplication.getInstance().getRequestQueue().cancelAll(request -> request.getErrorListener() == this);
        super.onDestroy();
    }

    /*
     * VOLLEY EVENT CALLBACK METHODS
     */

    @Override
    public void onErrorResponse(VolleyError error) {

        // A 422 response body is parsed for a server message and shown in a dialog. errorResponse
        // then always runs: it dismisses the progress dialog and handles the error by type, and
        // since Volley reports a 4xx status as a ServerError, a 422 is only logged there.
        Log.e("Error_Json", "Test");
        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse != null && networkResponse.data != null && networkResponse.statusCode==422) {
            String jsonError = new String(networkResponse.data);
            String messageVal = trimMessage(jsonError);

            if(messageVal!=null) {
                Log.e("Error_Json", String.valueOf(messageVal));

                setStatusDialog(false,String.valueOf(messageVal));


            }
        }

        errorResponse(error);
    }

    /**
     * Expects a body shaped like {"error":{"messages":[...]}} and returns the last entry that is a
     * String; for ["Mobile taken","Name required"] it returns "Name required". It returns null
     * when there is no error object, no messages array, no string entry, or when the body is not
     * valid JSON.
     */
    public String trimMessage(String json) {
        String trimmedString = null;

        Log.e("JSON_String", String.valueOf(json) );

        try {
            JSONObject obj = new JSONObject(json);
            Log.e("JSON_Obj", String.valueOf(obj));
            JSONObject error = obj.optJSONObject("error");
            JSONArray messages = error != null ? error.optJSONArray("messages") : null;

            for (int i = 0; messages != null && i < messages.length(); i++) {
                Object messageObj = messages.get(i);
                if(messageObj instanceof String) {
                    trimmedString = String.valueOf(messageObj);
                    Log.e("JSON_Err", String.valueOf(trimmedString) );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }


    /**
     * The progress dialog is dismissed first, so it closes even when parsing fails below. Only
     * String responses are handled; any other type is ignored.
     */
    @Override
    public void onResponse(Object response, PARSER_TYPE mParserType) {

        /*
         * Dismiss the Progress Dialog
         */
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (response != null && response instanceof String) {
            String resp = (String)response;

                try {
                    JSONObject obj = new JSONObject(resp);
                    String status = obj.optString("status");

                    // Only a "success" status reaches the per-request branches; "fail" shows the
                    // server's message, and any other status is ignored.
                    if (status.equalsIgnoreCase("success")) {
                        if (_requestType.equalsIgnoreCase("current_status")) {
                            JSONArray jObj = obj.getJSONArray("data");
                            // The placeholder is added before the server rows, so it always sits
                            // at index 0 with id "0", matching the "i != 0" checks in the spinner
                            // listener.
                            currentStatusModel.add(new CurrentStatusModel("0", "Select"));

                            for (int i = 0; i < jObj.length(); i++) {
                                JSONObject productObj = jObj.getJSONObject(i);
                                String id = productObj.getString("id");
                                String name=productObj.getString("name");

                                currentStatusModel.add(new CurrentStatusModel(id, name));
                            }
                            // Copies names in model order so the adapter's positions line up with
                            // currentStatusModel indexes.
                            for (int i = 0; i <currentStatusModel.size(); i++) {
                                    _cStatusValues.add(currentStatusModel.get(i).getName());
                            }

                            ArrayAdapter<String> adapterCS = new ArrayAdapter<String>(EditPrespDistActivity.this, R.layout.spinner_item, R.id.spinner_title, _cStatusValues);
                            adapterCS.setDropDownViewResource(R.layout.spinner_item);
                            _currentStatus.setAdapter(adapterCS);
                            _currentStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Position 0 gives "0", which getValidValues rejects with
                                    // "Please select Current Status".
                                    if (i !=0){
                                        _currentStatusVal= currentStatusModel.get(i).getId();
                                    }else {
                                        _currentStatusVal ="0";
                                    }
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });
                            // Preselects the status passed in the intent by finding its id in
                            // model order; for ids ["0","3","7"] and an intent value of 7,
                            // indexOf("7") gives position 2.
                            List<String> list = new ArrayList<>();

                            for (int i = 0; i < currentStatusModel.size(); i++) {
                                list.add(currentStatusModel.get(i).getId());

                            }
                            _currentStatus.setSelection(list.indexOf(String.valueOf(currentStatusIntent)));

                            // The next request is queued only after this list is fully set up,
                            // which keeps the three lookups strictly in sequence.
                            if (isNetworkAvailable()) {
                                _requestType="primary_category";
                                _primaryCategoryLayoutRequest("https://api.example/api/android/v/1.0/primary-categories");
                            } else {
                                setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                            }

                        }
                        else if (_requestType.equalsIgnoreCase("primary_category")){
                            // Same placeholder rule as for current statuses: "Select" with id "0"
                            // always occupies index 0.
                            primaryCategory.add(new PrimaryCategoryModel("0", "Select"));
                            JSONArray jObj = obj.getJSONArray("data");
                            for (int i = 0; i < jObj.length(); i++) {
                                JSONObject productObj = jObj.getJSONObject(i);
                                String id = productObj.getString("id");
                                String name=productObj.getString("name");
                                primaryCategory.add(new PrimaryCategoryModel(id, name));
                            }
                            for (int i = 0; i <primaryCategory.size(); i++) {
                                _pCatValues.add(primaryCategory.get(i).getName());
                            }

                            ArrayAdapter<String> adapterPC = new ArrayAdapter<String>(EditPrespDistActivity.this, R.layout.spinner_item, R.id.spinner_title, _pCatValues);
                            adapterPC.setDropDownViewResource(R.layout.spinner_item);
                            _primaryCategory.setAdapter(adapterPC);
                            _primaryCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    if (i !=0){
                                        _primaryCategoryLayoutVal = primaryCategory.get(i).getId();
                                    }else {
                                        _primaryCategoryLayoutVal="0";
                                    }
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });
                            List<String> list = new ArrayList<>();

                            for (int i = 0; i < primaryCategory.size(); i++) {
                                list.add(primaryCategory.get(i).getId());

                            }
                            // Matches primaryCategoryIntent against the ids in model order; the
                            // default 0 selects the placeholder.
                            _primaryCategory.setSelection(list.indexOf(String.valueOf(primaryCategoryIntent)));

                            if (isNetworkAvailable()) {
                                // _requestType changes before the request is queued, so the
                                // next-steps response is routed to the branch below.
                                _requestType="next_steps";
                                _NextStepsRequest("https://api.example/api/android/v/1.0/next-steps");
                            } else {
                                setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                            }

                        }
                        else if (_requestType.equalsIgnoreCase("next_steps")){
                            // Placeholder first again, so _nextStepVal is "0" until the user picks
                            // a real step.
                            nextStepsModel.add(new NextStepsModel("0", "Select"));
                            JSONArray jObj = obj.getJSONArray("data");
                            for (int i = 0; i < jObj.length(); i++) {
                                JSONObject productObj = jObj.getJSONObject(i);
                                String id = productObj.getString("id");
                                String name=productObj.getString("name");
                                nextStepsModel.add(new NextStepsModel(id, name));
                            }
                            for (int i = 0; i <nextStepsModel.size(); i++) {
                                _nStepsValues.add(nextStepsModel.get(i).getName());
                            }
                            ArrayAdapter<String> adapterNS = new ArrayAdapter<String>(EditPrespDistActivity.this, R.layout.spinner_item, R.id.spinner_title, _nStepsValues);
                            adapterNS.setDropDownViewResource(R.layout.spinner_item);
                            _nextSteps.setAdapter(adapterNS);
                            _nextSteps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    if (i !=0){
                                        _nextStepVal = nextStepsModel.get(i).getId();
                                    }else {
                                        _nextStepVal="0";
                                    }
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });
                            List<String> list = new ArrayList<>();

                            for (int i = 0; i < nextStepsModel.size(); i++) {
                                list.add(nextStepsModel.get(i).getId());

                            }
                            // Last step of the chain; no further request is queued after the next
                            // steps list loads.
                            _nextSteps.setSelection(list.indexOf(String.valueOf(nextStepsIntent)));
                        }

                        else if (_requestType.equalsIgnoreCase("update")){

                            // Passing true makes the dialog's OK button finish the activity after
                            // an update succeeds.
                            setStatusDialog(true, "Edited Successfully!");

                        }

                    }

                    else if(status.equalsIgnoreCase("fail")) {
                        // Shows the last string entry from error.messages, using the same rule as
                        // trimMessage.
                        JSONObject error = obj.optJSONObject("error");
                        JSONArray messages = error != null ? error.optJSONArray("messages") : null;

                        String content = null;

                        for (int i = 0; messages != null && i < messages.length() ; i++) {
                            Object messageObj = messages.get(i);
                            if(messageObj instanceof String) {
                                content = String.valueOf(messageObj);
                            }
                        }

                        setStatusDialog(false, content);
                    }
                } catch (JSONException e) {
                    // A JSONException stops the current branch; any later request in the chain is
                    // then never queued.
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onSessionError(String response) {


    }

    /**
     * Network errors other than a missing connection, server and auth errors are only logged.
     * Timeouts, other error types and a null error show a dialog.
     */
    public void errorResponse(VolleyError error) {

        // The try block also covers the resource lookups and dialog creation, so an exception here
        // is printed rather than thrown back into the Volley callback.
        try {

            /*
             * Dismiss the Progress Dialog
             */
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (error != null) {

                // In Volley, NoConnectionError is a subclass of NetworkError, so it is excluded
                // here and falls through to the last branch, which shows the no-connection dialog.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    String message = getResources().getString(R.string.network_error);
                    Log.e("EditPspDist_Err",message);

                } else if (error instanceof ServerError) {
                    String message = getResources().getString(R.string.server_error);
                    Log.e("EditPspDist_Err",message);
                } else if (error instanceof AuthFailureError) {
                    String message = getResources().getString(R.string.auth_error);
                    Log.e("EditPspDist_Err",message);

                } else if (error instanceof TimeoutError) {
                    String message = getResources().getString(R.string.time_out_error);
                    setStatusDialog(false,message);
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
     * Checks fields in form order (firm, proprietor, potential per month, mobile, monthly
     * turnover, address, current status, next steps, then category and remarks). The first failure
     * sets an error or shows a dialog and returns false. While passing, each check copies its text
     * into the field that getParams_2 sends.
     */
    public boolean getValidValues(){

        // The alternate number is copied only when the field is non-empty.
        if(!altNumberEdit.getText().toString().isEmpty()) {
            altNumberIntent = altNumberEdit.getText().toString();
        }

        if (!firmName.getText().toString().isEmpty()) {
            _firmName = firmName.getText().toString();
            if (!propName.getText().toString().isEmpty()) {
                _propName = propName.getText().toString();


                if (!PF_month.getText().toString().isEmpty()) {
                    _PF_month = PF_month.getText().toString();

                    // The mobile number needs at least 10 characters; "98765" fails with "Please
                    // enter a Valid Mobile Number", and its digits are not otherwise checked.
                    if (!mobileNum.getText().toString().isEmpty() && mobileNum.getText().toString().length() >= 10) {
                        _mobileNum = mobileNum.getText().toString();


                        if (!monthlyTrunoverEdit.getText().toString().isEmpty()) {
                            monthlyTurnoverIIntent = monthlyTrunoverEdit.getText().toString();


                            if (!addressEdit.getText().toString().isEmpty()) {
                                _addressVal = addressEdit.getText().toString();


                                // Null, empty or the placeholder "0" all count as no current
                                // status selected.
                                if (_currentStatusVal != null && !_currentStatusVal.equalsIgnoreCase("0") && !_currentStatusVal.isEmpty()) {

                                    if (_nextStepVal != null && !_nextStepVal.equalsIgnoreCase("0") && !_nextStepVal.isEmpty()) {

                                        // Distributor and Customer must have a real primary
                                        // category; brands are optional and copied only when
                                        // typed.
                                        if (isRolesSelected){

                                            if (_primaryCategoryLayoutVal != null && !_primaryCategoryLayoutVal.isEmpty() && !_primaryCategoryLayoutVal.equalsIgnoreCase("0")) {

                                                if (!brandsDealingIn.getText().toString().isEmpty()) {
                                                    _brandsDealingIn = brandsDealingIn.getText().toString();
                                                }

                                                // With Dropped selected, empty remarks are rejected.
                                                // For the other statuses the text is taken as it is,
                                                // even when empty, unless it reads "N/A".
                                                if (_remarksSelected) {
                                                    if (!remarksEdit.getText().toString().isEmpty()) {
                                                        _remarksVal = remarksEdit.getText().toString();

                                                    } else {

                                                        remarksEdit.setError("Please enter Remarks for Dropped");
                                                        remarksEdit.requestFocus();return false;}
                                                } else if(!remarksEdit.getText().toString().equalsIgnoreCase("N/A")) {
                                                    _remarksVal=remarksEdit.getText().toString();
                                                }

                                            } else {
                                                setStatusDialog(false, "Please select Primary Category");
                                                return false;
                                            }
                                        } else {
                                            // Same remarks rule as above for Wholesaler and
                                            // Builder, which skip the primary category check.
                                            if (_remarksSelected) {
                                                if (!remarksEdit.getText().toString().isEmpty()) {
                                                    _remarksVal = remarksEdit.getText().toString();

                                                } else {

                                                    remarksEdit.setError("Please enter Remarks for Dropped");
                                                    remarksEdit.requestFocus();
                                                    return false;
                                                }
                                            } else if (!remarksEdit.getText().toString().equalsIgnoreCase("N/A")) {
                                                _remarksVal=remarksEdit.getText().toString();
                                            }
                                        }
                                    }  else {
                                        setStatusDialog(false, "Please select Next Steps");
                                        return false;
                                    }
                                } else {
                                    setStatusDialog(false, "Please select Current Status");
                                    return false;
                                }
                            } else {
                                addressEdit.setError("Please enter an Address");
                                addressEdit.requestFocus();
                                return false;
                            }
                        } else {
                            monthlyTrunoverEdit.setError("Please enter Monthly Turnover");
                            monthlyTrunoverEdit.requestFocus();
                            return false;
                        }

                    } else {
                        mobileNum.setError("Please enter a Valid Mobile Number");
                        mobileNum.requestFocus();
                        return false;
                    }

                } else {
                    PF_month.setError("Please enter Potential/Month");
                    PF_month.requestFocus();
                    return false;

                }

            } else {
                propName.setError("Please enter a Proprietor Name");
                propName.requestFocus();
                return false;
            }
        } else {
            firmName.setError("Please enter a Firm Name");
            firmName.requestFocus();
            return false;
        }
        // Reached only when every nested check passed.
        return true;

    }

    /**Method is to set Dialog based on Status**/
    public void setStatusDialog(boolean stats, String message){
        // Uses a local Dialog that shadows the progress dialog field. stats selects the success or
        // no-data icon, and OK always dismisses the dialog; when stats is true it also finishes
        // the activity, which is how a successful update closes the screen.
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView statusIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView titleVal = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if(stats){
            statusIcon.setImageResource(R.drawable.ic_success_icon);
            titleVal.setText(message);

        }else {
            statusIcon.setImageResource(R.drawable.ic_nodata);
            titleVal.setText(message);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(stats){
                    finish();
                }
            }
        });

        dialog.show();
    }
}
