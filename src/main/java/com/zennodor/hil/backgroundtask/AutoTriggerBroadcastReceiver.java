/*
 * Handles a broadcast with the BOOT_COMPLETED action by sending start_trip when TrackerService is
 * not running, so tracking is requested again after the device boots. On every broadcast it binds
 * MyService through the application context, and the connection callbacks keep the bound service
 * in mLUService and mBound. onResponse only logs the start_trip reply. No trip token or started
 * flag is stored here, unlike the alarm receiver.
 */
package com.zennodor.hil.backgroundtask;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.services.MyService;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.HashMap;
import java.util.Map;

public class AutoTriggerBroadcastReceiver extends BroadcastReceiver implements Response.ErrorListener, VolleyHandler<Object> {

    private static final String TAG = "RECORD_VISIT_RECEIVER";
    private Context ctx;
    private boolean mBound = false;
    private AppPreferences userPref;
    private DB database;
    private MyService mLUService;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive: ");
        this.ctx = context;
        // Binding uses the application context, because the context a receiver gets in onReceive
        // is not allowed to bind services.
        mContext = context.getApplicationContext();
        userPref = new AppPreferences(ctx);
        database = new DB(ctx);

        try {
            // The instance created here is replaced by the one from the binder once
            // onServiceConnected runs.
            if (mLUService == null) {
                mLUService = new MyService();
            }
            Intent i = new Intent(mContext, MyService.class);
            // BIND_AUTO_CREATE creates MyService if it is not running. Any exception is printed,
            // and the boot check below still runs.
            mContext.bindService(i, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }




        // Actions other than BOOT_COMPLETED, compared ignoring case, only perform the bind above.
        if(intent.getAction() != null && context != null){
            if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                Log.d(TAG,"onReceive: BOOT_COMPLETED");

                    if (!isServiceRunning(TrackerService.class)){
                        initTripTokenRequest();
                    }

            }
        }

    }

    public void initTripTokenRequest() {
        CustomRequest customRequest = new CustomRequest(Request.Method.POST, "https://api.backend.example/api/android/v/1.0/gps_location/start_trip", getParams(), this,
                this, PARSER_TYPE.START_TRIP);
        MyApplication.getInstance().addToRequestQueue(customRequest, "Start_Trip");
    }

    /**
     * Sends only the token and employee id. The log line prints the key names, not the values.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", database.getApiToken());
        params.put("user_id", database.getEmpId());
        Log.e(TAG, " start_trip"+params.keySet());
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        Log.e(TAG, "onResponse: "+response);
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
     * Keeps mLUService and mBound in step: both are set when the service connects and cleared when
     * the connection to its process is lost.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyService.LocationBinder binder = (MyService.LocationBinder) service;
            mLUService = binder.getLocationUpdateService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mLUService = null;
            mBound = false;
        }
    };

}
