/*
 * Collects distinct barcode values from an embedded BarcodeReader, shows how many are pending, and
 * sends them to an activate or deactivate endpoint chosen by the host activity's mode. Scans build
 * up in barcodes. On submit, scanQRRequest copies that list into submittedCodes, sends it, and
 * shows the progress dialog. onResponse or onErrorResponse then dismisses the progress dialog and
 * shows a result. On success, validCodes is filled from the server's list and a counts dialog is
 * shown. Closing that dialog removes the submitted codes from barcodes, so scans made while the
 * request was pending stay queued for the next submit.
 */
package com.zennodor.hil.fragments.plantfragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.vision.barcode.Barcode;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.PlantADCodesActivity;
import com.zennodor.hil.PlantScanQRListActivity;
import com.zennodor.hil.R;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.Utils;

import info.androidhive.barcode.BarcodeReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubPlantScanQRFragment extends Fragment implements BarcodeReader.BarcodeReaderListener,
        Response.ErrorListener, VolleyHandler<Object> {

    private BarcodeReader barcodeReader;
    private RelativeLayout cameraLayout;
    private RelativeLayout permissionLayout;
    private Button submitBtn;
    private TextView serialCountBtn, grantPermissionBtn;
    private Vibrator vibrator;
    /**
     * Picks both the endpoint and the response array to read ("activated" or "deactivated"). It is
     * false only when the host's mode equals "deactivate" ignoring case; any other mode string
     * keeps the default true.
     */
    private boolean isActive = true;

    private Context ctx;
    private DB dataBase;
    private ProgressDialog dialog;

    /**
     * Distinct scanned values in scan order. onScanned adds to it, and only the result dialog's
     * three buttons remove from it.
     */
    private ArrayList<String> barcodes = new ArrayList<>();
    /**
     * Codes the server accepted in the last successful response. Each success clears and refills
     * it, and it is passed on to the list screen from the counts dialog.
     */
    private ArrayList<String> validCodes = new ArrayList<>();
    /**
     * Codes sent in the most recent submit request.
     */
    private ArrayList<String> submittedCodes = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has returned its view, so getView() has a window token to hide
        // the soft keyboard from.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plant_sub_scan_qr, container, false);

        ctx = getActivity().getApplicationContext();
        dataBase = new DB(getActivity());

        // The host must be a PlantADCodesActivity or this cast throws ClassCastException. Its mode
        // is read once here and fixes isActive for the fragment's lifetime.
        if (((PlantADCodesActivity) getActivity()).getActivityMode().equalsIgnoreCase(("activate"))) {
            isActive = true;
        } else if (((PlantADCodesActivity) getActivity()).getActivityMode().equalsIgnoreCase("deactivate")) {
            isActive = false;
        }
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // The reader is a child fragment declared in the inflated layout. Registering this
        // fragment routes onScanned, onScanError and onCameraPermissionDenied here.
        barcodeReader = (BarcodeReader) getChildFragmentManager().findFragmentById(R.id.bc_fragment);
        barcodeReader.setListener(this);

        setUIViews(view);
        setClickListener();

        return view;
    }

    private void setUIViews(View view) {
        // One spinner dialog is reused for every request. scanQRRequest shows it and both response
        // callbacks dismiss it first. Touches outside it do not close it, so it stays until a
        // response arrives.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        submitBtn = (Button) view.findViewById(R.id.plantScanQR_submitBtn);
        serialCountBtn = (TextView) view.findViewById(R.id.plantScanQR_countFab);
        // The counter starts at zero and is kept equal to barcodes.size() after each scan and each
        // close of the result dialog.
        serialCountBtn.setText("0");
        grantPermissionBtn = (TextView) view.findViewById(R.id.plantScanQR_grantText);

        cameraLayout = (RelativeLayout) view.findViewById(R.id.plantScanQR_cameraLayout);
        permissionLayout = (RelativeLayout) view.findViewById(R.id.planScanQR_noCameraLayout);


    }

    private void setClickListener() {
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit checks in order: an empty list shows a message, no active connection
                // shows another, and otherwise the request goes to the endpoint for the current
                // mode.
                if (barcodes != null && barcodes.size() != 0) {
                    if (isNetworkAvailable()) {
                        if (isActive) {
//                            Activate -> activate-scanned
                            scanQRRequest("https://backend.example/api/android/v/1.0/scan-coupon/activate-scanned");
                        } else {
//                            Deactivate -> deactivate-scanned
                            scanQRRequest("https://backend.example/api/android/v/1.0/scan-coupon/deactivate-scanned");
                        }
                    } else {
                        setStatusDialog(false, "Please Check your Connection!");
                    }
                } else {
                    setStatusDialog(false, "No Barcodes Scanned to Submit!");
                }
            }
        });

        serialCountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the counter opens the list screen only when something has been scanned.
                // It passes the whole pending list as "totalList", which works because ArrayList
                // is Serializable.
                if (barcodes != null && barcodes.size() != 0) {
                    Intent intent = new Intent(ctx, PlantScanQRListActivity.class);
                    intent.putExtra("activityMode", "count");
                    intent.putExtra("totalList", barcodes);
                    startActivity(intent);
                }
            }
        });

        grantPermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-attach the parent fragment to retry the camera permission request
                Fragment fragment = getParentFragment();
                // Detaching and re-attaching the parent fragment tears down and rebuilds its view,
                // which recreates this fragment's view and its reader.
                getFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
            }
        });

    }


    @Override
    public void onScanned(Barcode barcode) {
        // The first scan skips the duplicate check. Later scans add, vibrate and beep only for an
        // unseen displayValue, so rescanning the same code is silent and adds nothing.
        if (barcodes != null && barcodes.size() != 0) {
            if (!barcodes.contains(barcode.displayValue)) {
                vibrator.vibrate(500);
                barcodeReader.playBeep();
                barcodes.add(barcode.displayValue);
            }
        } else {
            vibrator.vibrate(500);
            barcodeReader.playBeep();
            barcodes.add(barcode.displayValue);
        }

        // Refreshed on every callback, including duplicates, where the value does not change.
        serialCountBtn.setText(String.valueOf(barcodes.size()));
    }

    @Override
    public void onScannedMultiple(List<Barcode> barcodes) {
        // Multi-barcode results are only logged; none of their values are added to the list.
        Log.e("Barcode_LOG", "MultipleScanned!");
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {

    }


    @Override
    public void onScanError(String errorMessage) {
        Log.e("Barcode_LOG", "Error while Scanning!");
    }

    @Override
    public void onCameraPermissionDenied() {
        Log.e("Barcode_LOG", "Camera permission Denied!");

        // Hides the camera preview and shows the permission notice, whose text lets the user
        // retry.
        cameraLayout.setVisibility(View.GONE);
        permissionLayout.setVisibility(View.VISIBLE);
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so a null result counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public void scanQRRequest(String url) {
        // The copy is taken just before getScanQRParams reads barcodes, so the request and
        // submittedCodes hold the same values. Codes scanned while the request is pending go only
        // into barcodes and survive the removeAll after the result.
        submittedCodes = new ArrayList<>(barcodes);
        // Sends a GET with the params. This fragment is both the success handler and the error
        // listener. The "Plant_Coupon" tag names the request in the application-wide queue.
        CustomRequest request = new CustomRequest(Request.Method.GET, url, getScanQRParams(), this, this, PARSER_TYPE.CUSTOMER);
        MyApplication.getInstance().

                addToRequestQueue(request,

                        "Plant_Coupon");
        if (dialog != null)
            dialog.show();
    }

    /**
     * Builds two params: the stored API token, and every pending code joined with commas by
     * getBarcodeValues.
     */
    public Map<String, String> getScanQRParams() {

        Map<String, String> params = new HashMap<>();
        params.put("api_token", dataBase.getApiToken());
        params.put("scanned_codes", getBarcodeValues(barcodes));
        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        try {
            String json;
            Log.e("Error_Json", "Test");
            // When the error carries a response body, only status 422 produces a dialog, using the
            // message picked by trimMessage. Other statuses with a body just close the progress
            // dialog. Errors without a body are classified by type instead.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse.statusCode == 422) {
                    json = new String(networkResponse.data);
                    json = trimMessage(json);
                    if (json != null) {
                        Log.e("Error_Json", String.valueOf(json));
                        setStatusDialog(false, String.valueOf(json));
                    }
                }
            } else if (error != null) {
                // In Volley NoConnectionError is a subclass of NetworkError. It is excluded here,
                // so it falls through to the final branch and shows the no-connection message.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.auth_error));
                } else if (error instanceof TimeoutError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.time_out_error));
                } else {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
                }
            } else {
                Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
            }
        } catch (
                Exception ex)

        {
            // Any exception while building the error message is only printed, so the user sees
            // nothing beyond the closed progress dialog.
            ex.printStackTrace();
        }

    }

    @Override
    public void onResponse(Object result, PARSER_TYPE TAG) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        Log.e("Plant_Scan_QR_TAG", String.valueOf(result));

        if (result != null) {
            // Only String results are parsed. Any other result type, or null, ends with just the
            // progress dialog closed.
            if (result instanceof String) {
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(result));
                    String status = jsonObject.optString("status");
                    if (status.equalsIgnoreCase("success")) {
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        validCodes.clear();

                        // The mode decides which array is read, so a deactivate response must
                        // contain "deactivated" and an activate response "activated". A missing
                        // array throws JSONException and leads to the server-error dialog.
                        if (isActive) {
                            JSONArray activatedCodes = dataObj.getJSONArray("activated");
                            for (int i = 0; i < activatedCodes.length(); i++) {
                                Log.e("Activated", activatedCodes.getString(i));
                                validCodes.add(activatedCodes.getString(i));
                            }
                            Log.e("inResponse", "Manual_Active -> " + validCodes.size());
                        } else {
                            JSONArray deactivatedCodes = dataObj.getJSONArray("deactivated");
                            for (int i = 0; i < deactivatedCodes.length(); i++) {
                                Log.e("Deactivated", deactivatedCodes.getString(i));
                                validCodes.add(deactivatedCodes.getString(i));
                            }
                            Log.e("inResponse", "Manual_inActive -> " + validCodes.size());
                        }
                        // The invalid count is derived, not reported. For example, 5 submitted
                        // codes with 3 returned in "activated" shows 3 valid and 2 invalid.
                        setResponseDialog(validCodes.size(), (submittedCodes.size() - validCodes.size()));
                    } else if (status.equalsIgnoreCase("fail")) {

                        // For "fail", the last String entry in error.messages becomes the dialog
                        // text. If there is none, msg stays null and the dialog gets a null title.
                        // Any other status value shows nothing.
                        JSONObject errObj = jsonObject.getJSONObject("error");
                        JSONArray msgArray = errObj.getJSONArray("messages");
                        String msg = null;
                        for (int l = 0; l < msgArray.length(); l++) {
                            Object object = msgArray.get(l);
                            if (object instanceof String) {
                                msg = String.valueOf(object);
                            }
                        }
                        setStatusDialog(false, msg);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    // A missing key or malformed body ends here with the generic server-error
                    // dialog.
                    setStatusDialog(false, getResources().getString(R.string.server_error));
                }
            }
        }
    }


    public void setStatusDialog(boolean status, String message) {
        // A new dialog is built on each call. The status flag changes only the icon, and the
        // message is shown the same way in both cases.
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button dialogOk = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (status) {
            dialogIcon.setImageResource(R.drawable.ic_success_icon);
            dialogTitle.setText(message);
        } else {
            dialogIcon.setImageResource(R.drawable.ic_nodata);
            dialogTitle.setText(message);
        }

        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        dialog.show();
    }

    /**
     * Shows the two counts. Each of its three buttons removes submittedCodes from barcodes and
     * updates the counter, so the batch is cleared however the dialog is closed.
     */
    public void setResponseDialog(int validpts, int invalidpts) {
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_plant_codes_list);

        TextView validCoupons = (TextView) dialog.findViewById(R.id.dialog_plantCodes_validCouponsVal);
        TextView invalidCoupons = (TextView) dialog.findViewById(R.id.dialog_plantCodes_invalidCouponsVal);

        validCoupons.setText(String.valueOf(validpts));
        invalidCoupons.setText(String.valueOf(invalidpts));


        Button okBtn = (Button) dialog.findViewById(R.id.dialog_plantCodes_okBtn);
        Button invalidBtn = (Button) dialog.findViewById(R.id.dialog_plantCodes_invalidCouponsBtn);
        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.dialog_plantCodes_closeBtn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the result by OK or the close icon ends the batch: submitted scans are
                // dropped and the counter shows what remains.
                barcodes.removeAll(submittedCodes);
                serialCountBtn.setText(String.valueOf(barcodes.size()));
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same clean-up as the OK button, so closing with the icon does not leave
                // submitted codes queued.
                barcodes.removeAll(submittedCodes);
                serialCountBtn.setText(String.valueOf(barcodes.size()));
                dialog.dismiss();
            }
        });

        invalidBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists are put on the intent before the submitted codes are removed below,
                // so the list screen receives the submitted codes.
                Intent intent = new Intent(ctx, PlantScanQRListActivity.class);
                intent.putStringArrayListExtra("couponsList", validCodes);
                intent.putStringArrayListExtra("totalList", submittedCodes);
                // The list screen opens in "invalid" mode with the accepted codes and all
                // submitted codes as separate extras.
                intent.putExtra("activityMode", "invalid");
                startActivity(intent);
                barcodes.removeAll(submittedCodes);
                serialCountBtn.setText(String.valueOf(barcodes.size()));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Joins codes with commas and no trailing separator. For example, [A, B, C] gives "A,B,C", one
     * code gives just that code, and an empty list gives "". Values are not escaped, so a code
     * that contains a comma splits on the server side.
     */
    private String getBarcodeValues(List<String> codesList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codesList.size(); i++) {
            if (i != (codesList.size() - 1)) {
                sb.append(codesList.get(i)).append(",");
            } else {
                sb.append(codesList.get(i));
            }
        }
        return sb.toString();
    }

    /**
     * Parses an error body as a JSON object and returns the last String element of its "errors"
     * array. It returns null when that array has no String element or the body is not valid JSON.
     */
    public String trimMessage(String json) {
        Log.e("JSON_String", String.valueOf(json));
        String trimmedString = null;

        try {
            JSONObject jsonObject = new JSONObject(json);
            Log.e("JSON_Obj", String.valueOf(jsonObject));
            JSONArray errArray = jsonObject.optJSONArray("errors");
            for (int i = 0; i < errArray.length(); i++) {
                Object object = errArray.get(i);
                if (object instanceof String) {
                    trimmedString = String.valueOf(object);
                    Log.e("JSON_Err", String.valueOf(trimmedString));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trimmedString;
    }

    @Override
    public void onSessionError(String s) {

    }

}
