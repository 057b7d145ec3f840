/*
 * Lists events in a tabbed pager with a search and sort bar, refreshes the event list from the
 * server in the background, and takes a chosen event through device registration, optional login
 * and profile setup before opening the dashboard. In single-event mode, onCreate skips the list,
 * shows a splash and starts that same flow at once for EventEdgeApplication.EVENT_ID. openEvent
 * picks handlePostEvent or handlePreEvent by app login type. Those methods read per-event
 * preferences (device key, profile id, profile status) and then do one of three things: start
 * RegisterDeviceTask, launch the login or profile screen, or call deviceRegistered.
 * onActivityResult picks the chain up again when those screens return. Search and sort changes,
 * and a successful refresh, reach the list fragments as local broadcasts rather than direct calls.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.coachmark.CoachMarkActivity;
import com.ralnevel.android.eventedge.coachmark.CoachMarkDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.OneSignalUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.videos.ShowHideViewAnimation;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomSearchView;

import org.json.JSONObject;

/**
 * Displays list of events returned by server
 */
public class EventListActivity extends AppCompatActivity implements View.OnClickListener, CustomSearchView.SearchViewListener {

    /**
     * Intent extra key. When true, the activity shows a back button and uses slide animations
     * instead of the dashboard ones.
     */
    public static final String IS_FROM_DASHBOARD = "from_dashboard";
	private View topProgressBar;
    private CustomImageButton btnRefresh;
    /**
     * Height recorded by hideSearchLayout's animation so that showSearchLayout can grow the search
     * bar back to the same size.
     */
    private int height;
    
    private FetchEvents fetchEvents;
    private ViewPager pager;
    private MyPagerAdapter adapter;

    private CustomImageButton leftActionBackBtn;
    /**
     * Set just before launching login so that the next onPause skips its slide transition; onPause
     * always resets it to false.
     */
    public boolean noAnimation;
    /**
     * True between onPause and onResume. deviceRegistered reads it to decide whether to show the
     * sync screen now or defer it.
     */
    private boolean paused;
    /**
     * Event id whose sync screen was deferred while paused. onResume shows it and then clears this
     * field.
     */
    private String registeredEvent;
    private RegisterDeviceTask registerTask;
    private boolean fromDashboard;
    /**
     *
     * Static members
     *
     */
    private static final int REQUEST_PROFILE = 100;
    private static final int REQUEST_LOGIN = 101;
    private static final int REQ_COACHMARK = 102;
    private static final int REQ_SCAN_QR = 10;
    public static final String LOGOUT_BROADCAST_ACTION = "com.ralnevel.android.eventedge.events.LOGOUT";
	/**
	 * Static, so MyPagerAdapter can pass it to every list fragment it creates. Loaded from
	 * preferences in onCreate. Its values follow BY_DATE, BY_TITLE and BY_PLACE.
	 */
	static int SORT_MODE = 0;//0- by date, 1-by title, 2-by place


    /**
     * On the first visit to the current event, when coach mark images exist, shows the coach marks
     * and saves the "CoachmarkShow" flag right away. When called from this activity, the result
     * returns as REQ_COACHMARK and onActivityResult calls this method again; with the flag now
     * saved, the else branch switches the event, sets up resources, opens the dashboard above a
     * cleared stack and finishes the caller.
     */
    public static void goToDashboard(Activity activity) {
        if (CoachMarkDAO.hasCoachMarkImages()
                && !EventPreferenceUtil.getBoolean("CoachmarkShow", EventEdgeApplication.EVENT_ID, false)) {
            activity.startActivityForResult(new Intent(activity, CoachMarkActivity.class), REQ_COACHMARK);

            EventPreferenceUtil.savePreference("CoachmarkShow", true, EventEdgeApplication.EVENT_ID);
        } else {
            DashBoardActivity.switchEvent();
            AppUtil.setUpResource(activity);

            Intent in = new Intent(activity, DashBoardActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.putExtra("ARG_FROM_SPASH_SCREEN", true);
            activity.startActivity(in);
            activity.finish();
        }
    }
    
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle bundle) {
        // Language reset and resource update run before super.onCreate and setContentView, so the
        // inflated layout and app strings use the current language.
        LanguagesDAO.resetCurrentLanguageCode();
        LanguagesDAO.updateResources(getBaseContext(), null);
        // fromDashboard has to be read before overridePendingTransition, because getEnterAnimation
        // and getExitAnimation depend on it.
        Bundle bundleData = getIntent().getExtras();
        if (bundleData != null) {
            fromDashboard = bundleData.getBoolean(IS_FROM_DASHBOARD, false);
        }


        overridePendingTransition(getEnterAnimation(), getExitAnimation());

		super.onCreate(bundle);

		// In non-debug builds, FLAG_SECURE stops screenshots and blanks the window in the
		// recent-apps view.
		if(!EventEdgeApplication.isInDebug){
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
	        		WindowManager.LayoutParams.FLAG_SECURE);
		}

