/*
 * Runs a user's daily trip screen: it fetches the user's distributors and retailers, shows them on
 * a map, starts and ends trips with a server, and marks attendance. onViewCreated clears a trip
 * token stored on an earlier day, asks for fine location, requests the customer list and prepares
 * fused location. The customer reply fills two lists: wire strings later handed to TrackerService,
 * and coordinates drawn as markers once the map it loads is ready. The map's ready callback also
 * starts location updates, which move a "You are here" marker. onResume, between 9:30 and 19:30
 * with no stored token, posts a start-trip request; that reply stores the token, starts
 * TrackerService and turns the button into Mark Attendance. Every Volley reply comes back to
 * onResponse or onErrorResponse, dispatched by PARSER_TYPE, and all of them share one progress
 * dialog and the trip state in AppPreferences.
 */
package com.zennodor.hil.fragments;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.R;
import com.zennodor.hil.backgroundtask.AlarmOffTriggerBroadcastReceiver;
import com.zennodor.hil.backgroundtask.AlarmTriggerBroadcastReceiver;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.TrackerService;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.interfaces.AlarmBroadcastListener;
import com.zennodor.hil.models.GeoLocationsFlag;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own Volley error listener and reply handler, so each request below names
 * this as both listeners and onResponse tells them apart by PARSER_TYPE.
 */
public class TripManageFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object>, OnMapReadyCallback, AlarmBroadcastListener {

    /**
     * Supplies the api token and employee id that every request sends.
     */
    private DB dataBase;
    /**
     * One progress dialog is shared by all four requests, so whichever reply arrives first hides
     * it.
     */
    private ProgressDialog dialog;
    private Context ctx;
    /**
     * Set only by the granted callback in checkPermissions; onResume reads it to decide whether to
     * post the start-trip request.
     */
    private boolean isGivenPermission = false;
    /**
     * Holds the trip date, trip token and trip-started flag across launches.
     */
    private AppPreferences userPref;
    private AlarmTriggerBroadcastReceiver alarmTriggerBroadcastReceiver = null;
    private AlarmOffTriggerBroadcastReceiver alarmOffTriggerBroadcastReceiver = null;
    /**
     * Its label and click listener are replaced by onResume, onResponse and onTripStarted; the
     * latest assignment wins.
     */
    public Button startBtn;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    /**
     * Kept so each location update can remove the previous position marker before adding a new
     * one.
     */
    private Marker mCurrentMarker;

    /**
     * Every customer entry in wire form, sent to TrackerService. It is cleared and refilled on
     * each customer details response.
     */
    private ArrayList<String> geoData = new ArrayList();

    /**
     * Only customers with coordinates, used for map markers. It is cleared and refilled on each
     * customer details response.
     */
    private ArrayList<GeoLocationsFlag> gLocations = new ArrayList<>();

    // location last updated time
    private String mLastUpdateTime;

    // location updates interval - 10sec
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    // fastest updates interval - 5 sec
    // location updates will be received if another app is requesting the locations
    // than your app can handle
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * Passed to startResolutionForResult and matched in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 100;

    // fused location provider client
    private FusedLocationProviderClient mFusedLocationClient;

    // location settings client
    private SettingsClient mSettingsClient;

    // Location request - Detecting location updates
    private LocationRequest mLocationRequest;

    // holds user's current location
    private Location mCurrentLocation;

    // location settings request from location request
    private LocationSettingsRequest mLocationSettingsRequest;

    // LocationCallback - Called when FusedLocationProviderClient has a new Location
    private LocationCallback mLocationCallback;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout must provide the TM_startBtn button and the tripManageMap container that
        // loadMap fills.
        return inflater.inflate(R.layout.fragment_trip_manage, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built before visitLocationsRequest below, which shows it.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle((ProgressDialog.STYLE_SPINNER));
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dataBase = new DB(getActivity());
        userPref = new AppPreferences(getActivity());
        // The application context is used for toasts, service intents and location clients, so
        // they don't hold the activity.
        ctx = getActivity().getApplicationContext();
        Log.e("Date", "onViewCreated: " + getPresentDate());
        // A stored date from an earlier day is replaced by today and the trip token is cleared, so
        // onResume will start a new trip. An empty or missing date is set to today and the token
        // is left as it is.
        if (userPref.getTripDate() != null && !userPref.getTripDate().equalsIgnoreCase("")) {
            if (!userPref.getTripDate().equalsIgnoreCase(getPresentDate())) {
                userPref.setTripDate(getPresentDate());
                userPref.setTripId("");
            }
        } else {
            userPref.setTripDate(getPresentDate());
        }

        startBtn = view.findViewById(R.id.TM_startBtn);
        Log.e("User_ID", dataBase.getEmpId());

        // The answer arrives later through Dexter's listener, so isGivenPermission may still be
        // false when onResume first runs.
        checkPermissions();

        // Without a network the customer list is not requested, and loadMap is only reached from
        // that reply, so the map stays empty.
        if (isNetworkAvailable()) {
            visitLocationsRequest();
        } else {
            setStatusDialog(false, "Please check your connection!");
        }

        // initialize the necessary libraries
        init();

    }

