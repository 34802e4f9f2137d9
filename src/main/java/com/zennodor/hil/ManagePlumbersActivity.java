/*
 * Keeps a list of workshop attendees as comma-joined strings and shows it through RecPWSAdapter.
 * Every entry goes through addPlumber, whether it comes from the incoming extra or from the form.
 * addPlumber appends the raw string to plumbersData and a parsed RecWorkshopInfo to plumbersInfo
 * at the same index. The adapter is bound to plumbersInfo, so each change to the lists is followed
 * by notifyDataSetChanged and showEmptyText. The form, long-press removal and Done are wired in
 * setFormView, which runs only outside view mode; back finishes without a result, which the caller
 * sees as RESULT_CANCELED.
 */
package com.zennodor.hil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennodor.hil.adapters.RecPWSAdapter;
import com.zennodor.hil.models.RecWorkshopInfo;
import com.zennodor.hil.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The attendees of a workshop, opened for a result by RecordPwsActivity with "dataState"
 * (create / view / edit) and "plumbersList". Outside view mode people can be added and removed
 * (long press). Done returns the list as "plumbersData", each entry "name,mobile,class,type".
 */
public class ManagePlumbersActivity extends AppCompatActivity {

    private static final String TAG = "ManagePlumbers";

    EditText plumNameEdit, mobileNumEdit;
    Spinner classSpinner, typeSpinner;
    Button addBtn, doneBtn;
    LinearLayout formLayout;
    TextView emptyText, removeHintText;
    RecyclerView mRecyclerView;

    String _dataState;
    /**
     * True only when dataState is "view" in any letter case; a missing extra leaves the screen
     * editable.
     */
    boolean isViewable = false;
    private AppPreferences userPref;
    private RecPWSAdapter mAdapter;

    /**
     * These two lists are parallel: index i in each one describes the same person. plumbersData
     * keeps each entry exactly as it will be returned.
     */
    private ArrayList<String> plumbersData = new ArrayList<>();
    /**
     * The adapter holds this list, so it changes only through addPlumber or the removal dialog,
     * and each change is followed by notifyDataSetChanged.
     */
    private List<RecWorkshopInfo> plumbersInfo = new ArrayList<>();

