/*
 * Ends a tracking trip when its broadcast arrives. If TrackerService is running, it posts end_trip
 * with the api token, employee id and stored trip token, then stops the service at once. The reply
 * reaches onResponse. On a success status with a non-empty data array, it clears the stored trip
 * id and started flag, and stops the service if it still runs. onReceive sets the context,
 * preferences and database handle that the later calls read, so it must run first.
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
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmOffTriggerBroadcastReceiver extends BroadcastReceiver implements Response.ErrorListener, VolleyHandler<Object> {

    private static final String TAG = "RECORD_VISIT_RECEIVER";
    private Context ctx;
    private Button view;
    private AlarmBroadcastListener alarmBroadcastListener = null;
    private AppPreferences userPref;
    private DB database;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive: Stop");
        this.ctx = context;
        userPref = new AppPreferences(ctx);
        database = new DB(ctx);
        // The request is built before stopService, so getStopTripParams still reads the trip token
        // saved in preferences. When TrackerService is not running, nothing is sent or stopped.
        if (isServiceRunning(TrackerService.class)) {
            initStopTripRequest();
            ctx.stopService(new Intent(ctx, TrackerService.class));
        }
    }

    public void updateView(Button success) {
        this.view = success;
    }


    public void initStopTripRequest() {
        CustomRequest customRequest = new CustomRequest(Request.Method.POST, "https://api.backend.example/api/android/v/1.0/gps_location/end_trip", getStopTripParams(), this,
                this, PARSER_TYPE.STOP_TRIP);
        MyApplication.getInstance().addToRequestQueue(customRequest, "Stop_Trip");
    }

    /**
     * Reads the token and employee id from the database handle and the trip token from
     * preferences. Both are created in onReceive, so onReceive must run before this.
     */
    public Map<String, String> getStopTripParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", database.getApiToken());
        params.put("user_id", database.getEmpId());
        params.put("trip_token", userPref.getTripId());
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        Log.e("StopTrip_TAG", String.valueOf(response));
        try {
            JSONObject mainObject = new JSONObject(String.valueOf(response));
            JSONObject mainData = mainObject.optJSONObject("data");
            String status = mainObject.optString("status");
            if (status.equalsIgnoreCase("success")) {
                switch (type) {
                    case STOP_TRIP:
                        // The reset only happens when data is a JSON array with at least one
                        // element. Every pass of the loop does the same thing, so one element or
                        // many give the same result.
                        JSONArray addTripData = mainObject.optJSONArray("data");
                        if (addTripData != null){
                            for (int i = 0; i < addTripData.length(); i++) {
                                userPref.setTripId("");
                                userPref.setTripStarted(false);
                                if (isServiceRunning(TrackerService.class)) {
                                    ctx.stopService(new Intent(ctx, TrackerService.class));
                                }
                            }
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSessionError(String response) {

    }

    /**
     * Compares the given class name with each service returned by getRunningServices and returns
     * false when none match.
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

}
