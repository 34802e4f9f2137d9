/*
 * Drives the plumber workshop screens end to end under Robolectric: it signs in, opens drawer
 * entries, fills spinners, date pickers and edit fields, then checks the dialogs, list rows and
 * images the app shows once its requests return. Most helpers end by idling the main looper, so
 * work the app has posted runs before the next check, and replies that come later are polled for
 * with waitUntil. The camera is faked in two steps: a capture activity is registered before each
 * test, and each photo is written into the file the app names in EXTRA_OUTPUT before RESULT_OK is
 * delivered. Expected names, counts and days are those the app's requests return for these
 * accounts.
 */
package com.zennodor.hil;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zennodor.hil.util.CustomVolleyRequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plumber workshops - recording one (photos from the camera app, bills, attendees),
 * viewing and editing a stored one, the day's workshops, and the ageing report.
 */
public class WorkshopsTest extends AppTestCase {

    /**
     * Three tests sign in with this account; the View Workshop test signs in with a different
     * account and the same password.
     */
    private static final String ASM = "meera@hil.example", PASSWORD = "secret123";
    /** A 3 x 2 PNG, as the camera app writes it into the file it is given. */
    private static final byte[] PHOTO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGM4oaEBQQxwFgBFdAaR8TH9JAAAAABJRU5ErkJggg==");

