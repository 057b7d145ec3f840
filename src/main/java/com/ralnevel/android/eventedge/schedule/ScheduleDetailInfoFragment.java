/*
 * Builds the info tab for one session: onActivityCreated runs init, handleArguments, findAllViews
 * and setValues in that order, and each step relies on fields set by the one before. setValues
 * loads the session by the ID passed in the arguments. It then appends rows to infoLayout in a
 * fixed order: location, categories, video, materials, survey, custom fields and sponsors. Several
 * of these rows are empty containers with fixed IDs that child fragments fill in. A check-in
 * button may be inserted at the top after a delay. A seat panel, inflated from a ViewStub, is
 * filled from the host activity's isInMySc flag or from a background seat-count request, and later
 * updates arrive by local broadcast while resumed and pass through reloadSeatCount.
 */
package com.ralnevel.android.eventedge.schedule;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.SponsorFragmentDialog;
import com.ralnevel.android.eventedge.about.SponsorVO;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.maps.InteractiveMapActivity;
import com.ralnevel.android.eventedge.materials.MaterialConnectedFragment;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.survey.ConnectedSurveyFragment;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.videos.VideoFragment;
import com.ralnevel.android.eventedge.videos.VideosDAO;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDetailInfoFragment extends BaseFragment {
    /**
     * Read from the "scheduleid" argument and passed to Long.parseLong by the video, materials and
     * survey rows, so it must be a numeric string whenever those features are on.
     */
    private String scheduleID;
    /**
     * Set only when the host is a ScheduleDetailsActivity. The seat methods and the location row
     * use it without a null check, so those paths assume that host.
     */
    private ScheduleDetailsActivity activity;
    private List<SponsorVO> list;

    private SessionVO sessionVO;
    /**
     * Written by setHappeningNow and read by setCanCheckIn, which is why setValues calls them in
     * that order.
     */
    private boolean canCheckIn;

    /**
     * Kept from onCreateView so the row builders and createEmptyView can inflate layouts after the
     * view exists.
     */
    private LayoutInflater inflater;

    private Dialog popUp;

    private Drawable defaultDrawable;
    private LinearLayout infoLayout;
    /**
     * Held so the delayed empty check in setValues can ask whether the custom fields fragment
     * produced any content.
     */
    private CustomFieldsFragment customFieldsFragment;

    private boolean isHappeningNow = false;
    /**
     * Parallel to list: images[i] shows the logo of list.get(i).
     */
    private ImageView[] images = null;

    /**
     * Prefix that each sponsor's image name is appended to; init builds it from the base URL and a
     * string resource.
     */
    private String sponsorImageUrl = "";
    /**
     * These stay null until setSeatAvailabilityFeature inflates the stub, so showSeats and
     * showInMySc return early on a null seatsView.
     */
    private TextView txtSeats, txtDesc, txtVoucher;
    private View seatsView;

    /**
     * Sent at the end of reloadSeatCount on every path except the early return for count -1111.
     */
    public static final String ACTION_DATA_CHANGED = "dataChanged";

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so seat updates sent with this action are
        // only handled while the fragment is resumed; any that arrive while paused are lost.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(myscheduleBroadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(myscheduleBroadcastReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // With any other host, activity stays null.
        if (getActivity() instanceof ScheduleDetailsActivity)
            activity = (ScheduleDetailsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated without a parent, so the layout_* attributes on the layout's root element are
        // not applied.
        return inflater.inflate(R.layout.info_tab_content, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        handleArguments();
        findAllViews();
        setValues();
    }

    private void init() {
        defaultDrawable = getResources().getDrawable(R.drawable.speakerstandard);
        sponsorImageUrl = UrlUtil.EE_BASE_URL + getString(R.string.sponsorsimageurl);
    }

    private void handleArguments() {
        Bundle b = getArguments();
        // Arguments must be present; if getArguments returns null, this line throws.
        scheduleID = b.getString("scheduleid");
    }

    private void findAllViews() {
        getView();
        infoLayout = (LinearLayout) getView().findViewById(R.id.infoLayout);
    }

    private void setValues() {
        // If no session is found, nothing is added to infoLayout, not even the empty view.
        sessionVO = ScheduleDAO.getSession(getContext(), scheduleID);
        if (sessionVO == null) return;

        setSeatAvailabilityFeature();
        setHappeningNow();
        setCanCheckIn();
        setLocation();
        setCategory();
        setVideo();
        setMaterials();
        setSurvey();
        setCustomField();
        setSponsors();

        // setCustomField always adds its container, so the count is at least 1 here. For example,
        // with no location, no categories and every feature off, the count is 1; if after 100 ms
        // the custom fields fragment has no child, the blank view is appended. The check-in button
        // is added only at 400 ms, so it is not counted by this check.
        if (infoLayout.getChildCount() > 0) {
            // Child fragments fill in later; show the empty view if only the custom fields holder stays empty
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (infoLayout.getChildCount() == 1 && !customFieldsFragment.hasChild())
                        createEmptyView(infoLayout);
                }
            }, 100);
        } else {
            createEmptyView(infoLayout);
        }
    }

    private void createEmptyView(ViewGroup parent) {
        // The delayed runnable can fire after the fragment has detached, and then getActivity
        // returns null.
        if (getActivity() == null) return;
        // Because a parent is given, blank_view is attached to parent and parent itself is
        // returned, so the two lookups that follow search the whole parent.
        View emptyView = inflater.inflate(R.layout.blank_view, parent);
        ImageView imageView = emptyView.findViewById(R.id.img_blank);
        TextView textView = emptyView.findViewById(R.id.txt_err);
        imageView.setImageResource(R.drawable.blank_about_indicator);
        textView.setText(AppStringsDAO.getAppString(getActivity(), 1022));
    }


    private void setHappeningNow() {
        canCheckIn = isHappeningNow;

        // The window opens 15 minutes before the start and closes 15 minutes after the end, and
        // both bounds are exclusive. Date.setMinutes normalizes overflow: a start at 10:05 becomes
        // 09:50, and an end at 11:55 becomes 12:10.
        Calendar startCal = Calendar.getInstance();
        Date startDate = new Date(sessionVO.getStartTime());
        startDate.setMinutes(startDate.getMinutes() - 15);
        startCal.setTime(startDate);

        Calendar endCal = Calendar.getInstance();
        Date endDate = new Date(sessionVO.getEndTime());
        endDate.setMinutes(endDate.getMinutes() + 15);
        endCal.setTime(endDate);

        Calendar currentDate = Calendar.getInstance();
        if (currentDate.after(startCal) && currentDate.before(endCal)) {
            canCheckIn = true;
        } else {
            canCheckIn = false;
        }
    }

    private void setCanCheckIn() {
        // The button appears only when the check-in feature flag is on and the current time falls
        // inside the window.
        if (!AppUtil.featureCheckin || !canCheckIn) return;

        final TextView btnCheckIn = new TextView(getActivity());
        int paddingPixel = DeviceUtil.convertDpToPixel(10, getActivity());
        btnCheckIn.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);

        LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int marginLeftPixel = DeviceUtil.convertDpToPixel(10, getActivity());
        lpView.setMargins(marginLeftPixel, DeviceUtil.convertDpToPixel(5, getActivity()), marginLeftPixel, 0);

        btnCheckIn.setLayoutParams(lpView);
        btnCheckIn.setGravity(Gravity.CENTER);
        btnCheckIn.setTextColor(Color.WHITE);
        btnCheckIn.setBackgroundResource(R.drawable.round_red_selector);
        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping asks for confirmation first. On the positive button the check-in is
                // stored through ScheduleDAO, the in-memory session is marked, and the button
                // switches to its disabled checked-in text. The negative button only closes the
                // dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(AppStringsDAO.getAppString(getActivity(), 1330))
                        .setMessage(AppStringsDAO.getAppString(getActivity(), 1207))
                        .setPositiveButton(AppStringsDAO.getAppString(getActivity(), 1023), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ScheduleDAO.checkIn(getContext(), scheduleID);
                                sessionVO.setCheckedIn(true);
                                btnCheckIn.setText(AppStringsDAO.getAppString(getActivity(), 1329));
                                btnCheckIn.setEnabled(false);
                            }
                        }).setNegativeButton(AppStringsDAO.getAppString(getActivity(), 1000), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).show();
            }
        });

        // The initial text and enabled state come from the session's stored check-in flag, so a
        // session that is already checked in shows a disabled button.
        if (sessionVO.isCheckedIn()) {
            btnCheckIn.setText(AppStringsDAO.getAppString(getActivity(), 1329));
            btnCheckIn.setEnabled(false);
        } else {
            btnCheckIn.setText(AppStringsDAO.getAppString(getActivity(), 1331));
            btnCheckIn.setEnabled(true);
        }

        // The LayoutTransition animates the insertion. Index 0 places the button above every row
        // already added by the other setters.
        infoLayout.setLayoutTransition(new LayoutTransition());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                infoLayout.addView(btnCheckIn, 0);
            }
        }, 400);
    }

    private void setVideo() {
        // The video row is gated by feature 6 and then by whether a video exists for this schedule
        // ID in module 1.
        if (!CommonsDAO.hasFeature(6)) return;
        if (VideosDAO.isVideoAvailableForModule(Long.parseLong(scheduleID), 1)) {
            LinearLayout mLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The child fragment manager places the fragment into the view with this ID inside
            // this fragment's hierarchy. Adding the container after commit still works because
            // commit runs on a later main-loop pass. Each embedded row (video, materials, survey,
            // custom fields) uses a different ID.
            mLayout.setId(com.avast.android.dialogs.R.id.disableHome);

            Bundle data = new Bundle();
            data.putLong("id", Long.parseLong(scheduleID));
            data.putInt("module", 1);

            VideoFragment fragmentmain = new VideoFragment();
            fragmentmain.setArguments(data);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(com.avast.android.dialogs.R.id.disableHome, fragmentmain);
            transaction.commit();

            infoLayout.addView(mLayout, lpView);
        }
    }

    private void setLocation() {
        LableValue locationObj = sessionVO.getLocation();
        if (locationObj == null) return;

        String lblLocation = locationObj.getLable();
        // The literal string "null" is treated the same as a missing or empty label.
        if (lblLocation == null || lblLocation.length() <= 0 || lblLocation.equals("null")) return;

        // From the returned array, the code uses index 0 as the pin extra, 1 as the map extra, 3
        // to choose the display and the intent, and 4 as the feature extra in the default case.
        final int[] values = ScheduleDAO.getInteractiveMapId(sessionVO.getLocation().getValue());

        View locView = inflater.inflate(R.layout.info_text_item, null);
        ((CustomTextView) locView.findViewById(R.id.txt_title)).setText(AppStringsDAO.getAppString(activity, 1047));
        ((CustomTextView) locView.findViewById(R.id.txt_detail)).setText(lblLocation);
        // When values[3] is 0, the plain detail text is hidden and replaced by a link-colored row
        // with a map icon. That row is made non-clickable so taps reach the click listener on the
        // outer mainLayout.
        if (values != null && values[3] == 0) {
            locView.findViewById(R.id.txt_detail).setVisibility(View.GONE);
            LinearLayout mainLayout = (LinearLayout) locView.findViewById(R.id.mainLayout);
            View locationView = inflater.inflate(R.layout.info_iconable_item, null);
            locationView.findViewById(R.id.mainLayout).setClickable(false);
            TextView txtlocation = (TextView) locationView.findViewById(R.id.txt_title);
            txtlocation.setText(lblLocation);
            txtlocation.setTextColor(ContextCompat.getColor(activity, R.color.auto_link_color));
            ImageView imgLocation = (ImageView) locationView.findViewById(com.onesignal.R.id.icon);
            imgLocation.setImageResource(R.drawable.icon_map_indicator);
            mainLayout.addView(locationView);
        }

        locView.findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Feature 49 is checked at tap time, not when the row is built, so the row is
                // shown even when the feature is off.
                if (!CommonsDAO.hasFeature(49)) return;
                if (values != null) {
                    try {
                        Intent intent = new Intent();
                        // When values[3] is 1, the intent only carries feature id 8. Otherwise it
                        // targets InteractiveMapActivity and carries values[4].
                        if (values[3] == 1) {
                            intent.putExtra("extra_feature_id", 8);
                        } else {
                            intent.setClass(getActivity(), InteractiveMapActivity.class);
                            intent.putExtra("extra_feature_id", values[4]);
                        }
                        intent.putExtra("arg_current_tab", 1);
                        intent.putExtra("mapPinId", values[0]);
                        intent.putExtra("mapId", values[1]);
                        intent.putExtra("showBack", true);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        infoLayout.addView(locView);
    }


    private void setSurvey() {
        if (!CommonsDAO.hasFeature(12)) return;
        // The survey row is gated by feature 12 and survey availability. The fragment is added
        // under ConnectedSurveyFragment.TAG so reloadFragment can find it later.
        if (SurveyDAO.isSurveyAvailableForModule(Long.parseLong(scheduleID), 1)) {
            LinearLayout mLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            mLayout.setId(R.id.about_content);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.about_content, ConnectedSurveyFragment.newIntance(1, Long.parseLong(scheduleID)), ConnectedSurveyFragment.TAG);
            transaction.commit();

            infoLayout.addView(mLayout, lpView);
        }
    }

    private void setCategory() {
        // Ensures the section title is shown only on the first non-null category; later rows hide
        // their title.
        int flag = 0;
        ArrayList<LableValue> catValues = sessionVO.getCategories();
        HashMap<String, Integer> catColors = ScheduleDAO.getCatColors();
        if (catValues != null && catValues.size() > 0) {
            for (int i = 0; i < catValues.size(); i++) {
                LableValue lb = catValues.get(i);
                if (lb != null) {
                    View catView = inflater.inflate(R.layout.info_category_item, null);
                    if (flag == 0) {
                        ((CustomTextView) catView.findViewById(R.id.txt_title)).setVisibility(View.VISIBLE);
                        ((CustomTextView) catView.findViewById(R.id.txt_title)).setText(AppStringsDAO.getAppString(getActivity(), 1010));
                        catView.findViewById(R.id.txt_title).setPadding(0, 0, 0, 8);
                        flag = 1;
                    } else {
                        ((CustomTextView) catView.findViewById(R.id.txt_title)).setVisibility(View.GONE);
                    }
                    CustomTextView txtDetail = (CustomTextView) catView.findViewById(R.id.txt_detail);
                    LinearLayout catesLayout = (LinearLayout) catView.findViewById(R.id.mainLayout);
                    // The category value is stored as a tag so categoryClickListener can read it
                    // back without holding a reference to the category.
                    catesLayout.setTag(lb.getValue());
                    txtDetail.setText(lb.getLable());
                    txtDetail.setTag(lb.getValue());
                    View catColor = catView.findViewById(R.id.cateogryColor);
                    String catId = lb.getValue();
                    // Gray is the fallback color. If catId is not in catColors, get returns null
                    // and unboxing it throws, or if the map is null the call throws; the empty
                    // catch then keeps the gray.
                    String colorCode = "#999999";
                    int color = GraphicsUtil.parseColor(colorCode);
                    if (catId != null) {
                        try {
                            color = catColors.get(catId);
                        } catch (Exception ex) {
                        }
                    }

                    catColor.setBackgroundColor(color);
                    catColor.setVisibility(View.VISIBLE);
                    catesLayout.setOnClickListener(categoryClickListener);
                    infoLayout.addView(catView);
                }
            }
        }
    }

    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ScheduleActivity.class);
            // The tag set in setCategory is sent as a string; a null category value becomes the
            // text "null".
            intent.putExtra("ARG_CATEGORY_ID", String.valueOf(v.getTag()));
            startActivity(intent);
        }
    };

    private void setMaterials() {
        // The materials row is gated by feature 11 and by whether materials exist for this
        // schedule ID in module 1.
        if (!CommonsDAO.hasFeature(11)) return;
        if (MaterialsDAO.isMaterialAvailableForModule(Long.parseLong(scheduleID), 1)) {
            LinearLayout mLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mLayout.setId(com.avast.android.dialogs.R.id.homeAsUp);

            Bundle data = new Bundle();
            data.putLong("id", Long.parseLong(scheduleID));
            data.putInt("module", 1);

            MaterialConnectedFragment fragmentmain = new MaterialConnectedFragment();
            fragmentmain.setArguments(data);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(com.avast.android.dialogs.R.id.homeAsUp, fragmentmain);
            transaction.commit();

            infoLayout.addView(mLayout, lpView);
        }
    }

    private void setCustomField() {
        // This container is added whatever the feature flags are, and the delayed empty check in
        // setValues counts on it being there.
        LinearLayout customFields = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        customFields.setId(R.id.abs__action_bar_container);

        customFieldsFragment = CustomFieldsFragment.getCustomFieldsFragment(1, scheduleID);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.abs__action_bar_container, customFieldsFragment);
        transaction.commit();

        infoLayout.addView(customFields, lpView);
    }

    private void setSponsors() {
        // Gated by feature 3. The section title is the module name registered for that same
        // feature.
        if (!CommonsDAO.hasFeature(3)) return;
        list = ScheduleDAO.getSponsors(scheduleID);

        if (list != null && list.size() > 0) {
            View spConView = inflater.inflate(R.layout.spdetail_info_container, null);
            ((TextView) spConView.findViewById(R.id.txt_title)).setText(CommonsDAO.getModuleNameByFeature(3));
            LinearLayout contentLayout = (LinearLayout) spConView.findViewById(R.id.contentlayout);
            // Recreated on each call, sized to the sponsor count so images[i] lines up with
            // list.get(i).
            images = new ImageView[list.size()];

            for (int i = 0; i < list.size(); i++) {
                View spItem = inflater.inflate(R.layout.info_sponsor_item, null);
                final SponsorVO vo = list.get(i);
                images[i] = (ImageView) spItem.findViewById(R.id.imageView);
                spItem.findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A sponsor with no phone, email or website only shows a toast. Otherwise
                        // a click event with the sponsor ID is logged to both Flurry and
                        // AnalyticsUtil before the popup opens.
                        if (TextUtils.isEmpty(vo.getSponsorPhone()) && TextUtils.isEmpty(vo.getSponsorEmail()) && TextUtils.isEmpty(vo.getSponsorWebsite()))
                            Toast.makeText(getActivity(), AppStringsDAO.getAppString(getActivity(), 1022), Toast.LENGTH_SHORT).show();
                        else {
                            HashMap<String, String> eventMap = new HashMap<String,String>();
                            eventMap.put("sponsor_id", vo.getSponsorID());
                            FlurryAgent.logEvent("SesDetSpon", eventMap);
                            AnalyticsUtil.logEvent("SesDetSpon", eventMap);
                            //Sponsor Click
                            showSponsorPopup(vo.getSponsorID() + "", vo.getLabel());
                        }
                    }
                });
                // The loader fetches the prefix plus the image name, using defaultDrawable as the
                // placeholder. Sponsors without an image name get the default directly.
                if (!TextUtils.isEmpty(vo.getSponsorImage()))
                    EventEdgeApplication.mImageLoader.get(sponsorImageUrl + vo.getSponsorImage(), images[i], defaultDrawable);
                else
                    images[i].setImageDrawable(defaultDrawable);

                images[i].setContentDescription(list.get(i).getLabel());
                contentLayout.addView(spItem);
            }

            infoLayout.addView(spConView);
        }
    }

    private void showSponsorPopup(String sponID, String lbl) {
        // The popup content is looked up again by sponsor ID from ScheduleDAO, not taken from the
        // list entry.
        SponsorFragmentDialog.show(getActivity(), ScheduleDAO.getSponsorDetail(sponID));
    }

    public void reloadFragment(long mId, int moduleId) {
        // Only the survey child is reloaded, found by the tag setSurvey used. If no survey row was
        // added, the lookup returns null and nothing happens.
        if ((ConnectedSurveyFragment) getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG) != null)
            ((ConnectedSurveyFragment) getChildFragmentManager().findFragmentByTag(ConnectedSurveyFragment.TAG)).reloadFragment(mId);
    }

    private void showSeats(int seatCount) {
        if (seatsView == null) return;
        seatsView.setVisibility(View.VISIBLE);

        // A positive count is written into the placeholder "%1$@#"; for example, 12 replaces that
        // token with "12". Zero disables the panel and hides the host's right action button. A
        // negative count hides the count text and shows only the description.
        if (seatCount > 0) {
            activity.setRightActionButtons(false);
            txtSeats.setVisibility(View.VISIBLE);
            txtSeats.setText(AppStringsDAO.getAppString(activity, 1391).replace("%1$@#", String.valueOf(seatCount)));
            txtDesc.setText(AppStringsDAO.getAppString(activity, 1226));
        } else if (seatCount == 0) {
            activity.hideRightActionButton();
            seatsView.setEnabled(false);
            txtSeats.setVisibility(View.VISIBLE);
            txtSeats.setText(AppStringsDAO.getAppString(activity, 1224));
            txtDesc.setText(AppStringsDAO.getAppString(activity, 1225));
        } else {
            activity.setRightActionButtons(false);
            txtSeats.setVisibility(View.GONE);
            txtDesc.setText(AppStringsDAO.getAppString(activity, 1226));
        }
    }

    private void setSeatAvailabilityFeature() {
        // The panel needs both the event's "available_seat" setting and feature 2.
        if (!EventSettings.getBoolean("available_seat", EventEdgeApplication.EVENT_ID) || !CommonsDAO.hasFeature(2))
            return;

        ViewStub stubSeat = (ViewStub) getView().findViewById(R.id.stubSeat);
        seatsView = stubSeat.inflate();
        txtDesc = (TextView) seatsView.findViewById(R.id.textdesc);
        txtSeats = (TextView) seatsView.findViewById(R.id.textCount);
        txtSeats.setText(AppStringsDAO.getAppString(activity, 1222));
        txtDesc.setGravity(Gravity.LEFT);
        seatsView.setOnClickListener(onSeatsLayoutClick);

        // Hidden until its content is known. showInMySc, showSeats or the task result makes it
        // visible again.
        seatsView.setVisibility(View.GONE);
        // If the host already reports the session as in the user's schedule, no network request is
        // made.
        if (activity.isInMySc) {
            showInMySc();
        } else {
            new CheckSeatsTask().execute();
        }
    }

    private class CheckSeatsTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = new JSONObject();

            // On failure, the exception message is parsed as JSON. If the message is null or not
            // JSON, the empty object is returned, and onPostExecute finds no "seat_count" and a
            // "code" of 0, so it does nothing.
            try {
                jsonObject = AccountsAPI.getSeatCount(scheduleID);
            } catch (Exception ex) {
                // The error message may carry a JSON response body
                try {
                    jsonObject = new JSONObject(ex.getMessage());
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // The task can finish after the fragment has left its activity, so it exits before
            // touching views.
            if (getActivity() == null || !isAdded()) return;
            if (jsonObject != null) {
                String seatCount = jsonObject.optString("seat_count");
                if (!TextUtils.isEmpty(seatCount)) {
                    // A non-empty seat_count must be an integer string for parseInt. A negative
                    // value hides the panel and restores the host's action buttons.
                    int count = Integer.parseInt(seatCount);
                    if (count < 0) {
                        if (seatsView != null) {
                            seatsView.setVisibility(View.GONE);
                            activity.setRightActionButtons(true);
                        }
                    } else {
                        showSeats(count);
                    }
                } else if (jsonObject.optInt("code") == -1) {
                    showMessage(getActivity(), AppStringsDAO.getAppString(getActivity(), 1021));
                }
            } else {
                Log.d("Debug", "onPostExecute: - This is error");
            }
        }
    }


    View.OnClickListener onSeatsLayoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is opened only when online. It gets false when the session is already in
            // the user's schedule and true otherwise.
            if (!NetworkUtil.isOnline(getActivity())) {
                activity.showOfflineError();
                return;
            }
            if (activity.isInMySc) {
                MyScheduleDialog.newInstance(scheduleID, false).show(getActivity().getSupportFragmentManager(), "");
            } else {
                MyScheduleDialog.newInstance(scheduleID, true).show(getActivity().getSupportFragmentManager(), "");
            }
        }
    };

    private void showInMySc() {
        // Shows the panel in its in-schedule state with fixed strings and no count.
        if (seatsView == null) return;
        activity.setRightActionButtons(true);
        seatsView.setVisibility(View.VISIBLE);
        txtSeats.setText(AppStringsDAO.getAppString(activity, 1222));
        txtDesc.setText(AppStringsDAO.getAppString(activity, 1223));
    }


    public void reloadSeatCount(int count, int status, String errorMessage) {
        // count -1111 hides the panel and returns without broadcasting. For status 1 or 2, count
        // -999 clears isInMySc and shows zero seats; any other count sets isInMySc and shows the
        // in-schedule panel unless the count is -1.
        if (count == -1111) {
            if (seatsView != null) {
                seatsView.setVisibility(View.GONE);
            }
            return;
        } else if (status == 1 || status == 2) {
            if (count == -999) {
                activity.isInMySc = false;
                activity.setRightActionButtons(true);
                showSeats(0);
            } else {
                activity.isInMySc = true;
                if (count != -1)
                    showInMySc();
                activity.setRightActionButtons(true);
            }
        } else {
            if (count == -999) {
                activity.isInMySc = false;
                activity.setRightActionButtons(true);
                showSeats(0);
            } else if (count == 2058) {
                activity.isInMySc = true;
                activity.setRightActionButtons(true);

                if (!TextUtils.isEmpty(errorMessage)) {
                    showAlert(getActivity(), errorMessage);

                    if (seatsView != null) {
                        seatsView.setVisibility(View.GONE);
                    }
                }
            } else {
                activity.isInMySc = false;
                activity.setRightActionButtons(true);
                if (count < 0) {
                    if (seatsView != null) {
                        seatsView.setVisibility(View.GONE);
                    }
                } else {
                    showSeats(count);
                }
            }
        }
        // Other screens listening for ACTION_DATA_CHANGED are told that the session state may have
        // changed.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(ACTION_DATA_CHANGED));
    }

    private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored when seat availability is off for the event.
            if (!EventSettings.getBoolean("available_seat", EventEdgeApplication.EVENT_ID))
                return;

            Bundle bundle = intent.getExtras();
            // A failed add carries neither a status nor a seat count, so nothing changed.
            if (!bundle.containsKey("status") && !bundle.containsKey("seat_count"))
                return;
            // If only one of the two keys is present, getInt returns 0 for the other. For example,
            // status 1 alone gives count 0, which reloadSeatCount treats as in-schedule and shows
            // the in-schedule panel.
            int currentState = bundle.getInt("status");
            int count = bundle.getInt("seat_count");

            String errorMessage = bundle.getString("ErrorMessage");

            reloadSeatCount(count, currentState, errorMessage);
        }
    };
}
