/*
 * Starts a tracking trip when its alarm fires by chaining two requests. onReceive clears the
 * trip-started flag and sends a GET for customer details. onResponse turns the distributors and
 * retailers in that reply into geofence entries, then posts start_trip. When start_trip succeeds,
 * the returned trip token is stored, the flag is set, and TrackerService is started with the
 * entries as an extra. geoData and gLocations are instance fields that the details reply fills and
 * the start_trip reply reads, so both replies must reach the same receiver instance.
 */
package com.zennodor.hil.backgroundtask;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.interfaces.AlarmBroadcastListener;
import com.zennodor.hil.models.GeoLocationsFlag;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmTriggerBroadcastReceiver extends BroadcastReceiver implements Response.ErrorListener, VolleyHandler<Object> {

    private static final String TAG = "RECORD_VISIT_RECEIVER";
    private Context ctx;
    private Button view;
    private AlarmBroadcastListener alarmBroadcastListener = null;
    private AppPreferences userPref;
    private DB database;
    // Entries of the form id@@type@@name@@category@@lat@@lng, handed to TrackerService as geofence locations
    private ArrayList<String> geoData=new ArrayList<>();
    /**
     * Holds a GeoLocationsFlag only for customers whose lat and lng are both present and not the
     * text null, unlike geoData, which gets an entry for every customer.
     */
    private ArrayList<GeoLocationsFlag> gLocations=new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive: start");
        this.ctx = context;
        userPref = new AppPreferences(ctx);
        database = new DB(ctx);
        // The flag is cleared before any request. It is set when start_trip succeeds and cleared
        // again on any non-success status.
        userPref.setTripStarted(false);
        // Starts the chain; a successful details reply later calls initTripTokenRequest.
        visitLocationsRequest();
    }

    public void updateView(Button success) {
        this.view = success;
    }


    public void initTripTokenRequest() {
        CustomRequest customRequest = new CustomRequest(Request.Method.POST, "https://api.backend.example/api/android/v/1.0/gps_location/start_trip", getParams(), this,
                this, PARSER_TYPE.START_TRIP);
        MyApplication.getInstance().addToRequestQueue(customRequest, "Start_Trip");
    }

    /**
     * Only the token and employee id are sent; the trip token comes back in the start_trip reply.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", database.getApiToken());
        params.put("user_id", database.getEmpId());
        return params;
    }

    /**
     * A failure of either request, details or start_trip, leaves the trip marked as not started.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "onErrorResponse: " + error);
        userPref.setTripStarted(false);
    }

    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        Log.e("StopTrip_TAG", String.valueOf(response));
        try {
            JSONObject mainObject = new JSONObject(String.valueOf(response));
            JSONObject mainData = mainObject.optJSONObject("data");
            String status = mainObject.optString("status");
            // This runs only for a successful START_TRIP reply. The service then gets a second
            // start intent below that carries the locations.
            if (status.equalsIgnoreCase("success") && type == PARSER_TYPE.START_TRIP) {
                ctx.startService(new Intent(ctx, TrackerService.class));
            }
            if (status.equalsIgnoreCase("success")) {
                switch (type) {
                    case START_TRIP:
                        // data must be a JSON object here, because mainData is read directly for
                        // trip_token.
                        String tripId = mainData.optString("trip_token");
                        userPref.setTripId(tripId);
                        userPref.setTripStarted(true);
                        Intent intent = new Intent(ctx, TrackerService.class);
                        // With no entries the service is still started, just without the
                        // geo_fence_locations extra.
                        if (geoData != null && geoData.size() != 0) {
                            Log.e("Test", "onResponse: "+geoData );
                            intent.putStringArrayListExtra("geo_fence_locations",geoData);
                        }
                        ctx.startService(intent);
                        break;
                    case CUSTOMER_DETAILS:
                        // The distributors array is read from the same data object; a missing or
                        // empty array adds nothing.
                        JSONArray distributor_details=mainData.optJSONArray("distributors");

                        Log.e("Test", "CustomerDetails: "+(distributor_details != null ? distributor_details.length() : 0) );
                        if (distributor_details != null && distributor_details.length() != 0) {
                            for (int i = 0; i < distributor_details.length(); i++) {
                                JSONObject distributorObj = distributor_details.optJSONObject(i);

                                // This calls the helper below, which gives N/A for a missing or
                                // JSON-null firm name.
                                String firmName = optString(distributorObj,"firm_name");
                                int categoryID = distributorObj.optInt("category_id");
                                // category_id 1 maps to pipes and 2 to putty. Any other value,
                                // including a missing id read as 0, stays pipes.
                                String category = "pipes";
                                if (categoryID == 1) {
                                    category = "pipes";
                                } else if (categoryID == 2) {
                                    category = "putty";
                                }
                                String lat = distributorObj.optString("lat");
                                String lng = distributorObj.optString("long");
                                int custID = distributorObj.optInt("id");
                                // The coordinates are parsed only when both are non-empty and not
                                // the text null. A non-numeric value throws NumberFormatException
                                // from parseDouble.
                                if (lat != null && !lat.isEmpty() && !lat.equalsIgnoreCase("null")) {
                                    if (lng != null && !lng.isEmpty() && !lng.equalsIgnoreCase("null")) {
                                        gLocations.add(new GeoLocationsFlag(false, String.valueOf(custID), "distributor", category, firmName, Double.parseDouble(lat), Double.parseDouble(lng)));
                                    }
                                }
                                // Example: id 7, firm Shop, category_id 2, lat 12.5 and lng 77.1
                                // give 7@@distributor@@Shop@@putty@@12.5@@77.1. The entry is added
                                // even when the coordinates are empty or null.
                                String data= custID + "@@" +"distributor"+ "@@" + firmName + "@@" + category + "@@" + lat + "@@" + lng;
                                Log.e("Test", "data : "+data );
                                geoData.add(data);
                            }
                        }

                        // Retailers are parsed the same way as distributors, with type retailer
                        // and the same category mapping.
                        JSONArray retailers_details=mainData.optJSONArray("retailers");
                        if (retailers_details != null && retailers_details.length() != 0) {
                            for (int i = 0; i < retailers_details.length(); i++) {
                                JSONObject retailerObj = retailers_details.optJSONObject(i);

                                String firmName = optString(retailerObj,"firm_name");
                                int categoryID = retailerObj.optInt("category_id");
                                String category = "pipes";
                                if (categoryID == 1) {
                                    category = "pipes";
                                } else if (categoryID == 2) {
                                    category = "putty";
                                }else {
                                    category = "pipes";
                                }
                                String lat = retailerObj.optString("lat");
                                String lng = retailerObj.optString("long");
                                int custID = retailerObj.optInt("id");
                                if (lat != null && !lat.isEmpty() && !lat.equalsIgnoreCase("null")) {
                                    if (lng != null && !lng.isEmpty() && !lng.equalsIgnoreCase("null")) {
                                        gLocations.add(new GeoLocationsFlag(false, String.valueOf(custID), "retailer", category, firmName, Double.parseDouble(lat), Double.parseDouble(lng)));}
                                }
                                String data= (custID + "@@" + "retailer" + "@@" + firmName + "@@" + category + "@@" + lat + "@@" + lng);
                                geoData.add(data);
                            }
                        }

                        // start_trip is sent only after the details reply has been parsed, so
                        // geoData is complete before the start_trip reply reads it.
                        initTripTokenRequest();
                        break;
                }
            }
            else {
                // A non-success status on either reply clears the started flag.
                userPref.setTripStarted(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void visitLocationsRequest()
    {
        CustomRequest customRequest = new CustomRequest(Request.Method.GET, "https://api.backend.example/api/android/v/1.0/gps_location/trips/getCustomersDetails", getVisitLocationsParams(), this, this, PARSER_TYPE.CUSTOMER_DETAILS);
        MyApplication.getInstance().addToRequestQueue(customRequest, "VISIT_LOCATIONS");
    }

    public Map<String, String> getVisitLocationsParams()
    {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", database.getApiToken());
        params.put("user_id", database.getEmpId());

        return params;
    }
    @Override
    public void onSessionError(String response) {

    }

    /**
     * Returns true if any running service has the given class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns N/A when the key is absent or JSON null; otherwise returns the value as a string.
     */
    private String optString(JSONObject jsonObject, String value) {
        return jsonObject.isNull(value)? "N/A": jsonObject.optString(value);
    }
}