    /**
     * A camera app is installed, and the app may use the camera and read storage. Each test is a
     * new start of the app, so the image queue singleton of an earlier one is not reused.
     */
    @Before
    public void installCamera() {
        // This must run before the app first asks for the queue, so that this test's image
        // requests start from a null instance.
        ReflectionHelpers.setStaticField(CustomVolleyRequestQueue.class, "mInstance", null);
        // Without a matching resolver entry, the shadow package manager finds no activity for
        // ACTION_IMAGE_CAPTURE; the package and class names are not referred to anywhere else in
        // these tests.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Granted up front, so the app's permission checks pass before the camera is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void recordedWorkshopIsStoredWithItsPhotosAndAttendees() throws IOException {
        // Picking the category loads that category's retailers asynchronously, so the wait below
        // looks for one expected name before the whole list is compared.
        MainActivity main = loginAs(ASM, PASSWORD);
        openDrawerEntry(main, "Record Workshop");
        select(main.findViewById(R.id.recWorkshop_categorySelect), "Putty");
        Spinner retailers = main.findViewById(R.id.et_select_retailer);
        waitUntil("the putty retailers", () -> items(retailers).contains("Colour World"));
        // The placeholder stays first, the retailers follow sorted by name.
        assertEquals(Arrays.asList("Select Retailers", "Balaji Hardware", "Bhavani Tiles and Sanitary", "Colour World",
                "Krishna Traders", "Rang Mahal", "Shubham Paints"), items(retailers));

        // With no date yet, the error is set on the date field itself; with a date but no
        // retailer, the next submit writes into a separate error text view instead.
        main.findViewById(R.id.recWorkshop_submitBtn).performClick();
        assertEquals("Please Select a Date!", ((TextView) main.findViewById(R.id.tv_pwd_select_month)).getError().toString());
        // Three days back falls in the under-30-days band, which is why the ageing check at the
        // end finds this workshop under the green button.
        LocalDate day = LocalDate.now().minusDays(3);
        pickDate(main.findViewById(R.id.tv_pwd_select_month), day);
        main.findViewById(R.id.recWorkshop_submitBtn).performClick();
        assertEquals("No Retailers Selected!", ((TextView) main.findViewById(R.id.recWorkshop_retErrText)).getText().toString());

        // The date field is already filled, so openRecord only picks the retailer, and it checks
        // that the record screen shows that retailer and the day as dd-MM-yyyy.
        RecordPwsActivity rec = openRecord(main, "Balaji Hardware", day);
        // The record screen shows a dialog while it looks up the retailer and day; save waits for
        // a dialog with a title view, so the lookup must finish first.
        waitUntil("the lookup", () -> !ShadowDialog.getLatestDialog().isShowing());
        // Nothing has been entered yet, so validation stops at its first rule, the two workshop
        // images.
        save(rec, "Please Upload 2 PWS Images!");

        // The first try comes back from the camera without a photo.
        rec.findViewById(R.id.recPWS_firstPWSImageBtn).performClick();
        // A cancelled capture with no data brings a toast, and the repeated save shows that no
        // image was counted.
        ShadowActivity.IntentForResult cancelled = cameraStarted(rec);
        shadowOf(rec).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cannot Connect to Camera", ShadowToast.getTextOfLatestToast());
        save(rec, "Please Upload 2 PWS Images!");

        // Each takePhoto taps its button, picks "Take Picture" and answers the camera start with
        // the PNG bytes.
        takePhoto(rec, R.id.recPWS_firstPWSImageBtn);
        takePhoto(rec, R.id.recPWS_secondPWSImageBtn);
        assertEquals("Upload Done!", text(rec, R.id.recPWS_uploadSecondPWSTitle));
        // Validation runs in this order: images, then an expense with its bill, then the food
        // amount, then the attendees.
        save(rec, "Please Enter an Expense and Upload the Bill!");
        takePhoto(rec, R.id.recPWS_foodUploadBillBtn);
        takePhoto(rec, R.id.recPWS_giftUploadBillBtn);
        // Both bills are photographed but no amounts are typed, so the food amount is asked for
        // next.
        save(rec, "Please Enter Food Expense!");
        ((EditText) rec.findViewById(R.id.recPWS_foodBillEdit)).setText("1200");
        ((EditText) rec.findViewById(R.id.recPWS_giftBillEdit)).setText("450");
        ((EditText) rec.findViewById(R.id.recPWS_hallBillEdit)).setText("999"); // no bill: left out
        // Only the attendees are missing now; the hall amount has no bill, and the reopened
        // workshop below shows the hall field empty.
        save(rec, "Please enter the attended Plumber Details!");

        // The attendee screen is built from the intent the record screen started for a result.
        ManagePlumbersActivity people = openPlumbers(rec);
        addPerson(people, "Ganesh Jagtap", "95000", "A", "Painter");
        // A five-digit mobile is rejected with an error on the mobile field, and nothing is added.
        assertEquals("Please enter a Valid Phone Number!", ((EditText) people.findViewById(R.id.managePlumbers_mobileEdit)).getError().toString());
        addPerson(people, "Ganesh Jagtap", "9500000201", "A", "Painter");
        addPerson(people, "Vinod Salunkhe", "9500000202", "C", "Shop Boy");
        // Robolectric does not hand a finished activity's result to its starter, so closePlumbers
        // passes it across with receiveResult.
        closePlumbers(rec, people);
        // Two attendees, not three: the row with the short mobile number was never added.
        assertEquals("# Plumbers : 2", text(rec, R.id.recPWS_plumbersCountVal));
        // This message comes only after the upload, so save keeps polling for it rather than
        // reading it at once.
        save(rec, "PWS Submitted Successfully!");

        // Opened again, the retailer and day show the stored workshop, its photo served back.
        RecordPwsActivity shown = openRecord(main, "Balaji Hardware", day);
        // The edit button becomes visible only once the stored workshop has been loaded into the
        // screen.
        waitUntil("the stored workshop", () -> shown.findViewById(R.id.recPWS_editBtn).getVisibility() == View.VISIBLE);
        // Food and gift come back, while the hall amount typed without a bill does not; the first
        // image title now offers viewing instead of uploading.
        assertEquals(Arrays.asList("1200", "", "450", "View Image"), Arrays.asList(text(shown, R.id.recPWS_foodBillEdit),
                text(shown, R.id.recPWS_hallBillEdit), text(shown, R.id.recPWS_giftBillEdit), text(shown, R.id.recPWS_uploadFirstPWSTitle)));
        // The types come back in lowercase: "Painter" was chosen, and "painter" is listed.
        assertEquals(Arrays.asList("Ganesh Jagtap 9500000201 A painter", "Vinod Salunkhe 9500000202 C shop boy"), people(openPlumbers(shown)));
        shown.findViewById(R.id.recPWS_firstPWSImageBtn).performClick();
        // A 3 x 2 bitmap matches the photo written by takePhoto, so the served image is the one
        // that was uploaded.
        assertShowsPhoto(3, 2);

        // The ageing report now counts the retailer's workshop of three days ago.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Before this, one second of main looper time is idled so pending delayed work runs before
        // the screen changes.
        openDrawerEntry(main, "Workshop Monitoring");
        TextView info = main.findViewById(R.id.rwViewAgeingRep_infoVal);
        waitUntil("the report", () -> info.getText().toString().startsWith("Showing"));
        main.findViewById(R.id.rwViewAgeingRep_greenBtn).performClick();
        // The whole row list is the failure message, so a missing row shows what was there
        // instead.
        assertTrue(ageingRows(main).toString(), ageingRows(main).contains("Mahalaxmi Hardware|Balaji Hardware|" + app(day)));
    }

