/*
 * Shows a list of scanned serial numbers passed in through the intent, each row tagged with a
 * colour status for PlantScanQRListAdapter. The "activityMode" extra chooses which lists are read
 * and how they are combined: "invalid" and "valid" both compare "couponsList" with "totalList" but
 * in opposite directions, while "count" lists "totalList" unmarked. When the list a mode depends
 * on is missing, the RecyclerView is hidden and an empty-list view is shown instead.
 */
package com.zennodor.hil;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zennodor.hil.adapters.PlantScanQRListAdapter;
import com.zennodor.hil.models.SubPlantSerialNumbersModel;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PlantScanQRListActivity extends AppCompatActivity {
    /**
     * Both lists are created in the constructor, but getStringArrayListExtra can replace them with
     * null when an extra is absent. That is why the display code checks for null again.
     */
    List<String> validCodes, totalList;

    public PlantScanQRListActivity() {
        validCodes = new ArrayList<>();
        totalList = new ArrayList<>();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plant_scan_qr_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.plantScanQRList_toolbar);
        toolbar.setTitle("");
        toolbar.findViewById(R.id.plantScanQRList_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView mTitle = (TextView) toolbar.findViewById(R.id.plantScanQRList_titleText);

        String activityParent = getIntent().getStringExtra("activityMode");
        // The title is the same for every mode; activityMode only changes the list contents.
        mTitle.setText(getApplication().getResources().getString(R.string.plant_sc_valid_title));

        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        // "invalid" and "valid" read the same two extras. They differ only in the argument order
        // passed to getValidCodes below.
        if (activityParent != null && !activityParent.isEmpty()) {
            if (activityParent.equalsIgnoreCase("invalid")) {
                validCodes = getIntent().getStringArrayListExtra("couponsList");
                totalList = getIntent().getStringArrayListExtra("totalList");
            } else if (activityParent.equalsIgnoreCase("valid")) {
                validCodes = getIntent().getStringArrayListExtra("couponsList");
                totalList = getIntent().getStringArrayListExtra("totalList");
            } else if (activityParent.equalsIgnoreCase("count")) {
                totalList = getIntent().getStringArrayListExtra("totalList");
            }
        }

        RecyclerView scanId_list = (RecyclerView) findViewById(R.id.plantScanQRList_list);
        scanId_list.setHasFixedSize(true);
        scanId_list.setLayoutManager(new LinearLayoutManager(this));

        if (activityParent != null && !activityParent.isEmpty() && activityParent.equalsIgnoreCase("invalid")) {
            if (validCodes != null) {
                // In this mode the rows come from totalList, and each one is green if couponsList
                // contains it and red otherwise. Example: totalList [A, B, C] with couponsList [B]
                // gives A red, B green, C red.
                scanId_list.setAdapter(new PlantScanQRListAdapter(this, getValidCodes(totalList, validCodes)));
            } else {
                scanId_list.setVisibility(View.GONE);
                TextView noList = (TextView) findViewById(R.id.plantScanQRList_noListView);
                noList.setVisibility(View.VISIBLE);
            }
        } else if (activityParent != null && !activityParent.isEmpty() && activityParent.equalsIgnoreCase("valid")) {
            if (validCodes != null) {
                // In this mode the rows come from couponsList, checked against totalList. With the
                // same data as above, the only row is B, shown in green.
                scanId_list.setAdapter(new PlantScanQRListAdapter(this, getValidCodes(validCodes, totalList)));
            } else {
                scanId_list.setVisibility(View.GONE);
                TextView noList = (TextView) findViewById(R.id.plantScanQRList_noListView);
                noList.setVisibility(View.VISIBLE);
            }
        } else if (activityParent != null && !activityParent.isEmpty() && activityParent.equalsIgnoreCase("count")) {
            if (totalList != null) {
                scanId_list.setAdapter(new PlantScanQRListAdapter(this, getTotalCodes(totalList)));
            } else {
                scanId_list.setVisibility(View.GONE);
                TextView noList = (TextView) findViewById(R.id.plantScanQRList_noListView);
                noList.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Produces one row per entry of the first list, in its order, and keeps duplicates as separate
     * rows. The second list is only used for membership through contains, which compares strings
     * with equals, so a match must be exact and case-sensitive.
     */
    private List<SubPlantSerialNumbersModel> getValidCodes(List<String> validCodes, List<String> totalList) {
        List<SubPlantSerialNumbersModel> validSerialNumbers = new ArrayList<>();
        for (int j = 0; j < validCodes.size(); j++) {
            SubPlantSerialNumbersModel serialNumbersData = new SubPlantSerialNumbersModel();
            if (totalList.contains(validCodes.get(j))) {
                serialNumbersData.setSerialNumber(validCodes.get(j));
                serialNumbersData.setStatus("green");
            } else {
                serialNumbersData.setSerialNumber(validCodes.get(j));
                serialNumbersData.setStatus("red");
            }
            validSerialNumbers.add(serialNumbersData);
        }
        return validSerialNumbers;
    }

    /**
     * Marks every code "black", meaning a row with no valid or invalid judgement. The parameter
     * here is the total list of codes, despite its name.
     */
    private List<SubPlantSerialNumbersModel> getTotalCodes(List<String> validCodes) {
        List<SubPlantSerialNumbersModel> validSerialNumbers = new ArrayList<>();
        for (int j = 0; j < validCodes.size(); j++) {
            SubPlantSerialNumbersModel serialNumbersData = new SubPlantSerialNumbersModel();
            serialNumbersData.setSerialNumber(validCodes.get(j));
            serialNumbersData.setStatus("black");

            validSerialNumbers.add(serialNumbersData);
        }
        return validSerialNumbers;
    }
}
