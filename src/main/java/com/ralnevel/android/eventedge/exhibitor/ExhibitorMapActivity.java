/*
 * Hosts exhibitor content in a tab pager that always holds a list fragment and holds an
 * interactive image map fragment only when the feature id is 8 and both ExhibitorDAO map checks
 * pass. onCreate reads the feature id and the back-button flag from the launching intent's extras,
 * inflates the layout into the base activity's middle content, and only then calls setTabInfo. The
 * order matters because the adapter constructor reads the activity's bundle, featureId and tabs
 * fields. Each tab change is sent as a local broadcast whose showIndex extra is true on the map
 * tab and false on the list tab.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.maps.InteractiveImageMapFragment;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.CustomViewPager;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.ArrayList;

public class ExhibitorMapActivity extends BaseActivity implements RemoteBitmapCallback {

    public static final String ARG_CURRENT_TAB = "arg_current_tab";
    public static final int MAP_TAB = 1;
    public static final int LIST_TAB = 0;
    /**
     * Used when the intent carries no extras; 8 is also the only value for which the map tab can
     * be added.
     */
    int featureId = 8;
    private CustomViewPager viewPager;
    private PagerSlidingTabStrip tabs;
    private Bundle bundle;
    private View view;
    private CustomTextView customButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHomeButton();
        // The returned view is kept so setTabInfo can find the pager and tab strip inside it.
        view = LayoutInflater.from(this).inflate(R.layout.exhibitor_map_main, getMiddleContent());


        bundle = getIntent().getExtras();

        if (bundle != null) {
            featureId = bundle.getInt("extra_feature_id", 8);
            // Only the presence of the "showBack" key is checked, so any value, even false,
            // switches to the back button.
            if(bundle.containsKey("showBack")){
                setBackButton();
            }
        }
        setModuleNameByFeature(featureId);


        customButton = (CustomTextView) findViewById(R.id.customButton);
        customButton.setCompoundDrawablesWithIntrinsicBounds(null,
                null,
                new PressedEffectStateListDrawable(getDrawableByTheme(R.drawable.topbar_dropdown, R.drawable.topbar_dropdown_black), 0xFF888888),
                null
        );
        // INVISIBLE rather than GONE, so the button still takes up its space in the top bar.
        customButton.setVisibility(View.INVISIBLE);

        setTabInfo();


    }

    private void setTabInfo() {
        viewPager = (CustomViewPager) view.findViewById(R.id.tabviewpager);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        GraphicsUtil.setThemeColor(tabs);
        // Hidden by default; the adapter constructor makes the strip visible only when it adds the
        // map tab, so a single list tab shows no strip.
        tabs.setVisibility(View.GONE);
        // The adapter must be set on the pager before tabs.setViewPager, which reads its pages and
        // titles.
        viewPager.setAdapter(new ViewpagerAdapter(this));
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                Intent intent;
                switch (position) {
                    case MAP_TAB:
                        try {
                            // getCurrentFocus can be null when no view has focus, and the
                            // exception from that is swallowed so the broadcast below is still
                            // sent.
                            hideKeyBoard(getWindow().getCurrentFocus().getWindowToken());
                        } catch (Exception e) {
                        }

                        // Both tabs send the same action, and receivers tell them apart only by
                        // showIndex: true for the map and false for the list.
                        intent = new Intent("com.ralnevel.android.eventedge.maps.TAB_CHANGED");
                        intent.putExtra("showIndex", true);
                        LocalBroadcastManager.getInstance(ExhibitorMapActivity.this)
                                .sendBroadcast(intent);
                        break;
                    case LIST_TAB:
                        intent = new Intent("com.ralnevel.android.eventedge.maps.TAB_CHANGED");
                        intent.putExtra("showIndex", false);
                        LocalBroadcastManager.getInstance(ExhibitorMapActivity.this)
                                .sendBroadcast(intent);
                        break;
                }

            }
        });
        // Only the key is checked, and its value is ignored; when only the list tab exists,
        // ViewPager clamps index 1 to the last page, which is the list.
        if (bundle != null && bundle.containsKey(ARG_CURRENT_TAB)) {
            viewPager.setCurrentItem(MAP_TAB);
        }

    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Builds the whole tab set in its constructor and keeps tabTitle and fragments in parallel,
     * with index 0 for the list and index 1 for the map.
     */
    private class ViewpagerAdapter extends FragmentPagerAdapter {

        private ArrayList<String> tabTitle = new ArrayList<>(1);
        private ArrayList<Fragment> fragments;

        ViewpagerAdapter(Context context) {
            super(getSupportFragmentManager());
            tabTitle.add(AppStringsDAO.getAppString(context, 1313));


            fragments = new ArrayList<>(1);
            // Copies every launch extra into the list fragment's arguments, then overwrites
            // extra_feature_id with the resolved featureId so a missing extra still yields 8.
            Bundle bundle = new Bundle();
            if (ExhibitorMapActivity.this.bundle != null) {
                bundle.putAll(ExhibitorMapActivity.this.bundle);
            }
            bundle.putInt("extra_feature_id", featureId);

            fragments.add(new ExhibitorMapListFragment());
            fragments.get(0).setArguments(bundle);
            // The map tab is added only for feature 8 when both DAO checks are true; the count
            // event is then logged to both analytics services.
            if (featureId == 8 && ExhibitorDAO.isExhibitorWithMap() && ExhibitorDAO.hasAnyMapExhibitor()) {
                FlurryAgent.logEvent("ExhibitorMapNum");
                AnalyticsUtil.logEvent("ExhibitorMapNum");
                tabs.setVisibility(View.VISIBLE);
                tabTitle.add(AppStringsDAO.getAppString(context, 1319));
                fragments.add(new InteractiveImageMapFragment());
                // A fresh bundle keeps the map's arguments separate, so the list fragment's
                // extra_feature_id is not overwritten.
                bundle = new Bundle();
                if (ExhibitorMapActivity.this.bundle != null) {
                    bundle.putAll(ExhibitorMapActivity.this.bundle);
                }
                // The map fragment gets 49 as its own feature id, and the launching id is passed
                // on as from_feature_id.
                bundle.putInt("extra_feature_id", 49);
                bundle.putInt("from_feature_id", featureId);
                fragments.get(1).setArguments(bundle);
            }

        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitle.get(position);
        }
    }


    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onLeftActionButton1Click() {
        // The first left button pops the fragment back stack, while the second closes the whole
        // activity.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onLeftActionButton2Click() {
        finish();
    }

    @Override
    public void onRightActionButton2Click() {

    }


}
