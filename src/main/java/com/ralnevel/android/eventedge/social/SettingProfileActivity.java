/*
 * Shows a settings screen for profile and social options by putting a preference fragment into the
 * activity's middle layout. The fragment loads its preferences from XML, then removes or fills
 * each category based on feature flags, localized app strings and stored values, and gives titles
 * and summaries custom typefaces. The block switches send each change to the server in a
 * background task behind a progress dialog, and flip the switch back when the call fails. Push
 * notification and reminder choices are saved per event, on the device only. Picking a language
 * opens a list screen for a result, and when the language changed the app restarts at a splash
 * screen.
 */
package com.ralnevel.android.eventedge.social;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguageListActivity;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.OneSignalUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Hosts the settings fragment under a localized module title with a back button; the four
 * action-button callbacks do nothing on this screen.
 */
public class SettingProfileActivity extends BaseActivity {
    /**
     * Middle content view, set in onCreate; the fragment's offline snackbars anchor to it through
     * the activity reference.
     */
    private View view;
    /**
     * Key for the location switch, saved per event as "1" or "0" by savePreferenceValue.
     */
    public static final String KEY_ALLOW_LOCATION = "allow_location";
    public static final String KEY_PUSH_NOTIFICATION = "push_notification";
    /**
     * Stored through SharedPreferenceUtil only after the server answers with code 200, so it
     * mirrors the server side rather than the raw switch state.
     */
    public static final String KEY_MY_SETTING_CONNECTION_BLOCK = "block_connection";
    public static final String KEY_MY_SETTING_CHAT_BLOCK = "block_chat";
    /**
     * Per-event key holding the reminder choice as an index from 0 to 3, read back with a default
     * of 0.
     */
    public static final String KEY_MY_SCHEDULE_REMINDER_CHOICE = "mySchedule_reminder";

    /**
     * Rebuilds the title and the summary as spannables with one font span over the whole text; a
     * null title or summary is left as it is. Converting through toString drops any spans the text
     * already had, and SPAN_EXCLUSIVE_INCLUSIVE lets text added at the end pick up the font too.
     */
    private static void convertPreferenceToUseCustomFont(Preference userPref, Typeface customTypeface) {
        CustomTypefaceSpan customFont = new CustomTypefaceSpan(customTypeface);
        if (userPref.getTitle() != null) {
            SpannableStringBuilder userPrefTitle =
                    new SpannableStringBuilder(userPref.getTitle().toString());
            userPrefTitle.setSpan(customFont, 0, userPrefTitle.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            userPref.setTitle(userPrefTitle);
        }
        if (userPref.getSummary() != null) {
            SpannableStringBuilder userPrefSummary =
                    new SpannableStringBuilder(userPref.getSummary().toString());
            userPrefSummary.setSpan(customFont, 0, userPrefSummary.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            userPref.setSummary(userPrefSummary);
        }
    }

    /**
     * Applies a typeface both when measuring and when drawing, so the measured width matches the
     * drawn text.
     */
    private static class CustomTypefaceSpan extends MetricAffectingSpan {
        private final Typeface newType;

        public CustomTypefaceSpan(Typeface type) {
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint);
        }

        private void applyCustomTypeFace(Paint paint) {
            Typeface oldType = paint.getTypeface();
            // A paint with no typeface counts as style 0 (normal), so nothing gets faked.
            int oldStyle = oldType == null ? 0 : oldType.getStyle();

            // Keeps the styles the old paint asked for that the new typeface lacks. Example: old
            // BOLD|ITALIC (3) and new BOLD (1) give 3 & ~1 = 2, so only italic is faked, by
            // skewing.
            int fakeStyle = oldStyle & ~newType.getStyle();
            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fakeStyle & Typeface.ITALIC) != 0) {
                // A negative horizontal skew slants the glyphs to imitate italic when the typeface
                // has no italic style.
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(newType);
        }
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = getMiddleContent();
        // Each onCreate replaces the middle layout with a new fragment instance, so a fragment
        // restored by the system is swapped out.
        getSupportFragmentManager().beginTransaction().replace(R.id.middlelayout, new SettingsFragment()).commit();
        setModuleName(AppStringsDAO.getAppString(this, 1138));
        setBackButton();
    }

