/*
 * Shows one gamification task, looked up by the ID in the launch intent, and lets the user redeem
 * a code for its points. If the event's logged-in flag is not set, onCreate starts login first and
 * skips building the screen. The login result goes through parseProfileInfo, which either calls
 * init directly or sends the user to the profile screen, whose return calls init. Redeeming goes
 * from redeemClickListener to askToRedeem, optionally through a method-choice dialog. A code then
 * arrives from the QR activity or the PIN dialog and reaches savePointValue, which posts the
 * completion and updates the view. The shared field redeemMethodId must be set before askToRedeem
 * runs, because getPointValue reads it when the code is looked up.
 */
package com.ralnevel.android.eventedge.gamification;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Detail screen built inside BaseActivity's middle content area, with views looked up once in
 * findAllViews and then filled by loadUI and updated again after a successful redeem.
 */
public class GamificationDetailActivity extends BaseActivity {
    /**
     * Extra key that onActivityResult reads from a REQUEST_QR result to get the code to redeem.
     */
    public static final String ARG_CODE = "arg_code";
    protected static final int REQUEST_SNOWSHOE = 111;
    /**
     * Request code for the login screen started from onCreate; its result is handled in
     * onActivityResult.
     */
    private static final int REQUEST_LOGIN = 10;
    /**
     * Request code for the profile screen started by moveToProfile; any result for it re-runs
     * init.
     */
    private static final int REQUEST_PROFILE = 11;

    TaskRemainTimeFormatter displayDateFormater;
    /**
     * Created on the thread that constructs the activity; it delays focusing the PIN field and
     * showing the invalid-code dialog.
     */
    private Handler handler = new Handler();
    private View view;
    private CustomTextView txtTitle;
    private CustomTextView txtPoint;
    private CustomTextView txtPointTag;
    private CustomTextView lblUpTo;
    private CustomTextView txtTaskDescription;
    private CustomTextView txtRedeem;
    private ImageView imageTask;

    /**
     * Set by the click listener or the choice dialog just before askToRedeem, then passed to the
     * code lookup in getPointValue.
     */
    private String redeemMethodId;
    private LinearLayout lytRedeem;
    /**
     * Template string whose placeholder "%1$@#" is replaced with a formatted completion date.
     */
    private String pointsEarnOnArg1;
    /**
     * Only assigned on the not-logged-in path in onCreate; parseProfileInfo uses it to store the
     * preferences and profile of the login it handles.
     */
    private String eventId;
    private View gamificationPointShape;
    private View gamificationDummyTaskShape;

    public GamificationVO gamificationVO;
    /**
     * Request code for EarnPointsQrActivity; its RESULT_OK data carries the code under ARG_CODE.
     */
    private int REQUEST_QR = 110;

    /**
     * Builds the launch intent; the task ID travels as a long extra "taskID", which init reads
     * with default 0. This static overload takes arguments, so init's no-argument getIntent() is
     * still Activity's own.
     */
    public static Intent getIntent(Context context, long task_id) {
        Intent intent = new Intent(context, GamificationDetailActivity.class);
        intent.putExtra("taskID", task_id);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the per-event logged-in flag, no layout is inflated here; init runs later from
        // onActivityResult once login or profile setup finishes.
        if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
            eventId = EventEdgeApplication.EVENT_ID;
            this.startActivityForResult(LoginActivity.getIntent(GamificationDetailActivity.this, EventEdgeApplication.appLoginType,
                    Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID), REQUEST_LOGIN);
            return;
        }

