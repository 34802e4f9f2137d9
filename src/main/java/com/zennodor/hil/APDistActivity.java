/*
 * Hosts a multi-step screen whose steps are fragments swapped into R.id.APD_container_body. The
 * public nextSelected and backSelected take a step number and replace the current fragment with
 * the matching one. The intent extra parentName sets whether the screen edits existing details or
 * enters new data, and the getters expose that state and the edit payload to other code. Both the
 * toolbar's back button and the system back key lead to one confirmation dialog. Confirming clears
 * the stored category and finishes the activity.
 */
package com.zennodor.hil;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.zennodor.hil.fragments.APDFirstFragment;
import com.zennodor.hil.fragments.APDPipesFragment;
import com.zennodor.hil.fragments.APDPuttyFragment;
import com.zennodor.hil.util.AppPreferences;

public class APDistActivity extends AppCompatActivity  {

    /**
     * distID and json are set only when parentName equals "edit", ignoring case. parentState is
     * set for "edit" or "newData" and stays null for any other or missing value.
     */
    private String distID, json, parentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apdist);

        // LOAD BASIC ELEMENTS
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own back button and onBackPressed both call showAlertDialog, so leaving
        // this screen always needs a confirmation.
        mToolbar.findViewById(R.id.APD_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                showAlertDialog();
            }
        });
        // The navigation icon is removed, zero insets are applied and up navigation is disabled,
        // so the custom button is the only back control in the bar.
        mToolbar.setNavigationIcon(null);
        mToolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        String parent =  getIntent().getStringExtra("parentName");

        if(parent != null && parent.equalsIgnoreCase("edit")) {
            Log.e("APD", "Edit");

            this.parentState = parent;
            this.json = getIntent().getStringExtra("edit_dist_details");
            this.distID = getIntent().getStringExtra("distID");
        }
        else if(parent != null && parent.equalsIgnoreCase("newData"))
            this.parentState = parent;

        // SET FIRST FRAGMENT TO LOAD
        if (savedInstanceState == null)
            setFirstFragment();

    }

    /**
     * Called only when savedInstanceState is null, because after recreation the fragment manager
     * restores the fragment that was showing. Calling it then would reset the user to the first
     * step.
     */
    private void setFirstFragment(){

        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        APDFirstFragment mFragment = new APDFirstFragment();
        // replace swaps out whatever fragment occupies the container. No transaction here is added
        // to the back stack, so steps are never popped by back navigation.
        mTransaction.replace(R.id.APD_container_body, mFragment);
        mTransaction.commit();

    }

    private void setPipesFragment(){

        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        APDPipesFragment mFragment = new APDPipesFragment();
        mTransaction.replace(R.id.APD_container_body, mFragment);
        mTransaction.commit();
    }

    private void setPuttyFragment(){

        FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
        APDPuttyFragment mFragment = new APDPuttyFragment();
        mTransaction.replace(R.id.APD_container_body, mFragment);
        mTransaction.commit();
    }

    /**
     * Step 1 shows the pipes fragment and step 2 the putty fragment. Step 3 and any other value
     * leave the current fragment in place.
     */
    public void nextSelected(int pos){

        // REPLACE VIEWS ACCORDINGLY
        switch (pos){
            case 1: setPipesFragment(); break;
            case 2: setPuttyFragment(); break;
            case 3: break;

        }
    }

    /**
     * Step 1 returns to the first fragment and step 2 to the pipes fragment. Any other number is
     * ignored.
     */
    public void backSelected(int pos){

        switch (pos){
            case 1: setFirstFragment(); break;
            case 2: setPipesFragment(); break;

        }

    }

    @Override
    public void onBackPressed() {
        showAlertDialog();
    }

    private void showAlertDialog() {
        // build alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // set message of alert dialog
        dialogBuilder.setTitle(getResources().getString(R.string.app_name));
        dialogBuilder.setMessage("Do you want to go back to Distributors List? All unsaved changes gets Discarded!")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The stored category is reset to null before the activity finishes.
                        new AppPreferences(APDistActivity.this).setCategory(null);
                        finish();
                    }
                })
                // negative button text and action
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // show alert dialog
        dialogBuilder.show();
    }

    /**
     * These return null unless the activity was started with parentName "edit". parentState is
     * also set for "newData".
     */
    public String getParentState() { return parentState; }

    public String getJson() {
        return json;
    }

    public String getDistID() {
        return distID;
    }
}
