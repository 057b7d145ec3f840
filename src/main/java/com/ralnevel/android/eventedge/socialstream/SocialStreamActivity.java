/*
 * Runs the social feed screen: a pager of feed fragments, a search box that swaps in a search
 * fragment, and a timer that asks the fragments to refresh. onCreate reads the launch extras to
 * pick between a topic or group mode and the top-level feed, then builds the pager and starts the
 * repeating refresh. Fragments and this activity talk through LocalBroadcastManager. Receivers
 * registered in onResume open the detail and post screens, and their results come back through
 * onActivityResult as refresh or replayed broadcasts. featureId, topicId and groupType are set in
 * onCreate and copied into every post and detail launch.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter.Action;
import com.ralnevel.android.eventedge.socialstream.SocialStreamFragment.SocialTab;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.videos.ShowHideViewAnimation;
import com.ralnevel.android.ui.CustomPagerTabStrip;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SocialStreamActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    /*************************************************************************************************
     * Data Change Action
     ************************************************************************************************/

    private static final int REQUEST_POST_DIALOG = 1002;
    private static final int REQUEST_DETAIL = 1001;

    /*************************************************************************************************
     * Defines
     ************************************************************************************************/
    
    private Timer timerRefresh;
    
    /**
     * 5000 * 3 = 15000 ms, so automatic refresh broadcasts go out every 15 seconds after the first
     * one.
     */
    private static final int REFRESH_INTERVAL = 5000 * 3;

    /*************************************************************************************************
     * Object Declaration
     ************************************************************************************************/

    private Timer timer;

    private CustomPagerTabStrip indicator;

    private CustomViewPager pager;

    private CustomSearchView searchView;

    /**
     * Holds what inflate returns for the middle content container; findAllViews looks up the
     * pager, search view and tab strip inside it.
     */
    private View view;

    /**
     * Set in onCreate, defaulting to 39 when there are no launch extras; it is added to every post
     * and detail request and to the pager's shared bundle.
     */
    private int featureId;

    /**
     * topicId and groupType are filled only in topic mode and stay null on the top-level feed,
     * where they are still passed along as null.
     */
    private String topicId;

    private String groupType;

    private View viewpagerlayout;

    /*************************************************************************************************
     * Overridden Methods
     ************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.social_feed_main, getMiddleContent());

        Bundle bundle = getIntent().getExtras();
        // Without extras a fresh bundle is built so the pager adapter and fragments still get a
        // feature id; 39 is the same feature later used for the title.
        if (bundle == null) {
            bundle = new Bundle();
            featureId = 39;
            bundle.putInt("extra_feature_id", 39);
        } else {
            // Bundle.getInt returns 0 when the key is absent.
            featureId = bundle.getInt("extra_feature_id");
        }

        // The mere presence of the "group_type" key selects topic mode, even if its value is null.
        // A right-hand text button then opens a new post, and the title comes from "row_title".
        if (bundle.containsKey("group_type")) {
            setRightActionBtn1Visible(false);
            txtRightText.setVisibility(View.VISIBLE);

            txtRightText.setText(AppStringsDAO.getAppString(this, 1026));
            txtRightText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,
                            R.drawable.transparent_padding), null,
                    ContextCompat.getDrawable(this, R.drawable.transparent_padding), null);
            GraphicsUtil.setDefaultSelector(txtRightText);
            txtRightText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    reqForNewPost();
                }
            });

            setBackButton();
            setModuleName(bundle.getString("row_title"));

            topicId = bundle.getString("row_id");
            groupType = bundle.getString("group_type");

            HashMap<String, String> hashMap = new HashMap<String, String>();
            // String.valueOf turns a missing row_id into the text "null" rather than failing.
            hashMap.put("topic_id", String.valueOf(topicId));
            AnalyticsUtil.logEvent("TopicDetail", hashMap);
            FlurryAgent.logEvent("TopicDetail", hashMap);
        } else {
            // Top-level mode shows the share icon; tapping it reaches reqForNewPost through
            // onRightActionButton1Click.
            setHomeButton();

            setModuleNameByFeature(39);
            setRightActionBtn1Visible(true);
            setRightActionBtn1Resource(R.drawable.social_stream_share_white,
                    R.drawable.social_stream_share_black);
            AnalyticsUtil.logEvent("SSNum");
            FlurryAgent.logEvent("SSNum");
        }

        // Has to run after the mode branch, because the pager adapter reads groupType to choose
        // between one tab and three.
        findAllViews(bundle);
        startAutoRefresh();
    }
    /**
     * Each call schedules one more task on the shared timer. The first run is 10 s from now and
     * later runs follow every REFRESH_INTERVAL. The task runs on the timer thread and only sends a
     * local broadcast that fragments treat as a New action flagged as automatic. The timer is
     * cancelled only in onDestroy, so broadcasts keep going while the screen is paused.
     */
    private void startAutoRefresh() 
    {
        if (timerRefresh == null) 
        {
            timerRefresh = new Timer();
        }
        timerRefresh.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                Intent intent = new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION");
                intent.putExtra("extra_action", Action.New);
                intent.putExtra("extra_auto_refresh", true);
                LocalBroadcastManager.getInstance(SocialStreamActivity.this).sendBroadcast(intent);

            }
        }, new Date(Calendar.getInstance().getTimeInMillis() + 10000), REFRESH_INTERVAL);
    }

    /**
     * Tab strip height saved by hideIndicatorLayout and reused by showIndicatorLayout; it is 0
     * until the strip has been hidden once.
     */
    private int height;

    /**
     * Set true when the strip is hidden and false when it is shown again, so repeated keystrokes
     * in onSearch do not start another hide.
     */
    private boolean isAnimationInProgress;

    /**
     * The parameter is the launch extras bundle. The adapter writes featureId into it and shares
     * it with every tab fragment and with the search fragment.
     */
    private void findAllViews(Bundle intent) {
        // Locate the ViewPager
        pager = (CustomViewPager) view.findViewById(R.id.pager);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        indicator = (CustomPagerTabStrip) view.findViewById(R.id.indicator);
        pager.setPagingEnabled(true);
        viewpagerlayout = findViewById(R.id.viewpagerlayout);

        pager.setAdapter(new FragmentPagerAdapter(this, intent));
        searchView.setSearchListener(this);

        indicator.setTabIndicatorColor(ThemeUtil.getInstance().getControllerColor());

        // A limit of 2 keeps all three tabs alive. Item 1 opens the middle "All" tab; with the
        // single group-chat tab, ViewPager clamps it to 0.
        pager.setOffscreenPageLimit(2);
        pager.setCurrentItem(1);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Every page change, whatever the position, tells the fragments to reload.
            @Override
            public void onPageSelected(int pos) {
                // force to load data in pageselected.
                LocalBroadcastManager.getInstance(SocialStreamActivity.this).sendBroadcast(
                        new Intent("SocialStreamFragment.BROADCAST_RELOAD"));
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Sorting is turned off, so onSort is never expected to do anything here.
        searchView.setSortEnable(false);
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {
        reqForNewPost();
    }

    /**
     * Passes groupType and topicId (null on the top-level feed) with the feature id, so the post
     * lands in the same topic; the result comes back under REQUEST_POST_DIALOG.
     */
    private void reqForNewPost() {
        Intent intent = new Intent(SocialStreamActivity.this, SocialStreamPostActivity.class);
        intent.putExtra("extra_action", Action.New);
        intent.putExtra("group_type", groupType);
        intent.putExtra("row_id", topicId);
        intent.putExtra("extra_feature_id", featureId);
        startActivityForResult(intent, REQUEST_POST_DIALOG);
    }

    @Override
    public void onRightActionButton2Click() {

    }

    /**
     * A detail result may carry "replied_bundle", which is refreshed like a post result, and
     * "intents", the broadcasts the detail screen recorded. They are replayed here so this
     * screen's fragments see favorites and reports made there. A post result goes straight to
     * handleFeedPostIntents.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DETAIL) 
        {
            if (resultCode == RESULT_OK ) 
            {            
                Bundle b = data.getExtras();
                if (b != null) 
                {
                    if (b.containsKey("replied_bundle")) 
                    {
                        handleFeedPostIntents(b.getBundle("replied_bundle"));
                    }
                    // getSerializable returns null when the detail screen set no list, which the
                    // next check handles.
                    final ArrayList<Intent> intents = (ArrayList<Intent>) b.getSerializable("intents");
                    if (intents != null && intents.size() > 0) 
                    {
                        // Posting to the handler sends the replayed broadcasts after
                        // onActivityResult returns, in the order the detail screen recorded them.
                        handler.post(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                for (Intent intent : intents) 
                                {
                                    LocalBroadcastManager.getInstance(SocialStreamActivity.this)
                                            .sendBroadcast(intent);
                                }
                            }
                        });
                    }
                }
            }
        } 
        else if (requestCode == REQUEST_POST_DIALOG) 
        {
            if (resultCode == RESULT_OK) 
            { 
                handleFeedPostIntents(data.getExtras());
            }
        }
    }

    /**
     * Only New, Reply and Edit results cause a refresh; a null bundle or any other action does
     * nothing. The whole result bundle is copied into the refresh intent so fragments can see
     * which post changed.
     */
    private void handleFeedPostIntents(final Bundle isPosted) {
        if (isPosted != null) {
            Action actionType = (Action) isPosted.getSerializable("extra_action");
            if (actionType == Action.New || actionType == Action.Reply || actionType == Action.Edit) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION");
                        intent.putExtras(isPosted);
                        LocalBroadcastManager.getInstance(SocialStreamActivity.this).sendBroadcast(intent);
                    }
                });

            }
        }
    }

    @Override
    public void onSearchClear() {
    }

    /**
     * Debounces typing. Each call cancels the pending timer and schedules a new task 400 ms later,
     * so only the last text typed within 400 ms is searched. Typing "a", "ab", "abc" quickly runs
     * the search once, for "abc".
     */
    @Override
    public void onSearch(CharSequence cs, int count) {
        if (timer != null) {
            timer.cancel();
        }
        if (!isAnimationInProgress) {
            hideIndicatorLayout();
        }

        // Create a Timer
        timer = new Timer();
        timer.schedule(new SearchTask(cs.toString()), 400);

    }

    /**
     * Pops the back-stack entry added when the search fragment was first shown, then brings back
     * the pager and the tab strip.
     */
    private void removeSearchResult() {
        SocialStreamFragment old = (SocialStreamFragment) getSupportFragmentManager().findFragmentByTag(
                SocialStreamFragment.TAG);
        if (old != null) {
            getSupportFragmentManager().popBackStack();
        }
        viewpagerlayout.setVisibility(View.VISIBLE);
        showIndicatorLayout();
    }

    /**
     * Skipped when the strip is already visible. It restores the height saved when the strip was
     * hidden.
     */
    private void showIndicatorLayout() {
        if (indicator.getVisibility() != View.VISIBLE) {
            ShowHideViewAnimation mAnimation = new ShowHideViewAnimation(indicator, 250, View.VISIBLE);
            mAnimation.setHeight(height);
            indicator.startAnimation(mAnimation);
            isAnimationInProgress = false;
        }
    }

    private void hideIndicatorLayout() {
        if (indicator.getVisibility() != View.GONE) {
            ShowHideViewAnimation mAnimation = new ShowHideViewAnimation(indicator, 250, 1);
            // The height is taken from the hide animation so a later show can grow the strip back
            // to it.
            height = mAnimation.getHeight();
            indicator.startAnimation(mAnimation);
            isAnimationInProgress = true;
        }
    }

    /**
     * Runs on the timer thread and hops to the handler for UI work. Empty text removes the search
     * results. Otherwise it hides the pager and either creates the search fragment once, with a
     * back-stack entry so Back pops it, or sends the new text to the existing one.
     */
    private class SearchTask extends TimerTask {

        private final String search;

        SearchTask(String search) {
            this.search = search;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (search.length() == 0) {
                        removeSearchResult();
                    } else {
                        if (viewpagerlayout.getVisibility() == View.VISIBLE) {
                            viewpagerlayout.setVisibility(View.GONE);
                        }
                        SocialStreamFragment old = (SocialStreamFragment) getSupportFragmentManager()
                                .findFragmentByTag(SocialStreamFragment.TAG);
                        if (old == null) {
                            // Reuses the pager's shared bundle, so the search fragment gets the
                            // same feature id and topic extras as the tabs.
                            Bundle bundle = ((FragmentPagerAdapter) pager.getAdapter()).bundle;
                            Fragment fragment = SocialStreamFragment.newInstance(bundle, SocialTab.Search, null,
                                    search);

                            getSupportFragmentManager().beginTransaction()
                                    .replace(androidx.preference.R.id.content, fragment, SocialStreamFragment.TAG)
                                    .addToBackStack(null).commit();
                        } else {
                            Intent intent = new Intent("SocialStreamFragment.BROADCAST_SEARCH");
                            intent.putExtra("extra_search_text", search);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }

                    }
                }
            });
        }
    }

    @Override
    public void onSort(AdapterView<?> adapterView, View arg1, int sortIndex, long arg3) {

    }

    /*************************************************************************************************
     * Inner Classes
     ************************************************************************************************/

    public class FragmentPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Built once in the constructor; the tab count is this list's size.
         */
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        private final String pageTitle[];

        private final Bundle bundle;

        /**
         * Writes featureId into the caller's bundle, changing the shared extras. Group chat gets a
         * single All tab. Otherwise there are Favorite, All and Announcement tabs, and the middle
         * title changes when groupType is set. In both branches pageTitle has one entry per
         * fragment, which getPageTitle depends on.
         */
        public FragmentPagerAdapter(Context context, Bundle intent) {
            super(getSupportFragmentManager());
            this.bundle = intent;
            this.bundle.putInt("extra_feature_id", featureId);

            if (SocialStreamFragment.isUserGroupChat(groupType)) {
                pageTitle = new String[] { AppStringsDAO.getAppString(context, 1253) };
                fragments.add(SocialStreamFragment.newInstance(bundle, SocialTab.All));
            } else {
                fragments.add(SocialStreamFragment.newInstance(bundle, SocialTab.Favorite));

                fragments.add(SocialStreamFragment.newInstance(bundle, SocialTab.All));

                fragments.add(SocialStreamFragment.newInstance(bundle, SocialTab.Announcement));

                pageTitle = new String[] { AppStringsDAO.getAppString(context, 1198),
                        TextUtils.isEmpty(groupType) ? AppStringsDAO.getAppString(context, 1253)
                                : AppStringsDAO.getAppString(context, 1251),
                        AppStringsDAO.getAppString(context, 1252) };

            }
        }

        /**
         * Returns 1 for group chat and 3 otherwise.
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitle[position];
        }
    }

    /**
     * Lets other components put text into the search box through BROADCAST_START_SEARCH; a missing
     * extra sets null text.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String text = extras.getString("extra_search_text");
                searchView.setText(text);
            }
        }
    };



    /**
     * Adds this screen's featureId, groupType and topicId to the action's extras so the opened
     * screen stays in the same topic. Detail opens the detail screen under REQUEST_DETAIL, Reply
     * and Edit open the post screen, and other actions are ignored.
     */
    private BroadcastReceiver feedActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Action actionType = (Action) extras.getSerializable("extra_action");

                extras.putInt("extra_feature_id", featureId);
                extras.putString("group_type", groupType);
                extras.putString("row_id", topicId);

                if (actionType != null) {
                    switch (actionType) {
                        case Detail:
                            Intent intent2 = new Intent(SocialStreamActivity.this,
                                    SocialStreamDetailActivity.class);
                            intent2.putExtras(extras);
                            startActivityForResult(intent2, REQUEST_DETAIL);
                            break;
                        case Reply:
                        case Edit:
                            Intent intent3 = new Intent(SocialStreamActivity.this, SocialStreamPostActivity.class);
                            intent3.putExtras(extras);
                            startActivityForResult(intent3, REQUEST_POST_DIALOG);
                            break;
                    }
                }
            }
        }
    };

    /**
     * The detail screen replays favorite broadcasts with "show_earnpoints_popup" set false, so
     * this receiver returns early for them and bonus points are not consumed twice. A fresh
     * favorite with a 200 code and a true "extra_action" consumes the points; parse errors are
     * caught and printed.
     */
    private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras.containsKey("show_earnpoints_popup")) {
                if (!extras.getBoolean("show_earnpoints_popup"))
                    return;
            }

            if (extras.containsKey("extra_result")) {
                try {
                    JSONObject jsonObject = new JSONObject(extras.getString("extra_result"));
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        if (extras.getBoolean("extra_action")) {
                            CroutonUtil.consumeBonusPoints(SocialStreamActivity.this, 16);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * While the search box has text, Back clears the search instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(searchView.getText())) {
            searchView.clearSearch();
        } else {
            super.onBackPressed();
        }
    }

    public static final String BROADCAST_START_SEARCH = "SocialStreamActivity.BROADCAST_START_SEARCH";
    /**
     * The detail screen also listens on this action; only the resumed screen has it registered, so
     * only one of them acts.
     */
    public static final String BROADCAST_FEED_ACTION = "SocialStreamActivity.BROADCAST_ACTION";

    /**
     * Receivers are live only while this screen is in front; actions raised while a detail or post
     * screen is on top go to that screen instead.
     */
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver,
                new IntentFilter(SocialStreamActivity.BROADCAST_START_SEARCH));
        LocalBroadcastManager.getInstance(this).registerReceiver(feedActionReceiver,
                new IntentFilter(SocialStreamActivity.BROADCAST_FEED_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(favoriteReceiver,
                new IntentFilter("SocialStreamFragment.BROADCAST_FAVORITE"));
    };

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedActionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(favoriteReceiver);
    }

    /**
     * Cancels the refresh timer and any pending search task so neither runs after the activity is
     * gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (timerRefresh!= null) 
        {
            timerRefresh.cancel();
            timerRefresh = null;
        }

        if (timer != null) 
        {
            timer.cancel();
            timer = null;
        }

    }

}
