/*
 * Logs in through the app's own screens under Robolectric and changes what the Dashboard shows
 * through the toolbar dropdown, the drawer and the filter dialog. Each figure on screen is
 * compared with String.valueOf of the matching value in a reply fetched straight from the backend
 * with the same token and query. The open counter is fed by a listener on the app's Volley queue,
 * and settle waits on it, so a screen is read only once every request the app queued has finished.
 * Where a figure could match by chance, an assertNotEquals first shows that the expected value
 * differs from the earlier or unfiltered one.
 */
package com.zennodor.hil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Dashboard's Finance, Customer and Operations tabs, the toolbar's category and time
 * frame, and the dashboard filter (FilterDialogX). Expected figures are asked of the backend
 * replacement directly: for the same account and period, or for the filtered employee's own account.
 */
public class DashboardTest extends AppTestCase {

    /**
     * Requests the app has queued minus those that have finished, so it is above zero while a
     * reply is pending. JUnit makes a new instance for each test, so each test's count starts at
     * zero.
     */
    private final AtomicInteger open = new AtomicInteger();

    /** Counts the app's requests still unanswered, so that a test can wait for all replies. */
    @Before
    public void countRequests() {
        // Registered before each test, so requests queued by the login and the first screen are
        // counted too. Events other than QUEUED and FINISHED leave the count unchanged.
        MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                open.incrementAndGet();
            else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                open.decrementAndGet();
        });
    }

    /**
     * Idles the main looper, where Volley delivers replies and the screens' callbacks run, until
     * the count is zero, and fails after waitUntil's fifteen seconds. If nothing is pending, it
     * returns after a single idle pass.
     */
    private void settle() {
        waitUntil("the server's replies", () -> open.get() == 0);
    }

    /** "data" of the dashboard reply the server computes for the token and params (name, value ...). */
    private static JSONObject server(String token, String path, String... params) throws Exception {
        // params alternate name and value. For example, path finance with time_frame, mtd appends
        // finance?api_token=<token>&time_frame=mtd to the dashboards base. A name may repeat, as
        // city_id[] does in the cities test, and URLEncoder turns its brackets into %5B%5D. An odd
        // count of params throws ArrayIndexOutOfBoundsException, because the last name has no
        // value.
        StringBuilder url = new StringBuilder("https://dashboard.example/api/android/v/1.0/dashboards/" + path + "?api_token=" + token);
        for (int i = 0; i < params.length; i += 2)
            url.append('&').append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        // This fetch runs on the test thread, outside the app's Volley queue, so it never changes
        // the open count. The \A delimiter makes Scanner read the whole body as one token. A reply
        // without a data object makes getJSONObject throw JSONException.
        try (InputStream in = new URL(url.toString()).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
        }
    }


    /**
     * Dialog counterpart of the inherited text(Activity, int). It throws ClassCastException if the
     * id names a view that is not a TextView.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Selects the spinner entry showing this text, as a tap in its list does. */
    private static void pick(Spinner spinner, String entry) {
        // Compares String.valueOf of each adapter item with entry, so the first entry showing that
        // exact text is chosen. The main looper is then idled, so the selection callback and any
        // work it posts run before the caller goes on.
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(entry)) {
                spinner.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        // When no entry matches, for example because the server's list has not arrived, the test
        // fails here instead of going on with the previous choice.
        throw new AssertionError("No " + entry + " in the spinner");
    }

    /** Taps the Operations tab and waits for its figures. */
    private void openOperations(Activity a) {
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Index 2 is the third tab. The wait ends once the view for the conducted PM figure
        // exists, and settle then lets the tab's requests finish before any figure is read.
        waitUntil("the Operations tab", () -> a.findViewById(R.id.tv_pm_conducted_actual) != null);
        settle();
    }

    /**
     * Computes the day the same way pickDate does, so the expected query names the days set in the
     * filter. Calendar.add crosses month and year ends, so daysAgo(40) always falls in an earlier
     * month. Locale.US keeps the digits the same whatever the default locale is.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime());
    }

    /** Taps a date field of the filter and sets that day in its picker. */
    private static void pickDate(Dialog filter, int field, int daysAgo) {
        // The tap must make a DatePickerDialog the latest dialog; any other dialog fails the cast.
        // Calendar.MONTH is zero-based like updateDate's month, so it is passed through unchanged.
        // The idle after the positive button delivers the date callback, so the field shows the
        // day before the next step.
        filter.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The dialog is taken right after the click. settle then waits for the requests the dialog
     * starts, so its spinners already hold the server's entries when pick searches them.
     */
    private Dialog openFilter(Activity a) {
        a.findViewById(R.id.Dashboard_filterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        settle();
        return filter;
    }

    @Test
    public void tabsShowTheServersFiguresForTheToolbarsCategoryAndTimeFrame() throws Exception {
        MainActivity main = loginAs("vikram@hil.example", "secret123"); // coo: the Dashboard is the first screen
        settle();
        // Expected figures for the account's own token and time frame mtd, the frame the screen is
        // compared with before the dropdown is used. Sales objects nest actual and target, while
        // b2b_sales is a top-level value.
        JSONObject fin = server("tok-vikram", "finance", "time_frame", "mtd");
        JSONObject cst = server("tok-vikram", "customer", "time_frame", "mtd");
        assertEquals(String.valueOf(fin.getJSONObject("primary_sales").get("actual")), text(main, R.id.fin_pri_actualVal));
        assertEquals(String.valueOf(fin.getJSONObject("secondary_sales").get("target")), text(main, R.id.fin_sec_targetVal));
        assertEquals(String.valueOf(fin.get("b2b_sales")), text(main, R.id.tv_b2bp_actualsVal));
        assertEquals(String.valueOf(cst.getJSONObject("existing").get("channel_distributors")), text(main, R.id.cst_mExistDistVal));
        assertEquals(String.valueOf(cst.getJSONObject("out_standing").get("_60")), text(main, R.id.tv_pws_conducted_target_3060));

        // The toolbar's dropdown: Putty, YTD.
        main.findViewById(R.id.main_dropdown_btn).performClick();
        // The dropdown is a dialog: its radio buttons choose Putty and YTD, and only its submit
        // button applies them. settle then waits for the refetch.
        Dialog dropdown = ShadowDialog.getLatestDialog();
        dropdown.findViewById(R.id.dialog_dashboard_puttyRadioBtn).performClick();
        dropdown.findViewById(R.id.dialog_dashboard_ytdRadioBtn).performClick();
        dropdown.findViewById(R.id.dialog_dashboard_submitBtn).performClick();
        settle();
        JSONObject putty = server("tok-vikram", "putty/finance", "time_frame", "ytd");
        JSONObject amount = putty.getJSONObject("primary_sales").getJSONObject("amount");
        JSONObject sku = putty.getJSONObject("sku_ratio");
        // Shows that the primary figure has changed from the mtd value, so the equality below
        // cannot pass on the old screen.
        assertNotEquals(text(main, R.id.fin_pri_actualVal), String.valueOf(fin.getJSONObject("primary_sales").get("actual")));
        assertEquals(String.valueOf(amount.get("actual")), text(main, R.id.fin_pri_actualVal));
        assertEquals(String.valueOf(putty.getJSONObject("primary_sales").getJSONObject("weight").get("actual")), text(main, R.id.pri_sale_mt_actualVal));
        assertEquals(String.valueOf(putty.getJSONObject("tertiary_sales").getJSONObject("actual").get("painter")), text(main, R.id.fin_ter_actualVal));
        // The SKU ratio is four whole numbers joined by space, colon, space, in the order one,
        // five, twenty, fourty. For example, values 2, 5, 3 and 1 show as 2 : 5 : 3 : 1.
        assertEquals(sku.getInt("one") + " : " + sku.getInt("five") + " : " + sku.getInt("twenty") + " : " + sku.getInt("fourty"), text(main, R.id.sku_actualVal));
        // With Putty chosen, the units read (MT) and the influencer label reads Painters.
        assertEquals("(MT)", text(main, R.id.tv_cp_units));
        assertEquals("Painters", text(main, R.id.customer_influencerText));
        JSONObject painters = server("tok-vikram", "putty/customer", "time_frame", "ytd");
        assertEquals(String.valueOf(painters.getJSONObject("existing").get("channel_distributors")), text(main, R.id.cst_mExistDistVal));
        // With Putty and YTD in effect, the Operations tab is compared with the putty/operations
        // reply. plumbers_in_pm is read with getInt, which truncates a decimal value before the
        // comparison.
        openOperations(main);
        JSONObject ops = server("tok-vikram", "putty/operations", "time_frame", "ytd");
        assertEquals("Painters Addressed", text(main, R.id.operations_plumbersText));
        assertEquals(String.valueOf(ops.getJSONObject("pm").get("actual")), text(main, R.id.tv_pm_conducted_actual));
        assertEquals(String.valueOf(ops.getJSONObject("shop_boards").get("actual")), text(main, R.id.tv_shop_board_actual));
        assertEquals(String.valueOf(ops.getJSONObject("plumbers_in_pm").getInt("attended")), text(main, R.id.tv_plumber_pm_cond));
    }

    @Test
    public void employeeFilterShowsThatEmployeesFiguresForTheDates() throws Exception {
        // For this account the Dashboard is not the first screen, so it is opened from the drawer,
        // and its requests are settled before the filter is used.
        MainActivity main = loginAs("meera@hil.example", "secret123"); // asm
        openDrawerEntry(main, "Dashboard");
        settle();
        Dialog filter = openFilter(main);
        // The role choice is settled before OK is tried, so that the replies it triggers, such as
        // the employee list, are in.
        pick(filter.findViewById(R.id.dialog_roleSelect), "MDO");
        settle();
        // OK before choosing an employee: the dialog asks for one and stays open.
        filter.findViewById(R.id.dialog_filterBtn).performClick();
        // The refusal shows in the dialog's own text, the dialog stays open and the main screen's
        // role value keeps its prompt, so nothing was applied.
        assertEquals("Please select Employee!", text(filter, R.id.dialog_noDataText));
        assertTrue(filter.isShowing());
        assertEquals("Please select Role from filter", text(main, R.id.dashboard_roleVal));

        // Employee first, then a from date 40 days back and a to date 10 days back. OK then closes
        // the dialog, and settle waits for the refetch.
        pick(filter.findViewById(R.id.dialog_selectDis), "Kiran Jadhav");
        pickDate(filter, R.id.dialog_fromDate, 40);
        pickDate(filter, R.id.dialog_toDate, 10);
        filter.findViewById(R.id.dialog_filterBtn).performClick();
        settle();
        assertEquals("MDO", text(main, R.id.dashboard_roleText));
        assertEquals("Kiran Jadhav", text(main, R.id.dashboard_roleVal));
        // The expected query sends time_frame mtd together with both dates, and it is fetched with
        // the chosen employee's own token.
        String[] dates = {"time_frame", "mtd", "from_date", daysAgo(40), "to_date", daysAgo(10)};
        JSONObject kiran = server("tok-kiran", "finance", dates);
        // These two checks rule out a pass by chance: the logged-in account's figure for the same
        // dates and the employee's figure for mtd without dates both differ from the expected one.
        assertNotEquals(server("tok-meera", "finance", dates).getJSONObject("primary_sales").get("actual"), kiran.getJSONObject("primary_sales").get("actual"));
        assertNotEquals(server("tok-kiran", "finance", "time_frame", "mtd").getJSONObject("primary_sales").get("actual"), kiran.getJSONObject("primary_sales").get("actual"));
        assertEquals(String.valueOf(kiran.getJSONObject("primary_sales").get("actual")), text(main, R.id.fin_pri_actualVal));
        assertEquals(String.valueOf(kiran.getJSONObject("primary_sales").get("target")), text(main, R.id.fin_pri_targetVal));
        assertEquals(String.valueOf(kiran.get("b2b_sales")), text(main, R.id.tv_b2bp_actualsVal));
        openOperations(main);
        // Under the employee filter, the Operations tab is compared with the operation path's
        // reply for the same dates.
        JSONObject ops = server("tok-kiran", "operation", dates);
        assertEquals(String.valueOf(ops.getJSONObject("pm").get("actual")), text(main, R.id.tv_pm_conducted_actual));
        assertEquals(String.valueOf(ops.getJSONObject("shop_boards").get("actual")), text(main, R.id.tv_shop_board_actual));
    }

    @Test
    public void stateAndCitiesFilterShowsTheFiguresOfThoseCities() throws Exception {
        MainActivity main = loginAs("vikram@hil.example", "secret123");
        settle();
        // The secondary figure before filtering, used below to show that the filter changed it.
        String before = text(main, R.id.fin_sec_actualVal);
        Dialog filter = openFilter(main);
        // settle after the state radio and after the state choice, so the replies those choices
        // trigger are in before the next list is used.
        filter.findViewById(R.id.dialog_stateSelectRadio).performClick();
        settle();
        pick(filter.findViewById(R.id.dialog_stateSelect), "Maharashtra");
        settle();
        filter.findViewById(R.id.dialog_selectCity).performClick();
        // The city selector opens a multi-choice AlertDialog. String.matches needs the whole text
        // to match, so clickOnItem toggles only the items that read exactly Mumbai or Pune, and
        // the positive button applies them.
        ShadowAlertDialog cities = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < cities.getItems().length; i++)
            if (cities.getItems()[i].toString().matches("Mumbai|Pune"))
                cities.clickOnItem(i);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The state filter has its own button, separate from the employee filter's OK.
        filter.findViewById(R.id.dialog_statefilterBtn).performClick();
        settle();
        // The expected query repeats city_id[] once per chosen city, and server encodes each pair
        // on its own, so both cities reach the backend.
        String[] place = {"time_frame", "mtd", "state_id", "1", "city_id[]", "1", "city_id[]", "2"};
        JSONObject fin = server("tok-vikram", "finance", place);
        assertNotEquals(before, String.valueOf(fin.getJSONObject("secondary_sales").get("actual")));
        assertEquals(String.valueOf(fin.getJSONObject("secondary_sales").get("actual")), text(main, R.id.fin_sec_actualVal));
        assertEquals(String.valueOf(fin.get("distributor_sales")), text(main, R.id.tv_cp_actualsVal));
        JSONObject cst = server("tok-vikram", "customer", place);
        assertEquals(String.valueOf(cst.getJSONObject("existing").get("retailers")), text(main, R.id.cst_mExistRetailersVal));
        assertEquals(String.valueOf(cst.getJSONObject("out_standing").get("less_than_30")), text(main, R.id.tv_pws_conducted_target_l30));
    }

    @Test
    public void dashboardShowsFiguresAfterADistributorWasAdded() throws Exception {
        // Called here just as DistributorFormTest's @Before calls it, because this test goes
        // through the distributor helpers of those two classes.
        DistributorsTest.freshDexterAndRequestCount();
        MainActivity main = DistributorsTest.openDistributors("kiran"); // mdo, pipes
        APDistActivity form = DistributorFormTest.form(main, R.id.DistPipeline_pipelineBtn);
        ((CheckBox) form.findViewById(R.id.APD_checkbox_pipes)).setChecked(true);
        DistributorFormTest.names(form, "Sai Plumbing Mart", "Sai Patil", "9811100002", "3, Camp Road");
        DistributorFormTest.placeAndNext(form, "Maharashtra", "Nagpur");
        DistributorFormTest.select(form, R.id.APD_pipes_typeSpinner, "Wholesaler");
        DistributorFormTest.type(form, R.id.APD_pipes_monthlyTurnover, "2");
        DistributorFormTest.type(form, R.id.APD_pipes_PF_month, "5");
        // The next step and the stage are picked by position from the server's lists, so the test
        // does not depend on their names.
        DistributorFormTest.pick(form, R.id.APD_pipes_nextStepSpinner, 1);
        DistributorFormTest.pick(form, R.id.APD_pipes_currentStatusSpinner, 1);
        // With only pipes checked, the pipes page's button sends the form and does not lead on to
        // a putty page.
        form.findViewById(R.id.APD_pipes_nextBtn).performClick();
        // Its OK clears the toolbar's category and closes the form.
        assertEquals("Saved Successfully!", DistributorsTest.statusMessage());
        assertTrue(form.isFinishing());

        // Back on the Dashboard through the drawer, the figures must be the account's own mtd
        // ones. The units differ from the (MT) the first test sees with Putty chosen.
        openDrawerEntry(main, "Dashboard");
        settle();
        JSONObject fin = server("tok-kiran", "finance", "time_frame", "mtd");
        assertEquals(String.valueOf(fin.getJSONObject("primary_sales").get("actual")), text(main, R.id.fin_pri_actualVal));
        assertEquals("(INR Lakhs)", text(main, R.id.tv_cp_units));
        JSONObject cst = server("tok-kiran", "customer", "time_frame", "mtd");
        assertEquals(String.valueOf(cst.getJSONObject("existing").get("project_distributors")), text(main, R.id.cst_mExistProjDistVal));
    }
}
