/*
 * Lets the user pick a distributor, month and year, then opens TrackSalesTargetActivity with that
 * choice as intent extras. onViewCreated fills the month and year lists, attaches adapters and
 * listeners and, if a network is connected, sends a GET for the distributor list. onResponse
 * parses the reply into parallel name and id lists and binds the names to the distributor
 * autocomplete, which the submit handler then searches. A progress dialog is shown while the
 * request runs and is dismissed by the response handler, the error handler or onDestroyView, and
 * onDestroyView also cancels the pending request.
 */
package com.zennodor.hil.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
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
import com.zennodor.hil.TrackSalesTargetActivity;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * TrackSalesTargetFragment displays sales target.
 */

public class TrackSalesTargetFragment extends Fragment implements Response.ErrorListener,VolleyHandler<Object>{

    private ProgressDialog dialog;
    /**
     * Kept so onDestroyView can cancel the request if the view goes away before a reply arrives.
     */
    private CustomRequest distributorRequest;
    DB dataBase;

    FloatingActionButton submitBtn;
    private AutoCompleteTextView etDistributor;
    private AutoCompleteTextView _monthVal;
    Spinner _yearVal;
    String _dateVal;
    /**
     * firm_name and _id get each distributor's name and id in response order, and firm_name also
     * backs the distributor autocomplete adapter.
     */
    public List<String> firm_name = new ArrayList<>();
    public List<String> _id = new ArrayList<>();
    public List<String> _months = new ArrayList<>();
    public List<String> _years = new ArrayList<>();
    /**
     * These are the lists the submit handler searches, and a name's index here selects the id
     * passed to the next screen.
     */
    public ArrayList<String> _names = new ArrayList<>();
    public ArrayList<String> _distIds = new ArrayList<>();
    /**
     * Both start from the current date. selMonth is 1-based (January = 1), and 0 means the typed
     * month matched no entry.
     */
    private int selYear = 0;
    private int selMonth =0;

    public TrackSalesTargetFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sales_target, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built before the network check so volleyConn can show it as soon as the request is
        // queued.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        // Database Initialization
        dataBase = new DB(getActivity());

        _dateVal = getPresentDate();

        // Fragment fields outlive its view, so without this clearing a recreated view would append
        // a second set of months, years and distributors.
        _months.clear();
        _years.clear();
        firm_name.clear();
        _id.clear();
        _names.clear();
        _distIds.clear();

        // List order is what turns a typed month into a number in the submit handler: index 0 is
        // January, so the stored month is index + 1.
        _months.add("January");
        _months.add("February");
        _months.add("March");
        _months.add("April");
        _months.add("May");
        _months.add("June");
        _months.add("July");
        _months.add("August");
        _months.add("September");
        _months.add("October");
        _months.add("November");
        _months.add("December");

        // Order must match the switch in the year listener, where position 0 gives 2016 and
        // position 1 gives 2017.
        _years.add("2016");
        _years.add("2017");

        etDistributor = (AutoCompleteTextView) view.findViewById(R.id.et_select_distributor);
        _monthVal = (AutoCompleteTextView) view.findViewById(R.id.tv_select_month);
        _yearVal = (Spinner) view.findViewById(R.id.tv_select_year);

        Calendar calendar = Calendar.getInstance();
        selYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives the same 1–12 numbering the submit
        // handler uses.
        selMonth = (calendar.get(Calendar.MONTH)+1);

