/*
 * Gives two buttons that each open PlantADCodesActivity, one passing "activate" and the other
 * "deactivate" under the activityMode extra. One screen therefore serves both modes and reads the
 * extra to choose between them.
 */
package com.zennodor.hil.fragments.plantfragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.zennodor.hil.PlantADCodesActivity;
import com.zennodor.hil.R;

public class PlantScannerFragment extends Fragment {

    /**
     * Application context taken in onCreateView and used only to build the intents.
     */
    private Context ctx;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the soft keyboard using this fragment's window token, which exists once
        // onCreateView has returned.
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plant_scanner, container, false);

        ctx = getActivity().getApplicationContext();

        RelativeLayout activatedBtn, deactivatedBtn;

        activatedBtn = view.findViewById(R.id.plantScanner_activatedBtn);
        deactivatedBtn = view.findViewById(R.id.plantScanner_deactivatedBtn);

        activatedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent plntCdIntent = new Intent(ctx, PlantADCodesActivity.class);
                plntCdIntent.putExtra("activityMode", "activate");
                // The fragment starts the activity itself, so no new-task flag is needed even
                // though the intent was built from the application context.
                startActivity(plntCdIntent);
            }
        });

        deactivatedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent plntCdIntent = new Intent(ctx, PlantADCodesActivity.class);
                plntCdIntent.putExtra("activityMode", "deactivate");
                startActivity(plntCdIntent);
            }
        });

        return view;
    }
}
