/*
 * Shows four coupon counts from a dashboard endpoint, either all-time or for a from/to date range
 * the user picks. onCreateView builds the spinner dialog and views, wires the listeners, and sends
 * a first request if a network is up; after that, only the submit button sends requests.
 * dashboardDataRequest records the switch state in cumulativeRequest, and
 * getDashboardRequestParams adds dates only when the switch is off, so onResponse knows which
 * cached strings to fill. Flipping the switch redraws from the cache without a new request.
 * Failures end in a status dialog or a log line.
 */
package com.zennodor.hil.fragments.plantfragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.R;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard of coupon counts with two modes: cumulative "till date" figures and figures for a
 * picked date range. A response to a request sent with the switch on fills the cumulative (c*)
 * fields and any other fills the range (r*) fields.
 */
public class PlantDashboardFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {

    /**
     * Spinner built once in onCreateView and reused for every request; onResponse and
     * onErrorResponse dismiss it.
     */
    private ProgressDialog dialog;
    /**
     * Supplies the API token sent with every request.
     */
    private DB dataBase;

    private TextView fromDate, toDate, activatedCouponsVal, dispatchedCouponsVal, remainingCouponsVal, deactivatedCouponsVal;
    private SwitchCompat tillDateSwitch;
    private Button submitBtn;

    /**
     * Picked dates as dd-MM-yyyy strings. They stay empty until picked, and submit refuses to send
     * while either is empty.
     */
    private String fromDateVal = "", toDateVal = "";

    /**
     * showTillDate follows the switch. cumulativeRequest holds the switch state at send time, so a
     * reply is stored by the mode it was asked in, not the current one.
     */
    private boolean showTillDate = true, cumulativeRequest = true;

