/*
 * Builds a navigation drawer whose entries depend on the employee's role and, for some roles,
 * their category. onCreateView reads the name and role from DB and the rank and category from
 * AppPreferences, fills the parallel titles and images arrays through addTitles and addIcons, and
 * getData pairs them into NavDrawerInfo rows for a NavDrawerAdapter. A tap on a row goes through
 * RecyclerTouchListener and ClickListener to the host's FragmentDrawerListener as a row position,
 * and the drawer then closes. The host must call setUp and setDrawerListener before the drawer is
 * opened or tapped, since openDrawerFrag and the tap handler use the fields those calls set.
 * changeTitle rebuilds the arrays and the adapter on a view that already exists.
 */
package com.zennodor.hil.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennodor.hil.R;
import com.zennodor.hil.adapters.NavDrawerAdapter;
import com.zennodor.hil.models.NavDrawerInfo;
import com.zennodor.hil.util.AppPreferences;
import com.zennodor.hil.util.DB;

import java.util.ArrayList;

public class FragmentDrawer extends Fragment {

    /**
     * Static, so one array is shared by every instance of this fragment and survives a new
     * instance until addTitles replaces it.
     */
    private static String[] titles;
    /**
     * Receives the position of each tapped row; it is read on every tap, so it must be set before
     * the first one.
     */
    private FragmentDrawerListener drawerListener;
    /**
     * mDrawerLayout and containerView stay null until setUp runs, and both openDrawerFrag and the
     * tap handler call methods on them.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View containerView;
    /**
     * Drawable ids paired by index with titles; addIcons and addTitles are written so each role
     * gets arrays of equal length.
     */
    private int[] images;
    AppPreferences userPref;
    DB dataBase;
    private NavDrawerAdapter adapter;

