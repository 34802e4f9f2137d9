/*
 * Exercises the retailer screens end to end under Robolectric. Each test logs in through
 * retailers() and waits on a count text before reading rows, then drives filters, dialogs, the
 * add/edit form and the details screen. The class-level Config swaps in a spinner shadow that
 * passes setSelection to the framework. A Before hook counts queued minus finished requests on the
 * app's queue into pending, and settle() waits for that count to reach zero. The form tests call
 * select then settle in turn, because each choice sends a request whose reply fills the next
 * spinner. The row helpers lay each list out tall and read one view id per row.
 */
package com.zennodor.hil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.karumi.dexter.Dexter;
import com.zennodor.hil.util.AppPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The retailer lists (Existing, Pipeline), their filters, adding and editing a prospect,
 * the details and the marked location.
 */
@Config(shadows = RetailersTest.SpinnerAsOnADevice.class)
public class RetailersTest extends AppTestCase {

    /**
     * Robolectric's spinner tells its listener of setSelection(int) at once, even for the item
     * already selected; a device tells it on the next layout, and only of a change. The edit form
     * selects its state after every reply, so it is run here as on a device.
     */
    @Implements(AbsSpinner.class)
    public static class SpinnerAsOnADevice extends ShadowAbsSpinner {
        /**
         * The real spinner this shadow stands for, needed to call its own setSelection.
         */
        @RealObject
        private AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            // Calls AbsSpinner's real method through the reflector and bypasses this shadow, so
            // the framework decides when the listener hears of the selection.
            reflector(Selection.class, spinner).setSelection(position);
        }

