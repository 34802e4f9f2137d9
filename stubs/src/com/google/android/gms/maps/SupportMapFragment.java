/*
 * Stand-in for the Google Maps SupportMapFragment, because Maps is a renderer and the served
 * versions that fit the Support Library are not to be had (17.0.0 needs androidx). A plain support
 * Fragment whose view is a FrameLayout with a TextView listing the map's camera and markers; no
 * map is drawn. Written from TripManageFragment (newInstance, getMapAsync).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment holding one GoogleMap. getMapAsync hands the map over on the main thread once the
 * fragment's view exists.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /**
     * The callback gets the map in a later main-thread message once this fragment's view exists
     * (at once if it already does when that message runs).
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        mPendingCallbacks.add(callback);
        if (getView() != null) {
            postPendingCallbacks();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        TextView text = new TextView(inflater.getContext());
        int pad = (int) (8 * inflater.getContext().getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        frame.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mMap.setTextView(text);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        postPendingCallbacks();
    }

    @Override
    public void onDestroyView() {
        mMap.setTextView(null);
        super.onDestroyView();
    }

    private void postPendingCallbacks() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Callbacks that found no view wait for the next onViewCreated.
                if (getView() == null) {
                    return;
                }
                List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
                mPendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }
}
