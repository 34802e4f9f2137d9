/*
 * Shows a retailer screen with two swipeable tabs, Existing and Pipeline, and a floating filter
 * button whose dialog depends on the logged-in employee's role read from DB. Choosing an employee
 * in the dialog clears the five role id entries in AppPreferences, stores the chosen id under its
 * role, shows the role and name in a header row, and rebuilds the pager. The FilterDialogX path
 * also stores state, city and date filters the same way. setTabLayout builds the pages anew each
 * time, and _pos keeps the last page index so onResume can return to Pipeline.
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
import com.zennodor.hil.subfragments.RetPipelineFragment;
import com.zennodor.hil.subfragments.RetailersSubFragment;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.FilterDialog;
import com.zennodor.hil.util.FilterDialogX;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailersFragment extends Fragment {

    TabLayout tabLayout;
    ViewPager viewPager;
    DistPagerAdapter adapter;
    private AppPreferences userPref;
    DB dataBase;
    FloatingActionButton filterBtn;
    /**
     * Only one of these two dialogs is created in onCreateView, picked by role; the other stays
     * null, and each click listener uses only the one created alongside it.
     */
    public FilterDialog filter;
    public FilterDialogX filter_x;
    /**
     * Hold the last employee chosen in a dialog; _roleVal starts as "Role" and becomes the role
     * label shown in the header after a pick.
     */
    public String _empName, _empId, _empRole, _roleVal = "Role";
    RelativeLayout roleLayout;
    TextView roleText, roleVal;
    /**
     * Receives the chosen employee's id, not a role name, taken from whichever role entry is
     * filled.
     */
    String empRole = null;
    /**
     * Index of the current pager page, 0 for Existing and 1 for Pipeline; updated by tab selection
     * and by page scrolling, and read in onResume.
     */
    int _pos = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_retailers, container, false);
        userPref = new AppPreferences(getActivity());
        // Clears the role ids when the view is built, so an employee selection stored earlier does
        // not carry into this screen.
        userPref.setAssociateId(null);
        userPref.setMdoId(null);
        userPref.setAsmId(null);
        userPref.setStateheadId(null);
        userPref.setRsmId(null);

        dataBase = new DB(getActivity());
        // The role match is case-insensitive: "sales-head", "coo" or "associate" get
        // FilterDialogX, whose listener here also handles state, city and date filters; every
        // other role gets FilterDialog, whose listener here handles only the employee pick.
        if (dataBase.getEmpRole().equalsIgnoreCase("sales-head") ||
                dataBase.getEmpRole().equalsIgnoreCase("coo") ||
                dataBase.getEmpRole().equalsIgnoreCase("associate")) {
            filter_x = new FilterDialogX(getActivity(), "RetailerFragment");
        } else
            filter = new FilterDialog(getActivity());

        filterBtn = (FloatingActionButton) rootView.findViewById(R.id.Retailers_filterBtn);
        roleLayout = (RelativeLayout) rootView.findViewById(R.id.Ret_roleLayout);
        roleText = (TextView) rootView.findViewById(R.id.Ret_roleText);
        roleVal = (TextView) rootView.findViewById(R.id.Ret_roleVal);

        // Makes the filter button visible for every role except exactly "mdo"; this comparison,
        // unlike the role tests around it, is case-sensitive.
        if (!dataBase.getEmpRole().equals("mdo"))
            filterBtn.setVisibility(View.VISIBLE);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout_ret);
        tabLayout.addTab(tabLayout.newTab().setText("Existing"));
        tabLayout.addTab(tabLayout.newTab().setText("Pipeline"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setHasOptionsMenu(true);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabTextColors(getResources().getColor(R.color.lightGreyColor), getResources().getColor(R.color.menu_header_name_color));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));

        // Builds the pager once here, which also sets viewPager before onResume reads it.
        setTabLayout(rootView);
        // Repeats the role test from above so the click listener uses the same dialog that was
        // created; the two branches differ only in dialog type and the extra state callback.
        if (dataBase.getEmpRole().equalsIgnoreCase("sales-head") ||
                dataBase.getEmpRole().equalsIgnoreCase("coo") ||
                dataBase.getEmpRole().equalsIgnoreCase("associate")) {

            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shows the dialog and registers a fresh done listener on each click; the
                    // listener captures rootView so it can rebuild the pager afterwards.
                    filter_x.setFilterDialog(getActivity());
                    filter_x.SetOnItemClickListener(new FilterDialogX.doneListener() {
                        @Override
                        public void onDonePressed(View view) {
                            _empName = filter_x.getEmpName();
                            _empId = filter_x.getEmpId();
                            _empRole = filter_x.getEmpRole();

                            // Clears all five ids first so only the newly chosen role carries an
                            // id; an empty or unrecognised role leaves all five cleared and the
                            // header falls to the placeholder text.
                            userPref.setAssociateId(null);
                            userPref.setMdoId(null);
                            userPref.setAsmId(null);
                            userPref.setStateheadId(null);
                            userPref.setRsmId(null);

                            if (_empRole != null && !TextUtils.isEmpty(_empRole)) {
                                switch (_empRole) {
                                    case "rsm":
                                        userPref.setRsmId(_empId);
                                        break;
                                    case "statehead":
                                        userPref.setStateheadId(_empId);
                                        break;
                                    case "asm":
                                        userPref.setAsmId(_empId);
                                        break;
                                    case "mdo":
                                        userPref.setMdoId(_empId);
                                        break;
                                    case "associate":
                                        userPref.setAssociateId(_empId);
                                        break;
                                }
                            }

                            // At most one id is set above, so at most one branch matches. These
                            // checks call isEmpty directly, so each getter must return a string
                            // rather than null after its id is cleared. Example: role "mdo" with
                            // id "42" sets only the MDO id, so the ASM check fails, the MDO branch
                            // sets empRole to "42" and shows "MDO" beside the chosen name.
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
                                // No role id is set, so the header shows the generic role prompt
                                // strings instead of a name.
                                roleText.setText(getResources().getString(R.string.distributors_role));
                                roleVal.setText(getResources().getString(R.string.distributors_select_role));
                            }
                            // The header row becomes visible after any Done press, including the
                            // placeholder case.
                            roleLayout.setVisibility(View.VISIBLE);
                            // Replaces the adapter so both pages are created anew after the
                            // preferences change, then returns to the selected tab.
                            setTabLayout(rootView);
                        }

                        @Override
                        public void onStateDonePressed(View view) {
                            Log.e("VisitPlan_TAG", "State Select");
                            // Clears every location and date entry first, so a filter removed in
                            // the dialog does not linger from an earlier choice.
                            userPref.setCityId(null);
                            userPref.setStateId(null);
                            userPref.setStateName(null);
                            userPref.setCityNames(null);
                            userPref.setFromDate(null);
                            userPref.setToDate(null);

                            String fromDate = null;
                            String toDate = null;
                            // toDate is read only when fromDate is non-empty, and the pair is
                            // stored only when both are non-empty; a start without an end leaves
                            // both dates cleared.
                            if (filter_x.getFromDate() != null && !filter_x.getFromDate().isEmpty()) {
                                fromDate = filter_x.getFromDate();
                                toDate = filter_x.getToDate();
                            }

                            if (fromDate != null && !TextUtils.isEmpty(fromDate) && toDate != null && !TextUtils.isEmpty(toDate)) {
                                userPref.setFromDate(fromDate);
                                userPref.setToDate(toDate);
                            }

                            String stateIds = filter_x.getStateId();
                            // A non-null state id stores only the id, so the state name cleared
                            // above stays null in both branches.
                            if (stateIds != null) {
                                userPref.setStateId(stateIds);
                            } else {
                                userPref.setStateName(null);
                                userPref.setStateId(null);
                            }

                            try {
                                // City ids and names are each stored as a JSON object string with
                                // one key, "cityIds_Val" or "cityNames_Val", holding an array of
                                // the values; names are read only when ids are non-null, so two
                                // cities give two objects whose arrays each hold two entries.
                                if (filter_x.getCityId() != null) {
                                    JSONObject json_cityIds = new JSONObject();
                                    json_cityIds.put("cityIds_Val", new JSONArray(filter_x.getCityId()));
                                    String cityIds = json_cityIds.toString();
                                    userPref.setCityId(cityIds);

                                    JSONObject json_cityNames = new JSONObject();
                                    json_cityNames.put("cityNames_Val", new JSONArray(filter_x.getCityName()));
                                    String cityNames = json_cityNames.toString();
                                    userPref.setCityNames(cityNames);
                                } else {
                                    userPref.setCityId(null);
                                    userPref.setCityNames(null);
                                }
                            } catch (JSONException e) {
                                // If building either array fails, the exception is only printed:
                                // an id string already stored stays, entries not yet reached keep
                                // the null set above, and the pager is still rebuilt below.
                                e.printStackTrace();
                            }
                            // Rebuilds the pager after the location and date filters change, as
                            // the employee path does.
                            setTabLayout(rootView);
                        }
                    });

                }
            });
        } else {
            // Same employee flow as the FilterDialogX listener, but through FilterDialog and with
            // no state, city or date callback.
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter.setFilterDialog(getActivity());
                    filter.SetOnItemClickListener(new FilterDialog.doneListener() {

                        @Override
                        public void onDonePressed(View view) {
                            _empName = filter.getEmpName();
                            _empId = filter.getEmpId();
                            _empRole = filter.getEmpRole();

                            userPref.setAssociateId(null);
                            userPref.setMdoId(null);
                            userPref.setAsmId(null);
                            userPref.setStateheadId(null);
                            userPref.setRsmId(null);

                            if (_empRole != null && !TextUtils.isEmpty(_empRole)) {
                                switch (_empRole) {
                                    case "rsm":
                                        userPref.setRsmId(_empId);
                                        break;
                                    case "statehead":
                                        userPref.setStateheadId(_empId);
                                        break;
                                    case "asm":
                                        userPref.setAsmId(_empId);
                                        break;
                                    case "mdo":
                                        userPref.setMdoId(_empId);
                                        break;
                                    case "associate":
                                        userPref.setAssociateId(_empId);
                                        break;
                                }
                            }

                            // Same check order and the same need for non-null getter results as in
                            // the FilterDialogX listener.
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
                            roleLayout.setVisibility(View.VISIBLE);


                            // Rebuilds the pages after the chosen role id changes.
                            setTabLayout(rootView);
                        }
                    });
                }
            });
        }
        return rootView;
    }

    /**
     * Creates a new adapter from this fragment's child fragment manager with one page per tab
     * (two), and opens the page of the selected tab. It also wires tab clicks and swipes to each
     * other.
     */
    public void setTabLayout(View rootView) {
        // Looks the pager up on each call; since rootView is always the same view, repeated calls
        // reuse one ViewPager and only swap its adapter.
        viewPager = (ViewPager) rootView.findViewById(R.id.pager_ret);
        adapter = new DistPagerAdapter
                (getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Removes listeners added by earlier calls before adding the tab sync listener, so
        // rebuilding the pager after each filter does not stack duplicates.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // setOnTabSelectedListener replaces any listener from an earlier call; a tab click moves
        // the pager and records the index in _pos.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                viewPager.setCurrentItem(tab.getPosition());
                _pos = pos;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // setOnPageChangeListener keeps one extra listener, replaced on each call and separate
        // from the list cleared above. onPageScrolled reports the page at the left edge while
        // swiping, so _pos follows drags before a page settles.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {
                _pos = position;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // After the new adapter is set, returns the pager to the tab still selected, so Pipeline
        // (1) stays open after a filter is applied.
        viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only index 1 is restored; at 0 the pager is left as it is.
        if (_pos == 1)
            viewPager.setCurrentItem(1);
    }

    /**
     * FragmentStatePagerAdapter may destroy pages that go off screen and call getItem again later,
     * so getItem returns a new instance on every call.
     */
    private class DistPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Set from the tab count, so the pager shows one page per tab.
         */
        int mNumOfTabs;

        DistPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 maps to the Existing tab and 1 to Pipeline, matching the order the tabs
            // are added in onCreateView; with getCount returning the tab count of two, the pager
            // never asks for the default case.
            switch (position) {
                case 0:
                    RetailersSubFragment tab1 = new RetailersSubFragment();
                    return tab1;
                case 1:
                    RetPipelineFragment tab2 = new RetPipelineFragment();
                    return tab2;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Equals the tab count passed in, so a tab added without a matching case in getItem
            // would get a null page.
            return mNumOfTabs;
        }

    }
}
