/*
 * Drives the plumber and painter screens end to end under Robolectric. Each test logs in through
 * the shared base class, opens a drawer entry and waits for the server-fed list to settle. It then
 * clicks rows or their call buttons and checks either the dial intent or the details activity that
 * starts next. awaitRows reads rows as "name | class | sales" strings after laying the list out
 * tall, so rows below the small test screen are bound as children too. Details screens are read
 * either field by field or as a flat title/value list, once their reply has filled them.
 */
package com.zennodor.hil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plumbers and painters lists (PlumbersFragment) with their name filter and call icon,
 * and the details screens they open (PlumberDetailsActivity, ViewPaintersDetailsActivity). Sales are
 * the seed's tertiary sales naming the person: INR lakhs for plumbers, MT for painters.
 */
public class PlumbersTest extends AppTestCase {

    /**
     * Every login in this file uses this password; only the email picks the role and category.
     */
    private static final String PASSWORD = "secret123";

    /**
     * Checks the column headers, the row order and that the lower row's call icon dials that row's
     * own number. It then checks that clicking the top row passes its id, name and mobile to the
     * details screen.
     */
    @Test
    public void pipesAssociateSeesTheTeamsPlumbersBySalesDialsAndOpensDetails() {
        MainActivity main = loginAs("amit@hil.example", PASSWORD);
        openDrawerEntry(main, "View Plumbers");
        assertEquals(Arrays.asList("Plumber Name", "Tertiary Sales"), headers(main));
        // the server lists Vinod first; the screen puts the higher sales first
        RecyclerView list = awaitRows(main, "Suresh Waghmare | B | 7.87", "Vinod Jadhav | C | 0");

        // Child 1 is the row with lower sales, so this shows the call icon dials its own row's
        // number and not the top row's.
        list.getChildAt(1).findViewById(R.id.row_VP_callBtn).performClick();
        assertDials(main, "tel:9500000007");

        list.getChildAt(0).performClick();
        PlumberDetailsActivity details = nextActivity(main, PlumberDetailsActivity.class);
        // The order is id, name, mobile, as extras() gathers them.
        assertEquals(Arrays.asList("2", "Suresh Waghmare", "9500000002"), extras(details.getIntent()));
        // The last-coupon date is computed relative to today, so this assertion holds on whatever
        // day the test runs.
        assertEquals(Arrays.asList("Suresh Waghmare", "9500000002", "B", daysAgo(9), "5", "7.87", "6", "1", "Patil Sanitary Stores"),
                plumberDetails(details));
    }

    @Test
    public void nameFilterNarrowsTheListAndItsRowsDialAndOpenTheirOwnPlumber() {
        MainActivity main = loginAs("amit@hil.example", PASSWORD);
        openDrawerEntry(main, "View Plumbers");
        awaitRows(main, "Suresh Waghmare | B | 7.87", "Vinod Jadhav | C | 0");
        EditText filter = main.findViewById(R.id.Plumbers_filterNames);

        // "JADH" still matches, so the name filter ignores case.
        filter.setText("JADH");
        RecyclerView list = awaitRows(main, "Vinod Jadhav | C | 0");
        list.getChildAt(0).findViewById(R.id.row_VP_callBtn).performClick();
        assertDials(main, "tel:9500000007");
        list.getChildAt(0).performClick();
        PlumberDetailsActivity details = nextActivity(main, PlumberDetailsActivity.class);
        // The filtered row at position 0 carries its own id, so the filtered list maps its
        // positions to the matching plumbers and not to the full list's.
        assertEquals("7", details.getIntent().getStringExtra("id"));
        // no sales, redemptions or workshops yet; mapped to one retailer
        assertEquals(Arrays.asList("Vinod Jadhav", "9500000007", "C", "N/A", "0", "0", "1", "0", "N/A"), plumberDetails(details));

        filter.setText("xyz");
        // A filter that matches nothing hides the list rather than showing it empty. The same view
        // object is kept, so its visibility can be checked on the earlier reference.
        assertEquals(View.GONE, list.getVisibility());
        filter.setText("");
        // Clearing the filter must bring back the full list in the same sales order.
        awaitRows(main, "Suresh Waghmare | B | 7.87", "Vinod Jadhav | C | 0");
    }

    /**
     * The same fragment lists painters for this account, with the sales header in MT. The painter
     * details screen is a row list of title/value pairs rather than fixed fields.
     */
    @Test
    public void puttyAssociateGetsPaintersUnderViewPaintersAndOpensTheirDetails() {
        MainActivity main = loginAs("pooja@hil.example", PASSWORD);
        openDrawerEntry(main, "View Painters");
        assertEquals(Arrays.asList("Painter Name", "Tertiary Sales (MT)"), headers(main));
        RecyclerView list = awaitRows(main, "Dilip Sonawane | A | 5.82", "Santosh Bhosale | B | 0");

        list.getChildAt(0).performClick();
        ViewPaintersDetailsActivity details = nextActivity(main, ViewPaintersDetailsActivity.class);
        assertEquals(Arrays.asList("1", "Dilip Sonawane", "9400000001"), extras(details.getIntent()));
        RecyclerView rows = details.findViewById(R.id.vp_dataList);
        // Nine rows each give two texts, a title and a value, so texts() returns 18 strings.
        waitUntil("the painter's details", () -> tall(rows).getChildCount() == 9);
        assertEquals(Arrays.asList("Name", "Dilip Sonawane", "Mobile", "9400000001", "Class", "A", "Source", "Retailer Referral",
                "Last PWS Attended", "Colour World", "Distributor Name", "Kalyan Paints and Putty", "Distributor State", "Maharashtra",
                "Distributor City", "Mumbai", "Employee Mapped To", "Pooja Pawar"), texts(rows));
    }