    @Test
    public void storedWorkshopIsShownAndAnEditSaved() {
        MainActivity main = loginAs(ASM, PASSWORD);
        openDrawerEntry(main, "Record Workshop");
        // A retailer that already has a workshop stored for today, so the screen opens in view
        // mode.
        RecordPwsActivity rec = openRecord(main, "Patil Sanitary Stores", LocalDate.now());
        waitUntil("the stored workshop", () -> rec.findViewById(R.id.recPWS_editBtn).getVisibility() == View.VISIBLE);
        // Gift is empty in the stored workshop, and the second image title offers viewing.
        assertEquals(Arrays.asList("1500", "2000", "", "View Image"), Arrays.asList(text(rec, R.id.recPWS_foodBillEdit),
                text(rec, R.id.recPWS_hallBillEdit), text(rec, R.id.recPWS_giftBillEdit), text(rec, R.id.recPWS_uploadSecondPWSTitle)));
        assertEquals("# Plumbers : 3", text(rec, R.id.recPWS_plumbersCountVal));
        // The hall bill view opens the image dialog; its 16 x 16 bitmap is the stored bill photo.
        rec.findViewById(R.id.recPWS_hallViewBtn).performClick();
        assertShowsPhoto(16, 16);
        // The dialog is closed so that later lookups of the latest dialog do not land on it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pws_closeBtn).performClick();

        // Edit lets the stored fields be changed; only the hall amount is changed, from 2000 to
        // 2400.
        rec.findViewById(R.id.recPWS_editBtn).performClick();
        ((EditText) rec.findViewById(R.id.recPWS_hallBillEdit)).setText("2400");
        save(rec, "PWS Submitted Successfully!");

        // A fresh screen built from the same intent reads the workshop again instead of keeping
        // the edited views.
        RecordPwsActivity again = Robolectric.buildActivity(RecordPwsActivity.class, rec.getIntent()).setup().get();
        waitUntil("the edited workshop", () -> text(again, R.id.recPWS_hallBillEdit).equals("2400"));
        assertEquals("1500", text(again, R.id.recPWS_foodBillEdit));
        // The second image is still 16 x 16, so saving an edit kept the stored images.
        again.findViewById(R.id.recPWS_secondPWSImageBtn).performClick();
        assertShowsPhoto(16, 16);
    }