    /**
     * Spinner positions index straight into these lists, because each spinner's adapter is built
     * on them.
     */
    private final List<String> _mClass = new ArrayList<>();
    private final List<String> _mType = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_plumbers);

        userPref = new AppPreferences(this);
        _dataState = getIntent().getStringExtra("dataState");
        isViewable = "view".equalsIgnoreCase(_dataState);
        Log.e(TAG, "dataState: " + String.valueOf(_dataState));

        formLayout = (LinearLayout) findViewById(R.id.managePlumbers_formLayout);
        plumNameEdit = (EditText) findViewById(R.id.managePlumbers_nameEdit);
        mobileNumEdit = (EditText) findViewById(R.id.managePlumbers_mobileEdit);
        classSpinner = (Spinner) findViewById(R.id.managePlumbers_classSelect);
        typeSpinner = (Spinner) findViewById(R.id.managePlumbers_typeSelect);
        addBtn = (Button) findViewById(R.id.managePlumbers_addBtn);
        doneBtn = (Button) findViewById(R.id.managePlumbers_doneBtn);
        emptyText = (TextView) findViewById(R.id.managePlumbers_emptyText);
        removeHintText = (TextView) findViewById(R.id.managePlumbers_removeHint);
        mRecyclerView = (RecyclerView) findViewById(R.id.managePlumbers_list);

        findViewById(R.id.managePlumbers_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Incoming entries are added before the adapter is built, so they appear on the first
        // layout without a notify call.
        ArrayList<String> plumbersList = getIntent().getStringArrayListExtra("plumbersList");
        if (plumbersList != null) {
            for (String plumber : plumbersList) {
                addPlumber(plumber);
            }
        }

        mAdapter = new RecPWSAdapter(this, plumbersInfo);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        if (isViewable) {
            formLayout.setVisibility(View.GONE);
            removeHintText.setVisibility(View.GONE);
            doneBtn.setVisibility(View.GONE);
        } else {
            // setFormView registers the long-press listener on mAdapter, so it has to run after
            // the adapter is created above.
            setFormView();
        }
        showEmptyText();
    }

    private void setFormView() {
        // The class choices are fixed; index 0, "A", is the default the form resets to after each
        // add.
        _mClass.add("A");
        _mClass.add("B");
        _mClass.add("C");

        // The pipes category offers Plumber and putty offers Painter. Shop Boy is always offered.
        if (userPref.getCategory().equalsIgnoreCase("pipes")) {
            // With category "pipes" the type list is Plumber, Shop Boy. With "putty" it is
            // Painter, Shop Boy. Any other category gives only Shop Boy, and the first item is the
            // reset default.
            _mType.add("Plumber");
        }
        if (userPref.getCategory().equalsIgnoreCase("putty")) {
            _mType.add("Painter");
        }
        _mType.add("Shop Boy");

        ArrayAdapter<String> classAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_title, _mClass);
        classAdapter.setDropDownViewResource(R.layout.spinner_item);
        classSpinner.setAdapter(classAdapter);

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_title, _mType);
        typeAdapter.setDropDownViewResource(R.layout.spinner_item);
        typeSpinner.setAdapter(typeAdapter);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = plumNameEdit.getText().toString().trim();
                String mobile = mobileNumEdit.getText().toString().trim();
                // Entries are split at commas by RecordPwsActivity, so no field may hold one.
                if (TextUtils.isEmpty(name)) {
                    plumNameEdit.setError("Please enter the Name!");
                    plumNameEdit.requestFocus();
                } else if (name.contains(",")) {
                    plumNameEdit.setError("Name cannot contain a comma!");
                    plumNameEdit.requestFocus();
                } else if (mobile.length() < 10 || mobile.contains(",")) {
                    mobileNumEdit.setError("Please enter a Valid Phone Number!");
                    mobileNumEdit.requestFocus();
                } else {
                    String plumClass = _mClass.get(classSpinner.getSelectedItemPosition());
                    String plumType = _mType.get(typeSpinner.getSelectedItemPosition());
                    // The fields are joined in the order addPlumber splits them, e.g. a name, a
                    // mobile, class B and type Shop Boy give "name,mobile,B,Shop Boy".
                    addPlumber(name + "," + mobile + "," + plumClass + "," + plumType);
                    mAdapter.notifyDataSetChanged();
                    showEmptyText();
                    plumNameEdit.setText("");
                    mobileNumEdit.setText("");
                    classSpinner.setSelection(0);
                    typeSpinner.setSelection(0);
                }
            }
        });

        mAdapter.SetOnItemLongClickListener(new RecPWSAdapter.OnItemLongClickListener() {
            @Override
            public void OnItemLongClick(View view, final int position) {
                // Positions outside the list are ignored, so the get below cannot go out of range.
                if (position < 0 || position >= plumbersData.size()) {
                    return;
                }
                new AlertDialog.Builder(ManagePlumbersActivity.this)
                        .setMessage("Remove " + plumbersInfo.get(position).rName + "?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Removing at the same index from both lists keeps them parallel;
                                // position was captured when the long press opened the dialog.
                                plumbersData.remove(position);
                                plumbersInfo.remove(position);
                                mAdapter.notifyDataSetChanged();
                                showEmptyText();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // plumbersData is returned as is, so the caller receives each entry exactly as it
                // was added or passed in.
                intent.putStringArrayListExtra("plumbersData", plumbersData);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Adds one "name,mobile,class,type" entry to both lists. Missing parts show as "N/A".
     */
    private void addPlumber(String plumber) {
        // split drops trailing empty strings, so "name,mobile,," gives two parts and class and
        // type become "N/A". An empty string gives one empty part, so the name is empty rather
        // than "N/A".
        String[] parts = plumber.split(",");
        RecWorkshopInfo info = new RecWorkshopInfo();
        info.rName = parts.length > 0 ? parts[0] : "N/A";
        info.rMobileNum = parts.length > 1 ? parts[1] : "N/A";
        info.rClass = parts.length > 2 ? parts[2] : "N/A";
        info.rType = parts.length > 3 ? parts[3] : "N/A";
        plumbersData.add(plumber);
        plumbersInfo.add(info);
    }

    private void showEmptyText() {
        // Called after every change to the lists, so the empty message follows plumbersData.
        emptyText.setVisibility(plumbersData.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
