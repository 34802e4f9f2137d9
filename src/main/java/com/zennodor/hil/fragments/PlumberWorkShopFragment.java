/*
 * Lets the user pick a product category, loads the matching retailers from a remote service, and
 * opens RecordPwsActivity with a chosen retailer and a past date. Choosing a category writes it to
 * AppPreferences and then calls volleyConn. That order matters because getParams reads the
 * category back from the preferences. Replies reach onResponse or onErrorResponse, which rebuild
 * the retailers list and the retailer spinner. The spinner listener stores retPosition, and the
 * submit button uses it as an index into retailers. The date picker keeps the last picked day in
 * selYear, selMonth and selDay so it reopens there.
 */
package com.zennodor.hil.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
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
import com.zennodor.hil.RecordPwsActivity;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.RetailerPWSInfo;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener types so that CustomRequest can be given this instance as its success
 * and error handler; onResponse also receives the parser type.
 */
public class PlumberWorkShopFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {
    /**
     * Supplies the api token sent with every retailer request.
     */
    DB dataBase;
    /**
     * One loading indicator for the whole fragment: volleyConn shows it and whichever response
     * callback runs dismisses it.
     */
    private ProgressDialog dialog;
    FloatingActionButton submitBtn;
    private TextView tvDate;
    private Spinner etRetailer;
    /**
     * Zero in any of these three means no date has been picked yet; selMonth is 1-based (1 to 12),
     * unlike Calendar's 0-based month.
     */
    private int selYear = 0;
    private int selMonth = 0;
    private int selDay = 0;
    /**
     * Index into retailers of the chosen entry; 0 is the placeholder, so 0 means no retailer is
     * chosen.
     */
    private int retPosition = 0;
    private AppPreferences userPref;
    /**
     * Set together with retPosition by the retailer spinner listener.
     */
    private boolean isRetailerSelected = false;
    /**
     * After a successful load, index 0 holds the placeholder and the rest are sorted by name, in
     * the same order as the spinner rows.
     */
    private ArrayList<RetailerPWSInfo> retailers = new ArrayList<>();
    /**
     * Holds the dd-MM-yyyy text of the last picked date, the same text shown in tvDate; it is sent
     * as selected_date.
     */
    String _dateVal;
    private TextView retErrText;
    public PlumberWorkShopFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_plumber_workshop,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here because both need the activity context, which exists once the view is
        // created.
        dataBase = new DB(getActivity());
        userPref = new AppPreferences(getActivity().getApplicationContext());
        // Progress Dialog
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        // Tapping outside the loading dialog does not close it while a request is running.
        dialog.setCanceledOnTouchOutside(false);

        final Spinner spinnerVal = (Spinner) view.findViewById(R.id.recWorkshop_categorySelect);
        tvDate = (TextView)view.findViewById(R.id.tv_pwd_select_month);
        etRetailer = (Spinner)view.findViewById(R.id.et_select_retailer);
        submitBtn = (FloatingActionButton)view.findViewById(R.id.recWorkshop_submitBtn);
        retErrText = (TextView)view.findViewById(R.id.recWorkshop_retErrText);
        final ArrayList<String> spinnerMapVal;

         /* Spinner  */

        spinnerMapVal = new ArrayList<String>();
        // Order must match the switch in onItemSelected: position 0 is pipes and position 1 is
        // putty.
        spinnerMapVal.add("Pipes");
        spinnerMapVal.add("Putty");

