/*
 * Signs in as every seeded user and checks the drawer's entries, the header's name and rank, and
 * the title and fragment that each entry opens. It then drives the toolbar filter dialog on the
 * dashboard and on the retailer list. MENUS drives both the loop over users and the expected
 * drawer that menu returns, while SCREENS pairs each title with the simple name of its fragment
 * class. Both tests rely on SessionTest's shared request counters, reset before each test, so that
 * waiting for inFlight to reach zero means every reply a screen asked for has arrived.
 */
package com.zennodor.hil;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The role menu - each role's drawer, the screen each entry opens, the rank shown in the
 * drawer's header, and the toolbar filter.
 */
public class RoleMenuTest extends AppTestCase {

    /**
     * Ends with a comma so that appending the category entries and Logout yields one
     * comma-separated list, e.g. PLAN + "View Plumbers,Logout".
     */
    private static final String PLAN = "Trip Manage,Dashboard,View Plan,Record Visits,View Visits,Workshop Monitoring,Record Workshop,View Workshop,View Distributors,View Retailers,";
    /**
     * Unlike PLAN this is a whole drawer: View Plan comes after Record Workshop here, and no
     * category entries follow.
     */
    private static final String MANAGER = "Trip Manage,Dashboard,Record Visits,View Visits,Workshop Monitoring,Record Workshop,View Plan,View Workshop,View Distributors,View Retailers,Logout";
    /** Seeded user (first name), the name the server gives, and the drawer of the user's role and category. */
    private static final String[][] MENUS = {
            {"amit", "Amit Shinde", PLAN + "View Plumbers,Logout"},
            {"pooja", "Pooja Pawar", PLAN + "View Painters,Logout"},
            {"rahul", "Rahul More", PLAN + "View Plumbers,View Painters,Logout"},
            {"kiran", "Kiran Jadhav", PLAN + "View Plumbers,Logout"},
            {"sneha", "Sneha Gaikwad", PLAN + "View Painters,Logout"},
            {"nitin", "Nitin Kale", PLAN + "View Plumbers,View Painters,Logout"},
            {"meera", "Meera Kulkarni", MANAGER},
            {"sunil", "Sunil Joshi", MANAGER},
            {"rajesh", "Rajesh Patil", MANAGER},
            {"anita", "Anita Deshmukh", "Trip Manage,Dashboard,View Visits,Workshop Monitoring,View Plan,View Workshop,View Distributors,View Retailers,Logout"},
            {"vikram", "Vikram Rao", "Dashboard,View Visits,Workshop Monitoring,View Plan,View Workshop,View Distributors,View Retailers,Logout"},
            {"farhan", "Farhan Shaikh", "Dashboard,Scanner,Coupon Finder,Logout"}};
    /** The screen each entry opens: title shown -> fragment class. */
    private static final List<String> SCREENS = Arrays.asList("Trip Manage=TripManageFragment", "Dashboard=DashboardFragment",
            "View Plan=SalesPlanningFragment", "Record Visits=RecordVisitsFragment", "View Visits=ViewVisitsFragment",
            "PWS Monitoring Report=PwsMonitoringRepFragment", "Record Workshop=PlumberWorkShopFragment", "View Workshop=ViewPwsFragment",
            "View Distributors=DistributorsFragment", "View Retailers=RetailersFragment", "View Plumbers=PlumbersFragment",
            "View Painters=PlumbersFragment", "Scanner=PlantScannerFragment", "Coupon Finder=PlantTrackCouponsFragment");

    @Before
    public void followRequests() {
        // follow clears the static URL list and counter, which this class shares with SessionTest,
        // and listens to the app's request queue.
        SessionTest.follow();
    }

    /**
     * Finds the row whose first column equals the user and splits its third column on commas; an
     * unknown user throws IllegalArgumentException carrying the name.
     */
    static List<String> menu(String user) {
        for (String[] menu : MENUS)
            if (menu[0].equals(user))
                return Arrays.asList(menu[2].split(","));
        throw new IllegalArgumentException(user);
    }

