/*
 * Records a workshop held at one retailer on one date: who attended, what it cost, and a photo. On
 * start it asks the server for an existing record. If one comes back with an attendee list, the
 * screen shows it read-only with a view-image button. Otherwise the user enters expenses, adds
 * attendees through a dialog, picks a photo from the camera or gallery, and submits everything as
 * a multipart upload. The field _requestType must be set before each Volley send, because
 * onResponse uses it to decide how to read the reply. Attendees added on this screen are held in
 * the four newPlum* lists, and those lists are what both the edit request and the upload send.
 */
package com.zennodor.hil;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.zennodor.hil.adapters.RecWorkshopAdapter;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.models.RecWorkshopInfo;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.Networking;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.ToStringConverterFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is the Volley error listener and result handler for its own requests:
 * _sendFirstRequest and _sendEditRequest pass this twice to CustomRequest. Results come back
 * through onResponse and onErrorResponse. The create path bypasses Volley and uses a Retrofit
 * multipart call, which has its own callback inside uploadFileRetro.
 */
@SuppressWarnings("ALL")
public class RecordWorkshopActivity extends AppCompatActivity implements Response.ErrorListener, VolleyHandler<Object> {

    /**
     * Passed to FileProvider.getUriForFile when handing the temp.jpg target to the camera app.
     * FileProvider only resolves the file if this matches the authority the provider is registered
     * under.
     */
    private static final String AUTHORITY = "com.zennodor.hil";
    /**
     * Filled from the intent extras firm_name, firm_id and selected_date in onCreate. _idVal and
     * _dateVal are sent as retailer_id and workshop_date in every request this screen makes.
     */
    String _nameVal, _idVal, _dateVal;
    /**
     * Starts at "A", the first entry of the class spinner, and is overwritten whenever that
     * spinner reports a selection. It is copied into each attendee at the moment Save is tapped in
     * the add dialog.
     */
    String _classVal = "A";
    /**
     * Set only by the type spinner's selection listener, so it stays null until the spinner
     * reports a selection.
     */
    String _mTypeVal;
    /**
     * Reused in onActivityResult for three different things in turn: the images directory, then
     * the captured temp.jpg, then the file at _filePath.
     */
    File f;
    /**
     * _filePath is chosen when the upload button is tapped, and the compressed photo is written
     * there. _retId is the workshop id from the first response and is placed into the edit URL.
     */
    String _filePath, _retId;
    ImageView webImage;
    /**
     * Set from workshop_image in the first response only when that value is non-empty and not
     * "N/A". While it is empty, the view-image button shows a toast instead of opening the viewer.
     */
    String _imageURL;
    Bitmap _bitmap;
    /**
     * Opened and closed entirely inside save(). It is kept as a field, but no other method reads
     * it.
     */
    FileOutputStream _fileOutPath;

    private AppPreferences userPref;
    private ProgressDialog dialog;
    /**
     * Computed in the upload button's click handler just before selectImage runs. selectImage
     * reads it to choose between the external and internal MediaStore content URIs for the gallery
     * picker.
     */
    boolean isExtStoragePresent;
    Animation shake;
    LinearLayoutManager mLayoutManager;
    DB dataBase;

    Button viewImgBtn;

    RelativeLayout uploadLayout, viewLayout;

    RecyclerView mRecyclerView;
    RecWorkshopAdapter mAdapter;
    RecWorkshopAdapter.OnItemClickListener _removeListener;

    FloatingActionButton fabSaveBtn;

    ImageView addPlumbersBtn, warningImg;

    TextView nameVal, dateVal, totalPlumCount;

    /**
     * Replaced either by the absolute path of temp.jpg after a camera capture or by the gallery
     * cursor's DATA column. If neither lookup finds a path, the previous value is decoded again.
     */
    private String picturePath = "s";

    /**
     * Set to true only after a picked or captured photo has been written to _filePath without an
     * exception. In create mode, the save button refuses to upload until this is true.
     */
    boolean _imageUploaded = false;

    EditText expensesEdit;

    String _expenseVal;
    /**
     * The camera's EXTRA_OUTPUT target, files/images/temp.jpg. It is assigned in onCreate, so it
     * is ready before any capture intent is built.
     */
    private File output = null;

    /**
     * A full-size copy of the decoded bitmap. In the camera path, this copy is what ends up
     * compressed into _filePath.
     */
    Bitmap newBitmap;

    /**
     * Temporary lists filled row by row from the influencers array of the first response, then
     * appended in bulk to the matching _plum* lists.
     */
    public List<String> plumName = new ArrayList<>();
    public List<String> plumMobile = new ArrayList<>();
    public List<String> plumClass = new ArrayList<>();
    public List<String> plumType = new ArrayList<>();

    /**
     * Every attendee known to the screen: server rows are appended, and rows added here are
     * inserted at index 0. getData reads all four lists by the same index. _plumMobile is also the
     * duplicate check for the add dialog.
     */
    public ArrayList<String> _plumName = new ArrayList<>();
    public ArrayList<String> _plumMobile = new ArrayList<>();
    public ArrayList<String> _plumClass = new ArrayList<>();
    public ArrayList<String> _plumType = new ArrayList<>();

    /**
     * Only attendees added on this screen. Each add inserts at index 0 of all four lists together,
     * so index i describes one person in every list. getEditParams and uploadFileRetro read them
     * by that shared index.
     */
    public List<String> newPlumName = new ArrayList<>();
    public List<String> newPlumMobile = new ArrayList<>();
    public List<String> newPlumClass = new ArrayList<>();
    public List<String> newPlumType = new ArrayList<>();

    final ArrayList<RecWorkshopInfo> _newData = new ArrayList<>();

