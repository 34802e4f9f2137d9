/*
 * Shows a finance dashboard of sales targets and actuals for one of two product categories,
 * "pipes" or "putty", read from the stored preferences. onCreateView binds the labels, fills them
 * with the "0" defaults through setFinanceData, shows or hides the putty-only views, then either
 * queues a GET request built by volleyConn and getParams or shows a no-network dialog. onResponse
 * parses the JSON reply into the string fields and calls setFinanceData again, while
 * onErrorResponse maps the Volley error type to an alert. The fields are shared state between
 * these callbacks and setFinanceData, and onDestroyView cancels any pending request so no callback
 * runs on a torn-down view.
 */
package com.zennodor.hil.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zennodor.hil.MyApplication;
import com.zennodor.hil.R;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both Volley's ErrorListener and the app's VolleyHandler, so volleyConn passes this
 * fragment as both listeners and results come back through onResponse or onErrorResponse.
 */
public class FinanceFragment extends Fragment implements Response.ErrorListener, VolleyHandler<Object> {
    TextView terTargetVal, secTargetVal, priTargetVal, terActualVal,  secActualVal,priActualVal,cpUnits,painterText;
   /**
    * Each value starts as "0" so the first setFinanceData call shows zeros before any reply
    * arrives; onResponse overwrites them with the text of the JSON values as received, with no
    * number parsing.
    */
   String secTarget="0", secActual="0", terTarget="0", terActual="0", cpActual="0", tpActual="0", b2bActual="0", pmtActualVal="0",terDistActual="0", pmtTargetVal="0", priActual="0", priTarget="0",skuRatioVal="0";
    TextView cpActualVal, tpActualVal, b2bActualVal,skuRatioText, fittingsVal, terDistActualVal, pmtActualText,pmtTargetText;
/**
 * Shown through String.valueOf(double), so the default 0 displays as "0.0" and a ratio of 1.5 as
 * "1.5".
 */
double FittingVal=0;
   Context ctx;
   private AppPreferences userPref;
   /**
    * Progress spinner shown by volleyConn and dismissed by either callback or by onDestroyView.
    */
   private ProgressDialog dialog = null;
   /**
    * Latest queued request, kept so onDestroyView can cancel it.
    */
   private CustomRequest financeRequest;
    DB dataBase;
    LinearLayout skuRatioLayout;
RelativeLayout distLayout,priMTLayout;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_finance, container, false);
        ctx=getActivity().getApplicationContext();
        userPref= new AppPreferences(getActivity());
        // Configured here but only shown when volleyConn queues a request.
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dataBase = new DB(getActivity().getApplicationContext());
        terTargetVal = (TextView) rootView.findViewById(R.id.fin_ter_targetVal);
        secTargetVal = (TextView) rootView.findViewById(R.id.fin_sec_targetVal);
        priTargetVal = (TextView) rootView.findViewById(R.id.fin_pri_targetVal);
        terActualVal = (TextView) rootView.findViewById(R.id.fin_ter_actualVal);
        secActualVal = (TextView) rootView.findViewById(R.id.fin_sec_actualVal);
        priActualVal = (TextView) rootView.findViewById(R.id.fin_pri_actualVal);
        terDistActualVal = (TextView) rootView.findViewById(R.id.fin_ter_dist_actualVal);
        cpUnits = (TextView) rootView.findViewById(R.id.tv_cp_units);
        distLayout = (RelativeLayout) rootView.findViewById(R.id.ter_dist_layout);
        painterText = (TextView) rootView.findViewById(R.id.ter_painter_text);

        cpActualVal = (TextView) rootView.findViewById(R.id.tv_cp_actualsVal);
        tpActualVal = (TextView) rootView.findViewById(R.id.tv_tp_actualsVal);
        b2bActualVal = (TextView) rootView.findViewById(R.id.tv_b2bp_actualsVal);
        fittingsVal = (TextView) rootView.findViewById(R.id.cst_pipesFittingRatio);
        pmtActualText = (TextView) rootView.findViewById(R.id.pri_sale_mt_actualVal);
        pmtTargetText = (TextView) rootView.findViewById(R.id.pri_sale_mt_targetVal);
        skuRatioText = (TextView) rootView.findViewById(R.id.sku_actualVal);
        skuRatioLayout= (LinearLayout) rootView.findViewById(R.id.skuLayout);
        priMTLayout = (RelativeLayout) rootView.findViewById(R.id.chart_1);

        // Must run after every findViewById above and after userPref is set, because it writes to
        // all of these labels and reads the category.
        setFinanceData();

        // The comparison ignores case; a category matching neither branch leaves layout visibility
        // as inflated, leaves cpUnits unchanged and, below, sends no request at all.
        if(userPref.getCategory().equalsIgnoreCase("pipes")){
                distLayout.setVisibility(View.GONE);
                painterText.setVisibility(View.GONE);
                skuRatioLayout.setVisibility(View.GONE);
                priMTLayout.setVisibility(View.GONE);
                cpUnits.setText("(INR Lakhs)");

        }else if(userPref.getCategory().equalsIgnoreCase("putty")){
                distLayout.setVisibility(View.VISIBLE);
                painterText.setVisibility(View.VISIBLE);
                skuRatioLayout.setVisibility(View.VISIBLE);
                priMTLayout.setVisibility(View.VISIBLE);
                cpUnits.setText("(MT)");
        }

        // With no connected network the custom status dialog is shown instead of the spinner and
        // no request is made.
        if (isNetworkAvailable()) {
            if(userPref.getCategory().equalsIgnoreCase("pipes")){
                volleyConn("https://dashboard.example/api/android/v/1.0/dashboards/finance");
            }else if(userPref.getCategory().equalsIgnoreCase("putty")){
                volleyConn("https://dashboard.example/api/android/v/1.0/dashboards/putty/finance");
            }
        } else {
            String msg =getResources().getString(R.string.no_network_connection);
            setStatusDialog(false, msg);
        }
        return rootView;
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    public void volleyConn(String url){
        // The parameter map is built once here, when the request is created; preference changes
        // made later do not affect this request. The "Finance" tag is passed with it to the
        // application's request queue.
        CustomRequest mCustomRequest = new CustomRequest(com.android.volley.Request.Method.GET, url, getParams(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(mCustomRequest, "Finance");
        financeRequest = mCustomRequest;
        if (dialog != null) {
            dialog.show();
        }
    }
    @Override
    public void onDestroyView() {
        if (financeRequest != null) financeRequest.cancel();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroyView();
    }
    /**
     * Session errors are ignored by this fragment.
     */
    @Override
    public void onSessionError(String tag) {
    }
    public Map<String, String> getParams(){
        Map<String, String> params = new HashMap<String, String>();
        // api_token, time_frame and category are always sent; every other filter is added only
        // when its stored value is non-empty.
        params.put("api_token",dataBase.getApiToken());
        params.put("time_frame",userPref.getTimeFrame());
        params.put("category",userPref.getCategory());
        if(!userPref.getStateId().isEmpty()) {
            params.put("state_id", userPref.getStateId());
            Log.e("state_id",String.valueOf(userPref.getStateId()));
        }
        if(!userPref.getCityId().isEmpty()){
            try {
                // City ids are stored as a JSON object holding the "cityIds_Val" array; "0" entries are skipped
                JSONObject obj = new JSONObject(userPref.getCityId());
                Log.e("FinanceJson_Test",obj.toString());
                JSONArray cityJsonArray = obj.optJSONArray("cityIds_Val");

                // For example, {"cityIds_Val":["0","12","7"]} adds city_id[1]=12 and city_id[2]=7;
                // the array index is kept, so skipped "0" entries leave gaps in the numbering.
                for (int i = 0; i < cityJsonArray.length(); i++) {
                    if(!cityJsonArray.optString(i).equals("0")){
                        params.put("city_id[" + i + "]",cityJsonArray.optString(i));
                    }
                }
            } catch (JSONException e) {
                // A malformed JSON string drops all city filters, but the request is still sent
                // with the other parameters.
                e.printStackTrace();
            }
            Log.e("city_id",String.valueOf(userPref.getCityId()));
        }


        // Users whose role is "associate" never send the hierarchy or date filters; every other
        // role sends each one that is set.
        if(dataBase.getEmpRole().equals("associate")) {
            //No need to send filters
        }else{
            if(!userPref.getAssociateId().isEmpty()) {
                params.put("associate_id", userPref.getAssociateId());
                Log.e("associate_id", String.valueOf(userPref.getAssociateId()));
            }
            if(!userPref.getAsmId().isEmpty()) {
                params.put("asm_id", userPref.getAsmId());
                Log.e("asm_id",String.valueOf(userPref.getAsmId()));
            }
            if(!userPref.getMdoId().isEmpty()) {
                params.put("mdo_id", userPref.getMdoId());
                Log.e("mdo_id",String.valueOf(userPref.getMdoId()));
            }
            if(!userPref.getRsmId().isEmpty()) {
                params.put("rsm_id", userPref.getRsmId());
                Log.e("rsm_id",String.valueOf(userPref.getRsmId()));
            }
            if(!userPref.getStateheadId().isEmpty()) {
                params.put("state_head_id", userPref.getStateheadId());
                Log.e("state_head_id",String.valueOf(userPref.getStateheadId()));
            }

            // Dates are sent exactly as stored; no format check is made here.
            if(!userPref.getFromDate().isEmpty()) {
                params.put("from_date", userPref.getFromDate());
                Log.e("from_date",String.valueOf(userPref.getFromDate()));
            }
            if(!userPref.getToDate().isEmpty()) {
                params.put("to_date", userPref.getToDate());
                Log.e("to_date",String.valueOf(userPref.getToDate()));
            }
        }
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // The spinner is dismissed first, whatever the error type, so the alert is not left
            // behind it.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                // Order matters here. In Volley, NoConnectionError is a subclass of NetworkError,
                // so the first branch leaves it out and a lost connection shows the
                // no_network_connection text.
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.auth_error));
                } else if (error instanceof NoConnectionError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
                } else if (error instanceof TimeoutError) {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.time_out_error));
                } else {
                    Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
                }
            } else {
                Utils.showAlertWithMessage(getActivity(), getResources().getString(R.string.no_network_connection));
            }
        }catch (Exception ex){

        }
    }
    @Override
    public void onResponse(Object response, PARSER_TYPE type) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Log.e("Finance_TAG", String.valueOf(response));
        // Only String replies are parsed; anything else is just logged, though the spinner was
        // already dismissed.
        if (response != null && response instanceof String)
        {
            try{
                JSONObject mainObj = new JSONObject((String) response);
                String status = mainObj.optString("status");
                // Any status other than "success", in any letter case, shows a generic alert and
                // leaves the labels as they were.
                if (status.equalsIgnoreCase("success")) {
                    // getJSONObject throws JSONException when a section is missing; the catch
                    // below then skips setFinanceData, so fields assigned before the failure
                    // change but the screen keeps its old text.
                    JSONObject dataObj = mainObj.getJSONObject("data");
                    JSONObject primaryObj = dataObj.getJSONObject("primary_sales");
                    if(userPref.getCategory().equalsIgnoreCase("pipes")){
                            // String.valueOf on opt gives the text "null" for a missing or
                            // JSON-null key, unlike the optDouble helper, which gives "0".
                            priActual = String.valueOf(primaryObj.opt("actual"));
                            priTarget = String.valueOf(primaryObj.opt("target"));
                    }else if(userPref.getCategory().equalsIgnoreCase("putty")){
                        // For putty, primary sales are split into "amount" for the money labels
                        // and "weight" for the MT labels.
                        JSONObject priObj = primaryObj.getJSONObject("amount");
                        priActual = String.valueOf(priObj.opt("actual"));
                        priTarget = String.valueOf(priObj.opt("target"));

                        JSONObject mtObj = primaryObj.getJSONObject("weight");
                        pmtActualVal = String.valueOf(mtObj.opt("actual"));
                        pmtTargetVal = String.valueOf(mtObj.opt("target"));
                    }


                    JSONObject secondaryObj = dataObj.getJSONObject("secondary_sales");
                    secTarget = String.valueOf(secondaryObj.opt("target"));
                    secActual =  String.valueOf(secondaryObj.opt("actual"));

                    JSONObject tertiaryObj = dataObj.getJSONObject("tertiary_sales");

                    // Goes through the helper, so a missing or null target shows "0"; a value of
                    // 12.5 shows "12.5".
                    terTarget = optDouble(tertiaryObj,"target");
                    if(userPref.getCategory().equalsIgnoreCase("pipes")){
                        terActual = String.valueOf(tertiaryObj.opt("actual"));
                    }else if(userPref.getCategory().equalsIgnoreCase("putty")){
                        // For putty the tertiary "actual" is an object; its "painter" value fills
                        // terActualVal and its "distributor" value fills the separate distributor
                        // label.
                        JSONObject tertObj = tertiaryObj.getJSONObject("actual");

                        terDistActual = String.valueOf(tertObj.opt("distributor"));
                        terActual = String.valueOf(tertObj.opt("painter"));
                    }

                    // Each sales value shows "0" when missing or null; otherwise it is shown as
                    // sent, with no rounding.
                    cpActual = optDouble(dataObj, "distributor_sales");
                    tpActual = optDouble(dataObj, "trade_sales");
                    b2bActual = optDouble(dataObj, "b2b_sales");

                    if(userPref.getCategory().equalsIgnoreCase("pipes")){
                        // isNull is true both for a missing key and for JSON null; a non-numeric
                        // value makes optDouble return NaN, which displays as "NaN".
                        if(!dataObj.isNull("pipes_fitting_ratio")){
                            FittingVal = dataObj.optDouble("pipes_fitting_ratio");

                        }else{
                            FittingVal = 0;
                        }
                    }else if(userPref.getCategory().equalsIgnoreCase("putty")){
                        JSONObject skuObj= dataObj.getJSONObject("sku_ratio");
                        // For example, {"one":3,"five":1,"twenty":null,"fourty":2} gives "3 : 1 :
                        // 0 : 2"; optInt also returns 0 for a value it cannot read as a number.
                        skuRatioVal = (optInt(skuObj,"one")+" : "+optInt(skuObj,"five")+" : "+optInt(skuObj,"twenty")+" : "+optInt(skuObj,"fourty"));
                    }

                    // Redraws every label from the freshly assigned fields.
                    setFinanceData();
                    }else{
                    Utils.showAlertWithMessage(getActivity(),"Error while Fetching Data from Server!");
                }
    }catch (JSONException e) {
        e.printStackTrace();
    }
        }
}
    /**
     * Sets every label no matter the category, so for pipes the putty-only labels keep showing
     * their "0" defaults; only terDistActualVal is skipped for categories other than putty.
     */
    public void setFinanceData(){
        fittingsVal.setText(String.valueOf(FittingVal));
        terTargetVal.setText(String.valueOf(terTarget));
        secTargetVal.setText(String.valueOf(secTarget));
        priTargetVal.setText(String.valueOf(priTarget));
        if(userPref.getCategory().equalsIgnoreCase("pipes")){
            terActualVal.setText(String.valueOf(terActual));
        }else if(userPref.getCategory().equalsIgnoreCase("putty")){
            terActualVal.setText(String.valueOf(terActual));
            terDistActualVal.setText(String.valueOf(terDistActual));
        }

        secActualVal.setText(String.valueOf(secActual));
        priActualVal.setText(String.valueOf(priActual));
        cpActualVal.setText(String.valueOf(cpActual));
        tpActualVal.setText(String.valueOf(tpActual));
        b2bActualVal.setText(String.valueOf(b2bActual));
        pmtActualText.setText(String.valueOf(pmtActualVal));
        pmtTargetText.setText(String.valueOf(pmtTargetVal));
        skuRatioText.setText(String.valueOf(skuRatioVal));
    }
    private String optString(JSONObject json, String key) {
        // Gives "0" for a missing or JSON-null key, otherwise the value's text.
        return json.isNull(key) ? "0" : json.optString(key);
    }

    private int optInt(JSONObject json, String key) {
        return json.isNull(key) ? 0 : json.optInt(key);
    }

    // Returns the raw value as text, or "0" when the key is missing or null
    private String optDouble(JSONObject json, String key) {
        // No number conversion takes place: an integer 5 gives "5", and a string "abc" gives
        // "abc".
        return String.valueOf(json.isNull(key) ? "0" : json.opt(key));
    }
    public void setStatusDialog(boolean success, String msg) {
        // This local dialog hides the progress-dialog field of the same name, so showing it leaves
        // the spinner untouched.
        final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);
        // Android requires this request before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView iconImgView = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView titleTxtView = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        // The flag only picks the icon; the message text is set the same way in both branches.
        if (success) {
            iconImgView.setImageResource(R.drawable.ic_success_icon);
            titleTxtView.setText(msg);
        } else {
            iconImgView.setImageResource(R.drawable.ic_nodata);
            titleTxtView.setText(msg);
        }
        // The OK button only dismisses this dialog; it does not retry the request.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
