/*
 * Shows one agenda session: onCreate reads the session id from the launching intent, loads the
 * session, fills the header and builds a tab pager of info, speakers and notes, where the last two
 * depend on enabled features. Each onResume decides on a broadcast banner, either a countdown or
 * live link for a speaker tied to the session or a view link for attendees while it runs. Only
 * when no banner shows and no earlier check succeeded does it ask the server in the background
 * about live questions and polls. MyScheduleDialog replies through a local broadcast, received
 * only between onResume and onPause, that updates isInMySc and the button icon.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.notes.NoteFragment;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerListFragment;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.CustomChronometer;
import com.ralnevel.android.ui.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Builds on BaseActivity, using its inflater, middle content container and right action buttons
 * and overriding its button callbacks.
 */
public class ScheduleDetailsActivity extends BaseActivity {
    public static final String TAG = ScheduleDetailsActivity.class.getSimpleName();

    protected Typeface font;

    private String scheduleID;
    /**
     * Launch flag from the intent, only forwarded to the info and speaker tabs; isInMySc instead
     * comes from ScheduleDAO and follows the dialog's broadcasts.
     */
    private boolean isFromMySc;
    private boolean isHappeningNow;
    public boolean isInMySc;

    private ViewPager viewPager;
    private View view;
    private SampleFragmentPagerAdapter adapter;
    private CustomTextView itemtitle;
    private CustomTextView time;
    /**
     * Set only after the server reports status 1, so a failed or negative check is retried on the
     * next onResume.
     */
    private boolean isLivePollApiCalled;
    /**
     * Becomes true once any broadcast banner is made visible; while true, onResume skips the
     * live-features request.
     */
    private boolean isBroadcastViewVisible;

    /**
     * Loaded in onCreate; it is null when the session is not found, which setBroadcastLive checks
     * before use.
     */
    private SessionVO sessionVO;