        /**
         * A reflector interface bound to AbsSpinner, whose methods reach the real implementation.
         */
        @ForType(AbsSpinner.class)
        interface Selection {
            /**
             * Direct sends the call to the real method instead of back into this shadow, which
             * would otherwise recurse.
             */
            @Direct
            void setSelection(int position);
        }
    }

    /**
     * Prefix of the existing-list count text; tests append the count they expect, so EXISTING + 4
     * is this prefix followed by "4".
     */
    private static final String EXISTING = "Total Retailers Count : ";
    /**
     * Prefix of the pipeline count text, used the same way.
     */
    private static final String PIPELINE = "Total Retailers Pipeline Count : ";

    @Test
    public void existingRetailersOfTheTeamSortedFilteredOpenedAndDialled() {
        MainActivity main = retailers("meera");
        // The count text is the sign that the reply has filled the list, so rows are read only
        // after it matches.
        waitText(main, R.id.retList_totalCountText, EXISTING + 4);
        RecyclerView list = main.findViewById(R.id.viewRetailer_list);
        assertEquals(Arrays.asList("Balaji Hardware", "Bhavani Tiles and Sanitary", "Patil Sanitary Stores", "Sai Plumbing Centre"),
                column(list, R.id.row_VR_name));
        assertEquals(Arrays.asList("210", "150", "120", "60"), column(list, R.id.row_VR_checkins));

        ((TextView) main.findViewById(R.id.Retailer_filterNames)).setText("SAN");
        list = main.findViewById(R.id.viewRetailer_list);
        assertEquals(Arrays.asList("Bhavani Tiles and Sanitary", "Patil Sanitary Stores"), column(list, R.id.row_VR_name));
        // Row 1 of the filtered list, to prove the call button uses the filtered row's number and
        // not the full list's second row.
        list.getChildAt(1).findViewById(R.id.row_VR_callBtn).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9600000001", dial.getDataString());

        list.getChildAt(1).performClick();
        ViewRetailerDetailsActivity details = nextActivity(main, ViewRetailerDetailsActivity.class);
        assertEquals("1", details.getIntent().getStringExtra("_id"));
        Map<String, String> shown = waitDetails(details);
        assertEquals("Mahesh Patil", shown.get("Proprietor"));
        assertEquals("Pune", shown.get("City"));
        assertEquals("Gold", shown.get("Slab"));
        // The details of an existing retailer hide the edit button, unlike the pipeline details
        // checked in the next test.
        assertEquals(View.GONE, details.findViewById(R.id.VRD_editBtn).getVisibility());
    }

    @Test
    public void pipelineOfBothCategoriesWithTheStatusFilterOpensDetails() {
        MainActivity main = retailers("meera");
        // The category dialog is opened from the toolbar dropdown. Ticking putty and submitting
        // brings the pipeline count to 3 across both categories.
        main.findViewById(R.id.main_dropdown_btn).performClick();
        Dialog categories = ShadowDialog.getLatestDialog();
        ((CheckBox) categories.findViewById(R.id.dialog_category_putty_checkbox)).setChecked(true);
        categories.findViewById(R.id.dialog_category_submitBtn).performClick();
        waitText(main, R.id.retPipeline_totalCountText, PIPELINE + 3);
        RecyclerView list = main.findViewById(R.id.retPipeline_list);
        assertEquals(Arrays.asList("Krishna Traders", "New India Hardware", "Shubham Paints"), column(list, R.id.row_RP_name));
        assertEquals(Arrays.asList("Identified", "Identified", "Dropped"), column(list, R.id.row_RP_status));

        // Position 2 of the status spinner leaves one row, and that row's details show it as
        // Dropped.
        select(main.findViewById(R.id.retPipeline_filterNames), 2);
        waitText(main, R.id.retPipeline_totalCountText, PIPELINE + 1);
        list = main.findViewById(R.id.retPipeline_list);
        assertEquals(Arrays.asList("Shubham Paints"), column(list, R.id.row_RP_name));
        list.getChildAt(0).performClick();
        ViewRetailerDetailsActivity details = nextActivity(main, ViewRetailerDetailsActivity.class);
        // Pipeline rows pass the name of the list they came from as parentName.
        assertEquals("retPipeline", details.getIntent().getStringExtra("parentName"));
        assertEquals("Dropped", waitDetails(details).get("Status"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.VRD_editBtn).getVisibility());
    }

    @Test
    public void salesHeadNarrowsTheListToAnEmployeesTeam() {
        MainActivity main = retailers("anita");
        waitText(main, R.id.retList_totalCountText, EXISTING + 6);
        assertEquals(View.GONE, main.findViewById(R.id.retPipeline_pipelineBtn).getVisibility());
        main.findViewById(R.id.Retailers_filterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        select(filter.findViewById(R.id.dialog_roleSelect), 3);
        Spinner employees = filter.findViewById(R.id.dialog_selectDis);
        // The employee spinner is filled by a reply after the role is chosen, so its count is
        // polled until it holds four entries.
        waitUntil("the ASMs", () -> employees.getCount() == 4);
        assertEquals("Meera Kulkarni", employees.getItemAtPosition(2));
        pickEmployee(filter, "Meera Kulkarni");
        waitText(main, R.id.retList_totalCountText, EXISTING + 4);
        assertEquals("ASM", ((TextView) main.findViewById(R.id.Ret_roleText)).getText().toString());
        assertEquals("Meera Kulkarni", ((TextView) main.findViewById(R.id.Ret_roleVal)).getText().toString());
        assertEquals(Arrays.asList("Balaji Hardware", "Bhavani Tiles and Sanitary", "Patil Sanitary Stores", "Sai Plumbing Centre"),
                column(main.findViewById(R.id.viewRetailer_list), R.id.row_VR_name));
    }

    @Test
    public void associateKeepsTheChosenCitiesAndDates() {
        MainActivity main = retailers("rahul");
        waitText(main, R.id.retList_totalCountText, EXISTING + 1);
        main.findViewById(R.id.Retailers_filterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        AppPreferences prefs = new AppPreferences(main);
        View done = filter.findViewById(R.id.dialog_statefilterBtn);
        // The state id preference and the visible done button both follow the states reply, so the
        // test waits for both before picking cities.
        waitUntil("the cities", () -> prefs.getStateId().equals("1") && done.getVisibility() == View.VISIBLE);
        assertEquals("Maharashtra", ((Spinner) filter.findViewById(R.id.dialog_stateSelect)).getSelectedItem());
        filter.findViewById(R.id.dialog_selectCity).performClick();
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the first two items of the city multi-choice list; dismissing then closes the list
        // without choosing more.
        shadowOf(cities).clickOnItem(0);
        shadowOf(cities).clickOnItem(1);
        cities.dismiss();
        // Picks nine and two days before today, which the preferences must then hold exactly as
        // day() formats them.
        pickDate(filter.findViewById(R.id.dialog_fromDate), -9);
        pickDate(filter.findViewById(R.id.dialog_toDate), -2);
        done.performClick();
        waitText(main, R.id.retList_totalCountText, EXISTING + 1);
        assertEquals("{\"cityIds_Val\":[\"2\",\"3\"]}", prefs.getCityId());
        assertEquals("{\"cityNames_Val\":[\"Mumbai\",\"Nagpur\"]}", prefs.getCityNames());
        assertEquals(day(-9), prefs.getFromDate());
        assertEquals(day(-2), prefs.getToDate());
    }

    @Test
    public void addedProspectOfBothCategoriesIsStoredAndShowsInThePipeline() {
        MainActivity main = retailers("meera");
        waitText(main, R.id.retPipeline_totalCountText, PIPELINE + 1);
        main.findViewById(R.id.retPipeline_pipelineBtn).performClick();
        AddPrspRetailerActivity add = nextActivity(main, AddPrspRetailerActivity.class);
        Spinner state = add.findViewById(R.id.APR_stateSpinner), city = add.findViewById(R.id.APR_citySpinner);
        // The state spinner's items come from a reply, so every request must finish before they
        // are read.
        settle();
        assertEquals("Maharashtra", state.getItemAtPosition(3));
        select(state, 3);
        // Choosing a state sends the cities request; settle waits for it before the city items are
        // read.
        settle();
        assertEquals(Arrays.asList("Select City", "Mumbai", "Nagpur", "Pune"), items(city));
        select(city, 3);
        add.findViewById(R.id.APR_checkbox_pipes).performClick();
        add.findViewById(R.id.APR_checkbox_putty).performClick();
        // Ticking each category box requests that category's distributor list, and both must
        // finish before the two spinners are read.
        settle();
        Spinner pipes = add.findViewById(R.id.APR_pipes_areaSpinner), putty = add.findViewById(R.id.APR_putty_areaSpinner);
        assertEquals(Arrays.asList("Select", "Shree Ganesh Pipes", "Mahalaxmi Hardware", "Skyline Builders", "Jai Bhavani Agencies"), items(pipes));
        assertEquals(Arrays.asList("Select", "Kalyan Paints and Putty", "Mahalaxmi Hardware", "Vighnaharta Enterprises"), items(putty));
        select(pipes, 3);
        select(putty, 3);
        type(add, R.id.APR_retName, "Ganesh Sanitary Mart");
        type(add, R.id.APR_propName, "Ravi Deshpande");
        // Six digits are rejected on the form itself and reported as this field's error.
        type(add, R.id.APR_pri_mobileNum, "961234");
        type(add, R.id.APR_addressVal, "Shop 4, FC Road");
        type(add, R.id.APR_pipes_PF_month, "3");
        type(add, R.id.APR_putty_PF_month, "2");
        pickDate(add.findViewById(R.id.APR_dob), -12000);
        pickDate(add.findViewById(R.id.APR_anniversaryDate), -4000);
        List<String> sent = new ArrayList<>();
        // Registered only now, so sent holds the URLs queued from the save attempts onward.
        MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                sent.add(request.getUrl());
        });
        add.findViewById(R.id.APR_saveBtn).performClick();
        assertEquals("Please enter a Valid Primary Mobile Number", ((EditText) add.findViewById(R.id.APR_pri_mobileNum)).getError().toString());

        // A well-formed number that the server already holds, so the rejection comes back in the
        // status dialog.
        type(add, R.id.APR_pri_mobileNum, "9600000010");
        add.findViewById(R.id.APR_saveBtn).performClick();
        assertEquals("The mobile has already been taken.", status());
        tapOk();
        type(add, R.id.APR_pri_mobileNum, "9612345678");
        add.findViewById(R.id.APR_saveBtn).performClick();
        assertEquals("Saved Successfully!", status());
        // The store request's URL must carry both dates in day()'s format; for example, -12000
        // stands for the date that many days before today.
        assertTrue(sent.toString(), sent.stream().anyMatch(url -> url.contains("/retailers/store?")
                && url.contains("date_of_birth=" + day(-12000)) && url.contains("anniversary_date=" + day(-4000))));
        tapOk();
        // Pressing OK on the success message closes the form.
        assertTrue(add.isFinishing());

        // Reloads the list from the server so that the new prospect appears in it.
        reopen(main);
        waitText(main, R.id.retPipeline_totalCountText, PIPELINE + 3);
        RecyclerView list = main.findViewById(R.id.retPipeline_list);
        assertEquals(Arrays.asList("Ganesh Sanitary Mart", "Krishna Traders", "Shubham Paints"), column(list, R.id.row_RP_name));
        list.getChildAt(0).performClick();
        Map<String, String> shown = waitDetails(nextActivity(main, ViewRetailerDetailsActivity.class));
        assertEquals("9612345678", shown.get("Mobile"));
        assertEquals("Pune", shown.get("City"));
        assertEquals("2", shown.get("Potential"));
        assertEquals("1", shown.get("Distributors Count"));
    }

    @Test
    public void editedProspectKeepsItsIdAndShowsTheChangeInItsDetails() throws Exception {
        MainActivity main = retailers("meera");
        waitText(main, R.id.retPipeline_totalCountText, PIPELINE + 1);
        ((RecyclerView) main.findViewById(R.id.retPipeline_list)).getChildAt(0).performClick();
        ViewRetailerDetailsActivity details = nextActivity(main, ViewRetailerDetailsActivity.class);
        assertEquals("Suresh Jain", waitDetails(details).get("Proprietor"));
        details.findViewById(R.id.VRD_editBtn).performClick();
        // peekNextStartedActivity leaves the intent queued, so nextActivity can still start the
        // form from it.
        Intent edit = shadowOf(details).peekNextStartedActivity();
        JSONObject values = new JSONObject(edit.getStringExtra("edit_ret_details"));
        assertEquals("1", values.getString("pipes_distributor_id"));
        assertEquals("1", values.getString("pipes_potential_per_month"));

        AddPrspRetailerActivity form = nextActivity(details, AddPrspRetailerActivity.class);
        // The form fills and selects its spinners from replies, so all of them must finish before
        // the selections are checked.
        settle();
        assertEquals("Maharashtra", ((Spinner) form.findViewById(R.id.APR_stateSpinner)).getSelectedItem());
        assertEquals("Pune", ((Spinner) form.findViewById(R.id.APR_citySpinner)).getSelectedItem());
        assertTrue(((CheckBox) form.findViewById(R.id.APR_checkbox_pipes)).isChecked());
        assertEquals("New India Hardware", ((EditText) form.findViewById(R.id.APR_retName)).getText().toString());
        assertEquals("9600000002", ((EditText) form.findViewById(R.id.APR_pri_mobileNum)).getText().toString());
        assertEquals("1", ((EditText) form.findViewById(R.id.APR_pipes_PF_month)).getText().toString());
        assertEquals("Shree Ganesh Pipes", ((Spinner) form.findViewById(R.id.APR_pipes_areaSpinner)).getSelectedItem());
        type(form, R.id.APR_propName, "Suresh K Jain");
        type(form, R.id.APR_pipes_PF_month, "4");
        form.findViewById(R.id.APR_saveBtn).performClick();
        assertEquals("Saved Successfully!", status());

        reopen(main);
        // The count stays at 1 after the save, so the edit changed the prospect rather than adding
        // another.
        waitText(main, R.id.retPipeline_totalCountText, PIPELINE + 1);
        ((RecyclerView) main.findViewById(R.id.retPipeline_list)).getChildAt(0).performClick();
        Map<String, String> shown = waitDetails(nextActivity(main, ViewRetailerDetailsActivity.class));
        assertEquals("Suresh K Jain", shown.get("Proprietor"));
        assertEquals("4", shown.get("Potential"));
    }

    @Test
    public void markedLocationIsSentAndThePinShowsAsSet() throws Exception {
        // Dexter keeps its request in a static field, which outlives a test here (not an app's
        // process): an earlier screen's unanswered request would refuse this one.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        // Granting the permission up front lets the permission request succeed without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = retailers("meera");
        waitText(main, R.id.retList_totalCountText, EXISTING + 4);
        RecyclerView list = main.findViewById(R.id.viewRetailer_list);
        assertEquals(Arrays.asList(true, false, true, false), pins(list));
        list.getChildAt(3).performClick();
        ViewRetailerDetailsActivity details = nextActivity(main, ViewRetailerDetailsActivity.class);
        waitDetails(details);
        assertEquals(View.VISIBLE, details.findViewById(R.id.vrd_markLocationBtn).getVisibility());
        LocationManager lm = (LocationManager) details.getSystemService(Context.LOCATION_SERVICE);
        // Records the listener count before the click, so the wait can detect the listener the
        // details screen adds.
        int listening = shadowOf(lm).getLocationUpdateListeners().size();
        details.findViewById(R.id.vrd_markLocationBtn).performClick();
        waitUntil("location updates", () -> shadowOf(lm).getLocationUpdateListeners().size() > listening);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.52);
        here.setLongitude(73.85);
        // Stamped with the current elapsed time, so the reading is brand new when it is delivered.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the reading to the registered listeners; the screen then sends it and shows the
        // success message.
        shadowOf(lm).simulateLocation(here);
        assertEquals("Location added successfully!", status());
        tapOk();
        assertTrue(details.isFinishing());

        reopen(main);
        waitText(main, R.id.retList_totalCountText, EXISTING + 4);
        assertEquals(Arrays.asList(true, false, true, true), pins(main.findViewById(R.id.viewRetailer_list)));
    }

    // ------------------------------------------------------------------ helpers

    private static MainActivity retailers(String user) {
        // Every account in these tests shares the same password; only the user part of the email
        // changes.
        MainActivity main = loginAs(user + "@hil.example", "secret123");
        openDrawerEntry(main, "View Retailers");
        return main;
    }

    /** Opens the list again from the drawer, a while later (two quick taps would be a double tap). */
    private static void reopen(MainActivity main) {
        // idleFor advances the main looper's clock by two seconds and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        openDrawerEntry(main, "View Retailers");
    }

    private static void waitText(Activity activity, int id, String text) {
        waitUntil(text, () -> {
            TextView view = activity.findViewById(id);
            return view != null && view.getText().toString().equals(text);
        });
    }

    private static String day(int offset) {
        // For example, an offset of -9 gives the date nine days ago.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Locale.US keeps the digits ASCII whatever the default locale.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime());
    }

    /** Taps the date text and picks the day so many days from today in its date picker. */
    private static void pickDate(View text, int offset) {
        text.performClick();
        // Clicking the date text opens a DatePickerDialog, which is taken as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Calendar.MONTH is zero-based, which is also what DatePickerDialog.updateDate expects.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The positive button sends the date to the form; idling runs whatever work that posts.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static List<Object> items(Spinner spinner) {
        // The list includes any placeholder first item, such as the city spinner's prompt.
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            out.add(spinner.getItemAtPosition(i));
        return out;
    }

    /** The message of the app's status dialog, once one shows. */
    private static String status() {
        waitUntil("a status dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The title view tells the status dialog apart from a progress dialog that may be the
            // latest one.
            return d != null && d.isShowing() && d.findViewById(R.id.dialog_titleVal) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_titleVal)).getText().toString();
    }

    private static void tapOk() {
        // Acts on the latest dialog, which is expected to be the status dialog just read.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Spinner spinner, int position) {
        // With the device-like shadow the listener is not called inside setSelection; idling the
        // main looper runs the work that follows it.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Counts the requests of the app's queue that have not finished (their reply handled). */
    private final AtomicInteger pending = new AtomicInteger();

    @Before
    public void countRequests() {
        // Added before each test opens any screen, on the app-wide queue that every screen's
        // requests go through.
        MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                pending.incrementAndGet();
            else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                pending.decrementAndGet();
        });
    }

    /** Waits until every request the screens sent has been answered and handled. */
    private void settle() {
        // Zero means every request queued since this test began has finished.
        waitUntil("the replies", () -> pending.get() == 0);
    }

    /** The text of one view of each row, top to bottom. */
    private static List<String> column(RecyclerView list, int id) {
        // An exact 800 by 4000 layout binds each row as a child before its text is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    /** Whether each row's location pin shows as set. */
    private static List<Boolean> pins(RecyclerView list) {
        // Called only for its layout, so every row is bound before the pins are read.
        column(list, R.id.row_VR_name);
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView pin = list.getChildAt(i).findViewById(R.id.row_VR_location);
            // A pin counts as set only when its drawable was made from the selected-location icon
            // resource.
            out.add(shadowOf(pin.getDrawable()).getCreatedFromResId() == R.drawable.ic_location_selected);
        }
        return out;
    }

    /** The details screen's rows, title to value, once loaded. */
    private static Map<String, String> waitDetails(ViewRetailerDetailsActivity details) {
        RecyclerView list = details.findViewById(R.id.vrd_dataList);
        // The adapter is only set once the reply has been handled, so its presence marks the
        // details as loaded.
        waitUntil("details", () -> list.getAdapter() != null);
        // Titles and values come from the same rows in the same order, so index i pairs them.
        List<String> titles = column(list, R.id.row_vrd_title), values = column(list, R.id.row_vrd_value);
        Map<String, String> shown = new LinkedHashMap<>();
        // Repeated titles would keep only the last value, and the LinkedHashMap keeps the rows'
        // order.
        for (int i = 0; i < titles.size(); i++)
            shown.put(titles.get(i), values.get(i));
        return shown;
    }
}
