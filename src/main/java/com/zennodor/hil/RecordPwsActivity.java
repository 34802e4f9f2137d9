/*
 * Records or edits a workshop held at a retailer on a chosen date. The record holds two workshop
 * photos, up to five expense amounts each backed by a bill image, and a list of attending
 * plumbers. On start the screen asks the server about that retailer and date. An empty workshops
 * array puts it in create mode, while a returned record fills a read-only view mode that the edit
 * button turns into edit mode. Photos arrive through the camera presenter callbacks or the gallery
 * result, and each sets a slot's flag and path. Save validates these fields and posts them as a
 * multipart form on a background task.
 */
package com.zennodor.hil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zennodor.hil.backgroundtask.CustomRequest;
import com.zennodor.hil.backgroundtask.VolleyHandler;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.CustomVolleyRequestQueue;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.MultipartUtility;
import com.zennodor.hil.util.PARSER_TYPE;
import com.zennodor.hil.util.camerautil.ImageFile;
import com.zennodor.hil.util.camerautil.Presenter;
import com.zennodor.hil.util.camerautil.UserActionListener;
import com.zennodor.hil.util.camerautil.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is three things at once: the camera View for the presenter, the Volley error
 * listener, and the VolleyHandler for the lookup request. Each image slot is tracked by three
 * pieces of state: a boolean saying it has an image, an address holding its path or URL, and, for
 * loaded records, the server's own URL.
 */
public class RecordPwsActivity extends AppCompatActivity implements View, Response.ErrorListener, VolleyHandler<Object> {

    /**
     * Request codes passed to startActivityForResult. onActivityResult tells camera captures,
     * gallery picks and the plumber screen (code 1023) apart by them.
     */
    public static final int REQUEST_CODE_IMAGE_CAPTURE = 4097;
    public static final int REQUEST_CODE_IMAGE_PICKER = 14466;
    private TextView retailersNameText,
            pwsDateText,
            plumbersCountText,
            firstPWSUploadText,
            secondPWSUploadText;

    /**
     * Slot tags. A gallery pick stores the tag in selectedImage for the switch in
     * onActivityResult. A camera capture passes it to takePicture, and showImagePreview later
     * matches the slot by finding the tag inside the returned path, so the tags must stay distinct
     * and none may contain another.
     */
    private static final String FIRST_PWS_IMAGE = "FIRST_PWS_IMAGE";
    private static final String SECOND_PWS_IMAGE = "SECOND_PWS_IMAGE";
    private static final String FOOD_BILL = "FOOD_BILL";
    private static final String HALL_BILL = "HALL_BILL";
    private static final String GIFT_BILL = "GIFT_BILL";
    private static final String EQUIPMENTS_BILL = "EQUIPMENTS_BILL";
    private static final String MISCELLANEOUS_BILL = "MISCELLANEOUS_BILL";
    /**
     * Set once in onCreate. It chooses whether the gallery picker browses the external or the
     * internal image store.
     */
    private boolean isExtStoragePresent;
    /**
     * selectedImage holds the tag of the slot waiting for a gallery result and is reset to an
     * empty string after each result. firstPWSImage, secondPWSImage and the *ViewImage fields hold
     * image URLs from the server record, and the *ViewValue fields hold its amounts. All of them
     * stay null in create mode, which is how the upload knows a slot has no server copy.
     */
    private String selectedImage, firmId, firstPWSImage = null, secondPWSImage = null, foodViewValue = null, foodViewImage = null, hallViewValue = null, hallViewImage = null, giftViewValue = null,
            giftViewImage = null, equViewValue = null, equViewImage = null, misViewValue = null, misViewImage = null;

    /**
     * inCreateMode comes from an empty lookup, isViewable from a returned record, and inEditMode
     * from the edit button; the expense watchers set isEdited. The remaining seven flags say
     * whether each slot has an image, and both validation and the total read them.
     */
    private boolean isEdited = false, isViewable = false, inEditMode = false, inCreateMode = false, pwsFirstImage = false, pwsSecondImage = false, foodImageUpload = false, hallImageUpload = false,
            giftImageUpload = false, equipmentsImageUpload = false, miscellaneousImageUpload = false;

    /**
     * Each slot's image address. It is a local file path from the camera or gallery or, in edit
     * mode, the server URL that validateData copies in when no new image was chosen.
     */
    private String pwsFirstImageAddress, pwsSecondImageAddress, foodImageAddress, hallImageAddress, giftImageAddress, equipmentsImageAddress, miscellaneousImageAddress;
    /**
     * dialog is the spinner shown while the lookup or the upload runs. progressDialog is a
     * horizontal bar that the upload dismisses only if it is showing.
     */
    private ProgressDialog dialog, progressDialog;
    private FloatingActionButton pwsFirstBtn, pwsSecondBtn;
    private Button foodBillBtn, foodBillViewBtn, hallBillBtn, hallBillViewBtn, giftBillBtn, giftBillViewBtn, equipmentsBillBtn, equipmentsBillViewBtn, miscellaneousBillBtn,
            miscellaneousBillViewBtn, plumbersBtn, saveWorkshopBtn;

    private ImageView editBtn;
    private EditText foodExpenseEdit, hallExpenseEdit, giftExpenseEdit, equipmentsExpenseEdit, miscellaneousExpenseEdit;
    private DB database;
    private AppPreferences userPref;
    /**
     * One entry per plumber, as four comma-separated fields in the order name, mobile, class,
     * type. It is filled from the server record or replaced by the plumber screen's result, and
     * uploadMultipart splits each entry back on commas.
     */
    private ArrayList<String> plumbersData = new ArrayList<>();
    /**
     * Server id of the loaded record, used to build the update URL in edit mode. It stays 0 until
     * setViewValues runs.
     */
    private int pwsID;
    private String selectedDate;
    private UserActionListener userActionListener;

