/*
 * Teams screen with two tabs, a team list and a team leaderboard, that share one search box.
 * Typing is debounced by 500 ms on the activity's handler. When it fires, searchRunnable sends the
 * box text to whichever tab is showing and remembers it as that tab's query. Switching tabs puts
 * the remembered query back into the box. The add button opens TeamAddEditActivity, and an OK
 * result from adding or from a team detail refreshes both tabs from the top. The pager adapter
 * holds both fragments by position so the activity can call them directly.
 */
package com.ralnevel.android.eventedge.gamification.team;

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
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.HashMap;

/**
 * Teams screen (feature 31): a teams tab and a team leaderboard tab sharing one search box, and a
 * button that creates a team.
 */
public class GamificationTeamActivity extends BaseActivity implements CustomSearchView.SearchViewListener {
    private static final int REQ_TEAM_DETAIL = 1;
    /**
     * An OK result for either request code refreshes both tabs.
     */
    private static final int REQ_ADD_TEAM = 2;

    private SampleFragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private CustomSearchView searchView;
    /**
     * One remembered query per tab, so each tab keeps its own search text.
     */
    private String queryTeams, queryLeaders;

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public void onPageSelected(int position) {
            searchView.setIncrementalSearch(false);
            // Puts back the query last applied to the newly selected tab, with incremental search
            // turned off while the text is set.
            searchView.setText(position == 0 ? queryTeams : queryLeaders);
            searchView.setIncrementalSearch(true);
        }
    };

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Applies the box text to the visible tab only and stores it as that tab's query.
            if (viewPager.getCurrentItem() == 0) {
                queryTeams = searchView.getText();
                ((TeamListFragment) pagerAdapter.fragments.get(0)).search(queryTeams);
            } else {
                queryLeaders = searchView.getText();
                ((LeadersListFragment) pagerAdapter.fragments.get(1)).search(queryLeaders);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.groupchat_main, getMiddleContent());
        setModuleNameByFeature(31);
        setHomeButton();
        setRightActionBtn1Resource(R.drawable.ic_action_add_new, R.drawable.ic_action_add_new_black);

        viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        GraphicsUtil.setThemeColor(tabs);
        pagerAdapter = new SampleFragmentPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);
        tabs.setViewPager(viewPager);
        // The listener is given to the tab strip rather than the pager, since the strip takes over
        // the pager's page-change callbacks.
        tabs.setOnPageChangeListener(onPageChangeListener);
        searchView.setSortEnable(false);
        searchView.setSearchListener(this);
    }

    @Override
    public void onRightActionButton1Click() {
        startActivityForResult(new Intent(this, TeamAddEditActivity.class), REQ_ADD_TEAM);
    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQ_TEAM_DETAIL || requestCode == REQ_ADD_TEAM) && resultCode == Activity.RESULT_OK) {
            ((TeamListFragment) pagerAdapter.fragments.get(0)).refreshFromTop(Constants.Load.New);
            ((LeadersListFragment) pagerAdapter.fragments.get(1)).refreshFromTop(Constants.Load.New);
        }
    }

    @Override
    public void onSearch(CharSequence charSequence, int i) {
        // Each keystroke cancels the pending search and reschedules it, so typing "abc" quickly
        // runs a single search for "abc" 500 ms after the last key.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 500);
    }

    @Override
    public void onSearchClear() {
        // Clearing is debounced the same way and then searches with the emptied box text.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 500);
    }

    @Override
    public void onSort(AdapterView<?> adapterView, View view, int i, long l) {
    }

    /**
     * Keeps both tab fragments by position so searches and refreshes reach them directly.
     */
    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private String[] titles;
        /**
         * Seeded in the constructor with one fragment per tab. The tab count comes from this map,
         * so it is always 2.
         */
        private HashMap<Integer, Fragment> fragments = new HashMap<>(2);

        public SampleFragmentPagerAdapter(Context context) {
            super(getSupportFragmentManager());
            fragments.put(0, new TeamListFragment());
            fragments.put(1, new LeadersListFragment());
            // Titles come from app strings 1255 and 1256, in tab order.
            titles = AppStringsDAO.getAppStrings(context, 1255, 1256);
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
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Replaces the map entry with the fragment the manager actually attached, which after
            // recreation is the restored instance, so searches and refreshes reach the fragment on
            // screen.
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A tab without a title shows an empty string.
            return position < titles.length ? titles[position] : "";
        }
    }
}