    /**
     * Builds the preference screen and handles its clicks and changes. It relies on being hosted
     * by SettingProfileActivity for strings and the snackbar anchor.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Request code for the language list, matched in onActivityResult.
         */
        private static final int REQ_SELECT_LANGUAGE = 111;
        private PreferenceScreen screen = null;
        /**
         * Target id sent as the first parameter of every block request, and passed on to the local
         * profile permission update when the request succeeds.
         */
        private String BLOCK_ALL = "-1";
        private SettingProfileActivity activity;

        private Typeface typeface;
        private Typeface typefaceCatTitle;
        private SwitchPreferenceCompat prefBlockChat;
        private SwitchPreferenceCompat prefBlockConnections;
        private boolean isContactSwapFeatureAvailable;
        /**
         * Kept as an int from event settings; only the value 1 selects the extended contact swap
         * value array.
         */
        private int isSnowShowFeatureAvailable;
        /**
         * Created on first use by showProgress and reused for every later request.
         */
        private ProgressDialog progress;

        /**
         * Add dummy divider.
         *
         * @param divider the assigned divider.
         */
        @Override
        public void setDivider(Drawable divider) {
            // Whatever divider is passed in, a transparent one is installed, so no list dividers
            // are drawn.
            Drawable dummy = new ColorDrawable(Color.TRANSPARENT);
            super.setDivider(dummy);
        }

