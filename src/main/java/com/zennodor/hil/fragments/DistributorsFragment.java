/*
 * Shows distributors in a two-tab pager (existing and pipeline) and lets the user narrow it with a
 * filter button whose dialog depends on the signed-in employee's role. onCreateView clears the
 * stored role ids, picks FilterDialogX for sales-head, coo and associate users and FilterDialog
 * for everyone else, builds the tabs and wires the button. Each confirmed filter writes the choice
 * into AppPreferences, updates the role label row and calls setTabLayout, which builds a fresh
 * pager adapter so both pages are made again. The tab and page listeners keep _pos, which onResume
 * uses to return to the pipeline page.
 */
package com.zennodor.hil.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.subfragments.DistPipelineFragment;
import com.zennodor.hil.subfragments.DistributorsSubFragment;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.FilterDialog;
import com.zennodor.hil.util.FilterDialogX;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributorsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_view_distributors, container, false);
        // Role ids are reset each time the view is built, so a selection stored by an earlier
        // visit does not carry into this one.
        userPref = new AppPreferences(getActivity());
        userPref.setAssociateId(null);
        userPref.setMdoId(null);
        userPref.setAsmId(null);
        userPref.setStateheadId(null);
        userPref.setRsmId(null);
        DB db = new DB(getActivity());

        // The role is compared ignoring case, so "COO" and "coo" both choose FilterDialogX; only
        // one of filter and filter_x is created, and the listener branch below must use that same
        // one.
        if (db.getEmpRole().equalsIgnoreCase("sales-head")
                || db.getEmpRole().equalsIgnoreCase("coo")
                || db.getEmpRole().equalsIgnoreCase("associate")){
            filter_x = new FilterDialogX(getActivity(), "DistributorsFragment");

        } else filter = new FilterDialog(getActivity());
        FloatingActionButton _filter_btn = rootView.findViewById(R.id.Dist_filterBtn);
        roleLayout = rootView.findViewById(R.id.Dist_roleLayout);
        roleText = rootView.findViewById(R.id.Dist_roleText);
        roleVal = rootView.findViewById(R.id.Dist_roleVal);

        // The button is forced visible whatever the layout file sets, because every role gets a
        // filter dialog.
        _filter_btn.setVisibility(View.VISIBLE);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout_dist);

        // Exactly two tabs are added here, and their count becomes DistPagerAdapter's page count,
        // so pager positions 0 and 1 map to these two tabs in this order.
        tabLayout.addTab(tabLayout.newTab().setText("Existing"));
        tabLayout.addTab(tabLayout.newTab().setText("Pipeline"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setHasOptionsMenu(true);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The first color is for unselected tab text and the second for the selected tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.lightGreyColor), getResources().getColor(R.color.menu_header_name_color));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
        // The pager is first built here, after the tabs exist, because setTabLayout reads the tab
        // count and the selected tab position.
        setTabLayout(rootView);
        // Same three roles as the check above, so this branch always pairs with filter_x being
        // non-null.
        if (db.getEmpRole().equalsIgnoreCase("sales-head")
                || db.getEmpRole().equalsIgnoreCase("coo")|
                db.getEmpRole().equalsIgnoreCase("associate")){
            _filter_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The done listener is registered again on every click, so the latest click
                    // sets the callbacks the dialog will use.
                    filter_x.setFilterDialog(getActivity());
                    filter_x.SetOnItemClickListener(new FilterDialogX.doneListener() {
                        @Override
                        public void onDonePressed(View v) {
                            _empName = filter_x.getEmpName();
                            _empId = filter_x.getEmpId();
                            _empRole = filter_x.getEmpRole();

                            // Clear pref values
                            userPref.setAssociateId(null);
                            userPref.setMdoId(null);
                            userPref.setAsmId(null);
                            userPref.setStateheadId(null);
                            userPref.setRsmId(null);

                            // An unknown role string matches no case and leaves every id cleared,
                            // which leads to the default "select role" labels below.
                            if (_empRole != null && !TextUtils.isEmpty(_empRole)) {
                                switch (_empRole) {
                                    case "associate":
                                        userPref.setAssociateId(_empId);
                                        break;
                                    case "mdo":
                                        userPref.setMdoId(_empId);
                                        break;
                                    case "asm":
                                        userPref.setAsmId(_empId);
                                        break;
                                    case "statehead":
                                        userPref.setStateheadId(_empId);
                                        break;
                                    case "rsm":
                                        userPref.setRsmId(_empId);
                                        break;
                                }
                            }
                            // The first non-empty id in the order ASM, MDO, RSM, State Head,
                            // Associate sets the label; for example a pick with role "mdo" stores
                            // its id as the MDO id, and the row reads "MDO" with the employee's
                            // name. Note that empRole receives the selected id, not a role name.
                            if (!userPref.getAsmId().isEmpty()) {
                                empRole = userPref.getAsmId();
                                _roleVal = "ASM";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getMdoId().isEmpty()) {
                                empRole = userPref.getMdoId();
                                _roleVal = "MDO";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getRsmId().isEmpty()) {
                                empRole = userPref.getRsmId();
                                _roleVal = "RSM";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getStateheadId().isEmpty()) {
                                empRole = userPref.getStateheadId();
                                _roleVal = "State Head";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getAssociateId().isEmpty()) {
                                empRole = userPref.getAssociateId();
                                _roleVal = "Associate";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else {
                                roleText.setText(getResources().getString(R.string.distributors_role));
                                roleVal.setText(getResources().getString(R.string.distributors_select_role));
                            }
                            // The row stays hidden until a filter has been confirmed at least
                            // once.
                            roleLayout.setVisibility(View.VISIBLE);
                            // Rebuilding the pager after the preferences change makes both pages
                            // be created again.
                            setTabLayout(rootView);
                        }

                        @Override
                        public void onStateDonePressed(View v) {
                            Log.e("VisitPlan_TAG", "State Select");
                            // Clear pref values
                            userPref.setCityId(null);
                            userPref.setStateId(null);
                            userPref.setStateName(null);
                            userPref.setCityNames(null);
                            userPref.setFromDate(null);
                            userPref.setToDate(null);

                            String fromDate = null, toDate = null;
                            if (filter_x.getFromDate() != null && !filter_x.getFromDate().isEmpty()) {
                                fromDate = filter_x.getFromDate();
                                toDate = filter_x.getToDate();
                            }
                            // Dates are stored only as a pair; a from date without a to date
                            // leaves both cleared.
                            if (fromDate != null && !TextUtils.isEmpty(fromDate) &&
                                    toDate != null && !TextUtils.isEmpty(toDate)) {
                                userPref.setFromDate(fromDate);
                                userPref.setToDate(toDate);
                            }

                            // A null state id leaves both state preferences cleared; the state
                            // name is never set in this method.
                            String states = filter_x.getStateId();
                            if (states != null) {
                                userPref.setStateId(states);
                            } else {
                                userPref.setStateName(null);
                                userPref.setStateId(null);
                            }
                            try {
                                // The dialog's city ids are wrapped in an object under the key
                                // "cityIds_Val", so ids 3 and 7 are stored as
                                // {"cityIds_Val":["3","7"]} or [3,7] depending on their type, and
                                // names are stored the same way under "cityNames_Val".
                                if (filter_x.getCityId() != null) {
                                    JSONObject eventsObj = new JSONObject();
                                    JSONArray eventList = new JSONArray(filter_x.getCityId());
                                    eventsObj.put("cityIds_Val", eventList);
                                    String jsonString = eventsObj.toString();
                                    userPref.setCityId(jsonString);

                                    JSONObject _cityName = new JSONObject();
                                    JSONArray cityList = new JSONArray(filter_x.getCityName());
                                    _cityName.put("cityNames_Val", cityList);
                                    String _cityNames = _cityName.toString();
                                    userPref.setCityNames(_cityNames);
                                } else {
                                    userPref.setCityId(null);
                                    userPref.setCityNames(null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The pager is rebuilt here as well, so both pages are made again
                            // after a state, city or date change.
                            setTabLayout(rootView);
                        }
                    });
                }
            });
        } else {
            _filter_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // For other roles FilterDialog has only the employee pick and no state
                    // callback; the steps below match the FilterDialogX branch above.
                    filter.setFilterDialog(getActivity());
                    filter.SetOnItemClickListener(new FilterDialog.doneListener() {
                        @Override
                        public void onDonePressed(View v) {
                            _empName = filter.getEmpName();
                            _empId = filter.getEmpId();
                            _empRole = filter.getEmpRole();

                            // Clear pref values
                            userPref.setAssociateId(null);
                            userPref.setMdoId(null);
                            userPref.setAsmId(null);
                            userPref.setStateheadId(null);
                            userPref.setRsmId(null);

                            if (_empRole != null && !TextUtils.isEmpty(_empRole)) {
                                switch (_empRole) {
                                    case "associate":
                                        userPref.setAssociateId(_empId);
                                        break;
                                    case "mdo":
                                        userPref.setMdoId(_empId);
                                        break;
                                    case "asm":
                                        userPref.setAsmId(_empId);
                                        break;
                                    case "statehead":
                                        userPref.setStateheadId(_empId);
                                        break;
                                    case "rsm":
                                        userPref.setRsmId(_empId);
                                        break;
                                }
                            }
                            // Same fixed priority as the FilterDialogX branch: ASM, then MDO, RSM,
                            // State Head and Associate.
                            if (!userPref.getAsmId().isEmpty()) {
                                empRole = userPref.getAsmId();
                                _roleVal = "ASM";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getMdoId().isEmpty()) {
                                empRole = userPref.getMdoId();
                                _roleVal = "MDO";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getRsmId().isEmpty()) {
                                empRole = userPref.getRsmId();
                                _roleVal = "RSM";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getStateheadId().isEmpty()) {
                                empRole = userPref.getStateheadId();
                                _roleVal = "State Head";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else if (!userPref.getAssociateId().isEmpty()) {
                                empRole = userPref.getAssociateId();
                                _roleVal = "Associate";
                                roleText.setText(_roleVal);
                                roleVal.setText(_empName);
                                roleVal.setError(null);
                            } else {
                                roleText.setText(getResources().getString(R.string.distributors_role));
                                roleVal.setText(getResources().getString(R.string.distributors_select_role));
                            }
                            // The pager is rebuilt after the preferences change, as in the other
                            // branch.
                            roleLayout.setVisibility(View.VISIBLE);
                            setTabLayout(rootView);
                        }
                    });
                }
            });

        }

        return rootView;
    }

    /**
     * Called on creation and after each confirmed filter; each call replaces the adapter, so
     * earlier pages are dropped and rebuilt from getItem.
     */
    public void setTabLayout(View _tabView) {
        viewPager = (ViewPager) _tabView.findViewById(R.id.pager_dist);
        adapter = new DistPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Old page listeners are removed first so repeated calls do not stack one TabLayout sync
        // listener per rebuild.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Selecting a tab moves the pager and records its index in _pos for onResume.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                _pos = tab.getPosition();

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // This sets a separate single listener that is not cleared above; onPageScrolled reports
        // the left page during a swipe, so _pos follows the page being dragged from as well as tab
        // taps.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                _pos = i;
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The pager is moved to the tab that is already selected, so a rebuild after filtering
        // keeps the user on the same page.
        viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only index 1 needs handling, because a new adapter already starts on page 0.
        if (_pos == 1) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Built with the tab count, which is two, so getItem is asked only for positions 0 and 1.
     */
    private class DistPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        DistPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;

        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new DistributorsSubFragment();
                case 1:
                    return new DistPipelineFragment();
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
     * The tab text is replaced, not appended to, so repeated calls with "12" and then "15" end as
     * "Existing (15)"; calling before onCreateView would fail because tabLayout is still null.
     */
    public void addCountToConvertedTab(String countVal){
        tabLayout.getTabAt(0).setText("Existing ("+countVal+")");
    }

    /**
     * Same as above for the second tab, for example "Pipeline (4)".
     */
    public void addCountToPipelineTab(String countVal){
        tabLayout.getTabAt(1).setText("Pipeline ("+countVal+")");
    }

    private AppPreferences userPref;
    /**
     * Only one of filter and filter_x is created in onCreateView, depending on the employee role;
     * the other stays null.
     */
    public FilterDialog filter;
    public FilterDialogX filter_x;
    RelativeLayout roleLayout;
    TextView roleText, roleVal;
    /**
     * _roleVal starts as "Role" and is replaced with the label of the chosen role after a filter
     * is confirmed.
     */
    public String  _empName, _empId, _empRole,_roleVal= "Role";
    String empRole = null;
    TabLayout tabLayout;
    ViewPager viewPager;
    DistPagerAdapter adapter;
    /**
     * Index of the page last shown, 0 for existing and 1 for pipeline; onResume reads it to
     * restore the pipeline page.
     */
    int _pos = 0;
}
