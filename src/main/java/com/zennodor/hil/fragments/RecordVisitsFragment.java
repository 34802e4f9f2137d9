/*
 * Lets the user pick a visit date, a product category, a role and then one distributor or
 * retailer, and opens RecordVisitsActivity with that choice. onViewCreated wires the date picker,
 * the category spinner, the role spinner and the new-record button. Changing the category or role
 * calls volleyConn, which builds query parameters from the saved category and _position and queues
 * a GET request. onResponse rebuilds distList and the list spinner from the reply, and the list
 * spinner's listener records the chosen index that the new-record button reads. The shared state
 * these steps pass along is _position, distList, distIDPos and isDistSelected, so their order
 * matters.
 */
package com.zennodor.hil.fragments;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.zennodor.hil.RecordVisitsActivity;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.DistVisitsInfo;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the success handler and the error listener for every request it queues, so all
 * replies come back to onResponse or onErrorResponse.
 */
public class RecordVisitsFragment extends Fragment implements Response.ErrorListener,VolleyHandler<Object> {
    TextView selectContacts, datePicker, propName, addressVal, cityVal,distErr;
    LinearLayout detailsLayout;
    /**
     * Holds the role spinner's labels; their order must match the position cases in the role
     * listener, 0 for distributors and 1 for retailers.
     */
    List<String> _roles = new ArrayList<>();
    int _position = 0,distIDPos=0;//position==0=Distributors,position==1==Retailers,position=2=Projects
    /**
     * _date mirrors the text shown after a date is picked; _roleVal is the role name sent to the
     * next screen as "roleVal".
     */
    String _date = "",_roleVal;
    Dialog statusDialog;
    DB dataBase;
    Calendar _cal;
    /**
     * _firstDateWeek is the picker's minimum date in epoch milliseconds; _nextWeek is five days
     * later and is only logged here.
     */
    long _firstDateWeek,_nextWeek;
    /**
     * True only while the list spinner shows a real entry rather than the placeholder at position
     * 0; resetFields clears it whenever a new list loads.
     */
    boolean isDistSelected=false;
    private Spinner etDistributor;
    /**
     * Holds the last date picked, with a 1-based month; all three stay 0 until the first pick,
     * which tells the picker to open on today.
     */
    private int selYear = 0, selMonth = 0, selDay = 0;
    private ProgressDialog dialog;
    /**
     * Index 0 is always a placeholder entry, so spinner positions and list indices line up and
     * distIDPos can index this list directly.
     */
    private ArrayList<DistVisitsInfo> distList = new ArrayList<>();
    private AppPreferences userPref;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recordvisits, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built once and reused for every request; volleyConn shows it and the response and error
        // callbacks dismiss it.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        //Status Dialog
        statusDialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        // The title feature must be removed before setContentView, or the window rejects the
        // request.
        statusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        statusDialog.setContentView(R.layout.dialog_custom);

        dataBase = new DB(getActivity());
        userPref = new AppPreferences(getActivity().getApplicationContext());
        // Defaults a missing category to "pipes" so getParams and getDistParams never call
        // equalsIgnoreCase on null.
        if(userPref.getCategory()==null){
            userPref.setCategory("pipes");
        }

        etDistributor = (Spinner) view.findViewById(R.id.recVisits_selectDis);
        datePicker = (TextView) view.findViewById(R.id.recVisits_selectMonth);
        propName = (TextView) view.findViewById(R.id.recVisits_propNameVal);
        addressVal = (TextView) view.findViewById(R.id.recVisits_addressVal);
        cityVal = (TextView) view.findViewById(R.id.recVisits_cityVal);
        distErr = (TextView) view.findViewById(R.id.recVisits_distErrText);

        Spinner roleSpinner = (Spinner) view.findViewById(R.id.recVisits_roleSelect);
        Spinner categorySpinner = (Spinner) view.findViewById(R.id.recVisits_categorySelect);

        detailsLayout = (LinearLayout) view.findViewById(R.id.recVisits_detailsCard);
        selectContacts = (TextView) view.findViewById(R.id.recVisits_selectContacts);

        //Adding Roles
        _roles.add("Distributors/WS");
        _roles.add("Retailers");

