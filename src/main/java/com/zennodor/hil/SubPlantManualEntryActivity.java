/*
 * Lets the user enter coupon serial numbers, either as a from/to range or in any number of single
 * fields, and submits them to be activated or deactivated depending on the "activityMode" intent
 * extra. On submit, getManualEntryParams builds POST parameters from the API token, the range
 * bounds and the comma-joined single entries, and the request goes onto the app-wide Volley queue
 * with this activity as both success and error listener. onResponse parses the JSON reply,
 * collects the serials the server reports as processed into serials, and shows how many were
 * processed and how many were not. serialNumbers is set on submit before the request is built and
 * is read again by the response and by the result dialog; fromSerialVal and toSerialVal are
 * refreshed on every call to getValidRangeSerialNumbers. Buttons in the result dialog clear the
 * inputs or open a list of the submitted serials.
 */
package com.zennodor.hil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SubPlantManualEntryActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    private Context ctx;
    private Button submitBtn, addMoreBtn, scanBtn;
    /**
     * fromSerialVal and toSerialVal hold the raw range text copied by getValidRangeSerialNumbers;
     * activityParent holds the "activityMode" extra.
     */
    private String fromSerialVal, toSerialVal, activityParent;
    private LinearLayout manualEntryLayout;
    private ProgressDialog dialog;
    private EditText fromSerial, toSerial;
    /**
     * Every single-entry field made by addEditText, in display order; submit reads it, reset
     * clears its text, and enableManualSerialNumbers toggles it.
     */
    private List<EditText> editTextList = new ArrayList<>();
    private DB dataBase;
    /**
     * Chooses the activate or deactivate endpoint and which JSON array the reply is read from; it
     * defaults to false, so a missing or unrecognised mode submits to the deactivate endpoint.
     */
    private boolean isActive;

    /**
     * serialNumbers holds the single entries captured at submit, or null when all fields were
     * empty; serials holds what the server reported as processed in the latest successful reply.
     */
    private ArrayList<String> serialNumbers = new ArrayList<>(), serials = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_plant_manual_entry);

        Toolbar toolbar = (Toolbar) findViewById(R.id.plantManualEntry_toolbar);
        toolbar.setTitle("");
        toolbar.findViewById(R.id.plantManualEntry_backBtn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

        TextView titleText = (TextView) toolbar.findViewById(R.id.plantManualEntry_titleText);
        // The mode is compared ignoring case; any other value leaves the title text unchanged and
        // isActive false.
        activityParent = getIntent().getStringExtra("activityMode");

        if (null != activityParent && !activityParent.isEmpty()) {
            if (activityParent.equalsIgnoreCase("activate")) {
                isActive = true;
                titleText.setText(getApplication().getResources().getString(R.string.plant_ad_codes_activate_title));
            } else if (activityParent.equalsIgnoreCase("deactivate")) {
                isActive = false;
                titleText.setText(getApplication().getResources().getString(R.string.plant_ad_codes_deactivate_title));
            }
        }

        // The navigation icon and the up arrow are turned off because the layout has its own back
        // button, wired above to finish().
        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // ctx must be set before setUIViews runs, since the progress dialog and addEditText both
        // build views from it.
        ctx = SubPlantManualEntryActivity.this;
        dataBase = new DB(ctx);

        setUIViews();
        setClickListeners();
    }

    private void setUIViews() {
        // One shared spinner is shown when a request is queued and dismissed in both response
        // callbacks; touches outside it do not cancel it.
        dialog = new ProgressDialog(ctx);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        manualEntryLayout = (LinearLayout) findViewById(R.id.plantManualEntry_manualLayout);
        // One single-entry field is present from the start; addEditText also records it in
        // editTextList.
        manualEntryLayout.addView(addEditText());
        manualEntryLayout.invalidate();

        addMoreBtn = (Button) findViewById(R.id.plantManualEntry_addMoreBtn);
        submitBtn = (Button) findViewById(R.id.plantManualEntry_submitBtn);
        fromSerial = (EditText) findViewById(R.id.plantManualEntry_fromSerial);
        toSerial = (EditText) findViewById(R.id.plantManualEntry_toSerial);
        scanBtn = (Button) findViewById(R.id.plantManualEntry_scanBtn);
    }

    private void setClickListeners() {
        // Tapping a range field clears its error and re-enables the single-entry fields; the range
        // fields themselves are not touched.
        fromSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromSerial.setError(null);
                enableManualSerialNumbers(true);
            }
        });

        toSerial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSerial.setError(null);
                enableManualSerialNumbers(true);
            }
        });

        addMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromSerial.setError(null);
                toSerial.setError(null);
                // The new field is appended at the bottom and tracked, so it is read on the next
                // submit.
                manualEntryLayout.addView(addEditText());
                manualEntryLayout.invalidate();
                enableManualSerialNumbers(true);
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When both range fields have text, the range is sent along with any single
                // entries; otherwise only single entries are sent, and with none an error dialog
                // appears and no request is made. serialNumbers is assigned first because
                // getManualEntryParams reads the field.
                if (getValidRangeSerialNumbers()) {
                    serialNumbers = getManualSerialNumbers();
                    // With no connection nothing is queued and the spinner is not shown.
                    if (isNetworkAvailable()) {
                        if (isActive) {
                            manualEntrySubmitRequest("https://api.example/api/android/v/1.0/scan-coupon/activate-serials");
                        } else {
                            manualEntrySubmitRequest("https://api.example/api/android/v/1.0/scan-coupon/deactivate-serials");
                        }
                    } else {
                        setStatusDialog(false, "Please Check your Connection!");
                    }
                } else {
                    serialNumbers = getManualSerialNumbers();
                    if (null != serialNumbers){
                        if (isNetworkAvailable()) {
                            if (isActive) {
                                manualEntrySubmitRequest("https://api.example/api/android/v/1.0/scan-coupon/activate-serials");
                            } else {
                                manualEntrySubmitRequest("https://api.example/api/android/v/1.0/scan-coupon/deactivate-serials");
                            }
                        } else {
                            setStatusDialog(false, "Please Check your Connection!");
                        }
                    }else {
                        setStatusDialog(false, "Please enter a Serial Number!");
                    }
                }
            }
        });

        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * The height, margins and padding are raw pixel values. The field is added to editTextList
     * before it is returned, so callers only need to place it in the layout.
     */
    private EditText addEditText() {
        EditText editText = new EditText(ctx);
        editText.setHint("Enter a serial Number");
        editText.setBackground(ctx.getResources().getDrawable(R.drawable.text_background));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);
        params.setMargins(0, 10, 0, 10);
        editText.setLayoutParams(params);
        editText.setPadding(16, 10, 16, 10);
        editText.setTextColor(ctx.getResources().getColor(R.color.textColor));
        editText.setTextSize(14.0f);

        editTextList.add(editText);
        return editText;
    }

    /**
     * An absent active network counts as offline, as does one not reported as connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * getManualEntryParams is evaluated here, so the parameters reflect the fields as they are at
     * submit time. The spinner is shown only after the request is queued.
     */
    public void manualEntrySubmitRequest(String requestURL) {
        Log.e("PLANT_mCODES_TAG", "onRequest");

        CustomRequest customRequest = new CustomRequest(Request.Method.POST, requestURL,
                getManualEntryParams(), this, this, PARSER_TYPE.CUSTOMER);

        MyApplication.getInstance().addToRequestQueue(customRequest, "Plant_Manual_Entry");

        if (null != dialog) {
            dialog.show();
        }
    }

    /**
     * With the range 100 to 102 and single entries "555" and "777", this sends from_serial_no=100,
     * to_serial_no=102 and serial_numbers="555,777"; the range is sent as typed, not expanded.
     * Without a range only api_token and, if present, serial_numbers are sent. The call to
     * getValidRangeSerialNumbers also refreshes the stored range values.
     */
    public Map<String, String> getManualEntryParams() {
        Log.e("PLANT_mCODES_TAG", "getParams()");
        Map<String, String> params = new HashMap<>();

        params.put("api_token", dataBase.getApiToken());

        if (getValidRangeSerialNumbers()) {
            Log.e("PLANT_mCODES_TAG", "notManual");
            params.put("from_serial_no", fromSerialVal);
            params.put("to_serial_no", toSerialVal);

            if (null != serialNumbers) {
                params.put("serial_numbers", getBarcodeValues(serialNumbers));
            }
        } else if (null != serialNumbers) {
            params.put("serial_numbers", getBarcodeValues(serialNumbers));
        }
        return params;
    }

    @Override
    public void onSessionError(String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any exception raised while reporting the error is caught and only printed.
        try {
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (error != null) {
                // Network (other than no-connection), server and auth failures are only logged.
                // Timeouts and the remaining cases show a dialog.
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
                // A null error is reported the same way as a lost connection.
                setStatusDialog(false, getResources().getString(R.string.no_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Object responseData, PARSER_TYPE parser_type) {

        Log.e("PLANT_mCODES_TAG", "onResponse");
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }

        int count;
        Log.e("Plant_Manual_Entry_TAG", String.valueOf(responseData));

        // Only String replies are parsed; a null or non-String reply leaves the screen as it is,
        // apart from dismissing the spinner.
        if (null != responseData && responseData instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String) responseData);
                String status = jsonObject.optString("status");

                // Only "success" and "fail" are handled; any other status shows nothing.
                if (status.equalsIgnoreCase("success")) {

                    JSONObject data = jsonObject.getJSONObject("data");
                    serials.clear();
                    // The mode picks the "activated" or "deactivated" array inside "data"; a
                    // missing array throws JSONException, which is reported below as a server
                    // error.
                    if (isActive) {
                        JSONArray activated = data.getJSONArray("activated");
                        for (int i = 0; i < activated.length(); i++) {
                            Log.e("Activated", activated.getString(i));
                            // Serials are appended to a list that is emptied at the start of each
                            // successful response, so counts cover only this submit.
                            serials.add(activated.getString(i));
                        }

                        Log.e("inResponse", "Manual_Active -> " + serials.size());
                    } else {
                        JSONArray deActivated = data.getJSONArray("deactivated");
                        for (int j = 0; j < deActivated.length(); j++) {
                            Log.e("Deactivated", deActivated.getString(j));
                            serials.add(deActivated.getString(j));
                        }

                        Log.e("inResponse", "Manual_inActive -> " + serials.size());
                    }

                    // Unprocessed count is everything submitted minus what the server returned.
                    // For example, a range 100 to 104 (five numbers) plus two single entries with
                    // four returned shows 4 and 3. With a range only, count is 104 - 100 = 4, plus
                    // one for the inclusive end gives 5, so three returned shows 3 and 2. The
                    // range is re-read from the fields here, so it must still match what was
                    // submitted.
                    if (getValidRangeSerialNumbers()) {
                        ArrayList<String> totalList = new ArrayList<>();
                        // Adding 1 to the upper bound makes the range inclusive of its end.
                        for (int i = Integer.parseInt(fromSerialVal); i < Integer.parseInt(toSerialVal) + 1; i++) {
                            totalList.add(String.valueOf(i));
                        }
                        if (null != serialNumbers) {
                            totalList.addAll(serialNumbers);
                            setResponseDialog(serials.size(), (totalList.size() - serials.size()));
                        } else {
                            count = Integer.parseInt(toSerialVal) - Integer.parseInt(fromSerialVal);
                            setResponseDialog(serials.size(), ((count - serials.size()) + 1));
                        }
                    } else {
                        // Single entries only: for example, three entered with one returned shows
                        // 1 and 2.
                        setResponseDialog(serials.size(), (serialNumbers.size() - serials.size()));
                    }
                } else if (status.equalsIgnoreCase("fail")) {
                    // The error messages sit under error.messages; each String entry overwrites
                    // the previous one, so the last one is shown, and if there are none the dialog
                    // gets a null title.
                    JSONObject validations = jsonObject.getJSONObject("error");
                    JSONArray jsonArray = validations.getJSONArray("messages");
                    String msg = null;
                    for (int j = 0; j < jsonArray.length(); j++) {
                        Object object = jsonArray.get(j);
                        if (object instanceof String) {
                            msg = String.valueOf(object);
                        }
                    }
                    setStatusDialog(false, msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setStatusDialog(false, getResources().getString(R.string.server_error));
            }
        }
    }

    /**
     * A new dialog is built on each call; isSuccess only chooses the icon, and the title is set
     * the same way in both cases.
     */
    public void setStatusDialog(boolean isSuccess, String title) {
        final Dialog dialog = new Dialog(ctx, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView successIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button close = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (isSuccess) {
            successIcon.setImageResource(R.drawable.ic_success_icon);
            dialogTitle.setText(title);
        } else {
            successIcon.setImageResource(R.drawable.ic_nodata);
            dialogTitle.setText(title);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * totalSerials is the number the server processed and invSerials the remainder; OK and close
     * both clear the range and the single-entry fields before dismissing.
     */
    public void setResponseDialog(int totalSerials, int invSerials) {
        final Dialog dialog = new Dialog(ctx, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_plant_codes_list);

        TextView validCoupons = (TextView) dialog.findViewById(R.id.dialog_plantCodes_validCouponsVal);
        TextView invValidCoupons = (TextView) dialog.findViewById(R.id.dialog_plantCodes_invalidCouponsVal);

        validCoupons.setText(String.valueOf(totalSerials));
        invValidCoupons.setText(String.valueOf(invSerials));

        Button okBtn = (Button) dialog.findViewById(R.id.dialog_plantCodes_okBtn), invCoupons =
                (Button) dialog.findViewById(R.id.dialog_plantCodes_invalidCouponsBtn);
        ImageView close = (ImageView) dialog.findViewById(R.id.dialog_plantCodes_closeBtn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetRangeSerialNumbersViews();
                resetManualSerialNumbersViews();
                dialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetRangeSerialNumbersViews();
                resetManualSerialNumbersViews();
                dialog.dismiss();
            }
        });

        // Passes the processed serials as "couponsList" and every submitted serial as "totalList",
        // rebuilt the same way as in onResponse, with mode "invalid". The fields are cleared only
        // after the intent is filled, because the range is read from them.
        invCoupons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ctx, PlantScanQRListActivity.class);
                intent.putStringArrayListExtra("couponsList", serials);

                if (getValidRangeSerialNumbers()) {
                    ArrayList<String> totalList = new ArrayList<>();
                    for (int i = Integer.parseInt(fromSerialVal); i < Integer.parseInt(toSerialVal) + 1; i++) {
                        totalList.add(String.valueOf(i));
                    }
                    if (null != serialNumbers) {
                        totalList.addAll(serialNumbers);
                        intent.putStringArrayListExtra("totalList", totalList);
                    } else {
                        intent.putStringArrayListExtra("totalList", totalList);
                    }
                } else {
                    intent.putStringArrayListExtra("totalList", serialNumbers);
                }

                intent.putExtra("activityMode", "invalid");
                startActivity(intent);
                resetRangeSerialNumbersViews();
                resetManualSerialNumbersViews();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Keeps the non-empty texts in field order; only an exactly empty string is skipped, so
     * whitespace is kept. Returns null rather than an empty list when nothing was entered, and
     * callers test for null.
     */
    private ArrayList<String> getManualSerialNumbers() {
        ArrayList<String> serialNumbers = new ArrayList<>();

        for (int i = 0; i < editTextList.size(); i++) {
            String val = editTextList.get(i).getText().toString();
            if (!val.isEmpty()) {
                Log.e("PLANT_mCODES_TAG", val);
                serialNumbers.add(val);
            }
        }

        if (!serialNumbers.isEmpty() || 0 != serialNumbers.size()) {
            return serialNumbers;
        } else
            return null;
    }

    /**
     * Copies both texts into fromSerialVal and toSerialVal and returns true only when both fields
     * are non-empty; otherwise it returns false and leaves the stored values as they were.
     */
    private boolean getValidRangeSerialNumbers() {
        String fromSerialText = fromSerial.getText().toString();
        String toSerialText = toSerial.getText().toString();

        if (!fromSerialText.isEmpty() && !fromSerialText.equalsIgnoreCase("") &&
                !toSerialText.isEmpty() && !toSerialText.equalsIgnoreCase("")) {
            if (!fromSerialText.isEmpty() && !fromSerialText.equalsIgnoreCase("")) {
                if (!toSerialText.isEmpty() && !toSerialText.equalsIgnoreCase("")) {
                    fromSerialVal = fromSerialText;
                    toSerialVal = toSerialText;
                    return true;
                } else {
                    toSerial.setError("Please enter a Serial Number");
                    toSerial.requestFocus();
                }
            } else {
                fromSerial.setError("Please enter a Serial Number");
                fromSerial.requestFocus();
            }
        }
        return false;
    }

    /**
     * True enables only the single-entry fields; false enables the range fields and disables the
     * single-entry ones. Every caller in this class passes true.
     */
    private void enableManualSerialNumbers(boolean state) {
        if (state) {
            for (EditText item : editTextList) {
                item.setEnabled(true);
            }
        } else {
            fromSerial.setEnabled(true);
            toSerial.setEnabled(true);
            for (EditText item : editTextList) {
                item.setEnabled(false);
            }
        }
    }

    // Clears the manual fields; they stay on screen, so they stay tracked
    private void resetManualSerialNumbersViews() {
        for (EditText editText : editTextList) {
            editText.setText("");
        }
    }

    /**
     * Clears the stored copies along with the fields, so values from the last range do not carry
     * over to the next submit.
     */
    private void resetRangeSerialNumbersViews() {
        fromSerial.setText("");
        toSerial.setText("");
        toSerialVal = "";
        fromSerialVal = "";
    }

    /**
     * Reads only "status", giving "N/A" when the key is absent or JSON null.
     */
    private String optString(JSONObject jsonObject) {
        return jsonObject.isNull("status") ? "N/A" : jsonObject.optString("status");
    }

    /**
     * Gives 0 when the key is absent or JSON null.
     */
    private int optInt(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? 0 : jsonObject.optInt(key);
    }

    /**
     * Joins with commas, with no spaces and no trailing comma: ["12","34","56"] becomes
     * "12,34,56", and an empty list gives an empty string.
     */
    private String getBarcodeValues(List<String> scannedData) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < scannedData.size(); i++) {
            if (i != (scannedData.size() - 1)) {
                builder.append(scannedData.get(i)).append(",");
            } else {
                builder.append(scannedData.get(i));
            }
        }
        return builder.toString();
    }
}
