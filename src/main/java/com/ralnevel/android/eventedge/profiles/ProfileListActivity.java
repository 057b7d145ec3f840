/*
 * Hosts profile list pages in a ViewPager: a ProfileListFragment always, plus a
 * ContactsListFragment when contact_swap is available, with the tab strip shown only in that
 * two-page case. onCreate must call init, findAllViews, handleExtras and setViewPager in that
 * order, since each relies on the view, flag, feature id or search view set before it. The search
 * box and its sort spinner put text and sort position into Bundles that reloadFragments hands to
 * every page. A QR code action opens ProfileQRCodeActivity for a result, and any OK result reloads
 * all pages with no arguments.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.ArrayList;

public class ProfileListActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    public CustomSearchView searchView;

    /**
     * Request code for the QR code screen; onActivityResult does not check it and reloads on any
     * OK result.
     */
    protected static final int REQ_CONNECT = 10;
    protected ViewPager viewPager;

    /**
     * True when contact_swap is available; it adds the contacts page, keeps the tab strip and
     * enables the QR action.
     */
    private boolean showMyContact;
    private View view;
    /**
     * The adapter is given this same list object and replaces its entries with the fragments it
     * instantiates, so reloadFragments reaches the live pages.
     */
    private ArrayList<Fragment> arrayList;
    /**
     * Stays 26 unless the launching intent passes "extra_feature_id".
     */
    private int featureId = 26;
    /**
     * Last sort position acted on; onSort compares against it so reselecting the same sort does
     * not reload.
     */
    private int prevSortBy;
    /**
     * Static, so all instances share it; init refreshes it from the saved "attendee_sort_order"
     * setting, with the current value as default.
     */
    static int SORT_MODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        findAllViews();
        handleExtras();
        setViewPager();
    }

    private void handleExtras() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            args.getLong("attendeeId", 0);
            if (args.containsKey("extra_feature_id")) {
                featureId = args.getInt("extra_feature_id");
            }
        }
    }

    void init() {
        SORT_MODE = EventSettings.getInt("attendee_sort_order", EventEdgeApplication.EVENT_ID, SORT_MODE);
        prevSortBy = SORT_MODE;
        FlurryAgent.logEvent("AttendeeNum");
        AnalyticsUtil.logEvent("AttendeeNum");
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated into the middle content area; findAllViews and setViewPager look up their views
        // inside it, so init must run first.
        view = layoutInflater.inflate(R.layout.profile_list_main, getMiddleContent());
        setHomeButton();
        startFlipping();
        setModuleNameByFeature(26);
        if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
            showMyContact = true;
            setRightActionTextVisible(true);
            txtRightText.setText(AppStringsDAO.getAppString(this, 1103));
            Drawable drawQR = getDrawableByTheme(R.drawable.qr_code_icon, R.drawable.qr_code_icon_black);

            txtRightText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    new PressedEffectStateListDrawable(drawQR, Color.LTGRAY), null);
            txtRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored contact swap method, defaulting to "Q"; any value other
                    // than "S" opens the QR code screen for a result.
                    String strWhich = SharedPreferenceUtil.getString("my_contactswap_methods", "Q");
                    if (!strWhich.equals("S")) {
                        Intent intent = new Intent(ProfileListActivity.this, ProfileQRCodeActivity.class);
                        startActivityForResult(intent, REQ_CONNECT);
                    }
                }
            });
        } else {
            setRightActionTextVisible(false);
        }
    }

    private void setViewPager() {
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager.setAdapter(new SampleFragmentPagerAdapter(this, prepareFragmentList()));

        // Give the PagerSlidingTabStrip the ViewPager
        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);
        GraphicsUtil.setThemeColor(tabStrip);
        // Attach the view pager to the tab strip
        tabStrip.setViewPager(viewPager);
        // With only one page the tab strip is hidden.
        if (!showMyContact) {
            tabStrip.setVisibility(View.GONE);
        }
    }

    private ArrayList<Fragment> prepareFragmentList() {
        // Sets the spinner to the loaded sort mode before the pages are made; both pages get the
        // same feature id and sort mode.
        searchView.setSortingPosition(SORT_MODE);
        arrayList = new ArrayList<>();
        Bundle args = new Bundle();
        args.putInt("extra_feature_id", featureId);
        args.putInt("sortFlag", SORT_MODE);
        ProfileListFragment prfileListFragment = ProfileListFragment.newInstance();
        prfileListFragment.setArguments(args);
        arrayList.add(prfileListFragment);
        if (showMyContact) {
            ContactsListFragment contactsListFragment = ContactsListFragment.newInstance(false,
                    featureId, SORT_MODE);
            arrayList.add(contactsListFragment);
        }
        return arrayList;
    }

    private void findAllViews() {
        searchView = (CustomSearchView)view.findViewById(R.id.search_with_spinner);
        searchView.setSortArray(AppStringsDAO.getAppStrings(this, 1011,
            1053, 1277, 1054));
        searchView.setSearchListener(this);
        viewPager = (ViewPager)view.findViewById(R.id.tabviewpager);
        viewPager.setPageMargin(0);
    }

    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private String[] titles = null;
        ArrayList<Fragment> arrayList;

        public SampleFragmentPagerAdapter(Context context, ArrayList<Fragment> arrayList) {
            super(getSupportFragmentManager());
            this.arrayList = arrayList;
            // Titles cover two pages; the first is app string 1408 with its "%1$@#" placeholder
            // replaced by the module name of feature 26.
            titles = new String[]{AppStringsDAO.getAppString(context, 1408)
                    .replace("%1$@#", CommonsDAO.getModuleNameByFeature(26)),
                    AppStringsDAO.getAppString(context, 1090),
            };
        }

        @Override
        public int getCount() {
            // The page count follows the fragment list, so it is 1 or 2.
            return arrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Writes back the fragment the manager returns, which after a state restore can differ
            // from the one created in prepareFragmentList, so the shared list keeps pointing at
            // the live page.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            arrayList.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    public void onLeftActionButton1Click() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onLeftActionButton2Click() {
        // Returns to the dashboard, clearing the activities above it, with "sync" false, then
        // finishes this one.
        Intent intent = new Intent(getApplicationContext(), DashBoardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("sync", false);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            reloadFragments(null);
        }
    }

    @Override
    public void onSearch(CharSequence paramCharSequence, int arg1) {
        // Queries of one or two characters after trimming are ignored, while empty queries and
        // those of three or more characters run 500 ms later, cancelling any pending search. For
        // example, typing "a", "ab", "abc" quickly runs one search, for "abc", and clearing the
        // box to "" reloads with empty search text.
        if (!(paramCharSequence.toString().trim().length() > 0 &&
                paramCharSequence.toString().trim().length() < 3)) {
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, 500);
        }
    }

    @Override
    public void onSearchClear() {
    }

    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            Bundle args = new Bundle();
            // Reads the trimmed text and the spinner position when the search runs, not when it
            // was scheduled.
            args.putInt("sortFlag", searchView.getSortingPosition());
            args.putString("searchtext", searchView.getText().trim());
            reloadFragments(args);
        }
    };

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
        // Reloads only when the sort position changed, and passes the search text untrimmed.
        if (searchView.getSortingPosition() != prevSortBy) {
            prevSortBy = searchView.getSortingPosition();
            Bundle args = new Bundle();
            args.putInt("sortFlag", position);
            args.putString("searchtext", searchView.getText());
            reloadFragments(args);
        }
    }

    /**
     * Hands the same Bundle, or null after a QR result, to each page's reload; null entries and
     * other fragment types are skipped.
     */
    private void reloadFragments(Bundle args) {
        if (arrayList != null) {
            for (int pos = 0; pos < arrayList.size(); pos++) {
                Fragment fragment = arrayList.get(pos);
                if (fragment != null) {
                    if (fragment instanceof ProfileListFragment) {
                        ((ProfileListFragment)fragment).reload(args);
                    } else if (fragment instanceof ContactsListFragment) {
                        ((ContactsListFragment)fragment).reload(args);
                    }
                }
            }
        }
    }

    @Override
    public void onImageDownload(int position) {
    }
}
