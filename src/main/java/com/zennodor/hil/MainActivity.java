/*
 * Runs the main screen after sign-in. It provides a toolbar with a category and time-frame filter,
 * and a navigation drawer whose picks go through the stored employee role to a fragment that is
 * swapped into the container body. For associates and MDOs the picks also depend on the employee's
 * product category. The filter dialogs write their choices into AppPreferences and then rebuild
 * the current screen, so the chosen filter lives in the preferences rather than in this activity.
 * Two Volley requests, a daily rank refresh and a trip end, report back to this activity, and
 * onResponse tells them apart by the parser type they were built with. On launch, every role
 * except coo also gets two daily broadcast alarms, and the last drawer entry of every role's menu
 * stops the tracker service and either ends the open trip on the server or clears the stored
 * session.
 */
package com.zennodor.hil;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zennodor.hil.backgroundtask.AlarmOffTriggerBroadcastReceiver;
import com.zennodor.hil.backgroundtask.AlarmTriggerBroadcastReceiver;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.TrackerService;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.fragments.DashboardFragment;
import com.zennodor.hil.fragments.DistributorsFragment;
import com.zennodor.hil.fragments.FragmentDrawer;
import com.zennodor.hil.fragments.PlumberWorkShopFragment;
import com.zennodor.hil.fragments.PlumbersFragment;
import com.zennodor.hil.fragments.PwsMonitoringRepFragment;
import com.zennodor.hil.fragments.RecordVisitsFragment;
import com.zennodor.hil.fragments.RetailersFragment;
import com.zennodor.hil.fragments.SalesPlanningFragment;
import com.zennodor.hil.fragments.TripManageFragment;
import com.zennodor.hil.fragments.ViewPwsFragment;
import com.zennodor.hil.fragments.ViewVisitsFragment;
import com.zennodor.hil.fragments.plantfragments.PlantDashboardFragment;
import com.zennodor.hil.fragments.plantfragments.PlantScannerFragment;
import com.zennodor.hil.fragments.plantfragments.PlantTrackCouponsFragment;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the drawer listener so that drawer taps arrive in onDrawerItemSelected. It also
 * implements the Volley listener and error listener, so both of its requests report back to this
 * object.
 */
public class MainActivity extends AppCompatActivity implements FragmentDrawer.FragmentDrawerListener, Response.ErrorListener, VolleyHandler<Object> {
    private Toolbar toolbar;
    private FragmentDrawer drawerFragment;
    /**
     * The screen most recently built by one of the display methods. The toolbar drop-down button
     * checks its type to decide which filter dialog to open. A position that matches no case
     * leaves it unchanged, and the trailing block of each display method then commits whatever it
     * still holds.
     */
    private Fragment fragment = null;
    private TextView toolbarDropDownText1, toolbarDropDownText2;
    private RelativeLayout toolbarDDLayout;
    /**
     * Mirrors the two checkboxes of the category dialog. setRestDDTitle seeds both from the stored
     * category, the checkbox listeners update them, and the dialog's submit reads them, not the
     * boxes, to choose pipes, putty or all.
     */
    private boolean pipesChecked = false;
    private boolean puttyChecked = false;
    /**
     * Chooses between the plumbers and painters lists ("putty" accounts get painters). It is read
     * through getCategorySelection().
     */
    private boolean isPipesSelected = true;
    /**
     * Last drawer index chosen. The dashboard gets the radio dropdown, and all others get the
     * checkbox dropdown.
     */
    private int fragmentPosition = 0;
    /**
     * Supplies the employee role, id and API token. The role string chooses the menu in
     * displayView, hides the filter bar for dispatchers, and decides whether the rank refresh and
     * the alarms run.
     */
    private DB dataBase;
    /**
     * Holds the filter category and time frame written by the dialogs, the open trip id, the rank,
     * and the date of the last rank check. Every filter change goes through here before a screen
     * is rebuilt.
     */
    private AppPreferences userPref;
    private ImageView toolbarDropDownBtn;
    /**
     * A single spinner built in onCreate and reused for each trip-end request. Both response
     * callbacks dismiss it. The dialog variables inside the dialog builders are locals that shadow
     * this field.
     */
    private ProgressDialog dialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its font handling applies to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        userPref = new AppPreferences(this);
        dataBase = new DB(this);
        // Each launch resets the filter to pipes and month-to-date before the toolbar texts are
        // filled from it. toCamelCase("pipes") gives "Pipes", and "mtd" upper-cased gives " -
        // MTD", so the toolbar starts at "Pipes - MTD".
        userPref.setCategory("pipes");
        userPref.setTimeFrame("mtd");
        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarDDLayout = (RelativeLayout) toolbar.findViewById(R.id.main_dropdown_layout);
        toolbarDropDownBtn = (ImageView) toolbar.findViewById(R.id.main_dropdown_btn);

        toolbarDropDownText1 = (TextView) toolbar.findViewById(R.id.main_dropdown_title1);
        toolbarDropDownText1.setText(toCamelCase(userPref.getCategory()));
        toolbarDropDownText2 = (TextView) toolbar.findViewById(R.id.main_dropdown_title2);
        toolbarDropDownText2.setText(" - "+userPref.getTimeFrame().toUpperCase());

        // Dispatchers get no filter bar at all, and every other role starts with it shown. Later,
        // the display methods hide it for the screens that take no filter.
        if(!dataBase.getEmpRole().equalsIgnoreCase("dispatcher"))
            toolbarDDLayout.setVisibility(View.VISIBLE);