    /**
     * The list the RecyclerView adapter displays. Server rows are appended, and new rows go to the
     * front, so the newest addition is shown first.
     */
    ArrayList<RecWorkshopInfo> _results = new ArrayList<>();


    int idSize = 0;
    /**
     * Becomes true once an attendee is added. In existing-record mode, the save button sends the
     * edit request only when this is set.
     */
    boolean isEdited = false;

    /**
     * Set by the first response: true when the reply carries an influencers array, even an empty
     * one. It decides whether the save button edits or creates.
     */
    boolean doesExists;
    /**
     * One of "_first", "_edit" or "_create". It is written just before a request is sent and read
     * by onResponse to choose the parsing branch.
     */
    String _requestType;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the custom fonts it manages apply to the
        // views of this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @SuppressWarnings("ALL")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_workshop);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title is blanked and the layout's own back button finishes the activity. The
        // navigation icon is cleared below so that only the custom button appears.
        toolbar.setTitle("");

        toolbar.findViewById(R.id.recWorkshop_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // When an extra is missing, getStringExtra returns null, and that null flows into the text
        // views and request parameters.
        _nameVal = getIntent().getStringExtra("firm_name");
        _idVal = getIntent().getStringExtra("firm_id");
        _dateVal = getIntent().getStringExtra("selected_date");

        // A single spinner dialog is shared by the first request, the edit request and the upload
        // task. It is dismissed in onResponse, onErrorResponse and both Retrofit callbacks.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        // DB supplies the API token and the employee role, which selects the endpoint.
        // AppPreferences supplies the category, which drives the labels and is sent with every
        // request.
        dataBase = new DB(this);
        userPref = new AppPreferences(this);

        fabSaveBtn = findViewById(R.id.recWorkshop_saveBtn);
        totalPlumCount = findViewById(R.id.recWorkshop_totalPlumCount);
        nameVal = findViewById(R.id.recWorkshop_nameVal);
        nameVal.setText(_nameVal);

        dateVal = findViewById(R.id.recWorkshop_monthVal);
        dateVal.setText(_dateVal);

        uploadLayout = findViewById(R.id.recWorkshop_uploadImageLayout);
        viewLayout = findViewById(R.id.recWorkshop_viewImageLayout);

        warningImg = findViewById(R.id.recWorkshop_warningImg);

        expensesEdit = findViewById(R.id.recWorkshop_plumWorkshopExpenses);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        webImage = findViewById(R.id.recWorkshop_wsImage);
        viewImgBtn = findViewById(R.id.recWorkshop_viewImageBtn);

        final TextView totalText = findViewById(R.id.recWorkshop_totalPlumText);
        final TextView plumTitle = findViewById(R.id.recWorkshop_plumTitle);

        addPlumbersBtn = findViewById(R.id.recWorkshop_addPlumbersBtn);

        // "pipes" and "putty" each get their own labels. Any other category leaves whatever text
        // the layout defines.
        if (userPref.getCategory().equalsIgnoreCase("pipes")) {
            totalText.setText("Total Plumbers Attended");
            plumTitle.setText("Plumber Name");

        } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
            totalText.setText("Total Painters Attended");
            plumTitle.setText("Painters Name");
        }

        mRecyclerView = findViewById(R.id.recWorkshop_plumbersList);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // getData reads the _plum* lists, which are still empty at this point, so the list starts
        // empty until the first response or an add fills _results.
        mAdapter = new RecWorkshopAdapter(this, getData());
        mRecyclerView.setAdapter(mAdapter);

        // Any temp.jpg left over from an earlier capture is deleted so it cannot be mistaken for a
        // new photo. When it is absent, the images directory is created instead so the camera has
        // somewhere to write.
        File imagePath = new File(getFilesDir(), "images");
        output = new File(imagePath, "temp.jpg");

        if (output.exists()) {
            output.delete();
        } else {
            output.getParentFile().mkdirs();
        }