        final ArrayAdapter<String> monthDataAdapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spinner_item, R.id.spinner_title,spinnerMapVal);
        monthDataAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerVal.setAdapter(monthDataAdapter);

        // A Spinner reports its initial selection once laid out, so the first retailer load runs
        // with pipes; each later category change reloads the list.
        spinnerVal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores lowercase category keys; any unexpected position falls back to pipes.
                switch (position){
                    case 0 :
                        userPref.setCategory("pipes");
                        break;
                    case 1 :
                        userPref.setCategory("putty");
                        break;
                        default:
                            userPref.setCategory("pipes");
                            break;
                }
                // Offline, no request is queued and the current retailer list stays as it was.
                if(isNetworkAvailable()){
                    volleyConn();
                }else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks the date first and the retailer second, so a missing date hides the
                // retailer error check.
                String dateVal = tvDate.getText().toString();
                if(dateVal.equals("") && dateVal.isEmpty()){
                    tvDate.setError("Please Select a Date!");
                }else{
                    Intent intent = new Intent(getActivity().getApplicationContext(), RecordPwsActivity.class);
                    // Position 0 is the "Select Retailers" placeholder; for example, picking the
                    // third sorted firm gives position 3, and retailers.get(3) supplies its name
                    // and id.
                    if(retPosition != 0){
                        intent.putExtra("firm_name",retailers.get(retPosition).rName);
                        intent.putExtra("firm_id",retailers.get(retPosition).rId);
                        intent.putExtra("selected_date",_dateVal);
                        startActivity(intent);
                        // Resetting the spinner and clearing the date means both must be chosen
                        // again before the next submit; selYear and the other date fields keep
                        // their values, so the picker still reopens on the last day.
                        etRetailer.setSelection(0);
                        tvDate.setText("");
                    }else {
                        retErrText.setVisibility(View.VISIBLE);
                        retErrText.setText("No Retailers Selected!");
                    }
                }
            }
        });

        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                int year,month,day;
                // Reopens on the stored date, turning selMonth back to Calendar's 0-based month; a
                // March pick stores selMonth 3 and reopens with month 2.
                if(selYear != 0 && selMonth != 0 && selDay != 0){
                    year = selYear;
                    month = selMonth - 1;
                    day = selDay;
                }else {
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {


                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                selYear = year;
                                // Stored 1-based so that the non-zero check in the click handler
                                // works even for January (monthOfYear 0).
                                selMonth = monthOfYear + 1;
                                selDay = dayOfMonth;
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.YEAR, year);
                                cal.set(Calendar.MONTH, monthOfYear);
                                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // Day 5 with monthOfYear 2 formats as 05-03 followed by the
                                // four-digit year.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                                String sDate = sdf.format(cal.getTime());
                                tvDate.setText(sDate);
                                _dateVal = sDate;
                            }
                        }, year, month, day);
                // Caps the picker just before the current moment, so future days cannot be chosen.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();

            }
        });
    }
    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
    /**
     * Queues a GET tagged "PlumberWorkshop" with this fragment as both listeners, then shows the
     * loading dialog until a callback dismisses it.
     */
    public void volleyConn() {
        CustomRequest mJsonReq = new CustomRequest(Request.Method.GET,
                "https://api.example/api/android/v/1.0/retailers/", getParams(), this,
                this, PARSER_TYPE.DEFAULT);


        MyApplication.getInstance().addToRequestQueue(mJsonReq, "PlumberWorkshop");
        if (dialog != null) {
            dialog.show();
        }
    }
    /**
     * Built fresh on each request, so it always carries the category stored most recently. Keys
     * use indexed notation: one global_categories[0] entry plus five status entries, status[0] to
     * status[4].
     */
    public Map<String, String> getParams() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("api_token", dataBase.getApiToken());
        param.put("global_categories[" + 0 + "]", userPref.getCategory());
        param.put("status[" + 0 + "]", "converted");
        param.put("status[" + 1 + "]", "worth_following");
        param.put("status[" + 2 + "]", "dropped");
        param.put("status[" + 3 + "]", "onboarded");
        param.put("status[" + 4 + "]", "identified");
        return param;
    }
    @Override
    public void onErrorResponse(VolleyError error){
        // getResources throws if the fragment has detached, so such failures are caught and
        // printed instead of crashing.
        try {
            // The loading dialog is closed first so it never stays on screen after a failure.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Network (other than no connection), server and auth errors are only logged. Every
            // other error, and a null error, shows a dialog to the user.
            if (error != null)
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("PlumWorkshop_Frag_Err",getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("PlumWorkshop_Frag_Err",getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("PlumWorkshop_Frag_Err",getResources().getString(R.string.auth_error));
                } else if (error instanceof NoConnectionError) {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false, getResources().getString(R.string.time_out_error));
                } else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            else {
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResponse(Object response, PARSER_TYPE parserType) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The loading dialog is already dismissed, but no views are touched once the fragment has
        // no activity.
        if (getActivity() == null) {
            return;
        }
        Log.e("Login_TAG", String.valueOf(response));
        if(response != null){
            // Only String replies are parsed; a reply of any other type is ignored.
            if (response instanceof String) {
                try {
                    JSONObject ir = new JSONObject((String) response);
                    String status = ir.optString("status");
                    // Compared case-insensitively; a status other than success or fail changes
                    // nothing on screen.
                    if (status.equalsIgnoreCase("success")) {
                        // Cleared before refilling so that a category change replaces the old
                        // firms instead of adding to them.
                        retailers.clear();
                        // Placeholder entry shown as the spinner's first item
                        RetailerPWSInfo p = new RetailerPWSInfo();
                        p.rId = "0";
                        p.rName = "Select Retailers";
                        p.rMobile = "--";
                        p.rCheckIns = "--";
                        p.rClass = "--";
                        retailers.add(p);
                        JSONObject rtObj = ir.optJSONObject("data");
                        JSONArray rtVal = rtObj != null ? rtObj.optJSONArray("retailers") : null;
                        // A missing data object or retailers array goes to the else branch; an
                        // empty array still enables the spinner, with only the placeholder in it.
                        if(rtVal != null){
                            // Re-enables the spinner in case an earlier "No Retailers Found" reply
                            // disabled it.
                            etRetailer.setEnabled(true);
                            for (int i = 0;i<rtVal.length();i++){
                                RetailerPWSInfo dataVal = new RetailerPWSInfo();
                                JSONObject rtInfoObj = rtVal.getJSONObject(i);
                                // The helper never returns null, so compareTo in the sort below
                                // cannot meet a null name.
                                dataVal.rId = optString(rtInfoObj,"id");
                                dataVal.rName = optString(rtInfoObj,"firm_name");
                                dataVal.rMobile = optString(rtInfoObj,"mobile");
                                dataVal.rCheckIns = optString(rtInfoObj,"points");
                                dataVal.rClass = optString(rtInfoObj,"slab");
                                retailers.add(dataVal);
                            }
                            // Sorts by firm name with case-sensitive compareTo, so uppercase names
                            // come before lowercase ones. The placeholder stays first.
                            Collections.sort(retailers.subList(1, retailers.size()), new Comparator<RetailerPWSInfo>() {
                                @Override
                                public int compare(RetailerPWSInfo lhs, RetailerPWSInfo rhs) {
                                    return lhs.rName.compareTo(rhs.rName);
                                }
                            });
                            // Names are copied in list order, so each spinner position equals the
                            // matching index in retailers.
                            final ArrayList<String> retailerList = new ArrayList<String>();
                            for (int rt = 0;rt < retailers.size();rt++){
                                retailerList.add(retailers.get(rt).rName);
                            }

                            final ArrayAdapter<String> retDataAdapter = new ArrayAdapter<String>(getActivity(),
                                    android.R.layout.simple_spinner_dropdown_item,retailerList);
                            retDataAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            // A new adapter is built on every successful load, replacing the
                            // previous category's names.
                            etRetailer.setAdapter(retDataAdapter);
                            etRetailer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Any selection hides the error text left by a failed submit
                                    // or an empty load.
                                    retErrText.setVisibility(View.GONE);
                                    if(position != 0){
                                        isRetailerSelected = true;
                                        retPosition = position;
                                    }else{
                                        isRetailerSelected = false;
                                        retPosition = 0;
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                        }else {
                            retErrText.setVisibility(View.VISIBLE);
                            retErrText.setText("No Retailers Found!");
                            etRetailer.setEnabled(false);
                            // Reset so that a later submit cannot index a firm from an earlier
                            // list.
                            retPosition = 0;
                        }

                    } else if (status.equalsIgnoreCase("fail")) {
                        // Keeps the last String entry of error.messages and skips entries of other
                        // types; if there is none, null is passed on as the dialog text.
                        JSONObject errorVal = ir.optJSONObject("error");
                        JSONArray messageVal = errorVal != null ? errorVal.optJSONArray("messages") : null;
                        String errorStringValue = null;
                        for (int i=0; messageVal != null && i< messageVal.length(); i++){
                            Object messageObj = messageVal.get(i);
                            if (messageObj instanceof String) {
                                errorStringValue = String.valueOf(messageObj);
                            }
                        }
                        setStatusDialog(false,errorStringValue);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * JSONObject.isNull is also true for a key that is absent, so missing fields become "N/A" as
     * well.
     */
    private String optString(JSONObject json, String key) {
        // Explicit JSON nulls become "N/A" instead of the string "null"
        if (json.isNull(key))
            return "N/A";
        else
            return json.optString(key);
    }
    @Override
    public void onSessionError(String message) {

    }
    /**
     * Builds a new custom dialog on each call; status chooses the success icon or the no-data
     * icon, while the message is shown either way. Every call in this fragment passes false.
     */
    public void setStatusDialog(boolean status,String msg) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView staIm = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView retText = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if(status){
            staIm.setImageResource(R.drawable.ic_success_icon);
            retText.setText(msg);
        }else {
            staIm.setImageResource(R.drawable.ic_nodata);
            retText.setText(msg);
        }
        // The local dialog shadows the progress-dialog field, so OK dismisses only this status
        // dialog.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }
}