        else
            toolbarDDLayout.setVisibility(View.GONE);
        toolbarDropDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dashboard uses the single-category radio dialog. All others use the
                // multi-category checkbox dialog.
                if (fragment instanceof DashboardFragment)
                    setMainDropDownDialog();
                else
                    setCategoryDropDownDialog();
            }
        });
        // The toolbar's own navigation icon is removed below, so this custom button is the only
        // control in the toolbar that opens the drawer.
        toolbar.findViewById(R.id.Main_navBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerFragment.openDrawerFrag();
            }
        });

        toolbar.setNavigationIcon(null);
        //   Disable Navigation Icon margin before the Title
        toolbar.setContentInsetsAbsolute(0, 0);

        // The toolbar becomes the action bar only after its views are wired. Up navigation stays
        // off because Back is taken over by onBackPressed.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Indeterminate and not closed by outside taps, so the user waits for the trip-end reply.
        // endTrip shows it and the two Volley callbacks dismiss it.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        // These four roles never fetch a rank, and their stored check date is cleared. For every
        // other role, the first launch only stores today's date without a request. A later launch
        // on a different day stores the new date and fetches the rank if a network is up. Because
        // the date is saved before the connectivity check, an offline launch still counts as that
        // day's check.
        if (dataBase.getEmpRole().equalsIgnoreCase("rsm") || dataBase.getEmpRole().equalsIgnoreCase("sales-head") || dataBase.getEmpRole().equalsIgnoreCase("coo") ||dataBase.getEmpRole().equalsIgnoreCase("dispatcher"))
            userPref.setTodaysDate(null);
        else {
            // Produces the dd-MM-yyyy text that is compared, ignoring case, with the stored check
            // date.
            String currDate = getPresentDate();
            if (userPref.getTodaysDate() != null && !userPref.getTodaysDate().isEmpty()) {
                // Refresh the rank once per day
                if (!currDate.equalsIgnoreCase(userPref.getTodaysDate())) {
                    userPref.setTodaysDate(currDate);
                    if (isNetworkAvailable())
                        volleyConn();
                }
            } else
                userPref.setTodaysDate(currDate);
        }

        // The drawer is wired before the first screen is shown. Position 0 is the first entry of
        // the role's menu: Trip Manage for most roles, the dashboard for coo, and the plant
        // dashboard for dispatchers. fragmentPosition is still 0 at this point, so the filter
        // dialogs rebuild this same screen until the drawer is used.
        showDrawer();
        displayView(0);

        // Both alarms are set up again on every launch, and setAlarmTrigger cancels the earlier
        // one first. Request codes 2010 and 2006 keep the two PendingIntents apart. The first
        // receiver is scheduled for 9:30 and the second for 19:30 local time, both daily.
        if (!dataBase.getEmpRole().equalsIgnoreCase("coo")) {
            setAlarmTrigger(this, AlarmTriggerBroadcastReceiver.class,2010, 9,30 );
            setOffAlarmTrigger(this, AlarmOffTriggerBroadcastReceiver.class,2006, 19, 30);
        }
    }

    @Override
    public void onBackPressed() {
        // Every Back press goes to the close prompt, so the default finish never runs. No fragment
        // transaction here is added to the back stack either.
        showAlertDialog();
    }

    /**
     * Back never pops a screen. It asks to close, and confirming kills the whole process.
     */
    private void showAlertDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage("Do you want to close the app")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ending the process stops everything running in it, not only this
                        // activity as finish() would.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records the position so the filter dialogs can rebuild the same screen later, and shows the
     * filter bar. The role's display method then hides the bar again for screens that have no
     * filter.
     */
    @Override
    public void onDrawerItemSelected(View view, int pos) {
        fragmentPosition = pos;
        toolbarDDLayout.setVisibility(View.VISIBLE);
        displayView(pos);
    }

    /**
     * The switch is case-sensitive, unlike the equalsIgnoreCase role checks in onCreate, so the
     * role must be stored in exactly these lowercase spellings. An unmatched role leaves the
     * current screen in place. The same position means different screens for different roles. For
     * example, position 2 is View Plan for an associate but Record Visits for an asm.
     */
    public void displayView(int position) {
        switch (dataBase.getEmpRole()) {
            case "associate":
                displayASSOCIATEView(position);
                break;
            case "mdo":
                displayMDOView(position);
                break;
            case "asm":
                displayASMView(position);
                break;
            case "rsm":
                displayRSMView(position);
                break;
            case "state-head":
                displaySTHView(position);
                break;
            case "sales-head":
                displaySHView(position);
                break;
            case "coo":
                displayCOOView(position);
                break;
            case "dispatcher":
                displayPLANTView(position);
                break;
        }
    }

    /**
     * Formats the current moment with the default locale and time zone as zero-padded day, month
     * and four-digit year, joined by dashes. Because the format is fixed, a change of day always
     * changes the string.
     */
    public String getPresentDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        return df.format(c.getTime());
    }

    /**
     * Writes into the toolbar's own title view at 14sp instead of the action bar title. Calls made
     * before onCreate has found the toolbar are ignored.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (toolbar != null) {
            TextView textView = (TextView) toolbar.findViewById(R.id.tv_tittle);
            textView.setText(title);
            textView.setTextSize(14);
        }
    }

    @Override
    public void onSessionError(String updatedToken) {

    }

    /**
     * Failures of the rank request and of the trip-end request are handled the same way. The
     * spinner closes and a no-data status dialog names the kind of error. Because the status is
     * false, OK only closes that dialog, so after a failed trip end the trip id and the stored
     * session are both kept.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            if (volleyError != null) {
                // The specific Volley error types are tested in turn. Any other VolleyError, and a
                // null one, are reported with the no-connection message.
                if (volleyError instanceof NetworkError) {
                    setStatusDialog(false, getResources().getString(R.string.network_error));
                } else if (volleyError instanceof ServerError) {
                    setStatusDialog(false, getResources().getString(R.string.server_error));
                } else if (volleyError instanceof AuthFailureError) {
                    setStatusDialog(false, getResources().getString(R.string.auth_error));
                } else if (volleyError instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            } else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only String responses holding JSON are handled, and anything else is ignored. The parser
     * type given when the request was built separates the rank reply (DEFAULT) from the trip-end
     * reply (STOP_TRIP).
     */
    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (response != null && response instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String) response);
                // A missing status reads as an empty string through optString and so counts as a
                // failure.
                if (jsonObject.optString("status").equalsIgnoreCase("success")) {
                    if (type == PARSER_TYPE.DEFAULT) {
                        // getJSONObject throws when data is absent or is not an object. The catch
                        // below then swallows the exception, and the stored rank keeps its old
                        // value.
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        String rankVal = dataObj.optString("rank");
                        userPref.setRank(rankVal);
                    }
                    // A confirmed trip end needs a non-empty data array. A success with an empty
                    // or missing array changes nothing, so the trip stays stored and the spinner
                    // is simply closed.
                    if (type == PARSER_TYPE.STOP_TRIP) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            // An empty trip id is what TextUtils.isEmpty treats as "no trip" in
                            // the Logout cases.
                            userPref.setTripId("");
                            // Checked first so that no stop intent is sent when the tracker is not
                            // running.
                            if (isServiceRunning(TrackerService.class)) {
                                stopService(new Intent(MainActivity.this, TrackerService.class));
                            }
                            // The first array element becomes the message, through String.valueOf,
                            // so a non-string element shows as its JSON text. The true status
                            // makes OK clear the session and open the login screen, which
                            // completes the Logout that started the trip end.
                            setStatusDialog(true, String.valueOf(jsonArray.get(0)));
                        }
                    }
                } else if (type == PARSER_TYPE.STOP_TRIP) {
                    userPref.setTripId("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports only whether an active network says it is connected. It does not test whether the
     * server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Queues a GET for the user's rank, with the token map handed to CustomRequest. No spinner is
     * shown. The reply reaches onResponse as DEFAULT, which saves the rank value through
     * userPref.setRank.
     */
    private void volleyConn() {
        final CustomRequest jsonRequest = new CustomRequest(Request.Method.GET, "https://sales.example/api/android/v/1.0/my-rank", getRankParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "MessageRequest");
    }

    private Map<String, String> getRankParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    /**
     * Compares class names against the running services that ActivityManager reports. On newer
     * Android versions that list only covers the calling app's own services, which are the only
     * ones this check needs.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Custom result dialog. A true status shows the success icon and, when OK is pressed, clears
     * the local table and the preferences and leaves for the login screen. A false status shows
     * the no-data icon and only closes the dialog.
     */
    public void setStatusDialog(final boolean stats, String message) {
        final Dialog dialog = new Dialog(MainActivity.this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView statusIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView statusText = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);
        // The message text is set the same way in both branches; only the icon depends on the
        // status.
        if (stats) {
            statusIcon.setImageResource(R.drawable.ic_success_icon);
            statusText.setText(message);
        } else {
            statusIcon.setImageResource(R.drawable.ic_nodata);
            statusText.setText(message);
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (stats) {
                    // Both local stores are wiped before LoginActivity starts. finish() removes
                    // this activity so that it is not under the login screen.
                    dataBase.clearTable();
                    userPref.clearPreferences();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * Radio-button filter for the dashboard. Its choices are a single category
     * and one of mtd, qtd or ytd. The current preferences preselect the radios, and any value
     * outside those sets leaves that group unchecked.
     */
    public void setMainDropDownDialog() {
        final Dialog dialog = new Dialog(MainActivity.this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dashboard_dropdown);
        // The dialog is anchored to the top end corner, next to the toolbar button, and the dim
        // flag is cleared so the screen behind stays undimmed.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.END;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        final RadioGroup categoryGroup = (RadioGroup) dialog.findViewById(R.id.dialog_dashboard_categoryRadioGroup);
        final RadioGroup datePeriodGroup = (RadioGroup) dialog.findViewById(R.id.dialog_dashboard_timeFrameRadioGroup);
        Button submitBtn = (Button) dialog.findViewById(R.id.dialog_dashboard_submitBtn);
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.dialog_dashboard_cancelBtn);
        if (userPref.getCategory().equalsIgnoreCase("pipes"))
            categoryGroup.check(R.id.dialog_dashboard_pipesRadioBtn);
        else if (userPref.getCategory().equalsIgnoreCase("putty"))
            categoryGroup.check(R.id.dialog_dashboard_puttyRadioBtn);
        if (userPref.getTimeFrame().equalsIgnoreCase("mtd"))
            datePeriodGroup.check(R.id.dialog_dashboard_mtdRadioBtn);
        else if (userPref.getTimeFrame().equalsIgnoreCase("qtd"))
            datePeriodGroup.check(R.id.dialog_dashboard_qtdRadioBtn);
        else if (userPref.getTimeFrame().equalsIgnoreCase("ytd"))
            datePeriodGroup.check(R.id.dialog_dashboard_ytdRadioBtn);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // When nothing in a group is checked, getCheckedRadioButtonId returns -1 and
                // findViewById then yields null. For the time-frame group this null leads to the
                // "MTD" fallback. setDashboardDDTitle later matches that fallback ignoring case
                // and stores it as "mtd".
                int selectedId1 = categoryGroup.getCheckedRadioButtonId();
                int selectedId2 = datePeriodGroup.getCheckedRadioButtonId();
                RadioButton rb1 = (RadioButton) dialog.findViewById(selectedId1);
                RadioButton rb2 = (RadioButton) dialog.findViewById(selectedId2);
                if (rb2 != null) {
                    if (rb2.getText().toString() != null)
                        userPref.setTimeFrame(rb2.getText().toString().toLowerCase().trim());
                    else
                        userPref.setTimeFrame("MTD");
                } else
                    userPref.setTimeFrame("MTD");
                // The chosen category is stored as the lowercased, trimmed label of the checked
                // radio button.
                userPref.setCategory(rb1.getText().toString().toLowerCase().trim());

                if (rb2 != null && (rb2.getText().toString() != null && rb2.getText().toString().equalsIgnoreCase("mtd") || rb2.getText().toString().equalsIgnoreCase("qtd") || rb2.getText().toString().equalsIgnoreCase("ytd")))
                    toolbarDropDownText1.setText(rb2.getText().toString().toUpperCase());
                if (rb1.getText().toString() != null && rb1.getText().toString().equalsIgnoreCase("putty") || rb1.getText().toString().equalsIgnoreCase("pipes"))
                    toolbarDropDownText2.setText(toCamelCase(rb1.getText().toString()) + " - ");

                // When the displayView call below lands on the dashboard, setDashboardDDTitle sets
                // both toolbar texts again. For example, a qtd and putty choice ends as "QTD - "
                // in the first text and "Putty" in the second.
                toolbarDropDownText1.setText(toCamelCase(userPref.getCategory()));
                if (fragmentPosition == 0)
                    if (userPref.getTimeFrame() != null)
                        toolbarDropDownText2.setText(" - " + userPref.getTimeFrame().toUpperCase());

                // The dashboard is rebuilt so that it reloads with the new category and time
                // frame.
                displayView(fragmentPosition);
                drawerFragment.changeTitle();
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Checkbox filter used by every screen except the dashboard, with pipes, putty, or both stored
     * as "all". The boxes are preselected from the stored category before their listeners are
     * attached, so preselecting does not touch pipesChecked and puttyChecked. Those two fields
     * already hold the matching values from setRestDDTitle. Submit rebuilds the screen at
     * fragmentPosition with the new category.
     */
    public void setCategoryDropDownDialog() {
        final Dialog dialog = new Dialog(MainActivity.this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_category_dropdown);
        // Uses the same top-end placement and undimmed background as the dashboard dialog.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.END;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        CheckBox pipesCheckBox = (CheckBox) dialog.findViewById(R.id.dialog_category_pipes_checkbox);
        CheckBox puttyCheckBox = (CheckBox) dialog.findViewById(R.id.dialog_category_putty_checkbox);
        Button submitBtn = (Button) dialog.findViewById(R.id.dialog_category_submitBtn);
        TextView cancelBtn = (TextView) dialog.findViewById(R.id.dialog_category_cancelBtn);

        if (userPref.getCategory() != null) {
            if (userPref.getCategory().equalsIgnoreCase("all")) {
                pipesCheckBox.setChecked(true);
                puttyCheckBox.setChecked(true);
            } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
                puttyCheckBox.setChecked(true);
            } else if (userPref.getCategory().equalsIgnoreCase("pipes")) {
                pipesCheckBox.setChecked(true);
            }
        }
        pipesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking a box enables submit, and unchecking leaves submit's state as it was.
                pipesChecked = b;
                if (b == true) {
                    submitBtn.setEnabled(true);
                }

            }
        });

        puttyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                puttyChecked = b;
                if (b == true) {
                    submitBtn.setEnabled(true);
                }
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // The first text is cleared because this filter has no time frame. With both boxes
                // unchecked, the category is stored as null and the second text keeps its previous
                // value. setRestDDTitle then skips all three category branches, clears the time
                // frame, and blanks the first text again.
                toolbarDropDownText1.setText("");
                if (pipesChecked && puttyChecked) {
                    userPref.setCategory("all");
                    toolbarDropDownText2.setText("Pipes, Putty");
                } else if (pipesChecked) {
                    userPref.setCategory("pipes");
                    toolbarDropDownText2.setText("Pipes");
                } else if (puttyChecked) {
                    userPref.setCategory("putty");
                    toolbarDropDownText2.setText("Putty");
                } else {
                    userPref.setCategory(null);
                }
                // The drawer is wired again before the current screen is rebuilt with the new
                // category.
                showDrawer();
                displayView(fragmentPosition);
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Associates get a menu that depends on their own product category from getEmpCategory, which
     * the filter dialogs never change. For pipes and putty the menu has eleven screens with Logout
     * at 11. For all, Painters is added at 11 and Logout moves to 12. Cases that call
     * setDashboardDDTitle or setRestDDTitle prepare the toolbar texts and the stored filter for
     * the radio or the checkbox dialog respectively. An unmatched category leaves the fragment
     * unchanged.
     */
    private void displayASSOCIATEView(int position) {
        if (userPref.getEmpCategory().equalsIgnoreCase("pipes")) {
            switch (position) {
                case 0:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new TripManageFragment();
                    setTitle("Trip Manage");
                    break;
                case 1:
                    fragment = new DashboardFragment();
                    setTitle("Dashboard");
                    setDashboardDDTitle();
                    break;
                case 2:
                    fragment = new SalesPlanningFragment();
                    setTitle("View Plan");
                    setRestDDTitle();
                    break;
                case 3:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new RecordVisitsFragment();
                    setTitle("Record Visits");
                    setRestDDTitle();
                    break;
                case 4:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewVisitsFragment();
                    setTitle("View Visits");
                    break;
                case 5:
                    fragment = new PwsMonitoringRepFragment();
                    setTitle("PWS Monitoring Report");
                    setRestDDTitle();
                    break;
                case 6:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new PlumberWorkShopFragment();
                    setTitle("Record Workshop");
                    break;
                case 7:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewPwsFragment();
                    setTitle("View Workshop");
                    setRestDDTitle();
                    break;
                case 8:
                    fragment = new DistributorsFragment();
                    setTitle("View Distributors");
                    setRestDDTitle();
                    break;
                case 9:
                    fragment = new RetailersFragment();
                    setTitle("View Retailers");
                    setRestDDTitle();
                    break;
                case 10:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new PlumbersFragment();
                    setTitle("View Plumbers");
                    setRestDDTitle();
                    break;
                case 11:
                    // Logout entry. It stops the location tracker, then leaves for the login screen
                    // and clears the local table and the preferences. With a trip open it ends the
                    // trip on the server instead: they are cleared once the end is confirmed, and a
                    // refused end only drops the stored trip, so the next Logout leaves.
                    if (isServiceRunning(TrackerService.class)) {
                        stopService(new Intent(MainActivity.this, TrackerService.class));
                    }
                    // TextUtils.isEmpty treats a null id and an empty id alike, so both take the
                    // no-trip path straight to login.
                    if (TextUtils.isEmpty(userPref.getTripId())) {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        // endTrip returns at once, and the result arrives later in onResponse or
                        // onErrorResponse while the spinner is showing. The break skips the
                        // clearing below, so the session survives until the server confirms the
                        // end.
                        endTrip();
                        break;
                    }
                    // finish() does not leave this method, so the clearing below still runs on the
                    // no-trip path after the login screen has been started.
                    dataBase.clearTable();
                    userPref.clearPreferences();
                    break;

            }
        } else if (userPref.getEmpCategory().equalsIgnoreCase("putty")) {
            switch (position) {
                case 0:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new TripManageFragment();
                    setTitle("Trip Manage");
                    break;
                case 1:
                    fragment = new DashboardFragment();
                    setTitle("Dashboard");
                    setDashboardDDTitle();
                    break;
                case 2:
                    fragment = new SalesPlanningFragment();
                    setTitle("View Plan");
                    setRestDDTitle();
                    break;
                case 3:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new RecordVisitsFragment();
                    setTitle("Record Visits");
                    setRestDDTitle();
                    break;
                case 4:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewVisitsFragment();
                    setTitle("View Visits");
                    break;
                case 5:
                    fragment = new PwsMonitoringRepFragment();
                    setTitle("PWS Monitoring Report");
                    setRestDDTitle();
                    break;
                case 6:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new PlumberWorkShopFragment();
                    setTitle("Record Workshop");
                    break;
                case 7:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewPwsFragment();
                    setTitle("View Workshop");
                    setRestDDTitle();
                    break;
                case 8:
                    fragment = new DistributorsFragment();
                    setTitle("View Distributors");
                    setRestDDTitle();
                    break;
                case 9:
                    fragment = new RetailersFragment();
                    setTitle("View Retailers");
                    setRestDDTitle();
                    break;
                case 10:
                    toolbarDDLayout.setVisibility(View.GONE);
                    // Putty associates see painters at position 10. The flag is cleared before the
                    // fragment is built, so getCategorySelection() already returns false by the
                    // time the new screen is committed.
                    isPipesSelected = false;
                    fragment = new PlumbersFragment();
                    setTitle("View Painters");
                    setRestDDTitle();
                    break;
                case 11:
                    if (isServiceRunning(TrackerService.class)) {
                        stopService(new Intent(MainActivity.this, TrackerService.class));
                    }
                    if (TextUtils.isEmpty(userPref.getTripId())) {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        endTrip();
                        break;
                    }
                    dataBase.clearTable();
                    userPref.clearPreferences();
                    break;
            }
        } else if (userPref.getEmpCategory().equalsIgnoreCase("all")) {
            switch (position) {
                case 0:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new TripManageFragment();
                    setTitle("Trip Manage");
                    break;
                case 1:
                    fragment = new DashboardFragment();
                    setTitle("Dashboard");
                    setDashboardDDTitle();
                    break;
                case 2:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new SalesPlanningFragment();
                    setTitle("View Plan");
                    setRestDDTitle();
                    break;
                case 3:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new RecordVisitsFragment();
                    setTitle("Record Visits");
                    setRestDDTitle();
                    break;
                case 4:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewVisitsFragment();
                    setTitle("View Visits");
                    break;
                case 5:
                    fragment = new PwsMonitoringRepFragment();
                    setTitle("PWS Monitoring Report");
                    setRestDDTitle();
                    break;
                case 6:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new PlumberWorkShopFragment();
                    setTitle("Record Workshop");
                    break;
                case 7:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewPwsFragment();
                    setTitle("View Workshop");
                    setRestDDTitle();
                    break;
                case 8:
                    fragment = new DistributorsFragment();
                    setTitle("View Distributors");
                    setRestDDTitle();
                    break;
                case 9:
                    fragment = new RetailersFragment();
                    setTitle("View Retailers");
                    setRestDDTitle();
                    break;
                case 10:
                    toolbarDDLayout.setVisibility(View.GONE);
                    // With both categories, Plumbers and Painters use the same fragment class and
                    // differ only in this flag: true here, false at position 11.
                    isPipesSelected = true;
                    fragment = new PlumbersFragment();
                    setTitle("View Plumbers");
                    setRestDDTitle();
                    break;
                case 11:
                    toolbarDDLayout.setVisibility(View.GONE);
                    isPipesSelected = false;
                    fragment = new PlumbersFragment();
                    setTitle("View Painters");
                    setRestDDTitle();
                    break;
                case 12:
                    if (isServiceRunning(TrackerService.class)) {
                        stopService(new Intent(MainActivity.this, TrackerService.class));
                    }
                    if (TextUtils.isEmpty(userPref.getTripId())) {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        endTrip();
                        break;
                    }
                    dataBase.clearTable();
                    userPref.clearPreferences();
                    break;
            }
        }

        // Committed without addToBackStack, so each pick replaces the previous screen outright.
        // Back never returns to an earlier screen because onBackPressed shows the close prompt
        // instead.
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Posts the token, the user id and the stored trip token. The STOP_TRIP parser type sends the
     * reply to the trip-end branch of onResponse. The shared spinner appears after queuing and
     * stays up until one of the two callbacks closes it.
     */
    private void endTrip() {
        final CustomRequest jsonRequest = new CustomRequest(Request.Method.POST, "https://sales.example/api/android/v/1.0/gps_location/end_trip", getStopTripParams(), this, this, PARSER_TYPE.STOP_TRIP);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "Stop_Trip");
        if (dialog != null)
            dialog.show();
    }

    /**
     * In this class it is reached only through endTrip, which runs only when the stored trip id is
     * not empty.
     */
    public Map<String, String> getStopTripParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        params.put("user_id", dataBase.getEmpId());
        params.put("trip_token", userPref.getTripId());
        return params;
    }

    /**
     * MDO menus map positions to the same screens as associate menus, with the same category split
     * and the same Logout positions. They differ only in which cases hide the filter bar or call
     * setRestDDTitle. For example, Trip Manage at 0 keeps the bar for pipes MDOs and sets the
     * checkbox filter texts.
     */
    private void displayMDOView(int position) {
        if (userPref.getEmpCategory().equalsIgnoreCase("pipes")) {
            switch (position) {
                case 0:
                    fragment = new TripManageFragment();
                    setTitle("Trip Manage");
                    setRestDDTitle();
                    break;
                case 1:
                    fragment = new DashboardFragment();
                    setTitle("Dashboard");
                    setDashboardDDTitle();
                    break;
                case 2:
                    fragment = new SalesPlanningFragment();
                    setTitle("View Plan");
                    setRestDDTitle();
                    break;
                case 3:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new RecordVisitsFragment();
                    setTitle("Record Visits");
                    break;
                case 4:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewVisitsFragment();
                    setTitle("View Visits");
                    break;
                case 5:
                    fragment = new PwsMonitoringRepFragment();
                    setTitle("PWS Monitoring Report");
                    setRestDDTitle();
                    break;
                case 6:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new PlumberWorkShopFragment();
                    setTitle("Record Workshop");
                    break;
                case 7:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewPwsFragment();
                    setTitle("View Workshop");
                    setRestDDTitle();
                    break;
                case 8:
                    fragment = new DistributorsFragment();
                    setTitle("View Distributors");
                    setRestDDTitle();
                    break;
                case 9:
                    fragment = new RetailersFragment();
                    setTitle("View Retailers");
                    setRestDDTitle();
                    break;
                case 10:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new PlumbersFragment();
                    setTitle("View Plumbers");
                    setRestDDTitle();
                    break;
                case 11:
                    if (isServiceRunning(TrackerService.class)) {
                        stopService(new Intent(MainActivity.this, TrackerService.class));
                    }
                    if (TextUtils.isEmpty(userPref.getTripId())) {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        endTrip();
                        break;
                    }
                    dataBase.clearTable();
                    userPref.clearPreferences();
                    break;

            }
        } else if (userPref.getEmpCategory().equalsIgnoreCase("putty")) {
            switch (position) {
                case 0:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new TripManageFragment();
                    setTitle("Trip Manage");
                    break;
                case 1:
                    fragment = new DashboardFragment();
                    setTitle("Dashboard");
                    setDashboardDDTitle();
                    break;
                case 2:
                    fragment = new SalesPlanningFragment();
                    setTitle("View Plan");
                    setRestDDTitle();
                    break;
                case 3:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new RecordVisitsFragment();
                    setTitle("Record Visits");
                    break;
                case 4:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewVisitsFragment();
                    setTitle("View Visits");
                    break;
                case 5:
                    fragment = new PwsMonitoringRepFragment();
                    setTitle("PWS Monitoring Report");
                    setRestDDTitle();
                    break;
                case 6:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new PlumberWorkShopFragment();
                    setTitle("Record Workshop");
                    break;
                case 7:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewPwsFragment();
                    setTitle("View Workshop");
                    setRestDDTitle();
                    break;
                case 8:
                    fragment = new DistributorsFragment();
                    setTitle("View Distributors");
                    setRestDDTitle();
                    break;
                case 9:
                    fragment = new RetailersFragment();
                    setTitle("View Retailers");
                    setRestDDTitle();
                    break;
                case 10:
                    toolbarDDLayout.setVisibility(View.GONE);
                    // As for putty associates, position 10 lists painters, through the same flag
                    // that getCategorySelection() returns.
                    isPipesSelected = false;
                    fragment = new PlumbersFragment();
                    setTitle("View Painters");
                    setRestDDTitle();
                    break;
                case 11:
                    if (isServiceRunning(TrackerService.class)) {
                        stopService(new Intent(MainActivity.this, TrackerService.class));
                    }
                    if (TextUtils.isEmpty(userPref.getTripId())) {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        endTrip();
                        break;
                    }
                    dataBase.clearTable();
                    userPref.clearPreferences();
                    break;
            }
        } else if (userPref.getEmpCategory().equalsIgnoreCase("all")) {
            switch (position) {
                case 0:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new TripManageFragment();
                    setTitle("Trip Manage");
                    break;
                case 1:
                    fragment = new DashboardFragment();
                    setTitle("Dashboard");
                    setDashboardDDTitle();
                    break;
                case 2:
                    fragment = new SalesPlanningFragment();
                    setTitle("View Plan");
                    setRestDDTitle();
                    break;
                case 3:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new RecordVisitsFragment();
                    setTitle("Record Visits");
                    break;
                case 4:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewVisitsFragment();
                    setTitle("View Visits");
                    break;
                case 5:
                    fragment = new PwsMonitoringRepFragment();
                    setTitle("PWS Monitoring Report");
                    setRestDDTitle();
                    break;
                case 6:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new PlumberWorkShopFragment();
                    setTitle("Record Workshop");
                    break;
                case 7:
                    toolbarDDLayout.setVisibility(View.GONE);
                    fragment = new ViewPwsFragment();
                    setTitle("View Workshop");
                    setRestDDTitle();
                    break;
                case 8:
                    fragment = new DistributorsFragment();
                    setTitle("View Distributors");
                    setRestDDTitle();
                    break;
                case 9:
                    fragment = new RetailersFragment();
                    setTitle("View Retailers");
                    setRestDDTitle();
                    break;
                case 10:
                    toolbarDDLayout.setVisibility(View.GONE);
                    isPipesSelected = true;
                    fragment = new PlumbersFragment();
                    setTitle("View Plumbers");
                    setRestDDTitle();
                    break;
                case 11:
                    toolbarDDLayout.setVisibility(View.GONE);
                    isPipesSelected = false;
                    fragment = new PlumbersFragment();
                    setTitle("View Painters");
                    setRestDDTitle();
                    break;
                case 12:
                    if (isServiceRunning(TrackerService.class)) {
                        stopService(new Intent(MainActivity.this, TrackerService.class));
                    }
                    if (TextUtils.isEmpty(userPref.getTripId())) {
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        endTrip();
                        break;
                    }
                    dataBase.clearTable();
                    userPref.clearPreferences();
                    break;
            }
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The ASM menu has ten screens with Logout at 10 and does not depend on product category. View
     * Plan sits at 6 here, not at 2 as in the associate menu. The RSM and state-head menus below
     * use this same position layout.
     */
    private void displayASMView(int position) {
        switch (position) {
            case 0:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new TripManageFragment();
                setTitle("Trip Manage");
                break;
            case 1:
                fragment = new DashboardFragment();
                setTitle("Dashboard");
                setDashboardDDTitle();
                break;
            case 2:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new RecordVisitsFragment();
                setTitle("Record Visits");
                break;
            case 3:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new ViewVisitsFragment();
                setTitle("View Visits");
                break;
            case 4:
                fragment = new PwsMonitoringRepFragment();
                setTitle("PWS Monitoring Report");
                setRestDDTitle();
                break;
            case 5:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new PlumberWorkShopFragment();
                setTitle("Record Workshop");
                break;
            case 6:
                fragment = new SalesPlanningFragment();
                setTitle("View Plan");
                setRestDDTitle();
                break;
            case 7:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new ViewPwsFragment();
                setTitle("View Workshop");
                setRestDDTitle();
                break;
            case 8:
                fragment = new DistributorsFragment();
                setTitle("View Distributors");
                setRestDDTitle();
                break;
            case 9:
                fragment = new RetailersFragment();
                setTitle("View Retailers");
                setRestDDTitle();
                break;
            case 10:
                if (isServiceRunning(TrackerService.class)) {
                    stopService(new Intent(MainActivity.this, TrackerService.class));
                }
                if (TextUtils.isEmpty(userPref.getTripId())) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                } else {
                    endTrip();
                    break;
                }
                dataBase.clearTable();
                userPref.clearPreferences();
                break;

        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Same positions and filter handling as the ASM menu: ten screens with Logout at 10. The RSM
     * role never fetches a rank.
     */
    private void displayRSMView(int position) {
        switch (position) {
            case 0:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new TripManageFragment();
                setTitle("Trip Manage");
                break;
            case 1:
                fragment = new DashboardFragment();
                setTitle("Dashboard");
                setDashboardDDTitle();
                break;
            case 2:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new RecordVisitsFragment();
                setTitle("Record Visits");
                break;
            case 3:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new ViewVisitsFragment();
                setTitle("View Visits");
                break;
            case 4:
                fragment = new PwsMonitoringRepFragment();
                setTitle("PWS Monitoring Report");
                setRestDDTitle();
                break;
            case 5:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new PlumberWorkShopFragment();
                setTitle("Record Workshop");
                break;
            case 6:
                fragment = new SalesPlanningFragment();
                setTitle("View Plan");
                setRestDDTitle();
                break;
            case 7:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new ViewPwsFragment();
                setTitle("View Workshop");
                setRestDDTitle();
                break;
            case 8:
                fragment = new DistributorsFragment();
                setTitle("View Distributors");
                setRestDDTitle();
                break;
            case 9:
                fragment = new RetailersFragment();
                setTitle("View Retailers");
                setRestDDTitle();
                break;
            case 10:
                if (isServiceRunning(TrackerService.class)) {
                    stopService(new Intent(MainActivity.this, TrackerService.class));
                }
                if (TextUtils.isEmpty(userPref.getTripId())) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                } else {
                    endTrip();
                    break;
                }
                dataBase.clearTable();
                userPref.clearPreferences();
                break;

        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Same positions and filter handling as the ASM menu: ten screens with Logout at 10.
     */
    private void displaySTHView(int position) {

        switch (position) {
            case 0:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new TripManageFragment();
                setTitle("Trip Manage");
                break;
            case 1:
                fragment = new DashboardFragment();
                setTitle("Dashboard");
                setDashboardDDTitle();
                break;
            case 2:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new RecordVisitsFragment();
                setTitle("Record Visits");
                break;
            case 3:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new ViewVisitsFragment();
                setTitle("View Visits");
                break;
            case 4:
                fragment = new PwsMonitoringRepFragment();
                setTitle("PWS Monitoring Report");
                setRestDDTitle();
                break;
            case 5:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new PlumberWorkShopFragment();
                setTitle("Record Workshop");
                break;
            case 6:
                fragment = new SalesPlanningFragment();
                setTitle("View Plan");
                setRestDDTitle();
                break;
            case 7:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new ViewPwsFragment();
                setTitle("View Workshop");
                setRestDDTitle();
                break;
            case 8:
                fragment = new DistributorsFragment();
                setTitle("View Distributors");
                setRestDDTitle();
                break;
            case 9:
                fragment = new RetailersFragment();
                setTitle("View Retailers");
                setRestDDTitle();
                break;
            case 10:
                if (isServiceRunning(TrackerService.class)) {
                    stopService(new Intent(MainActivity.this, TrackerService.class));
                }
                if (TextUtils.isEmpty(userPref.getTripId())) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                } else {
                    endTrip();
                    break;
                }
                dataBase.clearTable();
                userPref.clearPreferences();
                break;

        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The sales-head menu has no Record Visits or Record Workshop screens. It has eight screens
     * with Logout at 8, and View Plan moves up to 4.
     */
    private void displaySHView(int position) {
        switch (position) {
            case 0:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new TripManageFragment();
                setTitle("Trip Manage");
                break;
            case 1:
                fragment = new DashboardFragment();
                setTitle("Dashboard");
                setDashboardDDTitle();
                break;
            case 2:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new ViewVisitsFragment();
                setTitle("View Visits");
                break;
            case 3:
                fragment = new PwsMonitoringRepFragment();
                setTitle("PWS Monitoring Report");
                setRestDDTitle();
                break;
            case 4:
                fragment = new SalesPlanningFragment();
                setTitle("View Plan");
                setRestDDTitle();
                break;
            case 5:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new ViewPwsFragment();
                setTitle("View Workshop");
                setRestDDTitle();
                break;
            case 6:
                fragment = new DistributorsFragment();
                setTitle("View Distributors");
                setRestDDTitle();
                break;
            case 7:
                fragment = new RetailersFragment();
                setTitle("View Retailers");
                setRestDDTitle();
                break;
            case 8:
                if (isServiceRunning(TrackerService.class)) {
                    stopService(new Intent(MainActivity.this, TrackerService.class));
                }
                if (TextUtils.isEmpty(userPref.getTripId())) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                } else {
                    endTrip();
                    break;
                }
                dataBase.clearTable();
                userPref.clearPreferences();
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * The COO menu opens on the dashboard, has no Trip Manage screen, and has seven screens with
     * Logout at 7. onCreate schedules no alarms for this role.
     */
    private void displayCOOView(int position) {
        switch (position) {
            case 0:
                fragment = new DashboardFragment();
                setTitle("Dashboard");
                setDashboardDDTitle();
                break;
            case 1:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new ViewVisitsFragment();
                setTitle("View Visits");
                break;
            case 2:
                fragment = new PwsMonitoringRepFragment();
                setTitle("PWS Monitoring Report");
                setRestDDTitle();
                break;
            case 3:
                fragment = new SalesPlanningFragment();
                setTitle("View Plan");
                setRestDDTitle();
                break;
            case 4:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new ViewPwsFragment();
                setTitle("View Workshop");
                setRestDDTitle();
                break;
            case 5:
                fragment = new DistributorsFragment();
                setTitle("View Distributors");
                setRestDDTitle();
                break;
            case 6:
                fragment = new RetailersFragment();
                setTitle("View Retailers");
                setRestDDTitle();
                break;
            case 7:
                if (isServiceRunning(TrackerService.class)) {
                    stopService(new Intent(MainActivity.this, TrackerService.class));
                }
                if (TextUtils.isEmpty(userPref.getTripId())) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                } else {
                    endTrip();
                    break;
                }
                dataBase.clearTable();
                userPref.clearPreferences();
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Dispatchers get the plant screens, each with the filter bar hidden, and Logout at 3. None of
     * these cases calls setDashboardDDTitle or setRestDDTitle, so the stored filter and the
     * toolbar texts stay untouched.
     */
    private void displayPLANTView(int position) {
        switch (position) {
            case 0:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new PlantDashboardFragment();
                setTitle("Dashboard");
                break;
            case 1:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new PlantScannerFragment();
                setTitle("Scanner");
                break;
            case 2:
                toolbarDDLayout.setVisibility(View.GONE);
                fragment = new PlantTrackCouponsFragment();
                setTitle("Coupon Finder");
                break;
            case 3:
                if (isServiceRunning(TrackerService.class)) {
                    stopService(new Intent(MainActivity.this, TrackerService.class));
                }
                if (TextUtils.isEmpty(userPref.getTripId())) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                } else {
                    endTrip();
                    break;
                }
                dataBase.clearTable();
                userPref.clearPreferences();
                break;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Upper-cases the first letter of each space-separated word and lower-cases the rest. For
     * example, "pipes" gives "Pipes" and "PIPES putty" gives "Pipes Putty". After each word a
     * space is appended until the output is as long as the input, so runs of spaces survive: "a
     * b" splits into "a", "" and "b" and rebuilds as "A  B". Null gives null, and an empty string
     * gives an empty string.
     */
    public static String toCamelCase(final String init) {
        if (init == null)
            return null;

        final StringBuilder ret = new StringBuilder(init.length());

        for (final String word : init.split(" ")) {
            if (!word.isEmpty()) {
                ret.append(word.substring(0, 1).toUpperCase());
                ret.append(word.substring(1).toLowerCase());
            }
            if (!(ret.length() == init.length()))
                ret.append(" ");
        }

        return ret.toString();
    }

    /**
     * Binds the drawer fragment to the DrawerLayout and registers this activity as its listener.
     * It runs in onCreate and again after each checkbox-filter submit.
     */
    private void showDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerFragment.setUp(R.id.fragment_navigation_drawer,
                (DrawerLayout) drawer);
        drawerFragment.setDrawerListener(this);
    }

    /**
     * Prepares the filter for the radio dialog. A null time frame becomes "mtd". An "all"
     * category, which the radio dialog cannot show, is narrowed to "pipes". Recognised time frames
     * are stored again in lowercase, so the "MTD" fallback becomes "mtd" and the first text reads
     * "MTD - ". An unrecognised category or time frame leaves its text unchanged.
     */
    private void setDashboardDDTitle() {
        if (userPref.getTimeFrame() == null)
            userPref.setTimeFrame("mtd");
        if (userPref.getCategory() != null && !userPref.getCategory().isEmpty()) {
            if (userPref.getCategory().equalsIgnoreCase("all")) {
                userPref.setCategory("pipes");
                toolbarDropDownText2.setText("Pipes");
            } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
                toolbarDropDownText2.setText("Putty");
            } else if (userPref.getCategory().equalsIgnoreCase("pipes")) {
                toolbarDropDownText2.setText("Pipes");
            }
        }

        if (userPref.getTimeFrame() != null && !userPref.getTimeFrame().isEmpty()) {
            if (userPref.getTimeFrame().equalsIgnoreCase("mtd")) {
                userPref.setTimeFrame("mtd");
                toolbarDropDownText1.setText("MTD - ");
            } else if (userPref.getTimeFrame().equalsIgnoreCase("qtd")) {
                userPref.setTimeFrame("qtd");
                toolbarDropDownText1.setText("QTD - ");
            } else if (userPref.getTimeFrame().equalsIgnoreCase("ytd")) {
                userPref.setTimeFrame("ytd");
                toolbarDropDownText1.setText("YTD - ");
            }
        }
    }

    /**
     * Prepares the filter for the checkbox dialog by seeding pipesChecked and puttyChecked from
     * the stored category; for example, "putty" gives false and true. It then clears the time
     * frame, which only the dashboard uses, and blanks the first text. The next dashboard visit
     * restores "mtd" through setDashboardDDTitle.
     */
    private void setRestDDTitle() {
        if (userPref.getCategory() != null && !userPref.getCategory().isEmpty()) {
            if (userPref.getCategory().equalsIgnoreCase("all")) {
                userPref.setCategory("all");
                pipesChecked = true;
                puttyChecked = true;
                toolbarDropDownText2.setText("Pipes, Putty");
            } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
                pipesChecked = false;
                puttyChecked = true;
                toolbarDropDownText2.setText("Putty");
            } else if (userPref.getCategory().equalsIgnoreCase("pipes")) {
                pipesChecked = true;
                puttyChecked = false;
                toolbarDropDownText2.setText("Pipes");
            }

        }
        userPref.setTimeFrame(null);
        toolbarDropDownText1.setText("");
    }

    /**
     * True selects the plumbers list and false the painters list. The flag is set by the position
     * 10 and 11 cases of the associate and MDO menus before the list fragment is built.
     */
    public boolean getCategorySelection() {
        return isPipesSelected;
    }

    /**
     * Schedules a daily RTC_WAKEUP broadcast to cls at hour:minute today (tomorrow once that
     * time has passed), repeating every
     * INTERVAL_DAY. Any earlier alarm with the same class and request code is cancelled first, so
     * calling this on every launch does not stack alarms.
     */
    public void setAlarmTrigger(Context context, Class<?> cls, int requestCode, int hour, int minute) {
        Calendar currTime = new GregorianCalendar();
        currTime.setTimeInMillis(System.currentTimeMillis());
        Calendar alarmTime = new GregorianCalendar();

        // The fields are copied from the current time one by one, so only the hour and minute
        // differ from now. Seconds and milliseconds come from the moment of the call, so a 9:30
        // alarm fires at 9:30 plus those seconds.
        alarmTime.set(Calendar.YEAR, currTime.get(Calendar.YEAR));

        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);

        alarmTime.set(Calendar.SECOND, currTime.get(Calendar.SECOND));
        alarmTime.set(Calendar.MILLISECOND, currTime.get(Calendar.MILLISECOND));
        alarmTime.set(Calendar.DAY_OF_MONTH, currTime.get(Calendar.DAY_OF_MONTH));
        alarmTime.set(Calendar.MONTH, currTime.get(Calendar.MONTH));

        // At 10:00 a 9:30 time is already past and moves to tomorrow, while at 9:00 it stays
        // today. A time equal to now is not before it, so it stays today. add rolls over the end
        // of a month or year.
        if (alarmTime.before(currTime))
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        Log.e("alarm", "setAlarmTrigger: ");
        // Cancelling disables the receiver component, so it is enabled again straight afterwards.
        // The order matters: enabling first would be undone by the cancel.
        cancelAlarmTrigger(context, cls, requestCode);
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent myIntent = new Intent(context, cls);
        // With the same class and request code, this PendingIntent matches the one just cancelled.
        // setRepeating then fires the receiver every INTERVAL_DAY from alarmTime onward.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Follows the same steps as setAlarmTrigger: today or tomorrow at hour:minute, cancel,
     * re-enable, and a daily repeat. onCreate uses it for the 19:30 receiver with its own request
     * code.
     */
    public void setOffAlarmTrigger(Context context, Class<?> cls, int requestCode, int hour, int minute) {
        Calendar currTime = new GregorianCalendar();
        currTime.setTimeInMillis(System.currentTimeMillis());
        Calendar alarmTime = new GregorianCalendar();

        alarmTime.set(Calendar.YEAR, currTime.get(Calendar.YEAR));

        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);

        alarmTime.set(Calendar.SECOND, currTime.get(Calendar.SECOND));
        alarmTime.set(Calendar.MILLISECOND, currTime.get(Calendar.MILLISECOND));
        alarmTime.set(Calendar.DAY_OF_MONTH, currTime.get(Calendar.DAY_OF_MONTH));
        alarmTime.set(Calendar.MONTH, currTime.get(Calendar.MONTH));

        if (alarmTime.before(currTime))
            alarmTime.add(Calendar.DAY_OF_MONTH, 1);
        Log.e("alarm", "setAlarmTrigger: ");
        cancelAlarmTrigger(context, cls, requestCode);
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent myIntent = new Intent(context, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Sets the receiver component to disabled so it stops receiving broadcasts, then cancels the
     * alarm. A PendingIntent for the same component and request code matches the one used when
     * scheduling, so the PendingIntent built here refers to that alarm. It is static, so it can be
     * called with any Context without this activity.
     */
    public static void cancelAlarmTrigger(Context context, Class<?> cls, int requestCode) {
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        //Cancel alarms
        Intent myIntent = new Intent(context, cls);
        PendingIntent appIntent = PendingIntent.getBroadcast(context, requestCode,myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        manager.cancel(appIntent);
        // The PendingIntent token is cancelled as well as the alarm. The next getBroadcast call
        // for the same class and request code creates a fresh one.
        appIntent.cancel();
    }
}
