/*
 * Robolectric tests that drive the visit screens of the app through their widgets, logged in as
 * different seeded users, and check what those screens show. Each test reaches a screen either by
 * opening a drawer entry from the main activity or by building an activity from an intent with the
 * extras a list screen would send. It then clicks, picks dates and selects spinner positions, and
 * asserts on field texts, field errors, list rows and the message of the status dialog. The
 * private helpers at the end turn widgets into plain lists of strings so that each assertion
 * compares lists. Most helpers idle the main looper after acting, so posted work runs before the
 * next check. Row and dialog checks poll through waitUntil, so values that appear later still
 * count.
 */
package com.zennodor.hil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording visits, viewing and editing them, the visit plan with its MDO field, and a
 * distributor's monthly sales target.
 */
public class VisitsTest extends AppTestCase {

    /**
     * One password is shared by every seeded user; each test logs in with it under a different
     * address, which decides what team data the screens show.
     */
    private static final String PASSWORD = "secret123";
    /**
     * Read once when the class loads, so each date picked into a dialog and each dd-MM-yyyy text
     * expected back in the same run derive from one value.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /** A Monday-first locale: RecordVisitsFragment:158 takes "Monday of this week" from the locale's week. */
    @Test
    @Config(qualifiers = "en-rGB")
    public void aVisitIsRecordedForAPickedRetailerAndListedForTheDay() {
        MainActivity main = loginAs("amit@hil.example", PASSWORD);
        openDrawerEntry(main, "Record Visits");
        // One spinner serves both distributors and retailers, depending on the role spinner;
        // position 0 is always a prompt, so real firms start at position 1.
        Spinner firms = main.findViewById(R.id.recVisits_selectDis);
        // Om Sai Traders, a "hot" lead, is not offered.
        waitUntil("the distributors", () -> items(firms).equals(Arrays.asList("Select Distributors", "Shree Ganesh Pipes")));
        // Role position 1 switches the firm spinner to retailers.
        select(main.findViewById(R.id.recVisits_roleSelect), 1);
        // Waiting for three items (prompt plus two retailers) keeps the exact comparison below
        // from seeing the earlier distributor list.
        waitUntil("the retailers", () -> items(firms).size() == 3);
        assertEquals(Arrays.asList("Select Retailers", "Patil Sanitary Stores", "New India Hardware"), items(firms));

        // With no date chosen, the date error on the month field comes first, before any firm
        // check.
        main.findViewById(R.id.recVisits_newRecBtn).performClick();
        assertEquals("Please Select a Date!", ((TextView) main.findViewById(R.id.recVisits_selectMonth)).getError().toString());
        pickDate(main.findViewById(R.id.recVisits_selectMonth), TODAY);
        // Now a date is set but the firm is still the prompt at position 0, so the check moves on
        // and reports the missing firm in the error text.
        main.findViewById(R.id.recVisits_newRecBtn).performClick();
        assertEquals("No Employee Selected!", text(main, R.id.recVisits_distErrText));
        // Position 2 is New India Hardware; choosing it fills in its proprietor, address and city.
        select(firms, 2);
        assertEquals(Arrays.asList("Suresh Jain", "Shop 2, Station Road", "Pune"), Arrays.asList(text(main, R.id.recVisits_propNameVal),
                text(main, R.id.recVisits_addressVal), text(main, R.id.recVisits_cityVal)));
        main.findViewById(R.id.recVisits_newRecBtn).performClick();

        // The click opens the record form, which carries the chosen firm name and the picked date.
        RecordVisitsActivity form = nextActivity(main, RecordVisitsActivity.class);
        assertEquals(Arrays.asList("New India Hardware", date(TODAY)), Arrays.asList(text(form, R.id.recordVisits_disName), text(form, R.id.recordVisits_dateVal)));
        // The values go in the order objective, discussion, outcome, competitors; the outcome is
        // left empty here so that saving shows the outcome error.
        fill(form, "Product demo", "New CPVC range shown", "", "Bluecrest at a lower price");
        form.findViewById(R.id.recordVisits_saveBtn).performClick();
        assertEquals("Please enter the Outcome!", ((EditText) form.findViewById(R.id.recordVisits_outcomeEdit)).getError().toString());
        // Null arguments leave the earlier texts as they are; only the outcome is filled in.
        fill(form, null, null, "Sample order of 50 pipes", null);
        // The next visit date is set a week ahead before saving again.
        pickDate(form.findViewById(R.id.recordVisits_nextDateVal), TODAY.plusDays(7));
        form.findViewById(R.id.recordVisits_saveBtn).performClick();
        assertEquals("Visit Recorded Successfully!", statusMessage());

        // The day's list now has it, ticked: it was in the plan.
        openDrawerEntry(main, "View Visits");
        // The View Visits screen uses a role spinner with the salesPlanning id; position 0 shows
        // distributors.
        RecyclerView list = main.findViewById(R.id.recyclerview);
        assertRows(list, "Shree Ganesh Pipes ✓");
        select(main.findViewById(R.id.salesPlanning_roleSelect), 1);
        // The retailer just visited now carries the tick, while Patil Sanitary Stores, still
        // unvisited, has none.
        assertRows(list, "New India Hardware ✓", "Patil Sanitary Stores");
    }

