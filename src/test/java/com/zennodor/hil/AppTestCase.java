package com.zennodor.hil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.karumi.dexter.Dexter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: starts the backend replacement once per run, reloads its seed data before
 * each test, and drives screens the way a user and the app do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final TimeZone MACHINE_ZONE = TimeZone.getDefault();
    private static Process backend;
    private static BufferedReader backendOut;
    private static Writer backendIn;

    /** Starts backend.Backend in a process of its own, once per run, and waits until it listens. */
    @BeforeClass
    public static void startBackend() throws IOException {
        if (backend != null)
            return;
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dbackend.address=" + System.getProperty("backend.address", "127.0.0.1"), "backend.Backend")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        backendOut = new BufferedReader(new InputStreamReader(backend.getInputStream(), StandardCharsets.UTF_8));
        backendIn = new OutputStreamWriter(backend.getOutputStream(), StandardCharsets.UTF_8);
        awaitLine("Backend replacement listening");
    }

    /**
     * Reloads the backend's seed data, so that each test starts from it, and starts Dexter afresh as
     * a new process of the app would (it keeps an unanswered permission request in a static).
     */
    @Before
    public void resetBackend() throws IOException {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        backendIn.write("reset\n");
        backendIn.flush();
        awaitLine("reset");
    }

    /** Changes one field of a row of the backend's data (the value as JSON), as the server's admin would. */
    protected static void setServerData(String table, String id, String field, String json) throws IOException {
        backendIn.write("set " + table + " " + id + " " + field + " " + json + "\n");
        backendIn.flush();
        awaitLine("set");
    }

    private static void awaitLine(String start) throws IOException {
        for (String line = backendOut.readLine(); line != null; line = backendOut.readLine())
            if (line.startsWith(start))
                return;
        throw new IOException("The backend replacement ended: exit " + backend.exitValue());
    }

    /**
     * Sets the device's clock (its time zone) so that the local time is now hour:minute of the
     * same day as on the backend replacement, which keeps the machine's zone.
     */
    protected static void localTime(int hour, int minute) {
        Calendar now = Calendar.getInstance(MACHINE_ZONE);
        long sinceMidnight = ((now.get(Calendar.HOUR_OF_DAY) * 60L + now.get(Calendar.MINUTE)) * 60 + now.get(Calendar.SECOND)) * 1000;
        long offset = MACHINE_ZONE.getOffset(now.getTimeInMillis()) + (hour * 60L + minute) * 60000 - sinceMidnight;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    @After
    public void restoreClock() {
        TimeZone.setDefault(MACHINE_ZONE);
    }

    /** Runs the main looper (where Volley delivers replies) until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits until the activity starts another one, and brings that one up with the same Intent. */
    protected static <T extends Activity> T nextActivity(Activity from, Class<T> cls) {
        final Intent[] started = new Intent[1];
        waitUntil("start of " + cls.getSimpleName(), () -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
                started[0] = shadowOf(from).getNextStartedActivity();
            return started[0] != null;
        });
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** Signs in through the app's own login screen, and returns the MainActivity it opens. */
    protected static MainActivity loginAs(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return nextActivity(login, MainActivity.class);
    }

    /** Opens the drawer and taps its entry with this title, as a user does. */
    protected static void openDrawerEntry(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.drawerList);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        // a second before the tap, so that the drawer's gesture detector doesn't take it for a double tap
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.row_navDrawer_title);
            if (text != null && text.getText().toString().equals(title)) {
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("No drawer entry " + title + " in " + texts(list));
    }

    /**
     * Picks the employee in the open filter dialog and presses OK, again if the employee list came
     * once more and reset the choice (the role spinner may report its choice twice); OK closes the
     * dialog once an employee is chosen.
     */
    protected static void pickEmployee(Dialog filter, String name) {
        Spinner employees = filter.findViewById(R.id.dialog_selectDis);
        waitUntil("the employee " + name, () -> {
            for (int i = 0; i < employees.getCount(); i++)
                if (name.equals(String.valueOf(employees.getItemAtPosition(i)))) {
                    employees.setSelection(i);
                    shadowOf(Looper.getMainLooper()).idle();
                    filter.findViewById(R.id.dialog_filterBtn).performClick();
                    break;
                }
            return !filter.isShowing();
        });
    }

    /** The message of the app's latest status dialog (R.layout.dialog_custom), once one is shown. */
    protected static String dialogMessage() {
        waitUntil("a status dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_titleVal) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_titleVal)).getText().toString();
    }

    /** The text of the activity's TextView with this id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text the view shows, in layout order (for assertions on what a screen shows). */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    protected static void assertShows(View view, String text) {
        for (String shown : texts(view))
            if (shown.contains(text))
                return;
        assertEquals("screen showing " + text, text, texts(view).toString());
    }
}