        // The theme is set before setContentView so that it applies to the inflated views. A light
        // app color gets the light base theme, any other color the dark one.
        if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
           setTheme(R.style.AppBaseTheme);
        } else {
           setTheme(R.style.AppBaseThemeDark);
        }

		setContentView(R.layout.event_list_main);

		// Single-event mode returns early, so the pager, search view, buttons and FetchEvents are
		// never set up here. Code that runs in this mode must not rely on those fields.
		if (EventEdgeApplication.singleEvent) {
		    findViewById(R.id.splashImage).setVisibility(View.VISIBLE);
		    findViewById(R.id.eventListLayout).setVisibility(View.GONE);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.primary_dark, null));
		    }
		    if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Post)
		        handlePostEvent(EventEdgeApplication.EVENT_ID);
		    else
		        handlePreEvent(EventEdgeApplication.EVENT_ID);
		    return;
		}

		// Restores the saved sort order. The fallback is the current static value, which is 0 (by
		// date) on a first launch.
		SORT_MODE = SharedPreferenceUtil.getInt("eventlist_sort_order",SORT_MODE);

        // Must be assigned before setListeners, which configures the search view.
        searchView = (CustomSearchView)findViewById(R.id.customSearchView);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(this, getSupportFragmentManager());

        pager.setAdapter(adapter);

        tabs.setViewPager(pager);

        pager.setPageMargin(0);

        if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
            tabs.setUnderlineColor(Color.DKGRAY);
            tabs.setIndicatorColor(Color.DKGRAY);
        } else {
            tabs.setUnderlineColor(ThemeUtil.appColor);
            tabs.setIndicatorColor(ThemeUtil.appColor);
        }

        // The listener goes on the tab strip rather than on the pager, because the strip takes
        // over the pager's page-change callback and forwards the events.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Saves the selected tab so that the setCurrentItem call below restores it on the
                // next launch.
                SharedPreferenceUtil.putValue("event_last_tab", position);
                SharedPreferenceUtil.save();
                // Index 2 is the account tab, which exists only in Pre login mode. The search bar
                // is hidden there and shown again on the list tabs.
                if(position == 2)
                    hideSearchLayout();
                else
                    showSearchLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Runs after the listener is attached, so restoring the account tab also hides the search
        // bar.
        pager.setCurrentItem(SharedPreferenceUtil.getInt("event_last_tab", 0));

        // Keeps up to two pages on each side alive, so even with three tabs no page is destroyed
        // while swiping.
        pager.setOffscreenPageLimit(2);

		TextView listTitle = (TextView)findViewById(R.id.moduleName);
		leftActionBackBtn = (CustomImageButton) findViewById(R.id.img_back);	
		btnRefresh = (CustomImageButton) findViewById(R.id.btnRefresh);
        btnScanQR = (CustomImageButton)findViewById(R.id.btnScanQR);
		
		btnRefresh.setOnClickListener(this);

		topProgressBar = findViewById(R.id.topProgressBar);

        setListeners();
		findViewById(R.id.toplayout).setBackgroundColor(ThemeUtil.appColor);

        GraphicsUtil.setStatusBarColor(this, ThemeUtil.appColor);

		// Initial fetch. When it succeeds, onPostExecute calls reload so the fragments pick up the
		// new data.
		fetchEvents = new FetchEvents();
        fetchEvents.execute();


        // The QR button shows only for scan-enabled apps. Its result returns as REQ_SCAN_QR and
        // fills the search field with the scanned code.
        if (EventEdgeApplication.scanEvent) {
            btnScanQR.setVisibility(View.VISIBLE);
        } else
            btnScanQR.setVisibility(View.GONE);
        btnScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(EventListActivity.this, QRCodeScannerActivity.class);
                in.putExtra(QRCodeScannerActivity.HIDE_ROTATION, true);
                startActivityForResult(in, REQ_SCAN_QR);
            }
        });

        // For light app colors, swaps in dark icons and a dark title color so they stay readable
        // on the light top bar.
        if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
            leftActionBackBtn.setImageResource(R.drawable.cancel_black);
            btnScanQR.setImageResource(R.drawable.qr_code_icon_black);
            btnRefresh.setImageResource(R.drawable.refresh_icon_black);
            listTitle.setTextColor(ContextCompat.getColor(this,R.color.theme_black_text));
        }

	}

    /**
     * Shows the back button only when the activity was opened from the dashboard.
     * setSortingPosition selects by index, so the three sort labels must stay in the same order as
     * the SORT_MODE values.
     */
    private void setListeners() {
        if (fromDashboard) {
            leftActionBackBtn.setVisibility(View.VISIBLE);
            leftActionBackBtn.setOnClickListener(this);
        } else
            leftActionBackBtn.setVisibility(View.GONE);
        searchView.setHint(AppStringsDAO.getAppString(this, 1097));
        searchView.setSortArray(AppStringsDAO.getAppStrings(this, 1051, 1050, 1066));
        searchView.setSearchListener(this);
        searchView.setSortingPosition(SORT_MODE);

    }

    protected int getEnterAnimation() {
        return fromDashboard ? R.anim.slide_in_left :R.anim.dashboard_in;
    }

    protected int getExitAnimation() {
        return fromDashboard ? R.anim.slide_out_right :R.anim.dashboard_out;
    }

    /**
     * Cancels the latest refresh task with interruption. A cancelled AsyncTask runs onCancelled
     * instead of onPostExecute, so the progress views and reload are not touched after
     * destruction. The null check covers single-event mode, where no task is created.
     */
    @Override
    protected void onDestroy() {
		super.onDestroy();
        if (fetchEvents != null) {
            fetchEvents.cancel(true);
        }
	}
	
	/**
	 * Sends a local broadcast whose action is the list fragment's class name. Any receiver
	 * registered for that action can re-read the events without this activity holding references
	 * to fragments.
	 */
	public void reload() {
	    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.ralnevel.android.eventedge.events.EventListFragment"));
	}

	@Override
	public void onClick(View v) {
		// A refresh creates a new FetchEvents and stores it in the field, so the most recent task
		// is the one onDestroy cancels.
		switch (v.getId()) {
		
		case R.id.btnRefresh:
            fetchEvents = new FetchEvents();
            fetchEvents.execute();
	        break;
        case R.id.img_back:
            finish();
		}
	}	

	/**
	 * While running, shows the top progress bar in place of the refresh button. The background
	 * step fetches and saves events for the selected language id, passed as a string. A result
	 * code of 200 triggers reload; any other code just restores the button without a message.
	 */
	private class FetchEvents extends AsyncTask<String, Void, Integer> {
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        topProgressBar.setVisibility(View.VISIBLE);
	        btnRefresh.setVisibility(View.GONE);
	    }
	    
        @Override
        protected Integer doInBackground(String... args) {
            int resCode =
                    EventDAO.fetchAndSaveEvents(String.valueOf(LanguagesDAO.getSelectedLanguage()));
            return resCode;
        }

        @Override
        protected void onPostExecute(Integer resCode) {
            super.onPostExecute(resCode);
            topProgressBar.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);

            if (resCode == 200) {
                reload();
            }
        }
    }

    /**
     * tabPosition maps each pager index to a logical tab, so the tab set can differ by mode:
     * single event has upcoming only, Pre login has upcoming, past and account, and any other mode
     * has upcoming and past. For example, in Post mode position 1 maps to TAB_PAST_EVENTS and
     * yields a list fragment for EventTime.Past.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        private final static int TAB_UPCOMING_EVENTS = 0;
        private final static int TAB_PAST_EVENTS = 1;
        private final static int TAB_MY_ACCOUNT = 2;

        /**
         * titles and tabPosition are parallel arrays of equal length, and getCount uses
         * titles.length.
         */
        private String[] titles = null;
        private int[] tabPosition = null;

        MyPagerAdapter(Context context, FragmentManager fm) {
            super(fm);

            if (EventEdgeApplication.singleEvent) {
                titles = new String[] {
                        AppStringsDAO.getAppString(context, 1094)
                };

                tabPosition = new int[] {
                    TAB_UPCOMING_EVENTS
                };
            } else if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
                titles = new String[] {
                        AppStringsDAO.getAppString(context, 1094),
                        AppStringsDAO.getAppString(context, 1095),
                        AppStringsDAO.getAppString(context, 1096)
                };

                tabPosition = new int[] {
                        TAB_UPCOMING_EVENTS,
                        TAB_PAST_EVENTS,
                        TAB_MY_ACCOUNT
                };
            } else {
                titles = new String[] {
                        AppStringsDAO.getAppString(context, 1094),
                        AppStringsDAO.getAppString(context, 1095)
                };

                tabPosition = new int[] {
                        TAB_UPCOMING_EVENTS,
                        TAB_PAST_EVENTS
                };
            }
        }

        
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // The state adapter calls this only when a page is first created, so each list
            // fragment receives the SORT_MODE in force at that moment. Later sort changes reach it
            // through the search and sort broadcast.
            Fragment fragment = null;

            int pos = tabPosition[position];
            switch (pos) {
                case TAB_UPCOMING_EVENTS: {
                    Bundle b = new Bundle();
                    b.putSerializable(EventListFragment.ARG_EVENT_TIME, EventListFragment.EventTime.Upcoming);
                    b.putInt("extra_sort", SORT_MODE);

                    fragment  = EventListFragment.newInstance();
                    fragment.setArguments(b);
                    break;
                }

                case TAB_PAST_EVENTS: {
                    Bundle b = new Bundle();
                    b.putSerializable(EventListFragment.ARG_EVENT_TIME, EventListFragment.EventTime.Past);
                    b.putInt("extra_sort", SORT_MODE);

                    fragment  = EventListFragment.newInstance();
                    fragment.setArguments(b);
                    break;
                }

                // The account tab takes no arguments.
                case TAB_MY_ACCOUNT:                
                    fragment = new MyEventProfileFragment();
                    break;
            }
            return fragment;
        }
    }

    /**
     * With no device key, registers the device. With a key, a saved profile id defers to
     * handleProfile; without one, profile status 3 counts as done and goes to deviceRegistered,
     * and any other status opens the profile screen. Example: key present, no profile id, status 3
     * leads to the dashboard or the sync screen.
     */
    private void handlePreEvent(String eventId) {
        getUserIdsForPush(eventId);
        String deviceKey = EventPreferenceUtil.getString("device_key", eventId);
        if(TextUtils.isEmpty(deviceKey))
        {
            registerTask = new RegisterDeviceTask(this);
            registerTask.execute(eventId);
        }else
        {            
            String profileId1 = EventPreferenceUtil.getString("profileid", eventId);
            if(!TextUtils.isEmpty(profileId1))
                handleProfile(profileId1, eventId);
            else {
                int profileStatus1 = EventPreferenceUtil.getInt("profile_status", eventId);
                if (3 == profileStatus1)
                    deviceRegistered(eventId);
                else {
                    moveToProfile(eventId, null);
                }
            }
        }
    }
    
    
    /**
     * Without a device key, a NoLogin event registers at once, while a LoginRequired or
     * LoginOptional event opens login first. With a key, a NoLogin event is treated as registered.
     * LoginRequired checks the profile id, then a string status equal to "3". Any other login type
     * checks the profile id, then an int status defaulting to 3, where 0 or 1 opens the profile
     * screen.
     */
    private void handlePostEvent(String eventId) {
        getUserIdsForPush(eventId);
        Constants.EventLoginType loginPattern = EventDAO.getEventLoginType(eventId);
        
        String deviceKey = EventPreferenceUtil.getString("device_key", eventId);

        if (TextUtils.isEmpty(deviceKey)) {
            if (loginPattern == Constants.EventLoginType.NoLogin) {
                registerTask = new RegisterDeviceTask(this);
                registerTask.execute(eventId);
            } else if (loginPattern == Constants.EventLoginType.LoginRequired || loginPattern == Constants.EventLoginType.LoginOptional) {
                // Opening login pauses this activity, and this flag stops onPause from playing the
                // dashboard slide transition for that switch.
                noAnimation = true;

                Intent in = LoginActivity.getIntent(this, Constants.AppLoginType.Post, Constants.TransitionFrom.EventList, eventId);
                startActivityForResult(in, REQUEST_LOGIN);
            }
        } else {
            if (loginPattern == Constants.EventLoginType.NoLogin) {
                deviceRegistered(eventId);
            } else if (loginPattern == Constants.EventLoginType.LoginRequired) {
                String profileId1 = EventPreferenceUtil.getString("profileid", eventId);
                if(!TextUtils.isEmpty(profileId1))
                    handleProfile(profileId1, eventId);
                else{
                    String profileSkip = EventPreferenceUtil.getString("profile_status", eventId);
                    boolean isProfileSkipped=false;
                    if(!TextUtils.isEmpty(profileSkip)){
                        isProfileSkipped=profileSkip.equals(String.valueOf(3));
                    } 
                    if (isProfileSkipped)
                        deviceRegistered(eventId);
                    else {
                        moveToProfile(eventId, null);
                    }
                }
            } else {
                String profileId2 = EventPreferenceUtil.getString("profileid", eventId);
                if(!TextUtils.isEmpty(profileId2)) {
                        handleProfile(profileId2, eventId);
                }
                else {
                    int profileStatus2 = EventPreferenceUtil.getInt("profile_status", eventId, 3);
                    if(0 == profileStatus2 || 1 == profileStatus2)
                        moveToProfile(eventId, null);
                    else
                        deviceRegistered(eventId);
                }
            }
        }
    }
    
    
    /**
     * Status "1" opens the existing profile for editing with its id, and "2" counts as registered.
     * "0", a missing value or anything else opens the profile screen without an id.
     */
    private void handleProfile(String profileId, String eventId) {
        String status = EventPreferenceUtil.getPreference("profile_status", eventId);
        if(String.valueOf(1).equals(status))
            moveToProfile(eventId, profileId);
        else if(String.valueOf(0).equals(status))
            moveToProfile(eventId, null);
        else if(String.valueOf(2).equals(status))
            deviceRegistered(eventId);
        else
            moveToProfile(eventId, null);
    }

    /**
     * Marks the event as current and registers its push id and tag. A log_id that is non-empty and
     * not "0" leads straight to the dashboard. Otherwise the sync screen is shown, or, while
     * paused, the event id is stored for onResume to show it.
     */
    public void deviceRegistered(String eventId) {
        EventEdgeApplication.setCurrentEvent(eventId);

        OneSignalUtil.registerAPIDtoEE(eventId);
        OneSignalUtil.setEventTag(eventId);
        String logId = EventPreferenceUtil.getString("log_id", String.valueOf(eventId));

        if (!TextUtils.isEmpty(logId) && !logId.equals("0")) {
            goToDashboard(this);
        } else {
            if (paused) {
                registeredEvent = eventId;

                return;
            }

            SyncEventFragment.show(EventListActivity.this, String.valueOf(eventId));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared before the deferred check, so a deviceRegistered call from here on shows the
        // sync screen immediately.
        paused = false;

        if (registeredEvent != null) {
            SyncEventFragment.show(EventListActivity.this, String.valueOf(registeredEvent));
            registeredEvent = null;
        }

        // Registered here and unregistered in onPause, so a logout broadcast is handled only while
        // this activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, new IntentFilter(LOGOUT_BROADCAST_ACTION));
    }
    
    

    @Override
    protected void onPause() {
        super.onPause();

        // When opened from the dashboard and not leaving for login, plays the reverse slide on the
        // way out.
        if(!noAnimation && fromDashboard) {
            overridePendingTransition(R.anim.slide_in_right  ,R.anim.slide_out_left);
        }
        noAnimation = false;
        paused = true;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
    }

    /**
     * OneSignal delivers the ids in a callback. The user id is saved to global preferences, and
     * earlier tags are cleared with no event id; a null registration id only changes the log text.
     */
    public void getUserIdsForPush() {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                String temp = "UserId: " + userId + "\n\n" + "RegistrationId: ";
                if (registrationId != null)
                    temp += registrationId;
                else
                    temp += "Did not register. See Android LogCat for errors.";
                SharedPreferenceUtil.putValue("userIdPush", userId);
                SharedPreferenceUtil.save();
                Log.i("OneSignalExample", temp + "\n");
                OneSignalUtil.deleteAllPreviousTagsIfAny(null);
            }
        });
    }

    /**
     * Same as the no-argument version, except that clearing of earlier tags is scoped by the given
     * event id. Called at the start of both handlePreEvent and handlePostEvent.
     */
    public void getUserIdsForPush(final String eventId) {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                String temp = "UserId: " + userId + "\n\n" + "RegistrationId: ";
                if (registrationId != null)
                    temp += registrationId;
                else
                    temp += "Did not register. See Android LogCat for errors.";
                SharedPreferenceUtil.putValue("userIdPush", userId);
                SharedPreferenceUtil.save();
                Log.i("OneSignalExample", temp + "\n");
                OneSignalUtil.deleteAllPreviousTagsIfAny(eventId);
            }
        });
    }
    
    
    /**
     * Sets the global EVENT_ID first so that the profile screen and the steps after it work on
     * this event. The profile id is added only when non-empty, which tells the screen whether to
     * edit an existing profile or create a new one. The result returns as REQUEST_PROFILE.
     */
    private void moveToProfile(String eventId, String profileId) {
        EventEdgeApplication.EVENT_ID = eventId;
        Intent in = new Intent(this, ProfileActivity.class);
        in.putExtra("arg_transition_from", Constants.TransitionFrom.EventList);
        if (!TextUtils.isEmpty(profileId))
            in.putExtra("arg_profile_id", profileId);
        in.putExtra("arg_from_login", true);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(in, REQUEST_PROFILE);
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
            case REQUEST_PROFILE:
                // A completed profile saves status "2", the value handleProfile treats as
                // registered, so the next open of this event skips the profile screen.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String eventId = data.getStringExtra("arg_event_id");
                    final int skipStatus = 2;
                    EventPreferenceUtil.savePreference("profile_status", String.valueOf(skipStatus), eventId);
                    deviceRegistered(eventId);
                }

                break;
            case REQUEST_LOGIN:
                // RESULT_LATER and RESULT_OK both continue with device registration.
                if ((resultCode == LoginActivity.RESULT_LATER || resultCode == Activity.RESULT_OK) && data != null) {
                    String eventId = data.getStringExtra("arg_event_id");
                    registerTask = new RegisterDeviceTask(this);
                    registerTask.execute(eventId);
                } else {
                    if (EventEdgeApplication.singleEvent)
                        finish();
                }
                break;
            case REQ_COACHMARK:
                // By now the coach mark flag is saved, so this call goes straight to the
                // dashboard.
                goToDashboard(this);
                break;
            case REQ_SCAN_QR:
                if (resultCode == Activity.RESULT_OK) {
                    String code = data.getStringExtra("extra_scanned_code");
                    searchView.setText(code);
                }
                break;
        }
    }

    public void openEvent(String eventId) {
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Post)
            handlePostEvent(eventId);
        else
            handlePreEvent(eventId);
    }

    /**
     * Shows a modal, non-cancelable progress dialog, registers the device in the background, then
     * saves the returned keys and routes by profile status. eventId is set in doInBackground and
     * read later in onPostExecute and saveCurrentProfile.
     */
    private class RegisterDeviceTask extends AsyncTask<String, Void, Integer> {
        private String eventId = null;
        private Context context;
        private JSONObject resultJson;
        private ProgressDialog dialog;
    
       RegisterDeviceTask(Context context) {
           this.context = context;
       }
       @Override
       protected void onPreExecute() {
           super.onPreExecute();
           // If showing the dialog fails, the exception is printed and the task goes on without
           // it; onPostExecute checks dialog for null before dismissing.
           try {
               dialog = ProgressDialog.show(EventListActivity.this, "", AppStringsDAO.getAppString(context, 1084), true, false, new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                   }
               });
           } catch (Exception e) {
                e.printStackTrace();
           }
      }
       
        @Override
        protected Integer doInBackground(String ...args) {
            eventId = args[0];

            // "-1" is the fallback email. Pre mode reads the email stored under the "-1" scope
            // rather than under the event.
            String email = "-1";
            if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
                email = EventPreferenceUtil.getPreference("user_email", "-1");
            } else {
                email = EventPreferenceUtil.getPreference("user_email", eventId);
                // Post mode reads these four values before deleting the event's user data and
                // writes them back afterwards, so login details, language and color survive the
                // wipe. The language id defaults to 1.
                String token1 = EventPreferenceUtil.getString("access_token", eventId);
                int languageId1 = EventPreferenceUtil.getInt("language_id", eventId, 1);

                String eventColor = EventPreferenceUtil.getString("event_color", eventId);

                CommonsDAO.deleteUserData(context, eventId, EventDAO.getEventLoginType(eventId));

                EventPreferenceUtil.savePreference("language_id", languageId1, eventId);
                EventPreferenceUtil.savePreference("user_email", email, eventId);
                EventPreferenceUtil.savePreference("access_token", token1, eventId);
                EventPreferenceUtil.savePreference("event_color", eventColor, eventId);
            }

            resultJson = AccountsAPI.registerDevice(context, eventId, email);
            
            // optInt returns 0 when "code" is missing, which falls into the generic error branch
            // of onPostExecute.
            return resultJson.optInt("code");
        }
        
        @Override
        protected void onPostExecute(Integer resCode) {
            super.onPostExecute(resCode);
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cancellation check comes after dismissal, so the dialog is closed even when the
            // task was cancelled.
            if(isCancelled())
                return;
            // -1 shows a generic alert, 200 saves the keys and routes onward, and any other code
            // shows the server error together with the event's name.
            if(resCode == -1) {
                CommonUtil.showOKAlert(context,AppStringsDAO.getAppString(context, 1021));
            } else if(resCode == 200) {
                // The device key is stored both per event and in the global field; a non-empty
                // stored key is what makes later handlePreEvent and handlePostEvent calls skip
                // registration.
                String deviceKey = resultJson.optString("device_key");
                EventPreferenceUtil.savePreference("device_key", deviceKey, eventId);
                EventEdgeApplication.DEVICE_KEY = deviceKey;
                
                String appDeviceId = resultJson.optString("app_device_id");
                EventPreferenceUtil.savePreference("app_device_id", appDeviceId, eventId);
                EventEdgeApplication.APP_DEVICE_ID = appDeviceId;

                
                // Defaults are written only when no value is set, so a user's existing reminder
                // and notification choices survive re-registration.
                if (TextUtils.isEmpty(EventPreferenceUtil.getPreference("mySchedule_reminder", eventId))) {
                    EventPreferenceUtil.savePreference("mySchedule_reminder", "0", eventId);
                }
                if (TextUtils.isEmpty(EventPreferenceUtil.getPreference("push_notification", eventId))) {
                    EventPreferenceUtil.savePreference("push_notification", "1", eventId);
                }

                // The profile is saved before routing, so the profile or dashboard screen opened
                // next finds local data.
                saveCurrentProfile(resultJson);

                // With a profile object, status 1 saves the id and opens it for editing, 0 opens a
                // new profile, and any other value saves the id, marks logged_in and registers.
                // Without a profile object, 3 registers, 0 opens a profile, and other values leave
                // the user on the current screen. Example: status 2 with profile_id "p1" tags
                // "p1", saves it and calls deviceRegistered.
                if(resultJson.has("profile_status")) {
                    int pStatus = resultJson.optInt("profile_status");
                    EventPreferenceUtil.savePreference("profile_status", String.valueOf(pStatus), eventId);
                    JSONObject profileJSON = resultJson.optJSONObject("profile");
                    
                    if(profileJSON != null) {
                        String profileId = profileJSON.optString("profile_id");
                        if(!TextUtils.isEmpty(profileId)) {
                            OneSignalUtil.setProfileTag(eventId, profileId);
                        }

                        if(pStatus == 1) {
                            String profileId1 = profileJSON.optString("profile_id");
                            ProfileDAO.saveLoggedInProfileIdForEvent(profileId1, eventId);

                            moveToProfile(eventId, profileId1);
                        } else if(pStatus == 0) {
                            moveToProfile(eventId, null);
                        } else {
                            ProfileDAO.saveLoggedInProfileIdForEvent(profileJSON.optString("profile_id"), eventId);
                            EventPreferenceUtil.savePreference("logged_in", "1", eventId);
                            deviceRegistered(eventId);
                        }
                    } else {                        
                        if (pStatus == 3) {
                            deviceRegistered(eventId);
                        } else if (pStatus == 0) {
                            moveToProfile(eventId, null);
                        }
                    } 
                } else {
                    deviceRegistered(eventId);                
                }
            } else {
                String strEventName = EventDAO.getEventName(context, eventId);
                JSONObject response = resultJson;
                ErrorsDAO.showResponseError(EventListActivity.this, response, strEventName);
            }
        }
        
        /**
         * profileId stays null when the response has no profile object. The whole response is
         * saved first, then the basic profile fields, with profileData possibly null.
         */
        private void saveCurrentProfile(JSONObject json) {
            JSONObject profileData = json.optJSONObject("profile");
            String profileId = null;
            if (profileData != null) {
                profileId = profileData.optString("profile_id");
            }
    
            ProfileSync profileSync;
            
            profileSync = new ProfileSync(eventId, profileId);
            
            profileSync.saveProfile(json, false);
            
            profileSync.insertBasic(profileData);
        }
    }

    private boolean isAnimationInProgress;
    /**
     * Assigned in onCreate only in list mode.
     */
    private CustomSearchView searchView;
    protected CustomImageButton btnScanQR;

    /**
     * onSearch, onSearchClear and onSort each resend the full state, search text and sort position
     * together, so receivers always get both whatever triggered the change.
     */
    @Override
    public void onSearch(CharSequence cs, int position) {
        broadCast();
    }

    /**
     * Values of SORT_MODE and of the search view's sorting position.
     */
    public static final int BY_DATE = 0;
    public static final int BY_TITLE = 1;
    public static final int BY_PLACE = 2;


    private void broadCast() {
        Intent broadcast_intent = new Intent("com.ralnevel.android.eventedge.events.ACTION_SEARCH_SORT");
        broadcast_intent.putExtra("extra_search",searchView.getText());
        // "extra_sort" is the same key MyPagerAdapter puts in fragment arguments, so a receiver
        // can read the sort the same way from either source.
        broadcast_intent.putExtra("extra_sort",searchView.getSortingPosition());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
    }

    @Override
    public void onSearchClear() {
        broadCast();
    }

    @Override
    public void onSort(AdapterView<?> adapterView, View view, int which, long id) {
        broadCast();
    }

    /**
     * Runs only when the bar is not visible. The animation is told to grow to the height recorded
     * by the last hide.
     */
    private void showSearchLayout() {
        if(searchView!=null && searchView.getVisibility() != View.VISIBLE){
            ShowHideViewAnimation anim = new ShowHideViewAnimation(searchView, 250, 0);
            anim.setHeight(height);
            searchView.startAnimation(anim);
        }
    }


    /**
     * Runs only when the bar is not already gone. The animation's height is recorded before it
     * starts, so a later show can restore it.
     */
    private void hideSearchLayout() {
        if(searchView!=null && searchView.getVisibility() != View.GONE) {
            ShowHideViewAnimation anim = new ShowHideViewAnimation(searchView, 250, 1);
            height = anim.getHeight();
            searchView.startAnimation(anim);
            isAnimationInProgress = false;
        }
    }

	/**
	 * Logs out through CommonsDAO, opens the dashboard with "key_logout" above a cleared stack,
	 * then finishes this activity.
	 */
	private BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CommonsDAO.logoutFromEventList(EventListActivity.this);

            Intent in = new Intent(EventListActivity.this, DashBoardActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.putExtra("key_logout", true);
            startActivity(in);
            EventListActivity.this.finish();
        }
    };
}