        //Monday of the current week is the earliest selectable date
        _cal = Calendar.getInstance();
        // Formatting today as day-month-year and parsing it back drops the time of day, so the
        // calendar starts at midnight. If it is Thursday at 14:30, the parse gives Thursday 00:00,
        // Monday becomes 00:00 three days earlier, and adding 5 days gives Saturday 00:00.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
        String _mydate = dateFormat.format(_cal.getTime());
        Date currentDate=new Date();
        try {
             currentDate = dateFormat.parse(_mydate);
        } catch (ParseException e) {
            // On a parse failure currentDate keeps the current time, so only the time-of-day reset
            // is lost.
            e.printStackTrace();
        }
        _cal.setTime(currentDate);
        // Setting DAY_OF_WEEK keeps the week the calendar already holds and moves within it, so no
        // subtraction is needed.
        _cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        _firstDateWeek = _cal.getTimeInMillis();
        _cal.add(Calendar.DAY_OF_MONTH, 5);
        _nextWeek = _cal.getTimeInMillis();
        Log.e("FirstDayWeek",String.valueOf(_nextWeek)+" "+String.valueOf(_firstDateWeek));

        //Date Picker
        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar calendar = Calendar.getInstance();
                int year = 0, month = 0, day = 0;
                // Any stored field being 0 means nothing has been picked yet. A stored month is
                // never 0, because January is kept as 1.
                if (selYear != 0 && selMonth != 0 && selDay != 0) {
                    year = selYear;
                    month = selMonth - 1;// Subtract 1, because DatePickerDialog follow array
                    day = selDay;
                } else {
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker datePickerDialog, int mYear, int mMonth, int mDay) {
                                selYear = mYear;
                                // The picker reports months from 0, so picking March gives mMonth
                                // 2 and stores selMonth 3; the click handler subtracts 1 to reopen
                                // on March.
                                selMonth = mMonth + 1;// DatePickerDialog follow array
                                selDay = mDay;

                                // A fresh Calendar keeps the current time of day, but only the
                                // date fields matter here because the format prints only the day,
                                // month and year.
                                Calendar mycal = Calendar.getInstance();
                                mycal.set(Calendar.YEAR, mYear);
                                mycal.set(Calendar.MONTH, mMonth);
                                mycal.set(Calendar.DAY_OF_MONTH, mDay);

                                @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.CANADA);
                                String selDate = dateFormat.format(mycal.getTime());
                                datePicker.setText(selDate);
                                // Both the label and _date get the same text; the new-record
                                // button reads the label, not _date.
                                _date = selDate;
                            }
                        }, year, month, day);

                // The pickable range runs from Monday 00:00 of this week to the moment the dialog
                // opens, so future days cannot be chosen.
                datePickerDialog.getDatePicker().setMinDate(_firstDateWeek);
                datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                datePickerDialog.show();

            }
        });


        //Category Spinner
        List<String> _categories = new ArrayList<>();
        // The order here must match the position cases in the listener below: 0 saves "pipes" and
        // 1 saves "putty".
        _categories.add("Pipes");
         _categories.add("Putty");

        ArrayAdapter<String> _categoryAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.spinner_item, R.id.spinner_title, _categories);
        _categoryAdapter.setDropDownViewResource(R.layout.spinner_item);

        categorySpinner.setAdapter(_categoryAdapter);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                // The saved category is read by getParams when the next request is built, so it
                // must be stored before volleyConn is called.
                switch (position) {
                    case 0:
                        userPref.setCategory("pipes");
                        break;
                    case 1:
                        userPref.setCategory("putty");


                        break;
                    default:
                        userPref.setCategory("pipes");

                        break;
                }

                // Reloads the list for the current role, so changing the category refreshes
                // distributors or retailers under the new filter.
                if (isNetworkAvailable()){
                        if (_position==0){
                            volleyConn("https://portal.example/api/android/v/1.0/distributors/");
                        }

                        else if (_position==1){
                            volleyConn("https://portal.example/api/android/v/1.0/retailers/");
                        }

                }
                else {
                    setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Android spinners report their first selection once laid out, so this listener and the
        // role listener can each start a request on launch; volleyConn's cancel keeps only the
        // later one.
        categorySpinner.setSelection(0);



        ArrayAdapter<String> _roleAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.spinner_item, R.id.spinner_title, _roles);
        _roleAdapter.setDropDownViewResource(R.layout.spinner_item);

        roleSpinner.setAdapter(_roleAdapter);

        roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // _position is set before volleyConn so that getParams and the later onResponse
                // both see the new role.
                switch (position) {
                    case 0:
                        // The details card is shown again here, but its fields are reset only when
                        // the new list arrives in onResponse.
                        detailsLayout.setVisibility(View.VISIBLE);
                        _roleVal="distributor";
                        _position = 0;
                        if (isNetworkAvailable()) {
                            volleyConn("https://portal.example/api/android/v/1.0/distributors/");
                        } else {
                            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                        }
                        break;

                    case 1:
                        detailsLayout.setVisibility(View.VISIBLE);
                        _roleVal="retailer";
                        _position = 1;
                        if (isNetworkAvailable()) {
                            volleyConn("https://portal.example/api/android/v/1.0/retailers/");
                        } else {
                            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //New Button Click
        View newBtn = view.findViewById(R.id.recVisits_newRecBtn);
        newBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //load empty activity
                String roleDate = datePicker.getText().toString();
                // Both tests pass only for an empty label, which shows the picker's own error
                // instead of moving on.
                if (roleDate.equals("") && roleDate.isEmpty()) {
                    datePicker.setError("Please Select a Date!");
                } else{
                    if (isDistSelected) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), RecordVisitsActivity.class);
                        // distIDPos keeps the last real entry chosen, so it is 0 only if no real
                        // entry has been chosen since the fragment's view was created.
                        if (distIDPos!=0) {
                            // The firm name and id come from the same distList entry whose details
                            // the spinner listener showed.
                            intent.putExtra("firm_name",distList.get(distIDPos).dName);
                            intent.putExtra("firm_id", distList.get(distIDPos).dID);
                            intent.putExtra("selected_date", roleDate);
                            intent.putExtra("roleVal",_roleVal);
                            intent.putExtra("state", "new");
                            startActivity(intent);
                            // After the activity starts, the detail fields go back to "--", but
                            // the spinner selection, distIDPos and isDistSelected stay as they
                            // were.
                            propName.setText("--");
                            addressVal.setText("--");
                            cityVal.setText("--");
                        }
                    } else {
                        // A date is set but the list spinner still shows the placeholder, so the
                        // inline error is shown instead of opening the next screen.
                        distErr.setVisibility(View.VISIBLE);
                        distErr.setText("No Employee Selected!");
                    }
                }
            }
        });

    }

    @Override
    public void onSessionError(String msg) {

    }

    @Override
    public void onResponse(Object response, PARSER_TYPE parserType) {

        // The progress dialog is dismissed before the detach check, so it never stays on screen
        // after a reply.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // A reply can arrive after the fragment is detached; getActivity is then null, and the
        // adapters and Toast below need it.
        if (getActivity() == null) {
            return;
        }


        Log.e("Login_TAG", String.valueOf(response));

        // Only String replies are parsed; anything else is ignored. A JSONException anywhere below
        // stops the rebuild part-way and is only printed.
        if (response != null && response instanceof String)
            try {
                JSONObject jsonObject = new JSONObject((String) response);
                String status = jsonObject.optString("status");

                if (status.equalsIgnoreCase("success")) {

                    JSONObject dataJsonObject = jsonObject.getJSONObject("data");

                    // The branch is chosen from _position. volleyConn cancels earlier requests, so
                    // the reply is for the role that _position still holds.
                    if (_position==0) {
                        // The list is cleared and the placeholder added before the reply's
                        // entries, so each reply replaces the old list instead of adding to it.
                        distList.clear();
                        DistVisitsInfo info = new DistVisitsInfo();
                        info.dID = "0";
                        info.dName = "Select Distributors";
                        info.dPropName = "--";
                        info.dAddress = "--";
                        info.dCity = "--";
                        info.dType = "--";
                        distList.add(info);

                        // Clears the shown details and the selection flag before the spinner gets
                        // a new adapter, so details from the old list never pair with the new one.
                        resetFields();
                        JSONArray distArr = dataJsonObject.optJSONArray("distributors");

                        // A missing or empty "distributors" array disables the spinner and shows
                        // the error text. The placeholder-only list is then left without a new
                        // adapter.
                        if (distArr!=null && distArr.length()!=0) {
                            etDistributor.setEnabled(true);
                            for (int i = 0; i < distArr.length(); i++) {
                                DistVisitsInfo distArrInfo = new DistVisitsInfo();
                                JSONObject obj = distArr.getJSONObject(i);

                                // Each field goes through optString below, so a null or missing
                                // JSON value shows as "N/A" instead of breaking the rebuild.
                                distArrInfo.dID = optString(obj, "id");
                                distArrInfo.dName = optString(obj, "firm_name");
                                distArrInfo.dPropName = optString(obj, "name");
                                distArrInfo.dAddress = optString(obj, "address");
                                distArrInfo.dCity = optString(obj, "city");
                                distArrInfo.dType = optString(obj, "type");

                                distList.add(distArrInfo);
                            }

                            ArrayList<String> distNameList = new ArrayList<>();

                            // The spinner shows firm names in the same order as distList, which
                            // keeps each spinner position equal to its list index.
                            for (int j = 0; j < distList.size(); j++) {
                                distNameList.add(distList.get(j).dName);
                            }

                            //loading spinners to dist name
                            ArrayAdapter<String> distNameAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, distNameList);
                            distNameAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            etDistributor.setAdapter(distNameAdapter);

                            // The listener is attached again after each reload, and it reads
                            // distList when it runs, so it always sees the latest list.
                            etDistributor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                    distErr.setVisibility(View.GONE);
                                    detailsLayout.setVisibility(View.VISIBLE);
                                    // Position 0 is the placeholder, so picking it only clears the
                                    // flag and leaves the earlier details and distIDPos unchanged.
                                    if (position!=0) {
                                        isDistSelected=true;
                                        distIDPos=position;
                                        propName.setText(distList.get(position).dPropName);
                                        addressVal.setText(distList.get(position).dAddress);
                                        cityVal.setText(distList.get(position).dCity);
                                    }
                                    else
                                        isDistSelected=false;

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                        } else {
                            distErr.setVisibility(View.VISIBLE);
                            distErr.setText("No Distributor Found!");
                            etDistributor.setEnabled(false);
                        }
                    }

                    else if (_position==1) {
                        distList.clear();
                        DistVisitsInfo info = new DistVisitsInfo();
                        info.dID = "0";
                        info.dName = "Select Retailers";
                        info.dPropName = "--";
                        info.dAddress = "--";
                        info.dCity = "--";
                        info.dType = "--";
                        distList.add(info);

                        resetFields();
                        JSONArray distArr = dataJsonObject.optJSONArray("retailers");
                        if (distArr!=null && distArr.length()!=0) {
                            etDistributor.setEnabled(true);
                            for (int i = 0; i < distArr.length(); i++) {
                                DistVisitsInfo distArrInfo = new DistVisitsInfo();
                                JSONObject obj = distArr.getJSONObject(i);

                                distArrInfo.dID = optString(obj, "id");
                                distArrInfo.dName = optString(obj, "firm_name");
                                distArrInfo.dPropName = optString(obj, "name");
                                distArrInfo.dAddress = optString(obj, "address");
                                distArrInfo.dCity = optString(obj, "city");
                                distArrInfo.dType = optString(obj, "type");

                                distList.add(distArrInfo);
                            }

                            // Retailers are sorted by proprietor name, yet the spinner shows firm
                            // names. The placeholder's "--" sorts before names that begin with a
                            // letter or digit, which keeps it at position 0, where the listener
                            // treats it as no choice.
                            Collections.sort(distList, new Comparator<DistVisitsInfo>() {
                                @Override
                                public int compare(DistVisitsInfo distVisitsInfo, DistVisitsInfo distVisitsInfo2) {
                                    return distVisitsInfo.dPropName.compareTo(distVisitsInfo2.dPropName);
                                }
                            });

                            ArrayList<String> distNameList = new ArrayList<>();

                            for (int j = 0; j < distList.size(); j++) {
                                distNameList.add(distList.get(j).dName);
                            }

                            //loading spinners to dist name
                            ArrayAdapter<String> distNameAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, distNameList);
                            distNameAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                            etDistributor.setAdapter(distNameAdapter);

                            etDistributor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                    distErr.setVisibility(View.GONE);
                                    detailsLayout.setVisibility(View.VISIBLE);
                                    if (position!=0) {
                                        isDistSelected=true;
                                        distIDPos=position;
                                        propName.setText(distList.get(position).dPropName);
                                        addressVal.setText(distList.get(position).dAddress);
                                        cityVal.setText(distList.get(position).dCity);
                                    }
                                    else
                                        isDistSelected=false;

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                        } else {
                            distErr.setVisibility(View.VISIBLE);
                            distErr.setText("No Retailer Found!");
                            etDistributor.setEnabled(false);
                        }
                    }


                    else if (_position==2){
                        // This branch adds project entries to distList without clearing it or
                        // adding a placeholder, and sets no selection listener.
                        resetFields();
                        JSONArray distArr = dataJsonObject.optJSONArray("projects");

                        Log.e("Projects", distArr.toString());
                        if (distArr!=null && distArr.length()!=0) {

                            for (int i = 0; i < distArr.length(); i++) {
                                DistVisitsInfo distArrInfo = new DistVisitsInfo();
                                JSONObject obj = distArr.getJSONObject(i);

                                distArrInfo.dID = optString(obj, "id");
                                // Projects map project_name to the shown name and partner_name to
                                // the proprietor field, unlike the firm_name and name keys above.
                                distArrInfo.dName = optString(obj, "project_name");
                                distArrInfo.dPropName = optString(obj, "partner_name");
                                distArrInfo.dAddress = optString(obj, "address");
                                distArrInfo.dCity = optString(obj, "city");
                                distArrInfo.dType = optString(obj, "type");

                                distList.add(distArrInfo);
                            }

                            ArrayList<String> distNameList = new ArrayList<>();

                            for (int j = 0; j < distList.size(); j++) {
                                distNameList.add(distList.get(j).dName);
                            }

                            //loading spinners to dist name
                            ArrayAdapter<String> distNameAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, distNameList);
                            etDistributor.setAdapter(distNameAdapter);


                        }
                    }
                    else {
                        // Reached when _position holds a value other than 0, 1 or 2.
                        Toast.makeText(getActivity().getApplicationContext(),"No Data Found!",Toast.LENGTH_SHORT).show();
                    }


                } else if (status.equalsIgnoreCase("fail")) {

                        // Collects every string in error.messages, each followed by a newline. If
                        // there is no error object or no string message, _msg stays null and the
                        // dialog's title is set to null.
                        JSONObject obj=jsonObject.optJSONObject("error");
                        JSONArray msg=obj!=null ? obj.optJSONArray("messages") : null;
                        String _msg=null;

                        for(int i=0;msg!=null && i<msg.length();i++){
                            Object _object=msg.get(i);
                            if (_object instanceof String) {
                                _msg=(_msg==null ? "" : _msg)+_object+"\n";
                            }
                        }
                        setStatusDialog(false, _msg);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
    }
    /**
     * org.json's isNull is true both for a missing key and for an explicit JSON null, so both give
     * "N/A". Other values come back through optString as text, so a numeric id of 42 becomes "42".
     */
    private String optString(JSONObject obj, String key) {
        if (obj.isNull(key)) {
            return "N/A";
        } else {
            return obj.optString(key);
        }

    }

    /**
     * Reuses the single status dialog built in onViewCreated; only the icon and message change
     * between calls. The success flag picks the icon only, and the message is shown the same way
     * either way.
     */
    public void setStatusDialog(boolean success, String msg) {
        ImageView statusIcon = (ImageView) statusDialog.findViewById(R.id.dialog_successIcon);
        TextView tittleMsg = (TextView) statusDialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) statusDialog.findViewById(R.id.dialog_okBtn);
        if (success) {
            statusIcon.setImageResource(R.drawable.ic_success_icon);
            tittleMsg.setText(msg);
        } else {
            statusIcon.setImageResource(R.drawable.ic_nodata);
            tittleMsg.setText(msg);
           }

        // The OK listener is replaced on each call, so repeated calls never stack handlers.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusDialog.dismiss();
            }
        });
        statusDialog.show();
    }


    /**
     * Requests are tagged with the fragment's name when added to the application queue. Those
     * still pending are cancelled first, so only the reply for the latest role and category is
     * handled. The progress dialog is shown only after the request has been queued.
     */
    public void volleyConn(String url) {
        // getParams runs here, when the request is built, so it uses the category and _position
        // stored at that moment.
        CustomRequest request = new CustomRequest(Request.Method.GET, url, getParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().getRequestQueue().cancelAll("RecordVisitsFragment");
        MyApplication.getInstance().addToRequestQueue(request, "RecordVisitsFragment");

        if (dialog != null)
            dialog.show();
    }


    /**
     * Sends the API token from the local database and one indexed global_categories entry per
     * saved category, with "all" giving both. A category other than these three adds no category
     * key.
     */
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        params.put("api_token", dataBase.getApiToken());
        if(userPref.getCategory().equalsIgnoreCase("all")){
            params.put("global_categories[0]","pipes");
            params.put("global_categories[1]","putty");

        }
        else if(userPref.getCategory().equalsIgnoreCase("pipes")){
            params.put("global_categories[0]","pipes");

        }
        else if(userPref.getCategory().equalsIgnoreCase("putty")){
            params.put("global_categories[0]","putty");

        }

        // The five status filters are sent for the distributor and retailer lists; _position 2
        // sends none.
        if (_position!=2) {
            params.put("status[0]", "converted");
            params.put("status[1]", "worth_following");
            params.put("status[2]", "dropped");
            params.put("status[3]", "onboarded");
            params.put("status[4]", "identified");
        }
        return params;
    }

    /**
     * Queues under the same tag as volleyConn but cancels nothing first, so an earlier pending
     * request can still reply, and its parameters come from getDistParams.
     */
    public void distributorsRequest(String url) {
        CustomRequest request = new CustomRequest(Request.Method.GET, url, getDistParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(request,"RecordVisitsFragment");

        if (dialog != null)
            dialog.show();
    }

    /**
     * Matches getParams except for the status filters, which here are "hot", "warm" and "dropped".
     */
    public Map<String, String> getDistParams() {
        Map<String, String> params = new HashMap<>();

        params.put("api_token", dataBase.getApiToken());
        if(userPref.getCategory().equalsIgnoreCase("all")){
            params.put("global_categories[0]","pipes");
            params.put("global_categories[1]","putty");

        }
        else if(userPref.getCategory().equalsIgnoreCase("pipes")){
            params.put("global_categories[0]","pipes");

        }
        else if(userPref.getCategory().equalsIgnoreCase("putty")){
            params.put("global_categories[0]","putty");

        }

        if (_position!=2) {
            params.put("status[0]", "hot");
            params.put("status[1]", "warm");
            params.put("status[2]", "dropped");
        }
        return params;
    }

    /**
     * Returns false when there is no active network or it is not yet connected, so callers show
     * the no-network dialog instead of queueing a request.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The whole handler is wrapped because getResources throws once the fragment is detached,
        // and a late error reply must not crash the app.
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            if (error != null) {
                // In Volley, NoConnectionError is a subclass of NetworkError, so it is excluded
                // here and handled by the alert branch further down.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("RecordVisits_Frag_Err", getResources().getString(R.string.network_error));
                }
                else if (error instanceof ServerError)
                    Log.e("RecordVisits_Frag_Err", getResources().getString(R.string.server_error));
                else if (error instanceof AuthFailureError)
                    Log.e("RecordVisits_Frag_Err", getResources().getString(R.string.auth_error));
                else if (error instanceof NoConnectionError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
                } else if (error instanceof TimeoutError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.time_out_error));

                }
                else {
                    // Any other error type, and a null error below, shows the same no-network
                    // alert.
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
                }
            } else {
                Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
            }


        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Shows "--" in all three detail fields and drops the chosen entry. This is called whenever a
     * new list is loaded.
     */
    private void resetFields() {
        propName.setText("--");
        addressVal.setText("--");
        cityVal.setText("--");
        isDistSelected = false;
    }

    @Override
    public void onDestroyView() {
        // Cancelling by the shared tag stops pending replies from reaching onResponse after the
        // views are gone.
        MyApplication.getInstance().getRequestQueue().cancelAll("RecordVisitsFragment");
        // Dismissing the progress dialog here keeps it from outliving the view it was shown over.
        dialog.dismiss();
        super.onDestroyView();
    }


}