        // _imageURL is only set by the first response, so before that response (or when it carries
        // no image) this shows "No Image Found!".
        viewImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RecordWorkshopActivity.this, PWSImageActivity.class);

                if (!TextUtils.isEmpty(_imageURL)) {

                    intent.putExtra("_imageUrl", _imageURL);
                    startActivity(intent);

                } else {
                    Toast.makeText(RecordWorkshopActivity.this, "No Image Found!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens a dialog to add one attendee, with name, mobile, class (A, B or C) and type.
        addPlumbersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This local dialog shadows the progress-dialog field inside this listener, so
                // dismiss() below closes only the add dialog.
                final Dialog dialog = new Dialog(RecordWorkshopActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_new_recworkshop);

                final List<String> _mData = new ArrayList<>();
                _mData.add("A");
                _mData.add("B");
                _mData.add("C");

                // The type choices depend on the category. For "pipes" they are [Plumber, Shop
                // Boy], for "putty" they are [Painter, Shop Boy], and for any other category only
                // Shop Boy.
                final List<String> mType = new ArrayList<>();

                if (userPref.getCategory().equalsIgnoreCase("pipes")) {
                    mType.add("Plumber");
                }

                if (userPref.getCategory().equalsIgnoreCase("putty")) {
                    mType.add("Painter");
                }

                mType.add("Shop Boy");

                TextView dialogTitle = dialog.findViewById(R.id.RWDialog_title);
                if (userPref.getCategory().equalsIgnoreCase("pipes")) {
                    dialogTitle.setText("Add New Plumbers");
                } else if (userPref.getCategory().equalsIgnoreCase("putty")) {
                    dialogTitle.setText("Add New Painters");
                }

                // This local EditText shadows the plumName list field for the rest of the
                // listener.
                final EditText plumName = dialog.findViewById(R.id.RWDialog_plumName);

                final EditText mobileNum = dialog.findViewById(R.id.RWDialog_mobileNum);

                final Spinner spinner = dialog.findViewById(R.id.RWDialog_plumClass);
                final Spinner spinner1 = dialog.findViewById(R.id.RWDialog_type);

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(RecordWorkshopActivity.this, R.layout.spinner_item, R.id.spinner_title, _mData);
                arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                spinner.setAdapter(arrayAdapter);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        String _spinVal = _mData.get(i);
                        _classVal = _spinVal;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                final ArrayAdapter<String> _arrayAdapter = new ArrayAdapter<String>(RecordWorkshopActivity.this, R.layout.spinner_item, R.id.spinner_title, mType);
                _arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                spinner1.setAdapter(_arrayAdapter);

                spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                        String _spinVal1 = mType.get(i);
                        _mTypeVal = _spinVal1;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                // Selecting index 0 lets the listener above record the first type in _mTypeVal
                // when the spinner reports the selection.
                spinner1.setSelection(0);

                final Button saveBtn = dialog.findViewById(R.id.RWDialog_saveBtn);

                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("ALL")
                    @Override
                    public void onClick(View view) {

                        // Validation runs in this order: empty mobile, then a length other than
                        // 10, then an empty name, then a duplicate number. For example, "98765"
                        // has length 5 and gets "Please enter a Valid Mobile Number" before the
                        // name is looked at.
                        String _plumberName = plumName.getText().toString();
                        String _mobileNum = mobileNum.getText().toString();

                        if (_mobileNum.isEmpty()) {

                            mobileNum.setError("Please enter Mobile Number");
                            mobileNum.requestFocus();

                        } else {

                            if (_mobileNum.length() != 10) {
                                mobileNum.setError("Please enter a Valid Mobile Number");
                                mobileNum.requestFocus();

                            } else {

                                if (!_plumberName.isEmpty()) {

                                    if (_mobileNum.isEmpty() && _mobileNum.length() < 10) {

                                        mobileNum.setError("Please enter a Valid Mobile Number");
                                        mobileNum.requestFocus();

                                    } else {

                                        // _plumMobile holds both server and newly added numbers,
                                        // so a number already on the record is rejected too.
                                        if (!_plumMobile.contains(_mobileNum)) {

                                            RecWorkshopInfo recInfo;
                                            recInfo = new RecWorkshopInfo();

                                            // The name is normalised by toCamelCase before being
                                            // stored, for example "ravi KUMAR" becomes "Ravi
                                            // Kumar".
                                            recInfo.rName = toCamelCase(_plumberName);
                                            // Inserting at index 0 in every list at once keeps the
                                            // four newPlum* lists aligned with each other and with
                                            // the front of _results.
                                            _plumName.add(0, toCamelCase(_plumberName));
                                            newPlumName.add(0, toCamelCase(_plumberName));

                                            recInfo.rMobileNum = _mobileNum;
                                            _plumMobile.add(0, _mobileNum);
                                            newPlumMobile.add(0, _mobileNum);

                                            recInfo.rClass = _classVal;
                                            _plumClass.add(0, _classVal);
                                            newPlumClass.add(0, _classVal);

                                            recInfo.rType = _mTypeVal;
                                            _plumType.add(0, _mTypeVal);
                                            newPlumType.add(0, _mTypeVal);

                                            recInfo.isVisible = true;

                                            // The new row goes to the top of the displayed list,
                                            // matching index 0 of the newPlum* lists.
                                            _results.add(0, recInfo);
                                            _newData.add(recInfo);

                                            totalPlumCount.setText(String.valueOf(_results.size()));

                                            mRecyclerView.setVisibility(View.VISIBLE);
                                            // A fresh adapter is built on every add, so the remove
                                            // listener is attached again. It is also kept in
                                            // _removeListener so that onResume can reattach it to
                                            // the adapter it rebuilds.
                                            mAdapter = new RecWorkshopAdapter(RecordWorkshopActivity.this, _results);
                                            mRecyclerView.setAdapter(mAdapter);

                                            mAdapter.SetOnItemClickListener(_removeListener = new RecWorkshopAdapter.OnItemClickListener() {
                                                @Override
                                                public void OnItemClick(View view, int position) {

                                                    // The adapter position is used directly as the index
                                                    // into newPlum* and _plumMobile. These line up with
                                                    // _results as long as every row in _results was
                                                    // added here at index 0.
                                                    _results.remove(position);
                                                    newPlumName.remove(position);
                                                    newPlumMobile.remove(position);
                                                    newPlumClass.remove(position);
                                                    newPlumType.remove(position);
                                                    _plumMobile.remove(position);

                                                    mAdapter.notifyDataSetChanged();
                                                    Log.e("RemoveBtn", "Done");
                                                    totalPlumCount.setText(String.valueOf(_results.size()));

                                                    // With no rows left, the save button is hidden so an
                                                    // empty list cannot be submitted.
                                                    if (_results.size() == 0) {

                                                        fabSaveBtn.setVisibility(View.INVISIBLE);
                                                        mRecyclerView.setVisibility(View.GONE);

                                                    } else {
                                                        mRecyclerView.setVisibility(View.VISIBLE);
                                                        fabSaveBtn.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });

                                            // Marks the record as changed, which the edit path of
                                            // the save button requires before it sends anything.
                                            isEdited = true;
                                            mRecyclerView.setVisibility(View.VISIBLE);
                                            fabSaveBtn.setVisibility(View.VISIBLE);

                                            dialog.dismiss();

                                        } else {
                                            mobileNum.setError("Number Already Exists!");
                                            mobileNum.requestFocus();
                                        }
                                    }

                                } else {

                                    plumName.setError("Please enter Plumber Name");
                                    plumName.requestFocus();
                                }
                            }
                        }
                    }
                });

                dialog.show();
            }
        });

        // _filePath is fixed before the picker opens because onActivityResult and save() write the
        // compressed photo to it. It is the external storage root when that storage is mounted,
        // and the cache directory otherwise.
        findViewById(R.id.recWorkshop_uploadImageBtn).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ALL")
            @Override
            public void onClick(View view) {

                isExtStoragePresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                if (isExtStoragePresent) {
                    _filePath = Environment.getExternalStorageDirectory() + "/tempPic.jpg";

                } else {
                    _filePath = getCacheDir() + "/tempPic.jpg";
                }

                selectImage();
            }
        });

        // _requestType is set before sending because onResponse dispatches on it. Without a
        // network, a status dialog appears whose OK button closes the screen.
        if (isNetworkAvailable()) {
            _requestType = "_first";
            _sendFirstRequest("https://api.server.example/api/android/v/1.0/workshops/show/");

        } else {
            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
        }

        // The save button behaves in one of two modes depending on doesExists from the first
        // response: editing an existing record or creating a new one.
        fabSaveBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ALL")
            @Override
            public void onClick(View view) {

                // Existing record: the expense field is shown but locked. An edit is sent only if
                // attendees were added. The "mdo" role uses its own URL prefix, and both URLs
                // embed _retId. Without edits, the tap changes only the field's visibility.
                if (doesExists) {

                    expensesEdit.setVisibility(View.VISIBLE);
                    expensesEdit.setEnabled(false);

                    if (isEdited) {

                        if (isNetworkAvailable()) {
                            _requestType = "_edit";

                            if (dataBase.getEmpRole().equalsIgnoreCase("mdo")) {
                                _sendEditRequest("https://api.server.example/api/android/v/1.0/mdo/workshops/" + _retId + "/update");
                            } else {
                                _sendEditRequest("https://api.server.example/api/android/v/1.0/workshops/" + _retId + "/update");
                            }

                            idSize++;
                        } else {
                            setStatusDialog(false, getResources().getString(R.string.no_network_connection));
                        }
                    }

                } else {

                    // Create mode requires an expense value first and an uploaded photo second. A
                    // missing photo shows the warning icon with the shake animation instead of
                    // sending anything.
                    if (!expensesEdit.getText().toString().isEmpty()) {

                        _expenseVal = expensesEdit.getText().toString();
                        Log.e("ImageUploaded!", String.valueOf(_imageUploaded));

                        if (_imageUploaded) {

                            // The upload runs only when both network checks pass. If the first
                            // check fails, a log entry is written and nothing is sent.
                            if (isNetworkAvailable()) {
                                _requestType = "_create";
                                idSize++;

                                Log.e("CreateTAG", "Store");
                                warningImg.setVisibility(View.GONE);

                                if (Networking.isNetworkAvailable(RecordWorkshopActivity.this)) {
                                    // UploadImageTask shows the progress dialog and calls
                                    // uploadFileRetro off the main thread. The actual HTTP call is
                                    // then queued by Retrofit.
                                    new UploadImageTask().execute();
                                }

                            } else {

                                Log.e("ImageVal", "Please Upload Image!");
                            }

                        } else {
                            warningImg.setVisibility(View.VISIBLE);
                            warningImg.setAnimation(shake);
                        }

                    } else {

                        expensesEdit.setError("Please enter Expenses!");
                        expensesEdit.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * The request carries this activity as both its response and error handler, so its result
     * arrives in onResponse or onErrorResponse. The progress dialog is shown after the request is
     * queued.
     */
    public void _sendFirstRequest(String url) {

        CustomRequest customRequest = new CustomRequest(Request.Method.GET, url,
                getFirstParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(customRequest, "RecordWorkshopFirst");

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * On the first call _expenseVal is still null, so the expense parameter falls back to the
     * current text of the expense field.
     */
    public Map<String, String> getFirstParams() {

        Map<String, String> param = new HashMap<>();

        param.put("api_token", dataBase.getApiToken());
        param.put("retailer_id", _idVal);
        param.put("workshop_date", _dateVal);
        param.put("category",userPref.getCategory());

        try {

            if (_expenseVal != null && !_expenseVal.isEmpty()) {
                param.put("expense", _expenseVal);

            } else {
                param.put("expense", expensesEdit.getText().toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * The request goes out as a Volley GET. The "_method" entry from getEditParams carries PATCH
     * as a parameter.
     */
    public void _sendEditRequest(String editUrl) {

        CustomRequest customRequest = new CustomRequest(Request.Method.GET, editUrl,
                getEditParams(), this, this, PARSER_TYPE.DEFAULT);

        MyApplication.getInstance().addToRequestQueue(customRequest, "Update_Workshop");

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Only attendees added on this screen are sent, under indexed keys. With one new attendee,
     * this produces influencers[0][name], influencers[0][mobile], influencers[0][class] and
     * influencers[0][type].
     */
    public Map<String, String> getEditParams() {

        Map<String, String> param = new HashMap<>();

        param.put("_method", "PATCH");
        param.put("api_token", dataBase.getApiToken());
        param.put("retailer_id", _idVal);
        param.put("workshop_date", _dateVal);
        param.put("category",userPref.getCategory());
        Log.e("Date", _dateVal);

        try {
            if (!_expenseVal.equals("") || _expenseVal != null) {
                param.put("expense", _expenseVal);
            }

            if (!newPlumName.isEmpty()) {

                for (int i = 0; i < newPlumName.size(); i++) {

                    param.put("influencers[" + i + "][name]", newPlumName.get(i));
                    Log.e("Name", newPlumName.get(i));
                    param.put("influencers[" + i + "][mobile]", newPlumMobile.get(i));
                    param.put("influencers[" + i + "][class]", newPlumClass.get(i));
                    param.put("influencers[" + i + "][type]", newPlumType.get(i));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * The camera option asks for CAMERA first and READ_EXTERNAL_STORAGE second, one request per
     * tap, both with code 9. The gallery option asks for read access with code 10. The answers
     * arrive in onRequestPermissionsResult, which launches the matching picker.
     */
    @SuppressWarnings("ALL")
    private void selectImage() {
        final CharSequence[] options = {"Take Picture", "Choose from Gallery", getResources().getString(android.R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setCancelable(true);

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if (options[i].equals("Take Picture")) {

                    if (ContextCompat.checkSelfPermission(RecordWorkshopActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(RecordWorkshopActivity.this, new String[]{Manifest.permission.CAMERA},
                                9);
                    } else if (ContextCompat.checkSelfPermission(RecordWorkshopActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(RecordWorkshopActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                9);

                    } else {

                        // The camera app cannot write to app-private files directly, so it gets a
                        // content URI from FileProvider plus a write grant, with the URI also
                        // placed in ClipData so the grant reaches it. Request code 101 routes the
                        // result to the camera branch.
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(), AUTHORITY, output);

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        intent.setClipData(ClipData.newUri(getContentResolver(), "temp", uri));
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Log.e("REC_IMAGE", "StartActivity");
                        startActivityForResult(intent, 101);

                    }

                } else if (options[i].equals("Choose from Gallery")) {

                    if (ContextCompat.checkSelfPermission(RecordWorkshopActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(RecordWorkshopActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                10);

                    } else {
                        // The gallery picker queries the external or internal image store
                        // according to isExtStoragePresent, and uses request code 2.
                        if (isExtStoragePresent) {
                            Log.e("ExtStorage", "True");
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(pickIntent, 2);
                        } else {
                            Log.e("IntStorage", "True");
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                            startActivityForResult(pickIntent, 2);
                        }
                    }

                } else {
                    dialogInterface.dismiss();
                }
            }
        });
        builder.show();

    }

    /**
     * Only RESULT_OK is handled. Code 101 is the camera capture into temp.jpg, and code 2 is a
     * gallery pick returned as a content URI.
     */
    @SuppressWarnings("ALL")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("REC_OnResult_Result", String.valueOf(resultCode) + " " + String.valueOf(requestCode));

        if (resultCode == RESULT_OK) {

            if (requestCode == 101) {

                Log.e("REC_OnResult", "Before File");

                try {

                    // temp.jpg is located by scanning the images directory. If it is not there,
                    // picturePath keeps its earlier value and f still points at the directory.
                    f = new File(getFilesDir(), "images");

                    for (File temp : f.listFiles()) {

                        if (temp.getName().equals("temp.jpg")) {
                            f = temp;
                            picturePath = f.getAbsolutePath();
                            Log.e("PICTURE_PATH", picturePath);
                            break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {

                    // An inSampleSize of 2 halves each side, and RGB_565 uses 2 bytes per pixel. A
                    // 4000x3000 photo therefore decodes to 2000x1500, about 6,000,000 bytes.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    options.inSampleSize=2;
                    Log.e("Decode_FILE", picturePath);

                    _bitmap = BitmapFactory.decodeFile(picturePath, options);
                    newBitmap = Bitmap.createBitmap(_bitmap, 0, 0, _bitmap.getWidth(), _bitmap.getHeight(), null, true);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The quality-50 JPEG is first written to _filePath through save() and
                    // temp.jpg is deleted. The file at _filePath is then overwritten with
                    // newBitmap compressed again at quality 50.
                    _bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                    long imageSize = byteArrayOutputStream.toByteArray().length;
                    Log.e("ImageSize", String.valueOf(imageSize));

                    save(byteArrayOutputStream);
                    f.delete();

                    f = new File(_filePath);
                    f.createNewFile();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    newBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);  //decrease image size
                    byte[] bitMapData = bos.toByteArray();

                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(bitMapData);
                    fos.flush();
                    fos.close();

                    // Reached only when every step above succeeded. Any exception leaves
                    // _imageUploaded unchanged, so the save button will still demand a photo.
                    _imageUploaded = true;
                    Toast.makeText(this, "Image Uploaded Successfully!", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 2) {

                // The picked URI is turned into a file path through the MediaStore DATA column. An
                // empty or null cursor leaves picturePath as it was.
                Uri selectedImageUri = null;
                try {
                    selectedImageUri = data.getData();
                    Log.e("URI", String.valueOf(selectedImageUri));

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor1 = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                    try {
                        if (cursor1 != null && cursor1.getCount() > 0) {

                            cursor1.moveToFirst();
                            int columnIndex1 = cursor1.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor1.getString(columnIndex1);

                        } else {

                            Log.e("Image Upload", "");
                        }
                    } finally {
                        if (cursor1 != null) {
                            cursor1.close();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDither = true;
                    options.inSampleSize=2;

                    Bitmap selBitmap = BitmapFactory.decodeFile(picturePath,options);
                    Log.e("SelPicturePath", String.valueOf(picturePath));

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    selBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);

                    newBitmap = Bitmap.createBitmap(selBitmap, 0, 0, selBitmap.getWidth(), selBitmap.getHeight(), null, true);

                    ByteArrayOutputStream byteArrayOutputStream1 = new ByteArrayOutputStream();
                    selBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream1);
                    long imageSize1 = byteArrayOutputStream1.toByteArray().length;

                    Log.e("SelImageSize", String.valueOf(imageSize1));

                    // The quality-50 JPEG of the picked image is written to _filePath, which is
                    // the file uploadFileRetro later sends.
                    save(byteArrayOutputStream1);

                    File file = new File(selectedImageUri.getPath());
                    if (!"file".equals(selectedImageUri.getScheme())) {
                        file.delete();
                    }

                    // createNewFile returns false for an existing file and leaves its contents
                    // alone, so the bytes written by save() above stay in place.
                    File file2 = new File(_filePath);
                    Log.e("SelPicturePath", String.valueOf(_filePath));

                    file2.createNewFile();

                    _imageUploaded = true;
                    Toast.makeText(this, "Image Added Successfully!", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Code 10 answers the gallery read request and opens a generic image picker. Code 9 answers
     * either camera-path request and opens the capture intent directly. Both reuse the result
     * codes that onActivityResult expects, 2 and 101.
     */
    @SuppressWarnings("ALL")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 10:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK);
                    i.setType("image/*");

                    startActivityForResult(i, 2);

                } else {
                    Log.e("RecWorkshop_Permission", "(10)Permission Denied");
                }
                break;

            case 9:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), AUTHORITY, output);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.setClipData(ClipData.newUri(getContentResolver(), "hil_photo", uri));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    startActivityForResult(intent, 101);

                } else {
                    Log.e("RecWorkshop_Permission", "(9)Permission Denied");
                }
                break;
        }
    }

    /**
     * Reports true only when there is an active network that is currently connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The adapter is rebuilt over _results on every resume. The remove listener is reattached only
     * if an attendee has been added, because it is null until then.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mAdapter = new RecWorkshopAdapter(this, _results);
        mRecyclerView.setAdapter(mAdapter);
        if (_removeListener != null) {
            mAdapter.SetOnItemClickListener(_removeListener);
        }
    }

    /**
     * Pairs the four _plum* lists by index, so all four must have at least as many entries as
     * _plumName. In onCreate they are all empty, so an empty list comes back.
     */
    public ArrayList<RecWorkshopInfo> getData() {

        ArrayList<RecWorkshopInfo> results = new ArrayList<>();

        for (int i = 0; i < _plumName.size(); i++) {

            RecWorkshopInfo recInfo = new RecWorkshopInfo();
            recInfo.rName = _plumName.get(i);
            recInfo.rMobileNum = _plumMobile.get(i);
            recInfo.rClass = _plumClass.get(i);
            recInfo.rType = _plumType.get(i);

            results.add(recInfo);
        }

        return results;
    }

    /**
     * Network, server and auth errors are only logged, so the user sees no dialog. Timeouts and
     * any other error show a status dialog that ends the screen. Because NoConnectionError is a
     * subclass of NetworkError, it falls through to the final branch and shows the no-connection
     * message.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        try {

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (error != null) {

                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("RecordWorkshopActivity", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("RecordWorkshopActivity", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("RecordWorkshopActivity", getResources().getString(R.string.auth_error));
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
     * The raw response is parsed as a String of JSON. Only "success" and "fail" statuses act. Any
     * other status, or a JSON parse error, leaves the screen as it is after the progress dialog
     * closes.
     */
    @Override
    public void onResponse(Object response, PARSER_TYPE type) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        Log.e("RecWorkshop_TAG", String.valueOf(response));

        if (response != null) {
            try {

                JSONObject _jsonObj = new JSONObject((String) response);
                String status = _jsonObj.optString("status");

                if (status.equalsIgnoreCase("success")) {

                    switch (_requestType) {

                        case "_first":

                            // For "_first", the data object supplies the workshop id used in the
                            // edit URL, the image URL, the expense, and the attendee list.
                            JSONObject _jsonObj1 = _jsonObj.getJSONObject("data");

                            String _id = _jsonObj1.getString("id");

                            if (!_id.equals("")) {
                                _retId = _id;
                            }

                            // A missing or null workshop_image arrives as "N/A", which is not
                            // stored.
                            String _imgUrl = optString(_jsonObj1, "workshop_image");
                            if (!TextUtils.isEmpty(_imgUrl) && !_imgUrl.equals("N/A")) {
                                _imageURL = _imgUrl;
                            }

                            String _expValue = optString(_jsonObj1, "expense");
                            expensesEdit.setText(_expValue);
                            _expenseVal = _expValue;

                            // Whether this array exists decides the mode. An array, even an empty
                            // one, switches to existing-record mode, and a missing or null array
                            // switches to create mode.
                            JSONArray _jsonInfluencers = _jsonObj1.optJSONArray("influencers");

                            if (_jsonInfluencers != null) {

                                for (int i = 0; i < _jsonInfluencers.length(); i++) {

                                    JSONObject _jsonObj2 = _jsonInfluencers.getJSONObject(i);

                                    Log.e("Plumbers", _jsonObj2.toString());
                                    RecWorkshopInfo recInfo = new RecWorkshopInfo();

                                    String _plumName = optString(_jsonObj2, "name");
                                    plumName.add(_plumName);
                                    recInfo.rName = _plumName;

                                    String _plumMobNum = optString(_jsonObj2, "mobile");
                                    plumMobile.add(_plumMobNum);
                                    recInfo.rMobileNum = _plumMobNum;

                                    String _plumType = optString(_jsonObj2, "class");
                                    plumClass.add(_plumType);
                                    recInfo.rClass = _plumType;

                                    String _repType = optString(_jsonObj2, "type");
                                    plumType.add(_repType);
                                    recInfo.rType = _repType;

                                    _results.add(recInfo);
                                }

                                // The server rows are copied into the _plum* lists so that the
                                // duplicate-number check and getData both see them.
                                _plumName.addAll(plumName);
                                _plumMobile.addAll(plumMobile);
                                _plumClass.addAll(plumClass);
                                _plumType.addAll(plumType);

                                doesExists = true;

                                mRecyclerView.setVisibility(View.VISIBLE);
                                mAdapter = new RecWorkshopAdapter(this, _results);
                                mRecyclerView.setAdapter(mAdapter);

                                totalPlumCount.setText(String.valueOf(_results.size()));

                                // Existing-record mode: the expense field and add button are
                                // hidden, and the upload area is replaced by the view-image area.
                                expensesEdit.setVisibility(View.GONE);
                                expensesEdit.setText(_expenseVal);
                                expensesEdit.setEnabled(false);
                                addPlumbersBtn.setVisibility(View.GONE);

                                uploadLayout.setVisibility(View.GONE);
                                viewLayout.setVisibility(View.VISIBLE);

                            } else {

                                // Create mode: the list is hidden and the expense field, save
                                // button and add button are enabled for a new entry.
                                doesExists = false;

                                mRecyclerView.setVisibility(View.INVISIBLE);
                                expensesEdit.setVisibility(View.VISIBLE);
                                expensesEdit.setText("");
                                expensesEdit.setEnabled(true);
                                fabSaveBtn.setVisibility(View.VISIBLE);
                                addPlumbersBtn.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Both success branches show a status dialog whose OK button closes the
                        // activity.
                        case "_create":
                            setStatusDialog(true, "PWS Saved!");
                            break;

                        case "_edit":
                            setStatusDialog(true, "PWS Saved!");
                            break;
                    }
                } else if (status.equalsIgnoreCase("fail")) {

                    // The last string in error.messages becomes the message. For ["a", "b"] that
                    // is "b", and with no strings it stays null.
                    JSONObject _jsonObj2 = _jsonObj.optJSONObject("error");
                    JSONArray _jsonObj3 = _jsonObj2 != null ? _jsonObj2.optJSONArray("messages") : null;

                    String failMessage = null;

                    for (int j = 0; _jsonObj3 != null && j < _jsonObj3.length(); j++) {

                        Object o = _jsonObj3.get(j);

                        if (o instanceof String) {
                            failMessage = String.valueOf(o);
                        }
                    }

                    setStatusDialog(false, failMessage);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onSessionError(String message) {

    }

    /**
     * Every status dialog, success or failure, finishes the activity when OK is tapped. The local
     * dialog shadows the progress-dialog field.
     */
    public void setStatusDialog(final boolean isSuccess, String successMsg) {

        final Dialog dialog;
        ImageView successIcon;
        Button okBtn;
        TextView _titleVal;

        dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        successIcon = dialog.findViewById(R.id.dialog_successIcon);
        _titleVal = dialog.findViewById(R.id.dialog_titleVal);

        okBtn = dialog.findViewById(R.id.dialog_okBtn);

        if (isSuccess) {

            successIcon.setImageResource(R.drawable.ic_success_icon);
            _titleVal.setText(successMsg);

        } else {
            successIcon.setImageResource(R.drawable.ic_nodata);
            _titleVal.setText(successMsg);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                finish();
            }
        });
        dialog.show();
    }

    /**
     * Runs inside UploadImageTask. It does nothing unless _filePath names an existing file.
     * ToStringConverterFactory lets the call return the raw body as a String. The "associate" role
     * uses MdoWebAPIService and any other role uses WebAPIService.
     */
    private void uploadFileRetro() {

        Log.e("UploadFileRetro", "Done");

        if (_filePath != null && !_filePath.isEmpty()) {

            Log.e("picturePath", "Done");

            final File file = new File(_filePath);

            if (file.exists()) {

                Retrofit retrofit = new Retrofit.Builder()
                        .addConverterFactory(new ToStringConverterFactory())
                        .baseUrl("https://api.server.example/api/android/v/1.0/")
                        .build();

                Log.e("file", "Done");

                WebAPIService service = null;
                MdoWebAPIService serviceMdo = null;

                if (dataBase.getEmpRole().equalsIgnoreCase("associate")) {
                    serviceMdo = retrofit.create(MdoWebAPIService.class);
                } else {
                    service = retrofit.create(WebAPIService.class);
                }

                // The photo goes out as the part named workshop_image, with the file's own name.
                // The other fields are sent as separate text parts.
                RequestBody attachment = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("workshop_image", file.getName(), attachment);

                RequestBody _requestRetailerId = RequestBody.create(MediaType.parse("application/json"), _idVal);
                RequestBody _requestApiToken = RequestBody.create(MediaType.parse("application/json"), dataBase.getApiToken());
                RequestBody _requestWsDate = RequestBody.create(MediaType.parse("application/json"), _dateVal);
                RequestBody _requestCategory = RequestBody.create(MediaType.parse("application/json"), userPref.getCategory());
                RequestBody _requestExpense = RequestBody.create(MediaType.parse("application/json"), _expenseVal == null ? "1234" : _expenseVal);

                // The arrays are sized from the newPlum* lists, which grow and shrink together, so
                // index i fills one attendee's four parts.
                RequestBody[] _requestPlumName = new RequestBody[newPlumName.size()];
                RequestBody[] _requestPlumMobNum = new RequestBody[newPlumName.size()];
                RequestBody[] _requestPlumClass = new RequestBody[newPlumName.size()];
                RequestBody[] _requestPlumRepType = new RequestBody[newPlumType.size()];

                Log.e("PlumberMobileSize", String.valueOf(_requestPlumMobNum.length));

                if (!newPlumName.isEmpty()) {

                    for (int i = 0; i < newPlumName.size(); i++) {
                        _requestPlumName[i] = RequestBody.create(MediaType.parse("application/json"), newPlumName.get(i));
                        _requestPlumMobNum[i] = RequestBody.create(MediaType.parse("application/json"), newPlumMobile.get(i));
                        _requestPlumClass[i] = RequestBody.create(MediaType.parse("application/json"), newPlumClass.get(i));
                        _requestPlumRepType[i] = RequestBody.create(MediaType.parse("application/json"), newPlumType.get(i));
                    }
                    Log.e("Assign", "Done");
                }

                Log.e("HasMapMain", "Done");

                // The map keys become the part names. Attendees use the same indexed form as the
                // edit request, for example influencers[0][mobile].
                Map<String, RequestBody> map = new HashMap<>();

                map.put("retailer_id", _requestRetailerId);
                map.put("api_token", _requestApiToken);
                map.put("workshop_date", _requestWsDate);
                map.put("category", _requestCategory);

                Log.e("HasMap", "Done");

                map.put("expense", _requestExpense);

                if (!newPlumName.isEmpty()) {

                    for (int i = 0; i < newPlumName.size(); i++) {

                        map.put("influencers[" + i + "][name]", _requestPlumName[i]);
                        Log.e("Name", newPlumName.get(i));
                        map.put("influencers[" + i + "][mobile]", _requestPlumMobNum[i]);
                        map.put("influencers[" + i + "][class]", _requestPlumClass[i]);
                        map.put("influencers[" + i + "][type]", _requestPlumRepType[i]);
                    }
                    Log.e("Loop", "Done");
                }

                Call<String> call;

                if (dataBase.getEmpRole().equalsIgnoreCase("associate")) {
                    Log.e("RecPWS_ServiceCall", "serviceMdo");
                    call = serviceMdo.postFile(fileToUpload, map);

                } else {
                    Log.e("RecPWS_ServiceCall", "service");
                    call = service.postFile(fileToUpload, map);
                }

                Log.e("ResponseBody Call", String.valueOf(call));

                // enqueue returns at once and the callbacks run later, on the main thread on
                // Android. That is why the field-level progress dialog is dismissed and the status
                // dialog shown from inside them.
                call.enqueue(new retrofit2.Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, retrofit2.Response<String> response) {

                        Log.e("Resp", String.valueOf(response.body()));

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (response.body() != null) {

                            try {

                                // The reply uses the same status, error and messages shape as the
                                // Volley replies. A null body is treated as a failed create.
                                JSONObject _jsonObj = new JSONObject(String.valueOf(response.body()));
                                String status = _jsonObj.optString("status");

                                if (status.equalsIgnoreCase("success")) {

                                    setStatusDialog(true, "PWS Created!");

                                } else if (status.equalsIgnoreCase("fail")) {

                                    JSONObject _jsonObj2 = _jsonObj.optJSONObject("error");
                                    JSONArray _jsonObj3 = _jsonObj2 != null ? _jsonObj2.optJSONArray("messages") : null;

                                    String failMessage = null;

                                    for (int j = 0; _jsonObj3 != null && j < _jsonObj3.length(); j++) {

                                        Object o = _jsonObj3.get(j);

                                        if (o instanceof String) {

                                            failMessage = String.valueOf(o);
                                        }
                                    }

                                    setStatusDialog(false, failMessage);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            setStatusDialog(false, "Error Creating PWS!");
                        }
                    }

                    // Any transport failure closes the progress dialog and shows the generic
                    // create error, which ends the screen when acknowledged.
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {

                        Log.e("onFailure", String.valueOf(call));

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        setStatusDialog(false, "Error Creating PWS!");
                    }
                });
            }
        } else {
            Log.e("Failed", "Done");
        }
    }

    /**
     * onPreExecute shows the shared progress dialog on the main thread. doInBackground only builds
     * and queues the Retrofit call, and returns null, so onPostExecute logs nothing.
     */
    private class UploadImageTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (dialog != null) {
                dialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.e("doInBackground", "Done");
            uploadFileRetro();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                Log.e("Res", s);
            }
        }
    }

    /**
     * Retrofit builds a multipart POST to workshops/store from this interface. It sends fixed
     * headers, one file part, and a map of named text parts.
     */
    interface WebAPIService {

        @Multipart
        @Headers({
                "crmx-hil-android-user: app-user@mail.example",
                "crmx-hil-android-password: YOUR_API_PASSWORD"
        })
        @POST("workshops/store")

        Call<String> postFile(@Part MultipartBody.Part file, @PartMap() Map<String, RequestBody> _mapVal);
    }

    /**
     * Declared the same way as WebAPIService, with the same path and headers. uploadFileRetro
     * picks it for the "associate" role.
     */
    interface MdoWebAPIService {

        @Multipart
        @Headers({
                "crmx-hil-android-user: app-user@mail.example",
                "crmx-hil-android-password: YOUR_API_PASSWORD"
        })

        @POST("workshops/store")
        Call<String> postFile(@Part MultipartBody.Part file, @PartMap() Map<String, RequestBody> _mapVal);
    }

    /**
     * Overwrites the file at _filePath with the buffered JPEG and closes both streams. _filePath
     * must already be set by the upload button, and an IOException is printed and swallowed.
     */
    private void save(ByteArrayOutputStream byteArrayOutputStream) {

        try {
            _fileOutPath = new FileOutputStream(_filePath);

            byteArrayOutputStream.writeTo(_fileOutPath);
            byteArrayOutputStream.flush();
            _fileOutPath.flush();

            byteArrayOutputStream.close();
            _fileOutPath.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * JSONObject.isNull is true for both a missing key and an explicit null, so either one yields
     * "N/A" instead of an empty or "null" string.
     */
    private String optString(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? "N/A" : jsonObject.optString(key);
    }

    /**
     * Splits on single spaces, upper-cases the first letter of each word and lower-cases the rest,
     * and adds a space until the output reaches the input's length. "ravi kumar" gives "Ravi
     * Kumar". In "a  b", the empty middle word still adds a space, giving "A  B". A null input
     * gives null.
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
}
