/*
 * Shows a gamification screen as one or two swipeable pages, an earn-points list and a
 * leaderboard, under a shared search and sort bar. A user who is not logged in is sent to login
 * and the activity finishes. Otherwise the layout is built, the page set is read from intent
 * extras and the adapter creates the fragments. The search bar is then set up for the first page.
 * Search, clear and sort events go to the fragment on the current page, and each page change
 * resets the bar's sort and incremental-search settings for the new page.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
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
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.HashMap;

public class GamificationActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    public static final String TAG = GamificationActivity.class.getSimpleName();
    /**
     * Intent extra keys read in setUpTabs: the first holds a serialized TabsInfo, the second an
     * int passed to setModuleNameByFeature.
     */
    public static final String ARG_TABS_INFO = "arg_tabs_info";
    public static final String ARG_FEATURE_ID = "arg_feature_id";

    /**
     * Selects which pages the adapter builds: only earn points, only the leaderboard, or both in
     * that order.
     */
    public enum TabsInfo {
        EarnPoint, LeaderBoard, Both
    }

    /**
     * Attached through the tab strip in setListeners; only page selection is handled, so the
     * search bar always matches the page in view.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateSearchView(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Builds its fragments once, in the constructor, keyed by page position, and hands back those
     * same instances so the activity can call into the live page.
     */
    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private HashMap<Integer, Fragment> fragments;
        private String[] titles = null;

        /**
         * Reads the outer tabsInfo, tabs and searchView, so all three must be assigned before it
         * is constructed.
         */
        public SampleFragmentPagerAdapter(Context context) {
            super(getSupportFragmentManager());
            if (tabsInfo == TabsInfo.EarnPoint) {
                fragments = new HashMap<Integer, Fragment>(1);
                fragments.put(0, new EarnPointListFragment());
                titles = new String[]{AppStringsDAO.getAppString(context, 1159)};
                // A single page needs no tab strip.
                tabs.setVisibility(View.GONE);
            } else if (tabsInfo == TabsInfo.LeaderBoard) {
                fragments = new HashMap<Integer, Fragment>(1);
                fragments.put(0, new LeaderBoardFragment());
                titles = new String[]{AppStringsDAO.getAppString(context, 1167)};
                tabs.setVisibility(View.GONE);
                // Sorting and incremental search go off up front, matching what updateSearchView
                // does for a non-earn-points page.
                searchView.setSortEnable(false);
                searchView.setIncrementalSearch(false);
            } else if (tabsInfo == TabsInfo.Both) {
                fragments = new HashMap<Integer, Fragment>(2);
                fragments.put(0, new EarnPointListFragment());
                fragments.put(1, new LeaderBoardFragment());
                // Earn points sits at position 0 and the leaderboard at 1, with titles in the same
                // order so getPageTitle lines up with the map keys.
                titles = new String[]{AppStringsDAO.getAppString(context, 1159), AppStringsDAO.getAppString(context, 1167)};
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than a new one, which lets refresh and onSort
            // reach the fragment actually displayed.
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore the pager reuses saved fragments without calling getItem, so keep
            // whichever instance is actually shown in the map.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    private SampleFragmentPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;
    private View view;
    private CustomSearchView searchView;
    private TabsInfo tabsInfo;

    /**
     * Steps run in a fixed order: init inflates the root view, findAllViews finds the pager and
     * search view, and setUpTabs needs both plus tabsInfo. setListeners needs the tab strip, and
     * updateSearchView needs the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login flag is stored per event; finishing right after starting login keeps the setup
        // below from running.
        if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
            Intent loginActivityIntent = LoginActivity.getIntent(this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID);
            startActivity(loginActivityIntent);
            finish();
        } else {
            init();
            findAllViews();
            setUpTabs();
            setListeners();
            updateSearchView(0);

            // Runs the profile attribute update on the shared pool, off the main thread.
            EventEdgeApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    GamificationAPI.updateGamificationProfileAttribute();
                }
            });

            AnalyticsUtil.logEvent("GamificationNum");
            FlurryAgent.logEvent("GamificationNum");
        }
    }

    private void init() {
        // Loads this event's saved sort order, falling back to the current value, into the static
        // SORT_MODE shared with the earn-points fragment and read again by findAllViews and
        // updateSearchView.
        EarnPointListFragment.SORT_MODE = EventSettings.getInt("gamification_sort_order", EventEdgeApplication.EVENT_ID, EarnPointListFragment.SORT_MODE);
        // The inflated root is the view later searched for the pager, search view and tab strip.
        view = inflater.inflate(R.layout.gamification_main, getMiddleContent());
        setHomeButton();
        txtRightText.setText(AppStringsDAO.getAppString(this, 1172));
        // Picks the person icon by theme and wraps it so it shows a gray pressed state.
        txtRightText.setCompoundDrawablesWithIntrinsicBounds(new PressedEffectStateListDrawable(getDrawableByTheme(R.drawable.ic_social_person, R.drawable.ic_social_person_black), Color.GRAY), null,
                ContextCompat.getDrawable(this, R.drawable.transparent_padding), null);
        setRightActionTextVisible(true);

        // Opens the same profile screen as onRightActionButton1Click.
        txtRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profile = new Intent(GamificationActivity.this, GamificationProfileActivity.class);
                startActivity(profile);
            }
        });
    }

    private void findAllViews() {
        viewPager = view.findViewById(R.id.tabviewpager);
        searchView = view.findViewById(R.id.customSearchView);

        searchView.setSortingPosition(EarnPointListFragment.SORT_MODE);
    }

    private void setUpTabs() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(ARG_TABS_INFO)) {
                tabsInfo = (TabsInfo) bundle.getSerializable(ARG_TABS_INFO);
            }
            // getInt returns 0 when the feature id extra is absent.
            int featureId = bundle.getInt(ARG_FEATURE_ID);
            setModuleNameByFeature(featureId);
        }
        tabs = view.findViewById(R.id.tabs);
        GraphicsUtil.setThemeColor(tabs);
        // The tab strip must be found before this line, because the adapter constructor may hide
        // it.
        pagerAdapter = new SampleFragmentPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);
        tabs.setViewPager(viewPager);
    }

    private void setListeners() {
        tabs.setOnPageChangeListener(onPageChangeListener);
        searchView.setSearchListener(this);
    }

    /**
     * Builds the arguments for EarnPointListFragment.load. Search text is added only when
     * non-empty, so empty text with sort position 2 yields a bundle holding only sortFlag=2.
     */
    private Bundle getBundle() {
        Bundle bundle = new Bundle();
        String enteredText = searchView.getText().toString();
        if (!TextUtils.isEmpty(enteredText)) {
            bundle.putString("searchText", enteredText);
        }
        bundle.putInt("sortFlag", searchView.getSortingPosition());

        return bundle;
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {
        Intent profile = new Intent(GamificationActivity.this, GamificationProfileActivity.class);
        startActivity(profile);
    }

    @Override
    public void onRightActionButton2Click() {

    }

    /**
     * Sets up the search bar for the page at this position. The earn-points page gets three sort
     * labels, incremental search and the saved SORT_MODE position; any other page has sorting and
     * incremental search turned off.
     */
    public void updateSearchView(int position) {
        if (pagerAdapter.getItem(position) instanceof EarnPointListFragment) {
            searchView.setSortArray(AppStringsDAO.getAppStrings(this, 1044, 1067, 1051));
            searchView.setIncrementalSearch(true);
            searchView.setSortingPosition(EarnPointListFragment.SORT_MODE);
            searchView.setSortEnable(true);
        } else {
            searchView.setIncrementalSearch(false);
            searchView.setSortEnable(false);
        }
    }

    /**
     * On a successful result, a new adapter creates fresh fragment instances from the same
     * tabsInfo before the current page is reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            pagerAdapter = new SampleFragmentPagerAdapter(this);
            viewPager.setAdapter(pagerAdapter);
            refresh();
        }
    }

    /**
     * Sends the current query to the visible page: the earn-points list reloads with text and
     * sort, and any other page is treated as the leaderboard and searched with the raw text.
     */
    private void refresh() {
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof EarnPointListFragment) {
            ((EarnPointListFragment) fragment).load(true, getBundle());
        } else {
            ((LeaderBoardFragment) fragment).search(searchView.getText());
        }
    }

    /**
     * The callback's text and length are not used; refresh reads the text from the search view
     * itself.
     */
    @Override
    public void onSearch(CharSequence newText, int length) {
        refresh();
    }

    @Override
    public void onSearchClear() {
        refresh();
    }

    /**
     * Only the earn-points list reacts to sorting; getBundle picks up the newly chosen sort
     * position.
     */
    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof EarnPointListFragment) {
            ((EarnPointListFragment) fragment).load(true, getBundle());
        }
    }

    /**
     * Gives other components access to the shared search bar.
     */
    public CustomSearchView getSearchView() {
        return searchView;
    }
}