    /**
     * Wraps the base context before the activity uses it, so Calligraphy can apply its font
     * settings to views inflated from the layout.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Reads the firm name, firm id and date from the launching intent, builds the views, fires the
     * lookup and wires the listeners. setUIViews must run first, because sendFirstRequest shows
     * the spinner it creates and setClickListeners needs the views it finds. The mode is not known
     * until the lookup answers, so every mode flag is false until then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_pws);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // The toolbar's own back button closes the screen. The navigation icon is cleared below,
        // so this is the only back control in the bar.
        toolbar.findViewById(R.id.recPWS_backBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });

        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        String firmName = getIntent().getStringExtra("firm_name");
        firmId = getIntent().getStringExtra("firm_id");
        selectedDate = getIntent().getStringExtra("selected_date");

        database = new DB(this);
        userPref = new AppPreferences(this);

        // Checked once here. Any storage state other than MEDIA_MOUNTED, such as a read-only
        // mount, sends gallery picks to the internal store.
        isExtStoragePresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        userActionListener = new Presenter(this);

        setUIViews();
        sendFirstRequest("https://api.example/api/android/v/1.0/workshops/show");
        setClickListeners();

        //Set Values
        retailersNameText.setText(firmName);
        pwsDateText.setText(selectedDate);

    }

    /**
     * Creates both dialogs and looks up every view by id. It must run before any code that touches
     * these fields, since they are null until then.
     */
    private void setUIViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMax(100);
        progressDialog.setMessage("Submitting....");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Indeterminate and not dismissed by a touch outside it, so the form stays covered while
        // the lookup or the upload runs.
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading. Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        retailersNameText = (TextView) findViewById(R.id.recPWS_nameVal);
        pwsDateText = (TextView) findViewById(R.id.recPWS_dateVal);
        plumbersCountText = (TextView) findViewById(R.id.recPWS_plumbersCountVal);
        firstPWSUploadText = (TextView) findViewById(R.id.recPWS_uploadFirstPWSTitle);
        secondPWSUploadText = (TextView) findViewById(R.id.recPWS_uploadSecondPWSTitle);

        foodExpenseEdit = (EditText) findViewById(R.id.recPWS_foodBillEdit);
        hallExpenseEdit = (EditText) findViewById(R.id.recPWS_hallBillEdit);
        giftExpenseEdit = (EditText) findViewById(R.id.recPWS_giftBillEdit);
        equipmentsExpenseEdit = (EditText) findViewById(R.id.recPWS_equBillEdit);
        miscellaneousExpenseEdit = (EditText) findViewById(R.id.recPWS_misBillEdit);

        foodBillBtn = (Button) findViewById(R.id.recPWS_foodUploadBillBtn);
        hallBillBtn = (Button) findViewById(R.id.recPWS_hallUploadBillBtn);
        giftBillBtn = (Button) findViewById(R.id.recPWS_giftUploadBillBtn);
        equipmentsBillBtn = (Button) findViewById(R.id.recPWS_equUploadBillBtn);
        miscellaneousBillBtn = (Button) findViewById(R.id.recPWS_misUploadBillBtn);
        plumbersBtn = (Button) findViewById(R.id.recPWS_plumbersBtn);
        saveWorkshopBtn = (Button) findViewById(R.id.recPWS_savePWSBtn);

        foodBillViewBtn = (Button) findViewById(R.id.recPWS_foodViewBtn);
        hallBillViewBtn = (Button) findViewById(R.id.recPWS_hallViewBtn);
        giftBillViewBtn = (Button) findViewById(R.id.recPWS_giftViewBtn);
        equipmentsBillViewBtn = (Button) findViewById(R.id.recPWS_equViewBtn);
        miscellaneousBillViewBtn = (Button) findViewById(R.id.recPWS_misViewBtn);