    /**
     * Each call swaps in a new map fragment, so every customer reply redraws from the current
     * lists. commitAllowingStateLoss is used because this runs from a network reply that can
     * arrive after the activity saved its state, where commit() would throw.
     */
    private void loadMap() {
        mMapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.tripManageMap, mMapFragment);
        mMapFragment.getMapAsync(this);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Checks only that an active network reports connected, not that the server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Formats today in the device's default time zone as day-month-year; onViewCreated compares
     * this text with the stored trip date.
     */
    public String getPresentDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        return df.format(c.getTime());
    }

    /**
     * Action picks the success icon or the no-data icon. The message text is shown either way,
     * while the fragment is attached to its activity.
     */
    public void setStatusDialog(boolean Action, String message) {
        // Replies can arrive after the fragment is detached, and a Dialog needs the activity.
        if (getActivity() == null)
            return;
        final Dialog dlg = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_custom);

        ImageView icon = dlg.findViewById(R.id.dialog_successIcon);
        TextView title = dlg.findViewById(R.id.dialog_titleVal);
        Button okBtn = dlg.findViewById(R.id.dialog_okBtn);

        // Both branches set the same message; only the icon differs.
        if (Action) {
            icon.setImageResource(R.drawable.ic_success_icon);
            title.setText(message);
        } else {
            icon.setImageResource(R.drawable.ic_nodata);
            title.setText(message);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Builds the api token and user id for the customer list request.
     */
    public Map<String, String> getVisitLocationsParams() {
        HashMap<String, String> params = new HashMap();
        params.put("api_token", dataBase.getApiToken());
        params.put("user_id", dataBase.getEmpId());
        return params;
    }

    public void visitLocationsRequest() {
        Map<String, String> stringMap = getVisitLocationsParams();
        // Its reply is handled under CUSTOMER_DETAILS in onResponse, which fills the lists and
        // loads the map.
        CustomRequest registrationRequest = new CustomRequest(Request.Method.GET, "https://portal.example/api/android/v/1.0/gps_location/trips/getCustomersDetails", stringMap, this, this, PARSER_TYPE.CUSTOMER_DETAILS);
        MyApplication.getInstance().addToRequestQueue(registrationRequest, "VISIT_LOCATIONS");
        // Shown after enqueueing; onResponse or onErrorResponse dismisses it.
        if (dialog != null) {
            dialog.show();
        }
    }
    /**
     * Carries no trip token, because the server issues one in its reply.
     */
    public Map<String, String> getStartTripParams(){
        Map<String, String> params = new HashMap();
        params.put("api_token", dataBase.getApiToken());
        params.put("user_id", dataBase.getEmpId());
        Log.e("TRACKER_SERVICE_TAG" , " start_trip"+params.toString());
        return params;
    }
    public void startTripRequest() {
        Map<String, String> stringMap = getStartTripParams();
        // Its reply is handled under START_TRIP in onResponse, on both the success and the fail
        // status.
        CustomRequest registrationRequest = new CustomRequest(Request.Method.POST, "https://portal.example/api/android/v/1.0/gps_location/start_trip", stringMap, this, this, PARSER_TYPE.START_TRIP);
        MyApplication.getInstance().addToRequestQueue(registrationRequest, "Start_Trip");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Adds the stored trip token to the user credentials; after a day change the token is empty.
     */
    public Map<String, String> getStopTripParams() {
        HashMap<String, String> params = new HashMap();
        params.put("api_token", dataBase.getApiToken());
        params.put("user_id", dataBase.getEmpId());
        params.put("trip_token", userPref.getTripId());
        return params;
    }

    public void stopTripRequest() {
        Map<String, String> stringMap = getStopTripParams();
        // On success the reply's data array is shown and TrackerService is stopped; on fail the
        // service is stopped too.
        CustomRequest registrationRequest = new CustomRequest(Request.Method.POST, "https://portal.example/api/android/v/1.0/gps_location/end_trip", stringMap, this, this, PARSER_TYPE.STOP_TRIP);
        MyApplication.getInstance().addToRequestQueue(registrationRequest, "Stop_Trip");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Sends the same three parameters as stopping a trip, including the trip token; the success
     * reply hides the button.
     */
    public void markAttendance() {
        Map<String, String> stringMap = getStopTripParams();
        CustomRequest registrationRequest = new CustomRequest(Request.Method.POST, "https://portal.example/api/android/v/1.0/gps_location/mark/attendance", stringMap, this, this, PARSER_TYPE.MARK_ATTENDANCE);
        MyApplication.getInstance().addToRequestQueue(registrationRequest, "Mark_Attendance");
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Builds the api token and user id only, without a trip token.
     */
    public Map<String, String> getMarkAttendance() {
        HashMap<String, String> params = new HashMap();
        params.put("api_token", dataBase.getApiToken());
        params.put("user_id", dataBase.getEmpId());
        return params;
    }

    /**
     * Reads error.messages from a 422 body and keeps the last string element, so messages ["a",
     * "b"] show "b"; non-string elements are skipped. It shows the dialog itself, and on a JSON
     * parse error it returns null without showing one.
     */
    public String trimMessage(String json) {
        Log.e("JSON_String", String.valueOf(json));
        String trimmedString = null;
        try {
            JSONObject outerObject = new JSONObject(json);
            Log.e("JSON_Obj", String.valueOf(outerObject));
            JSONObject object2 = outerObject.optJSONObject("error");
            JSONArray jsonArray = object2.optJSONArray("messages");
            for (int j = 0; j < jsonArray.length(); j++) {
                Object responseBean = jsonArray.get(j);
                if (responseBean instanceof String) {
                    String message = String.valueOf(responseBean);
                    trimmedString = message;
                }
            }
            setStatusDialog(false, trimmedString);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }

    /**
     * Gives "N/A" both for a missing key and for a JSON null, where JSONObject.optString would
     * give "" or "null".
     */
    private String optString(JSONObject json, String name) {
        return json.isNull(name) ? "N/A" : json.optString(name);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // Dismissed first so the spinner never stays up after a failure.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null && error.networkResponse != null) {
                Log.e("Error_Json", "" + error.networkResponse.statusCode);
            }
            if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                // Only a 422 body is read; any other status with a body has only its code logged.
                if (error.networkResponse.statusCode == 422) {
                    // trimMessage already shows its own dialog, so the message is only logged
                    // here.
                    String name = trimMessage(new String(error.networkResponse.data));
                    if (name != null) {
                        Log.e("Error_Json", String.valueOf(name));
                    }

                }
            } else if (error != null) {
                // Network, server and auth failures are only logged, with no dialog shown to the
                // user. No connection shows an alert.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {

                    Log.e("Login_Err", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {

                    Log.e("Login_Err", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {

                    Log.e("Login_Err", getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.time_out_error));
                } else {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
                }
            } else {
                Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Object response, PARSER_TYPE requestType) {
        Log.e("StopTrip_TAG", String.valueOf(response));
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        try {
            // The reply text is parsed as a JSON object. data is an object for most replies; for a
            // stop trip it is an array, where optJSONObject gives null and the array is read under
            // STOP_TRIP instead.
            JSONObject object = new JSONObject(String.valueOf(response));
            JSONObject data = object.optJSONObject("data");
            String status = object.optString("status");
            // The status is compared ignoring case; any status other than success or fail is
            // ignored.
            if (status.equalsIgnoreCase("success")) {
                switch (requestType) {
                    case START_TRIP:
                        // The token stored here is what stopping a trip and marking attendance
                        // send back.
                        String trip_id = data.optString("trip_token");
                        userPref.setTripId(trip_id);
                        setStatusDialog(true, "Trip Started!");
                        userPref.setTripStarted(true);
                        startBtn.setVisibility(View.VISIBLE);
                        startBtn.setText("Mark Attendance");
                        startBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(userPref.getTripId())) {
                                    markAttendance();
                                } else {
                                    Toast.makeText(ctx, "Trip token is empty", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // The customer entries go only when the list has already arrived;
                        // otherwise the service starts without the extra.
                        Intent i = new Intent(ctx, TrackerService.class);
                        if(geoData != null && geoData.size() !=0 ){
                            Log.e("Test", "onResponse: "+geoData);
                            i.putStringArrayListExtra("geo_fence_locations",geoData);
                        }
                        ctx.startService(i);
                        break;
                    case STOP_TRIP:
                        // For each message in data, a dialog is shown, the token is cleared and
                        // the tracker service is stopped, so an empty array leaves the trip as it
                        // is.
                        JSONArray array = object.optJSONArray("data");
                        if (array != null) {
                            for (int k = 0; k < array.length(); k++) {
                                setStatusDialog(true, String.valueOf(array.get(k)));
                                userPref.setTripId("");
                                Intent j = new Intent(ctx, TrackerService.class);
                                getActivity().stopService(j);
                            }
                        }
                        break;
                    case CUSTOMER_DETAILS:
                        // Both lists are emptied first so a repeated reply replaces entries
                        // instead of doubling them.
                        geoData.clear();
                        gLocations.clear();
                        JSONArray distributors = data.optJSONArray("distributors");
                        Log.e("Test", "CustomerDetails: "+(distributors != null ? distributors.length() : 0) );
                        if (distributors != null && distributors.length() != 0) {
                            for (int k = 0; k < distributors.length(); k++) {
                                JSONObject obj = distributors.optJSONObject(k);
                                String firm_name = optString(obj, "firm_name");
                                // A missing category gives 0 and falls to "pipes", as does any id
                                // other than 2; for example 2 gives "putty" and 3 gives "pipes".
                                int category_id = obj.optInt("category_id");
                                String category_string;
                                if (category_id == 1) {
                                    category_string = "pipes";
                                } else if (category_id == 2) {
                                    category_string = "putty";
                                } else {
                                    category_string = "pipes";
                                }
                                // A JSON null comes back as the text "null" and is filtered below;
                                // a missing key gives "", which fails parseDouble and is caught,
                                // so neither adds a marker.
                                String lat = obj.optString("lat");
                                String lon = obj.optString("long");
                                int id = obj.optInt("id");
                                if (lat != null && !lat.equalsIgnoreCase("null") && lon != null && !lon.equalsIgnoreCase("null")) {
                                    try {
                                        GeoLocationsFlag locationsFlag = new GeoLocationsFlag(false, String.valueOf(id), "distributor", category_string, firm_name, Double.parseDouble(lat), Double.parseDouble(lon));
                                        gLocations.add(locationsFlag);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Example: id 12, firm "Firm A", category 1, lat "22.5", long
                                // "88.3" gives "12@@distributor@@Firm A@@pipes@@22.5@@88.3". The
                                // entry is added even without usable coordinates, with the text as
                                // received.
                                String  geoEntry = id+"@@"+"distributor"+"@@"+firm_name+"@@"+category_string+"@@"+lat+"@@"+lon;
                                Log.e("Test", "data : "+geoEntry);
                                geoData.add(geoEntry);
                            }
                        }
                        // Retailers follow the same rules as distributors, tagged "retailer"
                        // instead; a missing or empty array adds nothing.
                        JSONArray retailers = data.optJSONArray("retailers");
                        if (retailers != null && retailers.length() != 0) {
                            for (int k = 0; k < retailers.length(); k++) {
                                JSONObject obj = retailers.optJSONObject(k);
                                String firm_name = optString(obj, "firm_name");
                                int category_id = obj.optInt("category_id");
                                String category_string;
                                if (category_id == 1) {
                                    category_string = "pipes";
                                } else if (category_id == 2) {
                                    category_string = "putty";
                                } else {
                                    category_string = "pipes";
                                }
                                String lat = obj.optString("lat");
                                String lon = obj.optString("long");
                                int id = obj.optInt("id");
                                if (lat != null && !lat.equalsIgnoreCase("null") && lon != null && !lon.equalsIgnoreCase("null")) {
                                    try {
                                        GeoLocationsFlag locationsFlag = new GeoLocationsFlag(false, String.valueOf(id), "retailer", category_string, firm_name, Double.parseDouble(lat), Double.parseDouble(lon));
                                        gLocations.add(locationsFlag);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                String  geoEntry = id+"@@"+"retailer"+"@@"+firm_name+"@@"+category_string+"@@"+lat+"@@"+lon;
                                geoData.add(geoEntry);
                            }
                        }
                        // Called after both lists are filled, so onMapReady draws from the
                        // complete list.
                        loadMap();
                        break;
                    case MARK_ATTENDANCE:
                        // After attendance the button is hidden for this screen; onResume may show
                        // it again when no token is stored.
                        startBtn.setVisibility(View.GONE);
                        Toast.makeText(ctx, "Your trip has been Recorded", Toast.LENGTH_SHORT).show();
                        break;
                }
            } else if (status.equalsIgnoreCase("fail")) {
                switch (requestType) {
                    case START_TRIP:
                        // On a failed start the reply carries an existing trip token. It is
                        // adopted only when none is stored locally, and the trip-started flag is
                        // set false here, not true as after a success.
                        if (data.has("error")) {
                            JSONObject errorObj = data.optJSONObject("error");
                            String trip_token = errorObj.optString("trip_token");
                            if (userPref.getTripId().equalsIgnoreCase("")) {
                                userPref.setTripId(trip_token);
                                userPref.setTripStarted(false);
                                startBtn.setVisibility(View.VISIBLE);
                                startBtn.setText("Mark Attendance");
                                // As after a start, the button marks attendance while a trip id is
                                // stored.
                                startBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!TextUtils.isEmpty(userPref.getTripId())) {
                                            markAttendance();
                                        } else {
                                            Toast.makeText(ctx, "Trip token is empty", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                            if (errorObj.has("messages")) {
                                JSONArray array = errorObj.optJSONArray("messages");
                                // Each message gets its own dialog. Any message without
                                // "Recorded", matched case-sensitively, starts the tracker
                                // service, so two such messages start it twice.
                                for (int i = 0; array != null && i < array.length(); i++) {
                                    setStatusDialog(false, String.valueOf(array.get(i)));
                                    if(!String.valueOf(array.get(i)).contains("Recorded")){
                                        Intent j = new Intent(ctx, TrackerService.class);
                                        if(geoData != null && geoData.size() !=0 ){
                                            Log.e("Test", "onResponse: "+geoData);
                                            j.putStringArrayListExtra("geo_fence_locations",geoData);
                                        }
                                        ctx.startService(j);
                                    }
                                }
                            }
                        }
                        break;
                    case STOP_TRIP:
                        // On a failed stop the service is stopped anyway but the stored trip token
                        // is kept.
                        setStatusDialog(false, "Unknown Error!");
                        Intent j = new Intent(ctx, TrackerService.class);
                        getActivity().stopService(j);
                        break;
                }
            }
        } catch (JSONException e) {
            // Only JSON parse errors are caught here.
            e.printStackTrace();
        }
    }

    /**
     * Asks for fine location through Dexter and records a grant in isGivenPermission; nothing else
     * waits on the answer.
     */
    public void checkPermissions() {
        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        isGivenPermission = true;
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A plain denial leaves the flag false, so the next onResume asks again.
                        if (response.isPermanentlyDenied()) {
                            // navigate user to app settings
                            openSettings();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues straight to the system prompt without showing a rationale.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings page opened is for a fixed package name, not one read from the context.
        Uri uri = Uri.fromParts("package", "com.zennodor.hil", null);
        intent.setData(uri);
        // Needed because the intent may start a settings screen outside this task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Markers are drawn from gLocations as they stand now; the permission flow then starts
        // location updates if granted.
        mMap = googleMap;
        startWithLocationPermissions();

        if (gLocations != null && gLocations.size() != 0) {
            for (int i = 0; i < gLocations.size(); i++) {
                // Customer markers use the default icon with the firm name as title.
                mMap.addMarker(new MarkerOptions().position(new LatLng(gLocations.get(i).getLat(), gLocations.get(i).getLng())).title(gLocations.get(i).getCustName()));
            }
        }

    }



    /**
     * Must run before onResume and onPause, which use the location client and callback built here;
     * onViewCreated calls it before either.
     */
    private void init() {
        Log.e("Test", "Init");
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);

        mSettingsClient = LocationServices.getSettingsClient(ctx);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // location is received
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                // Updates can come before any map is ready, and then only the location is stored.
                if (mMap != null) {
                    // Each update, about every 10 s, replaces the previous "You are here" marker.
                    if (mCurrentMarker != null) {
                        mCurrentMarker.remove();
                    }
                    mCurrentMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude())).title("You are here").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gps)));
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude()))      // Sets the center of the map to location user
                            .zoom(10)                   // Sets the zoom
                            .bearing(0)                // Sets the orientation of the camera to north
                            .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                            .build();                   // Creates a CameraPosition from the builder
                    mMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));

                }
            }
        };

        // locationSettingsRequest
        mLocationRequest = new LocationRequest();
        // Requests high-accuracy updates about every 10 s, taking them as often as every 5 s when
        // they are available.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The settings check in startLocationUpdates tests the device against this same request.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();

    }

    /**
     * Location updates are requested only after the device's location settings pass; otherwise the
     * user is asked to change them.
     */
    private void startLocationUpdates() {
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.e("GPS", "All location settings are satisfied.");

                        // Called from a main-thread listener, so myLooper is the main looper and
                        // the callback can change the map directly.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, Looper.myLooper());

                    }
                })
                .addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The cast assumes the failure is an ApiException, which carries the
                        // status code.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.e("GPS", "Location settings are not satisfied. Attempting to upgrade location settings ");
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.e("GPS", "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Log.e("GPS", errorMessage);

                                Toast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show();
                        }

                        // Runs after the switch for every failure, so a resolvable failure also
                        // shows this toast.
                        Toast.makeText(ctx, "Location Retrieval Failed!", Toast.LENGTH_SHORT).show();

                    }
                });
    }


    /**
     * Unlike checkPermissions, a grant here starts location updates straight away.
     */
    public void startWithLocationPermissions() {
        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startLocationUpdates();

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            // open app settings
                            openSettings();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();

                    }
                }).check();
    }


    /**
     * Paired with onPause so no updates reach the callback while the fragment is not visible.
     */
    public void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check for the integer request code originally supplied to startResolutionForResult(), REQUEST_CHECK_SETTINGS code.
        switch (requestCode) {
            // Both results are only logged here.
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e("GPS", "User agreed to make required location settings changes.");
                        // Nothing to do. startLocationUpdates() gets called in onResume again.
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e("GPS", "User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onResume() {
        super.onResume();
        Log.e("TRACKER_SERVICE_TAG", "onResume: " + userPref.getTripId());
        // A synchronous check, so updates restart on resume only if permission was already
        // granted.
        if (checkLocalPermissions()) {
            startLocationUpdates();
        }

        // Both the current time and the limits are parsed as hours and minutes only, so the date
        // plays no part.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
        try {
            Date cTime = sdf.parse(currentDateandTime);
            Date minTime = sdf.parse("9:30");
            Date maxTime = sdf.parse("19:30");
            // The limits are strict: 12:00 is inside, while 09:30 and 19:30 exactly fall outside
            // and hide the button.
            if (cTime.after(minTime) && cTime.before(maxTime)) {
                // Only when no trip token is stored, so a trip already started today is not
                // started again.
                if (userPref.getTripId() == null || userPref.getTripId().equalsIgnoreCase("")) {
                    startBtn.setVisibility(View.VISIBLE);
                    // Until the start reply installs its own listener, a click with the empty
                    // token only shows a toast.
                    startBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TextUtils.isEmpty(userPref.getTripId())) {
                                markAttendance();
                            } else {
                                Toast.makeText(ctx, "Trip token is empty", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // The trip starts on resume, not on a click. Without a recorded grant,
                    // permission is asked again and the start waits for a later resume.
                    if (isGivenPermission) {
                        startTripRequest();
                    } else {
                        checkPermissions();
                    }
                }
            } else {
                // Outside the window the button is hidden even while a trip token is stored.
                startBtn.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when the first time is strictly after the second: "19:31" against "19:30"
     * gives true, equal times give false, and unparsable text gives false.
     */
    private boolean checktimings(String currentTime, String endTime) {
        DateFormat sdf = new SimpleDateFormat("HH:mm");
        Date strDate;
        try {
            strDate = sdf.parse(currentTime);
            Date endDate = sdf.parse(endTime);

            if (strDate.after(endDate)) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    private boolean checkLocalPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onPause() {
        // Updates restart in onResume, and again when the map becomes ready.
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    public void onTripStarted(boolean isTrpStarted) {
        // Only the label changes; the click listener set earlier stays as it is.
        if (isTrpStarted) {
            startBtn.setText("Stop Trip");
        } else {
            startBtn.setText("Start Trip");
        }
    }

    @Override
    public void onSessionError(String sessionCode) {

    }
}
