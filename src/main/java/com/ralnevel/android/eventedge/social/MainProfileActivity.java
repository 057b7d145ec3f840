/*
 * Shows the profile screen for the current event, but first checks the per-event "logged_in" flag
 * and, if it is false, sends the user to LoginActivity and closes. Otherwise init inflates the
 * layout and optionally adds a QR-code action, findAllViews attaches the pager adapter, and
 * setUpTabs binds the tab strip to that pager. This order is required because each step uses the
 * view or viewPager set by the step before it. The same feature condition decides both how many
 * pages the adapter builds and whether the tabs are shown. While the screen is resumed, a local
 * broadcast receiver waits for LOGOUT_BROADCAST_ACTION, logs the user out and returns to the
 * dashboard.
 */
package com.ralnevel.android.eventedge.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.astuetz.PagerSlidingTabStrip;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.profiles.ProfileQRCodeActivity;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomViewPager;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

/**
 * My Profile Screen
 */
public class MainProfileActivity extends BaseActivity {

    private CustomViewPager viewPager;
    private View view;

    /**
     * Action that other components send through LocalBroadcastManager to trigger a logout; it is
     * heard only between onResume and onPause.
     */
    public static final String LOGOUT_BROADCAST_ACTION = "com.ralnevel.android.eventedge.social.LOGOUT";

    private BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event's login type is read before logout, and it decides both how
            // CommonsDAO.logout runs and which extra the dashboard receives.
            Constants.EventLoginType eventLoginType = EventDAO.getEventLoginType(EventEdgeApplication.EVENT_ID);
            CommonsDAO.logout(MainProfileActivity.this, EventEdgeApplication.EVENT_ID, eventLoginType);
            Intent i = new Intent(MainProfileActivity.this, DashBoardActivity.class);
            // CLEAR_TOP removes the activities stacked above an existing dashboard, so Back does
            // not return to this profile screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // LoginRequired events and single-event builds get "key_logout", LoginOptional events
            // get "sync_dashboard", and any other login type gets neither extra.
            if (eventLoginType == Constants.EventLoginType.LoginRequired || EventEdgeApplication.singleEvent) {
                i.putExtra("key_logout", true);
            } else if (eventLoginType == Constants.EventLoginType.LoginOptional) {
                i.putExtra("sync_dashboard", true);
            }
            startActivity(i);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The logged-in flag is stored per event, so it is looked up under the current EVENT_ID.
        boolean isLoggedIn = EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID);
        if (!isLoggedIn) {
            startActivity(LoginActivity.getIntent(this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID));
            finish();
        } else {
            init();
            findAllViews();
            setUpTabs();
        }
    }

    private void init() {
        // This assigns the view field that findAllViews and setUpTabs use, so init must run before
        // them.
        view = inflater.inflate(R.layout.my_profile, getMiddleContent());
        setModuleName(AppStringsDAO.getAppString(this, 1150));
        setHomeButton();

        // The QR-code action in the right text slot appears only when the contact_swap social
        // feature is enabled.
        if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
            /*
            * Display QR code Icon.
            * */
            setRightActionTextVisible(true);
            txtRightText.setText(AppStringsDAO.getAppString(this, 1103));
            txtRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored method defaults to "Q", and the QR screen opens for any value
                    // other than "S"; a tap while it is "S" does nothing.
                    String contactswapMethod = SharedPreferenceUtil.getString("my_contactswap_methods", "Q");
                    if (!contactswapMethod.equals("S")) {
                        Intent i = new Intent(MainProfileActivity.this, ProfileQRCodeActivity.class);
                        // The QR screen is started with request code 10.
                        startActivityForResult(i, 10);
                    }
                }
            });
            // The QR icon is picked by theme and wrapped so that it turns light gray while
            // pressed.
            txtRightText.setCompoundDrawablesWithIntrinsicBounds(null, null, new PressedEffectStateListDrawable(getDrawableByTheme(R.drawable.qr_code_icon, R.drawable.qr_code_icon_black), Color.LTGRAY), null);
        }
    }

    private void findAllViews() {
        viewPager = (CustomViewPager) view.findViewById(R.id.tabviewpager);
        // The adapter decides here, once, which pages exist.
        viewPager.setAdapter(new ViewpagerAdapter(this));
    }

    private void setUpTabs() {
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        GraphicsUtil.setThemeColor(tabs);
        tabs.setViewPager(viewPager);
        // This must match the condition in ViewpagerAdapter: when it is false the pager holds a
        // single page, so the tab strip is hidden.
        if (CommonsDAO.isSocialFeatureAvailale("contact_swap") || CommonsDAO.hasFeature(28)
                || CommonsDAO.hasFeature(31) || CommonsDAO.isChatAvailableForAnyFeature()) {
            tabs.setVisibility(View.VISIBLE);
        } else {
            tabs.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, so a logout broadcast only acts
        // while this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, new IntentFilter(LOGOUT_BROADCAST_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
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

    /**
     * Builds the page fragments and their titles once, in the constructor, as two parallel arrays
     * so that titles[i] labels fragment[i].
     */
    private class ViewpagerAdapter extends FragmentPagerAdapter {

        private Fragment[] fragment;
        private String[] titles = null;

        ViewpagerAdapter(Context context) {
            super(getSupportFragmentManager());

            if (CommonsDAO.isSocialFeatureAvailale("contact_swap") || CommonsDAO.hasFeature(28)
                    || CommonsDAO.hasFeature(31) || CommonsDAO.isChatAvailableForAnyFeature()) {
                // With any social feature present there are two pages: notifications at index 0
                // and the profile at index 1.
                fragment = new Fragment[2];
                fragment[0] = new NotificationFragment();
                fragment[1] = new MyProfileFragment();
                titles = new String[]{AppStringsDAO.getAppString(context, 1153), AppStringsDAO.getAppString(context, 1096)};
            } else {
                // Without those features the profile is the only page, at index 0.
                fragment = new Fragment[1];
                fragment[0] = new MyProfileFragment();
                titles = new String[]{AppStringsDAO.getAppString(context, 1096)};
            }
        }

        @Override
        public int getCount() {
            return fragment.length;
        }

        @Override
        public Fragment getItem(int position) {

            // Returns the instance created in the constructor rather than a new one, and
            // FragmentPagerAdapter asks for it only when it holds no fragment for that position.
            return fragment[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

}
