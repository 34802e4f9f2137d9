/*
 * Hosts two pages, QR scanning and manual entry, inside a tabbed ViewPager and sets its title from
 * the "activityMode" intent extra. onCreate reads the extra, sets up the toolbar, adds the two
 * tabs, and only then calls setTabLayout, which sizes the pager adapter from the tab count. The
 * tabs and the pager are linked both ways, so swiping moves the tab indicator and tapping a tab
 * moves the pager. getActivityMode returns the mode that was read.
 */
package com.zennodor.hil;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.zennodor.hil.fragments.plantfragments.SubPlantManualEntryFragment;
import com.zennodor.hil.fragments.plantfragments.SubPlantScanQRFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PlantADCodesActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    /**
     * Holds the raw "activityMode" extra. It may be null, or a value other than "activate" or
     * "deactivate".
     */
    private String activityParent;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plant_adcodes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.plantADCodes_toolbar);
        toolbar.setTitle("");
        toolbar.findViewById(R.id.plantADCodes_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView mTitle = (TextView) toolbar.findViewById(R.id.plantADCodes_titleText);
        activityParent = getIntent().getStringExtra("activityMode");

        // Only "activate" and "deactivate" change the title, ignoring case. Any other value, or a
        // missing one, leaves the title text as the layout defines it.
        if (activityParent != null && !activityParent.isEmpty()) {
            if (activityParent.equalsIgnoreCase("activate")) {
                mTitle.setText(getApplication().getResources().getString(R.string.plant_ad_codes_activate_title));
            } else if (activityParent.equalsIgnoreCase("deactivate")) {
                mTitle.setText(getApplication().getResources().getString(R.string.plant_ad_codes_deactivate_title));
            }
        }
        // The navigation icon and content insets are cleared so the toolbar shows only the custom
        // back button and title view from the layout.
        toolbar.setNavigationIcon(null);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        tabLayout = (TabLayout) findViewById(R.id.plantADCodes_tab_layout);

        tabLayout.addTab(tabLayout.newTab().setText("Scan QR"));
        tabLayout.addTab(tabLayout.newTab().setText("Manual Entry"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabTextColors(getResources().getColor(R.color.lightGreyColor), getResources().getColor(R.color.menu_header_name_color));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));

        // Must run after both addTab calls, because the adapter takes its page count from
        // tabLayout.getTabCount() when it is constructed.
        setTabLayout();
    }

    /**
     * The page-change listener moves the tab selection when the user swipes, and onTabSelected
     * moves the pager when a tab is tapped. Unselect and reselect are left empty, so tapping the
     * current tab does nothing.
     */
    public void setTabLayout() {

        final ViewPager viewPager = (ViewPager) findViewById(R.id.plantADCodes_pager);

        final DashboardPagerAdapter adapter = new DashboardPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * FragmentStatePagerAdapter creates a page fragment through getItem when a page is needed, so
     * each page is a new instance rather than a cached one.
     */
    private class DashboardPagerAdapter extends FragmentStatePagerAdapter {

        int mNumOfTabs;

        DashboardPagerAdapter(FragmentManager fm, int NumOfTabs) {

            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            // Positions match the tab order added in onCreate: 0 is "Scan QR" and 1 is "Manual
            // Entry". With two tabs, getCount is 2 and the default branch is never reached; a
            // third tab would need its own case here.
            switch (position) {
                case 0:
                    return new SubPlantScanQRFragment();
                case 1:
                    return new SubPlantManualEntryFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    /**
     * Returns the mode exactly as received, which may be null, so callers must check it before
     * comparing.
     */
    public String getActivityMode() {
        return this.activityParent;
    }

}