    /** A firm picked from a list that a role change then empties is no longer taken for New. */
    @Test
    public void aFirmPickedBeforeItsListEmptiedIsNotKept() throws Exception {
        MainActivity main = loginAs("amit@hil.example", PASSWORD);
        openDrawerEntry(main, "Record Visits");
        Spinner firms = main.findViewById(R.id.recVisits_selectDis);
        waitUntil("the distributors", () -> items(firms).size() == 2);
        select(main.findViewById(R.id.recVisits_roleSelect), 1);
        waitUntil("the retailers", () -> items(firms).size() == 3);
        // New India Hardware is selected so that a firm is held when the list is then changed.
        select(firms, 2);
        assertEquals("Suresh Jain", text(main, R.id.recVisits_propNameVal));
        // Marking distributor 1 as hot leaves no distributor to offer, so switching back to
        // distributors yields an empty list.
        setServerData("distributors", "1", "pipes", "{\"status\": \"hot\", \"type\": \"distributor\", \"employee_id\": 6}");
        // Role position 0 returns to distributors, whose list is now empty, so the error text
        // shows "No Distributor Found!".
        select(main.findViewById(R.id.recVisits_roleSelect), 0);
        waitUntil("the empty list", () -> main.findViewById(R.id.recVisits_distErrText).getVisibility() == View.VISIBLE
                && text(main, R.id.recVisits_distErrText).equals("No Distributor Found!"));
        pickDate(main.findViewById(R.id.recVisits_selectMonth), TODAY);
        main.findViewById(R.id.recVisits_newRecBtn).performClick();
        // New still reports that no firm is chosen, so the retailer picked at position 2 does not
        // carry over into the empty distributor list.
        assertEquals("No Employee Selected!", text(main, R.id.recVisits_distErrText));
    }

