/*
 * Covers where the app goes on start (sign-in, forced update, server down, no network), the
 * sign-in checks, the password reset through an OTP, the daily rank fetch, signing out and closing
 * the app. The static sent list and inFlight counter are filled by a listener on the app's shared
 * Volley queue; follow resets them and registers that listener, and RoleMenuTest reuses them
 * through the same helpers. open taps a drawer entry and then calls settle, which waits on
 * inFlight and on any dialog. answer reads and dismisses the status dialog, so a test can assert a
 * message and carry on. server queries the backend directly so the app's figures can be compared
 * with what the backend holds.
 */
package com.zennodor.hil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starting the app, signing in, resetting a forgotten password, the rank, signing out and
 * closing the app.
 */
public class SessionTest extends AppTestCase {

    /**
     * URLs of every request queued since the last follow, in queue order; tests count or search
     * them.
     */
    static final List<String> sent = new ArrayList<>();
    /**
     * Number of queued requests that have not finished yet; zero means every reply has been
     * handled.
     */
    static final AtomicInteger inFlight = new AtomicInteger();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Follows the requests sent through the app's shared Volley queue. */
    @Before
    public void followRequests() {
        follow();
    }

    static void follow() {
        // Both fields are static, so they are cleared before the listener is added to keep counts
        // from an earlier test out of this one.
        sent.clear();
        inFlight.set(0);
        MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            // Only REQUEST_QUEUED and REQUEST_FINISHED change the fields; other request events
            // leave them as they are.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                sent.add(request.getUrl());
                inFlight.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                inFlight.decrementAndGet();
        });
    }

    /** What the server answers to a GET (for values it computes from its seed). */
    static JSONObject server(String url) throws Exception {
        // Reads the reply with a plain GET outside the app's queue, so the call shows up in
        // neither sent nor inFlight.
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the Scanner return the whole body as one token; an empty body
            // makes next throw NoSuchElementException.
            return new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
    }

    /** Taps a drawer entry after a user's pause, and waits until the screen's replies arrived. */
    static void open(MainActivity main, String entry) {
        SystemClock.sleep(500);
        openDrawerEntry(main, entry);
        settle(entry);
    }

    /** Waits, as a user does, until the screen's requests are answered and its loading dialog is gone. */
    static void settle(String screen) {
        // Both conditions are needed: replies can arrive while the loading dialog is still up, and
        // a finished screen may have shown no dialog at all, hence the null check.
        waitUntil("the replies to " + screen, () -> inFlight.get() == 0
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** The app's latest status dialog (R.layout.dialog_custom), once one is shown. */
    static Dialog statusDialog() {
        // Requiring dialog_titleVal tells the status dialog apart from other dialogs, such as the
        // loading one.
        waitUntil("a status dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_titleVal) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Reads the app's status dialog and taps its OK, as the user does. */
    static String answer() {
        Dialog dialog = statusDialog();
        String message = ((TextView) dialog.findViewById(R.id.dialog_titleVal)).getText().toString();
        // Tapping OK closes the dialog, so a later settle or statusDialog does not find it still
        // showing.
        dialog.findViewById(R.id.dialog_okBtn).performClick();
        return message;
    }

    /** Starts the app at its launcher activity, and brings up the screen it opens. */
    static <T extends Activity> T start(Class<T> expected) {
        // setup takes SplashActivity through create, start and resume, where it decides what to
        // open; nextActivity follows that to the expected class.
        return nextActivity(Robolectric.buildActivity(SplashActivity.class).setup().get(), expected);
    }

    static String rank(MainActivity main) {
        return ((TextView) main.findViewById(R.id.header_rank)).getText().toString();
    }

    /**
     * Returns the same activity so a call can be passed straight to nextActivity, as the reset
     * test does.
     */
    private static LoginActivity signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void startWithoutTokenOpensLogin() {
        assertShows(start(LoginActivity.class).getWindow().getDecorView(), "Sign In");
    }

    @Test
    public void startOfAnOutdatedAppOrADownServerOpensItsScreen() throws IOException {
        // With the minimum version at 1.9.0 the splash opens ForceUpdateActivity; the stored value
        // is JSON text, hence the quoted string.
        setServerData("settings", "1", "min_app_version", "\"1.9.0\"");
        ForceUpdateActivity update = start(ForceUpdateActivity.class);
        update.findViewById(R.id.forceUpdate_closeBtn).performClick();
        assertTrue(update.isFinishing());

        // With the minimum lowered to 1.8.4 the version check passes, so only the maintenance flag
        // set next sends the start to ServerDownActivity.
        setServerData("settings", "1", "min_app_version", "\"1.8.4\"");
        setServerData("settings", "1", "maintenance", "true");
        ServerDownActivity down = start(ServerDownActivity.class);
        down.findViewById(R.id.serverDown_closeBtn).performClick();
        assertTrue(down.isFinishing());
    }

    @Test
    public void startWithoutNetworkShowsTheDialogAndEnds() {
        // A null active network is how ConnectivityManager reports that there is no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(app.getString(R.string.no_network_connection), answer());
        assertTrue(splash.isFinishing());
        // No next activity and no queued request: the splash ends without contacting the server.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void signInChecksItsFieldsAndShowsTheServersRefusal() throws IOException {
        // With an empty username the field shows an error and no next screen opens.
        LoginActivity login = signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "", "secret123");
        assertEquals("Please enter Email/Mobile", ((EditText) login.findViewById(R.id.et_username)).getError().toString());
        signIn(login, "kiran@hil.example", "");
        assertEquals("Please enter password", ((EditText) login.findViewById(R.id.et_password)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A wrong password reaches the server; its refusal appears in the status dialog and the
        // username field is emptied.
        signIn(login, "kiran@hil.example", "nope");
        assertEquals("These credentials do not match our records.", answer());
        assertEquals("", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Changes the stored role of users row 1 to trainee; the sign-in after it is refused with
        // Invalid Login! instead of the server's credentials message.
        setServerData("users", "1", "role", "\"trainee\"");
        signIn(login, "vikram@hil.example", "secret123");
        assertEquals("Invalid Login!", answer());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordIsResetThroughTheOtp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.Login_forgotPassBtn).performClick();
        VerifyMobileActivity verify = nextActivity(login, VerifyMobileActivity.class);
        EditText mobile = verify.findViewById(R.id.verify_mobileNumVal);
        // Nine digits fail the local check; the ten-digit number that follows passes it but is
        // unknown to the server, which then empties the field.
        mobile.setText("980000000");
        verify.findViewById(R.id.verify_btn_submit).performClick();
        assertEquals("Please enter a Valid Phone Number!", mobile.getError().toString());
        mobile.setText("9899999999");
        verify.findViewById(R.id.verify_btn_submit).performClick();
        assertEquals("We can't find a user with that mobile number.", answer());
        assertEquals("", mobile.getText().toString());

        mobile.setText("9800000009");
        verify.findViewById(R.id.verify_btn_submit).performClick();
        OTPActivity otp = nextActivity(verify, OTPActivity.class);
        // The OTP reaches OTPActivity as the OtpVal extra and must be exactly four digits.
        String code = otp.getIntent().getStringExtra("OtpVal");
        assertTrue(code, code.matches("\\d{4}"));
        EditText otpField = otp.findViewById(R.id.otp_otpVal);
        // Picks a code that surely differs from the real one: 1111 when the real code is 0000,
        // otherwise 0000.
        otpField.setText(code.equals("0000") ? "1111" : "0000");
        otp.findViewById(R.id.otp_btn_submit).performClick();
        assertEquals("Invalid OTP!", otpField.getError().toString());
        otpField.setText(code);
        otp.findViewById(R.id.otp_btn_submit).performClick();

        PasswordChangeActivity change = nextActivity(otp, PasswordChangeActivity.class);
        EditText first = change.findViewById(R.id.PC_newPasswordVal), second = change.findViewById(R.id.PC_RePasswordVal);
        first.setText("fresh-pass");
        // Differs from the first field by one letter, which is enough for the mismatch error.
        second.setText("fresh-pads");
        change.findViewById(R.id.PC_btn_submit).performClick();
        assertEquals("Password does not Match!", first.getError().toString());
        second.setText("fresh-pass");
        change.findViewById(R.id.PC_btn_submit).performClick();
        assertEquals("Password Successfully Changed!", answer());

        LoginActivity again = nextActivity(change, LoginActivity.class);
        // The old password is refused after the reset; the new one then works with the mobile
        // number as the username.
        signIn(again, "kiran@hil.example", "secret123");
        assertEquals("These credentials do not match our records.", answer());
        MainActivity main = nextActivity(signIn(again, "9800000009", "fresh-pass"), MainActivity.class);
        assertEquals("Kiran Jadhav", ((TextView) main.findViewById(R.id.header_username)).getText().toString());
    }

    @Test
    public void rankIsFetchedOnANewDayAtMostOnceAndShownInTheDrawer() throws Exception {
        // At the same instant the local date at GMT+12 is one day later than at GMT-12, since the
        // zones are 24 hours apart, so switching zones makes the app see a new day without moving
        // the clock.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
        MainActivity main = loginAs("amit@hil.example", "secret123");
        assertEquals("", rank(main));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
        // This start, on the new day, fetches the rank; waitUntil lets its reply arrive before the
        // next start.
        start(MainActivity.class);
        waitUntil("the rank", () -> inFlight.get() == 0);
        // A second start on the same local day must not fetch again, so sent holds exactly one
        // my-rank URL.
        main = start(MainActivity.class);
        long fetched = sent.stream().filter(url -> url.contains("/my-rank")).count();
        assertEquals(1, fetched);
        // The drawer must show the rank the server returns for this user's token.
        String rank = server("https://sales.example/api/android/v/1.0/my-rank?api_token=tok-amit").getJSONObject("data").getString("rank");
        assertEquals(rank, rank(main));
    }

    @Test
    public void signOutReturnsToLoginAndEndsTheSession() {
        MainActivity main = loginAs("vikram@hil.example", "secret123");
        // open taps Logout through the drawer like any other entry; nextActivity then requires
        // LoginActivity.
        open(main, "Logout");
        nextActivity(main, LoginActivity.class);
        // A fresh start that reaches the sign-in screen shows that the session ended, not only
        // that the screen changed.
        assertShows(start(LoginActivity.class).getWindow().getDecorView(), "Sign In");
    }

    @Test
    public void signOutEndsTheRunningTripOnTheServer() throws Exception {
        // 11:00 local time is within working hours; granting the permission up front keeps a
        // permission screen from interrupting the trip start.
        localTime(11, 0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Trip Manage starts the day's trip when it resumes in working hours with the location allowed.
        MainActivity main = loginAs("amit@hil.example", "secret123");
        assertEquals("Trip Started!", answer());

        openDrawerEntry(main, "Logout");
        String ended = answer();
        // The end message carries the end time as hh:mm:ss.
        assertTrue(ended, ended.matches("Your trip has ended at \\d\\d:\\d\\d:\\d\\d\\."));
        nextActivity(main, LoginActivity.class);

        // Signing in again on the same day starts no second trip; the server reports today's trip
        // as recorded.
        MainActivity again = loginAs("amit@hil.example", "secret123");
        assertEquals("Your trip for today has already been Recorded.", answer());
        openDrawerEntry(again, "Logout");
        nextActivity(again, LoginActivity.class);
    }

    @Test
    public void backAsksAndClosesTheAppAndTheNextStartKeepsTheMenu() {
        MainActivity main = loginAs("rahul@hil.example", "secret123");
        main.onBackPressed();
        // Back shows an AlertDialog asking whether to close the app.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to close the app", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work queued by the positive button runs before the process
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // After the kill the next start opens MainActivity directly, with Trip Manage first and
        // the same drawer, since the session is kept.
        MainActivity next = start(MainActivity.class);
        assertEquals("Trip Manage", RoleMenuTest.title(next));
        assertEquals(RoleMenuTest.menu("rahul"), RoleMenuTest.drawer(next));
    }
}