    /**
     * Creates proper Intent for this Activity.
     */
    public static Intent getIntent(Context context, String scheduleID, boolean isFromMySc) {
        // These extra keys must match the ones handleIntentExtras reads; this static overload sits
        // beside the inherited no-argument getIntent used there.
        Intent intent = new Intent(context, ScheduleDetailsActivity.class);
        intent.putExtra("scheduleid", scheduleID);
        intent.putExtra("IS_IN_MY_SCHEDULE", isFromMySc);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize UI
        init();
        // Handle Intent extras
        handleIntentExtras();
        // Must follow init, because the lookups search inside the view that init inflates.
        findAllViews();

        checkIsInMySchedule();

        findAllViews();

        // Computed once per creation and reused by the header badge and by the attendee branch of
        // setBroadcastLive.
        isHappeningNow = ScheduleDAO.isHappeningNow("" + scheduleID);

        sessionVO = ScheduleDAO.getSession(this, scheduleID);
        // A missing session stops creation here, leaving header texts, action buttons and pager
        // unset; the adapter below relies on sessionVO being non-null for the notes tab title.
        if (sessionVO == null) {
            return;
        }

        // The badge shows unless the event setting hides it; the setting defaults to false, which
        // means shown.
        if (isHappeningNow && !EventSettings.getBoolean("hide_happening_now", EventEdgeApplication.EVENT_ID, false)) {
            view.findViewById(R.id.img_ishappening).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.img_ishappening)).setText(AppStringsDAO.getAppString(this, 1048).toUpperCase());
        } else {
            view.findViewById(R.id.img_ishappening).setVisibility(View.GONE);
        }

        if (sessionVO.isFeature()) {
            view.findViewById(R.id.tagFeatured).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.tagFeatured)).setText(AppStringsDAO.getAppString(this, 1119).toUpperCase());
        } else {
            view.findViewById(R.id.tagFeatured).setVisibility(View.GONE);
        }

        itemtitle.setText(sessionVO.getTitle());
        time.setText(sessionVO.getDate());

        setBackButton();
        // Passing false skips the animation and also sets up the share button, which the animated
        // calls from the receiver leave alone.
        setRightActionButtons(false);

        PagerSlidingTabStrip pagerTab = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        GraphicsUtil.setThemeColor(pagerTab);

        // Keeps up to two pages on each side of the current one alive, so with at most three tabs
        // no page is destroyed while swiping.
        viewPager.setOffscreenPageLimit(2);
        // Built only now because the adapter constructor reads scheduleID, isFromMySc and
        // sessionVO.
        adapter = new SampleFragmentPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // Attached after the adapter is set so the strip can read each page title.
        pagerTab.setViewPager(viewPager);

        HashMap<String, String> mHashMap = new HashMap<>();
        mHashMap.put("agenda_id", scheduleID);
        FlurryAgent.logEvent("SesDetail", mHashMap);
        AnalyticsUtil.logEvent("SesDetail", mHashMap);
    }

    /**
     * Runs on every onResume. Nothing happens unless the session exists, has broadcast enabled and
     * feature 53 is on. The chosen branch stores the target URL and title as view tags on the
     * banner, and the click listener reads them back later.
     */
    private void setBroadcastLive() {
        boolean hasPollBroadCast = CommonsDAO.hasFeature(53);

        if (sessionVO != null && sessionVO.isShowBroadcast() && hasPollBroadCast) {
            final String broadCastView = AppStringsDAO.getAppString(this, 1473).toUpperCase();
            final String broadCastLive = AppStringsDAO.getAppString(this, 1474).toUpperCase();
            final String broadCastLiveIn = AppStringsDAO.getAppString(this, 1476).toUpperCase();

            final int speakerId = EventEdgeApplication.SPEAKER_ID_LOGGEDIN;
            final CustomChronometer textBroadcastLive = (CustomChronometer) findViewById(R.id.textBroadcastLive);
            final LinearLayout llBroadcastLive = (LinearLayout) findViewById(R.id.llBroadcastLive);
            // Being linked to the session as the logged-in speaker picks the speaker branch;
            // everyone else can only get the attendee view link below.
            if (ScheduleDAO.isSessionConnectedWithSpeaker(scheduleID, speakerId)) {
                try {
                    // The speaker branch needs a broadcast link and an end time still ahead of the
                    // event clock from ScheduleDAO, not the device clock; diff is then the
                    // milliseconds left until the start.
                    if (!TextUtils.isEmpty(sessionVO.getBroadcastLink()) && DateUtil.getDBDate(sessionVO.getEndTimeStr()).getTime() > ScheduleDAO.getEventCurrentDate().getTime()) {
                        long diff = DateUtil.getDBDate(sessionVO.getStartTimeStr()).getTime() - ScheduleDAO.getEventCurrentDate().getTime();

                        if (diff > 0) {
                            // A countdown appears only within 12 hours, that is 43,200 seconds, of
                            // the start: a diff of 3,600,000 ms is 3,600 seconds and shows, while
                            // 50,000 seconds leaves the banner as it was.
                            if (TimeUnit.MILLISECONDS.toSeconds(diff) <= TimeUnit.HOURS.toSeconds(12)) {
                                llBroadcastLive.setVisibility(View.VISIBLE);
                                isBroadcastViewVisible = true;
                                llBroadcastLive.setTag(R.id.key_tag_url, EventSettings.getString("webapp_speaker_webview_url", EventEdgeApplication.EVENT_ID));
                                llBroadcastLive.setTag(R.id.key_tag_title, broadCastLive);
                                // The tag holds the elapsed-realtime moment of the start, so each
                                // tick measures the time left against the clock.
                                textBroadcastLive.setTag(SystemClock.elapsedRealtime() + diff);

                                // Every tick reuses this date and formatter. GMT keeps a duration
                                // read as an epoch offset free of the device's zone shift: 3,725
                                // seconds left become 3,725,000 ms and print as 01:02:05, and the
                                // 12-hour limit keeps the value below the 24-hour wrap.
                                final Date date = new Date();
                                final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                                df.setTimeZone(TimeZone.getTimeZone("GMT"));

                                textBroadcastLive.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                    @Override
                                    public void onChronometerTick(Chronometer cArg) {
                                        // Seconds left are the stored target minus the current
                                        // elapsed time; at zero or below the chronometer stops and
                                        // the label switches to the live text without a restart.
                                        long time = TimeUnit.MILLISECONDS.toSeconds((long) cArg.getTag() - SystemClock.elapsedRealtime());
                                        if (time <= 0) {
                                            cArg.stop();
                                            textBroadcastLive.setText(broadCastLive);
                                        } else {
                                            date.setTime(time * 1000);
                                            cArg.setText(broadCastLiveIn + " in " + df.format(date));
                                        }
                                    }
                                });

                                textBroadcastLive.start();
                            }
                        } else {
                            // Here diff is zero or negative, so the start has passed but the end
                            // has not, and the live label shows at once.
                            textBroadcastLive.setText(broadCastLive);
                            llBroadcastLive.setVisibility(View.VISIBLE);
                            isBroadcastViewVisible = true;
                            llBroadcastLive.setTag(R.id.key_tag_url, EventSettings.getString("webapp_speaker_webview_url", EventEdgeApplication.EVENT_ID));
                            llBroadcastLive.setTag(R.id.key_tag_title, broadCastLive);
                        }
                    }
                } catch (ParseException e) {
                    // An unparseable start or end time leaves the banner unchanged for this
                    // resume.
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(sessionVO.getBroadcastViewLink()) && isHappeningNow) {
                // Attendees get a banner only while the session is happening now and a view link
                // exists; the URL comes from the attendee webview setting.
                textBroadcastLive.setText(broadCastView);
                llBroadcastLive.setVisibility(View.VISIBLE);
                isBroadcastViewVisible = true;
                llBroadcastLive.setTag(R.id.key_tag_url, EventSettings.getString("webapp_attendee_webview_url", EventEdgeApplication.EVENT_ID));
                llBroadcastLive.setTag(R.id.key_tag_title, broadCastView);
            }

            // The listener is attached whenever the outer checks pass, even if no branch showed
            // the banner; the URL tag decides between opening the page and showing a message.
            llBroadcastLive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag(R.id.key_tag_url) != null) {
                        String url = v.getTag(R.id.key_tag_url).toString();
                        // The session's EE parameters are appended before the page opens in
                        // WebViewActivityNew.
                        url = CommonUtil.appendEEParams(url, scheduleID, String.valueOf(1));

                        // Being linked to this session as the logged-in speaker decides which analytics event is logged.
                        // The else branch covers online attendees.
                        if (ScheduleDAO.isSessionConnectedWithSpeaker(scheduleID, speakerId)) {
                            HashMap<String, String> mHashMap = new HashMap<>();
                            mHashMap.put("agenda_id", scheduleID);
                            mHashMap.put("person_id", String.valueOf(speakerId));
                            FlurryAgent.logEvent("SpeakerLiveDetail", mHashMap);
                            AnalyticsUtil.logEvent("SpeakerLiveDetail", mHashMap);

                        } else {//online attendee live
                            HashMap<String, String> mHashMap = new HashMap<>();
                            mHashMap.put("agenda_id", scheduleID);
                            mHashMap.put("profile_id", EventEdgeApplication.PROFILE_ID);
                            FlurryAgent.logEvent("AttendeeLiveDetail", mHashMap);
                            AnalyticsUtil.logEvent("AttendeeLiveDetail", mHashMap);
                        }

                        startActivity(WebViewActivityNew.getIntent(ScheduleDetailsActivity.this, url, v.getTag(R.id.key_tag_title).toString(), true));
                    } else {
                        // No URL tag was stored, so a message app string is shown instead of a
                        // page.
                        showMessage(ScheduleDetailsActivity.this, AppStringsDAO.getAppString(ScheduleDetailsActivity.this, 1475));
                    }
                }
            });
        }
    }

    private void checkIsInMySchedule() {
        // Membership is looked up in ScheduleDAO instead of taken from the launch flag; the
        // broadcast receiver keeps isInMySc in step after that.
        isInMySc = ScheduleDAO.isInMySchedule(scheduleID);
    }

    public void shareSchedule() {
        // Starts from the sharing text for this session. Unless sharing is custom, it goes into an
        // app-string template where the title replaces %1$@# and the text replaces %2$@#; for
        // example, "Join %1$@# %2$@#" with title Keynote and text T gives "Join Keynote T".
        String shareMsg = CommonsDAO.getSharingText(1, scheduleID);
        if (!CommonsDAO.isSharingTypeCustom()) {
            shareMsg = AppStringsDAO.getAppString(this, 1433)
                    .replace("%1$@#", sessionVO.getTitle())
                    .replace("%2$@#", shareMsg);
        }
        // Opens the social post screen as a new post with the message already filled in.
        Bundle b = new Bundle();
        b.putInt("extra_feature_id", 1);
        b.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        b.putString("arg_message", shareMsg);
        startActivity(SocialStreamPostActivity.getSocialShareIntent(this, b));
    }

    public void setRightActionButtons(boolean animate) {
        // The my-schedule button appears only when feature 2 is on; its icon follows isInMySc, and
        // a scale-up animation plays when a dialog result triggered the call.
        if (CommonsDAO.hasFeature(2)) {
            if (isInMySc) {
                rightActionBtn2.setVisibility(View.VISIBLE);
                rightActionBtn2.setImageResource(R.drawable.addedtomyc);
                if (animate) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
                    rightActionBtn2.startAnimation(animation);
                }
            } else {
                rightActionBtn2.setImageResource(R.drawable.addtomysc);
                rightActionBtn2.setVisibility(View.VISIBLE);
                if (animate) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
                    rightActionBtn2.startAnimation(animation);
                }
            }
        }

        // The share button is set up only on the first, non-animated call and only when sharing is
        // enabled for this feature.
        if (!animate && CommonsDAO.isHasSharing(1)) {
            setRightActionBtn1Resource(R.attr.share, false, true);
        }
    }

    private void setLiveFeature() {
        // Requires a logged-in profile id and the event setting; otherwise no request is made.
        if (!TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID) && EventSettings.getBoolean("show_live_in_agenda_detail", EventEdgeApplication.EVENT_ID)) {
            new LiveFeatureTask().execute();
        }
    }

    /**
     * Fetches the live status off the main thread, then on the main thread reveals and wires the
     * live questions and polls link when the status is 1.
     */
    private class LiveFeatureTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            int LIVE_FEATURE = 0;
            try {
                // Any exception leaves 0, which is treated as not live.
                LIVE_FEATURE = AccountsAPI.isSessionLive(scheduleID).optInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return LIVE_FEATURE;
        }

        @Override
        protected void onPostExecute(Integer LIVE_FEATURE) {
            super.onPostExecute(LIVE_FEATURE);

            // Other values leave the link as the layout has it and keep isLivePollApiCalled false,
            // so the next onResume asks again.
            if (LIVE_FEATURE == 1) {
                final String liveQueAndPolls = AppStringsDAO.getAppString(ScheduleDetailsActivity.this, 1333);
                TextView textLive = (TextView) findViewById(R.id.textLive);
                textLive.setText(liveQueAndPolls);
                GraphicsUtil.setSelector(textLive, ContextCompat.getColor(ScheduleDetailsActivity.this, R.color.live_questions_and_poll_button));

                textLive.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade));
                textLive.setVisibility(View.VISIBLE);

                textLive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL is the base plus the live feature path with the session's
                        // parameters, and every click is logged with the session id.
                        String url = UrlUtil.EE_BASE_URL + UrlUtil.LIVE_FEATURE_WEB_URL;

                        url = CommonUtil.appendEEParams(url, scheduleID, String.valueOf(1));

                        startActivity(WebViewActivityNew.getIntent(ScheduleDetailsActivity.this, url, liveQueAndPolls, true));

                        HashMap<String, String> mHashMap = new HashMap<>();
                        mHashMap.put("agenda_id", scheduleID);
                        FlurryAgent.logEvent("LivePollNum", mHashMap);
                        AnalyticsUtil.logEvent("LivePollNum", mHashMap);
                    }
                });

                // Marks the check done so later resumes do not send the request again.
                ScheduleDetailsActivity.this.isLivePollApiCalled = true;
            }
        }
    }

    private void init() {
        // Inflating with a root attaches the layout to the middle content container and returns
        // that container, so view is the container and lookups search the whole inflated layout.
        view = inflater.inflate(R.layout.schedule_detail, getMiddleContent());
        font = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));
    }

    private void handleIntentExtras() {
        // The module name is set before the extras are read; the no-argument getIntent here
        // returns the launching intent, whose extras are expected from the static getIntent above.
        setDetailModuleName();
        Bundle b = getIntent().getExtras();
        scheduleID = b.getString("scheduleid");
        isFromMySc = b.getBoolean("IS_IN_MY_SCHEDULE");
    }

    private void findAllViews() {
        itemtitle = (CustomTextView) view.findViewById(R.id.txt_itemtitle);
        time = (CustomTextView) view.findViewById(R.id.txt_time);
        viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {
        shareSchedule();
    }

    @Override
    public void onRightActionButton2Click() {
        // With the available_seat setting on, the dialog needs the network, so an offline device
        // gets an error instead.
        if (EventSettings.getBoolean("available_seat", EventEdgeApplication.EVENT_ID) && !NetworkUtil.isOnline(this)) {
            showOfflineError();
        } else {
            // Passes false when the session is already in my schedule and true when it is not; the
            // dialog answers through the local broadcast handled below.
            if (isInMySc) {
                MyScheduleDialog.newInstance(scheduleID, false).show(getSupportFragmentManager(), "");
            } else {
                MyScheduleDialog.newInstance(scheduleID, true).show(getSupportFragmentManager(), "");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without data are ignored; a missing survey id arrives as -1.
        if (data != null) {
            long surveyId = data.getLongExtra("extra_survey_id", -1);
            // On a FragmentPagerAdapter, instantiateItem returns the fragment already added for
            // position 0 when there is one; the cast holds because the info fragment is always
            // added first.
            ScheduleDetailInfoFragment scheduleFragment = (ScheduleDetailInfoFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager, 0);

            if (scheduleFragment != null) {
                scheduleFragment.reloadFragment(surveyId, requestCode);
            }
        }
    }

    /**
     * This broadcast receiver listens to broadcasts made by the MyScheduleDialog.
     * The received status selects the action to perform.
     */
    private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status values from MyScheduleDialog: 1 means added to my schedule, 2 means added, then share,
            // and 3 means removed. Any other value is ignored.
            int status = intent.getExtras().getInt("status");

            switch (status) {
                case 1:
                case 2: {
                    // Both adding statuses consume bonus points; setResult(RESULT_OK) tells the
                    // caller that membership changed, and the animated refresh swaps the icon.
                    CroutonUtil.consumeBonusPoints(ScheduleDetailsActivity.this, 4);
                    isInMySc = true;
                    ScheduleDetailsActivity.this.setResult(RESULT_OK);
                    setRightActionButtons(true);
                    if (status == 2) {
                        // Status 2 opens the share composer after the icon has been updated.
                        shareSchedule();
                    }
                    break;
                }
                case 3: {
                    isInMySc = false;
                    ScheduleDetailsActivity.this.setResult(RESULT_OK);
                    setRightActionButtons(true);
                    break;
                }
            }
        }
    };

    /**
     * Lifecycle methods used to register and unregister the broadcast receiver.
     */

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so dialog results arrive only while this screen
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myscheduleBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reruns on every resume so the banner reflects the event clock on return; each run
        // attaches a fresh tick listener.
        setBroadcastLive();

        // The live request is skipped when a banner is showing or an earlier request already
        // returned status 1.
        if (!isBroadcastViewVisible && !isLivePollApiCalled) {
            setLiveFeature();
        }

        // Only intents with this action string reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(myscheduleBroadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
    }

    void hideRightActionButton() {
        // Package-private, so other classes in this package can hide the my-schedule button.
        setRightActionBtn2Visibility(false);
    }

    /**
     * Fragments and titles are appended in pairs so one position indexes both lists, in the order
     * info, speakers when feature 4 is on, then notes.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<String> titles;
        ArrayList<Fragment> arrayList;

        public SampleFragmentPagerAdapter(Context mCtx) {
            super(getSupportFragmentManager());
            arrayList = new ArrayList<Fragment>();
            titles = new ArrayList<String>();
            // The speaker tab gets this same bundle with a sortFlag added from the event's speaker
            // sort setting, which defaults to SpeakerActivity.SORT_MODE.
            Bundle args = new Bundle();
            args.putInt("extra_feature_id", 4);
            args.putString("scheduleid", scheduleID);
            args.putBoolean("IS_IN_MY_SCHEDULE", isFromMySc);
            titles.add(AppStringsDAO.getAppString(mCtx, 1087));
            ScheduleDetailInfoFragment detailFragment = new ScheduleDetailInfoFragment();
            detailFragment.setArguments(args);
            arrayList.add(detailFragment);

            if (CommonsDAO.hasFeature(4)) {
                Fragment speakerFragment = new SpeakerListFragment();
                args.putInt("sortFlag", EventSettings.getInt("speaker_sort_order", EventEdgeApplication.EVENT_ID, SpeakerActivity.SORT_MODE));
                speakerFragment.setArguments(args);
                arrayList.add(speakerFragment);
                titles.add(CommonsDAO.getModuleNameByFeature(4));
            }

            // Notes need feature or extra 51 and must not be hidden by the event setting, which
            // defaults to not hidden.
            boolean hasNotes = CommonsDAO.hasFeatureOrExtra(51, EventEdgeApplication.EVENT_ID, true) && !EventSettings.getBoolean("hide_notes_in_1", EventEdgeApplication.EVENT_ID, false);
            if (hasNotes) {
                NoteFragment noteFragment = new NoteFragment();
                Bundle mArgs = new Bundle();
                mArgs.putInt("extra_feature_id", 1);
                // The session id must be numeric here, or parseInt throws NumberFormatException
                // while the adapter is being built.
                mArgs.putInt("extra_id", Integer.parseInt(scheduleID));
                mArgs.putInt("extra_tab_position", 2);
                mArgs.putString("note_title", sessionVO.getTitle());

                noteFragment.setArguments(mArgs);
                arrayList.add(noteFragment);
                titles.add(AppStringsDAO.getAppString(mCtx, 1089));
            }
        }

        @Override
        public int getCount() {
            // Equals the number of fragments built in the constructor, from one to three.
            return arrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
