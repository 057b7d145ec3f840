/*
 * Runs a two-step email-and-PIN sign-in screen. The user types an email, VerifyEmail sends it to
 * AccountsAPI.signUp, and on success the four PIN boxes appear; VerifyPin then sends the email and
 * the joined PIN to AccountsAPI.verifyPin. The AsyncTask inner classes share the activity's fields
 * (eventId, from, appLoginType, the buttons), reading some on the background thread and changing
 * views in onPostExecute. An app-level (Pre) login stores the token under the "-1" scope and opens
 * the event list. An event login stores it under the event id and hands RESULT_OK, RESULT_LATER or
 * the profile screen's result back to the caller.
 */
package com.ralnevel.android.eventedge.uno_dev;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.ui.NetworkImageView;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.dd.processbutton.iml.ActionProcessButton;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, ISimpleDialogListener {

    /**
     * Request code for the no-network dialogs; onPositiveButtonClicked matches it to open the
     * wireless settings.
     */
    private static final int DIALOG_REQUEST_NO_NETWORK = 10;
    public static final String ARG_APP_LOGIN_TYPE = "arg_app_login_type";
    public static final String ARG_TRANSITION_FROM = "arg_transition_from";
    public static final String ARG_EVENT_ID = "arg_event_id";
    public static final String DATA_PROFILE = "data_profile";
    /**
     * Result code sent back when the user skips login with the later button; the returned Intent
     * carries ARG_EVENT_ID.
     */
    public static final int RESULT_LATER = 10;
    /**
     * Request code for ProfileActivity; onActivityResult only reacts to this code.
     */
    private static final int REQUEST_PROFILE = 110;
    private ActionProcessButton btnEmailVerify, btnEmailConfirm, btnResend;
    /**
     * Dashboard origin changes the enter and exit animations, hides the later button, and is the
     * only case where VerifyPin loads a device key.
     */
    private Constants.TransitionFrom from;
    /**
     * Pre means app-level login (token saved under "-1", then the event list opens); any other
     * value is treated as an event login that returns a result.
     */
    private Constants.AppLoginType appLoginType;
    /**
     * Kept only while a PIN check is running, so onDestroy can cancel it; VerifyPin clears it when
     * it completes.
     */
    private VerifyPin verifyPinTask;
    private EditText editPreRegEmail;
    EditText editpin1, editpin2, editpin3, editpin4;
    LinearLayout linearLayout;
    /**
     * Stays null when the starting Intent had no event id, because getIntent leaves an empty id
     * out.
     */
    private String eventId;

    /**
     * Same as the four-argument form with no event id, so the screen opens without event-specific
     * data.
     */
    public static Intent getIntent(Context context, Constants.AppLoginType appLoginType, Constants.TransitionFrom from) {
        return getIntent(context, appLoginType, from, null);
    }

    public static Intent getIntent(Context context, Constants.AppLoginType appLoginType, Constants.TransitionFrom from, String eventId) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(ARG_APP_LOGIN_TYPE, appLoginType);
        // An empty or null id is left out, and onCreate then leaves eventId null because it checks
        // containsKey.
        if (!TextUtils.isEmpty(eventId)) intent.putExtra(ARG_EVENT_ID, eventId);
        intent.putExtra(ARG_TRANSITION_FROM, from);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Expects an Intent built by getIntent, which always sets both enum extras that are cast
        // below.
        Bundle bundle = getIntent().getExtras();

        from = (Constants.TransitionFrom) bundle.getSerializable(ARG_TRANSITION_FROM);
        if (from == Constants.TransitionFrom.Dashboard) {
            // Set before super.onCreate so the slide-up entry applies when the screen is opened
            // from the dashboard.
            overridePendingTransition(R.anim.slide_in_from_bottom,
                    R.anim.activity_close_translate_up);
        }
        appLoginType = (Constants.AppLoginType) bundle.getSerializable(ARG_APP_LOGIN_TYPE);
        if (bundle.containsKey(ARG_EVENT_ID)) eventId = bundle.getString(ARG_EVENT_ID);

        // Resets and reloads language resources for this event before super.onCreate and
        // setContentView, so any change made to the base context is in place when the layout is
        // inflated.
        LanguagesDAO.resetCurrentLanguageCode();
        LanguagesDAO.updateResources(getBaseContext(), eventId);
        super.onCreate(savedInstanceState);

        if (!EventEdgeApplication.isInDebug) {
            // FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps
            // view; it is left off in debug builds.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.email_verify);

        NetworkImageView logo = (NetworkImageView) findViewById(R.id.applogo);
        editPreRegEmail = (EditText) findViewById(R.id.edtPreRegEmail);
        editPreRegEmail.setHint(AppStringsDAO.getAppString(this, 1043));
        btnEmailVerify = (ActionProcessButton) findViewById(R.id.buttonVerify);
        btnEmailVerify.setMode(ActionProcessButton.Mode.ENDLESS);
        btnEmailVerify.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
        btnEmailVerify.setText(AppStringsDAO.getAppString(this, 1064));
        btnEmailVerify.setLoadingText(AppStringsDAO.getAppString(this, 1084));
        btnEmailVerify.setCompleteText(AppStringsDAO.getAppString(this, 1152));
        btnEmailConfirm = (ActionProcessButton) findViewById(R.id.buttonConfirm);
        btnEmailConfirm.setMode(ActionProcessButton.Mode.ENDLESS);
        btnEmailConfirm.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
        btnEmailConfirm.setText(AppStringsDAO.getAppString(this, 1023));
        btnEmailConfirm.setLoadingText(AppStringsDAO.getAppString(this, 1084));
        btnEmailConfirm.setCompleteText(AppStringsDAO.getAppString(this, 1152));

        ActionProcessButton btnLater = (ActionProcessButton) findViewById(R.id.btnLater);
        btnLater.setText(AppStringsDAO.getAppString(this, 1058));
        btnLater.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));

        btnResend = (ActionProcessButton) findViewById(R.id.btnSendAgain);
        // Stays hidden until VerifyEmail succeeds and the server response does not ask for it to
        // be hidden.
        btnResend.setVisibility(View.GONE);
        btnResend.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
        btnResend.setText(AppStringsDAO.getAppString(this, 1061));
        btnResend.setLoadingText(AppStringsDAO.getAppString(this, 1084));
        btnResend.setCompleteText(AppStringsDAO.getAppString(this, 1152));

        // The later button is shown only for an event login not opened from the dashboard, and
        // only when that event's login type is LoginOptional; in every other case it is hidden and
        // gets no click listener.
        if (appLoginType != Constants.AppLoginType.Pre && from != Constants.TransitionFrom.Dashboard) {
            if (EventDAO.getEventLoginType(eventId) == Constants.EventLoginType.LoginOptional) {
                btnLater.setVisibility(View.VISIBLE);
                btnLater.setOnClickListener(this);
            } else {
                btnLater.setVisibility(View.GONE);
            }
        } else {
            btnLater.setVisibility(View.GONE);
        }

        TextView textInst1, textInst2;
        textInst1 = (TextView) findViewById(R.id.textInst1);
        textInst2 = (TextView) findViewById(R.id.textInst2);

        String strLoginText = null;
        String strPinText = null;

        logo.setDefaultImageResId(R.drawable.applogo);

        // Post login takes its logo, colours and instruction texts from the event's own data;
        // otherwise they come from app-level preferences and the stored server config.
        if (appLoginType == Constants.AppLoginType.Post) {
            String logoUrl = EventDAO.getEventLogo(eventId);
            if (!TextUtils.isEmpty(logoUrl)) {
                logo.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.events_image_path) + logoUrl, EventEdgeApplication.mImageLoader);
            } else {
                logo.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }
            // A bad or missing event_color only skips the logo background here, because the
            // exception is caught and printed.
            try {
                String color = EventPreferenceUtil.getString("event_color", eventId);
                int c = GraphicsUtil.parseColor(color);
                logo.setBackgroundColor(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String color = EventPreferenceUtil.getString("event_color", eventId);
            // Status bar colour is parsed again from the same event_color preference, outside the
            // try block.
            GraphicsUtil.setStatusBarColor(this, GraphicsUtil.parseColor(color));
            strLoginText = EventDAO.getEventLoginText(eventId);
            // Falls back to app string 1423 when the event has no login text of its own.
            textInst1.setText(TextUtils.isEmpty(strLoginText) ? AppStringsDAO.getAppString(this, 1423) : strLoginText);

            strPinText = EventDAO.getEventLoginPinText(eventId);
            textInst2.setText(strPinText);
        } else {
            // The "-1" argument sits where the event id goes in other calls, so this reads the
            // app-level value.
            String eventLogoUrl = EventPreferenceUtil.getPreference("app_logo", "-1");
            if (!TextUtils.isEmpty(eventLogoUrl)) {
                logo.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.events_image_path) + eventLogoUrl, EventEdgeApplication.mImageLoader);
            } else {
                logo.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }
            logo.setBackgroundColor(ThemeUtil.appColor);
            GraphicsUtil.setStatusBarColor(this, ThemeUtil.appColor);

            strLoginText = EventPreferenceUtil.getPreference("login_text", "-1");
            // If the app-level preference is empty, the "ee" section of the stored server config
            // is tried next, and that returns "" when absent.
            if (TextUtils.isEmpty(strLoginText)) {
                strLoginText = getPreferenceFromEEObject("login_text");
            }
            textInst1.setText(TextUtils.isEmpty(strLoginText) ? AppStringsDAO.getAppString(this, 1423) : strLoginText);

            strPinText = EventPreferenceUtil.getPreference("pin_text", "-1");
            if (TextUtils.isEmpty(strPinText)) {
                strPinText = getPreferenceFromEEObject("pin_text");
            }
            textInst2.setText(strPinText);
        }

        btnResend.setOnClickListener(this);

        // Container for the PIN boxes and confirm button, shown by VerifyEmail after the email is
        // accepted.
        linearLayout = (LinearLayout) findViewById(R.id.lytConfirm);

        editpin1 = (EditText) findViewById(R.id.edtpin1);
        editpin2 = (EditText) findViewById(R.id.edtpin2);
        editpin3 = (EditText) findViewById(R.id.edtpin3);
        editpin4 = (EditText) findViewById(R.id.edtpin4);

        // Each of the first three PIN boxes moves focus to the next one as soon as a character is
        // typed, so the PIN can be entered without tapping each box.
        editpin1.addTextChangedListener(new PinInputWatcher(editpin2));
        editpin2.addTextChangedListener(new PinInputWatcher(editpin3));
        editpin3.addTextChangedListener(new PinInputWatcher(editpin4));
        editpin4.addTextChangedListener(new TextWatcher() {

            // In the last box, typing a character closes the soft keyboard instead of moving
            // focus; deleting (count 0) does nothing, and any exception here is ignored.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (count >= 1) {
                        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editpin4.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        btnEmailVerify.setOnClickListener(this);
        btnEmailConfirm.setOnClickListener(this);
        editPreRegEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the keyboard's Go action is consumed: it closes the keyboard and runs the
                // same path as tapping the verify button. Other actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editPreRegEmail.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    btnEmailVerify.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Reads a value from the "ee" object of the stored server config data.
     *
     * @param key key inside the "ee" object
     * @return the value, or an empty string if it is not there
     */
    private String getPreferenceFromEEObject(String key) {
        try {
            // With nothing stored the data is "", which new JSONObject rejects with a
            // JSONException; that is caught and the method returns "".
            String data = SharedPreferenceUtil.getString("server-config-data", "");
            JSONObject configObject = new JSONObject(data);
            JSONObject eventEdgeObject = configObject.optJSONObject("ee");
            // A missing "ee" object or a missing key falls through to the empty-string return.
            if (eventEdgeObject != null && eventEdgeObject.has(key)) return eventEdgeObject.optString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonVerify:
                // The trimmed email is checked in two steps: empty shows app string 1043 as the
                // field error, a non-empty but invalid address shows 1063, and only a valid
                // address starts VerifyEmail.
                String email = editPreRegEmail.getText().toString().trim();
                if (!TextUtils.isEmpty(email)) {
                    if (CommonUtil.isEmailValid(email)) {
                        new VerifyEmail(this).execute(email);
                    } else {
                        editPreRegEmail.setError(AppStringsDAO.getAppString(this, 1063));
                        editPreRegEmail.requestFocus();
                    }
                } else {
                    editPreRegEmail.setError(AppStringsDAO.getAppString(this, 1043));
                    editPreRegEmail.requestFocus();
                }

                break;

            case R.id.btnLater:
                // Skips login: the caller gets RESULT_LATER with this screen's event id, which may
                // be null.
                Intent intent = new Intent();
                intent.putExtra(ARG_EVENT_ID, eventId);
                setResult(RESULT_LATER, intent);
                finish();
                break;
            case R.id.buttonConfirm:
                // All four PIN boxes must be non-empty, otherwise an alert is shown and no request
                // is sent.
                if (TextUtils.isEmpty(editpin1.getText()) ||
                        TextUtils.isEmpty(editpin2.getText()) ||
                        TextUtils.isEmpty(editpin3.getText()) ||
                        TextUtils.isEmpty(editpin4.getText())) {
                    showAlert(AppStringsDAO.getAppString(this, 1083));
                } else {
                    // Joins the boxes in order; for example "1", "2", "3", "4" become "1234", sent
                    // with the trimmed email.
                    String pin = editpin1.getText().toString() + editpin2.getText().toString() + editpin3.getText().toString() + editpin4.getText().toString();
                    verifyPinTask = new VerifyPin(this);
                    verifyPinTask.execute(editPreRegEmail.getText().toString().trim(), pin);
                }
                break;
            case R.id.btnSendAgain:
                // Resends to whatever is in the email field, which VerifyEmail disables on success
                // so it keeps the verified address.
                new ResendEmail(this).execute(editPreRegEmail.getText().toString().trim());
                break;
        }
    }

    /**
     * Checks the email and PIN with the server. The response JSON is kept so onPostExecute can
     * read the token, profile and message, and the "code" field picks the outcome.
     */
    private class VerifyPin extends AsyncTask<String, Void, Integer> {
        private Context context;
        private JSONObject resultJson;
        /**
         * Only set for dashboard logins; when it stays null or empty, an event login finishes
         * right after success with no profile handling.
         */
        private String deviceKey;

        VerifyPin(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnEmailConfirm.setEnabled(false);
            // Progress 50 in ENDLESS mode shows the loading state; 100 marks success and 0 resets
            // it.
            btnEmailConfirm.setProgress(50);
            if (from == Constants.TransitionFrom.Dashboard) {
                deviceKey = EventPreferenceUtil.getPreference("device_key", eventId);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            resultJson = AccountsAPI.verifyPin(params[0], params[1], eventId, deviceKey);
            // optInt gives 0 when "code" is missing, so such a response falls into the generic
            // error branch below.
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            // onDestroy cancels this task; this check skips all view updates once it has been
            // cancelled.
            if (isCancelled()) return;

            btnEmailConfirm.setEnabled(true);
            // Code -1 is treated as no network: a dialog with DIALOG_REQUEST_NO_NETWORK is shown,
            // and its positive button opens the wireless settings.
            if (errorCode == -1) {
                btnEmailConfirm.setProgress(0);
                try {
                    SimpleDialogFragment.createBuilder(this.context, getSupportFragmentManager())
                            .setTitle(R.string.application_name)
                            .setMessage(AppStringsDAO.getAppString(this.context, 1021))
                            .setPositiveButtonText(AppStringsDAO.getAppString(this.context, 1138))
                            .setNegativeButtonText(AppStringsDAO.getAppString(this.context, 1380))
                            .setRequestCode(DIALOG_REQUEST_NO_NETWORK).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (errorCode == HttpURLConnection.HTTP_OK) {
                btnEmailConfirm.setProgress(100);
                // Favourites and survey data are cleared only when an event id is present; an
                // app-level login with no event skips this.
                if (!TextUtils.isEmpty(eventId)) {
                    CommonsDAO.clearEventFavorites(eventId);
                    CommonsDAO.clearSurveyData(eventId); //Remove any previously stored survey data for this event.
                }
                // App-level login goes on to the event list; event login returns the result to the caller.
                if (appLoginType == Constants.AppLoginType.Pre) {
                    // The event list is started before the login preferences are saved. All three
                    // are stored under the app-level "-1" scope before this activity finishes.
                    Intent intent = new Intent(LoginActivity.this, EventListActivity.class);
                    intent.putExtra("from_dashboard", false);
                    startActivity(intent);
                    EventPreferenceUtil.savePreference("logged_in", "1", "-1");
                    EventPreferenceUtil.savePreference("user_email", editPreRegEmail.getText().toString().trim(),
                            "-1");
                    EventPreferenceUtil.savePreference("access_token", resultJson.optString("access_token"),
                            "-1");
                    finish();
                } else {
                    // Uses the activity's event id, so email and token are stored for that event
                    // only.
                    String eventId = LoginActivity.this.eventId;
                    EventPreferenceUtil.savePreference("user_email", editPreRegEmail.getText().toString().trim(), eventId);
                    EventPreferenceUtil.savePreference("access_token", resultJson.optString("access_token"),
                            eventId);
                    Intent intent = new Intent();
                    intent.putExtra(ARG_EVENT_ID, eventId);
                    // setResult keeps this same Intent, so the DATA_PROFILE extra added below
                    // still reaches the caller when the activity finishes.
                    setResult(Activity.RESULT_OK, intent);
                    if (!TextUtils.isEmpty(deviceKey)) {
                        JSONObject profileJson = resultJson.optJSONObject("profile");
                        if (profileJson != null) {
                            intent.putExtra(DATA_PROFILE, profileJson.toString());
                        }
                        // When parseProfileInfo returns false it has already started
                        // ProfileActivity, so this screen stays open. onActivityResult later
                        // replaces RESULT_OK with the profile screen's result code and no data.
                        boolean isProfileNotRequired = parseProfileInfo(profileJson);
                        if (isProfileNotRequired) finish();
                    } else {
                        finish();
                    }
                }

                // Set user id for analytics
                AnalyticsUtil.setUserId(editPreRegEmail.getText().toString().trim());
            } else {
                btnEmailConfirm.setProgress(0);
                // Any other code, including 0 for a missing code, resets the button and shows the
                // server's message through ErrorsDAO.
                ErrorsDAO.showResponseError(this.context, errorCode, R.string.application_name, resultJson.optString("message"));
            }

            // Cleared on every completed run so onDestroy does not cancel a finished task.
            verifyPinTask = null;
        }
    }

    /**
     * Shows a simple cancelable dialog whose single button only closes it.
     */
    private void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.application_name))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(AppStringsDAO.getAppString(this, 1001), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Sends the email through AccountsAPI.signUp with a false flag, unlike ResendEmail's true. On
     * success it switches the screen to the PIN step.
     */
    private class VerifyEmail extends AsyncTask<String, Void, Integer> {
        private Context context;
        private JSONObject resultJson;

        VerifyEmail(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnEmailVerify.setEnabled(false);
            btnEmailVerify.setProgress(50);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // eventId may be null here when the screen was opened without an event.
            resultJson = AccountsAPI.signUp(params[0], eventId, false);
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);

            btnEmailVerify.setEnabled(true);
            if (errorCode == -1) {
                btnEmailVerify.setProgress(0);
                try {
                    SimpleDialogFragment.createBuilder(this.context, getSupportFragmentManager())
                            .setTitle(AppStringsDAO.getAppString(this.context, 1064))
                            .setMessage(AppStringsDAO.getAppString(this.context, 1021))
                            .setPositiveButtonText(AppStringsDAO.getAppString(this.context, 1138))
                            .setNegativeButtonText(AppStringsDAO.getAppString(this.context, 1380))
                            .setRequestCode(DIALOG_REQUEST_NO_NETWORK).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (errorCode == HttpURLConnection.HTTP_OK) {
                // Locks the email field so the later PIN check and resend use the address just
                // verified, then swaps the verify button for the PIN layout and animates in the
                // PIN instructions.
                editPreRegEmail.setEnabled(false);
                btnEmailVerify.setProgress(100);
                btnEmailVerify.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                LoginActivity.this.findViewById(R.id.textInst1).setVisibility(View.GONE);
                LoginActivity.this.findViewById(R.id.textInst2)
                        .startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.slide_in_from_top));
                try {
                    // The resend button is hidden only when hide_resend_email_btn equals 1; when
                    // the key is absent it is shown. If getInt throws, the exception is caught and
                    // the button keeps its current (hidden) state.
                    boolean hideResend = resultJson.has("hide_resend_email_btn") &&
                            resultJson.getInt("hide_resend_email_btn") == 1;
                    if (hideResend) {
                        btnResend.setVisibility(View.GONE);
                    } else {
                        btnResend.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                btnEmailVerify.setProgress(0);
                // On error the button is set back to its idle look with white text and can be
                // tapped again.
                btnEmailVerify.setTextColor(Color.WHITE);
                btnEmailVerify.setEnabled(true);
                ErrorsDAO.showResponseError(this.context, errorCode, AppStringsDAO.getAppString(this.context, 1064), resultJson.optString("message"));
            }
        }
    }

    /**
     * Requests the verification email again through AccountsAPI.signUp with the flag set to true,
     * reporting the result with a toast or an error dialog.
     */
    private class ResendEmail extends AsyncTask<String, Void, Integer> {

        private Context context;
        private JSONObject resultJson;

        ResendEmail(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnResend.setEnabled(false);
            btnResend.setProgress(50);
        }

        @Override
        protected Integer doInBackground(String... params) {
            resultJson = AccountsAPI.signUp(params[0], eventId, true);
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            btnResend.setEnabled(true);
            // Unlike the other tasks, progress returns to 0 on every outcome, success included,
            // because the button stays in use for further resends.
            btnResend.setProgress(0);
            if (errorCode == -1) {
                try {
                    SimpleDialogFragment.createBuilder(this.context, getSupportFragmentManager())
                            .setTitle(AppStringsDAO.getAppString(context, 1061))
                            .setMessage(AppStringsDAO.getAppString(this.context, 1021))
                            .setPositiveButtonText(AppStringsDAO.getAppString(this.context, 1138))
                            .setNegativeButtonText(AppStringsDAO.getAppString(this.context, 1380))
                            .setRequestCode(DIALOG_REQUEST_NO_NETWORK).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (errorCode == HttpURLConnection.HTTP_OK) {
                Toast.makeText(this.context, AppStringsDAO.getAppString(this.context, 1088),
                        Toast.LENGTH_SHORT).show();

            } else {
                ErrorsDAO.showResponseError(this.context, errorCode, AppStringsDAO.getAppString(this.context, 1061),
                        resultJson.optString("message"));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the matching slide-down exit animation for screens opened from the dashboard.
        if (from == Constants.TransitionFrom.Dashboard) {
            overridePendingTransition(R.anim.activity_open_translate_bottom, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    public void onPositiveButtonClicked(int i) {
        // Only the no-network dialogs act on the positive button; FLAG_ACTIVITY_NEW_TASK starts
        // the settings screen in its own task.
        if (i == DIALOG_REQUEST_NO_NETWORK) {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onNeutralButtonClicked(int i) {

    }

    @Override
    public void onNegativeButtonClicked(int i) {

    }

    /**
     * Moves focus to a fixed next PIN box whenever text is added to the watched box.
     */
    public class PinInputWatcher implements TextWatcher {

        private EditText nextFocus;

        /**
         * Chains to the private constructor, then sets the box that gets focus. This is the only
         * constructor that sets nextFocus, and onTextChanged needs it set.
         */
        PinInputWatcher(EditText nextFocus) {
            this();
            this.nextFocus = nextFocus;
        }

        private PinInputWatcher() {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters just inserted, so a deletion (count 0) leaves
            // focus where it is.
            if (count >= 1) {
                nextFocus.requestFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {


        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background call, and VerifyPin then skips its UI updates.
        // The email and resend tasks are not tracked and are not cancelled here.
        if (verifyPinTask != null) {
            verifyPinTask.cancel(true);
        }
    }

    /**
     * Process and save the profile info. Return true, if profile info is saved and
     * it is allowed event, false otherwise.
     *
     * @param profileObj profile object from the response, may be null
     */
    protected boolean parseProfileInfo(JSONObject profileObj) {
        // profile_status picks the path. It defaults to 0 when profileObj is null, so the branches
        // for 1 and for other values only run with a non-null object.
        boolean allowEvent = false;
        int profileStatus = 0;

        if (profileObj != null) {
            profileStatus = profileObj.optInt("profile_status");
        }

        // Save profile status.
        EventPreferenceUtil.savePreference("profile_status",
                String.valueOf(profileStatus), eventId);

        // Status 1 stores the profile id and basic data, then opens ProfileActivity on that
        // profile. The method returns false, so the caller keeps this screen open.
        if (profileStatus == 1) {
            String profileId = profileObj.optString("profile_id");

            // Insert info to DB.
            ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
            new ProfileSync(eventId, null).insertBasic(profileObj);


            // Move to profile activity.
            moveToProfile(profileId);

        } else if (profileStatus == 0) {
            // Navigate to profile screen.
            moveToProfile(null);
        } else {
            // Insert info to DB and allow to proceed with event.
            new ProfileSync(eventId, null).insertBasic(profileObj);
            String profileId = profileObj.optString("profile_id");
            ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
            EventPreferenceUtil.savePreference("logged_in", "1", eventId);

            // Keep the logged-in profile in memory.
            EventEdgeApplication.PROFILE_ID = profileId;
            // Feature 4 is looked up for this profile and event, and the row id it gives is kept
            // in memory.
            EventEdgeApplication.SPEAKER_ID_LOGGEDIN = CommonsDAO.getRowIdOfFeatureFromProfileId
                    (EventEdgeApplication.PROFILE_ID, 4, eventId);

            allowEvent = true;
        }
        return allowEvent;
    }

    /**
     * Move to profile activity.
     *
     * @param profileId Optional profile id
     */
    private void moveToProfile(String profileId) {
        // The profile screen is opened as if from the dashboard and flagged as coming from login,
        // so it returns a result for REQUEST_PROFILE.
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("arg_transition_from", Constants.TransitionFrom.Dashboard);

        // The id extra is added only when non-empty, so moveToProfile(null) opens the screen with
        // no profile id.
        if (!TextUtils.isEmpty(profileId)) {
            intent.putExtra("arg_profile_id", profileId);
        }
        intent.putExtra("arg_from_login", true);
        startActivityForResult(intent, REQUEST_PROFILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the profile screen returns, including a cancel, is passed on to this screen's
        // caller, and login closes. The result carries no data Intent.
        if (requestCode == REQUEST_PROFILE) {
            setResult(resultCode);
            finish();
        }
    }
}