        init();
    }

    /**
     * Inflates the layout and fills the screen; it is called from onCreate, after the profile
     * screen returns, and after a login whose profile is already complete.
     */
    private void init() {
        view = inflater.inflate(R.layout.gamification_task_detail, getMiddleContent());

        setBackButton();
        setHomeButton();

        // The right action text opens GamificationProfileActivity without waiting for a result.
        txtRightText.setText(AppStringsDAO.getAppString(this, 1172));
        setRightActionTextVisible(true);
        txtRightText.setCompoundDrawablesWithIntrinsicBounds(new PressedEffectStateListDrawable(getDrawableByTheme(R.drawable.ic_social_person, R.drawable.ic_social_person_black), Color.GRAY),
                null, ContextCompat.getDrawable(this, R.drawable.transparent_padding), null);
        txtRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(GamificationDetailActivity.this, GamificationProfileActivity.class);
                GamificationDetailActivity.this.startActivity(myIntent);
            }
        });

        setDetailModuleName();

        displayDateFormater = new TaskRemainTimeFormatter(this);

        // A missing extra gives ID 0, which is looked up like any other ID; a null result leaves
        // the inflated layout unfilled because loadUI is skipped.
        long taskID = getIntent().getLongExtra("taskID", 0);
        gamificationVO = GamificationDAO.getGamificationVO(String.valueOf(taskID));

        // Must run after the inflate above, because each lookup goes through view.
        findAllViews();

        if (gamificationVO != null) {
            loadUI();
        }
    }

    /**
     * Looks up each view in the inflated layout and sets its fixed labels; loadUI and
     * savePointValue rely on these fields being set.
     */
    private void findAllViews() {
        txtTitle = (CustomTextView) view.findViewById(R.id.txtTitle);
        txtPoint = (CustomTextView) view.findViewById(R.id.txtPoint);
        lblUpTo = (CustomTextView) view.findViewById(R.id.txtlblUPTO);
        lblUpTo.setText(AppStringsDAO.getAppString(this, 1300));
        txtPointTag = (CustomTextView) view.findViewById(R.id.txtPointTag);
        txtTaskDescription = (CustomTextView) view.findViewById(R.id.txtTaskDescription);

        txtRedeem = (CustomTextView) view.findViewById(R.id.txtRedeem);
        txtRedeem.setText(AppStringsDAO.getAppString(this, 1165));
        imageTask = (ImageView) view.findViewById(R.id.taskImage);
        lytRedeem = (LinearLayout) view.findViewById(R.id.lytRedeem);
        gamificationPointShape = view.findViewById(R.id.gamificationPointShape);
        gamificationDummyTaskShape = view.findViewById(R.id.gamificationDummyTaskShape);

        // The admin-block preference hides the redeem row here, but loadUI can make it visible
        // again for a completed private SnowShoe task.
        if (SharedPreferenceUtil.getBoolean("block_gamification_admin", false)) {
            lytRedeem.setVisibility(View.GONE);
        }

        ((CustomTextView) view.findViewById(R.id.lblPoint)).setText(AppStringsDAO.getAppString(this, 1166));

        pointsEarnOnArg1 = AppStringsDAO.getAppString(this, 1398);
    }

    /**
     * Attached only to tasks that are not yet completed. Zero redeem types show an alert, exactly
     * one goes straight to askToRedeem, and two or more open the choice dialog.
     */
    private View.OnClickListener redeemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            List<HashMap<String, String>> typeList = GamificationDAO.getTypeList(gamificationVO.getGmfn_task_id());
            if (typeList != null && typeList.size() > 0) {
                if (typeList.size() == 1) {
                    HashMap<String, String> hashMap = typeList.get(0);
                    // Stored before askToRedeem so the later code lookup in getPointValue uses
                    // this type.
                    redeemMethodId = hashMap.get("gmfn_redeem_type_id");
                    askToRedeem(hashMap);
                } else if (typeList.size() > 1) {
                    ChooseRedeemMethodDialogFragment frag = new ChooseRedeemMethodDialogFragment();
                    Bundle bundle = new Bundle();
                    // The list goes into the fragment arguments so the dialog can rebuild its
                    // items if the fragment is recreated.
                    bundle.putSerializable("list", (Serializable) typeList);
                    frag.setArguments(bundle);
                    frag.show(getSupportFragmentManager(), "Dialog");
                }
            } else {
                GamificationDetailActivity.showAlert(GamificationDetailActivity.this, AppStringsDAO.getAppString(GamificationDetailActivity.this, 1335));
            }
        }
    };

    /**
     * Routes by the redeem type ID, compared case-insensitively. "1" starts the QR activity for a
     * result, and "2" shows the code-entry dialog. Any other ID does nothing. The map must contain
     * "gmfn_redeem_type_id", because a null ID would throw on equalsIgnoreCase.
     */
    private void askToRedeem(HashMap<String, String> hashMap) {
        String type_id = hashMap.get("gmfn_redeem_type_id");
        String type_description = hashMap.get("type_description");
        String type_name = hashMap.get("type_name");
        int taskID = gamificationVO.getGmfn_task_id();

        if (type_id.equalsIgnoreCase("1")) {
            Intent qr_intent = new Intent(this, EarnPointsQrActivity.class);
            qr_intent.putExtra("gmfn_redeem_type_id", type_id);
            qr_intent.putExtra("type_description", type_description);
            qr_intent.putExtra("gmfn_task_id", taskID);
            startActivityForResult(qr_intent, REQUEST_QR);
        } else if (type_id.equalsIgnoreCase("2")) {
            showPinPopup(type_description, type_id, type_name);
        } else if (type_id.equalsIgnoreCase("3")) {
        }
    }

    /**
     * Looks up the code under the current redeemMethodId and this task; savePointValue treats
     * null, or a map missing its keys, as an unknown code.
     */
    private HashMap<String, String> getPointValue(String code) {
        return GamificationDAO.getPointValueList(redeemMethodId, code, gamificationVO.getGmfn_task_id());

    }

    /**
     * Static nested fragment that lists the redeem method names and hands the chosen entry back to
     * the hosting activity.
     */
    public static class ChooseRedeemMethodDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        /**
         * Preference key holding the last chosen index; it is shared by all tasks, so onClick
         * checks it against this list's size.
         */
        private static final String KEY_LAST_REDEEM_METHOD = "key_last_redeem_methods";
        public EditText editCode;
        private List<HashMap<String, String>> list;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read on every creation, so a recreated dialog rebuilds the same items from its
            // arguments.
            list = (List<HashMap<String, String>>) getArguments().getSerializable("list");

            int no_of_item = list.size();
            // Names are kept at the same index as their maps, so a checked position maps straight
            // back into list.
            String str_arr[] = new String[no_of_item];
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> item = list.get(i);
                String key = item.get("type_name");
                str_arr[i] = key;
            }

            // The positive button calls this fragment's onClick, and the negative button only
            // closes the dialog. The stored index preselects the method chosen last time.
            AlertDialog customDialog = new AlertDialog.Builder(getActivity())
                    .setSingleChoiceItems(str_arr, SharedPreferenceUtil.getInt(KEY_LAST_REDEEM_METHOD, 0), null)
                    .setTitle(AppStringsDAO.getAppString(getActivity(), 1024))
                    .setPositiveButton(AppStringsDAO.getAppString(getActivity(), 1001), this)
                    .setNegativeButton(AppStringsDAO.getAppString(getActivity(), 1000), null)
                    .show();

            // getButton returns the button only after the dialog has been shown, which is why
            // show() runs first.
            customDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            return customDialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // If nothing is checked, the position is out of range, so nothing is saved or redeemed
            // and the dialog just closes.
            int clickedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
            if (clickedIndex >= 0 && clickedIndex < list.size()) {
                // Remembers the choice so the next dialog preselects it.
                SharedPreferenceUtil.putValue(KEY_LAST_REDEEM_METHOD, clickedIndex);
                SharedPreferenceUtil.save();

                // getActivity is null once the fragment is detached. The cast assumes the host is
                // GamificationDetailActivity, and redeemMethodId is set before askToRedeem for the
                // same reason as in the click listener.
                if (getActivity() != null) {
                    HashMap<String, String> selectedItemMap = list.get(clickedIndex);
                    ((GamificationDetailActivity) getActivity()).redeemMethodId = selectedItemMap.get("gmfn_redeem_type_id");
                    ((GamificationDetailActivity) getActivity()).askToRedeem(list.get(clickedIndex));
                }
            }
            dialog.dismiss();
        }
    }

    /**
     * Any failure while showing the soft keyboard is caught and only printed.
     */
    private void showKeyboard(EditText editText) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the code-entry dialog with the redeem type description as its message.
     */
    private void showPinPopup(String msg, String type_id, String type_name) {
        RedeemViaCodeDialogFragment frag = new RedeemViaCodeDialogFragment();
        // Final copy so the delayed Runnable can reach the fragment's editCode.
        final RedeemViaCodeDialogFragment fragment = frag;
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        frag.setArguments(bundle);
        frag.show(getSupportFragmentManager(), "Dialog");

        // Give the dialog time to create its input field before focusing it.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // If the dialog has not created its field by the time this runs, the delayed focus
                // is skipped.
                if (fragment.editCode != null) {
                    fragment.editCode.requestFocus();
                    showKeyboard(fragment.editCode);
                }

            }
        }, 400);
    }

    /**
     * Static nested fragment that builds a single text field in code, padded inside a
     * LinearLayout. editCode is public so the activity can focus it.
     */
    public static class RedeemViaCodeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        public AppCompatEditText editCode;
        private String msg;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            msg = getArguments().getString("msg");

            FragmentActivity activity = getActivity();
            LinearLayout linearLayout = new LinearLayout(activity);
            editCode = new AppCompatEditText(getActivity());
            editCode.setGravity(Gravity.CENTER_HORIZONTAL);
            editCode.setInputType(InputType.TYPE_CLASS_TEXT);
            LinearLayout.LayoutParams lprams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // 20 dp is converted to pixels for the current screen and used as padding on all four
            // sides.
            int convertDpToPx = DeviceUtil.convertDpToPixel(20, getActivity());
            linearLayout.setPadding(convertDpToPx, convertDpToPx, convertDpToPx, convertDpToPx);
            linearLayout.addView(editCode, lprams);
            editCode.requestFocus();

            // The positive button gets a null listener here; the real one is attached after
            // show(), once getButton can return the button.
            AlertDialog customDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(AppStringsDAO.getAppString(activity, 1165))
                    .setMessage(msg)
                    .setPositiveButton(AppStringsDAO.getAppString(getActivity(), 1023), null)
                    .setNegativeButton(AppStringsDAO.getAppString(getActivity(), 1000), null)
                    .setView(linearLayout).show();
            customDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

            // Listener set on the button directly so the dialog stays open when the code is empty.
            Button positiveButton = customDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        // The input is trimmed first, so "  AB12 " is redeemed as "AB12", while an
                        // all-space entry becomes empty and gets the error hint instead.
                        final String code = editCode.getText().toString().trim();
                        if (!TextUtils.isEmpty(code)) {
                            ((GamificationDetailActivity) getActivity()).savePointValue(code);
                            dismiss();
                        } else {
                            editCode.setError(AppStringsDAO.getAppString(getActivity(), 1299));
                        }
                    }
                }
            });

            return customDialog;
        }

        /**
         * Required by the interface, but unused: the buttons have either their own listener or
         * none.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Handles the QR result first, then the login and profile results in the switch; the request
     * codes differ, so at most one branch applies per call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK QR result with extras is redeemed; a cancelled scan changes nothing.
        if (requestCode == REQUEST_QR && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                savePointValue(bundle.getString(ARG_CODE));
            }
        }

        switch (requestCode) {
            case REQUEST_LOGIN:
                // A cancelled login does nothing here, so init never runs and the screen stays
                // without task content.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String loginData = data.getStringExtra("data_profile");
                    if (!TextUtils.isEmpty(loginData)) {
                        try {
                            JSONObject loginObj = new JSONObject(loginData);
                            parseProfileInfo(loginObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            // Runs init whatever the profile screen returned.
            case REQUEST_PROFILE:
                init();
                break;
        }

    }

    /**
     * Handles the login response by its profile_status. 1 stores the profile and opens the profile
     * screen with its ID, and 0 opens the profile screen with no ID. Any other value stores the
     * profile, sets the logged-in flag and the global IDs, and fills the screen. A missing status
     * reads as 0.
     */
    protected void parseProfileInfo(JSONObject obj) {
        final int profileStatus = obj.optInt("profile_status");
        EventPreferenceUtil.savePreference("profile_status", String.valueOf(profileStatus), eventId);
        String profileId = null;
        JSONObject profile = obj.optJSONObject("profile");

        // This branch does not set the logged-in flag; the screen is filled once the profile
        // screen returns to REQUEST_PROFILE.
        if (profileStatus == 1) {
            profileId = profile.optString("profile_id");
            ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
            new ProfileSync(eventId, null).insertBasic(profile);
            moveToProfile(profileId);

        } else if (profileStatus == 0) {
            moveToProfile(null);
        } else {
            new ProfileSync(eventId, null).insertBasic(profile);
            profileId = profile.optString("profile_id");
            ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
            EventPreferenceUtil.savePreference("logged_in", "1", eventId);
            EventEdgeApplication.PROFILE_ID = profileId;
            // The logged-in speaker row is looked up from the profile ID just stored in
            // PROFILE_ID, so that assignment must come first.
            EventEdgeApplication.SPEAKER_ID_LOGGEDIN = CommonsDAO.getRowIdOfFeatureFromProfileId(EventEdgeApplication.PROFILE_ID, 4, eventId);
            init();
        }
    }

    /**
     * Opens the profile screen flagged as coming from login; the ID is added only when non-empty,
     * and the result comes back as REQUEST_PROFILE.
     */
    private void moveToProfile(String profileID) {
        final Intent profileIntent = new Intent(this, ProfileActivity.class);
        profileIntent.putExtra("arg_transition_from", Constants.TransitionFrom.Dashboard);
        if (!TextUtils.isEmpty(profileID))
            profileIntent.putExtra("arg_profile_id", profileID);
        profileIntent.putExtra("arg_from_login", true);
        startActivityForResult(profileIntent, REQUEST_PROFILE);
    }

    /**
     * Redeems a code from either the QR result or the PIN dialog. A lookup that lacks point_value
     * or gmfn_code_id shows the invalid-code dialog after 300 ms.
     */
    private void savePointValue(String code) {
        HashMap<String, String> pointValueHashmap = getPointValue(code);
        if (pointValueHashmap != null && pointValueHashmap.containsKey("point_value")
                && pointValueHashmap.containsKey("gmfn_code_id")) {
            String point_value = pointValueHashmap.get("point_value");
            String gmfn_code_id = pointValueHashmap.get("gmfn_code_id");

            txtPoint.setText(point_value);
            // The server time string is read once; the date below, the local save and the
            // displayed date all derive from it.
            String now_server_time = ScheduleDAO.getServerCurrentTime();
            Date earnedOnDate = null;
            try {
                // The event's server timezone is appended after a space before parsing. If parsing
                // fails, earnedOnDate stays null and SaveTask then skips the date text.
                String serverTimezone = " " + EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID);
                earnedOnDate = DateUtil.getFullDate(now_server_time + serverTimezone);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The result is set to OK as soon as the code is found, before any post completes.
            setResult(RESULT_OK);

            // The event feature check chooses between a live post through SaveTask, which updates
            // the view only on a 200 reply, and the branch below, which posts and updates the view
            // at once.
            if (CommonsDAO.hasFeatureOrExtra(31, EventEdgeApplication.EVENT_ID, true)) {
                new SaveTask(String.valueOf(gamificationVO.getGmfn_task_id()), gmfn_code_id, point_value, earnedOnDate).execute();
            } else {
                GamificationAPI.postCompletedData(this, String.valueOf(gamificationVO.getGmfn_task_id()), gmfn_code_id, point_value);
                // Saved locally straight after starting the post, without waiting for its outcome.
                GamificationDAO.saveCompletedTask(String.valueOf(gamificationVO.getGmfn_task_id()), gmfn_code_id, now_server_time, EventEdgeApplication.EVENT_ID);

                view.findViewById(R.id.txtlblUPTO).setVisibility(View.GONE);

                txtPointTag.setVisibility(View.VISIBLE);
                txtPointTag.setText(AppStringsDAO.getAppString(this, 1164).toUpperCase());
                int color = ContextCompat.getColor(this, R.color.color_gamification_green);
                txtPointTag.setBackgroundColor(color);
                txtPointTag.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_up));

                // With no server time, the earned-on text is left unchanged and the redeem row
                // stays enabled.
                if (now_server_time != null) {
                    SimpleDateFormat serverDateFormat = DateUtil2.getDbDateParserForServerTime();
                    SimpleDateFormat fullDate = DateUtil2.getGamificationDisplayFormat(this);
                    try {
                        String d = fullDate.format(serverDateFormat.parse(now_server_time));
                        // The placeholder is replaced with the formatted date; a template such as
                        // "Earned %1$@#" with date "Jan 5" gives "Earned Jan 5".
                        String replace = pointsEarnOnArg1.replace("%1$@#", d);
                        txtRedeem.setText(replace);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    txtRedeem.setTextSize(17);
                    // Disabling the row stops it from handling further taps on this screen.
                    lytRedeem.setEnabled(false);
                }
                CroutonUtil.showCroutonOnTop(this, point_value);
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SimpleDialogFragment.createBuilder(GamificationDetailActivity.this, getSupportFragmentManager())
                            .setTitle(AppStringsDAO.getAppString(GamificationDetailActivity.this, 1165))
                            .setMessage(AppStringsDAO.getAppString(GamificationDetailActivity.this, 1212))
                            .setPositiveButtonText(AppStringsDAO.getAppString(GamificationDetailActivity.this, 1001))
                            .show();
                }
            }, 300);
        }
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
     * Fills the views from gamificationVO; a blank name or description hides its view, and the
     * literal string "null" counts as no description.
     */
    private void loadUI() {

        if (gamificationVO.getTask_name() != null && gamificationVO.getTask_name().length() > 0) {
            txtTitle.setText(gamificationVO.getTask_name());
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        if (gamificationVO.getTask_description() != null && gamificationVO.getTask_description().length() > 0 && !gamificationVO.getTask_description().equalsIgnoreCase("null")) {
            txtTaskDescription.setText(gamificationVO.getTask_description());
        } else {
            txtTaskDescription.setVisibility(View.GONE);
        }

        // An integer point value is re-formatted with the default locale's digits. A non-integer
        // such as "12.5" fails to parse and is shown as given. An empty value shows 0 with the
        // dummy shape.
        if (!TextUtils.isEmpty(gamificationVO.getPoint_value())) {
            String point = null;
            try {
                point = String.format(Locale.getDefault(), "%d", Integer.parseInt(gamificationVO.getPoint_value()));
            } catch (Exception e) {
                point = gamificationVO.getPoint_value();
            }
            txtPoint.setText(point);
        } else {
            gamificationDummyTaskShape.setVisibility(View.VISIBLE);
            gamificationPointShape.setVisibility(View.GONE);
            txtPoint.setText(String.format(Locale.getDefault(), "%d", 0));
        }

        if (gamificationVO.getImage() != null && gamificationVO.getImage().length() > 0) {
            // The image URL is the base URL, then the task image path resource, then the stored
            // file name.
            String url = UrlUtil.EE_BASE_URL + getString(R.string.task_image_path) + gamificationVO.getImage();
            imageTask.setVisibility(View.VISIBLE);
            EventEdgeApplication.mImageLoader.get(url, imageTask);
        } else {
            imageTask.setVisibility(View.GONE);
        }


        List<HashMap<String, String>> typeList = GamificationDAO.getTypeList(gamificationVO.getGmfn_task_id());

        // With no redeem types there is nothing to redeem, so the row is hidden.
        if (typeList == null || typeList.size() == 0) {
            lytRedeem.setVisibility(View.GONE);
        }

        int color = ContextCompat.getColor(this, R.color.color_gamification_green);
        // A completed task gets the green tag and its completed-on date. The row only receives a
        // click listener in the other branch, so a completed task cannot be redeemed again here.
        if (gamificationVO.isFromCompleted()) {
            txtPointTag.setBackgroundColor(color);
            lblUpTo.setVisibility(View.INVISIBLE);

            if (!TextUtils.isEmpty(gamificationVO.getCompletedOn())) {
                try {
                    SimpleDateFormat serverDateFormat = DateUtil2.getDbDateParserForServerTime();
                    SimpleDateFormat fullDate = DateUtil2.getGamificationDisplayFormat(this);
                    String d = fullDate.format(serverDateFormat.parse(gamificationVO.getCompletedOn()));
                    String replace = pointsEarnOnArg1.replace("%1$@#", d);
                    txtRedeem.setText(replace);

                    // A completed private SnowShoe task shows the redeem row again, even if
                    // findAllViews hid it. This only happens when the completed date parsed.
                    if (GamificationDAO.isPrivateSnowShoeTask(String.valueOf(gamificationVO.getGmfn_task_id()))) {
                        lytRedeem.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            txtPointTag.setVisibility(View.VISIBLE);
            txtPointTag.setText(AppStringsDAO.getAppString(this, 1164).toUpperCase());
        } else {

            // Only the value "Y", in any case, marks a featured task with the red tag; otherwise
            // the tag is hidden but keeps its space.
            if (gamificationVO.getFeatured() != null && gamificationVO.getFeatured().equalsIgnoreCase("Y")) {
                int colorRed = ContextCompat.getColor(this, R.color.color_gamification_red);
                txtPointTag.setVisibility(View.VISIBLE);
                txtPointTag.setText(AppStringsDAO.getAppString(this, 1119).toUpperCase());
                txtPointTag.setBackgroundColor(colorRed);
            } else {
                txtPointTag.setVisibility(View.INVISIBLE);
            }

            view.findViewById(R.id.lytRedeem).setOnClickListener(redeemClickListener);
        }
    }


    /**
     * Posts the completed task to the server and marks it completed locally on success.
     */
    private class SaveTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Taken from savePointValue; postTime may be null when the server time failed to parse.
         */
        String taskID;
        String codeId;
        String pointValue;
        private final Date postTime;

        SaveTask(String taskID, String codeId, String pointValue, Date postTime) {
            this.taskID = taskID;
            this.codeId = codeId;
            this.pointValue = pointValue;
            this.postTime = postTime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is tagged so onPostExecute can find and dismiss it.
            ProgressDialogFragment
                    .createBuilder(GamificationDetailActivity.this, getSupportFragmentManager())
                    .setMessage(AppStringsDAO.getAppString(GamificationDetailActivity.this, 1084))
                    .setCancelable(true).setCancelableOnTouchOutside(false).setTag("tag_progress")
                    .show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs off the main thread; the reply is handed to onPostExecute on the main thread.
            return GamificationAPI.postCompletedDataLive(taskID, codeId, pointValue);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_progress");
            if (fragment != null)
                fragment.dismiss();

            // Success means a "code" field equal to 200; a missing field reads as 0 and goes to
            // the error branch.
            if (result.optInt("code") == 200) {
                final String now_server_time = ScheduleDAO.getServerCurrentTime();
                // The local record uses a fresh server time read after the reply, not postTime.
                GamificationDAO.saveCompletedTask(String.valueOf(gamificationVO.getGmfn_task_id()), codeId, now_server_time, EventEdgeApplication.EVENT_ID);

                view.findViewById(R.id.txtlblUPTO).setVisibility(View.GONE);

                txtPointTag.setVisibility(View.VISIBLE);
                txtPointTag.setText(AppStringsDAO.getAppString(GamificationDetailActivity.this, 1164).toUpperCase());
                txtPointTag.setBackgroundColor(ContextCompat.getColor(GamificationDetailActivity.this, R.color.color_gamification_green));
                txtPointTag.startAnimation(AnimationUtils.loadAnimation(GamificationDetailActivity.this, R.anim.scale_up));

                if (postTime != null) {
                    // Here the date comes from postTime through DateUtil, unlike the direct path,
                    // which formats the server time string.
                    txtRedeem.setText(pointsEarnOnArg1.replace("%1$@#", DateUtil.getGamifucationDate(postTime)));
                    txtRedeem.setTextSize(17);
                    lytRedeem.setEnabled(false);
                }

                CroutonUtil.showCroutonOnTop(GamificationDetailActivity.this, pointValue);
            } else {
                // On failure the task is not marked completed, and the returned JSON is shown as a
                // snackbar on this screen.
                ErrorsDAO.showSnackbarError(GamificationDetailActivity.this, view, result);
            }
        }
    }
}
