/*
 * Screen for entering a new prospective dealer record: it loads lookup lists from the server,
 * validates the form and sends it as a store request. On start it requests states, and each
 * successful reply in onResponse, chosen by the shared _requestType field, fills one spinner and
 * sends the next lookup in the order states, primary categories, current stages, next steps, then
 * cities if a state was already picked. Every request is a CustomRequest queued through
 * MyApplication with this activity as both listener and error listener, so all replies and errors
 * come back to onResponse and onErrorResponse. Because _requestType holds one value at a time, the
 * lookups are sent one after another rather than together. The save button runs getValidValues,
 * which copies checked input into fields, and then the submit request, whose parameters
 * getSubmitParams builds from those fields.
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
import android.widget.AutoCompleteTextView;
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
import com.zennodor.hil.adapters.MyAutoCompleteAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.CityModel;
import com.zennodor.hil.models.CurrentStatusModel;
import com.zennodor.hil.models.NextStepsModel;
import com.zennodor.hil.models.PrimaryCategoryModel;
import com.zennodor.hil.models.ProductsModel;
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
 * Acts as the Volley error listener and as the VolleyHandler for parsed replies, so one instance
 * receives the outcome of every request it sends.
 */
public class AddPrespDistActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    /**
     * Form inputs; getValidValues copies their text into the matching underscore fields only after
     * each one passes its check.
     */
    EditText firmName, propName, PF_month, existRetNet, mobileNum, altMobileNum, remarksEdit, brandsDealingIn, currentMonthlyTurnover, addressEdit;
    AutoCompleteTextView stateSpinner, citySpinner;
    TextInputLayout remarksLayout;
    Spinner leadSpinner;
    /**
     * Lead statuses in spinner order; position 2, Dropped, is the one that makes remarks required.
     */
    List<String> leadval = new ArrayList<String>();
    /**
     * _remarksSelected is true only while Dropped is chosen. isRolesSelected starts true to match
     * the default Distributor selection and decides whether primary category and brands are
     * validated and sent.
     */
    boolean _remarksSelected, isRolesSelected = true;
    /**
     * City id sent to the server; getValidValues reassigns it from cityIds by matching the typed
     * city name, so the value set by a dropdown click is replaced on save.
     */
    String _cityId = "";
    /**
     * Id of the state last picked from the dropdown, empty until then; validation requires the
     * typed state to map to this id, and the next steps reply uses it to fetch cities.
     */
    String _cityStateId = "";
    private ProgressDialog dialog;
    DB dataBase;
    /**
     * Validated copies of the inputs, read by getSubmitParams; the optional ones are reset to null
     * at the start of every validation run.
     */
    String _firmName, _propName, _PF_month, _existRetNet, _mobileNum, _altMobileNum, _remarksVal,
            _leadText, _addressVal, _currentMonthlyTurnover, _requestType;

    /**
     * Parallel lists: stateIds.get(i) is the id of stateList.get(i), both appended in the order
     * the states reply lists them.
     */
    List<String> stateList = new ArrayList<String>();
    List<String> stateIds = new ArrayList<String>();

    /**
     * Cities of the chosen state, kept parallel like the state lists and cleared before each
     * cities reply and whenever a new state is picked.
     */
    List<String> cityList = new ArrayList<String>();
    List<String> cityIds = new ArrayList<String>();

    /**
     * Type spinner entries. Their order matters because positions 0 and 3 show the primary
     * category block, and the lowercased entry becomes the type parameter.
     */
    public List<String> _roles = new ArrayList<String>();
    Spinner _typeSelect;
    /**
     * _pcLayoutVal holds the chosen primary category id, or "0" for the Select entry; _typeVal
     * holds the lowercased type and starts as distributor.
     */
    String _pcLayoutVal, _typeVal;
    LinearLayout _pcLayout;

    Spinner _primaryCategory, _currentStatus, _nextSteps;

    /**
     * Display names for the three lookup spinners, built from the model lists so that position i
     * names the model at index i.
     */
    public List<String> _pCatValues = new ArrayList<String>();
    public List<String> _cStatusValues = new ArrayList<String>();
    public List<String> _nStepsValues = new ArrayList<String>();
    /**
     * Chosen next step and current stage ids, "0" while Select is shown; _brandsDealingIn stays
     * optional.
     */
    String _nextStepsVal, _currentStatusVal, _brandsDealingIn;

    /**
     * Product catalogue that getSubmitParams searches by name to turn the entries of _proDealingIn
     * into ids.
     */
    private ArrayList<ProductsModel> products = new ArrayList<>();
    /**
     * Each lookup list starts with a Select entry whose id is "0", so spinner positions equal list
     * indexes.
     */
    private ArrayList<PrimaryCategoryModel> primaryCategory = new ArrayList<>();
    private ArrayList<CurrentStatusModel> currentStatusModel = new ArrayList<>();

    /**
     * Product names the firm deals in, matched case-insensitively against products when the submit
     * parameters are built.
     */
    private List<String> _proDealingIn = new ArrayList<>();

    /**
     * Besides holding the next steps, an empty list marks that the lookup chain has not yet
     * reached its last reply; the state click handler checks this before asking for cities.
     */
    private ArrayList<NextStepsModel> nextStepsModel = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context paramContext) {
        // Wraps the base context with Calligraphy, which that library needs in attachBaseContext
        // to apply its fonts to the views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(paramContext));
    }

    /**
     * Extras from the launching intent. _parentName must be present, since onResponse calls equals
     * on it, and it chooses between the new-record and edit-record handling of replies.
     */
    String _fName, _parentName, _idVal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds views and listeners, fills the two fixed spinners, then starts the lookup chain
        // with the states request; without a network it only shows the status dialog and no
        // lookups load.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_presp_dist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The custom back view in the toolbar closes the screen; the standard navigation icon is
        // removed below so only this view acts as back.
        View leftToolbarBtn = toolbar.findViewById(R.id.addPrespDist_backBtn);
        leftToolbarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        _fName = getIntent().getStringExtra("_firmName");
        _parentName = getIntent().getStringExtra("parentName");
        _idVal = getIntent().getStringExtra("_idVal");

        // Source of the api_token that every parameter map in this activity includes.
        dataBase = new DB(this);

        firmName = (EditText) findViewById(R.id.APD_firmName);
        propName = (EditText) findViewById(R.id.APD_propName);
        PF_month = (EditText) findViewById(R.id.APD_PF_month);
        existRetNet = (EditText) findViewById(R.id.APD_exist_retailNet);
        mobileNum = (EditText) findViewById(R.id.APD_mobileNum);
        altMobileNum = (EditText) findViewById(R.id.APD_altMobileNum);
        brandsDealingIn = (EditText) findViewById(R.id.APD_primaryBrandsDealingIn);
        currentMonthlyTurnover = (EditText) findViewById(R.id.APD_monthlyTurnover);
        addressEdit = (EditText) findViewById(R.id.APD_address);

        _pcLayout = (LinearLayout) findViewById(R.id.APD_primaryCategoryLayout);
        _typeSelect = (Spinner) findViewById(R.id.APD_typeSpinner);
        _primaryCategory = (Spinner) findViewById(R.id.APD_primaryCategorySpinner);
        _currentStatus = (Spinner) findViewById(R.id.APD_currentStatusSpinner);
        _nextSteps = (Spinner) findViewById(R.id.APD_nextStepSpinner);
        stateSpinner = (AutoCompleteTextView) findViewById(R.id.APD_stateSpinner);
        citySpinner = (AutoCompleteTextView) findViewById(R.id.APD_citySpinner);

        leadSpinner = (Spinner) findViewById(R.id.ED_leadStatusDrop);
        remarksEdit = (EditText) findViewById(R.id.AD_remarks);
        remarksLayout = (TextInputLayout) findViewById(R.id.AD_remarksLayout);

        View saveButton = findViewById(R.id.APD_saveBtn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getValidValues returns true only when every required field passed; on failure it
                // has already marked the field or shown a dialog, so nothing more is done here.
                boolean errorStatus = getValidValues();
                if (errorStatus) {
                    if (isNetworkAvailable()) {
                        // _requestType is set before queuing so that onResponse routes the reply
                        // to the _submit case, which shows the success dialog and closes the
                        // screen on OK.
                        _requestType = "_submit";
                        _submitRequest("https://portal.example/api/android/v/1.0/distributors/store");
                    } else {
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                    }
                }
            }
        });


        // _typeVal starts at distributor so it has a value even before the type spinner's first
        // selection callback.
        _typeVal = "distributor";
        _roles.add("Distributor");
        _roles.add("Wholesaler");
        _roles.add("Builder");
        _roles.add("Customer");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, R.layout.spinner_item, R.id.spinner_title, _roles);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        _typeSelect.setAdapter(spinnerArrayAdapter);

        _typeSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int index = i;
                // Distributor (0) and Customer (3) use the primary category and brands fields;
                // Wholesaler and Builder hide them and also skip their checks in getValidValues
                // and their parameters in getSubmitParams.
                if (index == 0 || index == 3) {
                    isRolesSelected = true;
                    _pcLayout.setVisibility(View.VISIBLE);
                    brandsDealingIn.setVisibility(View.VISIBLE);
                } else {
                    isRolesSelected = false;
                    _pcLayout.setVisibility(View.GONE);
                    brandsDealingIn.setVisibility(View.GONE);
                }

                // The sent type is the lowercased entry, so position 2 gives "builder".
                _typeVal = _roles.get(index).toLowerCase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        leadval.add("Hot");
        leadval.add("Warm");
        leadval.add("Dropped");

        ArrayAdapter<String> spinnerArrayAddapter = new ArrayAdapter<String>(
                this, R.layout.spinner_item, R.id.spinner_title, leadval);
        spinnerArrayAddapter.setDropDownViewResource(R.layout.spinner_item);
        leadSpinner.setAdapter(spinnerArrayAddapter);

        leadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int index = i;
                // Each case stores the lowercased status, for example "dropped" for position 2,
                // which is later sent as status[0]; only Dropped makes remarks required and
                // changes the hint to say so.
                switch (index) {
                    case 0:
                        _leadText = leadval.get(index).toLowerCase();
                        _remarksSelected = false;
                        remarksLayout.setVisibility(View.VISIBLE);
                        remarksLayout.setHint("Remarks");
                        Log.e("LeadTest", "" + index);
                        break;
                    case 1:
                        _leadText = leadval.get(index).toLowerCase();
                        _remarksSelected = false;
                        remarksLayout.setVisibility(View.VISIBLE);
                        remarksLayout.setHint("Remarks");
                        Log.e("LeadTest", "" + index);
                        break;
                    case 2:
                        _leadText = leadval.get(index).toLowerCase();
                        _remarksSelected = true;
                        remarksLayout.setVisibility(View.VISIBLE);
                        remarksLayout.setHint("Remarks for Dropped *");
                        Log.e("LeadTest", "" + index);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // First link of the lookup chain; each later lookup is sent from onResponse after the
        // previous reply has been handled.
        if (isNetworkAvailable()) {
            _requestType = "states_list";
            _StateListRequest("https://portal.example/api/android/v/1.0/locations/states");
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }

        citySpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only rows whose tag is a CityModel update _cityId here; other rows are ignored,
                // and the id actually sent is taken again by getValidValues from the typed city
                // name.
                if (view.getTag() != null) {
                    if (view.getTag() instanceof CityModel) {
                        CityModel city = (CityModel) view.getTag();
                        _cityId = city.getId();
                    }
                }
            }
        });

    }

    public void volleyConn() {
        // Sends a POST with the reduced field set from getParams_2 to the distributors endpoint;
        // its reply also goes to onResponse and is routed by whatever _requestType holds at that
        // moment.
        CustomRequest jsonReq = new CustomRequest(Request.Method.POST, "https://portal.example/api/android/v/1.0/distributors/", getParams_2(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "AddPrepDist");
        if (dialog != null)
            dialog.show();
    }

    public Map<String, String> getParams_2() {
        // Reduced parameter set: names, potential, retailer count, mobile, type, token and city
        // id, without the statuses, address and optional fields that getSubmitParams adds.
        Map<String, String> params = new HashMap<String, String>();
        params.put("firm_name", _firmName);
        params.put("name", _propName);
        params.put("potential_per_month", _PF_month);
        params.put("existing_retailers_count", _existRetNet);
        params.put("mobile", _mobileNum);
        params.put("type", _typeVal);
        params.put("api_token", dataBase.getApiToken());
        params.put("city_id", _cityId);
        return params;
    }

    public void _StateListRequest(String _url) {
        // Queues the states lookup. The lookup senders below share this shape and differ only in
        // URL, parameters and queue tag; each shows the progress dialog only when one exists.
        CustomRequest jsonReq = new CustomRequest(Request.Method.GET, _url, getStatesParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "AddPrespDistState");
        if (dialog != null)
            dialog.show();
    }

    public void _otherProducts(String _url) {
        // GET with only the token; its reply reaches onResponse and is handled by whichever case
        // _requestType names.
        CustomRequest jsonReq = new CustomRequest(Request.Method.GET, _url, getOtherProductsParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "AddPerspectiveOtherProducts`");
        if (dialog != null)
            dialog.show();
    }

    public Map<String, String> getStatesParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    public void _CityListRequest(String _url, String cityId) {
        // The parameter named cityId is the id of the state whose cities are wanted;
        // getCitiesParams sends it as state_id.
        CustomRequest jsonReq = new CustomRequest(Request.Method.GET, _url, getCitiesParams(cityId), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "AddPrspDistCity");
        if (dialog != null)
            dialog.show();
    }

    public Map<String, String> getCitiesParams(String cityId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        // The state id goes under state_id, so the server returns that state's cities for the
        // cities_list case.
        params.put("state_id", cityId);
        return params;
    }

    public Map<String, String> getOtherProductsParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    public void _NextStepsRequest(String _url) {
        CustomRequest jsonReq = new CustomRequest(Request.Method.GET, _url, getNextStepsParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "AddPrespDist");
        if (dialog != null)
            dialog.show();
    }

    public Map<String, String> getNextStepsParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    public void _submitRequest(String _url) {
        // Sends the form as a GET to the store endpoint with getSubmitParams as its parameters; it
        // must follow a true result from getValidValues, since several of the fields read there
        // are only set by that method.
        CustomRequest jsonReq = new CustomRequest(Request.Method.GET, _url, getSubmitParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "AddPrespDistSubmit");
        if (dialog != null)
            dialog.show();
    }

    public Map<String, String> getSubmitParams() {
        // Required values are always added, optional ones only when non-empty, and primary
        // category and brands only for the types that show them.
        Map<String, String> params = new HashMap<String, String>();
        params.put("firm_name", _firmName);
        Log.e("firm_name", _firmName);
        params.put("name", _propName);
        Log.e("name", _propName);

        // _index counts matches, not positions in _proDealingIn, so keys stay dense: with names
        // [Cement, Steel] and only Steel in products, Steel's id goes to products_dealing_in[0]. A
        // name matching two products adds both ids.
        int _index = 0;
        for (int i = 0; i < _proDealingIn.size(); i++) {
            for (int j = 0; j < products.size(); j++) {
                if (products.get(j).getName().equalsIgnoreCase(_proDealingIn.get(i))) {
                    params.put("products_dealing_in[" + _index + "]", products.get(j).getId());
                    Log.e("products_dealing_in", products.get(j).getId() + " index : " + _index);
                    _index++;
                }
            }
        }


        // The address is always sent; getValidValues rejects an empty one before this runs.
        params.put("address", _addressVal);

        // The lead status goes in as a one-element array under the key status[0].
        params.put("status[0]", _leadText);
        Log.e("status", _leadText);

        // Next step and current stage ids are not "0" here after a successful validation, since it
        // rejects the Select entries.
        params.put("next_step_id", _nextStepsVal);
        Log.e("next_step_id", _nextStepsVal);

        params.put("potential_per_month", _PF_month);
        Log.e("potential_per_month", _PF_month);

        params.put("existing_retailers_count", _existRetNet);
        Log.e("existing_ret_count", _existRetNet);

        params.put("mobile", _mobileNum);
        Log.e("mobile", _mobileNum);

        params.put("type", _typeVal);
        Log.e("type", _typeVal);

        params.put("api_token", dataBase.getApiToken());

        params.put("city_id", _cityId);
        Log.e("city_id", _cityId);

        params.put("current_monthly_turnover", _currentMonthlyTurnover);
        Log.e("monthly_turnover", _currentMonthlyTurnover);

        params.put("current_stage_id", _currentStatusVal);
        Log.e("current_stage_id", _currentStatusVal);

        // Optional values are added only when non-empty; getValidValues nulls them first, so a
        // value cleared by the user since the last attempt is not sent.
        if (_altMobileNum != null && !_altMobileNum.isEmpty()) {
            params.put("alternate_mobile", _altMobileNum);
            Log.e("alt_mobile_number", _altMobileNum);
        }

        if (_remarksVal != null && !_remarksVal.isEmpty()) {
            // Spaces in remarks become %20 before the request is built, so "call back" is sent as
            // "call%20back".
            params.put("remarks", _remarksVal.replace(" ", "%20"));
        }
        // Primary category and brands apply only to Distributor and Customer; for other types
        // these keys are left out even if values remain from an earlier type selection.
        if (isRolesSelected) {
            if (_pcLayoutVal != null && !_pcLayoutVal.isEmpty()) {
                params.put("primary_category_id", _pcLayoutVal);
                Log.e("primary_category_id", _pcLayoutVal);
            }
            if (_brandsDealingIn != null && !_brandsDealingIn.isEmpty()) {
                params.put("primary_brands_dealing_in", _brandsDealingIn);
                Log.e("pri_brands_Dealing_In", _brandsDealingIn);
            }
        }
        return params;
    }

    public void _ProductsListRequest(String _url) {
        // Queues the product lookup with only the token as parameter; the reply is routed by the
        // current _requestType.
        CustomRequest jsonReq = new CustomRequest(Request.Method.GET, _url, getProductsParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "AddPrespDist");
        if (dialog != null)
            dialog.show();
    }

    public Map<String, String> getProductsParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    public void _pcLayoutRequest(String _url) {
        // Queues the primary category lookup; its reply is handled by the primary_category case,
        // which then asks for current stages.
        CustomRequest jsonReq = new CustomRequest(Request.Method.GET, _url, getPrimaryCategoryParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "AddPrespDist");
        if (dialog != null)
            dialog.show();
    }

    public Map<String, String> getPrimaryCategoryParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    public void _CurrentStatusRequest(String _url) {
        // Queues the current stage lookup; its reply fills the current status spinner and sends
        // the next steps request.
        CustomRequest jsonReq = new CustomRequest(Request.Method.GET, _url, getCurrentStatusParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonReq, "AddPrespDist");
        if (dialog != null)
            dialog.show();
    }

    public Map<String, String> getCurrentStatusParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    private boolean isNetworkAvailable() {
        // True only when an active network exists and reports itself connected; a network that is
        // still connecting counts as unavailable.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        // Cancels every queued request whose error listener is this activity, so no reply reaches
        // onResponse after the screen is gone; this matches because every request here passes this
        // as its error listener.
        MyApplication.getInstance().getRequestQueue().cancelAll(request -> request.getErrorListener() == this);
        super.onDestroy();
    }

    @Override
    public void onSessionError(String msg) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("Error_Json", "Test");
        NetworkResponse errResponse = error.networkResponse;
        if (errResponse != null && errResponse.data != null) {
            switch (errResponse.statusCode) {
                case 422:
                    String json = null;

                    // Decoded with the platform default charset; trimMessage returns null when the
                    // body holds no string message, and then no dialog is shown here.
                    json = new String(errResponse.data);

                    json = trimMessage(json);

                    if (json != null) {
                        Log.e("Error_Json", String.valueOf(json));
                        setStatusDialog(false, String.valueOf(json));
                    }
                    break;

            }
        }
        errorResponse(error);
    }

    /**
     * Extracts the last string in error.messages from a JSON body. For
     * {"error":{"messages":["a","b"]}} it returns "b"; a missing error object or messages array,
     * or an unparseable body, gives null.
     */
    public String trimMessage(String json) {
        Log.e("JSON_String", String.valueOf(json));
        String trimmedString = null;

        try {
            JSONObject obj = new JSONObject(json);
            Log.e("JSON_Obj", String.valueOf(obj));
            JSONObject errorL = obj.optJSONObject("error");
            JSONArray errorM = errorL != null ? errorL.optJSONArray("messages") : null;
            // The last string message wins
            for (int i = 0; errorM != null && i < errorM.length(); i++) {
                Object item = errorM.get(i);
                if (item instanceof String) {
                    trimmedString = String.valueOf(item);
                    Log.e("JSON_Err", String.valueOf(trimmedString));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trimmedString;
    }

    @Override
    public void onResponse(Object obj, PARSER_TYPE parserType) {
        // Closed first so it does not stay up when the reply starts the next lookup or shows a
        // dialog.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        if (obj != null && obj instanceof String) {
            String res = obj.toString();
            Log.e("AddPresDist", res);

            try {
                String status;
                JSONObject jsonResponse = new JSONObject(res);
                status = jsonResponse.optString("status");
                if (status.equalsIgnoreCase("success")) {
                    JSONObject jsonObject;
                    // newData replies are dispatched by _requestType; editData replies are read as
                    // a record whose firm and proprietor names fill the form.
                    if (_parentName.equals("newData")) {

                        // Lookups are chained: states, primary categories, current stages, next steps
                        switch (_requestType) {

                            case "states_list": {
                                // Names and ids are appended in the same order, which keeps
                                // stateList and stateIds aligned by index.
                                JSONObject jsonData = jsonResponse.getJSONObject("data");
                                JSONArray jsonArray = jsonData.optJSONArray("states");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject statesObj = jsonArray.getJSONObject(i);
                                    String stateName = statesObj.getString("name");
                                    stateList.add(stateName);
                                    String stateId = statesObj.getString("id");
                                    stateIds.add(stateId);
                                }
                                ArrayAdapter<String> aAdapter2 = new ArrayAdapter<String>(
                                        this, R.layout.spinner_item, R.id.spinner_title, stateList);
                                aAdapter2.setDropDownViewResource(R.layout.spinner_item);
                                stateSpinner.setAdapter(aAdapter2);
                                // Resolves the state from the typed text rather than the click
                                // position, then clears the old cities so a city of the previous
                                // state no longer passes validation.
                                stateSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        int cityId = 0;
                                        if (stateList.contains(stateSpinner.getText().toString())) {
                                            cityId = stateList.indexOf(stateSpinner.getText().toString());
                                            _cityStateId = stateIds.get(cityId);
                                            cityList.clear();
                                            cityIds.clear();
                                            // While the lookup chain is still loading, the next steps reply sends this request.
                                            if (nextStepsModel.isEmpty()) {
                                                return;
                                            }
                                            if (isNetworkAvailable()) {
                                                // This assignment happens only after the chain has
                                                // ended, so it no longer changes how a pending
                                                // lookup reply is routed; the reply goes to the
                                                // cities_list case.
                                                _requestType = "cities_list";
                                                _CityListRequest("https://portal.example/api/android/v/1.0/locations/cities", stateIds.get(cityId));
                                            } else {
                                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                                            }
                                        }
                                    }
                                });
                                // Continues the chain from inside the states case, so primary
                                // categories are requested only after states have loaded.
                                if (isNetworkAvailable()) {
                                    _requestType = "primary_category";
                                    _pcLayoutRequest("https://portal.example/api/android/v/1.0/primary-categories");
                                } else {
                                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                                }
                                break;
                            }

                            case "cities_list": {
                                // Cleared again because the reply can arrive after the user picked
                                // another state and the lists were refilled.
                                cityList.clear();
                                cityIds.clear();
                                JSONObject jsonData = jsonResponse.getJSONObject("data");
                                JSONArray jsonArray = jsonData.optJSONArray("cities");
                                ArrayList<CityModel> _listCities = new ArrayList<>();
                                // An empty cities array leaves cityList empty, so no city passes
                                // validation, and the adapter set for an earlier state stays in
                                // place.
                                if (jsonArray.length() != 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject citiesObj = jsonArray.getJSONObject(i);
                                        String cityName = citiesObj.getString("name");
                                        cityList.add(cityName);
                                        String cityId = citiesObj.getString("id");
                                        cityIds.add(cityId);
                                        _listCities.add(new CityModel(cityId, cityName));
                                    }
                                    // The adapter is built from CityModel rows, which carry both
                                    // id and name of each city.
                                    MyAutoCompleteAdapter adapter = new MyAutoCompleteAdapter(this, R.layout.row_city_spinner, _listCities);
                                    citySpinner.setAdapter(adapter);
                                }
                                break;
                            }

                            case "primary_category": {
                                JSONArray jsonArray = jsonResponse.getJSONArray("data");
                                // Select placeholder at index 0 with id "0", which validation
                                // treats as nothing chosen. With data [{"id":"7","name":"Retail"}]
                                // the list becomes Select, Retail, and position 1 yields "7".
                                primaryCategory.add(new PrimaryCategoryModel("0", "Select"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObObj = jsonArray.getJSONObject(i);
                                    String _id = jsonObObj.getString("id");
                                    String _name = jsonObObj.getString("name");
                                    primaryCategory.add(new PrimaryCategoryModel(_id, _name));
                                }
                                for (int i = 0; i < primaryCategory.size(); i++) {
                                    _pCatValues.add(primaryCategory.get(i).getName());
                                }
                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                                        this, R.layout.spinner_item, R.id.spinner_title, _pCatValues);
                                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                                _primaryCategory.setAdapter(spinnerArrayAdapter);
                                // Position i maps directly to primaryCategory.get(i) because the
                                // placeholder was added before the server entries.
                                _primaryCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        if (i == 0) {
                                            _pcLayoutVal = "0";
                                        } else {
                                            _pcLayoutVal = primaryCategory.get(i).getId();
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                    }
                                });
                                // Next link of the chain, sent only once the primary categories
                                // are in place.
                                if (isNetworkAvailable()) {
                                    _requestType = "current_status";
                                    _CurrentStatusRequest("https://portal.example/api/android/v/1.0/current-stages");
                                } else {
                                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                                }
                                break;
                            }

                            case "current_status": {
                                JSONArray jsonArray = jsonResponse.getJSONArray("data");
                                // Same layout as the primary categories: placeholder first, so
                                // currentStatusModel.get(i) matches spinner position i.
                                currentStatusModel.add(new CurrentStatusModel("0", "Select"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObObj = jsonArray.getJSONObject(i);
                                    String _id = jsonObObj.getString("id");
                                    String _name = jsonObObj.getString("name");
                                    currentStatusModel.add(new CurrentStatusModel(_id, _name));
                                }
                                for (int i = 0; i < currentStatusModel.size(); i++) {
                                    _cStatusValues.add(currentStatusModel.get(i).getName());
                                }
                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                                        this, R.layout.spinner_item, R.id.spinner_title, _cStatusValues);
                                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                                _currentStatus.setAdapter(spinnerArrayAdapter);
                                _currentStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        if (i == 0) {
                                            _currentStatusVal = "0";
                                        } else {
                                            _currentStatusVal = currentStatusModel.get(i).getId();
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                    }
                                });
                                // Next link of the chain; the next steps reply is the last lookup.
                                if (isNetworkAvailable()) {
                                    _requestType = "next_steps";
                                    _NextStepsRequest("https://portal.example/api/android/v/1.0/next-steps");
                                } else {
                                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                                }
                                break;
                            }

                            case "next_steps": {
                                JSONArray jsonArray = jsonResponse.getJSONArray("data");
                                // Filling this list also ends the waiting state that the state
                                // click handler checks before sending a cities request itself.
                                nextStepsModel.add(new NextStepsModel("0", "Select"));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObObj = jsonArray.getJSONObject(i);
                                    String _id = jsonObObj.getString("id");
                                    String _name = jsonObObj.getString("name");
                                    nextStepsModel.add(new NextStepsModel(_id, _name));
                                }
                                for (int i = 0; i < nextStepsModel.size(); i++) {
                                    _nStepsValues.add(nextStepsModel.get(i).getName());
                                }
                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                                        this, R.layout.spinner_item, R.id.spinner_title, _nStepsValues);
                                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                                _nextSteps.setAdapter(spinnerArrayAdapter);
                                _nextSteps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        if (i == 0) {
                                            _nextStepsVal = "0";
                                        } else {
                                            _nextStepsVal = nextStepsModel.get(i).getId();
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {
                                    }
                                });
                                // Sends the city request that was held back while the chain
                                // loaded, using the state picked meanwhile; if none was picked
                                // yet, the state click handler sends it later.
                                if (!_cityStateId.isEmpty()) {
                                    if (isNetworkAvailable()) {
                                        _requestType = "cities_list";
                                        _CityListRequest("https://portal.example/api/android/v/1.0/locations/cities", _cityStateId);
                                    } else {
                                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                                    }
                                }
                                break;
                            }

                            case "_submit": {
                                // The success dialog's OK button finishes the activity, closing
                                // the form after a save.
                                setStatusDialog(true, "Saved Successfully!");
                                break;
                            }
                        }
                    } else if (_parentName.equals("editData")) {
                        jsonObject = jsonResponse.getJSONObject("data");
                        String _firmNameVal = jsonObject.getString("firm_name");
                        // Empty names are shown as N/A rather than left blank.
                        if (!_firmNameVal.isEmpty()) {
                            firmName.setText(_firmNameVal);
                        } else {
                            firmName.setText("N/A");
                        }
                        String _propNameVal = jsonObject.getString("name");
                        if (!_propNameVal.isEmpty()) {
                            propName.setText(_propNameVal);
                        } else {
                            propName.setText("N/A");
                        }
                    }
                } else if (status.equalsIgnoreCase("fail")) {
                    // Same extraction as trimMessage: the last string in error.messages becomes
                    // the dialog text, and a reply without one passes null.
                    JSONObject jsonObject = jsonResponse.optJSONObject("error");
                    JSONArray error = jsonObject != null ? jsonObject.optJSONArray("messages") : null;
                    String test = null;
                    for (int i = 0; error != null && i < error.length(); i++) {
                        Object item = error.get(i);
                        if (item instanceof String) {
                            test = String.valueOf(item);
                        }
                    }
                    setStatusDialog(false, test);
                }

            } catch (JSONException e) {
                // A JSON error stops handling of this reply, so during the lookup chain no further
                // lookups are sent and no dialog is shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the progress dialog and reports the error. Connection-level network errors, server
     * errors and auth failures are only logged; a missing connection, a timeout, any other error
     * and a null error show the status dialog.
     */
    public void errorResponse(VolleyError error) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            if (error != null) {
                // In Volley NoConnectionError is a subclass of NetworkError, so it is excluded
                // here to reach its own branch and show a dialog instead of only logging.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("AddPspDist_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("AddPspDist_Err", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("AddPspDist_Err", getResources().getString(R.string.auth_error));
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
            // Any exception while reporting, such as a failing resource lookup or dialog, is
            // printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    /**
     * Checks the form top to bottom and stops at the first failure, marking that field with
     * setError and focusing it, or showing a dialog for the spinners; it returns true only when
     * all required values are present. Fields that pass are copied into the underscore fields
     * along the way, so a failed run can leave some of them updated.
     */
    public boolean getValidValues() {

        // Optional values are cleared first so nothing from an earlier attempt is sent if the
        // field is now empty.
        _altMobileNum = null;
        _remarksVal = null;
        _brandsDealingIn = null;
        if (!altMobileNum.getText().toString().isEmpty()) {
            _altMobileNum = altMobileNum.getText().toString();
        }
        if (!firmName.getText().toString().isEmpty()) {
            _firmName = firmName.getText().toString();
            if (!propName.getText().toString().isEmpty()) {
                _propName = propName.getText().toString();
                if (!PF_month.getText().toString().isEmpty()) {
                    _PF_month = PF_month.getText().toString();
                    if (!existRetNet.getText().toString().isEmpty()) {
                        _existRetNet = existRetNet.getText().toString();
                        // The mobile number needs at least 10 characters, so "98765" fails; there
                        // is no upper limit and no digit check.
                        if (!mobileNum.getText().toString().isEmpty() && mobileNum.getText().toString().length() >= 10) {
                            _mobileNum = mobileNum.getText().toString();
                            // The state must be the one whose cities were loaded, and the city must
                            // be one of those cities; the city id is taken from that list.
                            if (!stateSpinner.getText().toString().isEmpty() && stateList.contains(stateSpinner.getText().toString())
                                    && stateIds.get(stateList.indexOf(stateSpinner.getText().toString())).equals(_cityStateId)) {
                                if (cityList.contains(citySpinner.getText().toString())) {
                                    // The city id comes from the list position of the typed name,
                                    // which must match exactly; with cityList [Pune, Nashik] and
                                    // cityIds [11, 12], typing Nashik gives "12".
                                    _cityId = cityIds.get(cityList.indexOf(citySpinner.getText().toString()));
                                    if (!currentMonthlyTurnover.getText().toString().isEmpty()) {
                                        _currentMonthlyTurnover = currentMonthlyTurnover.getText().toString();
                                        if (!addressEdit.getText().toString().isEmpty()) {
                                            _addressVal = addressEdit.getText().toString();
                                            // Null means the spinner never reported a selection;
                                            // "0" is the Select placeholder.
                                            if (_currentStatusVal != null && !_currentStatusVal.equalsIgnoreCase("0")) {
                                                if (_nextStepsVal != null && !_nextStepsVal.equalsIgnoreCase("0")) {
                                                    // The else branch covers an empty but non-null
                                                    // current stage id; it checks only the Dropped
                                                    // remarks and skips the primary category check.
                                                    if (!_currentStatusVal.isEmpty()) {

                                                        if (isRolesSelected) {

                                                            // The category must be a real id, not the "0" Select
                                                            // entry; brands stay optional and are copied only
                                                            // when typed.
                                                            if (!_pcLayoutVal.isEmpty() && _pcLayoutVal != null && !_pcLayoutVal.equalsIgnoreCase("0")) {
                                                                if (!brandsDealingIn.getText().toString().isEmpty()) {
                                                                    _brandsDealingIn = brandsDealingIn.getText().toString();
                                                                }
                                                                // Dropped leads need remarks; for other statuses
                                                                // remarks are taken when typed but not required.
                                                                if (_remarksSelected) {
                                                                    if (!remarksEdit.getText().toString().isEmpty()) {
                                                                        _remarksVal = remarksEdit.getText().toString();
                                                                        return true;
                                                                    } else {
                                                                        remarksEdit.setError("Please enter Remarks for Dropped");
                                                                        remarksEdit.requestFocus();
                                                                    }
                                                                } else {
                                                                    if (!remarksEdit.getText().toString().isEmpty()) {
                                                                        _remarksVal = remarksEdit.getText().toString();
                                                                    }
                                                                    return true;
                                                                }
                                                            } else {
                                                                setStatusDialog(false, "Please select Primary Category");
                                                            }
                                                        } else {
                                                            // Wholesaler and Builder skip the category check and
                                                            // go straight to the same remarks rule.
                                                            if (_remarksSelected) {
                                                                if (!remarksEdit.getText().toString().isEmpty()) {
                                                                    _remarksVal = remarksEdit.getText().toString();
                                                                    return true;
                                                                } else {
                                                                    remarksEdit.setError("Please enter Remarks for Dropped");
                                                                    remarksEdit.requestFocus();
                                                                }
                                                            } else {
                                                                if (!remarksEdit.getText().toString().isEmpty()) {
                                                                    _remarksVal = remarksEdit.getText().toString();
                                                                }
                                                                return true;
                                                            }
                                                        }

                                                    } else {
                                                        if (_remarksSelected) {
                                                            if (!remarksEdit.getText().toString().isEmpty()) {
                                                                _remarksVal = remarksEdit.getText().toString();
                                                                return true;
                                                            } else {
                                                                remarksEdit.setError("Please enter Remarks for Dropped");
                                                                remarksEdit.requestFocus();
                                                            }
                                                        } else {
                                                            return true;
                                                        }
                                                    }
                                                } else {
                                                    setStatusDialog(false, "Please select Next Steps");
                                                }
                                            } else {
                                                setStatusDialog(false, "Please Select Current Status");
                                            }
                                        } else {
                                            addressEdit.setError("Please enter an Address");
                                            addressEdit.requestFocus();
                                        }
                                    } else {
                                        currentMonthlyTurnover.setError("Please enter Current Monthly Turnover");
                                        currentMonthlyTurnover.requestFocus();
                                    }
                                } else {
                                    citySpinner.setError("Please enter a Valid City");
                                    citySpinner.requestFocus();
                                }
                            } else {
                                stateSpinner.setError("Please enter a Valid State");
                                stateSpinner.requestFocus();
                            }
                        } else {
                            mobileNum.setError("Please enter a Valid Mobile Number");
                            mobileNum.requestFocus();
                        }
                    } else {
                        existRetNet.setError("Please enter an Existing Retailer");
                        existRetNet.requestFocus();
                    }
                } else {
                    PF_month.setError("Please enter Potential/Month");
                    PF_month.requestFocus();
                }
            } else {
                propName.setError("Please enter a Proprietor Name");
                propName.requestFocus();
            }
        } else {
            firmName.setError("Please enter a Firm Name");
            firmName.requestFocus();
        }
        return false;
    }

    public void setStatusDialog(final boolean isStatus, String s) {
        // Shows a new custom dialog on each call, with a success or no-data icon and the given
        // text; when isStatus is true, pressing OK also finishes the activity, which is how a
        // saved form closes.
        final Dialog dialog = new Dialog(AddPrespDistActivity.this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView _imgStatus = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView _txtTitle = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button _btnOk = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (isStatus) {
            _imgStatus.setImageResource(R.drawable.ic_success_icon);
            _txtTitle.setText(s);
        } else {
            _imgStatus.setImageResource(R.drawable.ic_nodata);
            _txtTitle.setText(s);
        }
        _btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (isStatus) {
                    finish();
                }
            }
        });

        dialog.show();
    }

}
