/*
 * Lets a user submit serial numbers for activation or deactivation, either as a from/to range, as
 * free-form entries in a growing list of text boxes, or both, and then shows how many the server
 * accepted. The submit button collects the input, posts it through the app's Volley queue to the
 * endpoint chosen by the host activity's mode, and shows a progress dialog. onResponse or
 * onErrorResponse then dismisses that dialog and reports a result or an error. Shared fields carry
 * the submitted list and the accepted list from the request to the response and on to the result
 * dialog, whose buttons clear them.
 */
package com.zennodor.hil.fragments.plantfragments;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import com.zennodor.hil.PlantADCodesActivity;
import com.zennodor.hil.PlantScanQRListActivity;
import com.zennodor.hil.R;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubPlantManualEntryFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {


    /**
     * Application context, used for building the dynamic text boxes and the intent that opens the
     * list screen.
     */
    private Context ctx;
    private Button addMoreBtn;
    private Button submitBtn;

    private EditText fromSerial, toSerial;
    private LinearLayout manualEntryLayout;
    /**
     * Every text box made by addEditText, in creation order; submit, reset and enable all walk
     * this list.
     */
    private List<EditText> editTextList = new ArrayList<EditText>();
    /**
     * Range text cached by getValidRangeSerialNumbers. It is read later by the params builder and
     * the response handler, and blanked by resetRangeSerialNumbersViews.
     */
    private String fromSerialVal,toSerialVal;
    /**
     * Free-form serials taken at submit time. It is null when every text box was blank, so readers
     * check it first.
     */
    private ArrayList<String> serialNumbers = new ArrayList<>();

    /**
     * Serials the server reported as activated or deactivated. Responses append to it, and only
     * the result dialog's buttons clear it.
     */
    private ArrayList<String> serials = new ArrayList<>();


    private ProgressDialog dialog;
    private DB dataBase;
    private ScrollView scrollView;

    /**
     * Chooses the activate endpoint and the "activated" response key when true, and the deactivate
     * ones when false.
     */
    private boolean isActive=false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plant_sub_manual_entry, container, false);
        ctx = getActivity().getApplicationContext();
        dataBase = new DB(getActivity());
        // The host must be a PlantADCodesActivity or this cast fails. A mode other than the two
        // tested leaves isActive at its default false, which selects deactivation.
        if (((PlantADCodesActivity)getActivity()).getActivityMode().equalsIgnoreCase("activate")){
            isActive = true;
        }else if (((PlantADCodesActivity)getActivity()).getActivityMode().equalsIgnoreCase("deactivate")){
            isActive = false;
        }
        setUIViews(view);
        setClickListeners();

        return view;
    }

    private void setUIViews(View view){
        // The spinner is created once and reused for every request. manualEntrySubmitRequest shows
        // it, and both response callbacks dismiss it.
        dialog =new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        manualEntryLayout = (LinearLayout) view.findViewById(R.id.plantManualEntry_manualLayout);
        // The layout starts with one free-form box; the add-more button appends more through the
        // same method.
        manualEntryLayout.addView(addEditText());
        manualEntryLayout.invalidate();
        scrollView = (ScrollView) view.findViewById(R.id.plantManualEntry_scrollView);
        addMoreBtn = (Button) view.findViewById(R.id.plantManualEntry_addMoreBtn);
        submitBtn = (Button) view.findViewById(R.id.plantManualEntry_submitBtn);
        fromSerial = (EditText) view.findViewById(R.id.plantManualEntry_fromSerial);
        toSerial = (EditText) view.findViewById(R.id.plantManualEntry_toSerial);
    }

    private void setClickListeners(){
        fromSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromSerial.setError(null);
                enableManualSerialNumbers();
            }
        });

        toSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSerial.setError(null);
                enableManualSerialNumbers();
            }
        });

        addMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromSerial.setError(null);
                toSerial.setError(null);
                manualEntryLayout.addView(addEditText());
                manualEntryLayout.invalidate();
                enableManualSerialNumbers();
                // Posting the scroll defers it until after the next layout pass, so the newly
                // added box exists below and the view can reach it.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both range fields filled, the range is sent and any free-form serials
                // travel with it. Otherwise free-form serials alone are required, and an empty set
                // gets a prompt instead of a request.
                if(getValidRangeSerialNumbers()){
                    // The list is captured here and read again in getManualEntryParams and in
                    // onResponse, so it must be set before the request is built.
                    serialNumbers = getManualSerialNumbers();
                    if (isNetworkAvailable()) {
                        if(isActive){
                            manualEntrySubmitRequest("https://portal.example/api/android/v/1.0/scan-coupon/activate-serials");
                        }else{
                            manualEntrySubmitRequest("https://portal.example/api/android/v/1.0/scan-coupon/deactivate-serials");
                        }
                    } else {
                        setStatusDialog(false,"Please Check your Connection!");
                    }
                }else {
                    serialNumbers = getManualSerialNumbers();
                    if(serialNumbers != null){
                        if (serialNumbers != null || !serialNumbers.isEmpty()) {
                            if(isNetworkAvailable()){
                                if(isActive){
                                    manualEntrySubmitRequest("https://portal.example/api/android/v/1.0/scan-coupon/activate-serials");
                                }else{
                                    manualEntrySubmitRequest("https://portal.example/api/android/v/1.0/scan-coupon/deactivate-serials");
                                }
                            }else{
                                setStatusDialog(false,"Please Check your Connection!");
                            }
                        }
                    }else{
                        setStatusDialog(false,"Please enter a Serial Number!");
                    }
                }

            }
        });

    }

    /**
     * The box is added to editTextList as well as being returned, which is what lets submit and
     * reset reach it. Height and margins are raw pixel values, not density-scaled.
     */
    private EditText addEditText(){
        EditText edt = new EditText(ctx);
        edt.setHint("Enter a serial Number");
        edt.setBackground(ctx.getResources().getDrawable(R.drawable.text_background));
        // Add LayoutParams to edittext
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 100);
        layoutparams.setMargins(0, 10, 0, 10);
        edt.setLayoutParams(layoutparams);

        edt.setPadding(16, 10, 16, 10);
        edt.setTextColor(ctx.getResources().getColor(R.color.textColor));// Set edittext text color
        edt.setTextSize(14);// Set edittext text size
        editTextList.add(edt);

        return edt;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network (null) counts as offline, so no request is queued.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void manualEntrySubmitRequest(String urlVal) {
        Log.e("PLANT_mCODES_TAG","onRequest");
        // This fragment acts as both success and error listener, so the result arrives in
        // onResponse or onErrorResponse.
        CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, urlVal,
                getManualEntryParams(), this,this, PARSER_TYPE.CUSTOMER);
        // The request is tagged, which lets the shared queue identify it by that tag.
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest, "Plant_Manual_Entry");
        if (dialog != null) {
            dialog.show();
        }

    }

    /**
     * The range check runs again at build time, so the range values sent are whatever the fields
     * hold now. The api_token always goes in, and serial_numbers is added only when the free-form
     * list is non-null.
     */
    public Map<String,String> getManualEntryParams(){
        Log.e("PLANT_mCODES_TAG","getParams()");
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token",dataBase.getApiToken());
        if(getValidRangeSerialNumbers()){
            Log.e("PLANT_mCODES_TAG","notManual");
            params.put("from_serial_no",fromSerialVal);
            params.put("to_serial_no",toSerialVal);
            if (serialNumbers!=null) {
                params.put("serial_numbers", getBarcodeValues(serialNumbers));
            }

        }else{
            if (serialNumbers!=null) {
                params.put("serial_numbers", getBarcodeValues(serialNumbers));
            }
        }
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The try guards the getResources calls, which throw if the fragment is no longer attached
        // when the callback arrives.
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            if (error != null) {
                // NoConnectionError is excluded here because in Volley it is a subclass of
                // NetworkError and must reach its own branch below. Network, server and auth
                // errors are only logged, with no dialog for the user.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("Err_Connection", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("Err_Connection", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("Err_Connection", getResources().getString(R.string.auth_error));
                } else if (error instanceof NoConnectionError) {
                    setStatusDialog(false,getResources().getString(R.string.no_network_connection));
                } else if (error instanceof TimeoutError) {
                    setStatusDialog(false,getResources().getString(R.string.time_out_error));
                } else
                    setStatusDialog(false,getResources().getString(R.string.no_network_connection));
            }else {
                setStatusDialog(false,getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSessionError(String err) {
    }

    @Override
    public void onResponse(Object jsonObject, PARSER_TYPE parserType) {
        Log.e("PLANT_mCODES_TAG","onResponse");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Log.e("Plant_Manual_Entry_TAG",String.valueOf(jsonObject));
        if (jsonObject != null) {
                // Only a String body is parsed; any other object type, or null, leaves the screen
                // without feedback after the spinner closes.
                if (jsonObject instanceof String) {
                    try {
                        JSONObject responseObject = new JSONObject(((String) jsonObject));
                        String status = responseObject.optString("status");
                        // A "success" status reads the accepted list for the current mode. A
                        // "fail" status shows a server message, and any other status shows
                        // nothing.
                        if(status.equalsIgnoreCase("success")){
                            JSONObject dataObject = responseObject.getJSONObject("data");
                            if (isActive){
                                // getJSONObject and getJSONArray throw JSONException when the key
                                // is absent, so a reply without the array matching the current
                                // mode lands in the catch below.
                                JSONArray array = dataObject.getJSONArray("activated");
                                for(int i=0;i<array.length();i++){
                                    Log.e("Activated",array.getString(i));
                                    serials.add(array.getString(i));
                                }
                                Log.e("inResponse","Manual_Active -> "+serials.size());
                            }else {
                                JSONArray array = dataObject.getJSONArray("deactivated");
                                for(int i=0;i<array.length();i++){
                                    Log.e("Deactivated",array.getString(i));
                                    serials.add(array.getString(i));
                                }
                                Log.e("inResponse","Manual_inActive -> "+serials.size());
                            }
                            // Invalid count is total submitted minus accepted. Example: range 100
                            // to 104 gives 5 numbers; plus 2 free-form serials makes 7; with 4
                            // accepted the dialog shows 4 valid and 3 invalid. Both range fields
                            // must parse as int for this loop.
                            if(getValidRangeSerialNumbers()) {
                                ArrayList<String> totalNumbers = new ArrayList<>();
                                for(int i = Integer.parseInt(fromSerialVal);i<Integer.parseInt(toSerialVal)+1;i++){
                                    totalNumbers.add(String.valueOf(i));
                                }
                                if(serialNumbers != null){
                                    totalNumbers.addAll(serialNumbers);
                                    setResponseDialog(serials.size(),totalNumbers.size()-serials.size());
                                }else {
                                    // Range only: the count is to minus from plus one. For 100 to
                                    // 104 with 4 accepted, that is (4 - 4) + 1 = 1 invalid.
                                    int diff = Integer.parseInt(toSerialVal) - Integer.parseInt(fromSerialVal);
                                    setResponseDialog(serials.size(),(diff-serials.size())+1);
                                }
                            }else {
                                // In this branch submit sent a request only with a non-null
                                // free-form list, so its size is the whole submitted count.
                                setResponseDialog(serials.size(),serialNumbers.size() - serials.size());
                            }
                        }else if(status.equalsIgnoreCase("fail")){
                            JSONObject errObj = responseObject.getJSONObject("error");
                            JSONArray msgArray = errObj.getJSONArray("messages");
                            // Only the last String in the messages array is kept. If there is
                            // none, the dialog text is null.
                            String jsonString = null;
                            for (int i = 0; i < msgArray.length(); i++) {
                                Object jsonMessage = msgArray.get(i);
                                if (jsonMessage instanceof String) {
                                    jsonString = (String) jsonMessage;
                                }
                            }
                            setStatusDialog(false,jsonString);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON, or a missing data, error, messages or mode-specific
                        // array, ends here and shows the generic server-error text.
                        setStatusDialog(false,getResources().getString(R.string.server_error));
                    }
                }
        }
    }


    /**
     * The flag picks the success or no-data icon. Every caller in this fragment passes false.
     */
    public void setStatusDialog(boolean status, String Content) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView statusIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView titleVal = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);
        if (status) {
            statusIcon.setImageResource(R.drawable.ic_success_icon);
            titleVal.setText(Content);
        } else {
            statusIcon.setImageResource(R.drawable.ic_nodata);
            titleVal.setText(Content);
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * The dialog shows accepted and rejected counts. OK and close both clear the inputs and both
     * lists. The third button opens the list screen before clearing.
     */
    public void setResponseDialog(int validSize,int invalidSize){
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_plant_codes_list);
        TextView valid = (TextView)dialog.findViewById(R.id.dialog_plantCodes_validCouponsVal);
        TextView inValid = (TextView)dialog.findViewById(R.id.dialog_plantCodes_invalidCouponsVal);

        valid.setText(String.valueOf(validSize));
        inValid.setText(String.valueOf(invalidSize));

        Button okBtn = (Button) dialog.findViewById(R.id.dialog_plantCodes_okBtn);
        Button invalidCouponsBtn = (Button)dialog.findViewById(R.id.dialog_plantCodes_invalidCouponsBtn);
        ImageView closeBtn = (ImageView)dialog.findViewById(R.id.dialog_plantCodes_closeBtn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetRangeSerialNumbersViews();
                resetManualSerialNumbersViews();
                serials.clear();
                // serialNumbers is null when only a range was entered
                if (serialNumbers != null) {
                    serialNumbers.clear();
                }
                dialog.dismiss();
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetRangeSerialNumbersViews();
                resetManualSerialNumbersViews();
                serials.clear();
                if (serialNumbers != null) {
                    serialNumbers.clear();
                }
                dialog.dismiss();
            }
        });
        invalidCouponsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list screen gets the accepted serials as couponsList and every submitted
                // serial as totalList, so it can work out which were rejected.
                Intent intent = new Intent(ctx, PlantScanQRListActivity.class);
                intent.putStringArrayListExtra("couponsList",serials);
                // This range check must run before resetRangeSerialNumbersViews below, which
                // blanks the fields and would make it return false.
                if (getValidRangeSerialNumbers()) {
                    ArrayList<String> totalNumbers = new ArrayList<>();
                    for(int i = Integer.parseInt(fromSerialVal);i<Integer.parseInt(toSerialVal)+1;i++){
                        totalNumbers.add(String.valueOf(i));
                    }
                    if(serialNumbers != null) {
                        totalNumbers.addAll(serialNumbers);
                        intent.putStringArrayListExtra("totalList",totalNumbers);
                    }else {
                        intent.putStringArrayListExtra("totalList",totalNumbers);
                    }
                }else {
                    // When no range is filled, totalList is the free-form list alone.
                    intent.putStringArrayListExtra("totalList",serialNumbers);
                }
                intent.putExtra("activityMode", "invalid");
                startActivity(intent);
                // The lists are cleared only after startActivity has been called with them as
                // extras.
                serials.clear();
                if (serialNumbers != null) {
                    serialNumbers.clear();
                }
                resetRangeSerialNumbersViews();
                resetManualSerialNumbersViews();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Blank boxes are skipped, but whitespace-only text is kept as a serial. An all-blank set
     * returns null rather than an empty list, which callers use as the "nothing entered" signal.
     */
    private ArrayList<String> getManualSerialNumbers() {
        ArrayList<String> serialsList = new ArrayList<>();
        for (int i = 0; i < editTextList.size(); i++) {
            String value = editTextList.get(i).getText().toString();
            if(!value.isEmpty()){
                Log.e("PLANT_mCODES_TAG",value);
                serialsList.add(value);
            }
        }
        if(serialsList.isEmpty() || serialsList.size() == 0){
            return null;
        }
        return serialsList;
    }

    /**
     * Returns true only when both range fields are non-empty, and in that case copies their text
     * into fromSerialVal and toSerialVal. Any other combination returns false and leaves the
     * cached values as they were.
     */
    private boolean getValidRangeSerialNumbers(){
        String fromNumber = fromSerial.getText().toString();
        String toNumber = toSerial.getText().toString();
        if((!fromNumber.isEmpty() || !fromNumber.equalsIgnoreCase("")) && (!toNumber.isEmpty() || !toNumber.equalsIgnoreCase(""))){
            boolean isValid = true;
            if(!fromNumber.isEmpty() && !fromNumber.equalsIgnoreCase("")){
                if(!toNumber.isEmpty() && !toNumber.equalsIgnoreCase("")){

                    fromSerialVal = fromNumber;
                    toSerialVal = toNumber;

                }else{
                    isValid = false;
                    toSerial.setError("Please enter a Serial Number");
                    toSerial.requestFocus();
                }
            }else {
                isValid = false;
                fromSerial.setError("Please enter a Serial Number");
                fromSerial.requestFocus();
            }
            return isValid;
        }

        return false;
    }

    /**
     * Sets every range and free-form field enabled again. No code in this fragment disables them.
     */
    private void enableManualSerialNumbers(){
        fromSerial.setEnabled(true);
        toSerial.setEnabled(true);
        for (EditText edt : editTextList) {
            edt.setEnabled(true);
        }
    }

    /**
     * Clears only the text. The boxes stay in the layout and in editTextList, so added rows remain
     * after a reset.
     */
    private void resetManualSerialNumbersViews(){
        for (EditText edt : editTextList) {
            Log.e("EDIT_TEXT_TAG","Iterator");
            edt.setText("");
        }
    }

    /**
     * The cached range values are blanked along with the fields, so a later read cannot pick up
     * the previous range.
     */
    private void resetRangeSerialNumbersViews(){
        fromSerial.setText("");
        toSerial.setText("");
        toSerialVal = "";
        fromSerialVal = "";
    }

    /**
     * Joins the list with commas and no trailing separator, for example ["A1","B2","C3"] becomes
     * "A1,B2,C3". An empty list yields an empty string.
     */
    private String getBarcodeValues(List<String> barcodesList) {
        StringBuilder postBody = new StringBuilder();
        for (int i = 0; i < barcodesList.size(); i++) {
            if (i != barcodesList.size() - 1) {
                postBody.append(barcodesList.get(i));
                postBody.append(",");
            } else {
                postBody.append(barcodesList.get(i));
            }
        }
        return postBody.toString();
    }
}