    @Test
    public void viewWorkshopListsTheDaysWorkshopsForTheChosenEmployee() {
        MainActivity main = loginAs("anita@hil.example", PASSWORD);
        openDrawerEntry(main, "View Workshop");
        // Before any filter, the list shows the signed-in user's workshops for today: one row with
        // 3 attendees.
        assertWorkshops(main, "Patil Sanitary Stores 3");

        TextView date = main.findViewById(R.id.viewPws_selectDate);
        pickDate(date, LocalDate.now().minusDays(10));
        main.findViewById(R.id.viewPws_submitBtn).performClick();
        // The date changed, but no role or employee is chosen, so submit sets an error on the role
        // field.
        assertEquals("Please select a Role!", ((TextView) main.findViewById(R.id.VisitPws_roleVal)).getError().toString());

        chooseEmployee(main, "MDO", "Kiran Jadhav");
        main.findViewById(R.id.viewPws_submitBtn).performClick();
        // That employee ten days back: one workshop with 2 attendees.
        assertWorkshops(main, "Sai Plumbing Centre 2");

        chooseEmployee(main, "MDO", "Kavya Rao");
        // The category filter and a day five days back narrow the list to a workshop of this
        // employee with 2 attendees.
        select(main.findViewById(R.id.VisitPws_categorySelect), "Putty");
        pickDate(date, LocalDate.now().minusDays(5));
        main.findViewById(R.id.viewPws_submitBtn).performClick();
        assertWorkshops(main, "Chamundi Paints 2");

        chooseEmployee(main, "ASSOCIATE", "Amit Shinde");
        main.findViewById(R.id.viewPws_submitBtn).performClick();
        // With no expected rows, assertWorkshops passes when the list is hidden or has no
        // children.
        assertWorkshops(main);
    }

    @Test
    public void monitoringShowsRetailersByTimeSinceTheirLastWorkshop() {
        MainActivity main = loginAs(ASM, PASSWORD);
        openDrawerEntry(main, "Workshop Monitoring");
        TextView info = main.findViewById(R.id.rwViewAgeingRep_infoVal);
        // The report opens on the band of retailers whose last workshop is more than 60 days old;
        // one retailer is there, at 75 days.
        waitUntil("the report", () -> info.getText().toString().startsWith("Showing 1 "));
        assertEquals(Arrays.asList("Kalyan Paints and Putty|Colour World|" + app(LocalDate.now().minusDays(75))), ageingRows(main));

        main.findViewById(R.id.rwViewAgeingRep_yellowBtn).performClick();
        // 40 days lies in the 30-60 band.
        assertEquals("Showing 1 Retailers between 30-60 Days since PWS/PM", info.getText().toString());
        assertEquals(Arrays.asList("Mahalaxmi Hardware|Balaji Hardware|" + app(LocalDate.now().minusDays(40))), ageingRows(main));

        main.findViewById(R.id.rwViewAgeingRep_greenBtn).performClick();
        // 10 days and today both lie under 30 days, listed in that order.
        assertEquals("Showing 2 Retailers with Less then 30 Days since PWS/PM", info.getText().toString());
        assertEquals(Arrays.asList("Skyline Builders|Sai Plumbing Centre|" + app(LocalDate.now().minusDays(10)),
                "Shree Ganesh Pipes|Patil Sanitary Stores|" + app(LocalDate.now())), ageingRows(main));

        main.findViewById(R.id.rwViewAgeingRep_whiteBtn).performClick();
        assertEquals("Showing 1 Retailers with no PWS/PM", info.getText().toString());
        // A retailer with no workshop shows N/A in place of a date.
        assertEquals(Arrays.asList("Jai Bhavani Agencies|Bhavani Tiles and Sanitary|N/A"), ageingRows(main));
    }

    // --- helpers ---

    private static String app(LocalDate day) {
        // Day and month are zero-padded to two digits, the form the screens display and the rows
        // are compared in.
        return day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }


    private static List<String> items(Spinner spinner) {
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty list rather than an exception, so polling can start before
        // the adapter is set.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
            out.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return out;
    }

