/*
 * Fills the dashboard's bottom bar with one of several views and refreshes it every 20 seconds
 * while the fragment is resumed. onResume starts a Timer whose task posts setViews to handler2,
 * and onPause cancels it. setViews picks the view in a fixed order: a countdown to the event date,
 * then the ad bar from DashBoardDAO, then the default sponsor or happening-now view chosen by
 * event settings. Each view is inflated once and cached in a field. Setting a field to null marks
 * that its view has left the layout, so the next call to its builder inflates it again and re-adds
 * it.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutSponsorsDAO;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.schedule.SessionVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Hosts a single LinearLayout whose one child is swapped between the cached views.
 */
public class BottomBarFragment extends BaseFragment {

    public static String TAG = BottomBarFragment.class.getSimpleName();

    /**
     * Cached views, one per bar mode. A builder that finds its own field null clears layout and
     * inflates a fresh copy. Builders null the other fields when they take over the bar.
     */
    private View sponserView, happeningView, daysView, adBarView;
    private Context mContext;

    /**
     * Non-null only from onResume until onPause.
     */
    private Timer timer;
    /**
     * Match-parent width and wrap-content height, reused for the root layout and the ad bar view.
     */
    private LinearLayout.LayoutParams lpfill;

    private LayoutInflater inflater;
    private LinearLayout layout;
    /**
     * Both the timer task and the title animation post to this handler, so view updates leave the
     * Timer's background thread. Because it is created at field initialization, it is bound to the
     * looper of the thread that constructs the fragment.
     */
    private Handler handler2 = new Handler();

    private CustomTextView happeningNowTitle, happeningNowDate, happeningTextHappeningNow;
    private RelativeLayout happeningNowlayout;
    /**
     * Number of ad bar entries last shown; reset to 0 whenever the default views are chosen.
     */
    private int adBannerSize;

    //strings
    private String arg1CurrentSessions, arg1Days, arg1Hours, arg1Minutes;