    public FragmentDrawer() {

    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    /**
     * Pairs titles[i] with images[i] for every index of titles, so images must be at least as long
     * as titles. Each role's arrays match in length: coo 8, state-head 11, asm 11, rsm 11,
     * sales-head 9, mdo and associate 12 for pipes or putty and 13 for all, dispatcher 4. Returns
     * an empty list while titles is still null, for example when no role has matched yet.
     */
    public ArrayList<NavDrawerInfo> getData() {
        ArrayList<NavDrawerInfo> data = new ArrayList<>();
        if (titles != null)
        {
            for(int i = 0; i< titles.length; i++) {
                NavDrawerInfo drawerInfo = new NavDrawerInfo();
                drawerInfo.contentTitle = titles[i];
                drawerInfo.contentValue = images[i];
                data.add(drawerInfo);
            }
        }
        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container,false);

        // Both helpers are built from the activity here, so getActivity must be non-null; later
        // calls to changeTitle reuse these same instances.
        dataBase = new DB(getActivity());
        userPref = new AppPreferences(getActivity());
        RecyclerView drawerList = (RecyclerView) layout.findViewById(R.id.drawerList);
        drawerList.setHasFixedSize(true);
        TextView userName = (TextView) layout.findViewById(R.id.header_username);
        userName.setText(dataBase.getEmpName());

        TextView rank = (TextView) layout.findViewById(R.id.header_rank);
        TextView rankText = (TextView) layout.findViewById(R.id.header_rank_text);
        // This check ignores case, while the switches in addTitles and addIcons match exact
        // lowercase strings. A role of "RSM" hides the rank here but matches no menu case.
        if (dataBase.getEmpRole().equalsIgnoreCase("rsm") || dataBase.getEmpRole().equalsIgnoreCase("sales-head") || dataBase
                .getEmpRole().equalsIgnoreCase("coo") || dataBase.getEmpRole().equalsIgnoreCase("dispatcher"))
        {
            // INVISIBLE rather than GONE keeps the space of the rank views in the header, so the
            // header height is the same for every role.
            rank.setVisibility(View.INVISIBLE);
            rankText.setVisibility(View.INVISIBLE);
        }
        else {
            rank.setVisibility(View.VISIBLE);
            rankText.setVisibility(View.VISIBLE);
            // The rank text comes from AppPreferences, not from DB like the name and role above.
            rank.setText(userPref.getRank());
        }


        // addTitles runs before addIcons, and both must run before getData. An unmatched role or
        // category leaves both arrays as they were, so the menu from an earlier role, or an empty
        // list, is shown.
        addTitles(dataBase.getEmpRole());
        Log.e("FragmentDrawer_TAG",dataBase.getEmpRole());
        addIcons(dataBase.getEmpRole());
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(),LinearLayoutManager.VERTICAL, false));
        drawerList.setItemAnimator(new DefaultItemAnimator());
        Log.e("FragmentDrawer_TAG", "NavData");
        // The adapter takes a fresh list from getData, built from the arrays that the two calls
        // above have just filled.
        adapter = new NavDrawerAdapter(getActivity().getApplicationContext(),getData());
        drawerList.setAdapter(adapter);

        // The position given here is the row index in getData, so position 0 is "Dashboard" for
        // coo and dispatcher but "Trip Manage" for asm. The host must map each position by role.
        drawerList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), drawerList, new ClickListener() {
            @Override
            public void onClick(View view, int position) {

                drawerListener.onDrawerItemSelected(view, position);
                // Closing by containerView needs setUp to have run; the tap is reported to the
                // host first, then the drawer closes.
                mDrawerLayout.closeDrawer(containerView);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        return layout;
    }

    /**
     * Works only after setUp, since both mDrawerLayout and containerView come from that call.
     */
    public void openDrawerFrag()
    {
        mDrawerLayout.openDrawer(containerView);
    }

    /**
     * Needs onCreateView to have run, since dataBase and adapter are set there. It rebuilds the
     * arrays for the current role and category, then gives the list a new adapter built from them.
     */
    public void changeTitle()
    {
        addTitles(dataBase.getEmpRole());
        addIcons(dataBase.getEmpRole());
        Log.e("FRAGMENT_TAG", "OK");
        adapter = new NavDrawerAdapter(getActivity().getApplicationContext(),getData());
        ((RecyclerView) getView().findViewById(R.id.drawerList)).setAdapter(adapter);
    }
    /**
     * fragId is looked up in the activity's view tree, so the activity's content view must already
     * be set. The returned view becomes the drawer that the tap handler and openDrawerFrag open
     * and close.
     */
    public void setUp(int fragId, DrawerLayout drawerLayout) {
        containerView = getActivity().findViewById(fragId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Invalidating on open and on close makes the activity rebuild its options menu,
                // so the menu can track whether the drawer is showing.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View container, float slideOffset) {
                super.onDrawerSlide(container, slideOffset);
            }
        };
        // setDrawerListener replaces any listener already on the layout with this toggle.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is posted so it runs after the pending layout pass, when the drawer's open or
        // closed state is final and the toggle icon can match it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    /**
     * Turns raw touch events on the list into tap and long-press callbacks, using a
     * GestureDetector to decide when a tap has finished.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            // onSingleTapUp returns true, so the detector's onTouchEvent reports true on the up
            // event of a single tap. onLongPress reports itself through the callback below.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the row under the point where the press was held; a press over empty
                    // space finds no row and is ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener!=null)
                    {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Events reach the detector only when a row is under the finger and a listener exists,
            // because the condition stops early. So a gesture that starts over empty space is
            // never tracked.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child!=null && clickListener!=null && gestureDetector.onTouchEvent(e))
            {
                // For a tap, onClick fires on the up event with the row's position in the list.
                clickListener.onClick(child, rv.getChildPosition(child));
            }
                // Returning false never claims the gesture, so the RecyclerView still scrolls and
                // its rows still get their own touches.
                return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Bridges RecyclerTouchListener to the fragment; onClick is the only callback that does work
     * here, because the fragment leaves onLongClick empty.
     */
    public static interface ClickListener {
        public void onClick(View view, int position);
        public void onLongClick(View view, int position);
    }

    /**
     * Must stay in step with addTitles: for each role and category, index i here is the icon for
     * titles[i]. No default case, so an unknown role leaves images unchanged.
     */
    private void addIcons(String role)
    {
        switch (role)
        {
            case "coo":images = new int[]{ R.drawable.dashboard,
                    R.drawable.ic_view_distributors, R.drawable.ic_pwdmonitoringreport, R.drawable.ic_view_distributors,
                    R.drawable.ic_view_distributors, R.drawable.ic_view_distributors, R.drawable.ic_view_distributors, R.drawable.ic_logout};
                break;
            case "state-head":images = new int[]{ R.drawable.ic_trip, R.drawable.dashboard, R.drawable.ic_record_visits,
                    R.drawable.ic_view_distributors, R.drawable.ic_pwdmonitoringreport, R.drawable.ic_record_workshops,
                    R.drawable.ic_view_distributors,
                    R.drawable.ic_view_distributors,
                    R.drawable.ic_view_distributors,
                    R.drawable.ic_view_distributors,
                    R.drawable.ic_logout};
                break;
            case "mdo":
                // The category decides the array only for mdo and associate, matched without
                // regard to case. Any other category falls through all three branches, and images
                // keeps its earlier value.
                if (userPref.getEmpCategory().equalsIgnoreCase("pipes")) {
                    images = new int[]{R.drawable.ic_trip, R.drawable.dashboard, R.drawable.ic_view_sales_plan,
                            R.drawable.ic_record_visits, R.drawable.ic_view_distributors, R.drawable.ic_pwdmonitoringreport,
                            R.drawable.ic_record_workshops,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_retailers,
                            R.drawable.ic_view_plumbers,
                            R.drawable.ic_logout};
                } else if (userPref.getEmpCategory().equalsIgnoreCase("putty")) {
                    images = new int[]{R.drawable.ic_trip, R.drawable.dashboard, R.drawable.ic_view_sales_plan,
                            R.drawable.ic_record_visits, R.drawable.ic_view_distributors, R.drawable.ic_pwdmonitoringreport,
                            R.drawable.ic_record_workshops,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_retailers,
                            R.drawable.ic_view_plumbers,
                            R.drawable.ic_logout};
                } else if (userPref.getEmpCategory().equalsIgnoreCase("all")) {
                    // The all category gets a thirteenth entry, a second ic_view_plumbers before
                    // logout, matching its extra "View Painters" title.
                    images = new int[]{R.drawable.ic_trip, R.drawable.dashboard, R.drawable.ic_view_sales_plan,
                            R.drawable.ic_record_visits, R.drawable.ic_view_distributors, R.drawable.ic_pwdmonitoringreport,
                            R.drawable.ic_record_workshops,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_retailers,
                            R.drawable.ic_view_plumbers,
                            R.drawable.ic_view_plumbers,
                            R.drawable.ic_logout};
                }

                break;
            case "asm":

                images = new int[]{ R.drawable.ic_trip, R.drawable.dashboard, R.drawable.ic_record_visits,
                            R.drawable.ic_view_distributors, R.drawable.ic_pwdmonitoringreport,
                            R.drawable.ic_record_workshops,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_logout};
                break;
            case "rsm":images = new int[]{ R.drawable.ic_trip, R.drawable.dashboard, R.drawable.ic_record_visits,
                    R.drawable.ic_view_distributors, R.drawable.ic_pwdmonitoringreport, R.drawable.ic_record_workshops,
                    R.drawable.ic_view_distributors,
                    R.drawable.ic_view_distributors,
                    R.drawable.ic_view_distributors,
                    R.drawable.ic_view_distributors,
                    R.drawable.ic_logout};
                break;
            case "associate":
                if (userPref.getEmpCategory().equalsIgnoreCase("pipes")) {
                    images = new int[]{R.drawable.ic_trip, R.drawable.dashboard, R.drawable.ic_view_sales_plan,
                            R.drawable.ic_record_visits, R.drawable.ic_view_distributors, R.drawable.ic_pwdmonitoringreport,
                            R.drawable.ic_record_workshops,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_retailers,
                            R.drawable.ic_view_plumbers,
                            R.drawable.ic_logout};
                } else if (userPref.getEmpCategory().equalsIgnoreCase("putty")) {
                    images = new int[]{R.drawable.ic_trip, R.drawable.dashboard, R.drawable.ic_view_sales_plan,
                            R.drawable.ic_record_visits, R.drawable.ic_view_distributors, R.drawable.ic_pwdmonitoringreport,
                            R.drawable.ic_record_workshops,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_retailers,
                            R.drawable.ic_view_plumbers,
                            R.drawable.ic_logout};
                } else if (userPref.getEmpCategory().equalsIgnoreCase("all")) {
                    images = new int[]{R.drawable.ic_trip, R.drawable.dashboard, R.drawable.ic_view_sales_plan,
                            R.drawable.ic_record_visits, R.drawable.ic_view_distributors, R.drawable.ic_pwdmonitoringreport,
                            R.drawable.ic_record_workshops,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_distributors,
                            R.drawable.ic_view_retailers,
                            R.drawable.ic_view_plumbers,
                            R.drawable.ic_view_plumbers,
                            R.drawable.ic_logout};
                }
                break;
            case "sales-head":
                images = new int[]{R.drawable.ic_trip,
                        R.drawable.dashboard,
                        R.drawable.ic_view_distributors,
                        R.drawable.ic_pwdmonitoringreport,
                        R.drawable.ic_view_distributors,
                        R.drawable.ic_view_distributors,
                        R.drawable.ic_view_distributors,
                        R.drawable.ic_view_distributors,
                        R.drawable.ic_logout};
                break;
            case "dispatcher":
                // Four entries, one each for Dashboard, Scanner, Coupon Finder and Logout.
                images = new int[]{R.drawable.dashboard, R.drawable.ic_qr_code, R.drawable.ic_track_coupon,R.drawable.ic_logout};
                break;
        }
    }
    /**
     * Role names are matched exactly and case-sensitively. Each array ends with "Logout", so the
     * last position always means logout, whatever the array's length.
     */
    private void addTitles(String role) {

        switch (role)
        {
            case "coo":titles = new String[]{ "Dashboard", "View Visits",  "Workshop Monitoring", "View Plan","View Workshop", "View Distributors", "View Retailers", "Logout"};
                break;
            case "state-head": titles = new String[]{ "Trip Manage", "Dashboard", "Record Visits","View Visits", "Workshop Monitoring","Record Workshop", "View Plan","View Workshop","View Distributors",  "View Retailers" ,"Logout"};
                break;
            case "asm":titles = new String[]{"Trip Manage", "Dashboard", "Record Visits", "View Visits", "Workshop Monitoring","Record Workshop", "View Plan","View Workshop", "View Distributors", "View Retailers" ,"Logout"};
                break;
            case "rsm":titles = new String[]{"Trip Manage", "Dashboard", "Record Visits","View Visits", "Workshop Monitoring","Record Workshop", "View Plan","View Workshop", "View Distributors", "View Retailers" , "Logout"};
                break;
            case "sales-head":titles = new String[]{ "Trip Manage", "Dashboard", "View Visits",   "Workshop Monitoring", "View Plan","View Workshop", "View Distributors", "View Retailers", "Logout"};
                break;
            // The associate and mdo branches give the same lists: pipes ends with "View Plumbers",
            // putty with "View Painters", and all has both, so all is one row longer. For example,
            // an associate in putty gets 12 rows, with "View Painters" at position 10 and "Logout"
            // at 11.
            case "associate":Log.e("FragmentDrawer_TAG", "AddTitlesAssociate");
                if (userPref.getEmpCategory().equalsIgnoreCase("pipes")) {Log.e("FragmentDrawer_TAG", "Pipes");
                    titles = new String[]{"Trip Manage", "Dashboard", "View Plan", "Record Visits",
                            "View Visits", "Workshop Monitoring", "Record Workshop", "View Workshop",
                            "View Distributors", "View Retailers", "View Plumbers", "Logout"};
                } else if (userPref.getEmpCategory().equalsIgnoreCase("putty")) {Log.e("FragmentDrawer_TAG", "Putty");
                    titles = new String[]{"Trip Manage", "Dashboard", "View Plan", "Record Visits",
                            "View Visits", "Workshop Monitoring", "Record Workshop", "View Workshop",
                            "View Distributors", "View Retailers", "View Painters", "Logout"};
                } else if (userPref.getEmpCategory().equalsIgnoreCase("all")) {
                    titles = new String[]{"Trip Manage", "Dashboard", "View Plan", "Record Visits",
                            "View Visits", "Workshop Monitoring", "Record Workshop", "View Workshop",
                            "View Distributors", "View Retailers", "View Plumbers", "View Painters", "Logout"};
                }
                break;


            case "mdo":
                if (userPref.getEmpCategory().equalsIgnoreCase("pipes")) {
                    titles = new String[]{"Trip Manage", "Dashboard", "View Plan", "Record Visits",
                            "View Visits", "Workshop Monitoring", "Record Workshop", "View Workshop",
                            "View Distributors", "View Retailers", "View Plumbers", "Logout"};
                } else if (userPref.getEmpCategory().equalsIgnoreCase("putty")) {
                    titles = new String[]{"Trip Manage", "Dashboard", "View Plan", "Record Visits",
                            "View Visits", "Workshop Monitoring", "Record Workshop", "View Workshop",
                            "View Distributors", "View Retailers", "View Painters", "Logout"};
                } else if (userPref.getEmpCategory().equalsIgnoreCase("all")) {
                    titles = new String[]{"Trip Manage", "Dashboard", "View Plan", "Record Visits",
                            "View Visits", "Workshop Monitoring", "Record Workshop", "View Workshop",
                            "View Distributors", "View Retailers", "View Plumbers", "View Painters", "Logout"};
                }
                break;
            case "dispatcher": titles = new String[]{ "Dashboard", "Scanner", "Coupon Finder", "Logout"};
                break;

        }

    }

    /**
     * The host gets the raw row position with no title, so it must know which role list is on
     * screen to read a position correctly.
     */
    public static interface FragmentDrawerListener {
        public void onDrawerItemSelected(View view, int position);
    }
}
