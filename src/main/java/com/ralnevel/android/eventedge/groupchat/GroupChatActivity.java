/*
 * Hosts two tabs, AdminListFragment at position 0 and UserListFragment at position 1, in a
 * ViewPager under a tab strip, with one search box shared by both. Users who are not logged in are
 * sent to LoginActivity and this activity finishes. Typing is debounced through searchRunnable,
 * which sends the box text to the fragment on the current tab and keeps a separate saved query for
 * each tab; switching tabs puts that tab's query back in the box. The add button shows only on tab
 * 1, and its result, like results for other requests, triggers a reload of the matching fragment.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.HashMap;

public class GroupChatActivity extends BaseActivity implements
        CustomSearchView.SearchViewListener {
    public final static String TAG = GroupChatActivity.class.getSimpleName();
    private PagerSlidingTabStrip tabs;
    private SampleFragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private View view;
    private CustomSearchView searchView;
    private String queryAdmin, queryUser;


    /**
     * Request code for AddUserGroupActivity; onActivityResult treats any other request code as
     * belonging to tab 0.
     */
    private int REQ_ADD_GROUP = 100;

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        // Incremental search is turned off while setText restores the tab's saved query, and
        // turned back on afterwards.
        @Override
        public void onPageSelected(int position) {
            if (0 == position) {
                searchView.setIncrementalSearch(false);
                searchView.setText(queryAdmin);
                searchView.setIncrementalSearch(true);
                setRightActionBtn1Visibility(false);
            } else {
                searchView.setIncrementalSearch(false);
                searchView.setText(queryUser);
                searchView.setIncrementalSearch(true);
                setRightActionBtn1Visibility(true);
            }
        }


    };

    /**
     * Posted with a 500 ms delay by onSearch and onSearchClear, and uses whichever tab is current
     * when it runs, saving the text as that tab's query.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (pagerAdapter.fragments != null) {
                if (viewPager.getCurrentItem() == 0) {
                    queryAdmin = searchView.getText().toString();
                    ((AdminListFragment) pagerAdapter.fragments.get(0)).search(queryAdmin);
                } else {
                    queryUser = searchView.getText().toString();
                    ((UserListFragment) pagerAdapter.fragments.get(1)).search(queryUser);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A user who is not logged in skips all view setup, since the activity finishes right
        // after starting the login screen.
        if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
            startActivity(LoginActivity.getIntent(this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID));
            finish();
        } else {
            // Order matters: init inflates view, findAllViews reads viewPager and the search box
            // from it, setUpTabs binds the tabs to viewPager, and setListeners then uses tabs and
            // the search box.
            init();
            findAllViews();
            setUpTabs();
            setListeners();
        }
    }


    private void init() {
        view = inflater.inflate(R.layout.groupchat_main, getMiddleContent());
        setModuleNameByFeature(46);
        setHomeButton();
        FlurryAgent.logEvent("ChatRoomNum");
        AnalyticsUtil.logEvent("ChatRoomNum");
    }

    private void findAllViews() {
        viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        setRightActionBtn1Resource(R.drawable.ic_action_add_new, R.drawable.ic_action_add_new_black);
    }


    private void setUpTabs() {
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        GraphicsUtil.setThemeColor(tabs);
        pagerAdapter = new SampleFragmentPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);
        tabs.setViewPager(viewPager);
        setRightActionBtn1Visibility(false);
    }


    private void setListeners() {
        tabs.setOnPageChangeListener(onPageChangeListener);
        searchView.setSortEnable(false);
        searchView.setSearchListener(this);
    }


    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onSort(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }


    @Override
    public void onRightActionButton1Click() {
        startActivityForResult(new Intent(this, AddUserGroupActivity.class), REQ_ADD_GROUP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQ_ADD_GROUP == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // After a group is added, the user list reloads only when tab 1 is showing.
                if (viewPager.getCurrentItem() == 1) {
                    ((UserListFragment) pagerAdapter.fragments.get(1)).refreshFromTop(Constants.Load.New);
                }
            }
        } else {
            if (Activity.RESULT_OK == resultCode) {
                ((AdminListFragment) pagerAdapter.fragments.get(0)).refreshFromTop(Constants.Load.New);
            }
        }

    }

    @Override
    public void onSearch(CharSequence charSequence, int i) {
        // Removing the pending runnable before posting again means fast typing runs one search,
        // 500 ms after the last change.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 500);
    }

    @Override
    public void onSearchClear() {
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 500);

    }


    /**
     * Both fragments are created up front, so getCount is always 2 and searchRunnable and
     * onActivityResult can cast positions 0 and 1.
     */
    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private String[] titles = null;
        private HashMap<Integer, Fragment> fragments = new HashMap<>(2);

        public SampleFragmentPagerAdapter(Context context) {
            super(getSupportFragmentManager());
            fragments.put(0, new AdminListFragment());
            fragments.put(1, new UserListFragment());
            titles = AppStringsDAO.getAppStrings(context,
                    1238, 1239);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager may return a fragment it restored itself, not the one built in the
            // constructor; storing it keeps the map pointing at the instance actually on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Two titles are loaded, one per position, matching the two fragments.
            return titles[position];
        }
    }

}