    private static void select(Spinner spinner, String item) {
        int position = items(spinner).indexOf(item);
        // A missing item fails with the list of items actually present.
        assertTrue(item + " in " + items(spinner), position >= 0);
        spinner.setSelection(position);
        // Idling lets the selection listener and any work it posts run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDate(TextView field, LocalDate date) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, so March is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Clicking the positive button fires the dialog's date-set listener, which fills the
        // field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the retailer (and the date, unless picked) and submits; returns the record screen it opens. */
    private static RecordPwsActivity openRecord(MainActivity main, String retailer, LocalDate day) {
        // Once a day has been picked, it is reused, so the day argument has to match it.
        if (((TextView) main.findViewById(R.id.tv_pwd_select_month)).getText().length() == 0)
            pickDate(main.findViewById(R.id.tv_pwd_select_month), day);
        Spinner retailers = main.findViewById(R.id.et_select_retailer);
        // Retailers load asynchronously after the category is chosen, so the name must appear
        // before it can be selected.
        waitUntil("the retailer " + retailer, () -> items(retailers).contains(retailer));
        select(retailers, retailer);
        main.findViewById(R.id.recWorkshop_submitBtn).performClick();
        RecordPwsActivity rec = nextActivity(main, RecordPwsActivity.class);
        assertEquals(Arrays.asList(retailer, app(day)), Arrays.asList(text(rec, R.id.recPWS_nameVal), text(rec, R.id.recPWS_dateVal)));
        return rec;
    }

    /** Taps save and waits for the screen's message (validation at once, the upload's later). */
    private static void save(RecordPwsActivity rec, String message) {
        rec.findViewById(R.id.recPWS_savePWSBtn).performClick();
        // Only a dialog that is still showing counts, so a dialog dismissed by an earlier save
        // cannot satisfy this wait.
        waitUntil("the message " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.dialog_titleVal) != null;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(R.id.dialog_titleVal)).getText().toString());
        // Dismissing the message dialog here is what lets the next save wait for a new one.
        d.findViewById(R.id.dialog_okBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses "Take Picture" in the screen's options and returns the camera app's start. */
    private static ShadowActivity.IntentForResult cameraStarted(RecordPwsActivity rec) {
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 of the options list is "Take Picture".
        options.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next start the shadow recorded, so starts are consumed in order.
        ShadowActivity.IntentForResult camera = shadowOf(rec).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        return camera;
    }

    /** Taps the button and answers the camera app's start with a photo, as the camera app does. */
    private static void takePhoto(RecordPwsActivity rec, int button) throws IOException {
        rec.findViewById(button).performClick();
        ShadowActivity.IntentForResult camera = cameraStarted(rec);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // content://com.zennodor.hil/images/<name>: the provider's files-path "images" (res/xml/file_paths.xml)
        assertEquals(Arrays.asList("com.zennodor.hil", "images"), Arrays.asList(output.getAuthority(), output.getPathSegments().get(0)));
        // The file has to be written before the result is delivered, because the app reads it when
        // RESULT_OK arrives.
        try (FileOutputStream out = new FileOutputStream(new File(new File(rec.getFilesDir(), "images"), output.getLastPathSegment()))) {
            out.write(PHOTO);
        }
        shadowOf(rec).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ManagePlumbersActivity openPlumbers(RecordPwsActivity rec) {
        rec.findViewById(R.id.recPWS_plumbersBtn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(rec).getNextStartedActivityForResult();
        // Building from the started intent gives the screen the record screen's extras, which is
        // how stored attendees show up when the workshop is reopened.
        return Robolectric.buildActivity(ManagePlumbersActivity.class, started.intent).setup().get();
    }

    private static void addPerson(ManagePlumbersActivity people, String name, String mobile, String cls, String type) {
        ((EditText) people.findViewById(R.id.managePlumbers_nameEdit)).setText(name);
        ((EditText) people.findViewById(R.id.managePlumbers_mobileEdit)).setText(mobile);
        select(people.findViewById(R.id.managePlumbers_classSelect), cls);
        select(people.findViewById(R.id.managePlumbers_typeSelect), type);
        people.findViewById(R.id.managePlumbers_addBtn).performClick();
        // Idling lets the add take effect before the next person is entered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Done on the attendees screen, its result delivered back to the record screen. */
    private static void closePlumbers(RecordPwsActivity rec, ManagePlumbersActivity people) {
        people.findViewById(R.id.managePlumbers_doneBtn).performClick();
        // Done sets the result and finishes; the shadow keeps the code and intent it set, and
        // those are passed on here.
        shadowOf(rec).receiveResult(people.getIntent(), shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
    }

    /** The attendees listed, "name mobile class type" each. */
    private static List<String> people(ManagePlumbersActivity people) {
        // The idle lets the RecyclerView lay out; only rows laid out as children are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = people.findViewById(R.id.managePlumbers_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(row(list.getChildAt(i), " ", R.id.row_recPWS_plumbers_nameVal, R.id.row_recPWS_plumbers_mobileVal,
                    R.id.row_recPWS_plumbers_classVal, R.id.row_recPWS_plumbers_typeVal));
        return out;
    }

    private static String row(View row, String separator, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids)
            out.add(((TextView) row.findViewById(id)).getText().toString());
        // Values are joined in the order the ids are given, for example name, mobile, class and
        // type joined with spaces.
        return String.join(separator, out);
    }

    /** Waits until the image dialog shows the photo the server sent (not the placeholder). */
    private static void assertShowsPhoto(int width, int height) {
        NetworkImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pws_imageView);
        // A one-element array because the lambda cannot assign a local; it keeps the last drawable
        // seen for the failure message.
        String[] shown = new String[1];
        try {
            waitUntil("the photo " + width + "x" + height, () -> {
                // ImageLoader hands its replies over after a delay of 100 ms (its batching).
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Drawable d = image.getDrawable();
                Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
                shown[0] = d + " " + (b == null ? "" : b.getWidth() + "x" + b.getHeight());
                return b != null && b.getWidth() == width && b.getHeight() == height;
            });
        } catch (AssertionError e) {
            // The message is extended with the last drawable and size seen, so a placeholder or a
            // wrong size shows up.
            throw new AssertionError(e.getMessage() + ", shown " + shown[0]);
        }
    }

    /** Picks an employee of a role in the screen's filter dialog. */
    private static void chooseEmployee(MainActivity main, String role, String name) {
        main.findViewById(R.id.viewPws_filterBtn).performClick();
        // The filter dialog is shown after the click, so the looper is idled before the latest
        // dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog filter = ShadowDialog.getLatestDialog();
        select(filter.findViewById(R.id.dialog_roleSelect), role);
        pickEmployee(filter, name);
        // Once chosen, the employee's name replaces the role prompt in the screen's role field.
        assertEquals(name, ((TextView) main.findViewById(R.id.VisitPws_roleVal)).getText().toString());
    }

    /** Waits until the View Workshop list shows these rows, "firm count" each. */
    private static void assertWorkshops(MainActivity main, String... rows) {
        RecyclerView list = main.findViewById(R.id.viewPws_list);
        List<String> shown = new ArrayList<>();
        try {
            waitUntil("the workshops " + Arrays.toString(rows), () -> {
                // The list is rebuilt on every poll, so the failure message carries only the last
                // state seen.
                shown.clear();
                // A hidden list yields no rows, so an empty expectation passes even while old
                // children remain.
                for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++)
                    shown.add(row(list.getChildAt(i), " ", R.id.row_pws_date, R.id.row_pws_plumCount));
                return shown.equals(Arrays.asList(rows));
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown " + shown);
        }
    }

    /** The rows of the ageing list, "distributor|retailer|last workshop" each. */
    private static List<String> ageingRows(MainActivity main) {
        // The idle lets the list lay out after a band button is tapped, before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.ageingRep_List);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(row(list.getChildAt(i), "|", R.id.row_RWVA_disName, R.id.row_RWVA_countName, R.id.row_RWVA_lastCond));
        return out;
    }
}