    /**
     * Counts stay "0" until a response fills them; a null or missing field becomes "N/A".
     */
    private String cActivated = "0", cDispatched = "0", cRemaining = "0", cDeactivated = "0";
    private String rActivated = "0", rDispatched = "0", rRemaining = "0", rDeactivated = "0";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard using this fragment's window token, which exists because
        // onCreateView has already returned a view.
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plant_dashboard, container, false);

        dataBase = new DB(getActivity());

        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        // setViews must run first because setClickListeners attaches listeners to the views it
        // finds.
        setViews(view);
        setClickListeners();

        // showTillDate starts true, so this first request carries no dates and asks for cumulative
        // counts.
        if (isNetworkAvailable()) {
            dashboardDataRequest();
        } else
            setStatusDialog(false, "Please Check your Connection!");

        return view;
    }

    private void setViews(View view) {
        fromDate = view.findViewById(R.id.plantDashboard_fromDate);
        toDate = view.findViewById(R.id.plantDashboard_toDate);
        activatedCouponsVal = view.findViewById(R.id.plantDashboard_activatedVal);
        dispatchedCouponsVal = view.findViewById(R.id.plantDashboard_dispatchedVal);
        remainingCouponsVal = view.findViewById(R.id.plantDashboard_ripVal);
        deactivatedCouponsVal = view.findViewById(R.id.plantDashboard_deactivatedVal);
        tillDateSwitch = view.findViewById(R.id.plantDashboard_tillDateSwitch);
        // The switch is checked before its listener is attached in setClickListeners, so this call
        // fires no callback and the submit button keeps its inflated state.
        tillDateSwitch.setChecked(true);
        submitBtn = view.findViewById(R.id.plantDashboard_submitBtn);
    }

    private void setClickListeners() {

        // Tapping either date clears its error and unchecks the switch. The switch listener then
        // sets range mode, enables submit and shows the r* values.
        fromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromDate.setError(null);
                tillDateSwitch.setChecked(false);

                Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                // The picker opens on today. Calendar months and onDateSet months are both
                // zero-based, so the month passes through unchanged.
                DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePickerLocal, int year, int month, int day) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);

                        String myFormat = "dd-MM-yyyy";
                        // For example, year 2024, month 2, day 10 formats as "10-03-2024", because
                        // month 2 is March when counting from zero.
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.CANADA);

                        String date = sdf.format(cal.getTime());

                        Log.e("DATE", date);

                        fromDateVal = date;
                        fromDate.setText(fromDateVal);
                    }
                }, mYear, mMonth, mDay);

                // Limits the from picker to the chosen to date so from can't be later than to.
                // While toDateVal is still empty, parse throws, the catch skips the limit, and the
                // picker opens unbounded.
                if (toDateVal != null) {
                    try {
                        String particularDate = toDateVal;
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                        Date date = sdf.parse(particularDate);

                        long startTime = date.getTime();
                        datePicker.getDatePicker().setMaxDate(startTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                datePicker.show();
            }
        });

        // Mirrors the from-date handler, but stores into toDateVal and bounds the picker from
        // below.
        toDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toDate.setError(null);
                tillDateSwitch.setChecked(false);

                Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePickerLocal, int year, int month, int day) {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);

                        String myFormat = "dd-MM-yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.CANADA);

                        String date = sdf.format(cal.getTime());

                        Log.e("DATE", date);

                        toDateVal = date;
                        toDate.setText(toDateVal);
                    }
                }, mYear, mMonth, mDay);

                // An empty fromDateVal makes parse throw, so the lower bound is skipped and the
                // picker opens unbounded.
                if (fromDateVal != null) {
                    try {
                        String particularDate = fromDateVal;
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                        Date date = sdf.parse(particularDate);

                        long startTime = date.getTime();
                        // The to date must be at least the day after the from date. For example,
                        // from 10-03-2024 allows 11-03-2024 at the earliest.
                        datePicker.getDatePicker().setMinDate(startTime + DateUtils.DAY_IN_MILLIS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                datePicker.show();
            }
        });

        // Switching on blanks the date fields and shows the cached cumulative values, but keeps
        // fromDateVal and toDateVal. Switching off restores those dates and shows range values,
        // which read "0" until a range response arrives.
        tillDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                showTillDate = isChecked;

                if (showTillDate) {
                    toDate.setText("");
                    fromDate.setText("");
                    // Submit is only usable in range mode; cumulative data arrives only from the
                    // request sent in onCreateView.
                    submitBtn.setEnabled(false);
                    setViewValues(true);
                } else {
                    toDate.setText(toDateVal);
                    fromDate.setText(fromDateVal);
                    submitBtn.setEnabled(true);
                    setViewValues(false);
                }
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The from date is checked first, so at most one field gets an error per tap.
                if (fromDateVal.isEmpty() || fromDateVal.equalsIgnoreCase("")) {
                    fromDate.setError("Please select a Date");
                } else if (toDateVal.isEmpty() || toDateVal.equalsIgnoreCase("")) {
                    toDate.setError("Please select a Date");
                } else {
                    if (isNetworkAvailable())
                        dashboardDataRequest();
                    else
                        setStatusDialog(false, "Please Check your Connection!");
                }
            }
        });
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private boolean isNetworkAvailable() {
        // Online only when an active network exists and reports connected; a null NetworkInfo
        // means no network.
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo isAvailable = manager.getActiveNetworkInfo();
        boolean isOnline = (isAvailable != null && isAvailable.isConnected());
        return isOnline;
    }

    /**
     * Queues a GET on the shared application queue under the "Plant_Dashboard" tag and shows the
     * spinner. The reply arrives later in onResponse or onErrorResponse.
     */
    public void dashboardDataRequest() {
        //Token: Required

        cumulativeRequest = showTillDate;

        int currentMethod = Request.Method.GET;
        String url = "https://portal.example/api/android/v/1.0/scan-coupon/dashboard";

        // This fragment is passed twice: once as the success handler and once as the error
        // listener.
        CustomRequest jsonObjReq = new CustomRequest(currentMethod, url, getDashboardRequestParams(), this, this, PARSER_TYPE.CUSTOMER);

        MyApplication.getInstance().addToRequestQueue(jsonObjReq, "Plant_Dashboard");

        if (dialog != null)
            dialog.show();
    }

    /**
     * The token is always sent. With the switch off and dates 01-03-2024 and 10-03-2024 picked,
     * the map has three entries: api_token, from_date and to_date.
     */
    public Map<String, String> getDashboardRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());

        if (!showTillDate) {
            params.put("from_date", fromDateVal);
            params.put("to_date", toDateVal);
        }

        return params;
    }

    @Override
    public void onSessionError(String message) {

    }

    /**
     * Dismisses the spinner, then sorts the error by type. Network, server and auth errors are
     * only logged. No-connection, timeout, other errors and a null error show a dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        // getResources throws if the fragment is no longer attached; the catch keeps that from
        // crashing the callback.
        try {

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (error != null) {
                // NoConnectionError is a subclass of NetworkError in Volley, so it is excluded
                // here to reach its own branch below.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("Err_Connection", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("Err_Connection", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("Err_Connection", getResources().getString(R.string.auth_error));
                } else if (error instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (error instanceof TimeoutError) {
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
     * Handles only String bodies. Status "success" reads counts from data, "fail" shows a message
     * from error.messages, and any other status does nothing. A body that isn't valid JSON, or
     * lacks the expected objects, shows the server error dialog.
     */
    @Override
    public void onResponse(Object resObject, PARSER_TYPE parserType) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        Log.e("Plant_Dashboard_TAG", String.valueOf(resObject));

        if (resObject != null && resObject instanceof String) {
            try {
                JSONObject jsnObj = new JSONObject((String) resObject);

                String status = jsnObj.optString("status");

                if (status.equalsIgnoreCase("success")) {

                    JSONObject dataObj = jsnObj.getJSONObject("data");

                    // The flag is set from the switch when the request is sent, so a cumulative
                    // request fills the c* values and a range request fills the r* values.
                    if (cumulativeRequest) {
                        cActivated = optString(dataObj, "activatedCount");
                        cDispatched = optString(dataObj, "dispatchedCount");
                        cRemaining = optString(dataObj, "remainingCount");
                        cDeactivated = optString(dataObj, "deactivatedCount");
                        setViewValues(true);
                        // Once cleared here, a later reply counts as a range result unless
                        // dashboardDataRequest first sets the flag again from the switch.
                        cumulativeRequest = false;
                    } else {
                        rActivated = optString(dataObj, "activatedCount");
                        rDispatched = optString(dataObj, "dispatchedCount");
                        rRemaining = optString(dataObj, "remainingCount");
                        rDeactivated = optString(dataObj, "deactivatedCount");
                        setViewValues(false);
                    }

                } else if (status.equalsIgnoreCase("fail")) {

                    JSONObject errorObj = jsnObj.getJSONObject("error");
                    JSONArray messagesArr = errorObj.getJSONArray("messages");

                    // The loop keeps the last String entry in messages. If there is none, the
                    // dialog shows null, which a TextView displays as empty text.
                    String messageTxt = null;

                    for (int i = 0; i < messagesArr.length(); i++) {

                        Object messageObj = messagesArr.get(i);

                        if (messageObj instanceof String) {
                            messageTxt = String.valueOf(messageObj);
                        }
                    }

                    setStatusDialog(false, messageTxt);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                setStatusDialog(false, getResources().getString(R.string.server_error));
            }
        }
    }

    /**
     * Builds a new custom dialog on each call; showSuccess only chooses the icon. Every call in
     * this class passes false, so the no-data icon is shown.
     */
    private void setStatusDialog(boolean showSuccess, String messageTxt) {
        Dialog dialog;
        ImageView successIcon;
        Button okBtn;
        TextView titleVal;

        dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        successIcon = dialog.findViewById(R.id.dialog_successIcon);
        titleVal = dialog.findViewById(R.id.dialog_titleVal);
        okBtn = dialog.findViewById(R.id.dialog_okBtn);

        if (showSuccess) {
            successIcon.setImageResource(R.drawable.ic_success_icon);
            titleVal.setText(messageTxt);
        } else {
            successIcon.setImageResource(R.drawable.ic_nodata);
            titleVal.setText(messageTxt);
        }

        // The click listener needs an effectively final reference to close the dialog.
        final Dialog finalDialog = dialog;
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * isNull is true for both JSON null and a missing key, so either gives "N/A". Otherwise
     * optString turns numbers into text, so 42 becomes "42".
     */
    private String optString(JSONObject dataObj, String keyVal) {
        if (dataObj.isNull(keyVal)) {
            return "N/A";
        } else {
            return dataObj.optString(keyVal);
        }
    }

    /**
     * Copies one cached set into the four views: the c* values when true, the r* values when
     * false.
     */
    private void setViewValues(boolean isCumulative) {
        if (isCumulative) {

            activatedCouponsVal.setText(cActivated);
            dispatchedCouponsVal.setText(cDispatched);
            remainingCouponsVal.setText(cRemaining);
            deactivatedCouponsVal.setText(cDeactivated);

        } else {

            activatedCouponsVal.setText(rActivated);
            dispatchedCouponsVal.setText(rDispatched);
            remainingCouponsVal.setText(rRemaining);
            deactivatedCouponsVal.setText(rDeactivated);
        }
    }
}
