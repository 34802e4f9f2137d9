/*
 * Shows the details of one painter, whose id arrives as the "id" intent extra. onCreate builds the
 * list view and, if a network is up, fetches the painter record with a GET request carrying the
 * API token read from DB. A progress dialog is shown until a callback arrives. A successful
 * response becomes nine title/value rows handed to VRDAdapter, and each empty-message case,
 * failure or error shows a status dialog whose OK button closes the activity. onDestroy cancels
 * the stored request and dismisses the progress dialog.
 */
package com.zennodor.hil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zennodor.hil.adapters.VRDAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.VRDModel;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.PARSER_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPaintersDetailsActivity extends AppCompatActivity implements
        Response.ErrorListener, VolleyHandler<Object> {

    /**
     * Rows for the adapter. A successful response only appends to this list and never clears it,
     * so a single response yields nine rows.
     */
    ArrayList<VRDModel> data = new ArrayList<>();
    private ProgressDialog dialog;
    private DB dataBase;
    private String painterID;
    VRDAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Kept in a field so onDestroy can cancel a request that is still in flight.
     */
    private CustomRequest customRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_painters_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.ViewPaintersDetails_toolbar);

        toolbar.setTitle("");
        toolbar.findViewById(R.id.ViewPaintersDetails_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        painterID = getIntent().getStringExtra("id");

        dataBase = new DB(this);
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        // Touches outside the dialog do not dismiss it, so it stays up until onResponse or
        // onErrorResponse closes it.
        dialog.setCanceledOnTouchOutside(false);


        mRecyclerView = (RecyclerView) findViewById(R.id.vp_dataList);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if(isNetworkAvailable()) {
            // The painter id is appended directly to the path. With no network, the status
            // dialog's OK closes the screen at once.
            volleyConn("https://api.example/api/android/v/1.0/painters/" + painterID);
        }else{
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void volleyConn(String url) {

        customRequest = new CustomRequest(Request.Method.GET, url
                , getParams_2(), this, this, PARSER_TYPE.DEFAULT);
        MyApplication.getInstance().addToRequestQueue(customRequest, "ViewDistDetails");

        if(dialog != null) {
            dialog.show();
        }
    }

    public Map<String, String> getParams_2(){

        Map<String, String> params = new HashMap<>();
        // The token is read from the local database on each call and sent under "api_token".
        params.put("api_token", dataBase.getApiToken());
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // NoConnectionError extends NetworkError in Volley, so it must be tested first to get its
        // own message. A null error matches none of the instanceof tests and ends in the
        // server-error branch.
        if (error instanceof NoConnectionError) {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        } else if (error instanceof TimeoutError) {
            setStatusDialog(false, getResources().getString(R.string.time_out_error));
        } else if (error instanceof NetworkError) {
            setStatusDialog(false, getResources().getString(R.string.network_error));
        } else {
            setStatusDialog(false, getResources().getString(R.string.server_error));
        }
    }

    @Override
    public void onResponse(Object response, PARSER_TYPE responseType) {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (response != null && response instanceof String) {
            try {
                // The whole raw response is written to the error log before parsing.
                Log.e("DistDetailTAG", String.valueOf(response));
                final JSONObject res_object = new JSONObject((String) response);
                String status = res_object.optString("status");
                if (status.equalsIgnoreCase("Success")) {
                    // getJSONObject throws when "data" is missing or not an object; the catch
                    // below turns that into the server-error dialog.
                    JSONObject data_object = res_object.getJSONObject("data");

                    VRDModel M1 = new VRDModel();
                    // Each row uses the local optString helper, so a missing field shows "N/A"
                    // instead of failing the whole response.
                    M1.title = "Name"; M1.value = optString(data_object, "name");

                    data.add(M1);

                    VRDModel M2 = new VRDModel();
                    M2.title = "Mobile"; M2.value = optString(data_object, "mobile");

                    data.add(M2);

                    VRDModel M3 = new VRDModel();
                    M3.title = "Class";  M3.value = optString(data_object, "category");
                    data.add(M3);

                    VRDModel M4 = new VRDModel();
                    M4.title ="Source"; M4.value = optString(data_object, "source");
                    data.add(M4);

                    VRDModel M5 = new VRDModel();
                    M5.title = "Last PWS Attended"; M5.value = optString(data_object, "last_pws_attended_retailer");
                    data.add(M5);

                    VRDModel M6 = new VRDModel();
                    M6.title = "Distributor Name"; M6.value = optString(data_object, "distributor_name");
                    data.add(M6);

                    VRDModel M7 = new VRDModel();
                    M7.title = "Distributor State"; M7.value = optString(data_object, "distributor_state");
                    data.add(M7);

                    VRDModel M8 = new VRDModel();
                    M8.title ="Distributor City"; M8.value = optString(data_object, "distributor_city");
                    data.add(M8);

                    VRDModel M9 = new VRDModel();
                    M9.title = "Employee Mapped To"; M9.value = optString(data_object, "employee_mapped_to");
                    data.add(M9);

                    // A new adapter is built over the filled list and attached, rather than
                    // notifying an existing one.
                    mAdapter = new VRDAdapter(ViewPaintersDetailsActivity.this, data);
                    mRecyclerView.setAdapter(mAdapter);

                } else if (status.equalsIgnoreCase("fail")) {
                    JSONObject obj = res_object.optJSONObject("error");
                    // Null checks on both error and messages let a fail response without them fall
                    // through to a dialog with a null title. As in the loop, the last string entry
                    // wins.
                    JSONArray arr = obj != null ? obj.optJSONArray("messages") : null;
                    String stringData = null;
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        Object json = arr.get(i);
                        if (json instanceof String) {
                            stringData = String.valueOf(json);
                        }
                    }
                    setStatusDialog(false, stringData);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                setStatusDialog(false, getResources().getString(R.string.server_error));
            }
        }
    }

    // "N/A" for missing or null values
    private String optString(JSONObject object, String key) {
        String val = "N/A";
        if(object.isNull(key)) {
            return val;
        }else{
            return object.optString(key);
        }
    }

    @Override
    public void onSessionError(String errorMsg) { }

    @Override
    protected void onDestroy() {
        if (customRequest != null) {
            customRequest.cancel();
        }
        // The progress dialog is always created in onCreate, so it can be dismissed here without a
        // null check. Cancelling first means Volley will not deliver a late callback to this
        // destroyed activity.
        dialog.dismiss();
        super.onDestroy();
    }


    public void setStatusDialog(boolean isSuccess, String title) {
        // This local dialog hides the ProgressDialog field of the same name inside this method.
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        ImageView successIcon = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView titleVal = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);
        if (isSuccess) {
            successIcon.setImageResource(R.drawable.ic_success_icon);
            titleVal.setText(title);
        } else {
            successIcon.setImageResource(R.drawable.ic_nodata);
            titleVal.setText(title);
        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closing the activity on OK means every status dialog here, including the
                // no-network one from onCreate, sends the user back to the previous screen.
                finish();
            }
        });
        dialog.show();
    }

}
