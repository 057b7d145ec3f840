/*
 * Lists speakers for one feature: a search and sort bar sits above a pager of SpeakerListFragment
 * tabs, Featured/All/Favorited when featured speakers exist, otherwise All/Favorited. onCreate
 * runs init, findAllViews and setListenres in that order: init loads the sort mode and feature id
 * and inflates the layout, findAllViews needs the inflated view and builds the pager, and
 * setListenres needs the search view. Typing, sort changes, page changes and local REFRESH
 * broadcasts all go through reLoadSpeakerListFragment, which reloads the fragment on the current
 * page with a bundle holding the query, sort index and feature id.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomPagerTabStrip;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomViewPager;

import java.util.HashMap;

public class SpeakerActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    public static final String TAG        = SpeakerActivity.class.getSimpleName();

    /**
     * These values double as sort-spinner positions: setListenres passes SORT_MODE straight to
     * setSortingPosition.
     */
    public final static int SORT_BY_FNAME = 0, SORT_BY_LNAME = 1, SORT_BY_SPEACKING = 2;
    /**
     * Static, so it is shared by every instance; init replaces it with the saved event setting,
     * using the current value as the default.
     */
    public static int SORT_MODE           = SORT_BY_LNAME;

    /**
     * Local broadcast action; the receiver is registered only between onResume and onPause, so a
     * broadcast sent while the screen is paused is not received.
     */
    public final static String ACTION_REFRESH = "com.ralnevel.android.eventedge.speakers.REFRESH";

    private View view;
    private CustomSearchView searchView;
    private View viewpagerlayout;
    private CustomViewPager viewPager;
    private CustomPagerTabStrip titlePageIndicator;
    private MyFragmentPagerAdapter viewPagerAdapter;
	private boolean isAnyFeaturedSpeakers;
    private boolean toSearch = false;
    /**
     * Stays 0 when the intent has no extras; when there are extras without the key, init uses 4
     * instead.
     */
    private int featureId = 0;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        init();
        findAllViews();
        setListenres();
    }

    private void init() {
        SORT_MODE = EventSettings.getInt( "speaker_sort_order", EventEdgeApplication.EVENT_ID, SORT_MODE );
        view = LayoutInflater.from( this ).inflate( R.layout.speakerlist, getMiddleContent() );
        if ( getIntent().getExtras() != null ) {
            featureId = getIntent().getExtras().getInt( "extra_feature_id", 4 );
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put( "feature_id", String.valueOf( featureId ) );
        // The feature id is logged under the same event name to both Flurry and the analytics
        // wrapper.
        FlurryAgent.logEvent( "SpeakerNum", params );
        AnalyticsUtil.logEvent( "SpeakerNum", params );
        setModuleNameByFeature(featureId);
    }

    private void findAllViews() {
        searchView = (CustomSearchView) view.findViewById( R.id.customSearchView );
        viewPager = (CustomViewPager) view.findViewById( R.id.pager );
        titlePageIndicator = (CustomPagerTabStrip) view.findViewById( R.id.indicator );
        titlePageIndicator.setTabIndicatorColor( ThemeUtil.getInstance()
                                                          .getControllerColor() );
	    // Must be set before the adapter is built, because the adapter's constructor reads it to
	    // choose two or three tabs.
	    isAnyFeaturedSpeakers = SpeakerDAO.isThereAnyFeaturedSpeakers( featureId );
        viewPagerAdapter = new MyFragmentPagerAdapter( this );
        viewPager.setAdapter( viewPagerAdapter );
        if ( isAnyFeaturedSpeakers ) {
            // A limit of 3 keeps every tab alive; with featured speakers present, page 1 is the
            // All tab, so the screen opens there rather than on Featured.
            viewPager.setOffscreenPageLimit( 3 );
            viewPager.setCurrentItem( 1 );
        } else {
            viewPager.setOffscreenPageLimit( 2 );
        }
        // Posting the registration delays it until after setup, so the setCurrentItem(1) call
        // above does not fire onPageSelected and trigger a reload.
        handler.post( new Runnable() {

            @Override
            public void run() {
                viewPager.addOnPageChangeListener( onPageChangeListener );
            }
        } );
        viewpagerlayout = view.findViewById( R.id.viewpagerlayout );
        setHomeButton();
    }

    private void setListenres() {
        // Only feature 4 gets a third sort label, the one matching SORT_BY_SPEACKING; other
        // features offer first-name and last-name sorting only.
        if ( featureId == 4 ) {
            searchView.setSortArray( AppStringsDAO.getAppStrings( this, 1011,
                                                                  1053,
                                                                  1055 ) );
        } else {
            searchView.setSortArray( AppStringsDAO.getAppStrings( this, 1011,
                                                                  1053 ) );
        }
        setSortingPosition( SORT_MODE );
        searchView.setSearchListener( this );
    }

    /**
     * Shows a separate All list added to the content container under SpeakerListFragment.TAG, with
     * a back-stack entry so Back removes it; if that fragment already exists, it is only reloaded.
     * A non-empty query also hides the pager layout, while an empty one leaves visibility
     * unchanged.
     */
    public void searchSpeakerListFragment( String query, int sortIndex ) {
        Bundle bundle = new Bundle();
        bundle.putString( "searchtext", query );
        bundle.putInt( "sortFlag", sortIndex );
        bundle.putInt( "extra_feature_id", featureId );
        SpeakerListFragment listFragment = (SpeakerListFragment) getSupportFragmentManager().findFragmentByTag( SpeakerListFragment.TAG );
        if ( listFragment == null ) {
            listFragment = SpeakerListFragment.getInstance( Constants.ListTab.All, featureId );
            listFragment.setArguments( bundle );
            getSupportFragmentManager().beginTransaction()
                                       .add( androidx.preference.R.id.content, listFragment, SpeakerListFragment.TAG )
                                       .addToBackStack( null )
                                       .commit();
        } else {
            listFragment.load( true, bundle );
        }
        if ( query.length() > 0 ) {
            viewpagerlayout.setVisibility( View.GONE );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance( this )
                             .registerReceiver( refreshSpeakerList,
                                                new IntentFilter( ACTION_REFRESH ) );
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance( this )
                             .unregisterReceiver( refreshSpeakerList );
    }

    /**
     * Unlike searchSpeakerListFragment, this reloads the fragment on the pager's current page and
     * adds nothing new to the screen.
     */
    public void reLoadSpeakerListFragment( String query, int sortIndex ) {
        Bundle bundle = new Bundle();
        bundle.putString( "searchtext", query );
        bundle.putInt( "sortFlag", sortIndex );
        bundle.putInt( "extra_feature_id", featureId );
        // instantiateItem returns the fragment the adapter has attached at this page, including
        // one restored from saved state.
        SpeakerListFragment listFragment = (SpeakerListFragment) viewPagerAdapter.instantiateItem( viewPager, viewPager.getCurrentItem() );
        if ( listFragment != null )
            listFragment.load( true, bundle );
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onSearch( CharSequence cs, int count ) {
        // Any search text hides the tab strip and disables paging and sorting, so the search
        // applies to the current tab only; clearing the text turns them back on.
        showViewPager( cs.length() > 0 ? false : true );
        reLoadSpeakerListFragment( searchView.getText(), searchView.getSortingPosition() );
    }

    private void showViewPager( boolean enable ) {
        if ( enable ) {
            searchView.setSortEnable( true );
            titlePageIndicator.setVisibility( View.VISIBLE );
            viewPager.setPagingEnabled( true );
        } else {
            searchView.setSortEnable( false );
            titlePageIndicator.setVisibility( View.GONE );
            viewPager.setPagingEnabled( false );
        }

    }

    @Override
    public void onSearchClear() {
    }

    @Override
    public void onSort( AdapterView<?> parent, View view, int position, long id ) {
        reLoadSpeakerListFragment( searchView.getText(), searchView.getSortingPosition() );
    }

    public void setSortingPosition( int position ) {
        searchView.setSortingPosition( position );
    }


    /**
     * Builds every tab's fragment up front and returns them by position; titles is a parallel
     * array, so index i in titles names fragments[i]. The All title gets the feature's module name
     * in its "%1$@#" placeholder.
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private String[] titles    = null;
        private Fragment[] fragments;

        public MyFragmentPagerAdapter( Context context ) {
            super( getSupportFragmentManager() );
            if ( isAnyFeaturedSpeakers ) {
                fragments = new Fragment[3];
                fragments[0] = SpeakerListFragment.getInstance( Constants.ListTab.Featured, featureId );
                fragments[1] = SpeakerListFragment.getInstance( Constants.ListTab.All, featureId );
                fragments[2] = SpeakerListFragment.getInstance( Constants.ListTab.Favorited, featureId );
                titles = new String[] {
                            AppStringsDAO.getAppString( context, 1119 )
                                         .toUpperCase(),
                            AppStringsDAO.getAppString( context, 1408 )
                                         .replace( "%1$@#", CommonsDAO.getModuleNameByFeature( featureId ) )
                                         .toUpperCase(),
                            AppStringsDAO.getAppString( context, 1198 )
                                         .toUpperCase() };
            } else {
                fragments = new Fragment[2];
                fragments[0] = SpeakerListFragment.getInstance( Constants.ListTab.All, featureId );
                fragments[1] = SpeakerListFragment.getInstance( Constants.ListTab.Favorited, featureId );
                titles = new String[] {
                            AppStringsDAO.getAppString( context, 1408 )
                                         .replace( "%1$@#", CommonsDAO.getModuleNameByFeature( featureId ) )
                                         .toUpperCase(),
                            AppStringsDAO.getAppString( context, 1198 )
                                         .toUpperCase() };
            }
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem( int position ) {
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle( int position ) {
            return titles[position];
        }
    }

    private BroadcastReceiver refreshSpeakerList = new BroadcastReceiver() {

        @Override
        public void onReceive( Context context, Intent intent ) {
            // The null check skips refreshes that arrive before the adapter exists.
            if ( viewPagerAdapter != null ) {
                Log.d( TAG, "onReceive: " );
                reLoadSpeakerListFragment( searchView.getText(), searchView.getSortingPosition() );
            }
        }
    };

    public  CustomSearchView getSearchView() {
        return searchView;
    }

    public void clearSearch() {
        toSearch = false;
        searchView.setText( "" );
    }

    /**
     * Reloads with an empty query but the current sort; the text in the search box itself is left
     * unchanged.
     */
    public void refreshSpeakerFragment() {
        reLoadSpeakerListFragment( "", searchView.getSortingPosition() );
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected( int position ) {
            if ( viewPagerAdapter != null ) {
                reLoadSpeakerListFragment( searchView.getText(), searchView.getSortingPosition() );
            }
        }

        @Override
        public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {

        }

        @Override
        public void onPageScrollStateChanged( int state ) {

        }
    };

}
