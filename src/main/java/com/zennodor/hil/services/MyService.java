package com.zennodor.hil.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A bound service. Binding it hands out a LocationBinder that gives the service itself.
 */
public class MyService extends Service {

    private final IBinder mBinder = new LocationBinder();

    public class LocationBinder extends Binder {
        public MyService getLocationUpdateService() {
            return MyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