    /** A slow network answers the distributors asked for on opening after the retailers: their late reply does not empty the new list. */
    @Test
    public void aLateReplyForTheRoleLeftIsNotTakenForTheNewOne() throws Exception {
        MainActivity main = loginAs("amit@hil.example", PASSWORD);
        // Released once the retailers have been shown; until then every distributor request is
        // held.
        CountDownLatch release = new CountDownLatch(1);
        Network network = new BasicNetwork(new HurlStack());
        // The lambda stands in for the Network: it blocks distributor requests on the latch for at
        // most 15 seconds, then hands every request to a real BasicNetwork over HurlStack. NoCache
        // keeps replies from being served from a cache.
        RequestQueue queue = new RequestQueue(new NoCache(), request -> {
            try {
                if (request.getUrl().contains("/distributors/"))
                    release.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible; the request still
                // goes out.
                Thread.currentThread().interrupt();
            }
            return network.performRequest(request);
        });
        // Counts retailer requests in flight, rising when one is queued and falling when it
        // finishes.
        AtomicInteger retailersOpen = new AtomicInteger();
        queue.addRequestEventListener((request, event) -> {
            if (request.getUrl().contains("/retailers/"))
                retailersOpen.addAndGet(event == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1 : event == RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0);
        });
        queue.start();
        // Reflection swaps the application's private request queue for this one, so the screens'
        // requests pass through the held network.
        Field field = MyApplication.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        field.set(MyApplication.getInstance(), queue);
        DistributorsTest.freshDexterAndRequestCount();

        openDrawerEntry(main, "Record Visits");
        select(main.findViewById(R.id.recVisits_roleSelect), 1);
        Spinner firms = main.findViewById(R.id.recVisits_selectDis);
        // Waiting until no retailer request is in flight and the list is full ensures the
        // retailers were answered while the distributor request asked for on opening is still
        // held.
        waitUntil("the retailers", () -> retailersOpen.get() == 0 && items(firms).size() == 3);
        // Releasing the latch lets the distributor reply arrive only now, after the role has
        // changed.
        release.countDown();
        DistributorsTest.settle();
        // An enabled spinner and a hidden error text show that the late distributor reply did not
        // replace the retailer list.
        assertTrue(firms.isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.recVisits_distErrText).getVisibility());
    }

    @Test
    public void aSecondVisitToTheSameFirmOnADayIsRefusedAndTheFormStays() {
        loginAs("amit@hil.example", PASSWORD);
        // Built directly with the extras of a new visit to firm 1 for today, the distributor Shree
        // Ganesh Pipes, which the seed data already lists as visited today.
        RecordVisitsActivity form = Robolectric.buildActivity(RecordVisitsActivity.class, new Intent()
                .putExtra("firm_name", "Shree Ganesh Pipes").putExtra("firm_id", "1").putExtra("selected_date", date(TODAY))
                .putExtra("roleVal", "distributor").putExtra("state", "new")).setup().get();
        fill(form, "Order", "Stock", "None", "None");
        pickDate(form.findViewById(R.id.recordVisits_nextDateVal), TODAY.plusDays(3));
        form.findViewById(R.id.recordVisits_saveBtn).performClick();
        // The refusal arrives in the status dialog rather than as a field error.
        assertEquals("A visit is already recorded for this date.", statusMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okBtn).performClick();
        // After OK the form stays open with its values, unlike a successful update, whose OK
        // finishes the form.
        assertFalse(form.isFinishing());
    }

    @Test
    public void aListedVisitOpensAndItsEditShowsOnTheNextView() {
        MainActivity main = loginAs("anita@hil.example", PASSWORD);
        openDrawerEntry(main, "View Visits");
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // Both rows are ticked, so each firm was both planned and visited.
        assertRows(list, "Kaveri Pipes and Fittings ✓", "Shree Ganesh Pipes ✓");

        // Filtering to the associate Manoj Gowda leaves only his visit.
        DistributorsTest.chooseAssociate(main, R.id.viewVisits_filterBtn, "Manoj Gowda");
        main.findViewById(R.id.ViewVisits_submitBtn).performClick();
        assertRows(list, "Kaveri Pipes and Fittings ✓");

        // Employee filter: ASM Meera Kulkarni, then submit.
        main.findViewById(R.id.viewVisits_filterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // In this filter dialog role position 3 is ASM, as the header text checked below confirms.
        select(filter.findViewById(R.id.dialog_roleSelect), 3);
        pickEmployee(filter, "Meera Kulkarni");
        assertEquals(Arrays.asList("ASM", "Meera Kulkarni"), Arrays.asList(text(main, R.id.viewVisits_roleText), text(main, R.id.viewVisits_roleVal)));
        main.findViewById(R.id.ViewVisits_submitBtn).performClick();
        assertRows(list, "Shree Ganesh Pipes ✓");

        // The row opens the detail screen, whose fields load afterwards, hence the wait on the
        // objective.
        ViewVisitsActivity visit = openRow(main, list);
        waitUntil("the visit", () -> text(visit, R.id.recVisits_objValEdit).equals("Monthly order booking"));
        assertEquals(Arrays.asList("Order of 2 lakhs placed", "Riverline offering 2% extra discount", date(TODAY.plusDays(7))),
                Arrays.asList(text(visit, R.id.recVisits_outcomeValEdit), text(visit, R.id.recVisits_competitorInfoEdit), text(visit, R.id.recVisits_nextDateVal)));

        visit.findViewById(R.id.viewVisits_editBtn).performClick();
        RecordVisitsActivity form = nextActivity(visit, RecordVisitsActivity.class);
        // The edit form fills in the stored values after it opens, so the wait holds until the
        // outcome has arrived.
        waitUntil("the stored values", () -> text(form, R.id.recordVisits_outcomeEdit).equals("Order of 2 lakhs placed"));
        assertEquals(date(TODAY.plusDays(7)), text(form, R.id.recordVisits_nextDateVal));
        // Only the outcome changes; the other fields keep their stored values.
        fill(form, null, null, "Order of 3 lakhs placed", null);
        form.findViewById(R.id.recordVisits_saveBtn).performClick();
        assertEquals("Visit Updated Successfully!", statusMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okBtn).performClick();
        // After a successful update, OK closes the form.
        assertTrue(form.isFinishing());

        ViewVisitsActivity again = openRow(main, list);
        waitUntil("the changed outcome", () -> text(again, R.id.recVisits_outcomeValEdit).equals("Order of 3 lakhs placed"));
        // Reopening shows the new outcome while the untouched objective is kept.
        assertEquals("Monthly order booking", text(again, R.id.recVisits_objValEdit));
    }

    @Test
    public void aProjectVisitShowsItsContactsAndAnEditKeepsOnlyTheTickedOnes() {
        loginAs("nitin@hil.example", PASSWORD);
        // Projects use the b2b_projects role, which shows contacts.
        Intent intent = new Intent().putExtra("firm_name", "Green Valley Residency").putExtra("firm_id", "1")
                .putExtra("selected_date", date(TODAY)).putExtra("roleVal", "b2b_projects");
        ViewVisitsActivity visit = Robolectric.buildActivity(ViewVisitsActivity.class, intent).setup().get();
        // The contacts label counts the stored contacts, here two.
        waitUntil("the contacts", () -> text(visit, R.id.recVisits_selectContacts).equals("2 Contacts"));
        assertEquals(Arrays.asList("Arun Deshpande", "Santosh Mane"), contacts(visit));

        visit.findViewById(R.id.viewVisits_editBtn).performClick();
        RecordVisitsActivity form = nextActivity(visit, RecordVisitsActivity.class);
        // The edit form shows ticked over total contacts; both start ticked.
        waitUntil("the ticked contacts", () -> text(form, R.id.recordVisits_contactsVal).equals("2 of 2 Contacts"));
        form.findViewById(R.id.recordVisits_contactsVal).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.Dialog_recvisits_list);
        // Laying the dialog's list out first makes its rows exist as children, so the second row's
        // checkbox can be clicked.
        layOut(rows);
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.row_dialogRecVisits_selected)).performClick();
        dialog.findViewById(R.id.Dialog_recvisits_saveBtn).performClick();
        // Idling lets the form's label update after the dialog's save.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 of 2 Contacts", text(form, R.id.recordVisits_contactsVal));
        form.findViewById(R.id.recordVisits_saveBtn).performClick();
        assertEquals("Visit Updated Successfully!", statusMessage());

        // A fresh detail screen with the same intent reloads the stored visit, now with one
        // contact.
        ViewVisitsActivity again = Robolectric.buildActivity(ViewVisitsActivity.class, intent).setup().get();
        waitUntil("one contact", () -> text(again, R.id.recVisits_selectContacts).equals("1 Contacts"));
        assertEquals(Arrays.asList("Arun Deshpande"), contacts(again));
    }

    @Test
    public void thePlanShowsTheTeamsDayAndTheMdoFieldThatMdosPlan() {
        MainActivity main = loginAs("meera@hil.example", PASSWORD);
        openDrawerEntry(main, "View Plan");
        RecyclerView list = main.findViewById(R.id.salesPlanning_List);
        // The default plan lists the team's distributor visits for today; a tick marks a planned
        // firm already visited.
        assertRows(list, "Shree Ganesh Pipes Order booking ✓", "Kalyan Paints and Putty Collection ✓", "Royal Colour House Follow-up",
                "Skyline Builders Project follow-up", "Vighnaharta Enterprises Stock review");
        select(main.findViewById(R.id.salesPlanning_roleSelect), 1);
        assertRows(list, "New India Hardware Product demo", "Balaji Hardware Painter meet planning ✓");

        // The MDO field offers the team's MDOs; Kiran Jadhav's plan of yesterday.
        AutoCompleteTextView mdo = main.findViewById(R.id.salesPlanning_mdoFilter);
        // The MDO field suggests the team's MDOs.
        assertEquals(Arrays.asList("Kiran Jadhav", "Nitin Kale", "Sneha Gaikwad"), items(mdo.getAdapter()));
        // Yesterday is picked and the MDO name typed before submitting.
        pickDate(main.findViewById(R.id.salesPlanning_selectDate), TODAY.minusDays(1));
        mdo.setText("Kiran Jadhav");
        main.findViewById(R.id.salesPlanning_submitBtn).performClick();
        assertRows(list, "Sai Plumbing Centre PWS planning ✓");
        select(main.findViewById(R.id.salesPlanning_roleSelect), 0);
        // With no arguments this expects no rows: switching to distributors for that MDO and day
        // shows none, and a hidden list or one without an adapter also counts as empty.
        assertRows(list);
    }

    @Test
    public void thePlanFilterNeedsADateAndThenShowsTheChosenEmployeesPlan() {
        MainActivity main = loginAs("meera@hil.example", PASSWORD);
        openDrawerEntry(main, "View Plan");
        RecyclerView list = main.findViewById(R.id.salesPlanning_List);
        assertRows(list, "Shree Ganesh Pipes Order booking ✓", "Kalyan Paints and Putty Collection ✓", "Royal Colour House Follow-up",
                "Skyline Builders Project follow-up", "Vighnaharta Enterprises Stock review");

        main.findViewById(R.id.SP_filterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // In this filter dialog role position 1 is MDO, as the header text then shows.
        select(filter.findViewById(R.id.dialog_roleSelect), 1);
        pickEmployee(filter, "Sneha Gaikwad");
        assertEquals(Arrays.asList("MDO", "Sneha Gaikwad"), Arrays.asList(text(main, R.id.salesPlanning_roleText), text(main, R.id.salesPlanning_roleVal)));

        TextView date = main.findViewById(R.id.salesPlanning_selectDate);
        main.findViewById(R.id.salesPlanning_date_submitBtn).performClick();
        // Submitting the filter without a date puts the error on the date field.
        assertEquals("Please select a Date", date.getError().toString());
        pickDate(date, TODAY);
        main.findViewById(R.id.salesPlanning_date_submitBtn).performClick();
        // With a date picked, the list shows only Sneha Gaikwad's plan for today.
        assertRows(list, "Vighnaharta Enterprises Stock review");
    }

    @Test
    public void anAssociatesDatePickShowsThatDaysPlanAtOnce() {
        MainActivity main = loginAs("amit@hil.example", PASSWORD);
        openDrawerEntry(main, "View Plan");
        RecyclerView list = main.findViewById(R.id.salesPlanning_List);
        assertRows(list, "Shree Ganesh Pipes Order booking ✓");
        // Yesterday's visit was recorded by the trip's geofence.
        pickDate(main.findViewById(R.id.salesPlanning_selectDate), TODAY.minusDays(1));
        assertRows(list, "Shree Ganesh Pipes Payment follow-up ✓");
    }

    @Test
    public void theSalesTargetShowsTheMonthsTargetsActualsAndDifferences() {
        loginAs("amit@hil.example", PASSWORD);
        TrackSalesTargetActivity target = Robolectric.buildActivity(TrackSalesTargetActivity.class, targetIntent("1", "Shree Ganesh Pipes")).setup().get();
        waitUntil("the figures", () -> text(target, R.id.trackST_disName).equals("Shree Ganesh Pipes"));
        // The month is shown as its full name in the default locale.
        assertEquals(TODAY.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()), text(target, R.id.trackST_monthVal));
        // The primary achieved value ends in "L" and the secondary one in " Lacs"; each suffix is
        // stripped before parsing.
        assertDifference(target, R.id.trackST_pri_assigned, R.id.trackST_pri_achived, R.id.trackST_shortfallVal, "10 Lacs", "L");
        assertDifference(target, R.id.trackST_sec_assigned, R.id.trackST_sec_achived, R.id.trackST_sec_shortfallVal, "5 Lacs", " Lacs");
    }

    @Test
    public void anotherTeamsDistributorGivesTheErrorAndClosesTheScreen() {
        loginAs("amit@hil.example", PASSWORD);
        // Distributor 3 belongs to another team, so the fetch fails.
        TrackSalesTargetActivity target = Robolectric.buildActivity(TrackSalesTargetActivity.class, targetIntent("3", "Kalyan Paints and Putty")).setup().get();
        assertEquals("Error while Fetching Data!", statusMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_okBtn).performClick();
        // OK on the error dialog finishes the screen.
        assertTrue(target.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** The extras TrackSalesTargetFragment sends (this month of this year). */
    private static Intent targetIntent(String id, String name) {
        // Month (1 to 12) and year go in as int extras, so the screen always asks for the current
        // month.
        return new Intent().putExtra("dist_id", id).putExtra("dist_name", name)
                .putExtra("dist_month", TODAY.getMonthValue()).putExtra("dist_year", TODAY.getYear());
    }

    /** Target as given; |target - achieved| as the difference, red while short, green when over. */
    private static void assertDifference(Activity a, int targetId, int actualId, int diffId, String target, String actualSuffix) {
        assertEquals(target, text(a, targetId));
        // For "10 Lacs" the suffix is stripped, giving 10.0.
        double t = Double.parseDouble(target.replace(" Lacs", ""));
        double actual = Double.parseDouble(text(a, actualId).replace(actualSuffix, ""));
        TextView diff = a.findViewById(diffId);
        // For example, a target of 10 and an achieved "7.5L" must show a difference of 2.5; the
        // 0.005 tolerance allows a value rounded to two decimals.
        assertEquals(Math.abs(t - actual), Double.parseDouble(diff.getText().toString().replace(" Lacs", "")), 0.005);
        // Red only while the target exceeds the achieved value; an equal or higher achieved value
        // expects green.
        int colour = a.getResources().getColor(t > actual ? R.color.redColor : R.color.greenColor);
        assertEquals(colour, diff.getCurrentTextColor());
    }

    /** The status dialog's message, once it replaced the progress dialog of the request. */
    private static String statusMessage() {
        // Requiring a showing dialog that has a title view tells the status dialog apart from the
        // progress dialog shown earlier.
        waitUntil("the status dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_titleVal) != null);
        return dialogMessage();
    }

    private static String date(LocalDate d) {
        // Day 5 of month 3 formats as "05-03-" followed by the four-digit year, the same form the
        // screens show.
        return d.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }


    private static void fill(Activity form, String objective, String discussion, String outcome, String competitors) {
        // Values and ids run in parallel by index; a null skips its field, while an empty string
        // clears it.
        String[] values = {objective, discussion, outcome, competitors};
        int[] ids = {R.id.recordVisits_objectiveEdit, R.id.recordVisits_discussionEdit, R.id.recordVisits_outcomeEdit, R.id.recordVisits_competitorInfoEdit};
        for (int i = 0; i < ids.length; i++)
            if (values[i] != null)
                ((EditText) form.findViewById(ids[i])).setText(values[i]);
    }

    private static void select(Spinner spinner, int position) {
        // Idling after the selection lets the selection listener and any work it posts run before
        // the caller checks anything.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> items(Spinner spinner) {
        return items(spinner.getAdapter());
    }

    private static List<String> items(Adapter adapter) {
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty list instead of failing, so a spinner not yet filled just
        // fails the wait condition.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            out.add(String.valueOf(adapter.getItem(i)));
        return out;
    }

    private static void pickDate(View field, LocalDate date) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so a LocalDate month of 3 becomes 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Clicking the positive button delivers the date to the field's listener, as a user
        // confirming would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layOut(RecyclerView list) {
        // Exact 800 by 3000 pixel specs make the RecyclerView create child views; only rows that
        // fit in that height become children and get read.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
    }

    /** Each row's texts, joined, with " ✓" when its status icon is set. */
    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // A hidden list or one with no adapter counts as showing nothing.
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null)
            return out;
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView status = row.findViewById(R.id.row_salesPlan_status);
            // A row's texts are joined with spaces, and " ✓" is added only when its status image
            // has a drawable.
            out.add(String.join(" ", texts(row)) + (status != null && status.getDrawable() != null ? " ✓" : ""));
        }
        return out;
    }

    private static void assertRows(RecyclerView list, String... want) {
        List<String> shown = new ArrayList<>();
        try {
            // Each poll refills the list, so after a timeout it holds the last rows seen.
            waitUntil("rows " + Arrays.asList(want), () -> {
                shown.clear();
                shown.addAll(rows(list));
                return shown.equals(Arrays.asList(want));
            });
        } catch (AssertionError e) {
            // The failure message gains the rows last shown, next to the rows wanted.
            throw new AssertionError(e.getMessage() + ", shown " + shown);
        }
    }

    /** Taps the list's first row, and brings up the visit screen it opens. */
    private static ViewVisitsActivity openRow(MainActivity main, RecyclerView list) {
        layOut(list);
        // Only the first row is tapped, so the caller must first filter the list to the visit it
        // wants.
        list.getChildAt(0).performClick();
        return nextActivity(main, ViewVisitsActivity.class);
    }

    /** The names in the visit's contacts dialog. */
    private static List<String> contacts(ViewVisitsActivity visit) {
        // Clicking the contacts label opens the dialog the names are read from.
        visit.findViewById(R.id.recVisits_selectContacts).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.Dialog_recvisits_list);
        layOut(rows);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_dialogRecVisits_name)).getText().toString());
        // The dialog is dismissed after reading so it does not stay over the visit screen for
        // later steps.
        dialog.dismiss();
        return names;
    }
}
