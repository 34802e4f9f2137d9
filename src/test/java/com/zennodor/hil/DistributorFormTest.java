/*
 * Drives the distributor form APDistActivity the way a user does. Its first step takes categories,
 * names and place, and then a pipes page and a putty page follow for each checked category. The
 * form is reached from the pipeline's add button or from the details screen's edit icon. The
 * helpers type into fields and pick spinner entries, and click and form settle after each step, so
 * server replies are in before the next read. After a save the test reopens the pipeline and
 * compares the details screen's Title: value lines with what was entered. Refusals are checked as
 * field errors, shown error texts or the status dialog's message.
 */
package com.zennodor.hil;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zennodor.hil.fragments.APDFirstFragment;
import com.zennodor.hil.fragments.APDPipesFragment;
import com.zennodor.hil.fragments.APDPuttyFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.zennodor.hil.DistributorsTest.assertHas;
import static com.zennodor.hil.DistributorsTest.details;
import static com.zennodor.hil.DistributorsTest.openDistributors;
import static com.zennodor.hil.DistributorsTest.reopen;
import static com.zennodor.hil.DistributorsTest.rows;
import static com.zennodor.hil.DistributorsTest.settle;
import static com.zennodor.hil.DistributorsTest.showBothCategories;
import static com.zennodor.hil.DistributorsTest.statusMessage;
import static com.zennodor.hil.DistributorsTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a prospect distributor (APDistActivity's three steps) and editing one from its
 * details, as an ASM of the seed; what the server then holds shows in the pipeline and details.
 */
public class DistributorFormTest extends AppTestCase {

    /**
     * Runs DistributorsTest's per-test setup, because settle, statusMessage and the other helpers
     * this class imports from that class are used here.
     */
    @Before
    public void prepare() throws Exception {
        DistributorsTest.freshDexterAndRequestCount();
    }

    /**
     * Sets the text directly, with no idle and no server call. A view with this id that is not an
     * EditText throws ClassCastException.
     */
    static void type(APDistActivity apd, int id, String text) {
        ((EditText) apd.findViewById(id)).setText(text);
    }

    private static String field(APDistActivity apd, int id) {
        return ((EditText) apd.findViewById(id)).getText().toString();
    }

    /**
     * Hands the form's spinner to DistributorsTest.select, which chooses an entry by its text.
     */
    static void select(APDistActivity apd, int id, String item) {
        DistributorsTest.select(apd.findViewById(id), item);
    }

    /** Picks the item at that position (a lookup the server sent) and returns its name. */
    static String pick(APDistActivity apd, int id, int position) {
        // Reads the name at that adapter position and then selects by that name, so entries the
        // server sends can be used without knowing them. A position past the adapter's end throws.
        String name = ((Spinner) apd.findViewById(id)).getAdapter().getItem(position).toString();
        select(apd, id, name);
        return name;
    }

    /**
     * Throws NullPointerException when the spinner has nothing selected. The edit tests use it to
     * check what the form restored.
     */
    private static String selected(APDistActivity apd, int id) {
        return ((Spinner) apd.findViewById(id)).getSelectedItem().toString();
    }

    private static boolean checked(APDistActivity apd, int id) {
        return ((CheckBox) apd.findViewById(id)).isChecked();
    }

    /** The first step's texts. */
    static void names(APDistActivity apd, String firm, String proprietor, String mobile, String address) {
        type(apd, R.id.APD_firmName, firm);
        type(apd, R.id.APD_propName, proprietor);
        type(apd, R.id.APD_mobileNum, mobile);
        type(apd, R.id.APD_address, address);
    }

    /**
     * Steps that lead to another page or to a save are settled, so the next page's lookups or the
     * reply are in before the caller reads the form.
     */
    private static void click(APDistActivity apd, int id) {
        apd.findViewById(id).performClick();
        settle();
    }

    /**
     * The fragment currently in the form's container, which tells which step is on screen.
     */
    private static Object page(APDistActivity apd) {
        return apd.getSupportFragmentManager().findFragmentById(R.id.APD_container_body);
    }

    /** The first step's place, then Next. */
    static void placeAndNext(APDistActivity apd, String state, String city) {
        // The state is set before the city; the missing-fields test shows the first step refuses a
        // state with no city.
        select(apd, R.id.APD_stateSpinner, state);
        select(apd, R.id.APD_citySpinner, city);
        click(apd, R.id.APD_firstNextBtn);
    }

    /** The form, from the pipeline's add button or the details' edit icon. */
    static APDistActivity form(Activity from, int button) {
        // nextActivity brings up the form with the Intent the click started, so an edit from the
        // details screen opens the form for that prospect. settle waits for the form's first
        // requests.
        from.findViewById(button).performClick();
        APDistActivity apd = nextActivity(from, APDistActivity.class);
        settle();
        return apd;
    }

    /** Leaves the form through its confirm dialog, as the toolbar's back does. */
    private static void leave(APDistActivity apd) {
        // Back shows a confirm dialog first. Its positive button leaves, the idle runs the finish,
        // and the assertion checks that the form is closing.
        apd.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(apd.isFinishing());
    }

    private static String value(ViewDistDetailsActivity details, String title) {
        // Returns what follows the first line starting with the title and a colon. For example,
        // City: Mumbai with title City gives substring(6), which is Mumbai. When a title repeats,
        // the first line that has it wins.
        for (String v : values(details))
            if (v.startsWith(title + ": "))
                return v.substring(title.length() + 2);
        throw new AssertionError("no " + title);
    }

    @Test
    public void prospectOfBothCategoriesIsStoredAndShowsInThePipeline() {
        MainActivity main = openDistributors("meera");
        APDistActivity apd = form(main, R.id.DistPipeline_pipelineBtn);
        ((CheckBox) apd.findViewById(R.id.APD_checkbox_pipes)).setChecked(true);
        ((CheckBox) apd.findViewById(R.id.APD_checkbox_putty)).setChecked(true);
        names(apd, "Green Valley Traders", "Ravi Naik", "9811100001", "5, Station Road");
        placeAndNext(apd, "Karnataka", "Mysuru");

        // Both categories are checked, so the pipes page comes first and its button reads Next,
        // leading on to the putty page.
        assertTrue(page(apd) instanceof APDPipesFragment);
        assertEquals("Next", ((Button) apd.findViewById(R.id.APD_pipes_nextBtn)).getText().toString());
        select(apd, R.id.APD_pipes_typeSpinner, "Wholesaler");
        select(apd, R.id.APD_pipes_leadStatusDrop, "Warm");
        type(apd, R.id.APD_pipes_monthlyTurnover, "4");
        type(apd, R.id.APD_pipes_PF_month, "12");
        // The next step and the stage are picked by position from the server's lists, and their
        // names are kept for the details check.
        String pipesStep = pick(apd, R.id.APD_pipes_nextStepSpinner, 1);
        String pipesStage = pick(apd, R.id.APD_pipes_currentStatusSpinner, 2);
        click(apd, R.id.APD_pipes_nextBtn);

        assertTrue(page(apd) instanceof APDPuttyFragment);
        String puttyCategory = pick(apd, R.id.APD_putty_primaryCategorySpinner, 3);
        type(apd, R.id.APD_putty_monthlyTurnover, "6");
        type(apd, R.id.APD_putty_PF_month, "9");
        String puttyStep = pick(apd, R.id.APD_putty_nextStepSpinner, 2);
        String puttyStage = pick(apd, R.id.APD_putty_currentStatusSpinner, 1);
        // Saving on the putty page sends both categories at once. The success message is followed
        // by the form closing.
        apd.findViewById(R.id.APD_putty_saveBtn).performClick();
        assertEquals("Saved Successfully!", statusMessage());
        assertTrue(apd.isFinishing());

        reopen(main);
        // reopen refreshes the pipeline so the new prospect is listed; the check matches its row's
        // texts in order.
        assertTrue(rows(main, R.id.distPipeline_list).toString().contains("[Green Valley Traders, All, Status:, Warm]"));
        List<String> shown = values(details(main, R.id.distPipeline_list, "Green Valley Traders"));
        // Both pages' values appear in one details list. The test never chose Distributor or Hot
        // on the putty page, so these are the values that page saved as first shown. Potential Per
        // Month comes from the PF_month field: 12 for pipes and 9 for putty.
        assertHas(shown, "Distributor Name: Ravi Naik", "Mobile: 9811100001", "State: Karnataka", "City: Mysuru",
                "Employee Name: Meera Kulkarni", "Channel Partner Type: Wholesaler", "Status: Warm", "Potential Per Month: 12",
                "Current Stage: " + pipesStage, "Next Step: " + pipesStep, "Channel Partner Type: Distributor", "Status: Hot",
                "Potential Per Month: 9", "Primary Category: " + puttyCategory, "Current Stage: " + puttyStage, "Next Step: " + puttyStep);
    }

    /** What the form checks before it sends, and the server's refusal of a mobile already taken. */
    @Test
    public void missingFieldsAndATakenMobileAreRefused() {
        APDistActivity apd = form(openDistributors("meera"), R.id.DistPipeline_pipelineBtn);
        // Next with no category checked is refused through the status dialog, not a field error.
        apd.findViewById(R.id.APD_firstNextBtn).performClick();
        assertEquals("Please Select a Category", statusMessage());
        ((CheckBox) apd.findViewById(R.id.APD_checkbox_pipes)).setChecked(true);
        // With a category checked but empty names, the firm name is the field flagged.
        click(apd, R.id.APD_firstNextBtn);
        assertEquals("Enter a Firm Name", ((EditText) apd.findViewById(R.id.APD_firmName)).getError().toString());
        // This mobile is the one the next test finds on the seeded pipes prospect, so the server
        // refuses it at the end.
        names(apd, "Second Om Sai", "Sai Kadam", "9700000002", "7, Camp");
        select(apd, R.id.APD_stateSpinner, "Maharashtra");
        // A state alone is refused: the city error text is shown and the form stays on the first
        // step.
        click(apd, R.id.APD_firstNextBtn);
        assertTrue(apd.findViewById(R.id.APD_cityErrText).isShown());
        placeAndNext(apd, "Maharashtra", "Nagpur");

        // With empty pipes fields the monthly turnover is flagged first. Once turnover, potential
        // and next step are filled, the missing stage shows its error text instead.
        click(apd, R.id.APD_pipes_nextBtn);
        assertEquals("Enter Current Monthly Turnover", ((EditText) apd.findViewById(R.id.APD_pipes_monthlyTurnover)).getError().toString());
        type(apd, R.id.APD_pipes_monthlyTurnover, "2");
        type(apd, R.id.APD_pipes_PF_month, "5");
        pick(apd, R.id.APD_pipes_nextStepSpinner, 1);
        click(apd, R.id.APD_pipes_nextBtn);
        assertTrue(apd.findViewById(R.id.APD_currentStatusErrText).isShown());
        pick(apd, R.id.APD_pipes_currentStatusSpinner, 1);
        pick(apd, R.id.APD_pipes_primaryCategorySpinner, 1);
        // No settle here, because statusMessage waits for the dialog itself. Unlike after a save,
        // the form stays open after the server's refusal.
        apd.findViewById(R.id.APD_pipes_nextBtn).performClick();
        assertEquals("The mobile has already been taken.", statusMessage());
        assertFalse(apd.isFinishing());
    }

    /** A pipes prospect: the form shows its values, and a change is stored whatever the toolbar shows. */
    @Test
    public void editedPipesProspectIsStoredAndShowsInItsDetails() {
        MainActivity main = openDistributors("meera");
        // Lets the pipes prospect be found in the pipeline list whatever category was last chosen.
        showBothCategories(main);
        ViewDistDetailsActivity details = details(main, R.id.distPipeline_list, "Om Sai Traders");
        // The stage and next step are lookup names the test does not fix, so they are read from
        // the details here, and they must come back unchanged after the edit.
        String stage = value(details, "Current Stage"), step = value(details, "Next Step");
        APDistActivity apd = form(details, R.id.ViewDistDetails_editBtn);
        // The edit form starts filled from the prospect: its names, its single checked category,
        // and the place the details show.
        assertEquals("Om Sai Traders", field(apd, R.id.APD_firmName));
        assertEquals("9700000002", field(apd, R.id.APD_mobileNum));
        assertTrue(checked(apd, R.id.APD_checkbox_pipes));
        assertFalse(checked(apd, R.id.APD_checkbox_putty));
        assertEquals(value(details, "State"), selected(apd, R.id.APD_stateSpinner));
        assertEquals(value(details, "City"), selected(apd, R.id.APD_citySpinner));
        type(apd, R.id.APD_firmName, "Om Sai Traders and Sons");
        // The rename and the move to Mumbai happen on the first step, and placeAndNext's settle
        // brings up the pipes page with its stored values.
        placeAndNext(apd, "Maharashtra", "Mumbai");

        assertEquals("Wholesaler", selected(apd, R.id.APD_pipes_typeSpinner));
        assertEquals("Hot", selected(apd, R.id.APD_pipes_leadStatusDrop));
        assertEquals(stage, selected(apd, R.id.APD_pipes_currentStatusSpinner));
        assertEquals(step, selected(apd, R.id.APD_pipes_nextStepSpinner));
        assertEquals("3", field(apd, R.id.APD_pipes_monthlyTurnover));
        assertEquals("15", field(apd, R.id.APD_pipes_PF_month));
        // Only the potential changes. With pipes alone checked, the pipes button sends the edit.
        type(apd, R.id.APD_pipes_PF_month, "25");
        apd.findViewById(R.id.APD_pipes_nextBtn).performClick();
        assertEquals("Edited Successfully!", statusMessage());
        leave(apd);

        reopen(main);
        // The prospect is now looked up by its new name; its mobile must be unchanged.
        List<String> shown = values(details(main, R.id.distPipeline_list, "Om Sai Traders and Sons"));
        assertHas(shown, "Potential Per Month: 25", "Channel Partner Type: Wholesaler", "Status: Hot",
                "Current Stage: " + stage, "Next Step: " + step, "Mobile: 9700000002", "City: Mumbai");
    }

    /** A putty prospect: its pages show its values, its page saves the change, and its Back returns to the first step. */
    @Test
    public void editedPuttyProspectIsStoredAndItsPageGoesBack() {
        MainActivity main = openDistributors("meera");
        showBothCategories(main);
        ViewDistDetailsActivity details = details(main, R.id.distPipeline_list, "Royal Colour House");
        String category = value(details, "Primary Category"), step = value(details, "Next Step");
        APDistActivity apd = form(details, R.id.ViewDistDetails_editBtn);
        assertTrue(checked(apd, R.id.APD_checkbox_putty));
        assertEquals(value(details, "State"), selected(apd, R.id.APD_stateSpinner));
        assertEquals(value(details, "City"), selected(apd, R.id.APD_citySpinner));
        // Only putty is checked, so Next skips the pipes page and opens the putty page.
        click(apd, R.id.APD_firstNextBtn);

        assertTrue(page(apd) instanceof APDPuttyFragment);
        // Each putty field is compared with the details' value for the same title.
        assertEquals(value(details, "Channel Partner Type"), selected(apd, R.id.APD_putty_typeSpinner));
        assertEquals(value(details, "Status"), selected(apd, R.id.APD_putty_leadStatusDrop));
        assertEquals(category, selected(apd, R.id.APD_putty_primaryCategorySpinner));
        assertEquals(value(details, "Current Stage"), selected(apd, R.id.APD_putty_currentStatusSpinner));
        assertEquals(step, selected(apd, R.id.APD_putty_nextStepSpinner));
        assertEquals("12", field(apd, R.id.APD_putty_monthlyTurnover));
        assertEquals("20", field(apd, R.id.APD_putty_PF_month));
        select(apd, R.id.APD_putty_leadStatusDrop, "Dropped");
        // The status becomes Dropped and the stage becomes the item at position 4, whose name is
        // kept for the check after reopening.
        String stage = pick(apd, R.id.APD_putty_currentStatusSpinner, 4);
        type(apd, R.id.APD_putty_PF_month, "30");
        click(apd, R.id.APD_putty_saveBtn);
        assertEquals("Edited Successfully!", statusMessage());
        // The putty page's own back button returns to the first step, and leave then closes the
        // form.
        click(apd, R.id.APD_putty_backBtn);
        assertTrue(page(apd) instanceof APDFirstFragment);
        leave(apd);

        reopen(main);
        // The pipeline's name filter is set to Dropped, the status just saved, before the prospect
        // is looked up. A monthly turnover of 12 must still show, though the edit never changed
        // that field.
        DistributorsTest.select(main.findViewById(R.id.DistPipeline_filterNames), "Dropped");
        assertHas(values(details(main, R.id.distPipeline_list, "Royal Colour House")), "Potential Per Month: 30",
                "Status: Dropped", "Current Stage: " + stage, "Primary Category: " + category, "Next Step: " + step, "City: Mumbai", "Current Monthly Turnover: 12");
    }
}