    /** The titles the drawer lists, in order. */
    static List<String> drawer(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.drawerList);
        // Gives the list an explicit 800 by 3000 pixel size and a layout pass, because a
        // RecyclerView creates its row views only during layout; the tall height leaves room for a
        // long drawer's rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        return texts(list);
    }

    static String title(MainActivity main) {
        // Reads the toolbar title, which assertScreen compares with the expected entry.
        return ((TextView) main.findViewById(R.id.tv_tittle)).getText().toString();
    }

    /** The fragment class of the screen shown. */
    private static String screen(MainActivity main) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container_body);
        // Renaming PlantDashboard to Dashboard lets a PlantDashboardFragment match the single
        // Dashboard=DashboardFragment pair in SCREENS.
        return shown.getClass().getSimpleName().replace("PlantDashboard", "Dashboard");
    }

    /** Asserts that the screen with this title (and its fragment) is shown. */
    private static void assertScreen(String user, MainActivity main, String title) {
        assertEquals(user, title, title(main));
        // Checks title and fragment as one "title=Fragment" pair, so an entry that opens the wrong
        // fragment fails even when its title is right; the message names the user and the pair.
        assertTrue(user + " " + title + "=" + screen(main), SCREENS.contains(title + "=" + screen(main)));
    }

    @Test
    public void everyRoleGetsItsMenuAndEachEntryOpensItsScreen() {
        for (String[] user : MENUS) {
            // Each user signs in with an email built from the first column and the shared
            // password.
            MainActivity main = loginAs(user[0] + "@hil.example", "secret123");
            SessionTest.settle("the first screen");
            List<String> titles = menu(user[0]);
            assertEquals(user[0], titles, drawer(main));
            assertEquals(user[1], ((TextView) main.findViewById(R.id.header_username)).getText().toString());
            // Expects the rank row to be visible for every user except the four named;
            // String.matches must match the whole name, so the alternation picks exactly those
            // four.
            assertEquals(user[0], !user[0].matches("sunil|anita|vikram|farhan"), main.findViewById(R.id.header_rank).getVisibility() == View.VISIBLE);
            // The first drawer entry is the screen shown right after sign-in.
            assertScreen(user[0], main, titles.get(0));
            // subList(1, size - 1) skips the first entry, already checked, and the last, Logout,
            // which every row ends with and which would end the session inside the loop.
            for (String entry : titles.subList(1, titles.size() - 1)) {
                SessionTest.open(main, entry);
                // The Workshop Monitoring entry opens a screen titled PWS Monitoring Report, so
                // that title is expected instead.
                assertScreen(user[0], main, entry.equals("Workshop Monitoring") ? "PWS Monitoring Report" : entry);
            }
        }
    }

    @Test
    public void toolbarFilterSetsTimeFrameOnTheDashboardAndCategoryElsewhere() throws Exception {
        // This user has the manager drawer, which holds both Dashboard and View Retailers.
        MainActivity main = loginAs("meera@hil.example", "secret123");
        SessionTest.open(main, "Dashboard");
        main.findViewById(R.id.main_dropdown_btn).performClick();
        // The dropdown opens the filter as a dialog; the latest dialog shown is the one used.
        Dialog filter = ShadowDialog.getLatestDialog();
        ((RadioButton) filter.findViewById(R.id.dialog_dashboard_puttyRadioBtn)).setChecked(true);
        ((RadioButton) filter.findViewById(R.id.dialog_dashboard_ytdRadioBtn)).setChecked(true);
        filter.findViewById(R.id.dialog_dashboard_submitBtn).performClick();
        // Waits until every request sent for the new filter has finished, so the figures read
        // below are the updated ones.
        waitUntil("the dashboard's replies", () -> SessionTest.inFlight.get() == 0);
        assertEquals("Dashboard", title(main));
        // The time frame goes into the first dropdown label with a trailing " - ", and the
        // category goes into the second.
        assertEquals("YTD - ", ((TextView) main.findViewById(R.id.main_dropdown_title1)).getText().toString());
        assertEquals("Putty", ((TextView) main.findViewById(R.id.main_dropdown_title2)).getText().toString());
        // The expected figures come from the server's reply to the same query the app makes with
        // the chosen time frame and category, not from fixed numbers.
        JSONObject primary = SessionTest.server("https://dashboard.example/api/android/v/1.0/dashboards/putty/finance?api_token=tok-meera&time_frame=ytd&category=putty")
                .getJSONObject("data").getJSONObject("primary_sales");
        // texts returns a List, whose toString joins entries with ", ", which is why the expected
        // substring uses that separator between labels and figures.
        String shown = texts(main.findViewById(R.id.container_body)).toString();
        assertTrue(shown, shown.contains("Primary Sales, Target, " + primary.getJSONObject("amount").get("target") + ", Actual, "
                + primary.getJSONObject("amount").get("actual") + ", Primary Sales (MT), Target, " + primary.getJSONObject("weight").get("target")
                + ", Actual, " + primary.getJSONObject("weight").get("actual") + ","));

        SessionTest.open(main, "View Retailers");
        // Before the category filter the retailer screen counts 2.
        assertShows(main.findViewById(R.id.container_body), "Total Retailers Count : 2");
        main.findViewById(R.id.main_dropdown_btn).performClick();
        filter = ShadowDialog.getLatestDialog();
        ((CheckBox) filter.findViewById(R.id.dialog_category_pipes_checkbox)).setChecked(true);
        // Only the pipes checkbox is ticked here, yet the label below lists Pipes and Putty, so
        // the Putty category chosen on the dashboard carries over.
        filter.findViewById(R.id.dialog_category_submitBtn).performClick();
        waitUntil("the retailers", () -> SessionTest.inFlight.get() == 0);
        assertEquals("Pipes, Putty", ((TextView) main.findViewById(R.id.main_dropdown_title2)).getText().toString());
        // Adding pipes raises the count from 2 to 5.
        assertShows(main.findViewById(R.id.container_body), "Total Retailers Count : 5");
    }
}
