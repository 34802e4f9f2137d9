/*
 * Collects a prospective retailer's details on a form, checks them, and sends them to the server
 * as a store request; when the intent asks for edit mode, the form is first filled from JSON
 * passed in the intent. Loading runs a chain of requests: the products list, then the states, then
 * the cities each time a state is picked. Ticking the pipes or putty checkbox fetches that
 * category's distributors. Each reply reaches onResponse, which branches on _requestType; replyAs
 * wraps every list request so that field names the request the reply answers. Failures pass
 * through onErrorResponse and errorResponse, and every outcome ends in setStatusDialog.
 * getValidValues must succeed before _submitRequest, because it fills the underscore fields that
 * getSubmitParams sends.
 */
package com.zennodor.hil;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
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
import com.zennodor.hil.models.APRModel;
import com.zennodor.hil.models.CityModel;
import com.zennodor.hil.models.ProductsModel;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.MultiSelectionSpinner;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen for adding or editing a prospective retailer. Every request reports back here through
 * onResponse or onErrorResponse, and the _requestType field decides how each reply is read.
 */
public class AddPrspRetailerActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    /**
     * Form inputs. pipesDistPFVal and puttyDistPFVal take the monthly potential for each category,
     * and pipesDistVal and puttyDistVal list that category's distributors.
     */
    EditText retName, propName, pri_mobileNum, sec_mobileNum, pincodeVal, addressVal, pipesDistPFVal, puttyDistPFVal;
    Spinner citySpinner, stateSpinner, pipesDistVal, puttyDistVal;
    MultiSelectionSpinner prodVal;
    CheckBox pipesCheckbox, puttyCheckbox;
    private TextView dobText, annDateText;
    /**
     * Each layout is visible only while its category checkbox is ticked, so its potential field
     * and distributor spinner appear only for a chosen category.
     */
    LinearLayout pipesLayout, puttyLayout;

    private AppPreferences userPref;
    /**
     * _requestType names the request whose reply onResponse reads (see replyAs).
     */
    String parentState, jsonObj, _requestType;
    /**
     * Parsed edit details from the intent; it stays null outside edit mode or when the text fails
     * to parse, and setValues then does nothing.
     */
    private JSONObject json;
    /**
     * One progress dialog shared by all requests: each request method shows it, and onResponse and
     * errorResponse dismiss it.
     */
    private ProgressDialog dialog;
    DB dataBase;

    /**
     * Pipes distributors in retailersList and putty distributors in puttyRetList, each with a
     * "Select" placeholder with ID "0" at index 0, so a spinner position is also the list index.
     */
    private ArrayList<APRModel> retailersList = new ArrayList<>();
    private ArrayList<APRModel> puttyRetList = new ArrayList<>();

    /**
     * Mirror the two checkboxes and decide which potentials, distributor IDs and organization
     * types are checked and sent.
     */
    private boolean pipeVal,puttyVal;
    /**
     * Let setValues fill each part of the form once; state and city have their own flags because
     * their lists arrive in later replies than the first one.
     */
    private boolean fieldsFilled, stateFilled, cityFilled;
    /**
     * Values copied from the form for getSubmitParams; they start empty, so an unfilled optional
     * field is sent as an empty string. _retName takes retName's text and is sent as outlet_name,
     * while _outletName takes propName's text and is sent as name.
     */
    String _retName = "", _outletName = "", _pri_mobileNum = "", _sec_mobileNum = "", pipesPFVal = "", puttyPFVal = "", _cityId = "", _stateId = ""
            , _addressVal = "", _pinVal = "", _dobVal = "", _annVal = "";
    /**
     * ID of the chosen distributor per category: "0" while the placeholder is selected, and null
     * until that category's list has arrived.
     */
    String  pipesDistId,puttyDistId;
    int distPosition = 0;
    /**
     * Error labels shown under the spinners when validation fails and hidden again once a real
     * item is picked.
     */
    private TextView productsErr,stateErr,cityErr,pipesDistErr,puttyDistErr;

    /**
     * Parallel lists: position i in stateList and stateIds is the same state, and position 0 is
     * the "Select State" placeholder with ID "0". cityList and cityIds follow the same rule.
     */
    List<String> stateList = new ArrayList<>();
    List<String> stateIds = new ArrayList<>();
    List<String> cityList = new ArrayList<>();
    List<String> cityIds = new ArrayList<>();
    /**
     * Products from the products_list reply; their names fill prodVal, and at submit each selected
     * name is matched back to its ID.
     */
    private ArrayList<ProductsModel> products = new ArrayList<>();
    private List<String> productsDealingIn = new ArrayList<>();
    /**
     * Names selected in prodVal, captured each time getValidValues runs.
     */
    private List<String> _proDealingIn = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the library can apply its custom fonts to the
        // views this screen inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_presp_retailer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The toolbar's back button closes the screen without saving.
        toolbar.findViewById(R.id.APR_backBtn).setOnClickListener(view -> finish());
        setSupportActionBar(toolbar);


        // A touch outside the dialog does not close it, so the spinner stays up until a reply or
        // error dismisses it.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        dataBase = new DB(this);
        userPref = new AppPreferences(this);

        // Only "edit" or "newData", in any case, is stored in parentState; a missing or other
        // value leaves it null. onResponse reads parentState after every successful reply.
        String s = getIntent().getStringExtra("parentState");
        if (s != null && s.equalsIgnoreCase("edit")) {
            parentState = s;
            // In edit mode the retailer's current details come in as JSON text; a parse error is
            // printed and json stays null.
            jsonObj = getIntent().getStringExtra("edit_ret_details");
            try {
                json = new JSONObject(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (s != null && s.equalsIgnoreCase("newData")) {
            parentState = s;
        }
        retName = (EditText) findViewById(R.id.APR_retName);
        propName = (EditText) findViewById(R.id.APR_propName);
        pri_mobileNum = (EditText) findViewById(R.id.APR_pri_mobileNum);
        sec_mobileNum = (EditText) findViewById(R.id.APR_sec_mobileNum);
        stateSpinner = (Spinner) findViewById(R.id.APR_stateSpinner);
        citySpinner = (Spinner) findViewById(R.id.APR_citySpinner);
        prodVal= findViewById(R.id.APR_productsVal);
        addressVal = (EditText) findViewById(R.id.APR_addressVal);
        pincodeVal = (EditText) findViewById(R.id.APR_pincodeVal);
        pipesLayout= findViewById(R.id.APR_pipes_Layout);
        puttyLayout= findViewById(R.id.APR_putty_Layout);
        pipesDistPFVal= findViewById(R.id.APR_pipes_PF_month);
        puttyDistPFVal= findViewById(R.id.APR_putty_PF_month);
        productsErr= findViewById(R.id.APR_productsErrText);
        stateErr= findViewById(R.id.APR_stateErrText);
        cityErr= findViewById(R.id.APR_cityErrText);
        pipesDistErr= findViewById(R.id.APR_pipes_distErrText);
        puttyDistErr= findViewById(R.id.APR_putty_distErrText);
        citySpinner.setMinimumHeight(100);
        stateSpinner.setMinimumHeight(100);
        puttyDistVal= findViewById(R.id.APR_putty_areaSpinner);
        pipesDistVal= findViewById(R.id.APR_pipes_areaSpinner);


        pipesCheckbox= findViewById(R.id.APR_checkbox_pipes);
        puttyCheckbox= findViewById(R.id.APR_checkbox_putty);
        dobText = (TextView) findViewById(R.id.APR_dob);
        annDateText = (TextView) findViewById(R.id.APR_anniversaryDate);

        // Saving first validates, which marks the first bad field and stops there; only valid
        // input with a network connection sends the submit request.
        findViewById(R.id.APR_saveBtn).setOnClickListener(view -> {
                    if(getValidValues()){
                    if (isNetworkAvailable()) {
                        _requestType = "submit";
                        _submitRequest();
                    } else {
                        setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                    }
                }
                }
        );

        // Add DOB date
        dobText.setOnClickListener(v -> {
            // The picker opens on today's date. The chosen day, month and year are written back
            // into a Calendar (the picker's month is zero-based, as Calendar expects) and shown as
            // "dd-MM-yyyy", the text getValidValues later sends as date_of_birth.
            final Calendar cal0 = Calendar.getInstance();
            int year = cal0.get(Calendar.YEAR);
            int month = cal0.get(Calendar.MONTH);
            int day = cal0.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog mDatePicker;
            mDatePicker = new DatePickerDialog(AddPrspRetailerActivity.this, (datePicker, selectedYear, selectedMonth, selectedDay) -> {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, selectedYear);
                calendar.set(Calendar.MONTH, selectedMonth);
                calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                String myFormat = "dd-MM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.CANADA);
                String format00 = sdf.format(calendar.getTime());
                Log.e("DOB_Date", format00);
                dobText.setText(format00);
            }, year, month, day);
            mDatePicker.show();
        });
        // Add Anniversary date
        annDateText.setOnClickListener(v -> {

            // Same flow as the birth date, filling the anniversary text that is sent as
            // anniversary_date.
            final Calendar cal0 = Calendar.getInstance();
            int year = cal0.get(Calendar.YEAR);
            int month = cal0.get(Calendar.MONTH);
            int day = cal0.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog mDatePicker;
            mDatePicker = new DatePickerDialog(AddPrspRetailerActivity.this, (datePicker, selectedYear, selectedMonth, selectedDay) -> {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, selectedYear);
                calendar.set(Calendar.MONTH, selectedMonth);
                calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
                String myFormat = "dd-MM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.CANADA);
                String format00 = sdf.format(calendar.getTime());
                Log.e("AnniversaryDate", format00);
                annDateText.setText(format00);
            }, year, month, day);
            mDatePicker.show();

        });
        // Unticking hides the putty section but does not clear its values. Either checkbox
        // refetches the distributors for every ticked category, so with pipes already ticked,
        // ticking putty queues both a pipes request and a putty request.
        puttyCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            puttyVal=isChecked;
            if(isChecked){
                puttyLayout.setVisibility(View.VISIBLE);
            }else{
                puttyLayout.setVisibility(View.GONE);
            }
            getDistributorsList();
        });

        pipesCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pipeVal=isChecked;
            if(isChecked){
                pipesLayout.setVisibility(View.VISIBLE);
            }else{
                pipesLayout.setVisibility(View.GONE);
            }
            getDistributorsList();
        });


        // The products list is the first request of the loading chain; its successful reply queues
        // the states request.
        if(isNetworkAvailable()){
            _requestType = "products_list";
            _ProductsListRequest("https://api.example/api/android/v/1.0/other-products");
        }else{
            setStatusDialog(false,getResources().getString(R.string.no_network_connection));
        }
    }