        editBtn = (ImageView) findViewById(R.id.recPWS_editBtn);
        pwsFirstBtn = (FloatingActionButton) findViewById(R.id.recPWS_firstPWSImageBtn);
        pwsSecondBtn = (FloatingActionButton) findViewById(R.id.recPWS_secondPWSImageBtn);

    }

    /**
     * Each of the five bill buttons opens the camera-or-gallery chooser with its own slot tag. The
     * two photo buttons do the same, except in view mode, where they show the server image
     * instead.
     */
    private void setClickListeners() {

        foodBillBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dispatchCameraOptions(FOOD_BILL);
            }
        });

        hallBillBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dispatchCameraOptions(HALL_BILL);
            }
        });

        giftBillBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dispatchCameraOptions(GIFT_BILL);
            }
        });

        equipmentsBillBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dispatchCameraOptions(EQUIPMENTS_BILL);
            }
        });

        miscellaneousBillBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dispatchCameraOptions(MISCELLANEOUS_BILL);
            }
        });

        plumbersBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // The dataState extra tells the plumber screen which mode it is in. In create mode
                // the list is sent only once it has entries; in view and edit mode it is always
                // sent. If no mode has been set yet, the intent carries no extras. The result
                // comes back in onActivityResult under code 1023.
                Intent intent = new Intent(RecordPwsActivity.this, ManagePlumbersActivity.class);
                if (inCreateMode) {
                    intent.putExtra("dataState", "create");
                    if (plumbersData != null && !plumbersData.isEmpty()) {
                        intent.putStringArrayListExtra("plumbersList", plumbersData);
                    }
                } else if (isViewable) {
                    intent.putExtra("dataState", "view");
                    intent.putStringArrayListExtra("plumbersList", plumbersData);
                } else if (inEditMode) {
                    intent.putExtra("dataState", "edit");
                    intent.putStringArrayListExtra("plumbersList", plumbersData);
                }

                startActivityForResult(intent, 1023);
            }
        });

        saveWorkshopBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {

                // In edit mode nothing is uploaded until a field edit has set isEdited. In other
                // modes a valid form always uploads.
                if (validateData()) {
                    if (inEditMode) {
                        if (isEdited) {
                            new UploadFileToServer().execute();
                        }
                    } else
                        new UploadFileToServer().execute();
                }

            }
        });

        //Edit Button Click Listener
        editBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                setEditViews();
            }
        });

        //Image Button Click Listeners
        pwsFirstBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // In view mode the button shows the stored server photo, or a no-image message
                // when none was loaded. In every other mode it starts a new pick for this slot.
                if (isViewable) {
                    if (firstPWSImage != null) {
                        showImageDialog(firstPWSImage);
                    } else {
                        setStatusDialog(false, "No Image Found!");
                    }
                } else {
                    dispatchCameraOptions(FIRST_PWS_IMAGE);
                }
            }
        });
        pwsSecondBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (isViewable) {
                    if (secondPWSImage != null)
                        showImageDialog(secondPWSImage);
                    else
                        setStatusDialog(false, "No Image Found!");
                } else {
                    dispatchCameraOptions(SECOND_PWS_IMAGE);
                }
            }
        });

    }

    /**
     * Checks the form in a fixed order and shows the first failing rule in a status dialog. The
     * order is: both photos in create mode, then the edit-mode adoption of server images, then at
     * least one bill, then an amount for every bill, then at least one plumber. Example: a create
     * form with both photos and a food bill but an empty food field stops at Please Enter Food
     * Expense!
     */
    private boolean validateData() {
        if (inCreateMode) {
            if (!pwsFirstImage) {
                setStatusDialog(false, "Please Upload 2 PWS Images!");
                return false;
            }
            if (!pwsSecondImage) {
                setStatusDialog(false, "Please Upload 2 PWS Images!");
                return false;
            }
        }

        // For an edited record, any slot that has a server image but no new pick takes the server
        // URL as its address and is marked uploaded, so the bill checks below and the total count
        // it. Both server photos are required here. These changes stay in place even when a later
        // check returns false.
        if (inEditMode && isEdited) {
            if (firstPWSImage != null && !firstPWSImage.isEmpty()) {
                if (!pwsFirstImage) {
                    pwsFirstImageAddress = firstPWSImage;
                    pwsFirstImage = true;
                }
            } else {
                setStatusDialog(false, "Please Upload 2 PWS Images!");
                return false;
            }
            if (secondPWSImage != null && !secondPWSImage.isEmpty()) {
                if (!pwsSecondImage) {
                    pwsSecondImageAddress = secondPWSImage;
                    pwsSecondImage = true;
                }
            } else {
                setStatusDialog(false, "Please Upload 2 PWS Images!");
                return false;
            }

            if (foodViewImage != null && !foodViewImage.isEmpty()) {
                if (!foodImageUpload) {
                    foodImageAddress = foodViewImage;
                    foodImageUpload = true;
                }
            }
            if (hallViewImage != null && !hallViewImage.isEmpty()) {
                if (!hallImageUpload) {
                    hallImageAddress = hallViewImage;
                    hallImageUpload = true;
                }
            }
            if (giftViewImage != null && !giftViewImage.isEmpty()) {
                if (!giftImageUpload) {
                    giftImageAddress = giftViewImage;
                    giftImageUpload = true;
                }
            }
            if (equViewImage != null && !equViewImage.isEmpty()) {
                if (!equipmentsImageUpload) {
                    equipmentsImageAddress = equViewImage;
                    equipmentsImageUpload = true;
                }
            }
            if (misViewImage != null && !misViewImage.isEmpty()) {
                if (!miscellaneousImageUpload) {
                    miscellaneousImageAddress = misViewImage;
                    miscellaneousImageUpload = true;
                }
            }
        }

        // At least one of the five slots must have a bill image. An amount typed without a bill
        // does not count toward this.
        if (!foodImageUpload && !hallImageUpload && !giftImageUpload && !equipmentsImageUpload && !miscellaneousImageUpload) {
            setStatusDialog(false, "Please Enter an Expense and Upload the Bill!");
            return false;
        }

        // An uploaded bill needs its amount. The reverse, an amount without a bill, passes these
        // checks and is then left out of both the total and the upload.
        if (foodExpenseEdit.getText().toString().isEmpty() && foodImageUpload) {
            setStatusDialog(false, "Please Enter Food Expense!");
            return false;
        }

        if (hallExpenseEdit.getText().toString().isEmpty() && hallImageUpload) {
            setStatusDialog(false, "Please Enter Hall Expense!");
            return false;
        }

        if (giftExpenseEdit.getText().toString().isEmpty() && giftImageUpload) {
            setStatusDialog(false, "Please Enter Gift Expense!");
            return false;
        }

        if (equipmentsExpenseEdit.getText().toString().isEmpty() && equipmentsImageUpload) {
            setStatusDialog(false, "Please Enter Equipments Expense!");
            return false;
        }
        if (miscellaneousExpenseEdit.getText().toString().isEmpty() && miscellaneousImageUpload) {
            setStatusDialog(false, "Please Enter Miscellaneous Expense!");
            return false;
        }
        // A null or empty plumber list fails.
        if (plumbersData == null || plumbersData.size() == 0) {
            setStatusDialog(false, "Please enter the attended Plumber Details!");
            return false;
        }

        return true;
    }

    /**
     * Adds up only the amounts whose slot has a bill image and whose field is not empty. Each
     * amount is parsed as a whole number into a float, and the sum is returned as text. Example:
     * food 500 with a bill, hall 250 with a bill and gift 100 without one give the string 750.0.
     * With no bill at all the result is 0.0.
     */
    private String getTotalExpense() {
        float totalExpense = 0;
        if (foodImageUpload || hallImageUpload || giftImageUpload || equipmentsImageUpload || miscellaneousImageUpload) {

            if (!foodExpenseEdit.getText().toString().isEmpty()) {
                if (foodImageUpload)
                    totalExpense = totalExpense + Integer.parseInt(foodExpenseEdit.getText().toString());
            }

            if (!hallExpenseEdit.getText().toString().isEmpty()) {
                if (hallImageUpload)
                    totalExpense = totalExpense + Integer.parseInt(hallExpenseEdit.getText().toString());
            }

            if (!giftExpenseEdit.getText().toString().isEmpty()) {
                if (giftImageUpload)
                    totalExpense = totalExpense + Integer.parseInt(giftExpenseEdit.getText().toString());
            }
            if (!equipmentsExpenseEdit.getText().toString().isEmpty()) {
                if (equipmentsImageUpload)
                    totalExpense = totalExpense + Integer.parseInt(equipmentsExpenseEdit.getText().toString());
            }
            if (!miscellaneousExpenseEdit.getText().toString().isEmpty()) {
                if (miscellaneousImageUpload)
                    totalExpense = totalExpense + Integer.parseInt(miscellaneousExpenseEdit.getText().toString());
            }

        }
        return String.valueOf(totalExpense);
    }

    /**
     * Queues a GET for the workshop at this retailer and date under the tag RecordPWSFirst, then
     * shows the spinner. The answer comes back through onResponse or onErrorResponse, because this
     * activity is passed as both listeners.
     */
    public void sendFirstRequest(String url) {
        CustomRequest customRequest = new CustomRequest(Request.Method.GET, url, getFirstParams(), this, this, PARSER_TYPE.RECORD_PWS_FIRST);
        MyApplication.getInstance().addToRequestQueue(customRequest, "RecordPWSFirst");
        if (dialog != null) dialog.show();

    }

    /**
     * Builds the lookup parameters from the stored API token, the intent's retailer id and date,
     * and the saved category. The same four values are sent again as form fields on upload.
     */
    public Map<String, String> getFirstParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_token", database.getApiToken());
        params.put("retailer_id", firmId);
        params.put("workshop_date", selectedDate);
        params.put("category", userPref.getCategory());
        return params;
    }

    /**
     * Shows a three-item chooser for the given slot tag. Take Picture needs the camera permission
     * and then read-storage, and each tap requests only one missing permission, with code 9.
     * Choose from Gallery needs read-storage, requested with code 10. When a permission is
     * missing, the tap only raises the request and nothing is captured or picked. Cancel just
     * closes the chooser.
     */
    private void dispatchCameraOptions(final String fileName) {
        final CharSequence[] options = {"Take Picture", "Choose from Gallery", getResources().getString(android.R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setCancelable(true);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int option) {
                if (options[option].equals(options[0])) {
                    if (ContextCompat.checkSelfPermission(RecordPwsActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(RecordPwsActivity.this, new String[]{android.Manifest.permission.CAMERA}, 9);
                    } else if (ContextCompat.checkSelfPermission(RecordPwsActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(RecordPwsActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 9);
                    } else {
                        photoOps(fileName);
                    }
                } else if (options[option].equals(options[1])) {
                    if (ContextCompat.checkSelfPermission(RecordPwsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(RecordPwsActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
                    } else {
                        // Stored before launching the picker, because the picker's result carries
                        // only the image URI. onActivityResult uses this tag to decide which slot
                        // to fill.
                        selectedImage = fileName;
                        if (isExtStoragePresent) {
                            Log.e("ExtStorage", "True");
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(photoPickerIntent, REQUEST_CODE_IMAGE_PICKER);
                        } else {
                            Log.e("IntStorage", "True");
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                            startActivityForResult(photoPickerIntent, REQUEST_CODE_IMAGE_PICKER);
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
     * Hands the slot tag to the presenter's takePicture. An IOException from it is shown as a
     * toast and leaves the slot unchanged.
     */
    private void photoOps(String fileName) {
        try {
            userActionListener.takePicture(this, fileName);
        } catch (IOException e) {
            if (getBaseContext() != null) {
                Toast.makeText(this, "ERR: photoOps()", Toast.LENGTH_LONG).show();
            }
        }
    }

    //Camera Request Handling
    @Override
    public void openCamera(Context getApplicationContext, ImageFile getImageFile) {
        // Sends the capture intent only if some app can handle it. EXTRA_OUTPUT gives the camera a
        // content URI for the presenter's file, so the photo is written to that file. The
        // authority string must match the FileProvider declared for the app.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.zennodor.hil", getImageFile.getFile()));
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
        } else {
            Toast.makeText(this, "ERR: Cannot Connect to Camera!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Routes results by request code. A successful capture goes back to the presenter. A
     * successful gallery pick fills the slot named by selectedImage with the picked file's path,
     * disables that slot's button and marks it done. The plumber screen's result replaces the
     * whole list. A cancelled or failed pick or capture clears selectedImage, and a failed capture
     * is also reported to the presenter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (REQUEST_CODE_IMAGE_CAPTURE == requestCode && RESULT_OK == resultCode) {
            userActionListener.imageAvailable();
        } else if (REQUEST_CODE_IMAGE_PICKER == requestCode && RESULT_OK == resultCode) {
            Uri selectedImage1 = intent.getData();
            // The stored tag picks the slot. An empty or unknown tag matches no case, so the pick
            // is dropped and only the reset below runs.
            switch (selectedImage) {
                case SECOND_PWS_IMAGE:
                    pwsSecondImage = true;
                    pwsSecondImageAddress = getPath(selectedImage1);
                    pwsSecondBtn.setEnabled(false);
                    secondPWSUploadText.setText("Upload Done!");
                    break;
                case FIRST_PWS_IMAGE:
                    pwsFirstImage = true;
                    pwsFirstImageAddress = getPath(selectedImage1);
                    pwsFirstBtn.setEnabled(false);
                    Log.e(FIRST_PWS_IMAGE, getPath(selectedImage1));
                    firstPWSUploadText.setText("Upload Done!");
                    break;
                case FOOD_BILL:
                    foodImageUpload = true;
                    foodImageAddress = getPath(selectedImage1);
                    foodBillBtn.setText("Upload Done");
                    foodBillBtn.setEnabled(false);
                    break;
                case EQUIPMENTS_BILL:
                    equipmentsImageUpload = true;
                    equipmentsImageAddress = getPath(selectedImage1);
                    equipmentsBillBtn.setText("Upload Done");
                    equipmentsBillBtn.setEnabled(false);
                    break;
                case HALL_BILL:
                    hallImageUpload = true;
                    hallImageAddress = getPath(selectedImage1);
                    hallBillBtn.setText("Upload Done");
                    hallBillBtn.setEnabled(false);
                    break;
                case GIFT_BILL:
                    giftImageUpload = true;
                    giftImageAddress = getPath(selectedImage1);
                    giftBillBtn.setText("Upload Done");
                    giftBillBtn.setEnabled(false);
                    break;
                case MISCELLANEOUS_BILL:
                    miscellaneousImageUpload = true;
                    miscellaneousImageAddress = getPath(selectedImage1);
                    miscellaneousBillBtn.setText("Upload Done");
                    miscellaneousBillBtn.setEnabled(false);
                    break;
                default:
                    break;
            }
            // Cleared so that a later result cannot land in the same slot again.
            selectedImage = "";
        } else if (requestCode == 1023) {
            if (resultCode == RESULT_OK) {
                // The plumber screen returns its full list, which replaces the current one, and
                // the count label is refreshed from it.
                plumbersData = intent.getStringArrayListExtra("plumbersData");
                plumbersCountText.setText("# Plumbers : " + plumbersData.size());
            }
        } else {
            selectedImage = "";
            if (REQUEST_CODE_IMAGE_CAPTURE == requestCode) {
                userActionListener.imageCaptureFailed();
            }
        }
    }

    ////////////Image Handling
    @Override
    public void showImagePreview(@NonNull String getPath) {
        // Called with the saved capture's path. The slot is chosen by the first tag found in the
        // path, checked in the order first photo, second photo, food, hall, gift, equipments,
        // miscellaneous. The URI scheme prefix is stripped so the address can be opened as a file.
        // A path with no tag changes nothing, yet the success toast still shows.
        Log.e("ShowImagePreview", getPath.replace("file://", ""));
        if (getPath.contains(FIRST_PWS_IMAGE)) {
            pwsFirstImage = true;
            pwsFirstImageAddress = getPath.replace("file://", "");
            pwsFirstBtn.setEnabled(false);
            Log.e("FIRST_PWS_IMAGE", getPath.replace("file://", ""));
            firstPWSUploadText.setText("Upload Done!");
        } else if (getPath.contains(SECOND_PWS_IMAGE)) {
            pwsSecondImage = true;
            pwsSecondImageAddress = getPath.replace("file://", "");
            pwsSecondBtn.setEnabled(false);
            secondPWSUploadText.setText("Upload Done!");
        } else if (getPath.contains(FOOD_BILL)) {
            foodImageUpload = true;
            foodImageAddress = getPath.replace("file:", "");
            foodBillBtn.setText("Upload Done");
            foodBillBtn.setEnabled(false);
        } else if (getPath.contains(HALL_BILL)) {
            hallImageUpload = true;
            hallImageAddress = getPath.replace("file://", "");
            hallBillBtn.setText("Upload Done");
            hallBillBtn.setEnabled(false);
        } else if (getPath.contains(GIFT_BILL)) {
            giftImageUpload = true;
            giftImageAddress = getPath.replace("file://", "");
            giftBillBtn.setText("Upload Done");
            giftBillBtn.setEnabled(false);
        } else if (getPath.contains(EQUIPMENTS_BILL)) {
            equipmentsImageUpload = true;
            equipmentsImageAddress = getPath.replace("file://", "");
            equipmentsBillBtn.setText("Upload Done");
            equipmentsBillBtn.setEnabled(false);
        } else if (getPath.contains(MISCELLANEOUS_BILL)) {
            miscellaneousImageUpload = true;
            miscellaneousImageAddress = getPath.replace("file://", "");
            miscellaneousBillBtn.setText("Upload Done");
            miscellaneousBillBtn.setEnabled(false);
        }
        Toast.makeText(this, "Upload Successful!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showImageError() {
        Toast.makeText(this, "Cannot Connect to Camera", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSessionError(String errorMsg) {
    }

    /**
     * Turns a gallery content URI into a file path by reading the MediaStore DATA column of the
     * first row. managedQuery ties the cursor to the activity's lifecycle, so it is not closed
     * here. A null URI gives null, and a null cursor falls back to the URI's own path.
     */
    private String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return uri.getPath();
    }

    /**
     * Posts the form off the main thread. onPreExecute shows the spinner, doInBackground builds
     * and sends the multipart request, and onPostExecute closes the spinner and shows a result
     * dialog. errorMsg carries the server's fail message from the background thread to
     * onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadFileToServer extends AsyncTask<Void, Void, Boolean> {

        String errorMsg = null;

        @Override
        protected void onPreExecute() {
            if (dialog != null) dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.e("Multipart: ", "doInBackground()");
            return uploadMultipart("https://api.example/api/android/v/1.0/workshops/");
        }

        /**
         * Returns true only when the server answers 200 or 202 with a status of success. The
         * target is store in create mode and the record id plus /update in edit mode; for example,
         * id 42 gives 42/update after the base. In any other mode no request is built and false is
         * returned. An IOException while building or sending also ends in false.
         */
        private Boolean uploadMultipart(String URL) {
            try {
                Log.e("Multipart Entry : ", "Begin..");
                MultipartUtility multipartUtility = null;

                if (inCreateMode)
                    multipartUtility = new MultipartUtility(URL + "store", "UTF-8", "POST");
                else if (inEditMode)
                    multipartUtility = new MultipartUtility(URL + pwsID + "/update", "UTF-8", "POST");

                if (multipartUtility != null) {
                    // Fields sent with every submit. expense is the total from getTotalExpense,
                    // for example 750.0.
                    multipartUtility.addFormField("api_token", database.getApiToken());
                    multipartUtility.addFormField("workshop_date", selectedDate);
                    multipartUtility.addFormField("retailer_id", firmId);
                    multipartUtility.addFormField("expense", getTotalExpense());
                    multipartUtility.addFormField("category", userPref.getCategory());

                    try {

                        if (firstPWSImage != null && pwsFirstImageAddress.contains(firstPWSImage)) {
                            multipartUtility.addFormField("workshop_image", pwsFirstImageAddress);
                        } else
                            multipartUtility.addFilePart("workshop_image", new File(pwsFirstImageAddress.replace("file://", "").trim()));
                        if (secondPWSImage != null && pwsSecondImageAddress.contains(secondPWSImage)) {
                            multipartUtility.addFormField("workshop_image_2", pwsSecondImageAddress);
                        } else {
                            multipartUtility.addFilePart("workshop_image_2", new File(pwsSecondImageAddress.replace("file://", "").trim()));
                            Log.e("workshop_image_2", pwsSecondImageAddress.replace("file://", "").trim());
                        }

                        // Each expense is sent only when its slot has a bill and its field is not
                        // empty, the same rule getTotalExpense uses, so the listed values add up
                        // to the expense field. Bills follow the same URL-or-file choice as the
                        // photos.
                        if (foodImageUpload || hallImageUpload || giftImageUpload || equipmentsImageUpload || miscellaneousImageUpload) {
                            if (!foodExpenseEdit.getText().toString().isEmpty()) {
                                if (foodImageUpload) {
                                    multipartUtility.addFormField("food_value", foodExpenseEdit.getText().toString());
                                    if (foodViewImage != null && foodImageAddress.contains(foodViewImage)) {
                                        multipartUtility.addFormField("food_bill", foodImageAddress);
                                    } else
                                        multipartUtility.addFilePart("food_bill", new File(foodImageAddress.replace("file://", "").trim()));
                                }
                            }
                            if (!hallExpenseEdit.getText().toString().isEmpty()) {
                                if (hallImageUpload) {
                                    multipartUtility.addFormField("hall_value", hallExpenseEdit.getText().toString());
                                    if (hallViewImage != null && hallImageAddress.contains(hallViewImage)) {
                                        multipartUtility.addFormField("hall_bill", hallImageAddress);
                                    } else
                                        multipartUtility.addFilePart("hall_bill", new File(hallImageAddress.replace("file://", "").trim()));
                                }
                            }
                            if (!giftExpenseEdit.getText().toString().isEmpty()) {
                                if (giftImageUpload) {
                                    multipartUtility.addFormField("gift_value", giftExpenseEdit.getText().toString());
                                    if (giftViewImage != null && giftImageAddress.contains(giftViewImage)) {
                                        multipartUtility.addFormField("gift_bill", giftImageAddress);
                                    } else
                                        multipartUtility.addFilePart("gift_bill", new File(giftImageAddress.replace("file://", "").trim()));
                                }
                            }
                            if (!equipmentsExpenseEdit.getText().toString().isEmpty()) {
                                if (equipmentsImageUpload) {
                                    multipartUtility.addFormField("equipments_value", equipmentsExpenseEdit.getText().toString());
                                    if (equViewImage != null && equipmentsImageAddress.contains(equViewImage)) {
                                        multipartUtility.addFormField("equipments_bill", equipmentsImageAddress);
                                    } else
                                        multipartUtility.addFilePart("equipments_bill", new File(equipmentsImageAddress.replace("file://", "").trim()));
                                }
                            }
                            if (!miscellaneousExpenseEdit.getText().toString().isEmpty()) {
                                if (miscellaneousImageUpload) {
                                    multipartUtility.addFormField("miscellaneous_value", miscellaneousExpenseEdit.getText().toString());
                                    if (misViewImage != null && miscellaneousImageAddress.contains(misViewImage)) {
                                        multipartUtility.addFormField("miscellaneous_bill", miscellaneousImageAddress);
                                    } else
                                        multipartUtility.addFilePart("miscellaneous_bill", new File(miscellaneousImageAddress.replace("file://", "").trim()));
                                }
                            }

                        }
                        Log.e("Multipart Entry: ", pwsFirstImageAddress);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Err: ", e.getMessage());
                        return false;
                    }

                    // Each plumber string is split on commas into name, mobile, class and type,
                    // which are sent as indexed fields; type is lowercased. Example: the second
                    // entry yields influencers[1][name], influencers[1][mobile],
                    // influencers[1][class] and influencers[1][type].
                    for (int i = 0; i < plumbersData.size(); i++) {
                        String[] influ = plumbersData.get(i).split(",");
                        multipartUtility.addFormField("influencers[" + i + "][name]", influ[0]);
                        multipartUtility.addFormField("influencers[" + i + "][mobile]", influ[1]);
                        multipartUtility.addFormField("influencers[" + i + "][class]", influ[2]);
                        multipartUtility.addFormField("influencers[" + i + "][type]", influ[3].toLowerCase());
                        Log.e("Multipart influencers: ", influ[2]);
                    }


                    // The lines returned by finish are logged and then joined without separators
                    // into one string for JSON parsing.
                    List<String> responseList = multipartUtility.finish();
                    Log.e("Multipart: ", "SERVER REPLIED!");
                    Log.e("Multipart: ", responseList.get(0));

                    StringBuilder totalServerResponse = new StringBuilder();
                    for (String responseLine : responseList) {
                        Log.e("Multipart: ", responseLine);
                        totalServerResponse.append(responseLine);
                    }

                    // A 200 or 202 reply is read as JSON. success returns true, while fail keeps
                    // the last string in data.error.messages as errorMsg and returns false. Any
                    // other status text, or a body that is not valid JSON, falls through to false
                    // with no message. 422 and 500 are logged and also give false, as does any
                    // other code.
                    if (multipartUtility.getStatus() == 202 || multipartUtility.getStatus() == 200) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.e("UploadFileToServer: ", "Done");

                        try {
                            JSONObject serverResponseObj = new JSONObject(totalServerResponse.toString());
                            String status = serverResponseObj.optString("status");

                            if (status.equalsIgnoreCase("success")) {
                                return true;
                            } else if (status.equalsIgnoreCase("fail")) {
                                JSONObject errorObj = serverResponseObj.optJSONObject("data") != null ? serverResponseObj.optJSONObject("data").optJSONObject("error") : null;
                                JSONArray messages = errorObj != null ? errorObj.optJSONArray("messages") : null;
                                for (int i = 0; messages != null && i < messages.length(); i++) {
                                    Object messageString = messages.get(i);
                                    if (messageString instanceof String) {
                                        errorMsg = String.valueOf(messageString);
                                    }
                                }
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (multipartUtility.getStatus() == 422) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.e("UploadFileToServer", "ERR CODE 422!");
                        Log.e("422 ERR:", totalServerResponse.toString());
                        return false;
                    } else if (multipartUtility.getStatus() == 500) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.e("UploadFileToServer", "ERR CODE 500!");
                        return false;
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Always closes the spinner first. On true, the success dialog finishes the activity once
         * OK is pressed. On false, the dialog shows the server's message when one was found and a
         * generic failure otherwise.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Log.e("Multipart Exit: ", "Post Execute -> " + result);
            if (result) {
                setSuccessDialog(true, "PWS Submitted Successfully!");
            } else {
                if (errorMsg != null) {
                    setStatusDialog(false, errorMsg);
                } else {
                    setStatusDialog(false, "PWS Submit Failed!");
                }
            }
        }
    }

    /**
     * Handles a failed lookup. Network, server and auth errors are only logged, so no dialog
     * appears and no mode flag is set. A timeout shows the timeout text. Anything else, including
     * NoConnectionError, which Volley derives from NetworkError, shows the no-connection text.
     * Exceptions thrown while showing these are caught and printed.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (error != null) {
                if (error instanceof NetworkError && !(error instanceof NoConnectionError)) {
                    Log.e("RecordPWS", getResources().getString(R.string.network_error));
                } else if (error instanceof ServerError) {
                    Log.e("RecordPWS", getResources().getString(R.string.server_error));
                } else if (error instanceof AuthFailureError) {
                    Log.e("RecordPWS", getResources().getString(R.string.auth_error));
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
     * Handles the lookup reply, which arrives as a JSON string. On success, a data object with a
     * workshops key loads nothing: an empty array turns on create mode, and a non-empty one leaves
     * every mode off. A data object without that key is the record itself and goes to
     * setViewValues. On fail, the last string message is shown, which is null if none was found. A
     * reply that is not JSON is only printed.
     */
    @Override
    public void onResponse(Object object, PARSER_TYPE parserType) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        Log.e("RecordPWS", String.valueOf(object));
        if (object != null) {
            try {
                JSONObject responseObj = new JSONObject((String) object);

                String status = responseObj.optString("status");
                if (status.equalsIgnoreCase("success")) {
                    JSONObject dataObj = responseObj.optJSONObject("data");
                    if (dataObj.has("workshops")) {
                        Log.e("Response Check: ", "Workshops");
                        if (dataObj.optJSONArray("workshops").length() == 0) inCreateMode = true;
                    } else {
                        Log.e("Response Check: ", "Data");
                        setViewValues(dataObj);
                    }
                } else if (status.equalsIgnoreCase("fail")) {
                    JSONObject errorObj = responseObj.optJSONObject("data") != null ? responseObj.optJSONObject("data").optJSONObject("error") : null;
                    JSONArray messages = errorObj != null ? errorObj.optJSONArray("messages") : null;
                    String errorMessage = null;
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        Object messageString = messages.get(i);
                        if (messageString instanceof String) {
                            errorMessage = String.valueOf(messageString);
                        }
                    }
                    setStatusDialog(false, errorMessage);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Switches from view to edit mode and re-enables every expense field and bill button. Save in
     * edit mode uploads only after one of these watchers sets isEdited. Picking a new image alone
     * does not set it.
     */
    private void setEditViews() {

        // The view buttons set up in setViewValues stay visible, so existing bills can still be
        // opened next to the re-enabled upload buttons.
        inEditMode = true;
        isViewable = false;
        //Common
        saveWorkshopBtn.setVisibility(android.view.View.VISIBLE);

        foodBillBtn.setVisibility(android.view.View.VISIBLE);
        hallBillBtn.setVisibility(android.view.View.VISIBLE);
        giftBillBtn.setVisibility(android.view.View.VISIBLE);
        equipmentsBillBtn.setVisibility(android.view.View.VISIBLE);
        miscellaneousBillBtn.setVisibility(android.view.View.VISIBLE);

        //Food
        foodExpenseEdit.setEnabled(true);
        foodBillBtn.setEnabled(true);
        foodExpenseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // isEdited is never cleared once set, even if the text later returns to the loaded
                // value.
                if (s.length() != 0 && !s.equals(foodViewValue)) {
                    isEdited = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //Hall
        hallExpenseEdit.setEnabled(true);
        hallBillBtn.setEnabled(true);
        hallExpenseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0 && !s.equals(hallViewValue)) {
                    isEdited = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //Gift
        giftExpenseEdit.setEnabled(true);
        giftBillBtn.setEnabled(true);
        giftExpenseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0 && !s.equals(giftViewValue)) {
                    isEdited = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //Equipments
        equipmentsExpenseEdit.setEnabled(true);
        equipmentsBillBtn.setEnabled(true);
        equipmentsExpenseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0 && !s.equals(equViewValue)) {
                    isEdited = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //Miscellaneous
        miscellaneousExpenseEdit.setEnabled(true);
        miscellaneousBillBtn.setEnabled(true);
        miscellaneousExpenseEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0 && !s.equals(misViewValue)) {
                    isEdited = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * Fills read-only view mode from the server record. It stores the record id, the photo URLs
     * and the plumber list, and for each of the five expense categories either shows the filled
     * value and bill or leaves a locked empty row. Save is hidden and edit is shown. The server
     * URLs kept here are what validateData and the upload later compare addresses against.
     */
    private void setViewValues(JSONObject dataObj) {

        isViewable = true;
        editBtn.setVisibility(android.view.View.VISIBLE);
        saveWorkshopBtn.setVisibility(android.view.View.GONE);

        // optInt gives 0 when id is missing, and that 0 would then go into the update URL.
        pwsID = dataObj.optInt("id");

        //First Btn
        firstPWSImage = dataObj.optString("workshop_image");
        firstPWSUploadText.setText("View Image");

        //Second Btn
        if (!dataObj.isNull("workshop_image_2") && !dataObj.optString("workshop_image_2").isEmpty()) {
            secondPWSImage = dataObj.optString("workshop_image_2");
            secondPWSUploadText.setText("View Image");
        }

        JSONObject expenseObj = dataObj.optJSONObject("expense_details");
        JSONObject foodObj = expenseObj.optJSONObject("food");
        JSONObject hallObj = expenseObj.optJSONObject("hall");
        JSONObject giftObj = expenseObj.optJSONObject("gift");
        JSONObject equipmentsObj = expenseObj.optJSONObject("equipments");
        JSONObject misObj = expenseObj.optJSONObject("miscellaneous");

        // Plumbers are rebuilt as the same comma-joined strings that the plumber screen and the
        // upload use, with N/A in place of any null or missing field, and are appended to
        // plumbersData.
        if (dataObj.has("influencers")) {
            JSONArray influencers = dataObj.optJSONArray("influencers");
            for (int i = 0; i < influencers.length(); i++) {
                JSONObject currentObj = influencers.optJSONObject(i);
                String currentPlumber = optString(currentObj, "name") + "," + optString(currentObj, "mobile") +
                        "," + optString(currentObj, "class") + "," + optString(currentObj, "type");
                Log.e("Test Influencers", currentPlumber);
                plumbersData.add(currentPlumber);
            }
            plumbersCountText.setText("# Plumbers : " + plumbersData.size());
        }


        // A filled category shows its amount, locks the field and swaps the upload button for a
        // view button that opens its bill image. An unfilled one keeps the upload button but
        // disables it and the field until edit mode re-enables them. The four categories below
        // repeat this pattern.
        if (foodObj.optBoolean("filled")) {

            foodViewValue = foodObj.optString("value");
            foodViewImage = foodObj.optString("image");

            foodExpenseEdit.setText(foodViewValue);
            foodExpenseEdit.setEnabled(false);
            foodBillViewBtn.setVisibility(android.view.View.VISIBLE);
            foodBillBtn.setVisibility(android.view.View.GONE);
            foodBillViewBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    showImageDialog(foodViewImage);
                }
            });
        } else {
            foodExpenseEdit.setEnabled(false);
            foodBillBtn.setEnabled(false);
        }
        if (hallObj.optBoolean("filled")) {
            hallViewValue = hallObj.optString("value");
            hallViewImage = hallObj.optString("image");

            hallExpenseEdit.setText(hallViewValue);
            hallExpenseEdit.setEnabled(false);
            hallBillViewBtn.setVisibility(android.view.View.VISIBLE);
            hallBillBtn.setVisibility(android.view.View.GONE);
            hallBillViewBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    showImageDialog(hallViewImage);
                }
            });
        } else {
            hallExpenseEdit.setEnabled(false);
            hallBillBtn.setEnabled(false);
        }
        if (giftObj.optBoolean("filled")) {
            giftViewValue = giftObj.optString("value");
            giftViewImage = giftObj.optString("image");

            giftExpenseEdit.setText(giftViewValue);
            giftExpenseEdit.setEnabled(false);
            giftBillViewBtn.setVisibility(android.view.View.VISIBLE);
            giftBillBtn.setVisibility(android.view.View.GONE);
            giftBillViewBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    showImageDialog(giftViewImage);
                }
            });
        } else {
            giftExpenseEdit.setEnabled(false);
            giftBillBtn.setEnabled(false);
        }
        if (equipmentsObj.optBoolean("filled")) {
            equViewValue = equipmentsObj.optString("value");
            equViewImage = equipmentsObj.optString("image");

            equipmentsExpenseEdit.setText(equViewValue);
            equipmentsExpenseEdit.setEnabled(false);
            equipmentsBillViewBtn.setVisibility(android.view.View.VISIBLE);
            equipmentsBillBtn.setVisibility(android.view.View.GONE);
            equipmentsBillViewBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    showImageDialog(equViewImage);
                }
            });
        } else {
            equipmentsExpenseEdit.setEnabled(false);
            equipmentsBillBtn.setEnabled(false);
        }
        if (misObj.optBoolean("filled")) {
            misViewValue = misObj.optString("value");
            misViewImage = misObj.optString("image");

            miscellaneousExpenseEdit.setText(misViewValue);
            miscellaneousExpenseEdit.setEnabled(false);
            miscellaneousBillViewBtn.setVisibility(android.view.View.VISIBLE);
            miscellaneousBillBtn.setVisibility(android.view.View.GONE);
            miscellaneousBillViewBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    showImageDialog(misViewImage);
                }
            });
        } else {
            miscellaneousExpenseEdit.setEnabled(false);
            miscellaneousBillBtn.setEnabled(false);
        }

    }

    /**
     * Shows a one-button custom dialog whose icon, success or no-data, is chosen by status; OK
     * only dismisses it. Every call in this activity passes false, for validation and server
     * errors.
     */
    public void setStatusDialog(boolean status, String message) {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView statusIconImageView = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView msgText = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (status) {
            statusIconImageView.setImageResource(R.drawable.ic_success_icon);
            msgText.setText(message);
        } else {
            statusIconImageView.setImageResource(R.drawable.ic_nodata);
            msgText.setText(message);
        }

        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Same dialog as setStatusDialog, except that OK also finishes the activity. It is called only
     * after a successful upload.
     */
    public void setSuccessDialog(boolean status, String message) {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);

        ImageView statusIconImageView = (ImageView) dialog.findViewById(R.id.dialog_successIcon);
        TextView msgText = (TextView) dialog.findViewById(R.id.dialog_titleVal);
        Button okBtn = (Button) dialog.findViewById(R.id.dialog_okBtn);

        if (status) {
            statusIconImageView.setImageResource(R.drawable.ic_success_icon);
            msgText.setText(message);
        } else {
            statusIconImageView.setImageResource(R.drawable.ic_nodata);
            msgText.setText(message);
        }

        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Opens a dialog that loads the image at url through the shared Volley ImageLoader. It shows a
     * placeholder drawable while loading and the system alert icon on error, and the close button
     * dismisses it.
     */
    public void showImageDialog(String url) {
        final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pws_image);

        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.dialog_pws_closeBtn);
        NetworkImageView networkImg = (NetworkImageView) dialog.findViewById(R.id.dialog_pws_imageView);
        ImageLoader imageLoader = CustomVolleyRequestQueue.getInstance(getApplicationContext()).getImageLoader();

        imageLoader.get(url, ImageLoader.getImageListener(networkImg, R.drawable.birla_aerocon_logo, android.R.drawable.ic_dialog_alert));

        networkImg.setImageUrl(url, imageLoader);

        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns N/A when the key is missing or holds JSON null, and otherwise the value as text, so
     * no part of a rebuilt plumber string is left empty for a missing field.
     */
    private String optString(JSONObject inputObj, String key) {
        if (inputObj.isNull(key)) {
            return "N/A";
        }
        return inputObj.optString(key);
    }

}
