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
import com.zennodor.hil.adapters.ProductsAutoCompleteAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.CityModel;
import com.zennodor.hil.models.ProductsModel;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.TagsEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditPrespRetailerActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {
    private ProgressDialog dialog; // Progress dialog
    DB dataBase; // Database to get API Token.
    String _idVal, _pStatus, _rState, _rProducts, _rPotential, _rDCount, _rPCount, _rLastDate, _pMobile, _sMobile;
    EditText PF_month, retName, propName, outletName, pri_mobileNum, sec_mobileNum, addressVal, remarksEdit;
    TagsEditText proDealingIn;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy needs the wrapped context to apply its fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_presp_retailer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar); // Create toolbar on the Activity.
        toolbar.setTitle(""); // Set the Toolbar title to a empty String.
        // Set on click listener to the back button when pressed it will redirect to the previous activity.
        toolbar.findViewById(R.id.APR_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationIcon(null); // Remove default icon which is set when config typical elements of Toolbar
        toolbar.setContentInsetsAbsolute(0, 0); // Set start position to all elements of Toolbar
        setSupportActionBar(toolbar); // Set our toolbar to ActionBar and use that instead of default ActionBar
        dataBase = new DB(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false); // Prevent default nav back arrow displaying. Will be done by ourselves if needed.

        dialog = new ProgressDialog(this);

        //set dialog style
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        //set dialog message
        dialog.setMessage("Loading. Please wait...");

        //setting indeterminate to true
        dialog.setIndeterminate(true);

        //prevent dismissing the Progress dialog on outside touch
        dialog.setCanceledOnTouchOutside(false);

        _firmName = getIntent().getStringExtra("firmName");
        _propName = getIntent().getStringExtra("propName");
        _pMobile = getIntent().getStringExtra("_pMobile");
        Log.e("_pMobile", _pMobile);
        _idVal = getIntent().getStringExtra("_idVal");
        _pStatus = getIntent().getStringExtra("_pStatus");
        _rState = getIntent().getStringExtra("_rState");
        // The caller must pass "_rProducts", even if it is empty. A missing extra leaves this list
        // null, and the size() check in the product response then throws.
        _productsValuePair = getIntent().getStringArrayListExtra("_rProducts");
        _rPotential = getIntent().getStringExtra("_rPotential");
        _rDCount = getIntent().getStringExtra("_rDCount");
        _rPCount = getIntent().getStringExtra("_rPCount");
        _rLastDate = getIntent().getStringExtra("_rLastDate");
        _addressVal = getIntent().getStringExtra("_address"); // Address value from the intent.
        _pinVal = getIntent().getStringExtra("_pin"); // Pincode value from the intent.
        _sMobile = getIntent().getStringExtra("_sMobile"); // Secondary Mobile value from the intent.
        if (getIntent().getExtras().containsKey("_statusSelected")) // If the key exists we continue to extract the status of the Lead.
            selectedStatus = getIntent().getExtras().getString("_statusSelected"); // Selected status value extracted from the previous bundle.

        // 0 is the default for a missing extra and is later treated as no preset.
        _stateId = getIntent().getIntExtra("_stateid", 0);
        _cityId = getIntent().getIntExtra("_cityid", 0);
        _distId = getIntent().getIntExtra("_distid", 0);
        if (_distId != 0)
            _distIdVal = String.valueOf(_distId);

        retName = (EditText) findViewById(R.id.APR_retName);
        retName.setText(_firmName);
        propName = (EditText) findViewById(R.id.APR_outletName);
        propName.setText(_propName);
        pri_mobileNum = (EditText) findViewById(R.id.APR_pri_mobileNum);
        pri_mobileNum.setText(_pMobile);
        sec_mobileNum = (EditText) findViewById(R.id.APR_sec_mobileNum);
        sec_mobileNum.setText(_sMobile);
        PF_month = (EditText) findViewById(R.id.APR_PF_month);
        PF_month.setText(_rPotential);
        proDealingIn = (TagsEditText) findViewById(R.id.ER_prodDealingInEdit);
        proDealingIn.setText(_rProducts);

        remarksEdit = (EditText) findViewById(R.id.APR_remarks); // Initialize Remarks edit text.
        remarksLayout = (TextInputLayout) findViewById(R.id.APR_remarksLayout); // Initialize Remarks Layout.
        addressVal = (EditText) findViewById(R.id.APR_addressVal);
        // The caller must pass "_address" and "_pin"; a missing extra leaves the value null and
        // equalsIgnoreCase throws. "N/A" in either shows as an empty field.
        if (_addressVal.equalsIgnoreCase("N/A"))
            addressVal.setText("");
        else
            addressVal.setText(_addressVal);
        pincodeVal = (EditText) findViewById(R.id.APR_pincodeVal);
        if (_pinVal.equalsIgnoreCase("N/A"))
            pincodeVal.setText("");
        else
            pincodeVal.setText(_pinVal);
        stateSpinner = (AutoCompleteTextView) findViewById(R.id.APR_stateSpinner);
        citySpinner = (AutoCompleteTextView) findViewById(R.id.APR_citySpinner);
        citySpinner.setMinimumHeight(100);
        stateSpinner.setMinimumHeight(100);
        // Spinner element
        leadSpinner = (Spinner) findViewById(R.id.ER_leadStatusDrop);

        findViewById(R.id.APR_saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the save button is clicked.
                if (getValidValues()) {
                    if (isNetworkAvailable()) {
                        // This must be set before the request goes out so the response is read as
                        // the save result.
                        _requestType = "submit";
                        _submitRequest();
                    } else
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            }
        });

        // Spinner Drop down elements
        leadval.add("Identified");
        leadval.add("Dropped");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_title, leadval);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);

        // attaching data adapter to spinner
        leadSpinner.setAdapter(dataAdapter);

        // Spinner indexes follow the order of leadval: 0 is Identified, 1 is Dropped. Any other
        // status leaves the first item selected.
        if (_pStatus != null) {
            if (_pStatus.equalsIgnoreCase("Identified")) {
                leadSpinner.setSelection(0);
            } else if (_pStatus.equalsIgnoreCase("Dropped")) {
                leadSpinner.setSelection(1);
            }
        }

        leadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first selection, so _leadText and the remarks
                // visibility follow the preset status without user action. Only Dropped requires
                // and sends remarks.
                switch (position) {
                    case 0:
                        _leadText = leadval.get(position).toLowerCase();
                        remarksLayout.setVisibility(View.GONE);
                        _remarksSelected = false;
                        break;

                    case 1:
                        _leadText = leadval.get(position).toLowerCase();
                        remarksLayout.setVisibility(View.VISIBLE);
                        _remarksSelected = true;

                        break;


                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        proDealingIn.setHint("Products Dealing In");
        proDealingIn.setTextSize(14);


        proDealingIn.setTagsListener(new TagsEditText.TagsEditListener() {
            @Override
            public void onTagsChanged(Collection<String> tags) {
                Log.e("EditPrespRet", tags.toString());
                // Tags are copied on every change, and getValidValues reads this copy.
                productsDealingIn = new ArrayList<String>(tags);
            }

            @Override
            public void onEditingFinished() {

            }
        });

        proDealingIn.setTagsWithSpacesEnabled(true);

        // The product catalog is fetched first because the states request is started from its
        // response.
        if (isNetworkAvailable()) {

            _requestType = "products_list";
            _otherProducts("https://portal.example/api/android/v/1.0/other-products/");

        } else
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
    }

    public void _otherProducts(String addr) {
        CustomRequest laRequest = new CustomRequest(Request.Method.GET, addr, getOtherProductsParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(laRequest, "AddPerspectiveOtherProducts`");

        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getOtherProductsParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken()); // Put API Token into params.
        return params; // Return the params.
    }

    private void _StateListRequest(String addr) {
        // Make a new request. Pass the address variable, params, Success response, Error response.
        CustomRequest laRequest = new CustomRequest(Request.Method.GET, addr, getStateParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(laRequest, "AddPrespRetState"); // Tag the request & add it to the queue so that it could be executed.

        // If dialog is initiated then show the dialog.
        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getStateParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken()); // Put API Token into params.
        return params; // Return the params.
    }

    private void _CityListRequest(String addr, String stateId) {
        // Make a new request. Pass the address variable, params, Success response, Error response.
        CustomRequest laRequest = new CustomRequest(Request.Method.GET, addr, getCitiesParams(stateId), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(laRequest, "EditPspRetCity"); // Tag the request & add it to the queue so that it could be executed.

        // If dialog is initiated then show the dialog.
        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getCitiesParams(String stateId) {

        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        params.put("state_id", stateId);
        return params;
    }

    private void _submitRequest() {
        CustomRequest laRequest = new CustomRequest(Request.Method.GET, "https://portal.example/api/android/v/1.0/retailers/" + _idVal + "/update", getSubmitParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(laRequest, "EditPrespRetSubmit"); // Tag the request & add it to the queue so that it could be executed.

        // If dialog is initiated then show the dialog.
        if (dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getSubmitParams() {

        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        // "name" is filled from the APR_outletName field and "outlet_name" from the retailer name
        // field. Spaces in both are sent as "%20", so "Shree Stores" goes as "Shree%20Stores".
        // Address and remarks are passed as typed.
        params.put("name", _outletName.replace(" ", "%20"));
        params.put("outlet_name", _retName.replace(" ", "%20"));
        params.put("primary_mobile", _pri_mobileNum);
        params.put("secondary_mobile", _sec_mobileNum);
        params.put("potential_per_month", _PF_month);


        Log.e("getSubmit", "proDealing size -> " + _proDealingIn.size() + ", products -> " + _proDealingInIds.size());
        // Map each selected product name to its id.
        int count = 0;
        // Each tag is compared, ignoring case, with every catalog name, and each match takes the
        // next index. The keys run products_dealing_in[0], [1], ... without gaps, and tags that
        // match no catalog name are not sent. Example: tags ["Cement", "Paint"] against names
        // ["paint", "cement"] with ids ["7", "3"] give [0]="3" and [1]="7".
        for (int j = 0; j < _proDealingIn.size(); j++) {
            for (int i = 0; i < _proDealingInIds.size(); i++) {
                if (_proDealingInNames.get(i).equalsIgnoreCase(_proDealingIn.get(j))) {
                    params.put("products_dealing_in[" + count + "]", _proDealingInIds.get(i));
                    Log.e("products_dealing_in", _proDealingInIds.get(i) + " index : " + count);
                    count++;
                }
            }
        }


        params.put("distributor_id", _distIdVal);
        params.put("state_id", _stateIdVal);
        params.put("city_id", _cityIdVal);
        // Exactly one status is sent, lowercased from the spinner text, for example "dropped".
        params.put("status[" + 0 + "]", _leadText);
        params.put("address", _addressVal); // Put the Address into params.
        params.put("pincode", _pinVal); // Put the pincode value into the params.
        if (_remarksSelected) // If the user has chosen drop then we continue to get the Remarks.
            params.put("remarks", _remarksVal); // Put the remarks value into the params.

        return params; // Return the params.

    }


    private boolean isNetworkAvailable() {
        // Check if the network is available.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only device connectivity is checked. The server may still be unreachable, which then
        // surfaces through onErrorResponse.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().getRequestQueue().cancelAll(request -> request.getErrorListener() == this);
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("Error_Json", "Test");
        // Only a 422 with a body shows the server's message here. errorResponse still runs
        // afterwards to close the progress dialog. Volley reports a 422 as a ServerError subtype,
        // which that method only logs, so only one dialog appears.
        if (error.networkResponse != null) {
            if (error.networkResponse.data != null) {
                switch (error.networkResponse.statusCode) {
                    case 422:
                        String json = new String(error.networkResponse.data);
                        json = trimMessage(json);
                        if (json != null) {
                            Log.e("Error_Json", String.valueOf(json));
                            setStatusDialog(false, String.valueOf(json));
                        }
                        break;
                }
            }
        }
        errorResponse(error);
    }

    /**
     * Expects a body like {"error":{"messages":[...]}}. The last string in messages is returned
     * and non-string entries are skipped. Null comes back when the JSON cannot be parsed or holds
     * no string, and the caller then shows no dialog.
     */
    public String trimMessage(String json) {
        Log.e("JSON_String", String.valueOf(json));
        String trimmedMessage = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            Log.e("JSON_Obj", String.valueOf(jsonObject));
            JSONObject errObj = jsonObject.optJSONObject("error");
            JSONArray msgArray = errObj != null ? errObj.optJSONArray("messages") : null;
            for (int i = 0; msgArray != null && i < msgArray.length(); i++) {
                Object x = msgArray.get(i);
                if (x instanceof String) {
                    trimmedMessage = String.valueOf(x);
                    Log.e("JSON_Err", String.valueOf(trimmedMessage));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trimmedMessage;
    }

    @Override
    public void onResponse(Object response, PARSER_TYPE parserType) {
        // If dialog is initiated then dismiss the dialog.
        if (dialog != null && dialog.isShowing()) {
            // The dialog is dismissed before parsing, because a chained request started below
            // calls show() again on the same dialog.
            dialog.dismiss();
        }
        // Any response that is not a String is ignored after the progress dialog closes.
        if (response != null && response instanceof String) {
            Log.e("Ret_TAG", String.valueOf(response));
            try {
                // Convert the String to a JSON Object.
                JSONObject object = new JSONObject((String) response);
                // Check if the responses status is equal to success
                String status = object.optString("status");
                if (status.equalsIgnoreCase("success")) {
                    // Every response arrives here, and _requestType says which request it answers.
                    // Requests therefore run one after another: products, then states, then cities
                    // when a preset state matches. If a second request starts before the first
                    // answers, its response is read as the wrong type.
                    switch (_requestType) {
                        case "states_list":
                            JSONObject obj = object.getJSONObject("data");

                            JSONArray stateArray = obj.optJSONArray("states");

                            Log.e("Test", "Rec");
                            for (int i = 0; i < stateArray.length(); i++) {
                                JSONObject sobj = stateArray.getJSONObject(i);
                                String stateName = sobj.getString("name");
                                stateList.add(stateName);
                                String stateId = sobj.getString("id");
                                stateIds.add(stateId);
                            }
                            ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_title, stateList);
                            // Drop down layout style
                            stateAdapter.setDropDownViewResource(R.layout.spinner_item);
                            // attaching data adapter to spinner
                            stateSpinner.setAdapter(stateAdapter);
                            // 0 is the getIntExtra default, meaning no state was passed. The id is
                            // compared as text, so 12 matches the catalog id "12" but not "012".
                            // On a match the city list for that state is fetched next.
                            if (_stateId != 0) {
                                if(stateIds.contains(String.valueOf(_stateId))){
                                    int pos = stateIds.indexOf(String.valueOf(_stateId));
                                    _stateIdVal = stateIds.get(pos);
                                    stateSpinner.setText(stateList.get(pos));
                                    if (isNetworkAvailable()) {

                                        _requestType = "cities_list";
                                        _CityListRequest("https://portal.example/api/android/v/1.0/locations/cities", stateIds.get(pos));

                                    } else
                                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                                }
                            }
                            stateSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The id is found by the chosen text rather than by position;
                                    // with duplicate names the first one wins. Picking a state
                                    // clears the city text and loads that state's cities.
                                    if (stateList.contains(stateSpinner.getText().toString())) {
                                        int pos = stateList.indexOf(stateSpinner.getText().toString());
                                        _stateIdVal = stateIds.get(pos);
                                        citySpinner.setText("");
                                        if (isNetworkAvailable()) {
                                            _requestType = "cities_list";
                                            _CityListRequest("https://portal.example/api/android/v/1.0/locations/cities", stateIds.get(pos));
                                        } else
                                            setStatusDialog(false, getResources().getString(R.string.no_network_connection));

                                    }

                                }
                            });

                            break;

                        case "cities_list":
                            // The city lists are cleared so a new state's cities replace the old
                            // ones. The state lists are never cleared; that holds because states
                            // are fetched only once, after the product list.
                            cityList.clear();
                            cityIds.clear();
                            JSONObject obj1 = object.getJSONObject("data");

                            JSONArray cityArray = obj1.optJSONArray("cities");
                            ArrayList<CityModel> cityNames = new ArrayList<CityModel>();
                            for (int i = 0; i < cityArray.length(); i++) {
                                JSONObject sobj = cityArray.getJSONObject(i);
                                String cityName = sobj.getString("name");
                                cityList.add(cityName);
                                String cityId = sobj.getString("id");
                                cityIds.add(cityId);
                                cityNames.add(new CityModel(cityId, cityName));
                            }

                            MyAutoCompleteAdapter cityAdapter = new MyAutoCompleteAdapter(this, R.layout.row_city_spinner_two, cityNames);
                            citySpinner.setAdapter(cityAdapter);

                            // The same rule as for the state applies: 0 means none was passed, and
                            // the match is by the text of the id. This runs on every city
                            // response, so a preset city is only reselected when it appears in the
                            // newly loaded list.
                            if(_cityId != 0){
                                if(cityIds.contains(String.valueOf(_cityId))){
                                    int pos = cityIds.indexOf(String.valueOf(_cityId));
                                    _cityIdVal = cityIds.get(pos);
                                    citySpinner.setText(cityList.get(pos));
                                }
                            }

                            citySpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The position belongs to the filtered drop-down, so the id is
                                    // looked up by the chosen text instead.
                                    if (cityList.contains(citySpinner.getText().toString())) {
                                        int pos = cityList.indexOf(citySpinner.getText().toString());
                                        _cityIdVal = cityIds.get(pos);
                                    }
                                }
                            });

                            break;
                        case "products_list":
                            Log.e("EditPRet", "onResponse: Products_list");
                            JSONArray data = object.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject sobj = data.getJSONObject(i);
                                String productId = sobj.getString("id");
                                _proDealingInIds.add(productId);
                                String productName = sobj.getString("name");
                                _proDealingInNames.add(productName);
                                // Add the product into the list.
                                products.add(new ProductsModel(productId, productName));
                            }

                            ProductsAutoCompleteAdapter productsAdapter = new ProductsAutoCompleteAdapter(this, R.layout.row_city_spinner, products);
                            proDealingIn.setAdapter(productsAdapter);
                            // Suggestions appear only after three characters are typed.
                            proDealingIn.setThreshold(3);
                            Log.e("onResponse", "products: " + products.size());

                            // Tag the products the retailer already deals in.
                            if (_productsValuePair.size() != 0) {
                                // Product ids from the intent are matched to catalog ids by exact
                                // string equality. Ids absent from the catalog get no tag.
                                for (int j = 0; j < _productsValuePair.size(); j++) {
                                    for (int i = 0; i < _proDealingInIds.size(); i++) {
                                        if ((_proDealingInIds.get(i)).equals((_productsValuePair.get(j)))) {
                                            proDealingIn.setTags(_proDealingInNames.get(i));
                                            Log.e("InsideLoop", "ProDNames -> " + _proDealingInNames.get(i) + " j -> " + i + "i -> " + j);
                                        }
                                    }
                                }
                            }
                            if (isNetworkAvailable()) {
                                _requestType = "states_list";
                                _StateListRequest("https://portal.example/api/android/v/1.0/locations/states");

                            } else
                                setStatusDialog(false, getResources().getString(R.string.no_network_connection));

                            break;
                        case "submit":
                            Log.e("Ret_TAG", String.valueOf(response));
                            setStatusDialog(true, "Edited Successfully!");
                            break;


                    }

                } else if (status.equalsIgnoreCase("fail")) {
                    // This follows the same rule as trimMessage: the last string in error.messages
                    // is shown. A status other than "success" or "fail" produces no dialog at all.
                    String errMsg = null;
                    JSONObject errObj = object.optJSONObject("error");
                    JSONArray msgArray = errObj != null ? errObj.optJSONArray("messages") : null;
                    for (int i = 0; msgArray != null && i < msgArray.length(); i++) {
                        Object x = msgArray.get(i);
                        if (x instanceof String) {
                            errMsg = String.valueOf(x);
                        }
                    }
                    setStatusDialog(false, errMsg);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                setStatusDialog(false, getResources().getString(R.string.server_error));
            }
        }
    }

    /**
     * Network errors other than a missing connection, server and auth errors are only logged, with
     * no dialog. A timeout shows the timeout message, and any other error, or null, shows the
     * no-network message. The progress dialog is dismissed first in every case.
     */
    public void errorResponse(VolleyError error) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("EditPspRet", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("EditPspRet", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("EditPspRet", getResources().getString(R.string.auth_error));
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

    // Method that will be used to validate values with certain conditions.
    public boolean getValidValues() {
        // Fields are checked in this nesting order, and the first failing one gets the error and
        // the focus: retailer name, outlet name, primary mobile, state, address, city, then
        // remarks when Dropped is chosen. Pincode and secondary mobile never block saving.
        if (!pincodeVal.getText().toString().isEmpty())
            _pinVal = pincodeVal.getText().toString(); // Get that pincode value.
        else
            _pinVal = ""; // Pincode value will be empty
        // Check if the secondary mobile value contains at least 10 digits and then we accept it.
        if ((!sec_mobileNum.getText().toString().isEmpty()) && (sec_mobileNum.getText().toString().length() >= 10))
            _sec_mobileNum = sec_mobileNum.getText().toString(); // Get that secondary mobile value.
        else
            _sec_mobileNum = ""; // We submit it as empty if the above condition is false.

        // The potential and the tags are copied as they are, so a cleared field is sent empty.
        _PF_month = PF_month.getText().toString();
        _proDealingIn = productsDealingIn;
        if (!retName.getText().toString().isEmpty()) {
            _retName = retName.getText().toString();
            if (!propName.getText().toString().isEmpty()) {
                _outletName = propName.getText().toString();
                // The check counts characters only, so any 10 or more characters pass. A
                // 9-character number stops the save here.
                if (!pri_mobileNum.getText().toString().isEmpty() && pri_mobileNum.getText().toString().length() >= 10) {
                    _pri_mobileNum = pri_mobileNum.getText().toString();
                    // The state text must name the state last picked, and the city text a city
                    // of its loaded list; the city id is taken from that list.
                    if (stateList.contains(stateSpinner.getText().toString()) && stateIds.get(stateList.indexOf(stateSpinner.getText().toString())).equals(_stateIdVal)) {
                        if (!addressVal.getText().toString().isEmpty()) {
                            _addressVal = addressVal.getText().toString();
                            if (cityList.contains(citySpinner.getText().toString())) {
                                _cityIdVal = cityIds.get(cityList.indexOf(citySpinner.getText().toString()));
                                if (_remarksSelected) { // If the remarks box is shown to the user then we run the extra conditions.
                                    if (!remarksEdit.getText().toString().isEmpty()) { // Remarks must not be empty.
                                        _remarksVal = remarksEdit.getText().toString(); // Set the remarks value.
                                        return true; // If all conditions are valid then we return true;
                                    } else {
                                        remarksEdit.setError("Please enter Remarks for Dropped");
                                        remarksEdit.requestFocus();
                                    }
                                } else
                                    return true; // If the above condition is passed, we will return true.
                            } else {
                                citySpinner.setError("Please select a City");
                                citySpinner.requestFocus();
                            }
                        } else {
                            addressVal.setError("Please enter an Address");
                            addressVal.requestFocus();
                        }
                    } else {
                        stateSpinner.setError("Please select a State");
                        stateSpinner.requestFocus();
                    }
                } else {
                    pri_mobileNum.setError("Please enter a Valid Primary Mobile Number");
                    pri_mobileNum.requestFocus();
                }
            } else {
                propName.setError("Please enter a Outlet Name");
                propName.requestFocus();
            }
        } else {
            retName.setError("Please enter a Retailer Name");
            retName.requestFocus();
        }
        return false; // If none of them run then we will return false.
    }

    public void setStatusDialog(boolean isSuccess, String message) {
        final Dialog dialog = new Dialog(EditPrespRetailerActivity.this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView icon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView textView = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okButton = (Button) dialog.findViewById(R.id.dialog_okBtn);
        if (isSuccess) {
            icon.setImageResource(R.drawable.ic_success_icon);
            textView.setText(message);
        } else {
            icon.setImageResource(R.drawable.ic_nodata);
            textView.setText(message);
        }

        // if button is clicked, close the custom dialog
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // A success message closes the activity on OK; an error keeps it open so the user
                // can try again.
                if (isSuccess) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    EditText pincodeVal;
    AutoCompleteTextView stateSpinner, citySpinner, distVal;
    Spinner leadSpinner;
    String _retName = "", _propName = "", _outletName = "", _pri_mobileNum = "", _sec_mobileNum = "", _PF_month = "", _addressVal = "", _pinVal = "";
    TextInputLayout remarksLayout; // Layout that will hold the Remarks
    String selectedStatus; // String variable that will hold the status of a LEAD.
    boolean _remarksSelected; // Boolean to check if the user has chosen to enter remarks.
    String _firmName, _leadText; // String variables that will be used when saving the Lead.
    String _remarksVal; // String that will hold Remarks text value.

    List<String> stateList = new ArrayList<String>();
    List<String> stateIds = new ArrayList<>();
    List<String> cityList = new ArrayList<String>();
    List<String> cityIds = new ArrayList<>();
    String _stateIdVal = "", _cityIdVal = "";
    int _stateId = 0, _cityId = 0, _distId = 0;

    List<String> leadval = new ArrayList<String>();
    String _requestType; // String that will hold the requestType for a volley request.
    String _distIdVal;

    ArrayList<String> _proDealingInIds = new ArrayList<String>();
    ArrayList<String> _proDealingInNames = new ArrayList<String>();
    private ArrayList<ProductsModel> products = new ArrayList<>();

    private List<String> productsDealingIn = new ArrayList<String>(); // Products entered as tags.
    private List<String> _proDealingIn = new ArrayList<String>();
    private List<String> _productsValuePair = new ArrayList<>();

    @Override
    public void onSessionError(String msg) {

    }
}