    @Test
    public void eachEntryListsTheCategoryItNamesForPuttyMdosAndAllAccounts() {
        MainActivity sneha = loginAs("sneha@hil.example", PASSWORD); // mdo, putty
        openDrawerEntry(sneha, "View Painters");
        awaitRows(sneha, "Shankar Naik | C | 0");

        // A second login in the same test; the helper returns a fresh MainActivity for it.
        MainActivity rahul = loginAs("rahul@hil.example", PASSWORD); // associate, all
        openDrawerEntry(rahul, "View Painters");
        awaitRows(rahul, "Anil Chavan | A | 10.23");
        openDrawerEntry(rahul, "View Plumbers");
        assertEquals(Arrays.asList("Plumber Name", "Tertiary Sales"), headers(rahul));
        awaitRows(rahul, "Ganesh Salunkhe | C | 8.12");
    }

    @Test
    public void detailsOfSomeoneOutsideTheTeamShowTheServersMessageAndClose() {
        loginAs("amit@hil.example", PASSWORD);
        Activity plumber = Robolectric.buildActivity(PlumberDetailsActivity.class, detailsIntent(PlumberDetailsActivity.class, "1")).setup().get();
        assertEquals("The selected plumber is invalid.", closeStatusDialog());
        assertTrue(plumber.isFinishing());

        Activity painter = Robolectric.buildActivity(ViewPaintersDetailsActivity.class, detailsIntent(ViewPaintersDetailsActivity.class, "1")).setup().get();
        assertEquals("The selected painter is invalid.", closeStatusDialog());
        assertTrue(painter.isFinishing());
    }

    /** The extras PlumbersFragment puts in, for a row of another employee's team. */
    private static Intent detailsIntent(Class<?> cls, String id) {
        // The application context is used because no activity is running to build the intent from.
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls)
                .putExtra("_firmName", "Someone").putExtra("id", id).putExtra("_mobileVal", "9000000000");
    }

    private static List<String> headers(MainActivity main) {
        return Arrays.asList(text(main, R.id.plumbers_nameText), text(main, R.id.plumbers_teriText));
    }

    /** Waits until the list shows exactly these rows ("name | class | sales"), and returns it. */
    private static RecyclerView awaitRows(MainActivity main, String... want) {
        // shown lives outside the lambda so the rows from the last poll can go into the failure
        // message.
        RecyclerView list = main.findViewById(R.id.plumbersList);
        List<String> shown = new ArrayList<>();
        try {
            waitUntil("rows", () -> {
                // Cleared on every poll, because waitUntil re-runs the check until it is true or
                // times out.
                shown.clear();
                // While the list is hidden nothing is collected, so the check only passes once the
                // list shows exactly the wanted rows.
                for (int i = 0; list.getVisibility() == View.VISIBLE && i < tall(list).getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    shown.add(text(row, R.id.row_VP_name) + " | " + text(row, R.id.row_VP_category) + " | " + text(row, R.id.row_VP_sales));
                }
                return shown.equals(Arrays.asList(want));
            });
        } catch (AssertionError e) {
            // Replaces waitUntil's failure with one that lists both the wanted rows and the last
            // rows seen.
            throw new AssertionError("rows " + Arrays.asList(want) + ", shown " + shown);
        }
        return list;
    }

    /** Lays the list out tall enough for all its rows (the test screen is small). */
    private static RecyclerView tall(RecyclerView list) {
        // An exact 800 by 3000 measure and layout makes the RecyclerView bind rows that would fall
        // below a small screen as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        return list;
    }

    private static void assertDials(MainActivity main, String uri) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks the
        // next started intent in order.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(uri, dial.getDataString());
    }

    private static List<String> extras(Intent in) {
        return Arrays.asList(in.getStringExtra("id"), in.getStringExtra("_firmName"), in.getStringExtra("_mobileVal"));
    }

    /** Name, mobile, class, last coupon redeemed, coupons redeemed, sales, retailers, workshops, last purchased from. */
    private static List<String> plumberDetails(PlumberDetailsActivity a) {
        // The class text stays empty until the reply is shown, so it serves as the sign that the
        // details have loaded.
        waitUntil("the plumber's details", () -> !text(a, R.id.tv_plumber_class_type).isEmpty());
        List<String> out = new ArrayList<>();
        for (int id : new int[]{R.id.tv_plumber_name, R.id.tv_plumber_mobile_no, R.id.tv_plumber_class_type, R.id.tv_last_coupon_redeemed,
                R.id.tv_total_coupons_redeemed, R.id.tv_total_purchase_amount, R.id.tv_retailers_mapped, R.id.tv_plumbers_ws_attended,
                R.id.tv_plumbers_last_purchased})
            out.add(text(a, id));
        return out;
    }

    /** The message of the status dialog (not the progress dialog), after pressing its OK. */
    private static String closeStatusDialog() {
        // The title view is required because the progress dialog shown during a request is also
        // the latest dialog but lacks it.
        waitUntil("the status dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_titleVal) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(R.id.dialog_titleVal)).getText().toString();
        d.findViewById(R.id.dialog_okBtn).performClick();
        return message;
    }

    private static String daysAgo(int days) {
        // For example, daysAgo(9) gives the date nine days before today in day-month-year form,
        // the format the details screen shows.
        return LocalDate.now().minusDays(days).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }


    private static String text(View v, int id) {
        // The cast also covers EditText, which extends TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
