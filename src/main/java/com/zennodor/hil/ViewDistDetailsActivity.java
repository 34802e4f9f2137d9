/*
 * Shows one distributor's details loaded from the CRM distributors endpoint and lets the user
 * upload the device's current location for that distributor. onCreate reads the intent extras,
 * builds the progress dialog and queues a Volley GET through volleyConn. onResponse turns the JSON
 * reply into a flat list of title/value rows for the RecyclerView and, at the same time, fills
 * jsonObj, which the edit button forwards to APDistActivity. The mark-location button runs a
 * chain: permission check, location-settings check, one fused-location fix, then a POST from
 * gpsUpdateConn. One progress dialog spans these asynchronous steps, and any status dialog closes
 * the screen when its OK button is pressed.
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
import com.android.volley.NoConnectionError;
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
 * Serves as both the error listener and the response handler for the details GET, so that
 * request's outcome arrives in onErrorResponse or onResponse here; the location POST uses its own
 * anonymous listeners instead.
 */
public class ViewDistDetailsActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    LinearLayoutManager mLayoutManager;
    DB dataBase;
    /**
     * Rows for the RecyclerView. onResponse only appends to this list and never clears it, so rows
     * appear in the order they are added.
     */
    ArrayList<VRDModel> data = new ArrayList<>();
    /**
     * Intent extras: _parentName decides the edit button's visibility, and _idVal is the
     * distributor id used both in the GET URL and as distributor_id in the location POST.
     */
    String _firmName,_parentName,_idVal;
    VRDAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Numeric data.id from the reply, stored as a string. It becomes "0" when the key is missing,
     * because optInt defaults to 0. It is passed as the distID extra when editing.
     */
    String distId;
    ImageView editBtn;
    /**
     * Single progress dialog shared by the details GET, the location flow and the location POST.
     * Each step shows it or dismisses it, and checks isShowing before dismissing.
     */
    private ProgressDialog dialog;
    /**
     * Edit payload filled in onResponse under the keys the edit screen is given. It stays empty
     * until a successful reply arrives, which is why the edit button starts out disabled.
     */
    private JSONObject jsonObj;
    private Button markLocationBtn;


    // location last updated time
    private String mLastUpdateTime;
    // location updates interval - 10 sec
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    // fastest updates interval - 5 sec
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    // bunch of location related apis
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    /**
     * Last fix delivered by the location callback. gpsUpdateConn reads its latitude and longitude,
     * so stopLocationUpdates posts only after checking that it is non-null.
     */
    private Location mCurrentLocation;

    /**
     * Copy of data.location_flag: 0 shows the mark-location button and any other value hides it.
     */
    private int mLocationFlag =0;
    // boolean flag toggling updates
    private Boolean mRequestingLocationUpdates = false;
    /**
     * Kept so that onDestroy can cancel a details GET that is still pending.
     */
    private CustomRequest customRequest;
    /**
     * Request code passed to startResolutionForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 100;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to every view
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_dist_details);
        Toolbar jobsToolbar = (Toolbar) findViewById(R.id.toolbar);
        jobsToolbar.setTitle("");
        // The toolbar's own back view ends the screen; no result is returned to the caller.
        jobsToolbar.findViewById(R.id.ViewDistDetails_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With no navigation icon and zero insets, the custom back and edit views inside the
        // toolbar reach its edges and are its only controls.
        jobsToolbar.setNavigationIcon(null);
        jobsToolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(jobsToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        jsonObj =new JSONObject();
        _firmName=getIntent().getStringExtra("_firmName");
        _parentName=getIntent().getStringExtra("parentName");
        _idVal=getIntent().getStringExtra("_idVal");

        this.mRecyclerView = (RecyclerView) this.findViewById(R.id.vdd_dataList);
        this.mRecyclerView.setHasFixedSize(true);
        this.mLayoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        // View initializations
        editBtn=(ImageView) findViewById(R.id.ViewDistDetails_editBtn);
        markLocationBtn=(Button)findViewById(R.id.vdd_markLocationBtn);

        dialog =new ProgressDialog(this);
        this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.dialog.setMessage("Loading. Please wait...");
        this.dialog.setIndeterminate(true);
        this.dialog.setCanceledOnTouchOutside(false);
        dataBase = new DB(this);
        // Visibility Settings
        if (_parentName.equals("distributors")){
            editBtn.setVisibility(View.GONE);
        }else if (_parentName.equals("distPipeline")){
            editBtn.setVisibility(View.VISIBLE);
        }
        // Disabled until onResponse parses a successful reply, because the click sends jsonObj and
        // distId, and both are empty before that.
        this.editBtn.setEnabled(false);
        // Without a connection no request is queued. The failure status dialog appears instead,
        // and pressing its OK closes the screen.
        if (isNetworkAvailable()){
            this.volleyConn("https://crm.example/api/android/v/1.0/distributors/"+_idVal);

        }else {
            this.setStatusDialog(false,this.getResources().getString(R.string.no_network_connection));
        }

        this.editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iInitiateApp = new Intent(ViewDistDetailsActivity.this,APDistActivity.class);
                // The edit screen receives the collected fields as one JSON string, plus "edit" as
                // its parentName and the numeric id taken from the reply.
                iInitiateApp.putExtra("edit_dist_details", jsonObj.toString());
                iInitiateApp.putExtra("parentName","edit");
                iInitiateApp.putExtra("distID",distId);
                startActivity(iInitiateApp);
            }
        });
        // init must run before any location button press, because startLocationUpdates and
        // stopLocationUpdates use the clients, callback and requests it creates.
        init();
        this.markLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Test","btn Clicked");
                // Shown before the permission check. It closes once a fix is uploaded, the upload
                // request ends, the permission is denied or the settings check fails.
                if (dialog!=null){dialog.show();}
                startLocationButtonClick();
            }
        });
    }
    /**
     * Queues the details GET, carrying the parameters from getParams_2 and tagged
     * "ViewDistDetails", then shows the progress dialog. The reply comes back through this
     * activity's onResponse or onErrorResponse.
     */
    public void volleyConn(String supConnUrl){
        customRequest = new CustomRequest(Request.Method.GET, supConnUrl, getParams_2(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "ViewDistDetails");
        if(dialog!=null){dialog.show();}
    }
    /**
     * Builds the api_token plus category keys from the saved category: "all" sends both
     * global_categories[0]=pipes and [1]=putty, "pipes" sends only [0], and "putty" sends only
     * [1]. Any other value sends the token alone.
     */
    public Map<String, String> getParams_2() {
        Map<String, String> map = new HashMap<>();
        map.put("api_token", dataBase.getApiToken());
        // Each branch reads the preference again through a new AppPreferences, and every
        // comparison ignores case, so "PIPES" matches the pipes branch.
        if (new AppPreferences(this).getCategory().equalsIgnoreCase("all")){
            map.put("global_categories[0]", "pipes");
            map.put("global_categories[1]", "putty");
        }else
        if (new AppPreferences(this).getCategory().equalsIgnoreCase("pipes")){
            map.put("global_categories[0]", "pipes");
        }else
        if (new AppPreferences(this).getCategory().equalsIgnoreCase("putty")){
            map.put("global_categories[1]", "putty");
        }

        return map;
    }
    /**
     * Posts the current fix for this distributor. Call it only once mCurrentLocation is set,
     * because getParams dereferences it when Volley builds the body. On success it shows the
     * success status dialog, whose OK button closes the screen.
     */
    public void gpsUpdateConn(){
        StringRequest sr = new StringRequest(Request.Method.POST,"https://crm.example/api/android/v/1.0/distributors/location_update", new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                // response
                Log.e("Login_TAG",String.valueOf(json));
                if(dialog!=null){
                    if(dialog.isShowing()){dialog.dismiss();
                    }
                }
                try{

                    // Any reply that Volley treats as success counts as saved; the body is only
                    // logged and never parsed.
                    setStatusDialog(true,"Location added successfully!");

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try{
                            if(dialog!=null){
                                if(dialog.isShowing()){dialog.dismiss();
                                }
                            }
                            // error
                            Log.e("Error_Json", "Test");
                            // When a body is present, only status 422 is acted on: trimMessage
                            // parses the body and shows its message. Bodies with any other status
                            // produce no message. When there is no body, the error type decides
                            // between a log line and an alert.
                            NetworkResponse errorResponse = error.networkResponse;
                            if (errorResponse!=null && errorResponse.data!=null)
                            {
                                if(errorResponse.statusCode == 422){
                                    String errorMessage = new String(errorResponse.data);
                                    String message = trimMessage(errorMessage);
                                    if(message != null) {
                                        Log.e("Error_Json", String.valueOf(message));
                                    }
                                }
                            }else {

                                if(error != null) {
                                    // In Volley, NoConnectionError extends NetworkError, so it is
                                    // excluded here and falls through to the last branch with the
                                    // no-network alert.
                                    if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                                        Log.e("Login_Err", getResources().getString(R.string.network_error));
                                    } else if (error instanceof ServerError) {
                                        Log.e("Login_Err", getResources().getString(R.string.server_error));
                                    } else if (error instanceof AuthFailureError) {
                                        Log.e("Login_Err", getResources().getString(R.string.auth_error));
                                    } else if (error instanceof TimeoutError) {
                                        Utils.showAlertWithMessage(ViewDistDetailsActivity.this, getResources().getString(R.string.time_out_error));

                                    }else {
                                        Utils.showAlertWithMessage(ViewDistDetailsActivity.this, getResources().getString(R.string.no_network_connection));
                                    }
                                }else {
                                    Utils.showAlertWithMessage(ViewDistDetailsActivity.this, getResources().getString(R.string.no_network_connection));
                                }
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }){
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("api_token", dataBase.getApiToken());
                if (new AppPreferences(ViewDistDetailsActivity.this).getCategory().equalsIgnoreCase("all")){
                    params.put("global_categories[0]", "pipes");
                    params.put("global_categories[1]", "putty");
                }else
                if (new AppPreferences(ViewDistDetailsActivity.this).getCategory().equalsIgnoreCase("pipes")){
                    params.put("global_categories[0]", "pipes");
                }else
                if (new AppPreferences(ViewDistDetailsActivity.this).getCategory().equalsIgnoreCase("putty")){
                    params.put("global_categories[1]", "putty");
                }

                params.put("distributor_id", _idVal);
                params.put("distributor_lat", String.valueOf(mCurrentLocation.getLatitude()));
                params.put("distributor_long", String.valueOf(mCurrentLocation.getLongitude()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("crmx-hil-android-user", "app-user@mail.example");
                params.put("crmx-hil-android-password", "YOUR_API_PASSWORD");
                return params;
            }
        };
        // Shown before queueing so that the dialog covers the request until one of the two
        // listeners dismisses it.
        if(dialog!=null){dialog.show();}

        MyApplication.getInstance().addToRequestQueue(sr, "ViewDistDetails");
    }
    /**
     * Reads error.messages from a JSON error body and keeps the last string entry, so ["Invalid
     * id","Out of range"] gives "Out of range"; non-string entries are skipped. It shows the
     * result in a failure status dialog itself and then returns it. Malformed JSON returns null
     * and shows no dialog.
     */
    public String trimMessage(String json) {
        Log.e("JSON_String",String.valueOf(json));
        String trimmedString = null;

        try{
            JSONObject obj = new JSONObject(json);
            Log.e("JSON_Obj",String.valueOf(obj));
            JSONArray jsonArray =obj.optJSONObject("error").optJSONArray("messages");
            for(int i=0; i<jsonArray.length(); i++) {
                Object o = jsonArray.get(i);
                if(o instanceof String){trimmedString = String.valueOf(o);}
            }
            setStatusDialog(false,trimmedString);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return trimmedString;
    }
    /**
     * Returns true only when an active network exists and reports itself connected; this checks
     * the link, not whether the server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try{
            if(dialog!=null){
                if(dialog.isShowing()){dialog.dismiss();
                }
            }
            // error
            if(error != null) {
                // Network (other than no connection), server and auth errors are only logged, so the
                // user sees the progress dialog close with no message.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("ViewDistDetails_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("ViewDistDetails_Err", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("ViewDistDetails_Err", getResources().getString(R.string.auth_error));
                } else if (error instanceof NoConnectionError) {
                    this.setStatusDialog(false,this.getResources().getString(R.string.no_network_connection));

                }else if (error instanceof TimeoutError) {
                    this.setStatusDialog(false,this.getResources().getString(R.string.time_out_error));

                }else {
                    this.setStatusDialog(false,this.getResources().getString(R.string.no_network_connection));
                }
            }else {
                this.setStatusDialog(false,this.getResources().getString(R.string.no_network_connection));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onSessionError(String data) {

    }

    @Override
    public void onResponse(Object response, PARSER_TYPE parserType) {

        if (this.dialog !=null){
            if (dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

        if(response != null) {
            if (response instanceof String) {
                try {
                    Log.e("DistDetailTAG", String.valueOf(response));

                    JSONObject jsonObject = new JSONObject((String) response);
                    String status =jsonObject.optString("status");
                    // The rows go in a fixed order: the common fields first, then a putty section
                    // and a pipes section when those objects are present. The jsonObj keys are
                    // renamed for the edit screen, so firm_name stays firm_name but name becomes
                    // prop_name.
                    if(status.equalsIgnoreCase("Success")){
                        JSONObject dataObj =jsonObject.getJSONObject("data");
                        distId =String.valueOf(dataObj.optInt("id"));

                        VRDModel model = new VRDModel();
                        model.title="Firm Name";
                        // The helper turns both a missing key and a JSON null into "N/A", and that
                        // text also lands in the edit payload.
                        model.value = optString(dataObj,"firm_name");
                        data.add(model);
                        jsonObj.put("firm_name", optString(dataObj,"firm_name"));

                        VRDModel model1 = new VRDModel();
                        model1.title="Distributor Name";
                        model1.value = optString(dataObj,"name");
                        data.add(model1);
                        jsonObj.put("prop_name", optString(dataObj,"name"));


                        VRDModel model2 = new VRDModel();
                        model2.title="Mobile";
                        model2.value = optString(dataObj,"mobile");
                        data.add(model2);
                        jsonObj.put("mobile_number", optString(dataObj,"mobile"));

                        VRDModel model3 = new VRDModel();
                        model3.title="Alternative Mobile";
                        model3.value = optString(dataObj,"alternative_mobile");
                        data.add(model3);
                        jsonObj.put("alt_mobile", optString(dataObj,"alternative_mobile"));

                        VRDModel model4 = new VRDModel();
                        model4.title="Address";
                        model4.value = optString(dataObj,"address");
                        data.add(model4);
                        jsonObj.put("address", optString(dataObj,"address"));


                        VRDModel model5 = new VRDModel();
                        model5.title="State";
                        model5.value = optString(dataObj,"state");
                        data.add(model5);
                        // The row shows the state name, while the edit payload gets the numeric
                        // state_id; a missing id becomes "0". City follows the same pattern.
                        jsonObj.put("state_id", String.valueOf(dataObj.optInt("state_id")));

                        VRDModel model6 = new VRDModel();
                        model6.title="City";
                        model6.value = optString(dataObj,"city");
                        data.add(model6);
                        jsonObj.put("city_id", String.valueOf(dataObj.optInt("city_id")));




                        // When the key is absent, the button keeps the layout's visibility and
                        // mLocationFlag keeps its previous value.
                        if (dataObj.has("location_flag")){
                            mLocationFlag=dataObj.optInt("location_flag",0);

                            if (mLocationFlag==0){
                                markLocationBtn.setVisibility(View.VISIBLE);
                            }else {
                                markLocationBtn.setVisibility(View.GONE);

                            }
                        }
                        // A section header row with an empty value comes before the putty fields,
                        // so the list reads as a titled group.
                        if (dataObj.optJSONObject("putty") != null){
                            VRDModel model7 = new VRDModel();
                            model7.title="Putty";
                            model7.value = "";
                            data.add(model7);

                            // This block runs only when "putty" holds an object; a JSON null
                            // skips it. The "pipes" block below follows the same rule.
                            JSONObject puttyObj=dataObj.optJSONObject("putty");

                            VRDModel model8 = new VRDModel();
                            model8.title="Retailers Count";
                            model8.value = optString(puttyObj,"retailers_count");
                            data.add(model8);
                            jsonObj.put("putty_existing_retailers", optString(puttyObj,"retailers_count"));

                            VRDModel model9 = new VRDModel();
                            model9.title="Potential Per Month";
                            model9.value = optString(puttyObj,"potential_per_month");
                            data.add(model9);
                            jsonObj.put("putty_potential_per_month", optString(puttyObj,"potential_per_month"));


                            VRDModel model10 = new VRDModel();
                            model10.title="Channel Partner Type";
                            model10.value =optString(puttyObj,"type");
                            data.add(model10);
                            jsonObj.put("putty_channel_partner_type", optString(puttyObj,"type"));

                            VRDModel model11 = new VRDModel();
                            model11.title="Status";
                            model11.value = optString(puttyObj,"status");
                            data.add(model11);
                            jsonObj.put("putty_status", optString(puttyObj,"status"));
                            jsonObj.put("putty_current_stage_id", String.valueOf(optString(puttyObj,"current_stage_id")));

                            VRDModel model12 = new VRDModel();
                            model12.title="Last Visit Date";
                            model12.value =optString(puttyObj,"last_visit_date");
                            data.add(model12);


                            VRDModel model13 = new VRDModel();
                            model13.title="Employee Name";
                            model13.value =optString(puttyObj,"employee_name");
                            data.add(model13);
                            jsonObj.put("putty_employee_id", String.valueOf(optString(puttyObj,"employee_id")));


                            VRDModel model14 = new VRDModel();
                            model14.title="Primary Category";
                            model14.value =optString(puttyObj,"primary_category");
                            data.add(model14);
                            jsonObj.put("putty_primary_category", String.valueOf(optString(puttyObj,"primary_category_id")));


                            VRDModel model15 = new VRDModel();
                            model15.title="Primary Brands Dealing In";
                            model15.value =optString(puttyObj,"primary_brands_dealing_in");
                            data.add(model15);
                            jsonObj.put("putty_brands_dealing_in", optString(puttyObj,"primary_brands_dealing_in"));

                            VRDModel model16 = new VRDModel();
                            model16.title="Current Monthly Turnover";
                            model16.value =optString(puttyObj,"current_monthly_turnover");
                            data.add(model16);
                            jsonObj.put("putty_monthly_turnover", optString(puttyObj,"current_monthly_turnover"));

                            VRDModel model17 = new VRDModel();
                            model17.title="Current Stage";
                            model17.value =optString(puttyObj,"current_stage");
                            data.add(model17);

                            VRDModel model18 = new VRDModel();
                            model18.title="Next Step";
                            model18.value =optString(puttyObj,"next_step");
                            data.add(model18);
                            jsonObj.put("putty_next_steps", optString(puttyObj,"next_step_id"));

                            VRDModel model19 = new VRDModel();
                            model19.title="Remarks";
                            model19.value =optString(puttyObj,"remarks");
                            data.add(model19);
                            jsonObj.put("putty_remarks", optString(puttyObj,"remarks"));


                            // getJSONObject throws when primary_sale is missing or is not an
                            // object. The catch below then shows the server-error dialog: the
                            // earlier rows are already in data, but the adapter is never set.
                            JSONObject primSaleObj=puttyObj.getJSONObject("primary_sale");
                            VRDModel model20 = new VRDModel();
                            model20.title="Primary Sale";
                            // Both period figures are joined into one row, so mtd 1200 and qtd
                            // 3500 give "MTD : 1200 | QTD : 3500".
                            model20.value = "MTD : "+optString(primSaleObj,"mtd") +" | QTD : "+optString(primSaleObj,"qtd");
                            data.add(model20);



                            JSONObject secondarySaleObj =puttyObj.getJSONObject("secondary_sale");
                            VRDModel model21 = new VRDModel();
                            model21.title="Secondary Sale";
                            model21.value = "MTD : "+optString(secondarySaleObj,"mtd") +" | QTD : "+optString(secondarySaleObj,"qtd");
                            data.add(model21);


                        }

                        // Mirrors the putty block with "pipes_" keys, except that the status goes
                        // under "pipe_status".
                        if (dataObj.optJSONObject("pipes") != null){
                            VRDModel model7 = new VRDModel();
                            model7.title="Pipes";
                            model7.value = "";
                            data.add(model7);

                            JSONObject pipeObj=dataObj.optJSONObject("pipes");
                            VRDModel model8 = new VRDModel();
                            model8.title="Retailers Count";
                            // This reads the value directly instead of using the helper, so a
                            // missing key gives an empty string rather than "N/A".
                            model8.value = pipeObj.optString("retailers_count");
                            data.add(model8);
                            jsonObj.put("pipes_existing_retailers", pipeObj.optString("retailers_count"));

                            VRDModel model9 = new VRDModel();
                            model9.title="Potential Per Month";
                            model9.value = optString(pipeObj,"potential_per_month");
                            data.add(model9);
                            jsonObj.put("pipes_potential_per_month", optString(pipeObj,"potential_per_month"));


                            VRDModel model10 = new VRDModel();
                            model10.title="Channel Partner Type";
                            model10.value =optString(pipeObj,"type");
                            data.add(model10);
                            jsonObj.put("pipes_channel_partner_type", optString(pipeObj,"type"));

                            VRDModel model11 = new VRDModel();
                            model11.title="Status";
                            model11.value = optString(pipeObj,"status");
                            data.add(model11);
                            jsonObj.put("pipe_status", optString(pipeObj,"status"));
                            jsonObj.put("pipes_current_stage_id", String.valueOf(optString(pipeObj,"current_stage_id")));

                            VRDModel model12 = new VRDModel();
                            model12.title="Last Visit Date";
                            model12.value =optString(pipeObj,"last_visit_date");
                            data.add(model12);


                            VRDModel model13 = new VRDModel();
                            model13.title="Employee Name";
                            model13.value =optString(pipeObj,"employee_name");
                            data.add(model13);
                            jsonObj.put("pipes_employee_id", String.valueOf(optString(pipeObj,"employee_id")));


                            VRDModel model14 = new VRDModel();
                            model14.title="Primary Category";
                            model14.value =optString(pipeObj,"primary_category");
                            data.add(model14);
                            jsonObj.put("pipes_primary_category", String.valueOf(optString(pipeObj,"primary_category_id")));


                            VRDModel model15 = new VRDModel();
                            model15.title="Primary Brands Dealing In";
                            model15.value =optString(pipeObj,"primary_brands_dealing_in");
                            data.add(model15);
                            jsonObj.put("pipes_brands_dealing_in", optString(pipeObj,"primary_brands_dealing_in"));

                            VRDModel model16 = new VRDModel();
                            model16.title="Current Monthly Turnover";
                            model16.value =optString(pipeObj,"current_monthly_turnover");
                            data.add(model16);
                            jsonObj.put("pipes_monthly_turnover", optString(pipeObj,"current_monthly_turnover"));

                            VRDModel model17 = new VRDModel();
                            model17.title="Current Stage";
                            model17.value =optString(pipeObj,"current_stage");
                            data.add(model17);

                            VRDModel model18 = new VRDModel();
                            model18.title="Next Step";
                            model18.value =optString(pipeObj,"next_step");
                            data.add(model18);
                            jsonObj.put("pipes_next_steps", optString(pipeObj,"next_step_id"));

                            VRDModel model19 = new VRDModel();
                            model19.title="Remarks";
                            model19.value =optString(pipeObj,"remarks");
                            data.add(model19);
                            jsonObj.put("pipes_remarks", optString(pipeObj,"remarks"));


                            JSONObject primSaleObj=pipeObj.getJSONObject("primary_sale");
                            VRDModel model20 = new VRDModel();
                            model20.title="Primary Sale";
                            model20.value = "MTD : "+optString(primSaleObj,"mtd") +" | QTD : "+optString(primSaleObj,"qtd");
                            data.add(model20);



                            JSONObject secondarySaleObj =pipeObj.getJSONObject("secondary_sale");
                            VRDModel model21 = new VRDModel();
                            model21.title="Secondary Sale";
                            model21.value = "MTD : "+optString(secondarySaleObj,"mtd") +" | QTD : "+optString(secondarySaleObj,"qtd");
                            data.add(model21);


                        }

                        // has() is true even for a key whose value is JSON null, so a reply with
                        // both keys present sets "all" even when one section was skipped above.
                        if (dataObj.has("putty") && dataObj.has("pipes")){
                            jsonObj.put("category", "all");
                        }else
                        if (dataObj.has("putty")){
                            jsonObj.put("category", "putty");
                        }else
                        if (dataObj.has("pipes")){
                            jsonObj.put("category", "pipes");
                        }




                        // The payload is complete at this point, so editing becomes possible only
                        // after a full successful parse.
                        this.editBtn.setEnabled(true);

                        // A new adapter is created over the shared list each time, rather than
                        // notifying an existing one.
                        this.mAdapter = new VRDAdapter(this,data);
                        this.mRecyclerView.setAdapter(this.mAdapter);
                    }else if(status.equalsIgnoreCase("fail")){
                        // Like trimMessage, this keeps the last string in error.messages. When
                        // there is no error object or no string entry, msg stays null and the
                        // dialog shows no text.
                        JSONArray jsonArray =jsonObject.optJSONObject("error") != null ? jsonObject.optJSONObject("error").optJSONArray("messages") : null;
                        String msg = null;
                        for(int i=0; jsonArray != null && i<jsonArray.length(); i++) {
                            Object o = jsonArray.get(i);
                            if(o instanceof String){msg = String.valueOf(o);}
                        }
                        this.setStatusDialog(false,msg);

                    }

                } catch (JSONException e) {
                    // A malformed body, or a required nested object that is missing, ends in the
                    // server-error dialog.
                    e.printStackTrace();
                    this.setStatusDialog(false,this.getResources().getString(R.string.server_error));
                }

            }
        }
    }
    /**
     * Returns "N/A" when the key is missing or holds JSON null, and otherwise the value as text.
     * For example, {"mobile":null} and {} both give "N/A", while {"mobile":98} gives "98".
     */
    private String optString(JSONObject object,String tag){
        String fetchedValue;
        if (object.isNull(tag)) {
            fetchedValue = "N/A";
        } else {
            fetchedValue = object.optString(tag);
        }
        return fetchedValue;
    }
    /**
     * Builds a custom dialog for each call: true shows the success icon and false the no-data
     * icon, with msg as the text. Its OK button also finishes the activity, so every status dialog
     * ends this screen.
     */
    public void setStatusDialog(boolean status,String msg) {

        final Dialog mDialog = new Dialog(this, R.style.ThemeDialogCustom);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_custom);
        ImageView imageView=(ImageView)mDialog.findViewById(R.id.dialog_successIcon);
        TextView textView=(TextView) mDialog.findViewById(R.id.dialog_titleVal);
        Button okBtn=(Button)mDialog.findViewById(R.id.dialog_okBtn);


        if(status){
            imageView.setImageResource(R.drawable.ic_success_icon);
            textView.setText(msg);
        }else {

            imageView.setImageResource(R.drawable.ic_nodata);
            textView.setText(msg);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                finish();
            }
        });
        mDialog.show();
    }

    /**
     * Creates the fused location and settings clients, the callback that takes one fix, and the
     * high-accuracy request with 10 s and 5 s intervals. The settings request built from it is
     * what checkLocationSettings later checks.
     */
    private void init() {
        Log.e("Test","Init");
        // initialize the necessary libraries
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);

        // location updates callback
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // location received
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                // Stopping on the first result means only one fix is sent per button press; the
                // POST itself starts from the completion listener in stopLocationUpdates.
                stopLocationButtonClick();
            }
        };
        // Reset here so that onResume does nothing until permission is granted from a button
        // press.
        mRequestingLocationUpdates = false;

        // create location request instance
        mLocationRequest = new LocationRequest();
        // set the interval for location updates, in milliseconds.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        // most frequent interval in which your app can handle location updates.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // setting the priority of the request
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // create LocationSettingsRequest object using location request
        // use this object to check the current settings for a client.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // add a location request
        builder.addLocationRequest(mLocationRequest);
        // build the request object
        mLocationSettingsRequest = builder.build();
    }
    /**
     * Checks the device location settings against the request before asking for updates. On
     * failure it closes the progress dialog and may open the system dialog that lets the user
     * change the settings.
     */
    private void startLocationUpdates() {
        // initialize location settings
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.e("GPS", "All location settings are satisfied.");
                // The activity-bound success listener runs on the main thread, so
                // Looper.myLooper() is the main looper and fixes arrive on the UI thread.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());

            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
                // The status code selects between a fixable settings problem, which launches the
                // system dialog, and one that must be fixed in Settings.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // location settings are not satisfied. but could be fixed
                        Log.e("GPS", "Location settings are not satisfied. Attempting to upgrade " + "location settings ");
                        try {
                            ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                            // The user's answer comes back in onActivityResult under
                            // REQUEST_CHECK_SETTINGS.
                            resolvableApiException.startResolutionForResult(ViewDistDetailsActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.e("GPS", "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                        Log.e("GPS", errorMessage);
                        Toast.makeText(ViewDistDetailsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }

                // Shown after the switch for every failure, including the case where the
                // resolution dialog has been launched.
                Toast.makeText(ViewDistDetailsActivity.this, "Location Retrieval Failed!", Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * Asks for fine location through Dexter. A grant sets the requesting flag and starts the
     * settings check; a denial closes the progress dialog.
     */
    public void startLocationButtonClick() {
        /** location runtime permission */
        Dexter.withActivity(this).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                mRequestingLocationUpdates = true;
                startLocationUpdates();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                if(dialog!=null && dialog.isShowing()){dialog.dismiss();}
                // permission is denied permanently, navigate to settings screen
                if (response.isPermanentlyDenied()) {
                    // Once the permission is permanently denied the system prompt no longer
                    // appears, so the user is sent to the app's settings page.
                    openSettings();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // The request continues without showing a rationale to the user first.
                token.continuePermissionRequest();
            }
        }).check();
    }
    /**
     * Clears the flag before removal so that onPause and onResume do not restart updates after a
     * fix has been taken.
     */
    public void stopLocationButtonClick() {
        Log.e("TEST","StopLocation");
        mRequestingLocationUpdates = false;
        stopLocationUpdates();
    }
    /**
     * Removes the callback, and when removal completes, posts the fix if there is one. Because the
     * POST hangs off this completion, whoever calls this with a fix already stored triggers an
     * upload.
     */
    public void stopLocationUpdates() {

        // remove location updates, then send the received location
        mFusedLocationClient.removeLocationUpdates(mLocationCallback).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // mCurrentLocation is null when updates stop before any fix arrives, for example
                // from onPause. In that case nothing is posted and the progress dialog is left as
                // it is.
                if (mCurrentLocation!=null){
                    if(dialog!=null){
                        if(dialog.isShowing()){
                            dialog.dismiss();
                        }
                    }
                    Log.e("Test","Update API : Lat : "+mCurrentLocation.getLatitude());
                    gpsUpdateConn();
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e("GPS", "User agreed to make required location settings changes.");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e("GPS", "User chose not to make required location settings changes.");
                        // Clearing the flag stops onResume from retrying.
                        mRequestingLocationUpdates = false;
                        break;
                }
                break;
        }
    }
    /**
     * Opens the system details page for this package so that the user can grant the location
     * permission by hand.
     */
    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.zennodor.hil", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    @Override
    public void onResume() {
        super.onResume();

        // resuming location updates depending on button state and
        // allowed permissions
        if (mRequestingLocationUpdates && checkPermissions()) {
            startLocationUpdates();
        }

    }
    /**
     * Reports whether fine location is currently granted, without prompting the user.
     */
    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mRequestingLocationUpdates) {
            // pausing location updates
            stopLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        if (customRequest != null) {
            customRequest.cancel();
        }
        super.onDestroy();
    }

}
