package com.zennodor.hil.interfaces;

/**
 * Defines an interface callback to be invoked
 * on BroadCast receiver.
 *
 */

public interface AlarmBroadcastListener {

    /**
     * This callback is invoked when Broadcast Receiver
     * receivers a trip status event.
     *
     * @param isTripStarted-is trip started or stoped
     */

    void onTripStarted(boolean isTripStarted);
}
