/*
 * Drives the day's trip: Trip Manage's map and start button, attendance, the daily alarms at 09:30
 * and 19:30, the trip start after a device boot, and the visit recorded when a location fix falls
 * in a customer's geofence. signIn builds MainActivity from LoginActivity's intent and keeps its
 * controller, which allowLocation needs to pause and resume the activity around the permission
 * screen. Helpers act as the system would: fireAlarm sends a scheduled alarm's PendingIntent,
 * moveTo feeds a GPS fix, trackerRunning sets what ActivityManager reports and boot sends
 * BOOT_COMPLETED. Results are checked on the device side (started services, broadcasts,
 * preferences, the queued URLs) and against the backend through server.
 */
package com.zennodor.hil;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.SupportMapFragment;
import com.karumi.dexter.DexterActivity;
import com.zennodor.hil.backgroundtask.RecordVisitBroadcastReceiver;
import com.zennodor.hil.backgroundtask.TrackerService;
import com.zennodor.hil.services.MyService;
import com.zennodor.hil.util.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The day's trip - Trip Manage, the daily alarms, the start after boot and the visits
 * recorded on entering a customer's geofence. Amit (associate, pipes) has distributor 1 and
 * retailer 1 with coordinates and distributor 2 and retailer 2 without.
 */
public class TripTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default zone as it stands when the test object is built; today formats dates in it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by signIn; allowLocation needs it to pause and resume the activity.
     */
    private ActivityController<MainActivity> main;
    /**
     * Synchronized so it can be appended to from the request queue's listener and read by the
     * test.
     */
    private final List<String> queued = Collections.synchronizedList(new ArrayList<>());

    /** Notes the address of every request the app sends. */
    @Before
    public void startApp() {
        // Notes each request's URL as it is queued, so a test can assert that no start_trip call
        // was made.
        MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                queued.add(request.getUrl());
        });
    }

    @After
    public void restoreDevice() {
        // Resets ActivityManager's running services to empty, so a tracker reported running by one
        // test is not seen by the next.
        trackerRunning(false);
    }


    /** Signs in as loginAs does, keeping MainActivity's controller (for its pause and resume). */
    private MainActivity signIn(String user) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret123");
        login.findViewById(R.id.btn_login).performClick();
        // LoginActivity starts MainActivity only after the server's reply, so the test waits for
        // that intent before building from it.
        waitUntil("MainActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        // Building from that intent gives MainActivity the extras LoginActivity put in it; setup
        // brings it up to resume.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        return main.get();
    }

    /** What the map of the Trip Manage screen shows. */
    private static String map(MainActivity activity) {
        Fragment trip = activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
        SupportMapFragment map = (SupportMapFragment) trip.getChildFragmentManager().findFragmentById(R.id.tripManageMap);
        // Empty while the map fragment or its view does not exist yet; otherwise the text of the
        // first child of the map's view, which the tests compare with marker and centre lines.
        return map == null || map.getView() == null ? "" : ((TextView) ((ViewGroup) map.getView()).getChildAt(0)).getText().toString();
    }

    /** Answers Dexter's location permission request with Allow; the screen resumes after it. */
    private void allowLocation(MainActivity activity) {
        // Pausing first matches the permission activity covering MainActivity; resuming afterwards
        // reruns Trip Manage's resume, which then finds the permission granted.
        main.pause();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Reuses the request code of Dexter's own last request so its callback matches that
        // request; the grant is recorded on the application before the callback runs.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        main.resume();
    }

    /** Sets the device's GPS location (a later fix comes at least 6 s after the one before). */
    private void moveTo(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // The fix carries the current elapsed time, so with the sleep below each fix of moveTo is
        // timestamped later than the one before.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
        // Idling delivers the fix to listeners on the main looper before the clock moves on.
        shadowOf(Looper.getMainLooper()).idle();
        SystemClock.sleep(6000);
    }

    /** The backend's reply to a call as the app makes it for the user with this token: what the server holds. */
    private static JSONObject server(String token, String method, String path, String params) throws Exception {
        // The token comes first and params is appended as is, so params must start with "&":
        // "&user_id=6&trip_token=T" becomes api_token=TOKEN&user_id=6&trip_token=T.
        params = "api_token=" + token + params;
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/api/android/v/1.0" + path
                + (method.equals("GET") ? "?" + params : "")).openConnection();
        c.setRequestMethod(method);
        if (method.equals("POST")) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(params.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter returns the whole reply as one token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Sends the broadcast of the daily alarm set for hour:minute, as AlarmManager does when it is due. */
    private void fireAlarm(int hour, int minute) throws Exception {
        // Compares hour and minute in the default time zone, which Calendar.getInstance uses, and
        // requires a one-day repeat interval, so one-off alarms at the same time are skipped; only
        // the first match is sent.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            if (at.get(Calendar.HOUR_OF_DAY) == hour && at.get(Calendar.MINUTE) == minute && alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY) {
                // Sending the alarm's PendingIntent delivers its broadcast; idling then runs the
                // receiver.
                alarm.operation.send();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no daily alarm is set for that time.
        throw new AssertionError("no daily alarm at " + hour + ":" + minute);
    }

    /** Waits for the app to start TrackerService with the customers' geofences, and returns that Intent. */
    private Intent trackerStart() {
        // A one-element array lets the lambda store the match, because lambdas can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        waitUntil("TrackerService with geofences", () -> {
            // getNextStartedService removes each intent it returns, so starts without
            // geo_fence_locations are used up and skipped across polls until one carries them.
            for (Intent i = shadowOf(app).getNextStartedService(); i != null && found[0] == null; i = shadowOf(app).getNextStartedService())
                if (i.hasExtra("geo_fence_locations"))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** What ActivityManager reports of the tracker, as Android does while it runs or after it stopped. */
    private void trackerRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, TrackerService.class);
        // A one-element list reports TrackerService as running; an empty one reports nothing
        // running.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** The device's start: BOOT_COMPLETED to the receivers that listen for it; binding MyService gives its binder. */
    private void boot() {
        // Registers the binder of a freshly created MyService for that component, so the app's
        // bindService receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
                Robolectric.buildService(MyService.class).create().get().onBind(new Intent(app, MyService.class)));
        // Idling runs the receivers of the boot broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The classes of the services the app started or bound. */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // getAllStartedServices leaves the intents in place, unlike getNextStartedService.
        for (Intent i : shadowOf(app).getAllStartedServices())
            names.add(i.getComponent().getClassName());
        return names;
    }

    /** The message of the app's status dialog, once one shows (not the "Loading" one). */
    private static String statusMessage() {
        // Only a dialog holding dialog_titleVal counts; unlike SessionTest's statusDialog, this
        // wait does not require the dialog to be showing.
        waitUntil("the status dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_titleVal) != null);
        return dialogMessage();
    }

    /** The server's last visit date of distributor 5 (Mahalaxmi Hardware, Rahul's), as its details screen shows it. */
    private static String lastVisit() {
        try {
            // The last visit date is read from the distributor's pipes section; checked exceptions
            // from server are wrapped in an unchecked IllegalStateException.
            return server("tok-rahul", "GET", "/distributors/5", "").getJSONObject("data").getJSONObject("pipes").getString("last_visit_date");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's date today, as the app shows dates. */
    private String today() {
        // Same day-month-year pattern the app shows, in the zone captured at construction.
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy");
        day.setTimeZone(zone);
        return day.format(new Date());
    }

    private String tripId() {
        // Trip id kept in the app's preferences; it is empty once a trip has ended.
        return new AppPreferences(app).getTripId();
    }

    @Test
    public void tripManageStartsTheTripMarksAttendanceAndFollowsTheUser() throws Exception {
        // No location permission is granted yet, so the first tap of Start reports the missing
        // trip token instead of starting a trip.
        localTime(11, 0);
        MainActivity activity = signIn("amit@hil.example");
        waitUntil("the customers on the map", () -> map(activity).contains("Markers: 2"));
        // Only the two customers with coordinates get markers.
        assertTrue(map(activity), map(activity).contains("Shree Ganesh Pipes - 18.5234, 73.8587\nPatil Sanitary Stores - 18.5804, 73.8967"));
        Button start = activity.findViewById(R.id.TM_startBtn);
        start.performClick();
        assertEquals("Trip token is empty", ShadowToast.getTextOfLatestToast());

        allowLocation(activity);
        // Once the permission is granted and the screen resumes, the trip starts and the button
        // turns into Mark Attendance.
        assertEquals("Trip Started!", statusMessage());
        assertEquals("Mark Attendance", start.getText().toString());
        Intent tracker = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), tracker.getComponent().getClassName());
        // Each geofence entry is id@@type@@name@@category@@lat@@lng; customers without coordinates
        // are still sent, with null in both places.
        assertEquals(Arrays.asList("1@@distributor@@Shree Ganesh Pipes@@pipes@@18.5234@@73.8587", "2@@distributor@@Om Sai Traders@@pipes@@null@@null",
                "1@@retailer@@Patil Sanitary Stores@@pipes@@18.5804@@73.8967", "2@@retailer@@New India Hardware@@pipes@@null@@null"),
                tracker.getStringArrayListExtra("geo_fence_locations"));

        // The second tap marks attendance; the button hides once the reply arrives.
        start.performClick();
        waitUntil("the attendance", () -> start.getVisibility() == View.GONE);
        assertEquals("Your trip has been Recorded", ShadowToast.getTextOfLatestToast());
        // Repeating the call directly on the server returns already-marked, which shows the mark
        // was stored for this trip id.
        assertEquals("Your attendance is already marked.", server("tok-amit", "POST", "/gps_location/mark/attendance", "&user_id=6&trip_token=" + tripId())
                .getJSONObject("error").getJSONArray("messages").getString(0));

        // After a fix the map centres on it at zoom 10 and adds a third marker for the user's
        // position.
        moveTo(18.52, 73.85);
        assertTrue(map(activity), map(activity).startsWith("Map centre: 18.52, 73.85 (zoom 10.0)\nMarkers: 3"));
        assertTrue(map(activity), map(activity).endsWith("You are here - 18.52, 73.85"));
    }

    /** The trip starts by itself only strictly between 09:30 and 19:30. */
    @Test
    public void tripManageStartsNoTripOutsideWorkingHours() {
        // 19:30 is the boundary and is excluded, so neither the button nor a start_trip request
        // appears, even with the permission granted.
        localTime(19, 30);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = signIn("amit@hil.example");
        waitUntil("the customers on the map", () -> map(activity).contains("Markers: 2"));
        assertEquals(View.GONE, activity.findViewById(R.id.TM_startBtn).getVisibility());
        assertFalse(queued.toString(), queued.toString().contains("start_trip"));
    }

    @Test
    public void dailyAlarmsStartAndEndTheTrip() throws Exception {
        // 08:00 is before working hours, so signing in starts no trip and the 09:30 alarm is what
        // starts it.
        localTime(8, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = signIn("amit@hil.example");
        fireAlarm(9, 30);
        Intent tracker = trackerStart();
        // All four customers become geofences.
        assertEquals(4, tracker.getStringArrayListExtra("geo_fence_locations").size());
        String token = tripId();
        assertTrue(token.length() > 0);

        // While ActivityManager reports no tracker, the 19:30 alarm stops nothing.
        fireAlarm(19, 30);
        assertNull("no tracker to stop", shadowOf(app).getNextStoppedService());
        // Creates and starts the tracker with the intent from the 09:30 alarm and reports it
        // running, so the next 19:30 alarm stops it and the stored trip id is cleared.
        Robolectric.buildService(TrackerService.class, tracker).create().startCommand(0, 1);
        trackerRunning(true);
        fireAlarm(19, 30);
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitUntil("the trip's end", () -> tripId().isEmpty());

        // Clearing lets the null check below see only starts made after this point.
        shadowOf(app).clearStartedServices();
        // At 12:00, within working hours, Trip Manage reports today's trip as recorded instead of
        // starting a new one, and the trip id stays empty.
        localTime(12, 0);
        openDrawerEntry(activity, "Trip Manage");
        assertEquals("Your trip for today has already been Recorded.", statusMessage());
        assertEquals("an ended trip is not kept", "", tripId());
        assertNull("tracker not restarted", shadowOf(app).getNextStartedService());
    }

    /** A launch after the alarms' times sets them for the next day, so that they do not go off at once. */
    @Test
    public void alarmsSetAfterTheirTimeAreDueTheNextDay() {
        // 20:00 is after both 09:30 and 19:30, so each alarm must fall on the next day, later than
        // now.
        localTime(20, 0);
        signIn("amit@hil.example");
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    }

    /** MainActivity sets the daily alarms for every role but coo. */
    @Test
    public void theCooGetsNoDailyAlarms() {
        signIn("vikram@hil.example");
        // No alarm of any kind is scheduled for this user.
        assertEquals(0, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void bootStartsTheTripAndBindsMyService() {
        // 08:00 keeps sign-in from starting a trip, so the trip found later was not started at
        // sign-in.
        localTime(8, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = signIn("amit@hil.example");
        boot();
        // The boot binds exactly one service connection and starts MyService.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(startedServices().contains(MyService.class.getName()));
        // Cleared so the TrackerService check below sees only starts made after the boot.
        shadowOf(app).clearStartedServices();

        localTime(11, 0);
        openDrawerEntry(activity, "Trip Manage");
        // Opening Trip Manage in working hours finds a trip already started, keeps its id and
        // starts the tracker.
        assertEquals("Your trip for today has already started.", statusMessage());
        assertTrue(tripId().length() > 0);
        assertTrue(startedServices().contains(TrackerService.class.getName()));

        Button attendance = activity.findViewById(R.id.TM_startBtn);
        assertEquals("Mark Attendance", attendance.getText().toString());
        // Attendance has not been marked yet for that trip.
        attendance.performClick();
        waitUntil("the attendance", () -> attendance.getVisibility() == View.GONE);
        assertEquals("Your trip has been Recorded", ShadowToast.getTextOfLatestToast());
    }

    /** After a boot a trip is started only when TrackerService is not running. */
    @Test
    public void bootWhileTheTrackerRunsStartsNoTrip() {
        localTime(8, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("amit@hil.example");
        // Reports the tracker running before the boot, so the boot sends no start_trip request.
        trackerRunning(true);
        boot();
        assertFalse(queued.toString(), queued.toString().contains("start_trip"));
    }

    /** TrackerService (started by the 09:30 alarm) tells RecordVisitBroadcastReceiver once, within 100 m. */
    @Test
    public void enteringACustomersGeofenceRecordsTheVisit() throws Exception {
        localTime(8, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("rahul@hil.example");
        // Before the trip, the server's last visit date for distributor 5 is not today.
        assertNotEquals(today(), lastVisit());
        fireAlarm(9, 30);
        // Runs the tracker with the geofence intent from the 09:30 alarm, so it receives the fixes
        // below.
        Robolectric.buildService(TrackerService.class, trackerStart()).create().startCommand(0, 1);
        // Cleared so that only broadcasts caused by the fixes below count.
        shadowOf(app).clearBroadcastIntents();
        // 0.01 degree of latitude, about 1.1 km, north of the last fix below; no broadcast follows
        // it.
        moveTo(18.5454, 73.8667);
        assertEquals("1 km away", 0, shadowOf(app).getBroadcastIntents().size());
        // These two fixes are 0.0002 degrees apart in each direction, roughly 30 m; together they
        // lead to just one broadcast.
        moveTo(18.5356, 73.8669);
        moveTo(18.5354, 73.8667);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("one visit per customer and trip", 1, sent.size());
        // The broadcast names the receiver class and carries the customer's name in custName.
        assertEquals(RecordVisitBroadcastReceiver.class.getName(), sent.get(0).getComponent().getClassName());
        assertEquals("Mahalaxmi Hardware", sent.get(0).getStringExtra("custName"));

        // The receiver's call reaches the server, whose last visit date then equals today's date
        // in the app's format.
        waitUntil("the visit on the server", () -> today().equals(lastVisit()));
    }
}
