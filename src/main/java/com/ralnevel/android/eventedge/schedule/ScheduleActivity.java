/*
 * Shows the event's sessions in a swipeable pager with one page per grouping entry (dates,
 * categories, locations, or a fixed three-entry "happening now" list), in either the full agenda
 * or the user's own schedule. onCreate reads the stored sort order, picks the mode and sort from
 * intent extras, binds views, then calls loadViewPagerAndSetProperties. That method rebuilds
 * sortingList from ScheduleDAO, recreates the pager adapter and selects a starting page.
 * sortingList is shared state: the adapter takes page count and titles from it, the centre-tap
 * popup takes labels from it, and search takes the current page's id from it. Typing in the search
 * view hides the pager and shows a search-list fragment on the back stack. Local broadcasts
 * rebuild the pager, open a social share post, or award bonus points.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.http.HttpCallback;
import com.ralnevel.android.ui.CustomPagerTabStrip;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.SortingPopup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ScheduleActivity extends BaseActivity implements HttpCallback, CustomSearchView.SearchViewListener {

    public static final String TAG = ScheduleActivity.class.getSimpleName();
    /**
     * Intent extra keys read by processIntent; ARG_SORT_MODE is also the key for the sort mode in
     * the search fragment's arguments.
     */
    public static final String ARG_MY_SCHEDULE = "myschedule";
    protected static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    public static final String ARG_LOCATION_ID = "ARG_LOCATION_ID";
    public static final String ARG_AGENDA = "agenda";
    public static final String ARG_SORT_MODE = "sortmode";
    public static final String ARG_IS_IN_MY_SCHEDULE = "IS_IN_MY_SCHEDULE";
    /**
     * Sort modes; the same values are used as the search view's sorting position and as the
     * selector in setSortingList and getChildIndexToBeDisplayed.
     */
    public static final int BY_TIME = 0;
    public static final int BY_CATEGORY = 1;
    public static final int BY_LOC = 2;
    public static final int BY_HAPPENING_NOW = 3;
    /**
     * Page chosen in happening-now mode: the second of the three static entries, whose ids are
     * "0", "1" and "2".
     */
    private static final int HAPPENING_NOW_INDEX = 1;
    private static final boolean IS_SMOOTH_SCROLL = true;
    /**
     * Module codes passed to setModule; AGENDA's value 0 also serves as a page index and a loop
     * start in getChildIndexToBeDisplayed.
     */
    private final int AGENDA = 0;
    private final int MY_SCHEDULE = 1;
    private boolean isInMySchedule = false;
    /**
     * Seeded from settings in init, possibly replaced in processIntent, then pushed into the
     * search view by setListeners; after that the search view's sorting position is the value the
     * rest of the class reads.
     */
    private int SORT_MODE = BY_TIME;
    private CustomSearchView searchView;
    private CustomPagerTabStrip titlePageIndicator;
    /**
     * One map per pager page, each with an "id" and a "value" key; filled in place by
     * setSortingList, so the adapter and popup must be rebuilt after it changes.
     */
    public List<HashMap<String, String>> sortingList;
    private String scheduleDetailCategoryID;
    private String scheduleDetailLocationID;
    private boolean isDataChanged = false;
    /**
     * Each analytics event is logged at most once per activity instance, even if the matching mode
     * setter runs again.
     */
    private boolean trackSchedule = true, trackMySchedule = true;
    private int DEFAULT_INDEX = 0;
    /**
     * Created on the first centre tap; after that, updateCategoryPopup recreates it whenever the
     * sorting list is rebuilt.
     */
    private SortingPopup categoryPopupWindow;

    /**
     * Popup rows are built in sortingList order, so a row's position is also its page index;
     * picking the third row jumps to page 2.
     */
    private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            categoryPopupWindow.hidePopup();
            viewPager.setCurrentItem(position, IS_SMOOTH_SCROLL);
        }
    };
    private View.OnClickListener onCenterItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With a single page there is nothing to choose, so the popup only opens when there
            // are two or more entries.
            if (sortingList.size() > 1) {
                if (categoryPopupWindow == null) {
                    initCategoryPopUpWindow();
                }
                // Left offset centres the 250dp popup under the strip: if the strip measures 1080
                // px and 250dp converts to 750 px, the offset is 540 - 375 = 165.
                categoryPopupWindow.showPopup(titlePageIndicator, (titlePageIndicator.getMeasuredWidth() / 2)
                        - (DeviceUtil.convertDpToPixel(250.0F, ScheduleActivity.this) / 2), ViewGroup.LayoutParams.WRAP_CONTENT, viewPager.getCurrentItem());
            }
        }
    };
    /**
     * Cleared while isReadyToSearch resets the search text, so any onSearch call that arrives
     * during the reset is ignored.
     */
    private boolean toSearch = true;
    protected ViewPagerAdapter viewPagerAdapter;
    protected ViewPager viewPager;
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Only category mode gives each page its own indicator colour; other modes keep the
            // fixed colour set in setImageTrackbarColor.
            if (searchView.getSortingPosition() == BY_CATEGORY) {
                setImageTrackbarColor();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    private BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing false rebuilds the list and adapter for the current sort but keeps the page
            // the user was on instead of choosing a new start page.
            loadViewPagerAndSetProperties(searchView.getSortingPosition(), false);
        }
    };
    private View view;
    private View viewPagerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: processIntent must set isInMySchedule before findAllViews reads it, and
        // setListeners must set the search view's sorting position before
        // loadViewPagerAndSetProperties reads it.
        init();
        processIntent();
        findAllViews();
        setListeners();

        loadViewPagerAndSetProperties(searchView.getSortingPosition(), true);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Removes the placeholder view from the main layout once fragments resume; after it is
        // gone the lookup returns null and this does nothing.
        if (view.findViewById(R.id.blacnkView) != null) {
            ((LinearLayout) view.findViewById(R.id.schedule_main)).removeView(view.findViewById(R.id.blacnkView));
        }
    }

    private void init() {
        // Stored sort order for the current event, falling back to BY_TIME when none is saved.
        SORT_MODE = EventSettings.getInt("agenda_sort_order", EventEdgeApplication.EVENT_ID, SORT_MODE);
        // The inflated root, attached to the base activity's middle container, is the view every
        // later findViewById uses.
        view = LayoutInflater.from(this).inflate(R.layout.schedule_main, getMiddleContent());
        // Presence of the "showBack" key alone, whatever its value, selects the back button.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("showBack")) {
            setBackButton();
        } else {
            setHomeButton();
        }
        sortingList = new ArrayList<>();
        // Category id to colour, read by the tab indicator and by the popup's colour swatches.
        categoryColors = ScheduleDAO.getCatColors();
        // Passed to every page fragment and to the search fragment.
        speakerId = EventEdgeApplication.SPEAKER_ID_LOGGEDIN;
    }

    private void findAllViews() {
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        viewPagerLayout = view.findViewById(R.id.viewpagerlayout);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        titlePageIndicator = (CustomPagerTabStrip) view.findViewById(R.id.indicator);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        titlePageIndicator.setTabIndicatorColor(ThemeUtil.getInstance().getControllerColor());
        titlePageIndicator.setCenterItemClicked(onCenterItemClickListener);
        // My-schedule mode never shows the tab strip; setSortingList only shows it again outside
        // that mode.
        if (isInMySchedule) {
            titlePageIndicator.setVisibility(View.GONE);
        }
    }

    private void initCategoryPopUpWindow() {
        if (categoryPopupWindow == null) {
            // Labels come from the current sortingList, so the popup must be recreated whenever
            // that list changes.
            ArrayList<String> sortingLableArray = getSortingLableArray();
            categoryPopupWindow = new SortingPopup(this, sortingLableArray);
            categoryPopupWindow.getSortingListview().setOnItemClickListener(sortingPopupItemclick);
            categoryPopupWindow.setWidth(DeviceUtil.convertDpToPixel(250.0F, this));
            // Colour swatches only make sense for categories; ids are passed in the same order as
            // the labels so each row matches its colour.
            if (searchView.getSortingPosition() == BY_CATEGORY) {
                categoryPopupWindow.setShowCategoryColor(getCategoryIDArray(), categoryColors);
            }
        }
    }

    /**
     * Ids in sortingList order, parallel to the labels from getSortingLableArray; an empty or null
     * list gives an empty result.
     */
    private ArrayList<String> getCategoryIDArray() {
        ArrayList<String> categories = new ArrayList<>();
        if (sortingList != null && sortingList.size() > 0) {
            for (int i = 0, len = sortingList.size(); i < len; i++) {
                categories.add(sortingList.get(i).get("id"));
            }
        }
        return categories;
    }

    private ArrayList<String> getSortingLableArray() {
        ArrayList<String> categories = new ArrayList<>();
        if (sortingList != null && sortingList.size() > 0) {
            for (int i = 0, len = sortingList.size(); i < len; i++) {
                categories.add(sortingList.get(i).get("value"));
            }
        }
        return categories;
    }

    private void initViewPager() {
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        // The adapter's count stays 0 until setValues runs, so notifyDataSetChanged is needed for
        // the pager to pick up the page count set there.
        viewPagerAdapter.setValues(this, isInMySchedule, searchView.getSortingPosition(), this);
        viewPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses the page to open on. In my-schedule mode without a category id, only happening-now
     * gets page 1 and every other mode gets page 0; otherwise the page depends on the sort mode,
     * falling back to DEFAULT_INDEX.
     */
    private int getChildIndexToBeDisplayed() {
        if (isInMySchedule && TextUtils.isEmpty(scheduleDetailCategoryID)) {
            if (searchView.getSortingPosition() == BY_HAPPENING_NOW)
                return HAPPENING_NOW_INDEX;
            else
                return AGENDA;
        }
        int index = DEFAULT_INDEX;
        switch (searchView.getSortingPosition()) {
            case BY_TIME:
                try {
                    // In time mode each id is a "yyyy-MM-dd" day; appending 23:59:58 marks that
                    // day's end. If the event clock is mid-morning on the second listed day, the
                    // first day's end has passed and the second's has not, so index becomes 1.
                    // When every day has ended, or a parse fails, index stays at its earlier
                    // value.
                    long currentEventTime = ScheduleDAO.getEventCurrentDate().getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // first date whose day has not ended yet
                    for (int i = AGENDA; i < sortingList.size(); i++) {
                        Date eventDate = sdf.parse(sortingList.get(i).get("id") + " 23:59:58");
                        if (currentEventTime <= eventDate.getTime()) {
                            index = i;
                            break;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case BY_LOC:
                // Without a location id from the intent, location mode opens on the first page.
                if (scheduleDetailLocationID != null) {
                    index = getLocationPositionByID(scheduleDetailLocationID);
                }
                break;
            case BY_CATEGORY:
                if (scheduleDetailCategoryID != null) {
                    index = getCategoryPositionByID(scheduleDetailCategoryID);
                }
                break;
            case BY_HAPPENING_NOW:
                index = HAPPENING_NOW_INDEX;
                break;
        }
        return index;
    }

    /**
     * Case-insensitive linear search of the sortingList ids for the stored location id;
     * DEFAULT_INDEX when none matches.
     */
    private int getLocationPositionByID(String locationID) {
        for (int i = 0; i < sortingList.size(); i++) {
            if (scheduleDetailLocationID.equalsIgnoreCase(sortingList.get(i).get("id"))) {
                return i;
            }
        }
        return DEFAULT_INDEX;
    }

    /**
     * Same search for the stored category id; an unknown id opens the first page.
     */
    private int getCategoryPositionByID(String categoryID) {
        for (int i = 0; i < sortingList.size(); i++) {
            if (scheduleDetailCategoryID.equalsIgnoreCase(sortingList.get(i).get("id"))) {
                return i;
            }
        }
        return DEFAULT_INDEX;
    }

    /**
     * Full rebuild for a sort mode: set the mode, refill the list, refresh an existing popup,
     * recreate the adapter, then pick and select a page and recolour the indicator.
     * isChildIndexRequired true computes a fresh start page; false keeps the current one.
     */
    public void loadViewPagerAndSetProperties(int sortPosition, boolean isChildIndexRequired) {
        searchView.setSortingPosition(sortPosition);
        setSortingList(searchView.getSortingPosition());
        updateCategoryPopup();
        // Read before initViewPager, because the new adapter replaces the pager's old state.
        int index = getCurrentPage();
        initViewPager();
        if (isChildIndexRequired) {
            index = getChildIndexToBeDisplayed();
        }
        // The index is capped at the list size: page 5 with a new three-entry list gives 3, and
        // ViewPager limits any index at or beyond its count to its last page.
        if (sortingList.size() < index) {
            index = sortingList.size();
        }
        viewPager.setCurrentItem(index);
        setImageTrackbarColor();
    }

    /**
     * Only rebuilds a popup that already exists, so its labels and swatches follow the new list;
     * otherwise it stays unbuilt until the first centre tap.
     */
    private void updateCategoryPopup() {
        if (categoryPopupWindow != null) {
            categoryPopupWindow = null;
            initCategoryPopUpWindow();
        }
    }

    /**
     * Appends three fixed entries with ids "0", "1" and "2" and localised labels to sortingList,
     * which setSortingList has just cleared, and returns that same list object.
     */
    private List<HashMap<String, String>> getStaticSortList() {
        HashMap<String, String> map_0 = new HashMap<>();
        HashMap<String, String> map_1 = new HashMap<>();
        HashMap<String, String> map_2 = new HashMap<>();

        map_0.put("id", "0");
        map_0.put("value", AppStringsDAO.getAppString(ScheduleActivity.this, 1328));
        sortingList.add(map_0);

        map_1.put("id", "1");
        map_1.put("value", AppStringsDAO.getAppString(ScheduleActivity.this, 1048));
        sortingList.add(map_1);

        map_2.put("id", "2");
        map_2.put("value", AppStringsDAO.getAppString(ScheduleActivity.this, 1094));
        sortingList.add(map_2);

        return sortingList;
    }

    private HashMap<String, Integer> categoryColors;

    /**
     * Skipped entirely when my-schedule mode has no sessions. In category mode the colour is
     * looked up by the current page's category id; a missing colour (unboxing null) or an
     * out-of-range page throws, and the catch falls back to the fixed default colour.
     */
    private void setImageTrackbarColor() {
        if (!isNoScheduleAvailabelInMyScheduleModule()) {
            try {
                if (searchView.getSortingPosition() == BY_CATEGORY) {
                    int color = categoryColors.get(sortingList.get(viewPager.getCurrentItem()).get("id"));
                    this.titlePageIndicator.setTabIndicatorColor(color);
                } else {
                    this.titlePageIndicator.setTabIndicatorColor(GraphicsUtil.parseColor("#999999"));
                }
            } catch (Exception e) {
                this.titlePageIndicator.setTabIndicatorColor(GraphicsUtil.parseColor("#999999"));
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the search view's current position rather than the SORT_MODE field, which is only a
     * starting value.
     */
    public int getSortMode() {
        return searchView.getSortingPosition();
    }

    private void setSortMode(int sortMode) {
        SORT_MODE = sortMode;
    }

    private void setListeners() {
        // Sort choices for the search view's button; the position set next is what onCreate's
        // first load reads.
        searchView.setSortArray(AppStringsDAO.getAppStrings(this, 1046, 1010, 1047, 1048));
        searchView.setSearchListener(this);
        searchView.setSortingPosition(SORT_MODE);
    }

    /**
     * Branches are checked in order and only the first match applies: an intent with the
     * my-schedule flag and a category id takes the first branch and ignores the id. Intents with
     * none of the keys open the agenda sorted by time.
     */
    private void processIntent() {
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra(ARG_MY_SCHEDULE, false)) {
                setMyScheduleProperty();
                setSortMode(getIntent().getIntExtra(ARG_SORT_MODE, SORT_MODE));
            } else if (getIntent().getBooleanExtra(ARG_AGENDA, false)) {
                scheduleDetailLocationID = getIntent().getStringExtra(ARG_LOCATION_ID);
                setAgendaProperty();
                setSortMode(getIntent().getIntExtra(ARG_SORT_MODE, SORT_MODE));
            } else if (getIntent().getIntExtra("happening", -1) != -1) {
                setAgendaProperty();
                setSortMode(BY_HAPPENING_NOW);
            } else if (getIntent().getStringExtra(ARG_CATEGORY_ID) != null) {
                scheduleDetailCategoryID = getIntent().getStringExtra(ARG_CATEGORY_ID);
                if (getIntent().getBooleanExtra(ARG_IS_IN_MY_SCHEDULE, false)) {
                    setMyScheduleProperty();
                } else {
                    setAgendaProperty();
                }
                // A category deep link always gets the back button, replacing whichever button
                // init chose.
                setBackButton();
                setSortMode(BY_CATEGORY);
            } else {
                setAgendaProperty();
                setSortMode(BY_TIME);
            }
        }
    }

    /**
     * Switches to the full agenda, starts the base activity's flipping, and logs the agenda
     * analytics event to both analytics services the first time only.
     */
    private void setAgendaProperty() {
        setModule(AGENDA);
        startFlipping();
        if (trackSchedule) {
            AnalyticsUtil.logEvent("SesNum");
            FlurryAgent.logEvent("SesNum");
            trackSchedule = false;
        }
    }

    private void setMyScheduleProperty() {
        setModule(MY_SCHEDULE);
        startFlipping();
        if (trackMySchedule) {
            AnalyticsUtil.logEvent("MyNum");
            FlurryAgent.logEvent("MyNum");
            trackMySchedule = false;
        }
    }

    private void setModule(int module) {
        // True only for module 1 (MY_SCHEDULE); the base activity gets feature 1 for the agenda
        // and 2 for my schedule.
        isInMySchedule = (module == 1) ? true : false;
        if (module == AGENDA) {
            setModuleNameByFeature(1);
        } else {
            setModuleNameByFeature(2);
        }
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    /**
     * checks if module type is My Schedule and no items are present in the
     * list.
     *
     * @return true if my schedule is selected and no items are present in list else false.
     */
    boolean isNoScheduleAvailabelInMyScheduleModule() {
        // Asks ScheduleDAO for the count on every call, so it reflects additions and removals made
        // since the screen opened.
        return (ScheduleDAO.getMyScheduleCount() == 0) && isInMySchedule;
    }

    /**
     * Hides the pager and shows results for the text. A visible search fragment is reloaded with
     * new arguments; otherwise a new one replaces the content container and goes on the back
     * stack, so onSearch and onSearchClear can pop it. The "sorting" argument is the current
     * page's id, or "0" when the list is empty.
     */
    private void doSearch(String search) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ScheduleSearchListFragment searchListFragment = (ScheduleSearchListFragment) fragmentManager.findFragmentByTag(ScheduleSearchListFragment.TAG);

        viewPagerLayout.setVisibility(View.GONE);
        if (searchListFragment != null && searchListFragment.isVisible()) {
            Bundle bundle = new Bundle();
            bundle.putString("searchText", search);
            bundle.putBoolean("isInMtSc", isInMySchedule);
            bundle.putInt(ARG_SORT_MODE, getSortMode());
            bundle.putLong("extra_speaker_id", speakerId);
            bundle.putString("sorting", sortingList.size() > 0 ? sortingList.get(viewPager.getCurrentItem()).get("id") : "0");
            searchListFragment.load(true, bundle);
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            searchListFragment = new ScheduleSearchListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("searchText", search);
            bundle.putBoolean("isInMtSc", isInMySchedule);
            bundle.putInt(ARG_SORT_MODE, getSortMode());
            bundle.putLong("extra_speaker_id", speakerId);
            bundle.putString("sorting", sortingList.size() > 0 ? sortingList.get(viewPager.getCurrentItem()).get("id") : "0");
            searchListFragment.setArguments(bundle);
            transaction.replace(androidx.preference.R.id.content, searchListFragment, ScheduleSearchListFragment.TAG);
            transaction.addToBackStack(null);
            transaction.show(searchListFragment);
            try {
                // Committing after the state is saved throws, so the state-loss variant is used
                // then; any other failure is caught and printed, and the pager stays hidden.
                if (fragmentManager.isStateSaved()) {
                    transaction.commitAllowingStateLoss();
                } else {
                    transaction.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the sort button while searching. On leaving search the text is reset with toSearch
     * cleared and the pager shown again. With refresh, my-schedule mode does a full rebuild, while
     * the agenda only recreates the adapter over the existing list and keeps the current page.
     */
    public void isReadyToSearch(boolean isSearching, boolean refresh) {
        searchView.getSortingButton().setVisibility(isSearching ? View.GONE : View.VISIBLE);
        if (!isSearching) {
            toSearch = false;
            searchView.setText("");
            toSearch = true;
            viewPagerLayout.setVisibility(View.VISIBLE);
            System.out.println("refreshing " + refresh);
            if (refresh) {
                if (isInMySchedule) {
                    loadViewPagerAndSetProperties(searchView.getSortingPosition(), false);
                } else {
                    int index = getCurrentPage();
                    initViewPager();
                    if (sortingList.size() < index) {
                        index = sortingList.size();
                    }
                    viewPager.setCurrentItem(index);
                }
            }
        }
    }

    /**
     * Used by the adapter for its page count and titles.
     */
    public ArrayList<HashMap<String, String>> getSortingList() {
        return (ArrayList<HashMap<String, String>>) sortingList;
    }

    /**
     * The list source is chosen from the search view's position, while sorting_position only feeds
     * the title-strip rule below; the caller in this class passes the same value.
     */
    public void setSortingList(int sorting_position) {
        if (sortingList != null) {
            sortingList.clear();
        }
        switch (searchView.getSortingPosition()) {
            case BY_TIME:
                sortingList = ScheduleDAO.getDateList(isInMySchedule, sortingList);
                break;
            case BY_CATEGORY:
                sortingList = ScheduleDAO.getTrackList(isInMySchedule, sortingList);
                break;
            case BY_LOC:
                sortingList = ScheduleDAO.getLocationList(isInMySchedule, sortingList);
                break;
            case BY_HAPPENING_NOW:
                sortingList = getStaticSortList();
                break;
            default:/* do nothing */ ;
        }
        // An empty list outside happening-now hides the strip; for example, category mode with no
        // categories hides it while the adapter still shows one page. In my-schedule mode the
        // strip is never shown again here.
        if ((sorting_position != BY_HAPPENING_NOW) && (sortingList.size() == 0)) {
            removeTitle();
        } else {
            if (!isInMySchedule) {
                showTitle();
            }
        }
    }

    public boolean isInMySchedule() {
        return this.isInMySchedule;
    }

    public void removeTitle() {
        titlePageIndicator.setVisibility(View.GONE);
    }

    public void showTitle() {
        titlePageIndicator.setVisibility(View.VISIBLE);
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
    public void onSearch(CharSequence text, int start) {
        // Ignored while isReadyToSearch resets the text. Non-empty text hides the sort button and
        // searches; empty text pops the search fragment if one exists.
        if (toSearch) {
            if (text.length() > 0) {
                isReadyToSearch(true, false);
            } else if (text.length() == 0) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                ScheduleSearchListFragment searchListFragment = (ScheduleSearchListFragment) fragmentManager.findFragmentByTag(ScheduleSearchListFragment.TAG);
                if (searchListFragment != null) {
                    getSupportFragmentManager().popBackStack();
                }
            }
            if (text.length() > 0)
                doSearch(text.toString());
        }
    }

    @Override
    public void onResponse(String url, int featureId) {

    }

    /**
     * Pops the search fragment off the back stack; with no search fragment present the back stack
     * is left alone.
     */
    @Override
    public void onSearchClear() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ScheduleSearchListFragment searchListFragment = (ScheduleSearchListFragment) fragmentManager.findFragmentByTag(ScheduleSearchListFragment.TAG);
        if (searchListFragment != null) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
        // A new sort choice always recomputes the start page, for example the first day not yet
        // over in time mode.
        loadViewPagerAndSetProperties(searchView.getSortingPosition(), true);
    }

    /**
     * Builds one ViewPagerListFragment per entry of the activity's sorting list. The page count is
     * fixed when setValues runs, so a new list needs a new adapter, as initViewPager does.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private ScheduleActivity scheduleActivity;
        private int sortMode;
        Context context;
        private int fragmentCount;
        private boolean isInMySc;
        private String all;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setValues(ScheduleActivity scheduleActivity, boolean myScheduleProperty, int sortMode, Context context) {
            this.scheduleActivity = scheduleActivity;
            this.sortMode = sortMode;
            fragmentCount = scheduleActivity.getSortingList().size();
            // An empty list outside happening-now still yields one page, so the pager is not left
            // empty.
            if ((sortMode != BY_HAPPENING_NOW) && (fragmentCount == 0)) {
                fragmentCount = 1;
            }
            isInMySc = myScheduleProperty;
            this.context = context;
            all = AppStringsDAO.getAppString(context, 1268);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            return fragmentCount;
        }

        public void setCount(int count) {
            fragmentCount = count;
        }

        @Override
        public Fragment getItem(int i) {
            // Each page fragment gets its position, the my-schedule flag, the sort mode and the
            // logged-in speaker id.
            Fragment fragment = ViewPagerListFragment.newInstance(i, isInMySc, sortMode, speakerId);
            return fragment;
        }

        /**
         * "ALL" in any letter case becomes the localised label; titles over 30 characters keep the
         * first 30 plus "...", so a 42-character name shows 33 characters; an empty value gives
         * "". On the padded single page of an empty list, get(0) throws and the title is null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = null;
            try {
                pageTitle = scheduleActivity.getSortingList().get(position).get("value");
                if (!TextUtils.isEmpty(pageTitle) && pageTitle.equalsIgnoreCase("ALL")) {
                    pageTitle = all;
                } else if (!TextUtils.isEmpty(pageTitle)) {
                    if (pageTitle.length() > 30) {
                        pageTitle = pageTitle.substring(0, 30) + "...";
                    }
                } else {
                    pageTitle = "";
                }
            } catch (Exception e) {
            }
            return pageTitle;
        }
    }

    /**
     * Taken from the logged-in speaker in init; it goes to the search fragment as a long extra.
     */
    private int speakerId;

    @Override
    protected void onResume() {
        super.onResume();
        // The share and my-schedule receivers live only while the screen is resumed. The
        // data-change receiver stays registered until onDestroy, so changes made while paused
        // still rebuild the pager.
        LocalBroadcastManager.getInstance(this).registerReceiver((shareScheduleReceiver),
                new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog.Share"));
        LocalBroadcastManager.getInstance(this).registerReceiver(dataChangeReceiver,
                new IntentFilter("dataChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver((myscheduleBroadcastReceiver),
                new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));

    }

    private BroadcastReceiver shareScheduleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Bundle.getInt gives 0 for a missing key, which matches no branch here.
            int status = bundle.getInt("status");
            String sessionIdResult = bundle.getString("scheduleId");

            // Status 2 opens the social post screen with a share message. When sharing is not
            // custom, the localised template has "%1$@#" replaced by the session name and "%2$@#"
            // by the sharing text; otherwise the sharing text is used as is.
            if (status == 2) {
                String watermark = CommonsDAO.getSharingText(1, sessionIdResult);
                if (!CommonsDAO.isSharingTypeCustom()) {
                    String shareDefaultMsg = AppStringsDAO.getAppString(ScheduleActivity.this, 1433);
                    String sessionName = ScheduleDAO.getSessionName(sessionIdResult);
                    shareDefaultMsg = shareDefaultMsg.replace("%1$@#", sessionName);
                    watermark = shareDefaultMsg.replace("%2$@#", watermark);
                }
                Bundle b = new Bundle();
                b.putInt("extra_feature_id", 1);
                b.putSerializable("extra_action", SocialStreamAdapter.Action.New);
                b.putString("arg_message", watermark);
                startActivity(SocialStreamPostActivity.getSocialShareIntent(ScheduleActivity.this, b));
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(shareScheduleReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myscheduleBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataChangeReceiver);
    }


    private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // A missing status reads as 0, so no points are awarded.
            int status = bundle.getInt("status");
            // Status 1 and 2 (added, then share) award the bonus points.
            if (status == 1 || status == 2) {
                CroutonUtil.consumeBonusPoints(ScheduleActivity.this, 4);
            }
        }
    };
}
