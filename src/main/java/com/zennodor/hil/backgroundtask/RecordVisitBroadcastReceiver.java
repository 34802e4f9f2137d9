/*
 * Reports a visit to a customer. onReceive rebuilds a GeoLocationsFlag from the custId, custType,
 * custName, custCategory, lat and lng string extras. It then sends a GET to
 * record_daily_visit_with_geofenc with that customer, the stored trip token and the credentials.
 * Without a custId extra, no request is made. The reply is only logged, and errors are ignored.
 */
package com.zennodor.hil.backgroundtask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.models.GeoLocationsFlag;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.HashMap;
import java.util.Map;

public class RecordVisitBroadcastReceiver extends BroadcastReceiver implements Response.ErrorListener, VolleyHandler<Object> {

    private static final String TAG = "RECORD_VISIT_RECEIVER";
    private Context ctx;
    private AppPreferences userPref;
    private DB database;
    /**
     * Built in onReceive and read by getParams, so it must exist before the request is queued.
     */
    private GeoLocationsFlag geoLocationsFlagObj;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive: ");
        this.ctx = context;
        userPref = new AppPreferences(ctx);
        database = new DB(ctx);
        if (intent != null){
            if (intent.hasExtra("custId")){
                String custId = intent.getStringExtra("custId");
                String custType = intent.getStringExtra("custType");
                String custName = intent.getStringExtra("custName");
                String custCategory = intent.getStringExtra("custCategory");
                // lat and lng arrive as strings; a missing or non-numeric value throws here before
                // any request is sent.
                Double lat = Double.parseDouble(intent.getStringExtra("lat"));
                Double lng = Double.parseDouble(intent.getStringExtra("lng"));
                geoLocationsFlagObj = new GeoLocationsFlag(false, custId, custType, custCategory, custName, lat, lng);

            }
        }
        // Stays null when the intent has no custId, so no request is sent.
        if (geoLocationsFlagObj == null) {
            return;
        }
        Log.e(TAG, "onReceive: Visit Broadcast Receiver "+geoLocationsFlagObj.getLat() );
        recordVisitRequest();
    }


    public void recordVisitRequest(){

        CustomRequest customRequest = new CustomRequest(Request.Method.GET, "https://api.backend.example/api/android/v/1.0/visits/record_visit/record_daily_visit_with_geofenc", getParams(), this,
                this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(customRequest,"RecordVisits-Broadcast");
    }

    /**
     * Example: lat 12.5 is sent as the string 12.5 via String.valueOf. custName is kept in the
     * object but is not sent.
     */
    public Map<String, String> getParams(){
        Map<String, String> params = new HashMap<>();
        params.put("api_token", database.getApiToken());
        params.put("user_id", database.getEmpId());
        // The trip token is the one a successful start_trip reply stored. It is empty after a
        // successful end_trip reply clears it.
        params.put("trip_token",userPref.getTripId());
        Log.e(TAG, "trip_token: "+userPref.getTripId());
        params.put("customer_id", geoLocationsFlagObj.getCustID());
        params.put("customer_type", geoLocationsFlagObj.getCustType());
        params.put("category", geoLocationsFlagObj.getCustCategory());
        params.put("lat",String.valueOf(geoLocationsFlagObj.getLat()));
        params.put("lng",String.valueOf(geoLocationsFlagObj.getLng()));

        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(Object response, PARSER_TYPE PARSER_TYPE) {
        Log.e(TAG, "onResponse: "+response);
    }

    @Override
    public void onSessionError(String response) {

    }
}