        ArrayAdapter adapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spinner_item, R.id.spinner_title, _months);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        _monthVal.setAdapter(adapter);

        ArrayAdapter adapterYear = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spinner_item, R.id.spinner_title, _years);
        adapterYear.setDropDownViewResource(R.layout.spinner_item);
        _yearVal.setAdapter(adapterYear);

        _yearVal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only positions 0 and 1 are mapped, and any other position leaves selYear as it
                // was.
                switch (position){
                    case 0:
                        selYear = 2016;
                        break;
                    case 1:
                        selYear = 2017;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        submitBtn = (FloatingActionButton) view.findViewById(R.id.salestarget_submitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays -1 unless the typed text exactly equals a loaded name (case-sensitive);
                // with duplicate names indexOf returns the first one.
                int _distPos = -1; //distributor position
                String dist_name = etDistributor.getText().toString();
                if (_names.contains(dist_name)) {
                    _distPos = _names.indexOf(dist_name);
                }

                // Example: "March" is at index 2, so selMonth becomes 3, while "march" or any
                // partial text gives 0 and the month error below.
                String dist_month = _monthVal.getText().toString();
                if (_months.contains(dist_month)) {
                    selMonth = _months.indexOf(dist_month)+1;
                } else {
                    selMonth = 0;
                }

                // Only one error is shown per tap, name first. A non-empty name that is not in the
                // list passes this check and reaches the toast branch.
                if (TextUtils.isEmpty(dist_name)) {
                    etDistributor.setError("Please Select a Name!");
                } else if (selMonth == 0) {
                    _monthVal.setError("Please Select a Month!");
                } else {
                    Intent _targetIntent = new Intent(getActivity().getApplicationContext(), TrackSalesTargetActivity.class);
                    // dist_id and dist_name go as strings, and dist_month and dist_year as ints;
                    // the activity only starts when a matching distributor was found.
                    if(_distPos >= 0) {
                        _targetIntent.putExtra("dist_id", _distIds.get(_distPos));
                        _targetIntent.putExtra("dist_name", _names.get(_distPos));
                        _targetIntent.putExtra("dist_month", selMonth);
                        _targetIntent.putExtra("dist_year", selYear);
                        startActivity(_targetIntent);
                        // Only the distributor field is cleared after launching, so month and year
                        // keep their values for the next search.
                        etDistributor.setText("");
                    }else{
                        Toast.makeText(getActivity().getApplicationContext(), "No Data Available!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Without a connection no request is sent and the distributor lists stay empty, so every
        // submit with a name ends in the "No Data Available" toast.
        boolean _isNetwork = isNetworkAvailable();
        if(_isNetwork) {
            volleyConn();
        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops a late reply from reaching handlers whose views are gone, and
        // dismissing keeps the dialog from staying attached after the view is destroyed.
        if (distributorRequest != null) {
            distributorRequest.cancel();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * True only when there is an active network that reports itself connected; a null active
     * network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * This fragment is both the success and the error listener, so exactly one of onResponse or
     * onErrorResponse dismisses the dialog shown here.
     */
    public void volleyConn() {

        CustomRequest jsonObjReq = new CustomRequest(Request.Method.GET, "https://api.example/api/android/v/1.0/distributors/", getParams(), this, this,PARSER_TYPE.DEFAULT);
        distributorRequest = jsonObjReq;
        MyApplication.getInstance().addToRequestQueue(jsonObjReq, "TrackSalesTarget");
        if(dialog!=null)
            dialog.show();
    }

    /**
     * The only parameter is the api token read from the local database.
     */
    public Map<String, String> getParams()
    {
        Map<String, String> params = new HashMap<String, String>();

        params.put("api_token", dataBase.getApiToken());

        return params;
    }

    /**
     * In Volley NoConnectionError extends NetworkError, so it must be tested first or it would get
     * the generic network message. Null and unlisted error types fall back to the no-network
     * message, and any exception while showing the alert is caught and printed.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        try{
            if( dialog!= null && dialog.isShowing() ){
                dialog.dismiss();
            }
            if (error != null) {
                if (error instanceof NoConnectionError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
                } else if (error instanceof ServerError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.auth_error));
                } else if (error instanceof NetworkError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.network_error));
                } else if (error instanceof TimeoutError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.time_out_error));
                } else {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
                }
            } else {
                Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Session errors reported through VolleyHandler get no reaction here.
     */
    @Override
    public void onSessionError(String error) {

    }

    /**
     * Only a String reply is parsed; null or other types just dismiss the dialog. The expected
     * shape is status, then data.distributors[] with id and firm_name per entry. Status must equal
     * "success" in any letter case, or a generic alert is shown. A missing data object or
     * distributors array throws JSONException, which is caught, so the lists keep whatever they
     * held.
     */
    @Override
    public void onResponse(Object _response, PARSER_TYPE parserType) {
        if(dialog!= null && dialog.isShowing())
            dialog.dismiss();
        String jsonString = String.valueOf(_response);
        Log.e("Login_TAG", jsonString);
        if(_response != null) {
            if(_response instanceof String){
                try {
                    JSONObject _rootJsonOBject = new JSONObject((String)_response);
                    String status = _rootJsonOBject.optString("status");
                    if(status.equalsIgnoreCase("success")){
                        JSONObject data = _rootJsonOBject.getJSONObject("data");
                        JSONArray distributors = data.getJSONArray("distributors");
                        for (int i = 0; i < distributors.length(); i++) {
                            JSONObject innerObj = distributors.getJSONObject(i);
                            // optString turns a missing id or firm_name into an empty string
                            // instead of throwing, so one incomplete entry does not drop the rest.
                            String _idVal = innerObj.optString("id");
                            _id.add(_idVal);
                            // This local _names hides the field of the same name inside the loop,
                            // so here it is the single firm name, not the list.
                            String _names = innerObj.optString("firm_name");
                            firm_name.add(_names);
                        }
                        // _names and _distIds are filled in the same order, so one index gives a
                        // name and its id. The submit handler depends on this pairing. The lists
                        // are cleared only when the view is created, so every successful response
                        // adds its distributors again.
                        _names.addAll(firm_name);
                        _distIds.addAll(_id);

                        // The lists are filled before this check, so a detached fragment still
                        // keeps the data and only skips building the adapter, which needs a
                        // context.
                        if (getActivity() == null) {
                            return;
                        }
                        ArrayAdapter adapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spinner_item, R.id.spinner_title, firm_name);
                        adapter.setDropDownViewResource(R.layout.spinner_item);
                        etDistributor.setAdapter(adapter);

                    }else{
                        Utils.showAlertWithMessage(getActivity(), "Error while fetching Data from Server!");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Getting present date.
     */
    public String getPresentDate() {
        // Produces a two-digit day, two-digit month and four-digit year joined by hyphens, using
        // the device's default locale and time zone.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        return sdf.format(cal.getTime());
    }

    /**
     * _isSuccess only chooses the icon (success or no-data), and the message text is set the same
     * way in both cases.
     */
    public void setStatusDialog(boolean _isSuccess, String _message) {
        final Dialog dlg = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_custom);
        ImageView _iconStatusImg = (ImageView) dlg.findViewById(R.id.dialog_successIcon);
        TextView _messageVal = (TextView) dlg.findViewById(R.id.dialog_titleVal);
        Button _setOKBtn = (Button) dlg.findViewById(R.id.dialog_okBtn);

        if (_isSuccess) {
            _iconStatusImg.setImageResource(R.drawable.ic_success_icon);
            _messageVal.setText(_message);
        } else {
            _iconStatusImg.setImageResource(R.drawable.ic_nodata);
            _messageVal.setText(_message);
        }
        // The OK button only dismisses the dialog and triggers no retry or other action.
        _setOKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }
}