    private ViewFlipper viewFlipper = null, viewFlipperAdBar = null;
    private TextView txtDaysRemainLabel = null, txtDaysRemainValue = null, txtDaysRemainBar = null;
    private TextView txtHoursRemainLabel = null, txtHoursRemainValue = null, txtHoursRemainBar = null;
    private TextView txtMinutesRemainLabel = null, txtMinutesRemainValue = null;
    /**
     * Hash of the last happening-now title, so the animation runs only when the title text
     * changes.
     */
    private int happeningNowHashcode;
    /**
     * Values of BottomBarVO.main_type. Nothing leaves the entry without a click action, link opens
     * a web view, and deep link or any other non-zero value opens a module detail screen.
     */
    public static final int CLICK_NOTHING = 0;
    public static final int CLICK_LINK = 1;
    public static final int CLICK_DEEPLINK = 2;
    /**
     * Milliseconds between bar refreshes, which is 20 seconds.
     */
    private static final long DELAY = 20000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept because the views are inflated later, on timer ticks, after
        // onCreateView has returned.
        mContext = getContext();
        this.inflater = inflater;
        layout = new LinearLayout(mContext);
        lpfill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lpfill);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(ThemeUtil.getInstance().getHomeBottomBckColor());

        // Format strings containing a "%1$@#" placeholder, loaded once by numeric app-string id.
        // The builders later substitute a number for the placeholder or strip it.
        arg1CurrentSessions = AppStringsDAO
                .getAppString(mContext, 1407);

        arg1Days = AppStringsDAO
                .getAppString(mContext, 1440);

        arg1Minutes = AppStringsDAO
                .getAppString(mContext, 1441);

        arg1Hours = AppStringsDAO
                .getAppString(mContext, 1442);

        return layout;
    }

    /**
     * To start switching
     */
    private void startSchedule() {
        // onPause nulls the timer, so each resume after a pause gets a new one.
        if (timer == null) {
            timer = new Timer();
        }

        //this is for handling bottombar
        TimerTask timertask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread, and posting to handler2 moves
                // setViews onto the handler's thread. The isAdded check skips the refresh when the
                // fragment has been detached before the posted runnable runs.
                handler2.post(new Runnable() {

                    @Override
                    public void run() {
                        if (isAdded()) {
                            setViews();
                        }
                    }
                });
            }
        };

        // The first run is immediate (delay 0), so the bar fills as soon as the fragment resumes,
        // then repeats every DELAY ms.
        timer.scheduleAtFixedRate(timertask, 0, DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            try {
                // Cancelling stops further ticks. The field is then nulled so startSchedule builds
                // a new Timer, since a cancelled Timer rejects new tasks.
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timer = null;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        startSchedule();
    }

    /************************************************************
     * Setting view according to boolean
     **********************************/
    private void setViews() {
        try {
            // The countdown is tried first and only when this setting is 1. Otherwise the bar
            // falls through to the ad bar or the default views.
            int timerValue = EventSettings.getInt("showTimerInBottom", EventEdgeApplication.EVENT_ID);

            if (timerValue == 1) {
                Date currentEventDate = null;
                long hoursOrMinutes = 0;

                // Gives the minutes until the event date, truncated by integer division. For
                // example, 90 minutes 30 seconds ahead gives 90, and under a minute gives 0. If
                // the date cannot be read or parsed, the exception leaves the value at 0 and the
                // countdown is skipped.
                try {
                    currentEventDate = ScheduleDateUtil.getDBDate(EventDAO.getCurrentEventDate());
                    Date currentDate = new Date();
                    hoursOrMinutes = (currentEventDate.getTime() - currentDate.getTime()) / (1000 * 60);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only a strictly positive number of minutes shows the countdown. Once the event
                // time is reached or passed, the bar falls through to the other modes.
                if (hoursOrMinutes > 0) {
                    // The countdown takes over the bar. The sponsor, happening and ad-bar views
                    // are cleared here, so when one of them is shown again it is re-added to the
                    // layout.
                    sponserView = null;
                    happeningView = null;
                    adBarView = null;
                    timerView(currentEventDate);
                    return;
                }
            }
            // The countdown is leaving the bar, so its cached view is dropped and timerView will
            // inflate it again if the countdown returns.
            daysView = null;

            // The feature check decides between the settings-driven default views and the list
            // from DashBoardDAO.
            if (!CommonsDAO.hasFeature(47, true)) {
                setDefaultViews();
            } else {
                setBottomImageViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the ad bar when DashBoardDAO returns at least one entry, and falls back to the default
     * views on a null or empty list. adBarView is not cleared here, so repeated ticks reuse the
     * same flipper.
     */
    protected void setBottomImageViews() {
        ArrayList<BottomBarVO> bottomBarVOs = DashBoardDAO.getBottomBarInfo();
        if (bottomBarVOs != null && bottomBarVOs.size() > 0) {
            sponserView = null;
            happeningView = null;
            setImgBottomLayout(bottomBarVOs);
        } else {
            setDefaultViews();
        }
    }

    /**
     * homePageBottomBar chooses the mode: 0 for sponsors, 1 for happening now, and any other value
     * leaves the bar empty.
     */
    private void setDefaultViews() {
        adBannerSize = 0;
        if (EventSettings.getInt("homePageBottomBar", EventEdgeApplication.EVENT_ID) == 0) {
            happeningView = null;
            adBarView = null;
            setSponsorsAtBottom();
        } else if (EventSettings.getInt("homePageBottomBar", EventEdgeApplication.EVENT_ID) == 1) {
            sponserView = null;
            adBarView = null;
            setHappeningNowView();
        } else {
            adBarView = null;
            sponserView = null;
            happeningView = null;
            layout.removeAllViews();
        }
    }

    /**
     * Inflates the happening-now view once and makes a tap open ScheduleActivity with the
     * "happening" extra set to 1. Later calls only refresh colors, date and title.
     */
    private void setHappeningNowView() {
        if (happeningView == null) {
            happeningView = inflater.inflate(R.layout.bottombar_happenning, null);
            layout.removeAllViews();
            layout.addView(happeningView);
            happeningNowTitle = (CustomTextView) happeningView.findViewById(R.id.txttitle);
            happeningNowDate = (CustomTextView) happeningView.findViewById(R.id.txtdate);
            happeningTextHappeningNow = (CustomTextView) happeningView.findViewById(R.id.txtHappeningNow);
            happeningNowlayout = (RelativeLayout) happeningView.findViewById(R.id.bottomlayout);

            happeningNowlayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent newIntent = new Intent(mContext, ScheduleActivity.class);
                    newIntent.putExtra("happening", 1);
                    startActivity(newIntent);
                }
            });
        }

        int txtColor = ThemeUtil.getInstance().getHomeBottomTxtColor();
        happeningNowTitle.setTextColor(txtColor);
        happeningNowDate.setTextColor(txtColor);
        happeningTextHappeningNow.setTextColor(txtColor);
        happeningTextHappeningNow.setText(AppStringsDAO
                .getAppString(getActivity(), 1048));
        happeningNowlayout.setBackgroundColor(ThemeUtil.getInstance().getHomeBottomBckColor());

        // When there is no activity, the view keeps its new colors but its date and title are not
        // updated.
        if (getActivity() == null) {
            return;
        }

        happeningNowDate.setText(DateUtil2.getDisplayDateForHappeningNow());
        String happeningNowTitleStr;
        // The title depends on the session count. 0 gives app string 1129. More than 1 puts the
        // count into arg1CurrentSessions, so 3 sessions replace "%1$@#" with "3". Exactly 1 shows
        // that session's title, or app string 1129 when the session cannot be loaded.
        int currentSessions = ScheduleDAO.getHappeningAgendaCount();
        if (currentSessions == 0) {
            happeningNowTitleStr = AppStringsDAO
                    .getAppString(getActivity(), 1129);
        } else if (currentSessions > 1) {
            happeningNowTitleStr = arg1CurrentSessions
                    .replace("%1$@#", String.valueOf(currentSessions));
        } else {
            SessionVO sessionVO = ScheduleDAO.getHappeningAgenda();
            if (sessionVO != null) {
                happeningNowTitleStr = sessionVO.getTitle();
            } else {
                happeningNowTitleStr = AppStringsDAO
                        .getAppString(getActivity(), 1129);
            }
        }

        happeningNowTitle.setText(happeningNowTitleStr);
        int hashcode = happeningNowTitle.getText().toString().hashCode();
        // Comparing hashes of the shown text keeps an unchanged title from re-animating on every
        // 20-second tick. When the title changes, the title and its heading animate in and are
        // made visible. Two different titles with equal hashes would skip one animation.
        if (happeningNowHashcode != hashcode) {
            happeningNowHashcode = hashcode;
            //title changed now show with animation
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    Animation animations = AnimationUtils
                            .loadAnimation(mContext, R.anim.happening_now);
                    happeningNowTitle.startAnimation(animations);
                    Animation textAnim = AnimationUtils
                            .loadAnimation(mContext, R.anim.slide_in_from_top);
                    happeningTextHappeningNow.startAnimation(textAnim);
                    happeningTextHappeningNow.setVisibility(View.VISIBLE);
                    happeningNowTitle.setVisibility(View.VISIBLE);
                }
            });
        } else {
            happeningView.findViewById(R.id.txtHappeningNow).setVisibility(View.VISIBLE);
            happeningNowTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the sponsor flipper once, reloads the sponsor list into BaseActivity.sponsorsList
     * and shows one ImageView per sponsor. With a null or empty list it falls back to happening
     * now.
     */
    private void setSponsorsAtBottom() {
        if (sponserView == null) {
            sponserView = inflater.inflate(R.layout.dashbaoard_bottom_sponsor, null);
            layout.removeAllViews();
            layout.addView(sponserView);
            viewFlipper = (ViewFlipper) sponserView.findViewById(R.id.viewFlipper);
        }
        AboutSponsorsDAO.loadSponsorsListForTopBar();
        if (BaseActivity.sponsorsList != null) {
            int size = BaseActivity.sponsorsList.size();
            if (size > 0) {
                // Matches the child count to the list size. For example, 5 children and 3 sponsors
                // removes indices 4 then 3, while 2 children and 4 sponsors appends 2 ImageViews.
                // Removing from the end keeps the lower indices valid during the loop.
                int childCount = viewFlipper.getChildCount();
                if (size < childCount) {
                    try {
                        for (int i = childCount - 1; i >= size; i--) {
                            viewFlipper.removeViewAt(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    for (int i = childCount; i < size; i++) {
                        ImageView img = new ImageView(mContext);
                        viewFlipper.addView(img);
                    }
                }
                // Each image URL is the base URL, the sponsor-image path resource and the list
                // entry joined together. Loading into the existing child reuses the same ImageView
                // across ticks.
                for (int i = 0; i < BaseActivity.sponsorsList.size(); i++) {
                    String sponseUrl = BaseActivity.sponsorsList.get(i);
                    ImageView img = (ImageView) viewFlipper.getChildAt(i);
                    final String imgUrl = UrlUtil.EE_BASE_URL + getString(R.string.sponsorsimageurl) + sponseUrl;
                    EventEdgeApplication.mImageLoader.get(imgUrl, img);
                }
                // A single sponsor has nothing to rotate, so flipping stops. With more than one, a
                // new image slides in every 3 seconds.
                if (size > 1) {
                    viewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_in));
                    viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_out));
                    viewFlipper.setFlipInterval(3000);
                    viewFlipper.startFlipping();
                } else {
                    viewFlipper.stopFlipping();
                }
                return;
            }
        }

        //there are no sponsors hence set happening now
        sponserView = null;
        // The sponsor view is dropped so that a later sponsor call inflates it again.
        adBarView = null;
        setHappeningNowView();
    }

    /**
     * Resizes the flipper like the sponsor bar does. Each position then becomes an ImageView or a
     * text view, depending on whether the entry has an image, and gets its entry's click action.
     */
    private void setImgBottomLayout(ArrayList<BottomBarVO> adbarlist) {
        if (adBarView == null) {
            adBarView = inflater.inflate(R.layout.dashbaoard_bottom_sponsor, null);
            adBarView.setLayoutParams(lpfill);
            viewFlipperAdBar = (ViewFlipper) adBarView
                    .findViewById(R.id.viewFlipper);
            layout.removeAllViews();
            layout.addView(adBarView);
        }
        adBannerSize = adbarlist.size();
        // The flipper's tag holds the entry count as an Integer.
        viewFlipperAdBar.setTag(adBannerSize);
        int childCount = viewFlipperAdBar.getChildCount();
        if (adBannerSize < childCount) {
            try {
                for (int i = childCount - 1; i >= adBannerSize; i--) {
                    viewFlipperAdBar.removeViewAt(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            for (int i = childCount; i < adBannerSize; i++) {
                ImageView img = new ImageView(mContext);
                viewFlipperAdBar.addView(img);
            }
        }
        ImageView img;
        CustomTextView textView;
        for (int i = 0; i < adBannerSize; i++) {
            final BottomBarVO vo = adbarlist.get(i);
            if (!TextUtils.isEmpty(vo.img)) {
                // A text view left at this position by an earlier load is replaced by an image.
                if (!(viewFlipperAdBar.getChildAt(i) instanceof ImageView)) {
                    viewFlipperAdBar.removeViewAt(i);
                    viewFlipperAdBar.addView(new ImageView(mContext), i);
                }
                img = (ImageView) viewFlipperAdBar.getChildAt(i);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Image URL is built like the sponsor one, but with the ad bar image path. The
                // view's tag holds the entry's link.
                final String imgUrl = UrlUtil.EE_BASE_URL + getString(R.string.adbarimageurl) + vo.img;
                EventEdgeApplication.mImageLoader.get(imgUrl, img);
                img.setTag(vo.link);
                // With CLICK_NOTHING any listener from an earlier tick is removed from a reused
                // ImageView.
                if (vo.main_type == CLICK_NOTHING) {
                    img.setOnClickListener(null);
                } else {
                    // Each tap logs a "DeepLinkNum" event with the entry's adbar_id to both
                    // FlurryAgent and AnalyticsUtil before navigating. Because vo is captured
                    // final per iteration, each listener acts on its own entry.
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("deeplink_id", vo.adbar_id + "");
                            FlurryAgent.logEvent("DeepLinkNum", params);
                            AnalyticsUtil.logEvent("DeepLinkNum", params);
                            // CLICK_LINK opens vo.link in WebViewActivityNew. Any other non-zero
                            // main_type opens the module detail for feature_id and raw_id, passing
                            // row_type as an extra.
                            if (vo.main_type == CLICK_LINK) {
                                try {
                                    Intent detailIntent = WebViewActivityNew
                                            .getIntent(getActivity(), vo.link, null, false);
                                    startActivity(detailIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Bundle extra = new Bundle();
                                extra.putString("row_type", vo.row_type);
                                ModuleUtil
                                        .openDetail(getActivity(), vo.feature_id, vo.raw_id, extra, true);
                            }
                        }
                    });
                }
            } else {
                // An entry without an image replaces the child at i with a new CustomTextView on
                // every tick, so the child count stays at adBannerSize. The text shows the module
                // name for feature_id.
                if (i < viewFlipperAdBar.getChildCount()) {
                    viewFlipperAdBar.removeViewAt(i);
                }
                textView = new CustomTextView(mContext);
                viewFlipperAdBar.addView(textView, i);

                textView.setText(CommonsDAO.getModuleNameByFeature(vo.feature_id));
                // For CLICK_NOTHING no listener is attached, and because the view is new, none is
                // left over from an earlier tick.
                if (vo.main_type != CLICK_NOTHING) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("deeplink_id", vo.adbar_id + "");
                            FlurryAgent.logEvent("DeepLinkNum", params);
                            AnalyticsUtil.logEvent("DeepLinkNum", params);

                            Bundle extra = new Bundle();
                            extra.putString("row_type", vo.row_type);
                            ModuleUtil.openDetail(getActivity(), vo.feature_id, vo.raw_id, extra, true);
                        }
                    });
                }
            }
        }

        //start or stop
        if (adBannerSize > 1) {
            // Rotates every 3 seconds when there is more than one entry, and stops on a single
            // entry.
            viewFlipperAdBar.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_in));
            viewFlipperAdBar.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_up_out));
            viewFlipperAdBar.setFlipInterval(3000);
            viewFlipperAdBar.startFlipping();
        } else {
            viewFlipperAdBar.stopFlipping();
        }
    }

    /**
     * Inflates the countdown view once, then splits the time left into days, hours and minutes,
     * each shown with at least two digits.
     */
    private void timerView(Date currentEventDate) {
        if (daysView == null) {
            daysView = inflater.inflate(R.layout.dashboard_bottom_remain_days, null);
            layout.removeAllViews();
            layout.addView(daysView);

            txtDaysRemainLabel = (TextView) daysView.findViewById(R.id.txtDaysRemainLabel);
            txtDaysRemainValue = (TextView) daysView.findViewById(R.id.txtDaysRemainValue);
            txtDaysRemainBar = (TextView) daysView.findViewById(R.id.txtDaysRemainBar);

            txtHoursRemainLabel = (TextView) daysView.findViewById(R.id.txtHoursRemainLabel);
            txtHoursRemainValue = (TextView) daysView.findViewById(R.id.txtHoursRemainValue);
            txtHoursRemainBar = (TextView) daysView.findViewById(R.id.txtHoursRemainBar);

            txtMinutesRemainLabel = (TextView) daysView.findViewById(R.id.txtMinutesRemainLabel);
            txtMinutesRemainValue = (TextView) daysView.findViewById(R.id.txtMinutesRemainValue);
        }

        // For example, 1 day 3 h 25 min 40 s ahead gives 1 day. Subtracting that day leaves 3 h 25
        // min 40 s, so hours is 3, and subtracting those leaves 25 minutes. The values show as
        // "01", "03" and "25". Seconds are dropped, and 100 or more days show all their digits.
        long diff = currentEventDate.getTime() - new Date().getTime();
        int days = (int) TimeUnit.MILLISECONDS.toDays(diff);

        diff = diff - TimeUnit.DAYS.toMillis(days);
        int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);

        diff = diff - TimeUnit.HOURS.toMillis(hours);
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);

        // The labels reuse the format strings with the placeholder removed, leaving only the unit
        // text.
        txtDaysRemainLabel.setText(arg1Days.replace("%1$@#", ""));
        txtDaysRemainValue.setText(days < 10 ? "0" + days : String.valueOf(days));

        txtHoursRemainLabel.setText(arg1Hours.replace("%1$@#", ""));
        txtHoursRemainValue.setText(hours < 10 ? "0" + hours : String.valueOf(hours));

        txtMinutesRemainLabel.setText(arg1Minutes.replace("%1$@#", ""));
        txtMinutesRemainValue.setText(minutes < 10 ? "0" + minutes : String.valueOf(minutes));

        int txtColor = ThemeUtil.getInstance().getHomeBottomTxtColor();
        txtDaysRemainLabel.setTextColor(txtColor);
        txtDaysRemainValue.setTextColor(txtColor);
        txtDaysRemainBar.setTextColor(txtColor);

        txtHoursRemainLabel.setTextColor(txtColor);
        txtHoursRemainValue.setTextColor(txtColor);
        txtHoursRemainBar.setTextColor(txtColor);

        txtMinutesRemainLabel.setTextColor(txtColor);
        txtMinutesRemainValue.setTextColor(txtColor);

        // This label is not cached, so it is looked up again on every call.
        TextView txtUntilEventLabel = (TextView) daysView.findViewById(R.id.txtUntilEventLabel);
        txtUntilEventLabel.setText(AppStringsDAO
                .getAppString(getActivity(), 1287));
        txtUntilEventLabel.setTextColor(txtColor);
    }
}
