/*
 * Shows exhibitors as a searchable, sortable pager of list tabs: Featured (only when the feature
 * has featured exhibitors), then All and Favorited. onActivityCreated calls init, findAllViews and
 * setListeners in that order. init sets the featured flag and builds the adapter, findAllViews
 * binds the views and attaches that adapter, and setListeners then configures the search bar.
 * Typing is debounced and reloads only the visible tab. A local broadcast about a favorite change
 * updates or reloads every tab. The static SORT_MODE, loaded from event settings, seeds both the
 * tab fragments and the sort control.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomPagerTabStrip;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomViewPager;

public class ExhibitorMapListFragment extends BaseFragment implements RemoteBitmapCallback, CustomSearchView.SearchViewListener {


    protected static final String TAG = ExhibitorMapListFragment.class.getSimpleName();

    static final int BY_NAME = 0;
    public static final int BY_CATEGORY = 1;
    /**
     * Static, so the value is shared by all instances and outlives this fragment; init overwrites
     * it from the stored setting, passing the current value as the default.
     */
    private static int SORT_MODE = BY_NAME;

    private PagerAdapter pagerAdapter;

    private CustomSearchView searchView;
    private CustomViewPager viewPager;
    private CustomPagerTabStrip titlePageIndicator;
    /**
     * Decides whether there are two or three pages and how pager indexes map to tabs in the
     * receiver; the PagerAdapter constructor reads it, so it must be set first.
     */
    private boolean isAnyFeaturedExhibitors;

    /**
     * Used unless the arguments carry "extra_feature_id".
     */
    private int featureID = 8;
    /**
     * Starts at 0; onSort compares against it so that reselecting the same sort entry does
     * nothing.
     */
    private int prevSortingPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; onActivityCreated runs after this, so findAllViews can look
        // the views up through getView().
        return inflater.inflate(R.layout.exhibitor_main, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();
        findAllViews();
        setListeners();
    }

    void init() {
        SORT_MODE = EventSettings.getInt("exhibitor_sort_order", EventEdgeApplication.EVENT_ID, SORT_MODE);
        FlurryAgent.logEvent("ExhibitorNum");
        AnalyticsUtil.logEvent("ExhibitorNum");

        if (getArguments() != null && getArguments().containsKey("extra_feature_id")) {
            featureID = getArguments().getInt("extra_feature_id");
        }
        // Must run before the adapter is built on the next line, because the adapter sizes its
        // pages from this flag.
        isAnyFeaturedExhibitors = ExhibitorDAO.isThereAnyFeaturedExhibitors(featureID);
        pagerAdapter = new PagerAdapter(getActivity(), getChildFragmentManager(), featureID);
        // Registration is guarded the same way as the unregister call in onDestroy, so the two
        // stay paired.
        if (getActivity() != null && isAdded()) {
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(broadcastReceiver,
                            new IntentFilter("com.ralnevel.android.eventedge.exhibitor_favorite"));
        }
    }

    private void findAllViews() {
        View view = getView();
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        viewPager = (CustomViewPager) view.findViewById(R.id.pager);
        titlePageIndicator = (CustomPagerTabStrip) view.findViewById(R.id.indicator);
        titlePageIndicator.setTabIndicatorColor(ThemeUtil.getInstance().getControllerColor());
        viewPager.setAdapter(pagerAdapter);
        // With featured exhibitors the pages are Featured, All, Favorited, and item 1 opens on
        // All. Each offscreen limit is at least the page count minus one, so every page is
        // instantiated and its adapter entry is replaced by the live instance.
        if (isAnyFeaturedExhibitors) {
            viewPager.setCurrentItem(1);
            viewPager.setOffscreenPageLimit(3);
        } else {
            viewPager.setCurrentItem(0);
            viewPager.setOffscreenPageLimit(2);
        }

        viewPager.setPagingEnabled(true);
    }

    private void loadListView() {
        if (pagerAdapter != null) {
            // getItem returns the stored, live instance, so the reload reaches the page on screen
            // with the current text and sort position.
            ExhibitorListFragment fragment = (ExhibitorListFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
            fragment.reloadFragment(searchView.getText(), searchView.getSortingPosition());
        }
    }


    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // The reload runs only for an empty or at least three-character trimmed query: "ab"
            // does nothing, "abc" reloads, and "  " trims to empty and reloads the full list.
            if ((searchView.getText().trim().length() >= 3) || (searchView.getText().trim().length() == 0)) {
                loadListView();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // "from" is the tab the change came from; row_id falls back to 0 if the extra is
                // absent.
                Constants.ListTab tab = (Constants.ListTab) intent.getSerializableExtra("from");
                long row_id = intent.getLongExtra("row_id", 0);

                if (pagerAdapter != null) {
                    // 0 when the pager starts with the featured tab
                    int index = isAnyFeaturedExhibitors ? 0 : 1;

                    ExhibitorListFragment frag0 = null;
                    ExhibitorListFragment frag1;
                    ExhibitorListFragment frag2;

                    // With featured exhibitors, pages 0, 1 and 2 are Featured, All and Favorited.
                    // Without them, page 0 is All and page 1 is Favorited, so frag0 stays null and
                    // is skipped below.
                    if (index == 0) {
                        frag0 = (ExhibitorListFragment) pagerAdapter.getItem(0);
                        frag1 = (ExhibitorListFragment) pagerAdapter.getItem(1);
                        frag2 = (ExhibitorListFragment) pagerAdapter.getItem(2);
                    } else {
                        frag1 = (ExhibitorListFragment) pagerAdapter.getItem(0);
                        frag2 = (ExhibitorListFragment) pagerAdapter.getItem(1);
                    }

                    if (frag0 != null) {
                        frag0.updateFragment(row_id);
                    }

                    frag1.updateFragment(row_id);
                    // A change made on the Favorited tab only updates that row there. Any other
                    // source reloads the Favorited list with the current search text and sort
                    // position.
                    if (tab == Constants.ListTab.Favorited) {
                        frag2.updateFragment(row_id);

                    } else {
                        frag2.reloadFragment(searchView.getText(), searchView.getSortingPosition()
                        );
                    }
                }

            }
        }
    };


    private void setListeners() {
        // The listener is attached before the stored SORT_MODE is applied as the selected sort
        // entry.
        searchView.setSortArray(AppStringsDAO.getAppStrings(getActivity(), 1044, 1010));
        searchView.setSearchListener(this);
        searchView.setSortingPosition(SORT_MODE);
    }


    public int getSortingPosition() {
        return searchView.getSortingPosition();
    }

    /**
     * Non-empty search text disables sorting, hides the tab strip and stops swiping, which keeps
     * the user on the tab being searched.
     */
    private void showViewPager(boolean value) {
        if (value) {
            searchView.setSortEnable(true);
            titlePageIndicator.setVisibility(View.VISIBLE);
            viewPager.setPagingEnabled(true);
        } else {
            searchView.setSortEnable(false);
            titlePageIndicator.setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
        }

    }

    @Override
    public void onSearch(CharSequence text, int sortPosition) {
        // Any non-empty text, including only spaces, locks the pager, even though the runnable
        // trims before deciding whether to reload.
        if (text.length() > 0) {
            showViewPager(false);
        } else {
            showViewPager(true);
        }

        // Removing the pending runnable before posting means only the last change within 500 ms
        // triggers a search.
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 500);
    }

    @Override
    public void onSearchClear() {
    }

    @Override
    public void onSort(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // The new position is not stored in SORT_MODE here; loadListView reads the sort position
        // directly from searchView when it reloads.
        if (prevSortingPosition == position) {
            return;
        }
        prevSortingPosition = position;
        // Clearing the text is the only action taken on a new sort selection.
        searchView.setText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the guard in init, so the receiver is unregistered only under the same condition
        // it was registered.
        if (getActivity() != null && isAdded()) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onImageDownload(int view_id) {

    }

    /**
     * `titles` is parallel to `fragments`. Both are sized at construction and hold two or three
     * entries; a `fragments` entry is replaced by the instance the pager actually shows.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        private Fragment[] fragments;
        private String[] titles;

        PagerAdapter(Context context, FragmentManager fm, int featureId) {
            super(fm);
            // Reads the outer isAnyFeaturedExhibitors, so titles and fragments always have the
            // same length and order. The All title has "%1$@#" replaced with the feature's module
            // name.
            if (isAnyFeaturedExhibitors) {
                fragments = new Fragment[3];
                fragments[0] = ExhibitorListFragment.newInstance(Constants.ListTab.Featured, SORT_MODE, featureId);
                fragments[1] = ExhibitorListFragment.newInstance(Constants.ListTab.All, SORT_MODE, featureId);
                fragments[2] = ExhibitorListFragment.newInstance(Constants.ListTab.Favorited, SORT_MODE, featureId);
                titles = new String[]{
                        AppStringsDAO.getAppString(context, 1119).toUpperCase(),
                        AppStringsDAO.getAppString(context, 1408)
                                .replace("%1$@#", CommonsDAO.getModuleNameByFeature(featureId))
                                .toUpperCase(),
                        AppStringsDAO.getAppString(context, 1198).toUpperCase()
                };
            } else {
                fragments = new Fragment[2];
                fragments[0] = ExhibitorListFragment.newInstance(Constants.ListTab.All, SORT_MODE, featureId);
                fragments[1] = ExhibitorListFragment.newInstance(Constants.ListTab.Favorited, SORT_MODE, featureId);
                titles = new String[]{
                        AppStringsDAO.getAppString(context, 1408)
                                .replace("%1$@#", CommonsDAO.getModuleNameByFeature(featureId))
                                .toUpperCase(),
                        AppStringsDAO.getAppString(context, 1198).toUpperCase()
                };
            }
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may hand back a fragment restored from saved state instead of the one built in
            // the constructor. Writing it back lets loadListView and the receiver reach the shown
            // instance through getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes match fragments: position 0 is Featured only when featured exhibitors exist,
            // otherwise All.
            return titles[position];
        }
    }

}
