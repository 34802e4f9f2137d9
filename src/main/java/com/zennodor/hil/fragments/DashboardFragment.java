/*
 * Runs the dashboard screen: three tabs (Finance, Customer, Operations) backed by a ViewPager,
 * plus a button that opens a filter dialog. Each time the view is created, the stored employee ids
 * and dates in AppPreferences are cleared, the category gets a default, and the pager is built.
 * The dialog reports back through two callbacks. One handles state, city and dates; the other
 * handles an employee, role and dates. Each callback writes its choices into AppPreferences and
 * then calls setTabLayout, which builds a new adapter so fresh child fragments are created after
 * the preferences change.
 */
package com.zennodor.hil.fragments;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;
import com.zennodor.hil.util.FilterDialogX;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    AppPreferences userPref;
    FloatingActionButton filterBtn;
    /**
     * Created with the "dashboard" mode in onCreateView; the callbacks read the user's selections
     * back from it.
     */
    public FilterDialogX filter;
    Context ctx;
    DB dataBase;
    /**
     * Overwritten with the dialog's city names each time the state filter is applied.
     */
    private List<String> cityList = new ArrayList<String>();
    public String stateName;
    public ProgressDialog dialog;

    TabLayout tabLayout;

    RelativeLayout roleLayout;
    TextView roleVal,roleText;
    /**
     * _roleVal starts as the placeholder "Role" and is replaced by the matched role label in
     * onDonePressed.
     */
    public String _empName, _empId, _empRole,_roleVal = "Role";
    /**
     * Holds the selected employee's id, not the role name; it is set only when one of the five
     * role ids is non-empty.
     */
    String empRole = null;

    /**
     * Starts empty and becomes null when the dialog returns no from date; a pair is written to
     * preferences only when both values are non-empty.
     */
    private String _fromDate = "";
    private String _toDate = "";

    private HorizontalScrollView hsvLayout;
    /**
     * Closes any soft keyboard left open from the previous screen. getView() is non-null here
     * because onActivityCreated runs after onCreateView has returned the root view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        ctx = getActivity().getApplicationContext();
        userPref = new AppPreferences(ctx);

        // Every new dashboard view starts without an employee or date filter; state and city
        // preferences are not cleared here.
        userPref.setAssociateId(null);
        userPref.setMdoId(null);
        userPref.setAsmId(null);
        userPref.setStateheadId(null);
        userPref.setRsmId(null);
        userPref.setFromDate(null);
        userPref. setToDate(null);

        // A saved category of "all" (any case), or none (cleared by the distributor form), is
        // replaced with "pipes" before the tabs are built.
        if (TextUtils.isEmpty(userPref.getCategory()) || userPref.getCategory().equalsIgnoreCase("all")) {
            userPref.setCategory("pipes");
        }
        dataBase = new DB(getActivity());

        // A new dialog helper is made per view and its employee and date fields are nulled, so no
        // earlier selection carries over.
        filter = new FilterDialogX(getActivity(),"dashboard");
        filter.setEmpName(null);
        filter.setEmpId(null);
        filter.setEmpRole(null);
        filter.setFromDate(null);
        filter.setToDate(null);
        filterBtn = rootView.findViewById(R.id.Dashboard_filterBtn);
        filterBtn.setVisibility(View.VISIBLE);

        hsvLayout = rootView.findViewById(R.id.hsvLayout);
        roleLayout = rootView.findViewById(R.id.dashboard_roleLayout);
        roleText = rootView.findViewById(R.id.dashboard_roleText);
        roleVal = rootView.findViewById(R.id.dashboard_roleVal);

        ///***** Tabs layout ****////
        tabLayout =  rootView.findViewById(R.id.tab_layout);
        // Tab order must match the positions in DashboardPagerAdapter.getItem: 0 Finance, 1
        // ConsumersFragment, 2 Operations.
        tabLayout.addTab(tabLayout.newTab().setText("Finance"));
        tabLayout.addTab(tabLayout.newTab().setText("Customer"));
        tabLayout.addTab(tabLayout.newTab().setText("Operations"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setHasOptionsMenu(true);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabTextColors(getResources().getColor(R.color.lightGreyColor), getResources().getColor(R.color.menu_header_name_color));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tab_indicator_color));
        // Must run after the tabs are added, because the adapter takes its page count from
        // tabLayout.getTabCount(), which is 3 at this point.
        setTabLayout(rootView);

        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is rebuilt on every click, and then the done listener is attached to
                // it.
                filter.setFilterDialog(getActivity());
                filter.SetOnItemClickListener(new FilterDialogX.doneListener() {
                    @Override
                    public void onStateDonePressed(View childView) {
                        // Clears all state, city and date preferences first, so a field the dialog
                        // leaves empty cannot keep a value from an earlier filter.
                        userPref.setCityId(null);
                        userPref.setStateId(null);
                        userPref.setStateName(null);
                        userPref.setCityNames(null);
                        userPref.setFromDate(null);
                        userPref.setToDate(null);

                        cityList = filter.getCityName();
                        stateName = filter.getStateName();

                        // The to date is taken only when a from date exists. For example, an empty
                        // from date sets both fields to null, even if the dialog holds a to date.
                        if(filter.getFromDate() != null && !filter.getFromDate().isEmpty()) {
                            _fromDate = filter.getFromDate();
                            _toDate = filter.getToDate();
                        } else {
                            _fromDate = null;
                            _toDate = null;
                        }

                        // Both dates must be non-empty to be saved. A from date with an empty to
                        // date leaves both preferences null.
                        if (_fromDate != null && !TextUtils.isEmpty(_fromDate) && _toDate != null && !TextUtils.isEmpty(_toDate)) {
                            userPref.setFromDate(_fromDate);
                            userPref. setToDate(_toDate);
                        }

                        // The state name is stored first and then wiped again if the dialog gives
                        // no state id, so a name is never kept without an id.
                        userPref.setStateName(stateName);
                        String stateId = filter.getStateId();
                        if (stateId != null) {
                            userPref.setStateId(stateId);
                        }
                        else {
                            userPref.setStateName(null);
                            userPref.setStateId(null);
                        }

                        try {
                            // City ids and names are each wrapped in a one-key JSON object,
                            // {"cityIds_Val":[...]} and {"cityNames_Val":[...]}, and stored as
                            // strings. Names are stored only when ids exist.
                            if (filter.getCityId() != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("cityIds_Val", new JSONArray(filter.getCityId()));
                                String cityIds = jsonObject.toString();
                                userPref.setCityId(cityIds);

                                JSONObject jsonObjectNames = new JSONObject();
                                jsonObjectNames.put("cityNames_Val", new JSONArray(filter.getCityName()));
                                String cityNames = jsonObjectNames.toString();
                                userPref.setCityNames(cityNames);
                            }
                            else {
                                userPref.setCityId(null);
                                userPref.setCityNames(null);
                            }

                        } catch (JSONException e) {
                            // On a JSON error the city preferences stay cleared from above, and
                            // the pager is still rebuilt below.
                            e.printStackTrace();
                        }
                        // Rebuilds the pager so the tabs are recreated after the new state, city
                        // and date values are stored.
                        setTabLayout(rootView);
                    }

                    @Override
                    public void onDonePressed(View view) {

                        // The employee filter hides the horizontal scroll area of the layout.
                        hsvLayout.setVisibility(View.GONE);

                        _empName = filter.getEmpName();
                        _empId = filter.getEmpId();
                        _empRole = filter.getEmpRole();


                        if(filter.getFromDate() != null && !filter.getFromDate().isEmpty()) {
                            _fromDate = filter.getFromDate();
                            _toDate = filter.getToDate();
                        } else {
                            _fromDate = null;
                            _toDate = null;
                        }

                        // All five role ids are cleared before one is set, so at most one role
                        // holds the chosen employee's id.
                        userPref.setAssociateId(null);
                        userPref.setMdoId(null);
                        userPref.setAsmId(null);
                        userPref.setStateheadId(null);
                        userPref.setRsmId(null);
                        userPref.setFromDate(null);
                        userPref. setToDate(null);

                        if (_fromDate != null && !TextUtils.isEmpty(_fromDate) && _toDate != null && !TextUtils.isEmpty(_toDate)) {
                            userPref.setFromDate(_fromDate);
                            userPref. setToDate(_toDate);
                        }

                        // Role keys are matched exactly, in lowercase. An unknown role leaves
                        // every role id cleared, which falls through to the prompt below.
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

                        // Roles are checked in the order ASM, MDO, RSM, State Head, Associate, and
                        // the first non-empty id wins. For example, role "rsm" with id "12" fails
                        // the first two checks, then sets the label "RSM" and shows the employee
                        // name.
                        if (!userPref.getAsmId().isEmpty()) {
                            empRole = userPref.getAsmId();
                            _roleVal = "ASM";
                            roleText.setText(_roleVal);
                            roleVal.setText(_empName);
                            roleVal.setError(null);
                        }
                        else if (!(userPref.getMdoId().isEmpty())) {
                            empRole = userPref.getMdoId();
                            _roleVal = "MDO";
                            roleText.setText(_roleVal);
                            roleVal.setText(_empName);
                            roleVal.setError(null);
                        }
                        else if (!userPref.getRsmId().isEmpty()) {
                            empRole = userPref.getRsmId();
                            _roleVal = "RSM";
                            roleText.setText(_roleVal);
                            roleVal.setText(_empName);
                            roleVal.setError(null);
                        }
                        else if (!userPref.getStateheadId().isEmpty()) {
                            empRole = userPref.getStateheadId();
                            _roleVal = "State Head";
                            roleText.setText(_roleVal);
                            roleVal.setText(_empName);
                            roleVal.setError(null);
                        }
                        else if (!userPref.getAssociateId().isEmpty()) {
                            empRole = userPref.getAssociateId();
                            _roleVal = "Associate";
                            roleText.setText(_roleVal);
                            roleVal.setText(_empName);
                            roleVal.setError(null);
                        }else{
                            // With no role id stored, a prompt is shown; empRole and _roleVal keep
                            // whatever values they had before.
                            roleText.setText("Role");
                            roleVal.setText("Please select Role from filter");

                        }
                        // Rebuilds the pager after the role and date preferences change.
                        setTabLayout(rootView);
                    }
                });
            }
        });

        return rootView;
    }


    /**
     * Builds a new adapter on each call, so the ViewPager drops its old pages and asks getItem for
     * new fragments. Clearing the page listeners first stops one TabLayout listener piling up per
     * call. setOnTabSelectedListener replaces the listener set by the previous call rather than
     * adding another.
     */
    public void setTabLayout(View rootView) {
        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        final DashboardPagerAdapter adapter = new DashboardPagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.clearOnPageChangeListeners();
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
     * Creates each tab's page on demand; the state adapter can discard and recreate pages as the
     * user swipes.
     */
    private class DashboardPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        DashboardPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            // The count comes from the caller. With the three tabs above, positions stay within
            // the cases of getItem, and the default null branch is never reached.
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new FinanceFragment();
                case 1:
                    return new ConsumersFragment();
                case 2:
                    return new OperationsFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }
}