        /**
         * Add dummy divider height.
         *
         * @param height the assigned height.
         */
        @Override
        public void setDividerHeight(int height) {
            // The height is forced to 0 whatever the caller asks.
            super.setDividerHeight(0);
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settingprofile, rootKey);
            // The cast throws if the fragment is hosted by any other activity.
            activity = (SettingProfileActivity) getActivity();
            init();
        }

        private void init() {
            // The screen, the feature flags and both typefaces are set up before the section
            // builders run, because those builders read them.
            screen = getPreferenceScreen();
            isSnowShowFeatureAvailable = EventSettings.getInt("snow_shoe_for_contact_swap", EventEdgeApplication.EVENT_ID);
            isContactSwapFeatureAvailable = CommonsDAO.isSocialFeatureAvailale("contact_swap");
            typeface = FontManager.getInstance().getFont(getString(R.string.font_regular));
            typefaceCatTitle = FontManager.getInstance().getFont(getString(R.string.font_bold));
            setContactSwapSetting();
            setBlockPermissionSetting();
            setPushNotiSetting();
            setMyScheduleReminderSetting();
            setLanguageSetting();
        }

        /**
         * Removes the contact swap category when the feature is off. Otherwise it fills the method
         * list, brings the stored choice back and keeps the summary in step with the selection.
         */
        private void setContactSwapSetting() {
            PreferenceCategory hideExhibitorCategory = (PreferenceCategory) findPreference("cat_contactSwap");
            if (!isContactSwapFeatureAvailable) {
                screen.removePreference(hideExhibitorCategory);
            } else {
                hideExhibitorCategory.setTitle(AppStringsDAO.getAppString(activity, 1080).toUpperCase());
                convertPreferenceToUseCustomFont(hideExhibitorCategory, typefaceCatTitle);
                final ListPreference prefContactSwapList = (ListPreference) findPreference("pref_contactSwapList");
                final String title = AppStringsDAO.getAppString(activity, 1079);
                prefContactSwapList.setDialogTitle(title);
                prefContactSwapList.setTitle(title);
                // Both branches set the same entry labels and differ only in which value array
                // backs them.
                if (isSnowShowFeatureAvailable == 1) {
                    prefContactSwapList.setEntries(AppStringsDAO.getAppStrings(activity, 1070, 1078));
                    prefContactSwapList.setEntryValues(R.array.contact_swap_methods_value);
                } else {
                    prefContactSwapList.setEntries(AppStringsDAO.getAppStrings(activity, 1070, 1078));
                    prefContactSwapList.setEntryValues(R.array.contact_swap_methods_default_value);
                }
                // "Q" is the default when nothing is stored. If the stored value is not among the
                // current entry values, for example after the other value array was chosen, the
                // first value is selected and written back.
                String savedContactSwap = SharedPreferenceUtil.getString("my_contactswap_methods", "Q");
                if (!Arrays.asList(prefContactSwapList.getEntryValues()).contains(savedContactSwap)) {
                    prefContactSwapList.setValueIndex(0);
                    SharedPreferenceUtil.putValue("my_contactswap_methods", prefContactSwapList.getValue().toString());
                    SharedPreferenceUtil.save();
                } else {
                    prefContactSwapList.setValue(savedContactSwap);
                }

                // The summary shows the label of the current value, not the raw value.
                prefContactSwapList.setSummary(prefContactSwapList.getEntry());

                prefContactSwapList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        prefContactSwapList.setValue(newValue.toString());
                        preference.setSummary(prefContactSwapList.getEntry());
                        SharedPreferenceUtil.putValue("my_contactswap_methods", newValue.toString());
                        SharedPreferenceUtil.save();
                        // Returning false stops the preference framework from persisting the value
                        // itself; the listener has already set it and saved it under its own key.
                        return false;
                    }
                });
            }
        }

        /**
         * Drops the whole category only when contact swap is off and feature 28 is missing.
         * Otherwise each switch stays only under its own condition: connections need contact swap
         * and chat needs feature 28.
         */
        private void setBlockPermissionSetting() {
            PreferenceCategory blockQuestions = (PreferenceCategory) findPreference("cat_blockPermission");
            blockQuestions.setTitle(AppStringsDAO.getAppString(activity, 1139).toUpperCase());
            convertPreferenceToUseCustomFont(blockQuestions, typefaceCatTitle);
            if (!isContactSwapFeatureAvailable && !CommonsDAO.hasFeature(28)) {
                screen.removePreference(blockQuestions);
            } else {
                // The field is assigned even when the switch is removed just below, because
                // setVisibileCheckPreferene reads it.
                prefBlockConnections = (SwitchPreferenceCompat) findPreference("pref_block_connections");
                prefBlockConnections.setTitle(AppStringsDAO.getAppString(activity, 1140));
                if (!isContactSwapFeatureAvailable) {
                    blockQuestions.removePreference(prefBlockConnections);
                } else {
                    // Starts from the server-confirmed flag, false when none is stored.
                    prefBlockConnections.setChecked(SharedPreferenceUtil.getBoolean(KEY_MY_SETTING_CONNECTION_BLOCK, false));
                    prefBlockConnections.setOnPreferenceClickListener(preferenceClickListener);
                    convertPreferenceToUseCustomFont(prefBlockConnections, typeface);
                }
                prefBlockChat = (SwitchPreferenceCompat) findPreference("pref_block_chat");
                prefBlockChat.setTitle(AppStringsDAO.getAppString(activity, 1141));
                if (!CommonsDAO.hasFeature(28)) {
                    blockQuestions.removePreference(prefBlockChat);
                } else {
                    prefBlockChat.setChecked(SharedPreferenceUtil.getBoolean(KEY_MY_SETTING_CHAT_BLOCK, false));
                    prefBlockChat.setOnPreferenceClickListener(preferenceClickListener);
                    convertPreferenceToUseCustomFont(prefBlockChat, typeface);
                }
            }
        }

        /**
         * The push category is never removed. The switch starts from the stored per-event boolean
         * and uses the shared click listener.
         */
        private void setPushNotiSetting() {
            PreferenceCategory pushNotiCat = (PreferenceCategory) findPreference("cat_push_noti");
            pushNotiCat.setTitle(AppStringsDAO.getAppString(activity, 1202));
            convertPreferenceToUseCustomFont(pushNotiCat, typefaceCatTitle);
            SwitchPreferenceCompat prefPushNoti = (SwitchPreferenceCompat) findPreference("pref_push_notification");
            prefPushNoti.setTitle(AppStringsDAO.getAppString(activity, 1206));
            convertPreferenceToUseCustomFont(prefPushNoti, typeface);
            prefPushNoti.setChecked(EventPreferenceUtil.getBoolean(KEY_PUSH_NOTIFICATION, EventEdgeApplication.EVENT_ID));
            prefPushNoti.setOnPreferenceClickListener(preferenceClickListener);
        }

        /**
         * Shown only when feature 2 is present. The chosen index is stored per event and alarms
         * are checked again after each change.
         */
        private void setMyScheduleReminderSetting() {
            PreferenceCategory myScheduleReminderCat = (PreferenceCategory) findPreference("cat_myShcedule");
            myScheduleReminderCat.setTitle(AppStringsDAO.getAppString(activity, 1203));
            if (!CommonsDAO.hasFeature(2)) {
                screen.removePreference(myScheduleReminderCat);
            } else {
                convertPreferenceToUseCustomFont(myScheduleReminderCat, typefaceCatTitle);
                final ListPreference prefMyScheduleReminderList = (ListPreference) findPreference("pref_MyScheduleReminderList");
                prefMyScheduleReminderList.setTitle(AppStringsDAO.getAppString(activity, 1204));
                prefMyScheduleReminderList.setDialogTitle(AppStringsDAO.getAppString(activity, 1204));
                prefMyScheduleReminderList.setEntries(AppStringsDAO.getAppStrings(activity, 1234, 1235, 1236, 1237));
                // The values "0" to "3" match the four reminder labels by position.
                prefMyScheduleReminderList.setEntryValues(new String[]{"0", "1", "2", "3"});
                // The stored int, 0 when absent, is turned into a string so it matches one of the
                // entry values.
                prefMyScheduleReminderList.setValue(String.valueOf(EventPreferenceUtil.getInt(KEY_MY_SCHEDULE_REMINDER_CHOICE, EventEdgeApplication.EVENT_ID, 0)));
                prefMyScheduleReminderList.setSummary(prefMyScheduleReminderList.getEntry());
                prefMyScheduleReminderList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        prefMyScheduleReminderList.setValue(newValue.toString());
                        preference.setSummary(prefMyScheduleReminderList.getEntry());
                        EventPreferenceUtil.savePreference(KEY_MY_SCHEDULE_REMINDER_CHOICE, newValue.toString(), EventEdgeApplication.EVENT_ID);
                        // Runs after the choice is saved, so the alarm check reads the new
                        // reminder setting.
                        AlarmUtil.checkNow(getActivity());
                        return false;
                    }
                });
            }
        }

        private void setLanguageSetting() {
            boolean isMultiLanguageSupported = SharedPreferenceUtil.getBoolean("multi_lang", false);
            String supportedLanguage = EventDAO.getSupportedLanguage(EventEdgeApplication.EVENT_ID);
            // The language section appears only when multi-language is on and the event has a
            // non-empty supported-language value.
            if (!isMultiLanguageSupported || TextUtils.isEmpty(supportedLanguage)) {
                screen.removePreference(findPreference("cat_language"));
                return;
            }
            PreferenceCategory languageCategory = (PreferenceCategory) findPreference("cat_language");
            languageCategory.setTitle(AppStringsDAO.getAppString(activity, 1040));
            convertPreferenceToUseCustomFont(languageCategory, typefaceCatTitle);
            Preference languagePref = findPreference("pref_language");
            // The title shows the name of the language currently selected for this event.
            languagePref.setTitle(
                    LanguagesDAO.getLanguageName(String.valueOf(LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID))));
            convertPreferenceToUseCustomFont(languagePref, typeface);
            Intent intent = new Intent(activity, LanguageListActivity.class);
            intent.putExtra("extra_from_event_settings", true);
            intent.putExtra("eventID", EventEdgeApplication.EVENT_ID);
            languagePref.setIntent(intent);

            // The click starts the stored intent for a result so onActivityResult sees the choice.
            // Returning true stops the framework from also starting the intent.
            languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivityForResult(preference.getIntent(), REQ_SELECT_LANGUAGE);
                    return true;
                }
            });
        }


        /**
         * Shared by the block and push switches. A two-state preference toggles before calling its
         * click listener, so isChecked() already gives the new state.
         */
        Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String prefName = preference.getKey();
                switch (prefName) {
                    case "pref_block_connections":
                        if (NetworkUtil.isOnline(activity)) {
                            showProgress(AppStringsDAO.getAppString(activity, 1084));
                            // Parameters are the target id, permission code 2 for connections, and
                            // the new state as "true" or "false".
                            new SetPermission().execute(String.valueOf(BLOCK_ALL), String.valueOf(2), String.valueOf(((SwitchPreferenceCompat) preference).isChecked()));
                        } else {
                            CommonUtil.showSnackbarDismiss(activity, activity.view, AppStringsDAO.getAppString(activity, 1021));
                            ((SwitchPreferenceCompat) preference).setChecked(!((SwitchPreferenceCompat) preference).isChecked());
                            return false;
                        }
                        return true;
                    case "pref_block_chat":
                        if (NetworkUtil.isOnline(activity)) {
                            showProgress(AppStringsDAO.getAppString(activity, 1084));
                            // Same flow as connections, but with permission code 3 for chat.
                            new SetPermission().execute(String.valueOf(BLOCK_ALL), String.valueOf(3), String.valueOf(((SwitchPreferenceCompat) preference).isChecked()));
                        } else {
                            CommonUtil.showSnackbarDismiss(activity, activity.view, AppStringsDAO.getAppString(activity, 1021));
                            ((SwitchPreferenceCompat) preference).setChecked(!((SwitchPreferenceCompat) preference).isChecked());
                            return false;
                        }
                        return true;
                    case "pref_push_notification":
                        // Saved as "1" or "0" for this event, and the OneSignal subscription is
                        // set to match.
                        savePreferenceValue(KEY_PUSH_NOTIFICATION, ((SwitchPreferenceCompat) preference).isChecked());
                        OneSignal.setSubscription(((SwitchPreferenceCompat) preference).isChecked());
                        return true;
                    case "pref_location":
                        savePreferenceValue(KEY_ALLOW_LOCATION, ((SwitchPreferenceCompat) preference).isChecked());
                        return true;
                }
                // Any other key is reported as not handled.
                return false;
            }
        };

        /**
         * Flips the switch for code 3 (chat) or 2 (connections) back after a failed request; any
         * other code, such as 4, changes nothing.
         */
        public void setVisibileCheckPreferene(int permission) {
            if (permission == 3) {
                prefBlockChat.setChecked(!prefBlockChat.isChecked());
            }
            if (permission == 2) {
                prefBlockConnections.setChecked(!prefBlockConnections.isChecked());
            }
        }

        /**
         * Reuses one dialog, resets its message and listener, and shows it only while the activity
         * is not finishing.
         */
        private void showProgress(String message) {
            if (progress == null) {
                progress = new ProgressDialog(getActivity());
            }
            progress.setMessage(message);
            progress.setCanceledOnTouchOutside(false);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    progress.cancel();
                }
            });
            if (!getActivity().isFinishing()) {
                progress.show();
            }
        }

        /**
         * Does nothing when no dialog has been created yet.
         */
        private void stopProgress() {
            if (progress != null) {
                progress.dismiss();
            }
        }

        /**
         * Booleans are stored per event as the strings "1" and "0".
         */
        private void savePreferenceValue(String key, boolean value) {
            EventPreferenceUtil.savePreference(key, value ? "1" : "0", EventEdgeApplication.EVENT_ID);
        }

        /**
         * Sends a block permission change off the main thread. The local flag is written only
         * when the server accepts the change.
         */
        private class SetPermission extends AsyncTask<String, Void, JSONObject> {
            /**
             * Set in doInBackground and read in onPostExecute to know which switch to flip back.
             */
            int permission;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected JSONObject doInBackground(String... params) {
                // Parameters are, in order: target id, permission code, and the new state as a
                // boolean string.
                boolean permissionSetting = Boolean.parseBoolean(params[2]);
                permission = Integer.parseInt(params[1]);
                JSONObject jsonObject = null;
                if (permission == 2) {    // Connection Request
                    // The local connection flag is written only when the JSON body's "code" is
                    // 200.
                    jsonObject = AccountsAPI.setPermission(params[0], String.valueOf(params[1]), permissionSetting);
                    if (jsonObject != null && jsonObject.optInt("code") == HttpURLConnection.HTTP_OK)
                        SharedPreferenceUtil.putValue(KEY_MY_SETTING_CONNECTION_BLOCK, permissionSetting);
                } else if (permission == 3) {    //Conversation Request
                    jsonObject = AccountsAPI.setPermission(params[0], String.valueOf(params[1]), permissionSetting);
                    if (jsonObject != null && jsonObject.optInt("code") == HttpURLConnection.HTTP_OK)
                        SharedPreferenceUtil.putValue(KEY_MY_SETTING_CHAT_BLOCK, permissionSetting);
                } else if (permission == 4) {
                    jsonObject = AccountsAPI.setPermission(params[0], String.valueOf(params[1]), permissionSetting);
                }
                // Saving runs on every path, including ones where nothing was written.
                SharedPreferenceUtil.save();
                // The local profile permission row is updated only on code 200 with an id present,
                // storing 1 or 0 for the new state.
                if (jsonObject != null && jsonObject.optInt("code") == HttpURLConnection.HTTP_OK && jsonObject.has("acnt_profile_permission_id")) {
                    ProfileDAO.updateProfilePermision(jsonObject.optString("acnt_profile_permission_id"), EventEdgeApplication.PROFILE_ID, params[0], permission, (permissionSetting) ? 1 : 0);
                }
                return jsonObject;
            }

            @Override
            protected void onPostExecute(final JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                // The dialog is dismissed on every result before any revert or error message.
                stopProgress();
                // On a null result or any non-200 code the switch is reverted; the error is shown
                // when a response is present.
                if (jsonObject == null || jsonObject.optInt("code") != HttpURLConnection.HTTP_OK) {
                    setVisibileCheckPreferene(permission);
                    if (jsonObject != null) {
                        ErrorsDAO.showSnackbarError(getActivity(), getView(), jsonObject);
                    }
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQ_SELECT_LANGUAGE && resultCode == RESULT_OK) {
                // If the result carries no language id, 1 is used.
                int selectedLanguageId = data.getIntExtra("extra_selected_lang", 1);
                String eventID = data.getStringExtra("eventID");
                // The stored id defaults to 0, so a first choice always counts as a change;
                // picking the same language again does nothing.
                int savedLanguageId = EventPreferenceUtil.getInt("language_id", eventID, 0);
                if (savedLanguageId != selectedLanguageId) {
                    // Event tags are deleted and local data cleared for the new language before
                    // the splash screen starts with CLEAR_TOP.
                    OneSignalUtil.deleteAllCurrentEventTags();
                    CommonsDAO.clearDataForLanguageChange(String.valueOf(selectedLanguageId), eventID);
                    Intent intent = new Intent(activity, SplashScreen2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }
}