//Validate field values
    public boolean getValidValues() {
        // An empty field or one shorter than 10 characters is cleared; longer text is sent as
        // typed.
        if (sec_mobileNum.getText().toString().isEmpty() || sec_mobileNum.getText().toString().length() < 10) {
            _sec_mobileNum = "";
        } else {
            _sec_mobileNum = sec_mobileNum.getText().toString();
        }

        // The pincode is sent as typed, or as an empty string when left blank.
        if (!pincodeVal.getText().toString().isEmpty()) {
            _pinVal = pincodeVal.getText().toString();
        } else {
            _pinVal = "";
        }
        // The selected product names are read here, and getSubmitParams turns them into product
        // IDs.
        _proDealingIn = prodVal.getSelectedStrings();

        // Dates are copied only when one has been picked, so _dobVal and _annVal stay empty
        // strings until then.
        if (!dobText.getText().toString().isEmpty()) {
            _dobVal = dobText.getText().toString();
        }
        if (!annDateText.getText().toString().isEmpty()) {
            _annVal = annDateText.getText().toString();
        }

        // Checks run in a fixed order: category, outlet name, proprietor name, primary mobile,
        // address, state, city, then the potential of each ticked category. The first failure
        // marks its field and falls through to return false. Only a full pass copies the text
        // fields through assignValues and returns true.
        if (!pipeVal && !puttyVal) {
            setStatusDialog(false, "Please select a Category!");
        } else if (!retName.getText().toString().isEmpty()) {
            if (!propName.getText().toString().isEmpty()) {
                // The primary number needs at least 10 characters, so a 9-character entry fails
                // here.
                if (!pri_mobileNum.getText().toString().isEmpty() && pri_mobileNum.getText().toString().length() >= 10) {
                    if (!addressVal.getText().toString().isEmpty()) {
                        // _stateId is an empty string before any pick and null after the
                        // placeholder is picked or while no state is chosen, and both cases fail.
                        if (!(_stateId == null) && !_stateId.isEmpty()) {
                            if (!(_cityId == null) && !_cityId.isEmpty()) {
                                // With both categories ticked, the pipes potential is checked
                                // first, so when both are empty only the pipes field shows an
                                // error.
                                if (pipeVal && puttyVal) {
                                    if (!pipesDistPFVal.getText().toString().isEmpty()) {
                                        if (!puttyDistPFVal.getText().toString().isEmpty()) {
                                            pipesPFVal = pipesDistPFVal.getText().toString();
                                            puttyPFVal = puttyDistPFVal.getText().toString();
                                            assignValues();
                                            return true;
                                        } else {
                                            puttyDistPFVal.setError("Enter Potential Per Month!");
                                            puttyDistPFVal.requestFocus();
                                        }
                                    } else {
                                        pipesDistPFVal.setError("Enter Potential Per Month!");
                                        pipesDistPFVal.requestFocus();
                                    }
                                } else if (pipeVal) {
                                    if (!pipesDistPFVal.getText().toString().isEmpty()) {
                                        pipesPFVal = pipesDistPFVal.getText().toString();
                                        assignValues();
                                        return true;
                                    } else {
                                        pipesDistPFVal.setError("Enter Potential Per Month!");
                                        pipesDistPFVal.requestFocus();
                                    }
                                } else if (puttyVal) {
                                    if (!puttyDistPFVal.getText().toString().isEmpty()) {
                                        puttyPFVal = puttyDistPFVal.getText().toString();
                                        assignValues();
                                        return true;
                                    } else {
                                        puttyDistPFVal.setError("Enter Potential Per Month!");
                                        puttyDistPFVal.requestFocus();
                                    }
                                }

                            } else {
                                // A red background and the error label mark the city; the city
                                // spinner's listener restores both on a real pick.
                                citySpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
                                cityErr.setVisibility(View.VISIBLE);
                                cityErr.requestFocus();
                            }
                        } else {
                            stateSpinner.setBackground(getResources().getDrawable(R.drawable.text_background_red));
                            stateErr.setVisibility(View.VISIBLE);
                            stateErr.requestFocus();
                        }
                    } else {
                        addressVal.setError("Please enter an Address");
                        addressVal.requestFocus();
                    }

                } else {
                    pri_mobileNum.setError("Please enter a Valid Primary Mobile Number");
                    pri_mobileNum.requestFocus();
                }
            } else {
                propName.setError("Please enter a Proprietor Name");
                propName.requestFocus();
            }
        } else {
            retName.setError("Please enter a Outlet Name");
            retName.requestFocus();
        }
        return false;
    }
    public void volleyConn() {
        CustomRequest customRequest = new CustomRequest(Request.Method.POST, "https://api.example/api/android/v/1.0/retailers/",
                getParams_2(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "AddPrespRetailers");
        if (dialog != null) {
            dialog.show();
        }

    }

    public Map<String, String> getParams_2() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        params.put("name", _outletName);
        params.put("outlet_name", _retName);
        params.put("primary_mobile", _pri_mobileNum);
        params.put("secondary_mobile", _sec_mobileNum);
        params.put("city_id", _cityId);
        if (pipeVal && puttyVal) {
            params.put("putty_potential_per_month", puttyPFVal);
            params.put("pipes_potential_per_month", pipesPFVal);
        } else if (pipeVal) {
            params.put("pipes_potential_per_month", pipesPFVal);
        } else if (puttyVal) {
            params.put("putty_potential_per_month", puttyPFVal);
        }
        return params;
    }

    /**
     * The reply is read as states_list through replyAs. The activity stays the error listener, so
     * failures reach onErrorResponse and onDestroy can cancel the request.
     */
    private void _StateListRequest(String s) {
        CustomRequest customRequest = new CustomRequest(Request.Method.GET, s,
                getStateParams(), replyAs("states_list"), this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "AddPrespRetState");
        if (dialog != null) {
            dialog.show();
        }

    }

    /**
     * The state list request carries only the API token.
     */
    public Map<String, String> getStateParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    /**
     * The city request passes the chosen state's ID, and its reply is read as cities_list.
     */
    private void _CityListRequest(String s, String stateId) {
        CustomRequest customRequest = new CustomRequest(Request.Method.GET, s,
                getCitiesParams(stateId), replyAs("cities_list"), this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "AddPspRetCity");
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

        /**
         * Asks for distributors in the putty category with status converted, sent as the indexed
         * keys "global_categories[0]" and "status[0]".
         */
        private void _PuttyDistListRequest(String s) {
        CustomRequest customRequest = new CustomRequest(Request.Method.GET, s,
                getPuttyDistParams(), replyAs("putty_distributor"), this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "AddPspRetDist");
        if (dialog != null) {
            dialog.show();
        }

    }

    public Map<String, String> getPuttyDistParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        params.put("global_categories[0]", "putty");
        params.put("status[0]", "converted");
        return params;
    }
    /**
     * Same as the putty request but for the pipes category; both requests use the same queue tag.
     */
    private void _PipesDistListRequest(String s) {
        CustomRequest customRequest = new CustomRequest(Request.Method.GET, s,
                getPipesDistParams(), replyAs("pipes_distributor"), this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "AddPspRetDist");
        if (dialog != null) {
            dialog.show();
        }

    }

    public Map<String, String> getPipesDistParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        params.put("global_categories[0]", "pipes");
        params.put("status[0]", "converted");
        return params;
    }

    /**
     * The reply comes back through the same onResponse as the list requests, read as "submit".
     */
    private void _submitRequest() {
        CustomRequest customRequest = new CustomRequest(Request.Method.GET, "https://api.example/api/android/v/1.0/retailers/store",
                getSubmitParams(), replyAs("submit"), this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "AddPspRetSubmit");
        if (dialog != null) {
            dialog.show();
        }

    }

    /**
     * Builds the store request from the fields getValidValues filled, so calling it before a
     * successful validation sends stale or empty values.
     */
    public Map<String, String> getSubmitParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        params.put("name", _outletName);
        params.put("outlet_name", _retName);
        params.put("primary_mobile", _pri_mobileNum);
        params.put("secondary_mobile", _sec_mobileNum);
        if (pipeVal && puttyVal) {
            params.put("putty_potential_per_month", puttyPFVal);
            params.put("pipes_potential_per_month", pipesPFVal);
        } else if (pipeVal) {
            params.put("pipes_potential_per_month", pipesPFVal);
        } else if (puttyVal) {
            params.put("putty_potential_per_month", puttyPFVal);
        }
        params.put("city_id", _cityId);
        params.put("state_id", _stateId);

        // index counts only matches, so the keys run from 0 without gaps. For example, with
        // products A (ID 7) and B (ID 9) and the selection [B, A], the loops send
        // "products_dealing_in[0]"=9 and "products_dealing_in[1]"=7. Names are compared without
        // case.
        int index=0;
        for (int i = 0; i <_proDealingIn.size() ; i++) {
            for (int j = 0; j < products.size(); j++) {
                if (products.get(j).getName().equalsIgnoreCase(_proDealingIn.get(i))) {
                    params.put("products_dealing_in["+index+"]",products.get(j).getId());
                    Log.e("products_dealing_in",products.get(j).getId() + " index : "+index);
                    index++;
                }
            }
        }
        // The pipes type always takes slot 0 when pipes is ticked, and putty takes slot 1 only
        // when both are ticked. A distributor ID is "0" while its spinner still shows the
        // placeholder.
        if (pipeVal && puttyVal) {
            params.put("sales_organization_type[0]","pipes");
            params.put("sales_organization_type[1]","putty");
            params.put("pipes_distributor_id",pipesDistId);
            params.put("putty_distributor_id",puttyDistId);
        } else if (pipeVal) {
            params.put("sales_organization_type[0]","pipes");
            params.put("pipes_distributor_id",pipesDistId);
        } else if (puttyVal) {
            params.put("sales_organization_type[0]","putty");
            params.put("putty_distributor_id",puttyDistId);
        }
        // An unpicked date and a blank pincode are sent as empty strings.
        params.put("address", _addressVal);
        params.put("pincode", _pinVal);
        params.put("date_of_birth", _dobVal);
        params.put("anniversary_date", _annVal);

        return params;
    }

    /**
     * Starts the loading chain; its reply is read as products_list.
     */
    public void _ProductsListRequest(String s) {
        CustomRequest customRequest = new CustomRequest(Request.Method.GET, s,
                getProductsParams(), replyAs("products_list"), this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "AddPrespRetailer");
        if (dialog != null) {
            dialog.show();
        }

    }

    public Map<String, String> getProductsParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }


    /**
     * True only when an active network exists and reports itself connected; this does not show
     * that the server is reachable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    protected void onDestroy() {
        // Every request built here names this activity as its error listener, so this cancels all
        // of them and no reply arrives after the screen is destroyed.
        MyApplication.getInstance().getRequestQueue().cancelAll(request -> request.getErrorListener() == this);
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("Error_Json", "Test");
        // Only a reply with a body can carry a server message. For 422, trimMessage pulls the
        // message out of the body and shows it, and errorResponse then skips its generic server
        // dialog so one dialog appears.
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            switch (response.statusCode) {
                case 422:
                    // The body bytes are decoded with the platform's default charset.
                    String errorMsg = new String(response.data);
                    errorMsg = trimMessage(errorMsg);
                    if (errorMsg != null) {
                        Log.e("Error_Json", String.valueOf(errorMsg));
                        setStatusDialog(false, String.valueOf(errorMsg));
                    }
                    break;
            }
        }
        errorResponse(error);
    }

    /**
     * Reads a body shaped like {"error":{"messages":[...]}} and returns its last string entry,
     * skipping entries that are not strings. For ["a", "b"] it returns "b". It returns null when
     * there are no messages or the body is not JSON.
     */
    public String trimMessage(String json) {
        String _message = null;
        Log.e("JSON_String", String.valueOf(json));
        JSONObject object;
        try {
            object = new JSONObject(json);
            Log.e("JSON_Obj", String.valueOf(object));

            JSONObject errorJson = object.optJSONObject("error");
            JSONArray errorArr = errorJson != null ? errorJson.optJSONArray("messages") : null;
            for (int i = 0; errorArr != null && i < errorArr.length(); i++) {
                Object item = errorArr.get(i);
                if (item instanceof String) {
                    _message = String.valueOf(item);
                    Log.e("JSON_Err", String.valueOf(_message));
                }
            }
            return _message;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Hands the reply to onResponse as the reply of the given request type, whatever requests
     * were queued after this one.
     */
    private VolleyHandler<Object> replyAs(String requestType) {
        // _requestType is set just before the reply is handed on, so a request queued later that
        // changed the field cannot send this reply down the wrong branch.
        return new VolleyHandler<Object>() {
            @Override
            public void onResponse(Object o, PARSER_TYPE parser_type) {
                _requestType = requestType;
                AddPrspRetailerActivity.this.onResponse(o, parser_type);
            }

            @Override
            public void onSessionError(String o) {
            }
        };
    }

    /**
     * Each ticked category queues its own request, pipes first. The category preference is set to
     * "pipes" before the pipes request and to "putty" after the putty request, so with both ticked
     * "putty" is the value stored last.
     */
    private void getDistributorsList() {
        if (pipeVal) {
            userPref.setCategory("pipes");
            if (isNetworkAvailable()) {
                _requestType = "pipes_distributor";
                _PipesDistListRequest("https://api.example/api/android/v/1.0/distributors/");
            }else{
                setStatusDialog(false,getResources().getString(R.string.no_network_connection));
            }
        }
        if (puttyVal) {
            if (isNetworkAvailable()) {
                _requestType = "putty_distributor";
                _PuttyDistListRequest("https://api.example/api/android/v/1.0/distributors/");
            }else{
                setStatusDialog(false,getResources().getString(R.string.no_network_connection));
            }
            userPref.setCategory("putty");
        }
    }


    @Override
    public void onResponse(Object o, PARSER_TYPE parser_type) {
        // The shared progress dialog is dismissed on any reply, whatever other requests are still
        // queued.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        JSONObject resJson = null;

        // Only String replies are parsed; anything else is ignored. A reply that is not valid JSON
        // is printed and leaves the form unchanged.
        if (o != null && o instanceof String) {
            Log.e("Ret_TAG", String.valueOf(o));
            try {
                resJson = new JSONObject((String) o);
                String _status = resJson.optString("status");
                // Only "success" and "fail" statuses are handled; any other status does nothing.
                if (_status.equalsIgnoreCase("success")) {
                    // Each reply is routed by _requestType, which replyAs sets to the request the
                    // reply answers, as the checkboxes can queue requests while another is out.
                    // Loading runs products_list, then states_list, then cities_list after each
                    // state pick. The checkboxes queue pipes_distributor and putty_distributor,
                    // and the save button queues submit.
                    switch (_requestType){
                        case "products_list":
                            JSONArray productsArray = resJson.getJSONArray("data");
                            for (int i = 0; i < productsArray.length(); i++) {
                                JSONObject obj = productsArray.getJSONObject(i);
                                // The helper turns a null or missing value into "N/A".
                                String id = optString(obj, "id");
                                String name = optString(obj, "name");

                                products.add(new ProductsModel(id, name));
                            }
                            ArrayList<String> _products = new ArrayList<>();
                            for (int j = 0; j < products.size(); j++) {
                                _products.add(products.get(j).getName());
                            }
                            prodVal.setItems(_products);
                            // A successful products list continues the chain by requesting the
                            // states.
                            if (isNetworkAvailable()){
                                _requestType = "states_list";
                                _StateListRequest("https://api.example/api/android/v/1.0/locations/states");
                            }else{
                                setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                            }
                            break;
                        case "states_list":
                            // Both lists are rebuilt with the placeholder at position 0, which
                            // keeps each spinner position equal to its index in stateIds.
                            stateList.clear();
                            stateIds.clear();
                            stateList.add("Select State");
                            stateIds.add("0");
                            JSONObject _dataObj = resJson.getJSONObject("data");
                            JSONArray stateJsonArr = _dataObj.optJSONArray("states");
                            Log.e("Test", "Rec");
                            for (int i = 0; i < stateJsonArr.length(); i++) {
                                JSONObject obj = stateJsonArr.getJSONObject(i);
                                String sName = optString(obj, "name");
                                stateList.add(sName);
                                String sId = optString(obj, "id");
                                stateIds.add(sId);
                            }
                            ArrayAdapter<String> stateArr = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, stateList);
                            stateArr.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            stateSpinner.setAdapter(stateArr);
                            // A real state pick stores its ID, requests that state's cities,
                            // disables the city spinner until they arrive and clears _cityId, so a
                            // city from the previous state cannot pass validation. The placeholder
                            // sets _stateId to null.
                            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                    if (position != 0) {
                                        stateSpinner.setBackground(getResources().getDrawable(R.drawable.text_background));
                                        stateErr.setVisibility(View.GONE);
                                        _stateId = stateIds.get(position);
                                        if (isNetworkAvailable()){
                                            _requestType = "cities_list";
                                            _CityListRequest("https://api.example/api/android/v/1.0/locations/cities", stateIds.get(position));
                                            citySpinner.setEnabled(false);
                                            _cityId = null;
                                        }else{
                                            setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                                        }
                                    } else {
                                        _stateId = null;
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parentView) {
                                }
                            });
                            break;
                        case "cities_list":
                            // The city lists are rebuilt with the placeholder first, as the state
                            // lists are.
                            cityList.clear();
                            cityIds.clear();

                            ArrayList<CityModel> cityModel = new ArrayList<>();
                            cityList.add("Select City");
                            cityIds.add("0");
                            cityModel.add(new CityModel("0", "Select City"));
                            JSONObject _cityDataObj = resJson.getJSONObject("data");
                            JSONArray cityJsonArr = _cityDataObj.optJSONArray("cities");

                            for (int i = 0; i < cityJsonArr.length(); i++) {
                                JSONObject obj = cityJsonArr.getJSONObject(i);
                                String cName = optString(obj, "name");
                                cityList.add(cName);
                                String cId = optString(obj, "id");
                                cityIds.add(cId);
                                cityModel.add(new CityModel(cId, cName));
                            }
                            ArrayAdapter<String> cityArr = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cityList);
                            cityArr.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            citySpinner.setAdapter(cityArr);
                            // The city spinner is enabled again now that it holds this state's
                            // cities.
                            citySpinner.setEnabled(true);
                            // A real city pick stores its ID and clears the error marks; the
                            // placeholder sets _cityId to null, which fails validation.
                            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                    if (position != 0) {
                                        citySpinner.setBackground(getResources().getDrawable(R.drawable.text_background));
                                        cityErr.setVisibility(View.GONE);
                                        _cityId = cityIds.get(position);
                                    } else {
                                        _cityId = null;
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parentView) {
                                }
                            });
                            break;

                        case "pipes_distributor":
                            // The list starts again from the placeholder on each reply, so a
                            // refetch replaces the old distributors instead of adding to them.
                            retailersList.clear();
                            APRModel dummyRet0 = new APRModel();
                            dummyRet0.retailerID = "0";
                            dummyRet0.retailerName = "Select";
                            dummyRet0.retailerCityId = "0";
                            dummyRet0.retailerMobile = "0";
                            dummyRet0.retailerStateId = "0";
                            retailersList.add(dummyRet0);
                            JSONObject _retDataObj = resJson.getJSONObject("data");
                            JSONArray distListArr = _retDataObj.optJSONArray("distributors");

                            if (distListArr != null) {
                                for (int i = 0; i < distListArr.length(); i++) {
                                    APRModel model = new APRModel();
                                    JSONObject obj = distListArr.getJSONObject(i);
                                    model.retailerID = optString(obj, "id");
                                    model.retailerName = obj.optString("firm_name");
                                    model.retailerMobile = obj.optString("mobile");
                                    model.retailerStateId = obj.optString("state_id");
                                    model.retailerCityId = obj.optString("city_id");
                                    retailersList.add(model);
                                }
                                ArrayList<String> _retList = new ArrayList<>();
                                for (int i = 0; i < retailersList.size(); i++) {
                                    _retList.add(retailersList.get(i).retailerName);
                                }
                                if (retailersList.size() != 0) {
                                    // Each new list resets pipesDistId to the placeholder's "0"
                                    // until the user picks again; in edit mode setValues then
                                    // selects the stored distributor.
                                    pipesDistId = retailersList.get(0).retailerID;
                                    ArrayAdapter<String> retailerArr = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, _retList);

                                    retailerArr.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                    pipesDistVal.setAdapter(retailerArr);
                                    pipesDistVal.setAdapter(retailerArr);
                                    pipesDistVal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                            if (position != 0) {
                                                pipesDistVal.setBackground(getResources().getDrawable(R.drawable.text_background));
                                                pipesDistErr.setVisibility(View.GONE);
                                                distPosition = position;
                                                pipesDistId = retailersList.get(position).retailerID;

                                            } else {
                                                distPosition = 0;
                                                pipesDistId = "0";
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parentView) {
                                        }
                                    });
                                } else {
                                    setStatusDialog(false, "No distributors Available!");
                                }
                            }
                            break;

                        case "putty_distributor":
                            // The putty list is rebuilt in the same way as the pipes list,
                            // starting from its own placeholder.
                            puttyRetList.clear();
                            APRModel dummyRet = new APRModel();
                            dummyRet.retailerID = "0";
                            dummyRet.retailerName = "Select";
                            dummyRet.retailerCityId = "0";
                            dummyRet.retailerMobile = "0";
                            dummyRet.retailerStateId = "0";
                            puttyRetList.add(dummyRet);

                            JSONObject _retDataObj2 = resJson.getJSONObject("data");
                            JSONArray distListArr2 = _retDataObj2.optJSONArray("distributors");

                            if (distListArr2 != null) {
                                for (int i = 0; i < distListArr2.length(); i++) {
                                    APRModel model = new APRModel();
                                    JSONObject obj = distListArr2.getJSONObject(i);
                                    model.retailerID = optString(obj, "id");
                                    model.retailerName = obj.optString("firm_name");
                                    model.retailerMobile = obj.optString("mobile");
                                    model.retailerStateId = obj.optString("state_id");
                                    model.retailerCityId = obj.optString("city_id");
                                    puttyRetList.add(model);
                                }
                                ArrayList<String> _retList2 = new ArrayList<>();
                                for (int i = 0; i < puttyRetList.size(); i++) {
                                    _retList2.add(puttyRetList.get(i).retailerName);
                                }
                                if (puttyRetList.size() != 0) {
                                    // Each new putty list resets puttyDistId to "0" until a
                                    // distributor is picked or setValues selects the stored one.
                                    puttyDistId = puttyRetList.get(0).retailerID;

                                    ArrayAdapter<String> retailerArr2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, _retList2);
                                    retailerArr2.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                    puttyDistVal.setAdapter(retailerArr2);
                                    puttyDistVal.setAdapter(retailerArr2);
                                    puttyDistVal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                            if (position != 0) {
                                                puttyDistVal.setBackground(getResources().getDrawable(R.drawable.text_background));
                                                puttyDistErr.setVisibility(View.GONE);
                                                distPosition = position;
                                                puttyDistId = puttyRetList.get(position).retailerID;
                                            } else {
                                                distPosition = 0;
                                                puttyDistId = "0";
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parentView) {
                                        }
                                    });
                                } else {
                                    setStatusDialog(false, "No distributors Available!");
                                }
                            }
                            break;
                        // A saved retailer gets the success dialog, whose OK button closes this
                        // screen.
                        case "submit":
                            Log.e("Ret_TAG", String.valueOf(o));
                            setStatusDialog(true,"Saved Successfully!");
                            break;
                    }
                    // In edit mode this runs after every successful reply, not once. The fields,
                    // state and city are filled from the passed JSON only once, so later replies
                    // keep the user's edits. The intent must have set parentState to
                    // "edit" or "newData", because it is read here on every success.
                    if (parentState.equalsIgnoreCase("edit")) {
                        setValues();
                    }

                } else if (_status.equalsIgnoreCase("fail")) {
                    // A failure shows the last string in error.messages. With no such string, the
                    // dialog shows an empty title.
                    JSONObject errorJson = resJson.optJSONObject("error");
                    JSONArray errorArr = errorJson != null ? errorJson.optJSONArray("messages") : null;
                    String _message = null;
                    for (int i = 0; errorArr != null && i < errorArr.length(); i++) {
                        Object item = errorArr.get(i);
                        if (item instanceof String) {
                            _message = String.valueOf(item);
                        }
                    }
                    setStatusDialog(false,_message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Session errors on this handler are ignored.
     */
    @Override
    public void onSessionError(String o) {

    }

    /**
     * A missing connection shows the no-connection message. Other network errors and auth errors
     * are only logged, and a server error other than 422, which onErrorResponse reports, shows the
     * server error message. A timeout shows the timeout message, and any other error, or a null
     * one, shows the no-connection message. Exceptions are caught and printed.
     */
    public void errorResponse(VolleyError error) {
        try {
            // The shared progress dialog is closed before the error is reported.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                if (error instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (error instanceof NetworkError) {
                    Log.e("AddPspRetailers_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("AddPspRetailers_Err", getResources().getString(R.string.server_error));
                    // A 422 has already been shown by onErrorResponse, so only other server errors
                    // get the generic message here.
                    if (error.networkResponse == null || error.networkResponse.statusCode != 422) {
                        setStatusDialog(false, getResources().getString(R.string.server_error));
                    }
                } else if (error instanceof AuthFailureError) {
                    Log.e("AddPspRetailers_Err", getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else{
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            }else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


/**
 * Each call builds and shows a new dialog, so two calls stack two dialogs. A success shows the
 * success icon and OK closes the screen; a failure shows the no-data icon and OK only closes the
 * dialog.
 */
public void setStatusDialog(boolean response, String s) {
    Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_custom);
    ImageView icon = dialog.findViewById(R.id.dialog_successIcon);
    TextView title = dialog.findViewById(R.id.dialog_titleVal);
    Button ok = dialog.findViewById(R.id.dialog_okBtn);
    if (response) {
        icon.setImageResource(R.drawable.ic_success_icon);
        title.setText(s);
    } else {
        icon.setImageResource(R.drawable.ic_nodata);
        title.setText(s);
    }
    ok.setOnClickListener(v -> {
        dialog.dismiss();
        if(response){
            finish();
        }

    });
    dialog.show();
}

    /**
     * Gives "N/A" when the key is missing or its value is JSON null, for example "N/A" for
     * {"id":null}, and otherwise the value as a string.
     */
    private String optString(JSONObject json, String key) {
        return json.isNull(key) ? "N/A" : json.optString(key);
    }


    /**
     * Copies the outlet name, proprietor name, primary number and address only after validation
     * passes, so the submitted values match the text that was checked.
     */
    private void assignValues() {
        _retName = retName.getText().toString();
        _outletName = propName.getText().toString();
        _pri_mobileNum = pri_mobileNum.getText().toString();
        _addressVal = addressVal.getText().toString();
    }

    /**
     * Runs in edit mode after every successful reply. The text fields and checkboxes are filled on
     * the first pass. The state is selected once states_list has supplied its ID, and that
     * selection queues the cities; the city is selected once cities_list contains its ID.
     */
    public void setValues() {

        if (json != null) {
            // "all" ticks both checkboxes. Each change fires the checkbox listener, which requests
            // that category's distributors, so the distributor lists arrive in later replies.
            if (!fieldsFilled && json.optString("category").equalsIgnoreCase("all")) {
                pipesCheckbox.setChecked(true);
                puttyCheckbox.setChecked(true);
            } else if (!fieldsFilled && json.optString("category").equalsIgnoreCase("pipes")) {
                pipesCheckbox.setChecked(true);
            } else if (!fieldsFilled && json.optString("category").equalsIgnoreCase("putty")) {
                puttyCheckbox.setChecked(true);
            }
            if (!fieldsFilled && json.has("outlet_name")) {
                retName.setText(json.optString("outlet_name"));
            }
            if (!fieldsFilled && json.has("proprietor_name")) {
                propName.setText(json.optString("proprietor_name"));
            }
            if (!fieldsFilled && json.has("primary_mobile")) {
                pri_mobileNum.setText(json.optString("primary_mobile"));
            }
            if (!fieldsFilled && json.has("secondary_mobile")) {
                sec_mobileNum.setText(json.optString("secondary_mobile"));
            }
            if (!fieldsFilled && json.has("address")) {
                addressVal.setText(json.optString("address"));
            }
            // indexOf gives the spinner position directly, because each ID list holds its
            // placeholder at index 0, just as the spinner does.
            if (!stateFilled && stateIds.contains(json.optString("state_id"))) {
                stateFilled = true;
                stateSpinner.setSelection(stateIds.indexOf(json.optString("state_id")));
            }
            if (!cityFilled && cityIds.contains(json.optString("city_id"))) {
                cityFilled = true;
                int i = cityIds.indexOf(json.optString("city_id"));
                citySpinner.setSelection(i);
            }
            if (!fieldsFilled && json.has("pincode")) {
                pincodeVal.setText(json.optString("pincode"));
            }
            if (!fieldsFilled && json.has("pipes_potential_per_month")) {
                pipesDistPFVal.setText(json.optString("pipes_potential_per_month"));
            }
            if (!fieldsFilled && json.has("putty_potential_per_month")) {
                puttyDistPFVal.setText(json.optString("putty_potential_per_month"));
            }
            // Set after the first pass even when some keys were missing, so those fields are never
            // filled later.
            fieldsFilled = true;
            // The distributors are found once their lists have arrived, as the city is.
            for (int i = 1; i < retailersList.size(); i++) {
                // The loops start at 1 to skip the placeholder. They have no flag, so every later
                // successful reply selects the stored distributor again.
                if (retailersList.get(i).retailerID.equals(json.optString("pipes_distributor_id"))) {
                    pipesDistVal.setSelection(i);
                }
            }
            for (int i = 1; i < puttyRetList.size(); i++) {
                if (puttyRetList.get(i).retailerID.equals(json.optString("putty_distributor_id"))) {
                    puttyDistVal.setSelection(i);
                }
            }
        }
    }
}
