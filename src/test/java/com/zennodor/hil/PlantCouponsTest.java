/*
 * Robolectric tests that log in as one plant user and check four areas: the dashboard counts for
 * all time and for a date range, activating coupons from scanned QR codes, deactivating them from
 * typed serial ranges and single serials, and the coupon finder. The @Config shadow sends every
 * started intent through a Parcel, so the list screen gets the lists as they were when the
 * activity was started. Dashboard counts are read by assertCounts, which polls until all four
 * match. After a submit, each scan test goes back to the dashboard and checks the counts the
 * server now reports. The helpers find the shown tab fragment of the codes activity and turn the
 * list rows into "serial colour" strings.
 */
package com.zennodor.hil;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.zennodor.hil.fragments.plantfragments.SubPlantManualEntryFragment;
import com.zennodor.hil.fragments.plantfragments.SubPlantScanQRFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import info.androidhive.barcode.BarcodeReader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plant (dispatcher) screens - dashboard, activating and deactivating coupons by scan
 * or serial number, the invalid-coupons list, and the coupon finder.
 */
@Config(shadows = PlantCouponsTest.ParcellingInstrumentation.class)
public class PlantCouponsTest extends AppTestCase {

    /**
     * Copies a started Intent through a Parcel, as a device does when an activity is started, so
     * the list screen gets the lists as they were then (the app clears its own lists right after).
     */
    @Implements(Instrumentation.class)
    public static class ParcellingInstrumentation extends ShadowInstrumentation {
        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target,
                                                                   Intent intent, int requestCode, Bundle options) {
            // The intent is written to a fresh Parcel and read back, so the receiver gets a copy
            // rather than the caller's object.
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            // Reading has to start from the beginning of what was just written, so the position is
            // rewound.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // The parcel goes back to its pool once the copy is built; the copy does not depend on
            // it.
            parcel.recycle();
            // Only the copy is passed on to Robolectric's own start handling.
            return super.execStartActivity(who, thread, token, target, copy, requestCode, options);
        }
    }

    private static final String USER = "farhan@hil.example", PASSWORD = "secret123";

    @Test
    public void dashboardShowsTheServersCountsTillDateAndForARange() {
        MainActivity main = loginAs(USER, PASSWORD);
        openDrawerEntry(main, "Dashboard");
        // The order is activated, dispatched, remaining, deactivated, as in assertCounts.
        assertCounts(main, "35", "15", "15", "5");

        // Switching "till date" off enables Submit; a range needs both dates.
        main.findViewById(R.id.plantDashboard_tillDateSwitch).performClick();
        main.findViewById(R.id.plantDashboard_submitBtn).performClick();
        // Pressing Submit with no date sets the error on the from-date field.
        assertEquals("Please select a Date", ((TextView) main.findViewById(R.id.plantDashboard_fromDate)).getError().toString());

        // A range from five days ago to today gives the lower counts checked at 447.
        pickDate(main, R.id.plantDashboard_fromDate, LocalDate.now().minusDays(5));
        pickDate(main, R.id.plantDashboard_toDate, LocalDate.now());
        main.findViewById(R.id.plantDashboard_submitBtn).performClick();
        assertCounts(main, "6", "4", "6", "5");
    }

    @Test
    public void scannedCodesAreActivatedAndTheRefusedOnesListedRed() {
        MainActivity main = loginAs(USER, PASSWORD);
        PlantADCodesActivity codes = openCodes(main, R.id.plantScanner_activatedBtn);
        SubPlantScanQRFragment scan = fragment(codes, SubPlantScanQRFragment.class);
        View tab = scan.getView();
        tab.findViewById(R.id.plantScanQR_submitBtn).performClick();
        assertEquals("No Barcodes Scanned to Submit!", dialogMessage());

        // The reader's listener is called directly with Barcode objects, so no camera frames are
        // needed.
        BarcodeReader reader = (BarcodeReader) scan.getChildFragmentManager().findFragmentById(R.id.bc_fragment);
        // HILQR100001 is sent twice; the count of 3 at 465 shows the repeat is not counted again.
        for (String code : new String[]{"HILQR100001", "HILQR100021", "HILQR100002", "HILQR100001"}) {
            Barcode b = new Barcode();
            b.displayValue = code;
            reader.getListener().onScanned(b);
        }
        assertEquals("3", ((TextView) tab.findViewById(R.id.plantScanQR_countFab)).getText().toString());
        tab.findViewById(R.id.plantScanQR_countFab).performClick();
        // Before submit, every scanned row is black; after submit, rows turn green for accepted
        // and red for refused.
        assertEquals(Arrays.asList("HILQR100001 black", "HILQR100021 black", "HILQR100002 black"),
                rows(nextActivity(codes, PlantScanQRListActivity.class)));

        tab.findViewById(R.id.plantScanQR_submitBtn).performClick();
        // Two codes are valid and one is refused, which gives the 2/1 split of the result dialog.
        Dialog result = resultDialog("2", "1");
        result.findViewById(R.id.dialog_plantCodes_invalidCouponsBtn).performClick();
        assertEquals(Arrays.asList("HILQR100001 green", "HILQR100021 red", "HILQR100002 green"),
                rows(nextActivity(codes, PlantScanQRListActivity.class)));
        // The scan count is reset to 0 after the submit.
        assertEquals("0", ((TextView) tab.findViewById(R.id.plantScanQR_countFab)).getText().toString());

        backToDashboard(main);
        // Two activations raise activated from 35 to 37 and remaining from 15 to 17.
        assertCounts(main, "37", "15", "17", "5");
    }

    @Test
    public void typedSerialsAreDeactivatedByRangeAndSingleEntries() {
        MainActivity main = loginAs(USER, PASSWORD);
        PlantADCodesActivity codes = openCodes(main, R.id.plantScanner_deactivatedBtn);
        ((TabLayout) codes.findViewById(R.id.plantADCodes_tab_layout)).getTabAt(1).select();
        View tab = fragment(codes, SubPlantManualEntryFragment.class).getView();
        tab.findViewById(R.id.plantManualEntry_submitBtn).performClick();
        assertEquals("Please enter a Serial Number!", dialogMessage());

        ((EditText) tab.findViewById(R.id.plantManualEntry_fromSerial)).setText("100021");
        ((EditText) tab.findViewById(R.id.plantManualEntry_toSerial)).setText("100023");
        tab.findViewById(R.id.plantManualEntry_addMoreBtn).performClick();
        LinearLayout singles = tab.findViewById(R.id.plantManualEntry_manualLayout);
        ((EditText) singles.getChildAt(0)).setText("100024");
        ((EditText) singles.getChildAt(1)).setText("100001");
        tab.findViewById(R.id.plantManualEntry_submitBtn).performClick();
        Dialog result = resultDialog("4", "1");
        result.findViewById(R.id.dialog_plantCodes_invalidCouponsBtn).performClick();
        assertEquals(Arrays.asList("100021 green", "100022 green", "100023 green", "100024 green", "100001 red"),
                rows(nextActivity(codes, PlantScanQRListActivity.class)));

        backToDashboard(main);
        // Four deactivations raise deactivated from 5 to 9 and lower remaining from 15 to 11.
        assertCounts(main, "35", "15", "11", "9");
    }

    @Test
    public void couponFinderShowsTheCouponOrTheServersMessage() {
        MainActivity main = loginAs(USER, PASSWORD);
        openDrawerEntry(main, "Coupon Finder");
        EditText serial = main.findViewById(R.id.plantTrackCoupons_serialNumbersEdit);
        main.findViewById(R.id.plantTrackCoupons_trackBtn).performClick();
        assertEquals("Please enter Serial/Coupon Number", serial.getError().toString());

        serial.setText("100051");
        main.findViewById(R.id.plantTrackCoupons_trackBtn).performClick();
        // The SKU text is awaited because the finder fills its fields from a reply that is not yet
        // there right after the click.
        waitUntil("the coupon", () -> text(main, R.id.plantTrackCoupons_skuText).equals("Wall Putty 20 kg"));
        assertEquals(Arrays.asList("100051", "Redeemed", "Bengaluru", "Karnataka", "Yes", "No"),
                Arrays.asList(text(main, R.id.plantTrackCoupons_serialNumberText), text(main, R.id.plantTrackCoupons_statusText),
                        text(main, R.id.plantTrackCoupons_cityText), text(main, R.id.plantTrackCoupons_stateText),
                        text(main, R.id.plantTrackCoupons_rbpText), text(main, R.id.plantTrackCoupons_rbdText)));

        serial.setText("999999");
        main.findViewById(R.id.plantTrackCoupons_trackBtn).performClick();
        assertEquals("No coupon found with serial number 999999.", dialogMessage());
    }

    private static PlantADCodesActivity openCodes(MainActivity main, int button) {
        // The camera permission is granted before the scanner opens, so its tabs can be built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openDrawerEntry(main, "Scanner");
        main.findViewById(button).performClick();
        PlantADCodesActivity codes = nextActivity(main, PlantADCodesActivity.class);
        // The tabs are taken as built once the manual entry fragment has a view.
        waitUntil("the tabs", () -> fragment(codes, SubPlantManualEntryFragment.class) != null);
        return codes;
    }

    /** A second drawer tap, a second after the first (sooner, the drawer's gesture detector takes it for a double tap). */
    private static void backToDashboard(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        openDrawerEntry(main, "Dashboard");
    }

    private static <T extends Fragment> T fragment(PlantADCodesActivity codes, Class<T> cls) {
        // Only fragments that have a view count, so one that has been added but not yet created is
        // skipped.
        for (Fragment f : codes.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f) && f.getView() != null)
                return cls.cast(f);
        return null;
    }


    private static void assertCounts(MainActivity main, String activated, String dispatched, String remaining, String deactivated) {
        List<String> want = Arrays.asList(activated, dispatched, remaining, deactivated);
        int[] ids = {R.id.plantDashboard_activatedVal, R.id.plantDashboard_dispatchedVal, R.id.plantDashboard_ripVal, R.id.plantDashboard_deactivatedVal};
        List<String> shown = new ArrayList<>();
        try {
            waitUntil("counts " + want, () -> {
                // The list is rebuilt on every poll, so after a timeout it holds the last values
                // seen rather than a mix of polls.
                shown.clear();
                for (int id : ids)
                    shown.add(main.findViewById(id) == null ? "-" : text(main, id));
                return shown.equals(want);
            });
        } catch (AssertionError e) {
            // The last values shown are added to the timeout message, so a wrong count is visible
            // next to the expected ones.
            throw new AssertionError(e.getMessage() + ", shown " + shown);
        }
    }

    private static void pickDate(MainActivity main, int field, LocalDate date) {
        main.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0 and LocalDate from 1, so March (3) is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date callback fill the field before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The valid/invalid result dialog, once the server's reply filled it. */
    private static Dialog resultDialog(String valid, String invalid) {
        // Waiting for the valid-count view tells the result dialog apart from any earlier dialog.
        waitUntil("the result dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_plantCodes_validCouponsVal) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(valid, invalid), Arrays.asList(
                ((TextView) d.findViewById(R.id.dialog_plantCodes_validCouponsVal)).getText().toString(),
                ((TextView) d.findViewById(R.id.dialog_plantCodes_invalidCouponsVal)).getText().toString()));
        return d;
    }

    /** Each listed serial with the colour of its row. */
    private static List<String> rows(PlantScanQRListActivity list) {
        RecyclerView view = list.findViewById(R.id.plantScanQRList_list);
        // The app's colours are read from resources, so they can be compared with each row's text
        // colour.
        int green = ContextCompat.getColor(list, R.color.greenColor), red = ContextCompat.getColor(list, R.color.redColor);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView row = view.getChildAt(i).findViewById(R.id.row_plantScanQR_serial);
            int c = row.getCurrentTextColor();
            // A colour that is not green, red or black is written in hex, so 0xff0000ff shows as
            // "#ff0000ff".
            out.add(row.getText() + (c == green ? " green" : c == red ? " red" : c == Color.BLACK ? " black" : " #" + Integer.toHexString(c)));
        }
        return out;
    }
}
