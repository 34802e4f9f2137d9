/*
 * Robolectric tests that log in as seeded users, open the distributor screens through the drawer
 * and drive them with real clicks and spinner choices, then compare list rows, counts, dialog
 * texts and started intents with the expected values. Before each test, Dexter's static instance
 * is cleared and a listener is added to the app's shared Volley queue that counts requests still
 * in flight. settle() waits for that count to reach zero and then idles the main looper, and every
 * helper that can start network work calls it before any view is read. rowViews gives a
 * RecyclerView a tall layout so its rows are bound, and rows, row and values turn those rows into
 * text.
 */
package com.zennodor.hil;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.karumi.dexter.Dexter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The distributor lists (existing and pipeline), their employee filters, a distributor's
 * details and marking its location, as an ASM, a sales head and an RSM of the seed run them.
 */
public class DistributorsTest extends AppTestCase {

    /** Requests of the app's shared Volley queue not yet answered. */
    static final AtomicInteger inFlight = new AtomicInteger();

    /**
     * Runs before every test, so each one starts with a zero request count and no pending Dexter
     * request left by the test before it.
     */
    @Before
    public void prepare() throws Exception {
        freshDexterAndRequestCount();
    }

    static void freshDexterAndRequestCount() throws Exception {
        // Dexter keeps its one pending request in a static, which outlives the test that left it
        // unanswered (the Trip Manage screen asks at login); each test starts with a new one.
        Field dexter = Dexter.class.getDeclaredField("instance");
        // The field is reached by reflection, so it is made accessible before it is written;
        // otherwise set() would throw IllegalAccessException.
        dexter.setAccessible(true);
        // The target is null because the field is static; clearing it drops the request an earlier
        // test left unanswered.
        dexter.set(null, null);
        // The counter is static and outlives a single test, so it is zeroed here rather than
        // trusted.
        inFlight.set(0);
        // Only QUEUED and FINISHED events change the count, and other events are ignored; for
        // example, two queued requests and one finished one leave 1, so settle() keeps waiting.
        MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                inFlight.incrementAndGet();
            else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                inFlight.decrementAndGet();
        });
    }

    /** Runs the looper until every request of the shared queue has had its reply handled. */
    static void settle() {
        // The replies are counted first, and the idle then runs the work those replies posted to
        // the main thread, so the views hold their data before a test reads them.
        waitUntil("the replies", () -> inFlight.get() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity openDistributors(String user) {
        MainActivity main = loginAs(user + "@hil.example", "secret123");
        openDrawerEntry(main, "View Distributors");
        // Opening the screen sends requests, so the lists are only read once they have been
        // answered.
        settle();
        return main;
    }

    /** Opens the screen again from the drawer, a while after the last tap (else the drawer sees a double tap). */
    static void reopen(MainActivity main) {
        // One second of looper time is run first, so this tap lands well after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        openDrawerEntry(main, "View Distributors");
        settle();
    }

    /** The row views of a list, laid out tall enough to hold them all. */
    static List<View> rowViews(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Exact measure specs of 800 by 6000 px let the RecyclerView lay out and bind every row
        // that fits; rows that would fall below 6000 px would not be bound and would be missing
        // from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 6000);
        List<View> rows = new ArrayList<>();
        // Children are collected in layout order, so the list goes top to bottom and the expected
        // row strings in the tests are in display order.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** The rows of a list, each as the texts it shows. */
    static List<List<String>> rows(Activity activity, int listId) {
        List<List<String>> rows = new ArrayList<>();
        for (View row : rowViews(activity, listId))
            rows.add(texts(row));
        return rows;
    }

    /** The row of a list whose first text is the name. */
    static View row(Activity activity, int listId, String name) {
        // The first row whose first text matches is returned, so a duplicated name yields the
        // upper row.
        for (View row : rowViews(activity, listId))
            if (texts(row).get(0).equals(name))
                return row;
        // The failure message lists every row, so a misspelt name shows what the list actually
        // holds.
        throw new AssertionError("no row " + name + " in " + rows(activity, listId));
    }


    static void select(Spinner spinner, String item) {
        // Checking that the item exists first makes a typo fail with the full item list; otherwise
        // indexOf would return -1 and pass that to setSelection.
        assertTrue(item + " in " + items(spinner), items(spinner).contains(item));
        spinner.setSelection(items(spinner).indexOf(item));
        // A new selection can start requests, such as loading the employees of a role, so the
        // queue is settled before returning.
        settle();
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // Items are compared by their toString(), which is the text the tests expect to see, for
        // example "MDO" or "Kiran Jadhav".
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            items.add(spinner.getAdapter().getItem(i).toString());
        return items;
    }

    /** The text of the app's status dialog (dialog_custom) once one shows; its OK closes it. */
    static String statusMessage() {
        // Requiring dialog_titleVal tells the app's status dialog apart from other dialogs that
        // may be the latest one, such as a filter or category dialog.
        waitUntil("a status dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_titleVal) != null);
        String message = dialogMessage();
        // OK is clicked and the looper idled so the dialog is closed before the caller goes on.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Ticks both categories in the toolbar's category dropdown, which reopens the screen. */
    static void showBothCategories(MainActivity main) {
        main.findViewById(R.id.main_dropdown_btn).performClick();
        // The dropdown click is expected to have just shown the category dialog, so the latest
        // dialog is taken to be that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.dialog_category_pipes_checkbox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.dialog_category_putty_checkbox)).setChecked(true);
        dialog.findViewById(R.id.dialog_category_submitBtn).performClick();
        // Submitting reloads the lists, so the replies are awaited before the counts are read.
        settle();
    }

    /** The details screen of a row, with its list of "title: value" rows. */
    static ViewDistDetailsActivity details(MainActivity main, int listId, String name) {
        row(main, listId, name).performClick();
        // Clicking the row starts the details activity, and that started activity is taken up as
        // the details screen.
        ViewDistDetailsActivity details = nextActivity(main, ViewDistDetailsActivity.class);
        settle();
        return details;
    }

    static List<String> values(ViewDistDetailsActivity details) {
        List<String> values = new ArrayList<>();
        for (View row : rowViews(details, R.id.vdd_dataList))
            values.add(String.join(": ", texts(row)));
        return values;
    }

    /**
     * Only membership is checked: order and any extra rows are not.
     */
    static void assertHas(List<String> shown, String... expected) {
        for (String e : expected)
            assertTrue(e + " in " + shown, shown.contains(e));
    }

    @Test
    public void existingDistributorsOfTheScopeAndCategorySortedFilteredAndDialled() {
        MainActivity main = openDistributors("meera");
        // Meera's default category shows pipes distributors only; after both categories are
        // ticked, the count rises to 6 and a putty row sorts in second place by name.
        assertEquals("Total Distributors Count : 4", text(main, R.id.distList_totalCountText));
        assertEquals("[[Jai Bhavani Agencies, pipes], [Mahalaxmi Hardware, pipes], [Shree Ganesh Pipes, pipes], [Skyline Builders, pipes]]",
                rows(main, R.id.viewDist_list).toString());

        showBothCategories(main);
        assertEquals("Total Distributors Count : 6", text(main, R.id.distList_totalCountText));
        assertEquals("[Kalyan Paints and Putty, putty]", rows(main, R.id.viewDist_list).get(1).toString());

        ((EditText) main.findViewById(R.id.Dist_filterNames)).setText("PIPES");
        assertEquals("[[Shree Ganesh Pipes, pipes]]", rows(main, R.id.viewDist_list).toString());
        row(main, R.id.viewDist_list, "Shree Ganesh Pipes").findViewById(R.id.row_VD_callBtn).performClick();
        // getNextStartedActivity takes intents off in order, so this reads the dial intent and the
        // one at 191 reads the details intent.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9700000001", dial.getDataString());

        row(main, R.id.viewDist_list, "Shree Ganesh Pipes").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Class name and id are joined so that one failed assertion shows both values.
        assertEquals(ViewDistDetailsActivity.class.getName() + " 1", open.getComponent().getClassName() + " " + open.getStringExtra("_idVal"));
        assertEquals("distributors", open.getStringExtra("parentName"));
    }

    @Test
    public void pipelineShowsTheProspectsOfTheChosenStatus() {
        MainActivity main = openDistributors("meera");
        showBothCategories(main);
        assertEquals("Total Distributor Pipeline Count : 4", text(main, R.id.distPipeline_totalCountText));
        assertEquals("[[Jai Bhavani Agencies, Putty, Status:, Warm], [Om Sai Traders, Pipes, Status:, Hot], "
                + "[Royal Colour House, Putty, Status:, Warm], [Sahyadri Sanitation, Pipes, Status:, Dropped]]", rows(main, R.id.distPipeline_list).toString());

        // Choosing a status narrows the pipeline list and its count together, here from 4 rows to
        // 1.
        select(main.findViewById(R.id.DistPipeline_filterNames), "Dropped");
        assertEquals("Total Distributor Pipeline Count : 1", text(main, R.id.distPipeline_totalCountText));
        assertEquals("Sahyadri Sanitation", rows(main, R.id.distPipeline_list).get(0).get(0));

        row(main, R.id.distPipeline_list, "Sahyadri Sanitation").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("6", open.getStringExtra("_idVal"));
        assertEquals("distPipeline", open.getStringExtra("parentName"));
    }

    /** FilterDialog (an ASM): MDO lists the MDOs of her team, and both lists narrow to the one chosen. */
    @Test
    public void filterDialogNarrowsBothListsToTheChosenMdo() {
        MainActivity main = openDistributors("meera");
        main.findViewById(R.id.Dist_filterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        Spinner role = filter.findViewById(R.id.dialog_roleSelect);
        assertEquals("[SELF, MDO]", items(role).toString());
        select(role, "MDO");
        Spinner employee = filter.findViewById(R.id.dialog_selectDis);
        assertEquals("[Select, Kiran Jadhav, Nitin Kale, Sneha Gaikwad]", items(employee).toString());

        // Pressing Filter with no employee chosen shows a message and leaves the dialog open.
        filter.findViewById(R.id.dialog_filterBtn).performClick();
        assertEquals("Please select Employee!", ((TextView) filter.findViewById(R.id.dialog_noDataText)).getText().toString());
        assertTrue(filter.isShowing());

        select(employee, "Kiran Jadhav");
        filter.findViewById(R.id.dialog_filterBtn).performClick();
        settle();
        assertEquals("MDO", text(main, R.id.Dist_roleText));
        assertEquals("Kiran Jadhav", text(main, R.id.Dist_roleVal));
        assertEquals("[[Skyline Builders, pipes]]", rows(main, R.id.viewDist_list).toString());
        // Kiran Jadhav has no pipeline prospects, so the second list drops to 0 while the first
        // keeps one row.
        assertEquals("Total Distributor Pipeline Count : 0", text(main, R.id.distPipeline_totalCountText));
    }

    /** FilterDialog with a team of one: its only MDO is listed and can be chosen. */
    @Test
    public void filterDialogOffersTheOnlyMdoOfATeam() {
        MainActivity main = openDistributors("divya");
        main.findViewById(R.id.Dist_filterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        select(filter.findViewById(R.id.dialog_roleSelect), "MDO");
        Spinner employee = filter.findViewById(R.id.dialog_selectDis);
        assertEquals("[Select, Kavya Rao]", items(employee).toString());
        pickEmployee(filter, "Kavya Rao");
        settle();
        assertEquals("Kavya Rao", text(main, R.id.Dist_roleVal));
    }

    /** FilterDialogX (a sales head): an ASM of her teams; the lists keep that ASM's team only. */
    @Test
    public void filterDialogXNarrowsBothListsToTheChosenAsm() {
        // A sales head sees every team before filtering, which gives 6 distributors and 3
        // prospects.
        MainActivity main = openDistributors("anita");
        assertEquals("Total Distributors Count : 6", text(main, R.id.distList_totalCountText));
        assertEquals("Total Distributor Pipeline Count : 3", text(main, R.id.distPipeline_totalCountText));
        main.findViewById(R.id.Dist_filterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        select(filter.findViewById(R.id.dialog_roleSelect), "ASM");
        Spinner employee = filter.findViewById(R.id.dialog_selectDis);
        assertEquals("[Select, Divya Shetty, Meera Kulkarni, Sachin Bhosale]", items(employee).toString());
        pickEmployee(filter, "Meera Kulkarni");
        settle();
        assertEquals("ASM", text(main, R.id.Dist_roleText));
        assertEquals("Total Distributors Count : 4", text(main, R.id.distList_totalCountText));
        assertEquals("[[Om Sai Traders, Pipes, Status:, Hot], [Sahyadri Sanitation, Pipes, Status:, Dropped]]", rows(main, R.id.distPipeline_list).toString());
    }

    /**
     * FilterDialogX (a sales head): an associate of her teams; both lists of the distributor and
     * the retailer screens keep that associate's customers only, and a choice stays on its screen.
     */
    @Test
    public void filterDialogXNarrowsTheListsToTheChosenAssociate() {
        MainActivity main = openDistributors("anita");
        ((TabLayout) main.findViewById(R.id.tab_layout_dist)).getTabAt(1).select();
        chooseAssociate(main, R.id.Dist_filterBtn, "Amit Shinde");
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager_dist)).getCurrentItem());
        assertEquals("Associate: Amit Shinde", text(main, R.id.Dist_roleText) + ": " + text(main, R.id.Dist_roleVal));
        assertEquals("[[Shree Ganesh Pipes, pipes]]", rows(main, R.id.viewDist_list).toString());
        assertEquals("[[Om Sai Traders, Pipes, Status:, Hot]]", rows(main, R.id.distPipeline_list).toString());

        // One second of looper time passes before the drawer tap, so the tap is not taken as a
        // double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        openDrawerEntry(main, "View Retailers");
        settle();
        assertEquals("Total Retailers Count : 6", text(main, R.id.retList_totalCountText));
        assertEquals("Total Retailers Pipeline Count : 2", text(main, R.id.retPipeline_totalCountText));
        ((TabLayout) main.findViewById(R.id.tab_layout_ret)).getTabAt(1).select();
        chooseAssociate(main, R.id.Retailers_filterBtn, "Manoj Gowda");
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager_ret)).getCurrentItem());
        assertEquals("Namma Hardware", rows(main, R.id.viewRetailer_list).get(0).get(0));
        assertEquals("Total Retailers Count : 1", text(main, R.id.retList_totalCountText));
        assertEquals("Hubli Pipe House", rows(main, R.id.retPipeline_list).get(0).get(0));
        assertEquals("Total Retailers Pipeline Count : 1", text(main, R.id.retPipeline_totalCountText));
    }

    /**
     * Shared by the distributor and retailer screens, which differ only in the id of their filter
     * button.
     */
    static void chooseAssociate(MainActivity main, int filterBtn, String name) {
        main.findViewById(filterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        select(filter.findViewById(R.id.dialog_roleSelect), "ASSOCIATE");
        pickEmployee(filter, name);
        settle();
    }

    @Test
    public void detailsShowWhatTheServerHoldsForTheDistributor() {
        MainActivity main = openDistributors("meera");
        ViewDistDetailsActivity details = details(main, R.id.distPipeline_list, "Om Sai Traders");
        List<String> shown = values(details);
        assertHas(shown, "Firm Name: Om Sai Traders", "Distributor Name: Sainath Kadam", "Mobile: 9700000002",
                "Alternative Mobile: N/A", "Address: 12, Market Road", "State: Maharashtra", "City: Pune", "Pipes",
                "Retailers Count: 15", "Potential Per Month: 15", "Channel Partner Type: Wholesaler", "Status: Hot",
                "Employee Name: Amit Shinde", "Primary Brands Dealing In: Riverline, Pipewell", "Current Monthly Turnover: 3");
        // The distributor is in the pipes category, so no "Putty" row is shown, and no "Current
        // Stage" row appears either.
        assertFalse(shown.contains("Putty"));
        assertFalse(shown.contains("Current Stage: N/A"));
        // The regex accepts any digits and dots for MTD and QTD, so only the format of the
        // primary-sale row is pinned, not its amounts.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("Primary Sale: MTD : [\\d.]+ \\| QTD : [\\d.]+")));
        // A prospect can be edited and located; the converted firm checked at 325 shows neither
        // button.
        assertTrue(details.findViewById(R.id.ViewDistDetails_editBtn).isShown());
        assertTrue(details.findViewById(R.id.ViewDistDetails_editBtn).isEnabled());
        assertTrue(details.findViewById(R.id.vdd_markLocationBtn).isShown());

        ViewDistDetailsActivity converted = details(main, R.id.viewDist_list, "Shree Ganesh Pipes");
        assertHas(values(converted), "Firm Name: Shree Ganesh Pipes", "Status: Converted");
        assertFalse(converted.findViewById(R.id.ViewDistDetails_editBtn).isShown());
        assertFalse(converted.findViewById(R.id.vdd_markLocationBtn).isShown());
    }

    @Test
    public void markingTheLocationSendsTheDevicesPositionAndSetsThePin() {
        // The location permission is granted before login, so the mark-location click can go ahead
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = openDistributors("meera");
        assertEquals(R.drawable.ic_location_unselected, pin(main, "Jai Bhavani Agencies"));
        ViewDistDetailsActivity details = details(main, R.id.viewDist_list, "Jai Bhavani Agencies");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The listeners already registered are counted first, so the wait below only passes once
        // the click has added a new one.
        int listening = shadowOf(lm).getLocationUpdateListeners().size();
        details.findViewById(R.id.vdd_markLocationBtn).performClick();
        waitUntil("location updates", () -> shadowOf(lm).getLocationUpdateListeners().size() > listening);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.52);
        here.setLongitude(73.85);
        // The fix is stamped with the current elapsed clock, so it carries the time of the
        // simulated moment rather than zero.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(here);
        assertEquals("Location added successfully!", statusMessage());
        // Once the location is saved, the details screen finishes itself.
        assertTrue(details.isFinishing());

        // The list is loaded again from the server, so the pin shows the stored location rather
        // than the state of the earlier list.
        reopen(main);
        assertEquals(R.drawable.ic_location_selected, pin(main, "Jai Bhavani Agencies"));
        assertFalse(details(main, R.id.viewDist_list, "Jai Bhavani Agencies").findViewById(R.id.vdd_markLocationBtn).isShown());
    }

    static int pin(MainActivity main, String name) {
        ImageView pin = row(main, R.id.viewDist_list, name).findViewById(R.id.row_VD_location);
        // The drawable is identified by the resource it was created from, which the test compares
        // with the selected and unselected pin icons.
        return shadowOf(pin.getDrawable()).getCreatedFromResId();
    }
}
