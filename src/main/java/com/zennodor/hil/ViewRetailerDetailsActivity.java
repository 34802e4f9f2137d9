/*
 * Shows one retailer's details, fetched from the server, as a list of title/value rows, and lets
 * the user record the retailer's current GPS position. onCreate reads the intent extras and sends
 * a GET through volleyConn. onResponse turns the returned "data" object into VRDModel rows and
 * also fills the shared json field, which the edit button passes on to AddPrspRetailerActivity.
 * The mark-location button starts a chain: a Dexter permission check, then a location settings
 * check, then a location request whose first result removes the updates and triggers the POST in
 * gpsUpdateConn. The ProgressDialog field is shown when a request or the location chain starts and
 * is dismissed on each outcome, while setStatusDialog shows a result dialog whose button closes
 * the screen.
 */
package com.zennodor.hil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zennodor.hil.adapters.VRDAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.VRDModel;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements Volley's ErrorListener and VolleyHandler so that the CustomRequest built in
 * volleyConn can deliver its errors and its parsed responses straight to this activity.
 */
public class ViewRetailerDetailsActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    private RecyclerView mRecyclerView;
    ImageView editBtn;
    LinearLayoutManager mLayoutManager;
    /**
     * Rows shown by the adapter, in the order onResponse appends them. onResponse only appends, so
     * the list grows with every successful response it handles.
     */
    ArrayList<VRDModel> data = new ArrayList<VRDModel>();
    private ProgressDialog dialog;
    VRDAdapter mAdapter;
    private DB dataBase;
    /**
     * Payload for the edit screen, filled key by key in onResponse with string values (ids,
     * pincode, potentials, category). Before a response arrives it is an empty object.
     */
    private JSONObject json;
    /**
     * Values come from the starting intent. _retailerId is appended to the GET path and sent as
     * retailer_id in the location POST, and _parentName decides whether the edit button is shown.
     */
    String _firmName, _mobileNum, _parentName, _retailerId;
    private Button markLocationBtn;
    private FusedLocationProviderClient mFusedLocationClient;

    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    /**
     * Set by the location callback. stopLocationUpdates posts only when it is non-null, and the
     * POST parameters read its latitude and longitude.
     */
    private Location mCurrentLocation;
    private String mLastUpdateTime;
    /**
     * Copied from the response's "location_flag": 0 shows the mark-location button and any other
     * value hides it.
     */
    private int mLocationFlag = 0;
    /**
     * True from the permission grant until a fix arrives or the settings dialog is cancelled.
     * onResume restarts updates and onPause stops them only while it is true.
     */
    private Boolean mRequestingLocationUpdates = false;
    /**
     * Desired and fastest update intervals (10 s and 5 s) for mLocationRequest. The callback
     * removes updates on its first result, so these mostly shape how the first fix is delivered.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * Request code passed to startResolutionForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 100;
    /**
     * Kept so that onDestroy can cancel the detail GET if it is still pending.
     */
    private CustomRequest jsonObjectRequest;

    /**
     * Wraps the base context so that the Calligraphy font injection applies to every view this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    /**
     * The order of the steps matters: DB must exist before the role check and before volleyConn,
     * because getParams_2 reads the API token from it. init must run before any click on the
     * mark-location button, because it creates the location clients and the callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_retailer_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title is left empty and the navigation icon and insets are removed, so only
        // the custom back button and edit views from the layout are shown, spanning the full
        // width.
        toolbar.setTitle("");
        View backBtn = toolbar.findViewById(R.id.VRD_backBtn);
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

        // Created empty before the request is sent, so tapping edit before the response arrives
        // passes "{}".
        json = new JSONObject();

        _firmName = getIntent().getStringExtra("_firmName");
        _mobileNum = getIntent().getStringExtra("_mobileVal");
        _retailerId = getIntent().getStringExtra("_id");
        Log.e("retailerId", "" + _retailerId);
        _parentName = getIntent().getStringExtra("parentName");

        // This single spinner is shared by the detail GET, the location chain and the location
        // POST. Callers check isShowing before dismissing it.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        dataBase = new DB(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.vrd_dataList);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(ViewRetailerDetailsActivity.this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        editBtn = (ImageView) findViewById(R.id.VRD_editBtn);
        markLocationBtn = (Button) findViewById(R.id.vrd_markLocationBtn);

        // Hides the edit button for the "sales-head" and "coo" roles. The _parentName check below
        // runs afterwards, though, and "retPipeline" makes the button visible again for these
        // roles too.
        if (dataBase.getEmpRole().equals("sales-head") || dataBase.getEmpRole().equals("coo")) {
            editBtn.setVisibility(View.GONE);
        }

        // Without a network, the status dialog is shown instead, and its OK button finishes the
        // activity.
        if (isNetworkAvailable()) {
            volleyConn();
        } else setStatusDialog(false, getResources().getString(R.string.no_network_connection));

        // "retailers" hides the edit button and "retPipeline" shows it. Any other value leaves
        // whatever visibility the role check produced.
        if (_parentName.equals("retailers")) {
            editBtn.setVisibility(View.GONE);
        } else if (_parentName.equals("retPipeline")) {
            editBtn.setVisibility(View.VISIBLE);
        }
        // Opens the edit screen in "edit" mode with the json built from the latest response. Its
        // contents depend on whether a successful response has already arrived.
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ViewRetailerDetailsActivity.this, AddPrspRetailerActivity.class);
                i.putExtra("parentState", "edit");
                i.putExtra("edit_ret_details", json.toString());
                Log.e("RetailersDetails", "JsonEdit");
                startActivity(i);
            }
        });

        // Creates the location clients, the callback and the requests used by
        // startLocationButtonClick, startLocationUpdates and onResume.
        init();

        markLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("Test", "btn Clicked");
                // The spinner is dismissed when the location is stopped, when it cannot be
                // obtained, or when the upload answers.
                if (dialog != null) {
                    dialog.show();
                }
                startLocationButtonClick();

            }
        });
    }

    /**
     * Queues a GET for this retailer, with the id appended to the path and query values from
     * getParams_2. CustomRequest reports the outcome to onResponse or onErrorResponse, and both of
     * them dismiss the spinner shown here.
     */
    public void volleyConn() {

        jsonObjectRequest = new CustomRequest(Request.Method.GET, "https://api.retailer-portal.example/api/android/v/1.0/retailers/" + _retailerId, getParams_2(), ViewRetailerDetailsActivity.this, ViewRetailerDetailsActivity.this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "RetailersDetails");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Same as volleyConn(), but with a path supplied by the caller and a different queue tag.
     */
    public void volleyConn(String path) {
        jsonObjectRequest = new CustomRequest(Request.Method.GET, path, getParams_2(), ViewRetailerDetailsActivity.this, ViewRetailerDetailsActivity.this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "_RetailersDetails");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Builds the token and category parameters from the stored category, compared
     * case-insensitively. For "all" it sends global_categories[0]=pipes and [1]=putty, for "pipes"
     * only [0]=pipes, and for "putty" only [1]=putty. Any other value sends just api_token.
     */
    public Map<String, String> getParams_2() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", dataBase.getApiToken());
        if (new AppPreferences(ViewRetailerDetailsActivity.this).getCategory().equalsIgnoreCase("all")) {
            params.put("global_categories[0]", "pipes");
            params.put("global_categories[1]", "putty");
        } else if (new AppPreferences(ViewRetailerDetailsActivity.this).getCategory().equalsIgnoreCase("pipes")) {
            params.put("global_categories[0]", "pipes");
        } else if (new AppPreferences(ViewRetailerDetailsActivity.this).getCategory().equalsIgnoreCase("putty")) {
            params.put("global_categories[1]", "putty");
        }
        return params;
    }

    /**
     * True only when there is an active network that reports itself as connected. A null active
     * network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The spinner is dismissed first, so every error path leaves it closed. Exceptions thrown
     * while handling the error are printed and not rethrown.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Network (other than no connection), server and auth errors are only logged. Timeouts
            // and anything else show the status dialog, which closes the screen.
            if (error != null) {
                // NoConnectionError is a subclass of NetworkError in Volley, so it is excluded
                // here to let it reach its own branch below.
                if (error instanceof NetworkError && !(error instanceof com.android.volley.NoConnectionError)) {
                    Log.e("ViewRetDetails_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("ViewRetDetails_Err", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("ViewRetDetails_Err", getResources().getString(R.string.auth_error));
                } else if (error instanceof com.android.volley.NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (error instanceof com.android.volley.TimeoutError) {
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
     * Only String responses are handled. A "Success" status (any case) builds the rows and the
     * edit payload, and a "fail" status shows the server's message. Any other status only
     * dismisses the spinner.
     */
    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (response != null) {
            if (response instanceof String) {
                try {
                    Log.e("DistDetailTAG", String.valueOf(response));

                    // A body that is not valid JSON, or a missing "data" object, throws a
                    // JSONException and ends in the server-error status dialog.
                    JSONObject responseObj = new JSONObject((String) response);
                    String status = responseObj.optString("status");
                    if (status.equalsIgnoreCase("Success")) {
                        JSONObject obj = responseObj.getJSONObject("data");
                        VRDModel firmnameObj = new VRDModel();
                        firmnameObj.title = "Outlet Name";
                        // The fixed rows come first, in the order outlet, proprietor, mobile,
                        // secondary mobile, address, state and city. They are followed by a putty
                        // section and then a pipes section, each when present.
                        firmnameObj.value = optString(obj, "outlet_name");
                        data.add(firmnameObj);
                        json.put("outlet_name", optString(obj, "outlet_name"));

                        VRDModel propNameObj = new VRDModel();
                        propNameObj.title = "Proprietor";
                        propNameObj.value = optString(obj, "proprietor_name");
                        data.add(propNameObj);
                        json.put("proprietor_name", optString(obj, "proprietor_name"));

                        VRDModel primMobObj = new VRDModel();
                        primMobObj.title = "Mobile";
                        primMobObj.value = optString(obj, "primary_mobile");
                        data.add(primMobObj);
                        json.put("primary_mobile", optString(obj, "primary_mobile"));

                        VRDModel snpMobObj = new VRDModel();
                        snpMobObj.title = "Secondary Mobile";
                        snpMobObj.value = optString(obj, "secondary_mobile");
                        data.add(snpMobObj);
                        json.put("secondary_mobile", optString(obj, "secondary_mobile"));

                        VRDModel addrsObj = new VRDModel();
                        addrsObj.title = "Address";
                        addrsObj.value = optString(obj, "address");
                        data.add(addrsObj);
                        json.put("address", optString(obj, "address"));

                        VRDModel stateObj = new VRDModel();
                        stateObj.title = "State";
                        stateObj.value = optString(obj, "state");
                        data.add(stateObj);
                        // The row shows the state name, but the edit payload stores the numeric id
                        // as text. optInt turns a missing or non-numeric id into 0, so the stored
                        // value becomes "0".
                        json.put("state_id", String.valueOf(obj.optInt("state_id")));

                        VRDModel cityObj = new VRDModel();
                        cityObj.title = "City";
                        cityObj.value = optString(obj, "city");
                        data.add(cityObj);
                        json.put("city_id", String.valueOf(obj.optInt("city_id")));
                        // The pincode is stored only in the payload, through optInt. For example,
                        // 560001 becomes "560001", and a missing value becomes "0".
                        json.put("pincode", String.valueOf(obj.optInt("pincode")));

                        // When the key is absent, the button keeps its layout's default
                        // visibility. A non-numeric flag falls back to 0 and therefore shows the
                        // button.
                        if (obj.has("location_flag")) {
                            mLocationFlag = obj.optInt("location_flag", 0);

                            if (mLocationFlag == 0) {
                                markLocationBtn.setVisibility(View.VISIBLE);
                            } else
                                markLocationBtn.setVisibility(View.GONE);
                        }

                        // The section is added only when "putty" is a JSON object. It starts with
                        // a header row that has an empty value, followed by eight detail rows.
                        if (obj.optJSONObject("putty") != null) {
                            VRDModel periodObj = new VRDModel();
                            periodObj.title = "Putty";
                            periodObj.value = "";
                            data.add(periodObj);

                            JSONObject puttyObj = obj.optJSONObject("putty");
                            VRDModel potentialObj = new VRDModel();
                            potentialObj.title = "Potential";
                            potentialObj.value = optString(puttyObj, "potential");
                            data.add(potentialObj);

                            VRDModel statusObj = new VRDModel();
                            statusObj.title = "Status";
                            statusObj.value = optString(puttyObj, "status");
                            data.add(statusObj);

                            VRDModel slabObj = new VRDModel();
                            slabObj.title = "Slab";
                            slabObj.value = optString(puttyObj, "slab");
                            data.add(slabObj);

                            VRDModel distrObj = new VRDModel();
                            distrObj.title = "Distributors Count";
                            distrObj.value = optString(puttyObj, "distributors_count");
                            data.add(distrObj);

                            // These go only into the edit payload, as whole numbers turned into
                            // text. A potential of 120.5 is stored as "120", and a missing one as
                            // "0".
                            json.put("putty_distributor_id", String.valueOf(puttyObj.optInt("distributor_id")));
                            json.put("putty_potential_per_month", String.valueOf(puttyObj.optInt("potential")));

                            VRDModel plmbrObj = new VRDModel();
                            plmbrObj.title = "Plumbers Count";
                            plmbrObj.value = optString(puttyObj, "plumbers_count");
                            data.add(plmbrObj);

                            VRDModel lastWrkshpObj = new VRDModel();
                            lastWrkshpObj.title = "Last Work Date";
                            lastWrkshpObj.value = optString(puttyObj, "last_workshop_date");
                            data.add(lastWrkshpObj);

                            VRDModel empNameObj = new VRDModel();
                            empNameObj.title = "Employee Name";
                            empNameObj.value = optString(puttyObj, "employee_name");
                            data.add(empNameObj);

                            // getJSONObject throws when "primary_sale" or "secondary_sale" is
                            // missing. The JSONException is caught below, so the adapter is never
                            // set and the status dialog is shown instead.
                            JSONObject pSaleObj = puttyObj.getJSONObject("primary_sale");
                            VRDModel priMidtObj = new VRDModel();
                            priMidtObj.title = "Primary Sale";
                            // Both sale rows combine two figures. For example, mtd 5 and qtd 12
                            // give "MTD : 5 | QTD : 12", and a null figure shows as N/A.
                            priMidtObj.value = "MTD : " + optString(pSaleObj, "mtd") + " | QTD : " + optString(pSaleObj, "qtd");
                            data.add(priMidtObj);

                            JSONObject sSaleObj = puttyObj.getJSONObject("secondary_sale");
                            VRDModel secMidtObj = new VRDModel();
                            secMidtObj.title = "Secondary Sale";
                            secMidtObj.value = "MTD : " + optString(sSaleObj, "mtd") + " | QTD : " + optString(sSaleObj, "qtd");
                            data.add(secMidtObj);

                        }
                        // The pipes section mirrors the putty one: a header row, the same detail
                        // rows and the same payload keys under a "pipes_" prefix. Missing sale
                        // objects throw here as well.
                        if (obj.optJSONObject("pipes") != null) {
                            VRDModel periodObj = new VRDModel();
                            periodObj.title = "Pipes";
                            periodObj.value = "";
                            data.add(periodObj);

                            JSONObject pipesObj = obj.optJSONObject("pipes");
                            VRDModel potentialObj = new VRDModel();
                            potentialObj.title = "Potential";
                            potentialObj.value = optString(pipesObj, "potential");
                            data.add(potentialObj);

                            VRDModel statusObj = new VRDModel();
                            statusObj.title = "Status";
                            statusObj.value = optString(pipesObj, "status");
                            data.add(statusObj);

                            VRDModel slabObj = new VRDModel();
                            slabObj.title = "Slab";
                            slabObj.value = optString(pipesObj, "slab");
                            data.add(slabObj);

                            VRDModel distrObj = new VRDModel();
                            distrObj.title = "Distributors Count";
                            distrObj.value = optString(pipesObj, "distributors_count");
                            data.add(distrObj);

                            json.put("pipes_distributor_id", String.valueOf(pipesObj.optInt("distributor_id")));
                            json.put("pipes_potential_per_month", String.valueOf(pipesObj.optInt("potential")));

                            VRDModel plmbrObj = new VRDModel();
                            plmbrObj.title = "Plumbers Count";
                            plmbrObj.value = optString(pipesObj, "plumbers_count");
                            data.add(plmbrObj);

                            VRDModel lastWrkshpObj = new VRDModel();
                            lastWrkshpObj.title = "Last Workout Date";
                            lastWrkshpObj.value = optString(pipesObj, "last_workshop_date");
                            data.add(lastWrkshpObj);

                            VRDModel empNameObj = new VRDModel();
                            empNameObj.title = "Employee Name";
                            empNameObj.value = optString(pipesObj, "employee_name");
                            data.add(empNameObj);

                            JSONObject pSaleObj = pipesObj.getJSONObject("primary_sale");
                            VRDModel priMidtObj = new VRDModel();
                            priMidtObj.title = "Primary Sale";
                            priMidtObj.value = "MTD : " + optString(pSaleObj, "mtd") + " | QTD : " + optString(pSaleObj, "qtd");
                            data.add(priMidtObj);

                            JSONObject sSaleObj = pipesObj.getJSONObject("secondary_sale");
                            VRDModel secMidtObj = new VRDModel();
                            secMidtObj.title = "Secondary Sale";
                            secMidtObj.value = "MTD : " + optString(sSaleObj, "mtd") + " | QTD : " + optString(sSaleObj, "qtd");
                            data.add(secMidtObj);

                        }

                        // The category is decided with has(), so a key that is present but not an
                        // object still counts. Both keys give "all", and neither key leaves
                        // "category" out of the payload.
                        if (obj.has("putty") && obj.has("pipes"))
                            json.put("category", "all");
                        else if (obj.has("putty"))
                            json.put("category", "putty");
                        else if (obj.has("pipes"))
                            json.put("category", "pipes");

                        // A new adapter is built over the shared list on each successful response.
                        mAdapter = new VRDAdapter(ViewRetailerDetailsActivity.this, data);
                        mRecyclerView.setAdapter(mAdapter);
                    } else if (status.equalsIgnoreCase("fail")) {
                        JSONObject errOBJ = responseObj.optJSONObject("error");
                        String errMsg = null;
                        JSONArray errMsgArr = errOBJ != null ? errOBJ.optJSONArray("messages") : null;
                        Object _msg = null;
                        // the last string entry in the messages array is shown
                        for (int j = 0; errMsgArr != null && j < errMsgArr.length(); j++) {
                            if (errMsgArr.get(j) instanceof String) {
                                _msg = errMsgArr.get(j);
                                errMsg = String.valueOf(_msg);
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
    }

    /**
     * Returns "N/A" when the key is missing or holds JSON null, because isNull is true in both
     * cases. Otherwise it returns optString's text, so 42 becomes "42". jObj must not be null.
     */
    private String optString(JSONObject jObj, String key) {
        String conKey = null;

        if (jObj.isNull(key))
            conKey = "N/A";
        else conKey = jObj.optString(key);

        return conKey;
    }

    /**
     * The flag only picks the icon (success or no-data), and the message is shown either way. The
     * local dialog hides the spinner field, so the OK button dismisses this dialog and then always
     * finishes the activity.
     */
    public void setStatusDialog(boolean status, String msg) {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView imgView = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView h1 = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button btn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (status) {
            imgView.setImageResource(R.drawable.ic_success_icon);
            h1.setText(msg);
        } else {
            imgView.setImageResource(R.drawable.ic_nodata);
            h1.setText(msg);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Posts the current fix for this retailer. The request goes through the shared application
     * queue.
     */
    public void gpsUpdateConn() {
        // The POST body comes from the getParams override below, and the headers from getHeaders.
        // On success the spinner is dismissed and a success dialog is shown, and its OK closes the
        // screen.
        StringRequest loginReq = new StringRequest(Request.Method.POST, "https://api.retailer-portal.example/api/android/v/1.0/retailers/location_update",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("RetailersGPS_TAG", String.valueOf(response));
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            setStatusDialog(true, "Location added successfully!");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is dismissed before anything else, and any exception raised while
                // handling the error is printed.
                try {

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Log.e("Error_Json", "Test");
                    NetworkResponse response = error.networkResponse;

                    if (response != null && response.data != null) {

                        // Only status 422 is acted on: trimMessage parses the body and shows its
                        // message in the status dialog. Other status codes that carry a body
                        // produce nothing visible beyond the spinner closing.
                        switch (response.statusCode) {
                            case 422:
                                String json = null;
                                json = new String(response.data);
                                json = trimMessage(json);
                                if (json != null) {
                                    Log.e("Error_Json", String.valueOf(json));
                                }
                                break;
                        }
                    } else {
                        // Without a response body, network (other than no connection), server and
                        // auth errors are only logged. Timeouts and other errors show an alert that
                        // does not close the screen.
                        if (error != null) {
                            if (error instanceof NetworkError && !(error instanceof com.android.volley.NoConnectionError)) {
                                Log.e("Login_Err", getResources().getString(R.string.network_error));
                            } else if (error instanceof ServerError) {
                                Log.e("Login_Err", getResources().getString(R.string.server_error));
                            } else if (error instanceof AuthFailureError) {
                                Log.e("Login_Err", getResources().getString(R.string.auth_error));
                            } else if (error instanceof TimeoutError) {
                                Utils.showAlertWithMessage(ViewRetailerDetailsActivity.this, getResources().getString(R.string.time_out_error));
                            } else {
                                Utils.showAlertWithMessage(ViewRetailerDetailsActivity.this, getResources().getString(R.string.no_network_connection));
                            }
                        } else {
                            Utils.showAlertWithMessage(ViewRetailerDetailsActivity.this, getResources().getString(R.string.no_network_connection));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }) {
            // Volley calls this when it sends the request, so it reads mCurrentLocation at that
            // moment. It sends the same category keys as getParams_2, plus the retailer id and the
            // latitude and longitude as decimal text, such as "12.9716".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("api_token", dataBase.getApiToken());
                if (new AppPreferences(ViewRetailerDetailsActivity.this).getCategory().equalsIgnoreCase("all")) {
                    params.put("global_categories[0]", "pipes");
                    params.put("global_categories[1]", "putty");
                } else if (new AppPreferences(ViewRetailerDetailsActivity.this).getCategory().equalsIgnoreCase("pipes")) {
                    params.put("global_categories[0]", "pipes");
                } else if (new AppPreferences(ViewRetailerDetailsActivity.this).getCategory().equalsIgnoreCase("putty")) {
                    params.put("global_categories[1]", "putty");
                }
                params.put("retailer_id", _retailerId);
                params.put("retailer_lat", String.valueOf(mCurrentLocation.getLatitude()));
                params.put("retailer_long", String.valueOf(mCurrentLocation.getLongitude()));
                return params;
            }

            // Sends an Accept header for JSON together with the two credential headers the
            // endpoint expects.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("crmx-hil-android-user", "<API_USER>");
                headers.put("crmx-hil-android-password", "<API_PASSWORD>");
                return headers;
            }
        };

        // Shown again because stopLocationUpdates dismisses the spinner just before calling this
        // method. Either listener dismisses it.
        if (dialog != null) {
            dialog.show();
        }

        MyApplication.getInstance().addToRequestQueue(loginReq, "RetailersGPS");
    }

    /**
     * Expects {"error":{"messages":[...]}} and takes the last string entry. For example, ["a", 3,
     * "b"] gives "b". It also shows that message in the status dialog, which closes the screen. A
     * JSONException returns null and shows no dialog.
     */
    public String trimMessage(String json) {
        Log.e("JSON_String", String.valueOf(json));
        String trimmedString = null;
        try {
            JSONObject obj = new JSONObject(json);
            Log.e("JSON_Obj", String.valueOf(obj));
            JSONObject errOBJ = obj.optJSONObject("error");
            String errMsg = null;
            JSONArray errMsgArr = errOBJ.optJSONArray("messages");
            Object _msg = null;
            for (int j = 0; j < errMsgArr.length(); j++) {
                if (errMsgArr.get(j) instanceof String) {
                    _msg = errMsgArr.get(j);
                    errMsg = String.valueOf(_msg);
                }
            }
            trimmedString = errMsg;
            setStatusDialog(false, trimmedString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trimmedString;
    }

    /**
     * Session errors delivered through VolleyHandler produce no action on this screen.
     */
    @Override
    public void onSessionError(String error) {

    }

    /**
     * Creates the fused location and settings clients, the callback, and a high-accuracy request
     * together with its settings request. All of these must exist before startLocationUpdates or
     * stopLocationUpdates run.
     */
    private void init() {

        Log.e("Test", "Init");
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);
        Log.e("Test", "before OnLocationResult");
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Log.e("Test", "Inside OnLocationResult");

                // The callback keeps only the newest location in the batch and then stops updates.
                // Because the upload happens in the removal's completion listener, the first
                // result is the one that gets posted.
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                Log.e("Test", "OnLocationResult");

                stopLocationButtonClick();
            }
        };

        mRequestingLocationUpdates = false;

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // High accuracy lets the fused provider use GPS. The settings check in
        // startLocationUpdates confirms that the device can meet this before any updates are
        // requested.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();

    }

    /**
     * Checks the location settings first and requests updates only if they pass. Updates are
     * delivered on the calling thread's looper, which is the main thread for the button path and
     * for onResume.
     */
    private void startLocationUpdates() {
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.e("GPS", "All location settings are satisfied.");

                        // Lint's permission warning is suppressed. This code is reached after a
                        // Dexter grant, or from onResume once checkPermissions has passed.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Each failure from this check is treated as an ApiException, and its
                        // status code chooses between the resolution dialog and the settings
                        // toast.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.e("GPS", "Location settings are not satisfied. Attempting to upgrade " +
                                        "location settings ");
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // The user's answer comes back in onActivityResult under
                                    // REQUEST_CHECK_SETTINGS.
                                    rae.startResolutionForResult(ViewRetailerDetailsActivity.this, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.e("GPS", "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Log.e("GPS", errorMessage);
                                Toast.makeText(ViewRetailerDetailsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                        // Shown after the switch in every failure case, including when a
                        // resolution dialog has just been started.
                        Toast.makeText(ViewRetailerDetailsActivity.this, "Location Retrieval Failed!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Asks for fine location through Dexter. A grant sets the flag and starts the settings check,
     * while a denial dismisses the spinner that the button click showed.
     */
    public void startLocationButtonClick() {

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        mRequestingLocationUpdates = true;
                        startLocationUpdates();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // A plain denial only dismisses the spinner. Only a permanent denial sends the user to
                        // the app's settings page, because the system will no longer prompt.
                        if (response.isPermanentlyDenied()) {
                            openSettings();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues straight to the system prompt without showing a rationale of
                        // its own.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * The flag is cleared before the removal, so that a later onPause or onResume does not stop or
     * restart updates again.
     */
    public void stopLocationButtonClick() {
        Log.e("TEST", "StopLocation");
        mRequestingLocationUpdates = false;
        stopLocationUpdates();
    }

    /**
     * Removal is asynchronous. Once it completes, and if a fix is present, the spinner is
     * dismissed and gpsUpdateConn posts it. It also runs from onPause, where a missing fix means
     * nothing is posted.
     */
    public void stopLocationUpdates() {

        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (mCurrentLocation != null) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Log.e("Test", "Update API : Lat : " + mCurrentLocation.getLatitude());

                            gpsUpdateConn();
                        }
                    }
                });
    }

    /**
     * Only the settings resolution is handled. onActivityResult runs just before onResume, so on
     * OK the flag stays set and onResume restarts updates. On cancel the flag is cleared, so
     * onResume does not retry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                Log.e("GPS", "User agreed to make required location settings changes.");
                // no changes need to be done from App site
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.e("GPS", "User chose not to make required location settings changes.");
                mRequestingLocationUpdates = false;
            }
        }
    }

    /**
     * Opens this package's app details page in Settings, where a permanently denied permission can
     * be granted again. NEW_TASK starts that page in its own task.
     */
    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.zennodor.hil", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Also runs when the activity returns from the settings resolution dialog, which is what
     * restarts the chain after the user agrees.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resume location updates if the user has requested them.
        if (mRequestingLocationUpdates && checkPermissions()) {
            startLocationUpdates();
        }
    }

    /**
     * Checks the same fine-location permission that Dexter requests, without prompting the user.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Updates are removed while the activity is paused, but the flag is kept, so onResume can
     * request them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mRequestingLocationUpdates) {
            stopLocationUpdates();
        }
    }

    /**
     * Cancelling the pending detail GET means its listeners are not called after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (jsonObjectRequest != null) {
            jsonObjectRequest.cancel();
        }
        super.onDestroy();
    }
}
