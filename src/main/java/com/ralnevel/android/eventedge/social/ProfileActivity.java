package com.ralnevel.android.eventedge.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.PatternsCompat;
import androidx.core.view.ViewCompat;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeleteFileTask;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomEditText;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.MultiSelectSpinner;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles view and edit profile functionality
 */
public class ProfileActivity extends BaseActivity implements SyncProfileListener, ChoosePhotoFragment.OnPhotoChooseListener {

    /**
     * Intent extra keys. onCreate reads the profile id and the from-login flag; a null or empty
     * profile id leaves isInEdit false, so the screen creates a new profile instead of editing
     * one. ARG_EVENT_ID is the key under which moveToDashboard returns the event id to the caller.
     */
    public static final String ARG_A_PROFILE_ID = "arg_profile_id";
    public static final String ARG_FROM_LOGIN = "arg_from_login";
    public static final String ARG_EVENT_ID = "arg_event_id";
    /**
     * Request code for ImageCropActivity; onActivityResult only handles results that carry this
     * code together with RESULT_OK.
     */
    private static final int REQUEST_CROP = 100;
    /**
     * View.setTag(int, Object) accepts only keys that are resource ids, so these tag keys reuse
     * existing ids. TAG_FIELD_ID holds the int field id used as a key into fieldSettings, and
     * TAG_FIELD_DATA_ID holds the stored data or contact id (a String) whose presence adds "id" to
     * the payload.
     */
    private static final int TAG_FIELD_ID = R.id.editText;
    private static final int TAG_FIELD_DATA_ID = R.id.linearLayoutPrivate;
    /**
     * On admin rows this key holds the Integer reference id that isValid and getAdminFieldsData
     * look for (10); on social edit texts addSocialItem stores the SocialTextWatcher under the
     * same key.
     */
    private static final int TAG_FIELD_REF_ID = R.id.ch_public;
    /**
     * Set by addAdminSwitchItem on the switch to record whether the field is required.
     */
    private static final int TAG_IS_REQ = androidx.preference.R.id.edit_query;
    /**
     * Prefixes that SocialTextWatcher keeps at the start of each social edit text.
     * getSocialValueWithoutPrefix strips them again before the length checks and before deciding
     * whether a row is empty.
     */
    private static final String GOOGLE_PLUS_IN_DEFAULT_TEXT = "plus.google.com/+";
    private static final String LINKED_IN_DEFAULT_TEXT = "linkedin.com/";
    private static final String FACEBOOK_DEFAULT_TEXT = "facebook.com/";
    private static final String TWITTER_DEFAULT_TEXT = "@";
    /**
     * Positions in the contact-type spinner built from typeChoice; getContactTypeCode maps
     * position 0 to "W", 1 to "H" and any other position to "O".
     */
    private static final int TYPE_WORK = 0;
    private static final int TYPE_HOME = 1;
    /**
     * Field settings keyed by field id. GetProfileTask, init and isValid reload it from
     * ProfileDAO, and getFiledSettingByType scans it linearly when a lookup is by reference id
     * rather than by field id.
     */
    private SparseArray<FieldSettingVO> fieldSettings;
    /**
     * Set to 26 in init and replaced by ProfileDAO.getAttendeeFeatureId when a profile id exists;
     * the email, phone, address, admin and social sections are built and validated only while it
     * equals 26.
     */
    private int featureId;
    /**
     * Set by addEmailItem when it adds a primary row; showPrimaryEmail and updateProfile check it
     * so that only one locked primary email row is added.
     */
    private boolean isPrimaryEmailAdded;

    /**
     * Called after each successful save in both save tasks; its body is empty.
     */
    private void consumePoint() {
        // Do nothing
    }

    /**
     * Saves changes to an existing profile. onPreExecute runs on the main thread and locks the
     * save controls, doInBackground uploads a newly picked picture, builds the payload and stores
     * the server reply locally, and onPostExecute restores the controls and acts on the reply
     * code.
     */
    private class UpdateProfileTask extends AsyncTask<Object, Void, Integer> {

        private ProgressDialog dialog;
        private JSONObject result;
        private String currentImageName;

        /**
         * Lets callers start the task without arguments; the encoded picture, or null when no
         * picture is set, becomes the task parameter.
         */
        private void execute() {
            String profilePic = null;
            if (isPicSet) {
                profilePic = getProfilePic(profileImage);
            }
            execute(profilePic);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // In edit mode the action-bar save button is hidden and the top progress bar shown;
            // otherwise the Done button text is changed and the button disabled so a second tap
            // cannot start another save while this one runs.
            if (isInEdit) {
                setRightActionBtn1Visible(false);
                showProgressBar();
            } else {
                btnDone.setText(AppStringsDAO.getAppString(ProfileActivity.this, 1364));
                btnDone.setEnabled(false);
            }


            // Showing the dialog sits inside try so that a failure to show it does not stop the
            // save; dialog may then stay null, which onPostExecute checks before dismissing.
            try {
                dialog = ProgressDialog.show(ProfileActivity.this, "",
                        AppStringsDAO.getAppString(ProfileActivity.this, 1084), true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The stored picture name was put in this tag by updateProfile. It is read here, on
            // the main thread, so the background step can resend it when no new picture is
            // uploaded.
            currentImageName = (String) imgProfile.getTag(R.id.imgProfile);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            String imgName = "";
            try {
                // A new picture is uploaded only when one was cropped in this session; the
                // returned name is also written to the local profile. An empty name leaves imgName
                // as "" and getProfileData then omits "pic". A JSONRPCException is printed and the
                // save still goes on, without a new picture name.
                if (isInEdit && isPicSet && profileImage != null) {
                    String strImage = getProfilePic(profileImage);
                    if (strImage != null) {
                        imgName = AccountsAPI.imageUpload(ProfileActivity.this, strImage, profileId, deviceKey);
                        if (!TextUtils.isEmpty(imgName)) {
                            ProfileDAO.updateMyProfilePicture(imgName);
                        }
                    }
                } else {
                    // Without a new picture the existing name is kept, so the payload carries the
                    // same "pic" value as before.
                    if (!TextUtils.isEmpty(currentImageName)) {
                        imgName = currentImageName;
                    }
                }
            } catch (JSONRPCException e) {
                e.printStackTrace();
            }

            // getProfileData reads every row of the form and returns the request object, to which
            // the profile id is added next.
            JSONObject profile = getProfileData(imgName);

            try {
                // Only the update payload carries a top-level profile_id; CreateProfileTask sends
                // none and reads the new id from the reply instead.
                profile.put("profile_id", profileId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The reply is stored through ProfileSync before its code is checked, whatever that
            // code is. optInt returns 0 when "code" is missing, which onPostExecute treats as an
            // error.
            result = AccountsAPI.manageProfile(profile);
            ProfileSync sync = new ProfileSync(EventEdgeApplication.EVENT_ID, profileId);
            sync.saveProfile(result, false);
            return result.optInt("code");
        }

        /**
         * Reply codes: -1 while coming from login shows an alert, 200 counts as success, and any
         * other code (including -1 outside the login flow) goes to ErrorsDAO.showResponseError
         * with the full reply.
         */
        @Override
        protected void onPostExecute(final Integer iCode) {
            super.onPostExecute(iCode);
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isInEdit) {
                setRightActionBtn1Visible(true);
                stopProgressBar();
                btnDone.setEnabled(true);
            } else {
                btnDone.setText(AppStringsDAO.getAppString(ProfileActivity.this, 1073));
                btnDone.setEnabled(true);
            }
            // RESULT_OK is set before the code is checked, so the caller receives it whichever
            // branch runs next.
            setResult(RESULT_OK);
            if (isFromLogin && iCode == -1) {
                CommonUtil.showOKAlert(ProfileActivity.this, AppStringsDAO.getAppString(ProfileActivity.this, 1021));
            } else if (iCode == 200) {
                consumePoint();
                if (!isFromLogin) {
                    showMessage(ProfileActivity.this,
                            AppStringsDAO.getAppString(ProfileActivity.this, 1174));
                    finish();
                } else {

                    moveToDashboard(profileId);
                }

            } else {
                ErrorsDAO.showResponseError(ProfileActivity.this, result, getModuleName());
            }
        }
    }

    /**
     * Creates a new profile. Unlike UpdateProfileTask it uploads the picture without a profile id
     * and takes the new id from the reply, keeping it in newProfileId for onPostExecute.
     */
    private class CreateProfileTask extends AsyncTask<Object, Void, JSONObject> {

        private ProgressDialog dialog;
        private String newProfileId;
        private String currentImageName;

        /**
         * Passes "" rather than null when no picture is set, because doInBackground calls
         * toString() on params[0]. The current picture tag is read here on the main thread.
         */
        private void execute() {
            String profilePic = "";
            if (isPicSet) {
                profilePic = getProfilePic(profileImage);
            }
            currentImageName = (String) imgProfile.getTag(R.id.imgProfile);
            execute(profilePic);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            btnDone.setText(AppStringsDAO.getAppString(ProfileActivity.this, 1364));
            btnDone.setEnabled(false);


            try {
                dialog = ProgressDialog.show(ProfileActivity.this, "",
                        AppStringsDAO.getAppString(ProfileActivity.this, 1084), true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected JSONObject doInBackground(Object... params) {
            String imgName = null;
            // A non-empty parameter means a cropped picture, which is uploaded with a null profile
            // id since no profile exists yet; on failure imgName stays null and getProfileData
            // omits "pic".
            if (!TextUtils.isEmpty(params[0].toString())) {
                try {
                    imgName = AccountsAPI.imageUpload(ProfileActivity.this, params[0].toString(), null, deviceKey);
                } catch (JSONRPCException e) {
                    e.printStackTrace();
                }
            } else {
                if (!TextUtils.isEmpty(currentImageName)) {
                    imgName = currentImageName;
                }
            }

            // Same payload as an update, minus profile_id, so the server reply decides the new id.
            JSONObject profile = getProfileData(imgName);

            JSONObject result = AccountsAPI.manageProfile(profile);
            // Only a 200 reply that contains a "profile" object sets newProfileId and stores the
            // profile locally under it; otherwise newProfileId stays null.
            if (result.optInt("code") == 200) {
                JSONObject object1 = result.optJSONObject("profile");
                if (object1 != null) {
                    newProfileId = object1.optString("profile_id");
                    new ProfileSync(EventEdgeApplication.EVENT_ID, newProfileId)
                            .saveProfile(result, false);
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            btnDone.setText(AppStringsDAO.getAppString(ProfileActivity.this, 1073));
            btnDone.setEnabled(true);

            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Same code handling as UpdateProfileTask, except that success moves on through
            // moveToDashboard whether or not the screen was opened from login.
            int code = result.optInt("code");

            if (isFromLogin && code == -1) {
                CommonUtil.showOKAlert(ProfileActivity.this,
                        AppStringsDAO.getAppString(ProfileActivity.this, 1021));
            } else if (code == 200) {
                consumePoint();
                moveToDashboard(newProfileId);

            } else {
                ErrorsDAO.showResponseError(ProfileActivity.this, result, getModuleName());
            }
        }
    }

    // region Variables

    private Bitmap profileImage;

    /**
     * Fixed text fields. Each stays null when init does not build its row (no setting, or a
     * show-on-device value of "H"), so every reader checks for null first.
     */
    private EditText etSalut;
    private EditText etFnm;
    private EditText etLnm;
    private EditText etNickName;
    private EditText etCompany;
    private EditText etJob;
    /**
     * imgProfile shows the stored picture loaded by URL and keeps the stored picture name as a
     * tag; after a crop it is hidden and imgProfileLocal shows the new bitmap in its place.
     */
    private RoundedImageView imgProfile;
    private RoundedImageView imgProfileLocal;
    /**
     * Read from preferences in onCreate and sent with every create or update payload.
     */
    private String accessToken;
    private String deviceKey;
    private String profileId;
    private ActionProcessButton btnDone;
    /**
     * Becomes true once a stored picture is shown or a crop succeeds; it decides whether a picture
     * is encoded for upload and whether the required-photo check in isValid passes.
     */
    private boolean isPicSet = false;
    /**
     * Containers of the repeatable sections, set by addEmailLayout, addPhoneLayout,
     * addSocialLayout and addAddressLayout. Each stays null when its section is not built, and the
     * matching add*Item method then returns early.
     */
    private LinearLayout emailLayout;
    private LinearLayout phoneLayout;
    private LinearLayout socialLayout;
    private LinearLayout addressLayout;
    /**
     * Row counts per section. add*Item increments them, the remove listeners decrement them, and
     * showMiniumFields compares them with each setting's getMinAdd to decide how many empty rows
     * to add.
     */
    private int addedEmail;
    private int addedPhone;
    private int addedAddress;
    private int addedSocialFB;
    private int addedSocialTwiter;
    private int addedSocialLI;
    private int addedSocialGoogle;
    /**
     * Hidden and checked by init; updateProfile unchecks it only when the stored profile says "N",
     * and getProfileData sends it as "search".
     */
    private SwitchCompat chSearchable;
    /**
     * Initial state of the public switch on rows that have no stored value.
     */
    private boolean defaultPublic;
    /**
     * Three labels for the contact-type spinner on email, phone and address rows; the selected
     * position, not the label, is what getContactTypeCode sends.
     */
    private String[] typeChoice;
    /**
     * Built once by getSocialListArray and cached; positions in it are the spinner positions on
     * social rows.
     */
    private String[] socialArraylist;
    private boolean isInEdit = false;
    private String primaryEmail;
    /**
     * When true every public switch is hidden, both on contact rows and on admin rows.
     */
    private boolean preConnected;
    /**
     * Contact ids of stored rows the user removed. getProfileData sends them as contacts.deleted,
     * but only when the contacts data array is not empty.
     */
    private JSONArray deletedContactsArray = new JSONArray();
    private boolean isFromLogin = false;
    private LayoutInflater inflater;
    private View view;
    /**
     * Text of every public switch; the string chosen depends on whether the contact_swap social
     * feature is available.
     */
    private String lblPrivate;
    private Uri mCropImageUri;

    /**
     * Finds the fragment by the tag used when onCreate added it; returns null until that
     * transaction has run.
     */
    private ChoosePhotoFragment getChoosePhotoFragment() {
        return (ChoosePhotoFragment) getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
    }

    // endregion

    // region Life Cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen shell, reads intent and settings, and starts GetProfileTask; the form
        // rows themselves are added only once that task finishes.
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.profile_add_edit_main, getMiddleContent());
        imgProfile = (RoundedImageView) view.findViewById(R.id.imgProfile);
        imgProfileLocal = (RoundedImageView) findViewById(R.id.imgProfileLocal);
        imgProfileLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePicture();
            }
        });
        imgProfile.setDefaultImageResId(R.drawable.default_people);
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePicture();

            }
        });

        // The fragment is added with the upload size limits from Constants.UploadImage.
        // FragmentTransaction.commit runs later, which is why choosePicture checks the lookup
        // result for null.
        ChoosePhotoFragment choosePhotoFragment = ChoosePhotoFragment.getInstance(
                Constants.UploadImage.mDstWidth,
                Constants.UploadImage.mDstHeight,
                Constants.UploadImage.mThumbImageDimension,
                Constants.UploadImage.mThumbImageDimension);
        choosePhotoFragment.setImagePathWithoutProcess(true);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.choosePhotoFragment,
                        choosePhotoFragment,
                        "ChoosePhotoFragment")
                .commit();

        // An empty or missing id makes isInEdit false on the line that sets it, so this screen
        // creates a profile instead of editing one.
        profileId = getIntent().getExtras().getString(ARG_A_PROFILE_ID);

        deviceKey = EventPreferenceUtil.getPreference("device_key", EventEdgeApplication.EVENT_ID);
        defaultPublic = EventSettings.getBoolean("default_is_public", EventEdgeApplication.EVENT_ID);
        preConnected = EventSettings.getBoolean("acnt_preconnected", EventEdgeApplication.EVENT_ID);

        if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
            lblPrivate = AppStringsDAO.getAppString(this, 1348);
        } else {
            lblPrivate = AppStringsDAO.getAppString(this, 1347);
        }

        primaryEmail = null;

        // For the Pre login type the user email and access token are read from preferences scoped
        // under "-1" instead of under the current event id.
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
            primaryEmail = EventPreferenceUtil.getPreference(
                    "user_email", "-1");
        } else {
            primaryEmail = EventPreferenceUtil.getPreference(
                    "user_email", EventEdgeApplication.EVENT_ID);
        }
        isInEdit = !TextUtils.isEmpty(profileId);
        isFromLogin = getIntent().getExtras().getBoolean(ARG_FROM_LOGIN);
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
            accessToken = EventPreferenceUtil.getPreference(
                    "access_token", "-1");
        } else {
            accessToken = EventPreferenceUtil.getPreference(
                    "access_token", EventEdgeApplication.EVENT_ID);
        }
        btnDone = (ActionProcessButton) view.findViewById(R.id.btnDone);
        btnDone.setText(AppStringsDAO.getAppString(this, 1073));
        btnDone.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
        // From login, a Done button at the bottom saves; it stays disabled until
        // GetProfileTask.onPostExecute enables it, and its click handler disables it again before
        // doSave.
        if (isFromLogin) {
            setModuleName(AppStringsDAO.getAppString(ProfileActivity.this, 1345));
            view.findViewById(androidx.preference.R.id.scrollView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            view.findViewById(R.id.layoutDone).setVisibility(View.VISIBLE);
            btnDone.setVisibility(View.VISIBLE);
            btnDone.setEnabled(false);
            btnDone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    btnDone.setEnabled(false);
                    doSave();
                }
            });
            txtModuletitle.setTextColor(Color.WHITE);
            setTopBarColor(ThemeUtil.appColor);
            setNoSponsors(true);
        } else {
            btnDone.setVisibility(View.GONE);
            view.findViewById(R.id.layoutDone).setVisibility(View.GONE);
            setModuleName(AppStringsDAO.getAppString(ProfileActivity.this, 1150));
            setLeftActionBtn1Resource(R.attr.cancel, false, true);
            setRightActionBtn1Resource(R.attr.save, false, true);
        }
        // Runs after both branches, so the form is hidden and the progress bar shown until init
        // reveals the form, undoing the VISIBLE set in the from-login branch.
        view.findViewById(androidx.preference.R.id.scrollView).setVisibility(View.GONE);
        view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        typeChoice = AppStringsDAO.getAppStrings(this, 1142, 1143, 1144);


        // Both branches start GetProfileTask; edit mode also hides the save button until
        // updateProfile shows it again.
        if (isInEdit) {
            setRightActionBtn1Visibility(false);
            new GetProfileTask().execute();
        } else {

            new GetProfileTask().execute();
        }
    }

    /**
     * Delegates to ChoosePhotoFragment, which reports the picked image through onImageSelect.
     */
    private void choosePicture() {
        ChoosePhotoFragment choosePhotoFragment = getChoosePhotoFragment();
        if (choosePhotoFragment != null) {
            choosePhotoFragment.chooseNewPhoto(ProfileActivity.this);
        }
    }

    // endregion

    protected void doSave() {
        // Uses the first-name field's window token, so this needs etFnm to have been built by
        // init.
        hideKeyBoard(etFnm.getWindowToken());

        // Creating a profile requires a network check first, while an update starts directly. On
        // invalid input or when offline the Done button is enabled again because its click handler
        // disabled it.
        if (isValid()) {
            if (!isInEdit) {
                if (NetworkUtil.isOnline(ProfileActivity.this)) {
                    new CreateProfileTask().execute();
                } else {
                    btnDone.setEnabled(true);
                    showOfflineError();
                }
            } else {
                new UpdateProfileTask().execute();
            }
        } else {
            btnDone.setEnabled(true);
        }
    }

    private AppCompatEditText dummy;


    /**
     * Only a show-on-device value of "R" changes the control: it is disabled and loses its key
     * listener; any other value leaves it as built.
     */
    private void checkVisibilityAdminField(View view, FieldSettingVO settingVO) {
        if (settingVO.getShowOnDevice().equalsIgnoreCase("R")) {
            view.setEnabled(false);
            view.setOnKeyListener(null);
        }
    }

    /**
     * "E" shows the view, "R" shows it disabled and without a key listener, and any other value
     * hides it. A null view is ignored.
     */
    private void checkVisibility(View view, FieldSettingVO settingVO) {
        if (view == null) {
            return;
        }
        if (settingVO.getShowOnDevice().equalsIgnoreCase("E")) {
            view.setVisibility(View.VISIBLE);
        } else if (settingVO.getShowOnDevice().equalsIgnoreCase("R")) {
            view.setVisibility(View.VISIBLE);
            view.setOnKeyListener(null);
            view.setEnabled(false);
        } else {
            view.setVisibility(View.GONE);
        }
    }


    /**
     * True only when a setting with this reference id exists and allows adding more rows.
     */
    private boolean checkIsAllowAddMore(int fieldRefId) {
        FieldSettingVO settingVO = getFiledSettingByType(fieldRefId);
        if (settingVO != null && settingVO.isAllowAddMore()) {
            return true;
        }
        return false;
    }


    /**
     * Returns true when the field fails the required check: the setting is required and shown as
     * "E" and the value is empty, in which case the error text is set. A non-empty value clears
     * the error and returns false. With a null layout it returns true as soon as the setting is
     * required and "E", which is how isValid asks whether a photo is required via
     * checkRequired(16, null, null).
     */
    private boolean checkRequired(int fieldRefId, TextInputLayout textInputLayout, String value) {
        FieldSettingVO settingVO = getFiledSettingByType(fieldRefId);
        if (settingVO != null && settingVO.isRequired() && settingVO.getShowOnDevice().equalsIgnoreCase("E")) {
            if (textInputLayout != null) {
                if (TextUtils.isEmpty(value)) {

                    // String 1429 is a template whose "%1$@#" placeholder is replaced by the field
                    // label.
                    textInputLayout.setError(getAppString(this, 1429).replace("%1$@#", settingVO.getFieldLabel()));
                    return true;
                } else {
                    textInputLayout.setError(null);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private TextInputLayout inputSalut;
    private TextInputLayout inputFnm;
    private TextInputLayout inputLnm;
    private TextInputLayout inputNickName;
    private TextInputLayout inputCompany;
    private TextInputLayout inputJob;
    /**
     * Parent of every row init builds; admin rows are later found by scanning its children for a
     * reference-id tag of 10.
     */
    LinearLayout profileFieldInfoLayout;

    /**
     * First invalid view found in one validation pass; setTobeFocused keeps only the first, and
     * isValid focuses it and then clears it for the next pass.
     */
    View firstTobeFocused = null;

    /**
     * The six fixed text fields share this pattern: inflate the single-field layout, keep its
     * EditText and TextInputLayout in fields, set hint and typeface, apply the show-on-device rule
     * and append the row. Inflating with a null parent lets addView supply the layout params.
     */
    public void addSalutationItem(FieldSettingVO fieldSettingVO) {

        View layout = inflater.inflate(R.layout.profile_single_edit_field, null);
        etSalut = (EditText) layout.findViewById(R.id.editTexName);

        inputSalut = (TextInputLayout) layout.findViewById(R.id.inputTexName);
        setHintTypeface(inputSalut);
        setHint(inputSalut, fieldSettingVO);
        checkVisibility(etSalut, fieldSettingVO);
        profileFieldInfoLayout.addView(layout);
    }

    /**
     * Applies the regular app font from FontManager to the floating hint.
     */
    private void setHintTypeface(TextInputLayout textInputLayout){
        Typeface typeface=FontManager.getInstance().getFont(getString(R.string.font_regular));
        textInputLayout.setTypeface(typeface);
    }

    public void addFirstNameItem(FieldSettingVO fieldSettingVO) {
        View layout = inflater.inflate(R.layout.profile_single_edit_field, null);
        etFnm = (EditText) layout.findViewById(R.id.editTexName);
        inputFnm = (TextInputLayout) layout.findViewById(R.id.inputTexName);
        setHintTypeface(inputFnm);
        setHint(inputFnm, fieldSettingVO);
        checkVisibility(etFnm, fieldSettingVO);
        profileFieldInfoLayout.addView(layout);
    }

    /**
     * Required fields use template 1427 with the label put in place of "%1$@#"; optional fields
     * show the bare label.
     */
    private void setHint(TextInputLayout textInputLayout, FieldSettingVO fieldSettingVO) {
        String str;
        if (fieldSettingVO.isRequired()) {
            str = getAppString(this, 1427).replace("%1$@#", fieldSettingVO.getFieldLabel());
        } else {
            str = fieldSettingVO.getFieldLabel();
        }
        textInputLayout.setHint(str);
    }

    public void addLastNameItem(FieldSettingVO fieldSettingVO) {
        View layout = inflater.inflate(R.layout.profile_single_edit_field, null);
        etLnm = (EditText) layout.findViewById(R.id.editTexName);
        inputLnm = (TextInputLayout) layout.findViewById(R.id.inputTexName);
        setHintTypeface(inputLnm);
        setHint(inputLnm, fieldSettingVO);
        checkVisibility(etLnm, fieldSettingVO);
        profileFieldInfoLayout.addView(layout);
    }

    public void addNickNameItem(FieldSettingVO fieldSettingVO) {
        View layout = inflater.inflate(R.layout.profile_single_edit_field, null);
        etNickName = (EditText) layout.findViewById(R.id.editTexName);
        inputNickName = (TextInputLayout) layout.findViewById(R.id.inputTexName);
        setHintTypeface(inputNickName);
        setHint(inputNickName, fieldSettingVO);
        checkVisibility(etNickName, fieldSettingVO);
        profileFieldInfoLayout.addView(layout);
    }

    public void addCompanyNameItem(FieldSettingVO fieldSettingVO) {
        View layout = inflater.inflate(R.layout.profile_single_edit_field, null);
        etCompany = (EditText) layout.findViewById(R.id.editTexName);
        inputCompany = (TextInputLayout) layout.findViewById(R.id.inputTexName);
        setHintTypeface(inputCompany);
        setHint(inputCompany, fieldSettingVO);
        checkVisibility(etCompany, fieldSettingVO);
        profileFieldInfoLayout.addView(layout);
    }

    public void addJobTitleNameItem(FieldSettingVO fieldSettingVO) {
        View layout = inflater.inflate(R.layout.profile_single_edit_field, null);
        etJob = (EditText) layout.findViewById(R.id.editTexName);
        inputJob = (TextInputLayout) layout.findViewById(R.id.inputTexName);
        setHintTypeface(inputJob);
        setHint(inputJob, fieldSettingVO);
        checkVisibility(etJob, fieldSettingVO);
        profileFieldInfoLayout.addView(layout);

    }


    /**
     * Builds a multi-select admin row. Options come from ProfileDAO.getOptionText, and the stored
     * value is a comma-separated list, so "3,7" becomes ["3","7"] for setSelection. An empty value
     * or the text "null" shows string 1250 as the default text instead.
     */
    private void addAdminMultiSelectItem(FieldSettingVO fieldSettingVO) {

        View rootLayout = inflater.inflate(R.layout.profile_admin_multi_dropdown_item, null);
        LinearLayout llConnectPublic = (LinearLayout) rootLayout.findViewById(R.id.linearLayoutPrivate);
        SwitchCompat privateSwitch = (SwitchCompat) rootLayout.findViewById(R.id.ch_public);
        privateSwitch.setText(lblPrivate);

        // The public switch is hidden when accounts are pre-connected or when the field is only
        // for admins.
        if (preConnected || fieldSettingVO.isOnlyForAdmin()) {
            llConnectPublic.setVisibility(View.GONE);
        } else {
            llConnectPublic.setVisibility(View.VISIBLE);
        }

        TextView txtHint = (TextView) rootLayout.findViewById(R.id.txtSpinnerHint);
        String hint;
        if (fieldSettingVO.isRequired()) {
            hint = getAppString(this, 1427).replace("%1$@#", fieldSettingVO.getFieldLabel());
        } else {
            hint = fieldSettingVO.getFieldLabel();
        }
        txtHint.setText(hint);
        MultiSelectSpinner spinner = (MultiSelectSpinner) rootLayout.findViewById(R.id.btn_multi_choice);
        spinner.setFieldTitle(fieldSettingVO.getFieldLabel());
        MultiSelectSpinner.LabelValue[] labelValues = ProfileDAO.getOptionText(fieldSettingVO.getFieldId());

        if (labelValues != null && labelValues.length > 0) {
            String[] strArray = new String[labelValues.length];
            for (int i = 0; i < strArray.length; i++) {
                strArray[i] = labelValues[i].getLabel();
            }
            spinner.setItems(strArray);
            spinner.setList(labelValues);
        }

        ArrayList<AdminFieldsVO> adminFieldsVOArrayList = ProfileDAO.getAdminFiledData(
                profileId, fieldSettingVO.getFieldId());
        if (adminFieldsVOArrayList != null && adminFieldsVOArrayList.size() > 0) {
            AdminFieldsVO fieldDataVO = adminFieldsVOArrayList.get(0);
            if (!TextUtils.isEmpty(fieldDataVO.getValue()) && !fieldDataVO.getValue().equals("null")) {
                String[] values = fieldDataVO.getValue().split(",");
                if (values.length > 0) {
                    spinner.setSelection(values);
                }
            } else {
                spinner.setDefaultString(AppStringsDAO.getAppString(this, 1250));
            }
            privateSwitch.setChecked(fieldDataVO.getIsPublic());
            // The stored data id is kept so the save payload updates this entry instead of adding
            // a new one.
            rootLayout.setTag(TAG_FIELD_DATA_ID, fieldDataVO.getData_id());
        } else {
            privateSwitch.setChecked(defaultPublic);
            spinner.setDefaultString(AppStringsDAO.getAppString(this, 1250));
        }
        // These two tags let isValid and getAdminFieldsData find this row and its setting later by
        // scanning profileFieldInfoLayout.
        rootLayout.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
        rootLayout.setTag(TAG_FIELD_REF_ID, fieldSettingVO.getFieldRefId());
        profileFieldInfoLayout.addView(rootLayout);
        checkVisibilityAdminField(spinner, fieldSettingVO);
    }

    /**
     * Builds a single-select admin row. getOptionText is given string 1250 as an extra argument,
     * and isValid and getAdminFieldsData both treat spinner position 0 as "nothing chosen".
     */
    private void addAdminSingleSelectItem(FieldSettingVO fieldSettingVO) {

        View view = inflater.inflate(R.layout.profile_admin_spinner_field, null);
        LinearLayout llConnectPublic = (LinearLayout) view.findViewById(R.id.linearLayoutPrivate);
        SwitchCompat chPublic = (SwitchCompat) view.findViewById(R.id.ch_public);
        chPublic.setText(lblPrivate);
        if (preConnected || fieldSettingVO.isOnlyForAdmin()) {
            llConnectPublic.setVisibility(View.GONE);
        } else {
            llConnectPublic.setVisibility(View.VISIBLE);
        }
        Spinner spinner = (Spinner) view.findViewById(R.id.btn_choice);

        MySpinnerAdapter adapter = new MySpinnerAdapter(this,
                R.layout.profile_admin_spinner_item, R.id.txtSponsorText,
                ProfileDAO.getOptionText(fieldSettingVO.getFieldId(),
                        AppStringsDAO.getAppString(this, 1250)));

        spinner.setAdapter(adapter);

        if (!TextUtils.isEmpty(fieldSettingVO.getFieldLabel())) {
            String hint;
            if (fieldSettingVO.isRequired()) {
                hint = getAppString(this, 1427).replace("%1$@#", fieldSettingVO.getFieldLabel());
            } else {
                hint = fieldSettingVO.getFieldLabel();
            }
            // The hint is drawn by the adapter in the closed spinner view, not by a
            // TextInputLayout.
            adapter.setFieldName(hint);
        }

        ArrayList<AdminFieldsVO> adminFieldsVOArrayList = ProfileDAO.getAdminFiledData(
                profileId, fieldSettingVO.getFieldId());
        if (adminFieldsVOArrayList != null && adminFieldsVOArrayList.size() > 0) {
            AdminFieldsVO fieldDataVO = adminFieldsVOArrayList.get(0);
            if (!TextUtils.isEmpty(fieldDataVO.getValue())) {
                // The stored value is matched against option values, not labels; see setValueById.
                setValueById(spinner, adapter, fieldDataVO.getValue());
            }
            chPublic.setChecked(fieldDataVO.getIsPublic());
            view.setTag(TAG_FIELD_DATA_ID, fieldDataVO.getData_id());
        } else {
            chPublic.setChecked(defaultPublic);
        }
        view.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
        view.setTag(TAG_FIELD_REF_ID, fieldSettingVO.getFieldRefId());
        profileFieldInfoLayout.addView(view);
        checkVisibilityAdminField(spinner, fieldSettingVO);
    }

    /**
     * Adapter for single-select admin spinners. The closed view shows the chosen label with the
     * field name above it, while dropdown rows show the label alone; fieldName stays null until
     * setFieldName is called.
     */
    private class MySpinnerAdapter extends ArrayAdapter<MultiSelectSpinner.LabelValue> {
        private String fieldName = null;

        MySpinnerAdapter(Context context, int resource, int textViewResourceId,
                         MultiSelectSpinner.LabelValue[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_admin_spinner_dropdown_item, parent, false);
            }
            MultiSelectSpinner.LabelValue item = getItem(position);
            ((TextView) convertView.findViewById(R.id.txtSpinner)).setText(item.getLabel());
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_admin_spinner_item, parent, false);
            }
            MultiSelectSpinner.LabelValue item = getItem(position);
            ((TextView) convertView.findViewById(R.id.txtSpinner)).setText(item.getLabel());
            ((TextView) convertView.findViewById(R.id.txtSpinnerLabel)).setText(fieldName);
            return convertView;
        }
    }


    /**
     * Selects the first option whose value equals the stored value; with no match the spinner
     * stays on position 0, which counts as no choice.
     */
    private void setValueById(Spinner spinner, MySpinnerAdapter adapter, String value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            MultiSelectSpinner.LabelValue labelValue = adapter.getItem(i);
            if (labelValue.getValue().equals(value)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Builds a switch admin row. A stored value of "Y", in any case, turns the switch on; rows
     * with no stored data start off.
     */
    private void addAdminSwitchItem(FieldSettingVO fieldSettingVO) {
        View view = inflater.inflate(R.layout.profile_admin_switch_field, null);
        LinearLayout llConnectPublic = (LinearLayout) view.findViewById(R.id.linearLayoutPrivate);
        SwitchCompat chSwitch = (SwitchCompat) view.findViewById(R.id.ch_switch);
        TextView lblSwitch = (TextView) view.findViewById(R.id.lbl_switch);
        chSwitch.setTag(TAG_IS_REQ, fieldSettingVO.isRequired());
        SwitchCompat chPublic = (SwitchCompat) view.findViewById(R.id.ch_public);
        chPublic.setText(lblPrivate);

        if (preConnected || fieldSettingVO.isOnlyForAdmin()) {
            llConnectPublic.setVisibility(View.GONE);
        } else {
            llConnectPublic.setVisibility(View.VISIBLE);
        }
        String lblTxt;
        if (fieldSettingVO.isRequired()) {
            lblTxt = getAppString(this, 1427).replace("%1$@#", fieldSettingVO.getFieldLabel());
        } else {
            lblTxt = fieldSettingVO.getFieldLabel();
        }
        lblSwitch.setText(lblTxt);

        ArrayList<AdminFieldsVO> adminFieldsVOArrayList = ProfileDAO.getAdminFiledData(
                profileId, fieldSettingVO.getFieldId());
        if (adminFieldsVOArrayList != null && adminFieldsVOArrayList.size() > 0) {
            AdminFieldsVO fieldDataVO = adminFieldsVOArrayList.get(0);
            if (!TextUtils.isEmpty(fieldDataVO.getValue())) {
                chSwitch.setChecked(isTrue(fieldDataVO.getValue()));
            }
            if (fieldDataVO.getIsPublic()) {
                chPublic.setChecked(true);
            } else {
                chPublic.setChecked(false);
            }
            view.setTag(TAG_FIELD_DATA_ID, fieldDataVO.getData_id());
        } else {
            chSwitch.setChecked(false);
            chPublic.setChecked(defaultPublic);
        }

        view.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
        view.setTag(TAG_FIELD_REF_ID, fieldSettingVO.getFieldRefId());
        profileFieldInfoLayout.addView(view);
        checkVisibilityAdminField(chSwitch, fieldSettingVO);
    }

    /**
     * Builds a free-text admin row. Type "19" gets a multi-line box, "3" a phone keyboard, and
     * every other supported type a single-line text box.
     */
    private void addAdminSimpleEditItem(FieldSettingVO fieldSettingVO) {
        View view = inflater.inflate(R.layout.profile_admin_editfield, null);
        LinearLayout llConnectPublic = (LinearLayout) view.findViewById(R.id.linearLayoutPrivate);
        EditText etValue = (EditText) view.findViewById(R.id.editValue);
        TextInputLayout inputValue = (TextInputLayout) view.findViewById(R.id.inputValue);
        SwitchCompat chPublic = (SwitchCompat) view.findViewById(R.id.ch_public);
        chPublic.setText(lblPrivate);

        if (preConnected || fieldSettingVO.isOnlyForAdmin()) {
            llConnectPublic.setVisibility(View.GONE);
        } else {
            llConnectPublic.setVisibility(View.VISIBLE);
        }

        setHintTypeface(inputValue);
        String hint;
        if (fieldSettingVO.isRequired()) {
            hint = getAppString(this, 1427).replace("%1$@#", fieldSettingVO.getFieldLabel());
        } else {
            hint = fieldSettingVO.getFieldLabel();
        }
        inputValue.setHint(hint);

        String fieldTypeId = fieldSettingVO.getFieldTypeId();
        switch (fieldTypeId) {
            case "19":
                // Multi Line Text Box
                etValue.setInputType(InputType.TYPE_CLASS_TEXT);
                etValue.setSingleLine(false);
                etValue.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                etValue.setMaxLines(1000);
                break;
            case "3":
                // Phone
                etValue.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            default:
                etValue.setInputType(InputType.TYPE_CLASS_TEXT);
                etValue.setMaxLines(1);
                break;
        }

        ArrayList<AdminFieldsVO> adminFieldsVOArrayList = ProfileDAO.getAdminFiledData(
                profileId, fieldSettingVO.getFieldId());
        if (adminFieldsVOArrayList != null && adminFieldsVOArrayList.size() > 0) {
            AdminFieldsVO fieldDataVO = adminFieldsVOArrayList.get(0);
            if (!TextUtils.isEmpty(fieldDataVO.getValue())) {
                // A stored empty value leaves the box empty, so the hint stays visible.
                etValue.setText(fieldDataVO.getValue());
            }
            if (fieldDataVO.getIsPublic()) {
                chPublic.setChecked(true);
            } else {
                chPublic.setChecked(false);
            }
            view.setTag(TAG_FIELD_DATA_ID, fieldDataVO.getData_id());
        } else {
            chPublic.setChecked(defaultPublic);
        }
        view.setTag(TAG_FIELD_ID, fieldSettingVO.getFieldId());
        view.setTag(TAG_FIELD_REF_ID, fieldSettingVO.getFieldRefId());
        profileFieldInfoLayout.addView(view);
        checkVisibilityAdminField(etValue, fieldSettingVO);
    }

    /**
     * Reveals the form and builds its rows in the order given by getFieldSettingsOrder, looking up
     * each row's setting in fieldSettings by field id. Reference ids pick the row type: 1 to 6 are
     * the fixed text fields, 15 email, 7 phone, 9 address, 8 social and 10 admin fields, while 16
     * is the photo handled after the loop.
     */
    private void init() {

        view.findViewById(androidx.preference.R.id.scrollView).setVisibility(View.VISIBLE);
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        profileFieldInfoLayout = (LinearLayout) view.findViewById(R.id.basicInfo);

        ArrayList<FieldSettingVO> fieldSettingVOArrayList = ProfileDAO.getFieldSettingsOrder(EventEdgeApplication.EVENT_ID);
        fieldSettings = ProfileDAO.getFieldSettings(EventEdgeApplication.EVENT_ID);

        // 26 is kept for new profiles; an existing profile takes its value from ProfileDAO, which
        // decides whether the contact and admin sections appear.
        featureId = 26;
        if (!TextUtils.isEmpty(profileId)) {
            featureId = ProfileDAO.getAttendeeFeatureId(profileId);
        }
        if (fieldSettingVOArrayList != null) {

            for (int i = 0; i < fieldSettingVOArrayList.size(); i++) {
                int fieldRefId = fieldSettingVOArrayList.get(i).getFieldRefId();
                FieldSettingVO filedSettingVO = fieldSettings.get(fieldSettingVOArrayList.get(i).getFieldId());
                switch (fieldRefId) {
                    case 2:
                        // A show-on-device value of "H" leaves the field out entirely, so its
                        // EditText stays null and later readers skip it.
                        if (!filedSettingVO.getShowOnDevice().equals("H")) {
                            addFirstNameItem(filedSettingVO);
                        }
                        break;
                    case 3:
                        if (!filedSettingVO.getShowOnDevice().equals("H")) {
                            addLastNameItem(filedSettingVO);
                        }
                        break;
                    case 4:
                        if (!filedSettingVO.getShowOnDevice().equals("H")) {
                            addNickNameItem(filedSettingVO);
                        }
                        break;
                    case 1:
                        if (!filedSettingVO.getShowOnDevice().equals("H")) {
                            addSalutationItem(filedSettingVO);
                        }
                        break;
                    case 15:
                        if (featureId == 26) {
                            addEmailLayout();
                        }
                        break;
                    case 5:
                        if (!filedSettingVO.getShowOnDevice().equals("H")) {
                            addCompanyNameItem(filedSettingVO);
                        }
                        break;
                    case 7:
                        if (featureId == 26) {
                            addPhoneLayout();
                        }
                        break;

                    case 6:
                        if (!filedSettingVO.getShowOnDevice().equals("H")) {
                            addJobTitleNameItem(filedSettingVO);
                        }
                        break;
                    case 9:
                        if (featureId == 26) {
                            addAddressLayout();
                        }
                        break;
                    // Admin fields pick their builder by field type: "26" multi-select, "25"
                    // single-select, "27" switch, and the types accepted by isSupportedAdminField
                    // a free-text box; other types get no row.
                    case 10:
                        if (featureId == 26
                                && !filedSettingVO.getShowOnDevice().equals("H")) {
                            if (filedSettingVO.getFieldTypeId().equals("26")) {
                                addAdminMultiSelectItem(filedSettingVO);
                            } else if (filedSettingVO.getFieldTypeId().equals("25")) {
                                addAdminSingleSelectItem(filedSettingVO);
                            } else if (filedSettingVO.getFieldTypeId().equals("27")) {
                                addAdminSwitchItem(filedSettingVO);
                            } else if (isSupportedAdminField(filedSettingVO.getFieldTypeId())) {
                                addAdminSimpleEditItem(filedSettingVO);
                            }
                        }
                        break;
                    case 8:
                        if (featureId == 26) {
                            addSocialLayout();
                        }
                        break;
                    default:
                        break;
                }
            }

            // Photo setting: "H" hides the whole picture area, "R" disables picture choice and
            // hides the hint, and any other value shows a hint built from template 1424. Without a
            // photo setting the picture area is hidden.
            FieldSettingVO photoFieldSettingVO = getFiledSettingByType(16);
            imgProfile.setDefaultImageResId(R.drawable.default_people);
            imgProfile.setImageUrl(null, EventEdgeApplication.mImageLoader);
            if (photoFieldSettingVO != null) {
                switch (photoFieldSettingVO.getShowOnDevice()) {
                    case "H":
                        imgProfile.setEnabled(true);
                        view.findViewById(R.id.layoutProfilePicture).setVisibility(View.GONE);
                        break;
                    case "R":
                        imgProfile.setEnabled(false);
                        view.findViewById(R.id.lblProfilePicHint).setVisibility(View.GONE);
                        break;
                    default:
                        imgProfile.setEnabled(true);
                        view.findViewById(R.id.lblProfilePicHint).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.lblProfilePicHint))
                                .setText(AppStringsDAO.getAppString(this, 1424)
                                        .replace("%1$@#", photoFieldSettingVO.getFieldLabel()));

                        break;
                }
            } else {
                imgProfile.setEnabled(true);
                view.findViewById(R.id.layoutProfilePicture).setVisibility(View.GONE);
            }
        }
        // The searchable switch is never shown here; it is checked so new profiles are sent with
        // "search" = "Y".
        chSearchable = (SwitchCompat) view.findViewById(R.id.chIsSearchable);
        chSearchable.setVisibility(View.GONE);
        chSearchable.setChecked(true);
    }

    // region Action Bar

    @Override
    public void onRightActionButton1Click() {
        doSave();
    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onLeftActionButton1Click() {
        onBackPressed();

    }

    @Override
    public void onLeftActionButton2Click() {
    }

    /**
     * Any state change from the profile sync reruns GetProfileTask, whatever the event type or
     * error text.
     */
    @Override
    public void stateChange(final int iEventType, String strErr) {
        new GetProfileTask().execute();
    }

    // endregion

    private void setTobeFocused(View tobeFocused) {
        if (firstTobeFocused == null) {
            firstTobeFocused = tobeFocused;
        }

    }

    /**
     * Checks every visible field in the settings' order, marks errors on the rows, focuses the
     * first invalid one and returns whether all passed. fieldSettings is reloaded first so the
     * checks use the latest stored settings.
     */
    private boolean isValid() {

        boolean isAllValid = true;

        ArrayList<FieldSettingVO> fieldSettingVOArrayList = ProfileDAO.getFieldSettingsOrder(EventEdgeApplication.EVENT_ID);
        fieldSettings = ProfileDAO.getFieldSettings(EventEdgeApplication.EVENT_ID);

        if (fieldSettingVOArrayList != null) {
            for (int i = 0; i < fieldSettingVOArrayList.size(); i++) {
                int fieldRefId = fieldSettingVOArrayList.get(i).getFieldRefId();
                switch (fieldRefId) {
                    case 2:
                        if (etFnm != null) {
                            String fnm = etFnm.getText().toString().trim();
                            // checkRequired returns true only when the value is empty, so the
                            // extra emptiness test here does not change the outcome.
                            if (checkRequired(2, inputFnm, fnm) && TextUtils.isEmpty(fnm)) {
                                setTobeFocused(etFnm);
                                isAllValid = false;
                            }
                        }
                        break;
                    case 3:
                        if (etLnm != null) {
                            String lnm = etLnm.getText().toString().trim();
                            if (checkRequired(3, inputLnm, lnm)) {
                                setTobeFocused(etLnm);
                                isAllValid = false;
                            }
                        }
                        break;
                    case 4:
                        if (etNickName != null) {
                            String nickname = etNickName.getText().toString().trim();
                            if (checkRequired(4, inputNickName, nickname)) {
                                setTobeFocused(etNickName);
                                isAllValid = false;
                            }
                        }
                        break;
                    case 1:
                        if (etSalut != null) {
                            String salt = etSalut.getText().toString().trim();
                            if (checkRequired(1, inputSalut, salt)) {
                                setTobeFocused(etSalut);
                                isAllValid = false;
                            }
                        }
                        break;
                    // Emails are checked only when the section exists (featureId 26) and is shown
                    // as "E". minEmailRequired counts down with each valid address, and an empty
                    // row is flagged while the count is still above zero, so rows are judged top
                    // to bottom: with a minimum of 1 and rows "" then a valid address, the empty
                    // first row is flagged.
                    case 15:
                        if (featureId != 26) {
                            continue;
                        }
                        FieldSettingVO filedEmailSettingVO = getFiledSettingByType(15);
                        if (filedEmailSettingVO != null && !filedEmailSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
                            continue;
                        }

                        int minEmailRequired = 0;
                        if (filedEmailSettingVO != null) {
                            minEmailRequired = filedEmailSettingVO.getMinAdd();
                        }

                        for (int j = 0; j < emailLayout.getChildCount(); j++) {
                            View view = emailLayout.getChildAt(j);
                            EditText editText = (EditText) view.findViewById(R.id.editText);
                            EditText editTextError = (EditText) view.findViewById(R.id.txtError);
                            String mail = editText.getText().toString().trim();

                            if (TextUtils.isEmpty(mail)) {
                                if (minEmailRequired > 0) {
                                    isAllValid = false;
                                    setErrorForOptionField(editText, editTextError,
                                            getAppString(this, 1429).replace("%1$@#", filedEmailSettingVO.getFieldLabel()));
                                    setTobeFocused(editTextError);
                                } else {
                                    setErrorForOptionField(editText, editTextError, null);
                                }
                            } else {
                                // A non-empty address must pass CommonUtil.isEmailValid whether or
                                // not the minimum is already met.
                                if (CommonUtil.isEmailValid(mail)) {
                                    minEmailRequired--;
                                    setErrorForOptionField(editText, editTextError, null);
                                } else {
                                    setErrorForOptionField(editText, editTextError,
                                            getAppString(this, 1430).replace("%1$@#", filedEmailSettingVO.getFieldLabel()));

                                    setTobeFocused(editTextError);
                                    isAllValid = false;
                                }
                            }
                        }
                        break;
                    case 5:
                        if (etCompany != null) {
                            String company = etCompany.getText().toString().trim();
                            if (checkRequired(5, inputCompany, company)) {
                                setTobeFocused(etCompany);
                                isAllValid = false;
                            }
                        }
                        break;
                    // Phones follow the same countdown as emails; a non-empty number counts as
                    // valid at 10 or more characters, so "555123" is flagged and "5551234567"
                    // passes.
                    case 7:
                        if (featureId != 26) {
                            continue;
                        }
                        FieldSettingVO filedSettingVO = getFiledSettingByType(7);
                        if (filedSettingVO != null && !filedSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
                            continue;
                        }

                        int minRequired = 0;
                        if (filedSettingVO != null) {
                            minRequired = filedSettingVO.getMinAdd();
                        }

                        for (int j = 0; j < phoneLayout.getChildCount(); j++) {
                            View view = phoneLayout.getChildAt(j);
                            EditText editText = (EditText) view.findViewById(R.id.editText);
                            EditText editTextError = (EditText) view.findViewById(R.id.txtError);
                            String value = editText.getText().toString().trim();
                            if (TextUtils.isEmpty(value)) {
                                if (minRequired > 0) {
                                    isAllValid = false;
                                    setErrorForOptionField(editText, editTextError,
                                            getAppString(this, 1425).replace("%1$@#", filedSettingVO.getFieldLabel()));

                                    setTobeFocused(editTextError);
                                } else {
                                    setErrorForOptionField(editText, editTextError, null);
                                }
                            } else {
                                if (value.length() >= 10) {
                                    minRequired--;
                                    setErrorForOptionField(editText, editTextError, null);
                                } else {
                                    setErrorForOptionField(editText, editTextError,
                                            getAppString(this, 1430).replace("%1$@#", filedSettingVO.getFieldLabel()));

                                    setTobeFocused(editTextError);
                                    isAllValid = false;
                                }
                            }
                        }

                        break;
                    case 6:
                        if (etJob != null) {
                            String designation = etJob.getText().toString().trim();
                            if (checkRequired(6, inputJob, designation)) {
                                setTobeFocused(etJob);
                                isAllValid = false;
                            }
                        }
                        break;
                    // Addresses follow the same countdown; any non-empty text of 2 or more
                    // characters is valid.
                    case 9:
                        if (featureId != 26) {
                            continue;
                        }
                        FieldSettingVO filedAddressSettingVO = getFiledSettingByType(9);
                        if (filedAddressSettingVO != null && !filedAddressSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
                            continue;
                        }

                        int minAddressRequired = 0;
                        if (filedAddressSettingVO != null) {
                            minAddressRequired = filedAddressSettingVO.getMinAdd();
                        }

                        for (int j = 0; j < addressLayout.getChildCount(); j++) {
                            View view = addressLayout.getChildAt(j);
                            EditText editText = (EditText) view.findViewById(R.id.editText);
                            EditText editTextError = (EditText) view.findViewById(R.id.txtError);
                            String value = editText.getText().toString().trim();
                            if (TextUtils.isEmpty(value)) {
                                if (minAddressRequired > 0) {
                                    isAllValid = false;
                                    setErrorForOptionField(editText, editTextError,
                                            getAppString(this, 1425).replace("%1$@#",
                                                    filedAddressSettingVO.getFieldLabel()));

                                    setTobeFocused(editTextError);
                                } else {
                                    setErrorForOptionField(editText,
                                            editTextError, null);
                                }
                            } else {
                                if (value.length() >= 2) {
                                    minAddressRequired--;
                                    setErrorForOptionField(editText,
                                            editTextError, null);
                                } else {
                                    setErrorForOptionField(editText,
                                            editTextError,
                                            getAppString(this, 1430)
                                                    .replace("%1$@#",
                                                            filedAddressSettingVO
                                                                    .getFieldLabel()));

                                    setTobeFocused(editTextError);
                                    isAllValid = false;
                                }
                            }
                        }

                        break;
                    case 10:
                        if (featureId != 26) {
                            continue;
                        }

                        // Admin rows are found by their field-reference tag of 10, not by
                        // position.
                        for (int j = 0; j < profileFieldInfoLayout.getChildCount(); j++) {
                            View view = profileFieldInfoLayout.getChildAt(j);
                            try {
                                // The cast to int only runs when the tag is present; a row without
                                // the tag is skipped, and any exception is caught per row so one
                                // bad row does not stop the others.
                                if (view.getTag(TAG_FIELD_REF_ID) != null && (int) view.getTag(TAG_FIELD_REF_ID) == 10) {

                                    int fieldId = (int) view.getTag(TAG_FIELD_ID);
                                    FieldSettingVO fieldSettingVO = fieldSettings.get(fieldId);
                                    if (fieldSettingVO.getFieldTypeId().equals("25")) {
                                        Spinner spinner = (Spinner) view.findViewById(R.id.btn_choice);

                                        EditText editTextError = (EditText) view.findViewById(R.id.txtError);
                                        View lineSingle = view.findViewById(R.id.imageViewLine);

                                        if (fieldSettingVO.isRequired() && fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
                                            // Position 0 is the placeholder entry, so a required
                                            // single-select with options but nothing chosen is
                                            // flagged; the divider turns red and thicker (1.5 dp)
                                            // and resets to 0.75 dp when valid.
                                            if (spinner.getCount() != 0 && spinner.getSelectedItemPosition() == 0) {
                                                editTextError.setText(getAppString(this, 1425)
                                                        .replace("%1$@#", fieldSettingVO.getFieldLabel()));
                                                editTextError.setVisibility(View.VISIBLE);
                                                isAllValid = false;
                                                setTobeFocused(editTextError);
                                                lineSingle.setBackgroundColor(ContextCompat
                                                        .getColor(this, R.color.profile_field_error_red));
                                                lineSingle
                                                        .getLayoutParams().height = DeviceUtil
                                                        .convertDpToPixel(1.5f, this);
                                            } else {
                                                editTextError.setVisibility(View.GONE);
                                                lineSingle.setBackgroundColor(ContextCompat
                                                        .getColor(this, R.color.profile_field_divider_color));
                                                lineSingle
                                                        .getLayoutParams().height = DeviceUtil
                                                        .convertDpToPixel(0.75f, this);
                                            }
                                        } else {
                                            editTextError.setVisibility(View.GONE);
                                            lineSingle.setBackgroundColor(ContextCompat
                                                    .getColor(this, R.color.profile_field_divider_color));
                                            lineSingle
                                                    .getLayoutParams().height = DeviceUtil
                                                    .convertDpToPixel(0.75f, this);
                                        }

                                    } else if (fieldSettingVO.getFieldTypeId().equals("26")) {
                                        MultiSelectSpinner spinner = (MultiSelectSpinner) view.findViewById(R.id.btn_multi_choice);

                                        EditText editTextError = (EditText) view.findViewById(R.id.txtError);
                                        View lineMulti = view.findViewById(R.id.imageViewLine);

                                        if (fieldSettingVO.isRequired() && fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {

                                            // getSelectedIds returns the chosen ids as text; empty
                                            // text means nothing was picked.
                                            if (!TextUtils.isEmpty(spinner.getSelectedIds())) {

                                                editTextError.setVisibility(View.GONE);
                                                lineMulti.setBackgroundColor(ContextCompat
                                                        .getColor(this, R.color.profile_field_divider_color));

                                                lineMulti
                                                        .getLayoutParams().height = DeviceUtil
                                                        .convertDpToPixel(0.75f, this);
                                            } else {

                                                editTextError.setText(getAppString(this, 1425)
                                                        .replace("%1$@#", fieldSettingVO.getFieldLabel()));
                                                editTextError.setVisibility(View.VISIBLE);
                                                isAllValid = false;
                                                setTobeFocused(editTextError);
                                                lineMulti.setBackgroundColor(ContextCompat
                                                        .getColor(this, R.color.profile_field_error_red));
                                                lineMulti
                                                        .getLayoutParams().height = DeviceUtil
                                                        .convertDpToPixel(1.5f, this);
                                            }

                                        } else {
                                            editTextError.setVisibility(View.GONE);
                                            lineMulti.setBackgroundColor(ContextCompat
                                                    .getColor(this, R.color.profile_field_divider_color));

                                            lineMulti
                                                    .getLayoutParams().height = DeviceUtil
                                                    .convertDpToPixel(0.75f, this);
                                        }

                                    } else if (isSupportedAdminField(fieldSettingVO.getFieldTypeId())) {
                                        EditText editText = (EditText) view.findViewById(R.id.editValue);

                                        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.inputValue);
                                        String value = editText.getText().toString().trim();
                                        if (fieldSettingVO.isRequired() && fieldSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
                                            if (TextUtils.isEmpty(value)) {

                                                textInputLayout.setError(getAppString(this, 1425)
                                                        .replace("%1$@#", fieldSettingVO.getFieldLabel()));

                                                setTobeFocused(editText);
                                                isAllValid = false;
                                            } else {
                                                textInputLayout.setError(null);

                                                // Field types "4" and "20" must also match
                                                // PatternsCompat.WEB_URL when they hold text; this
                                                // check runs for optional fields too, in the branch
                                                // below.
                                                if (fieldSettingVO.getFieldTypeId().equals("4")
                                                        || fieldSettingVO.getFieldTypeId().equals("20")) {
                                                    if (!TextUtils.isEmpty(value)) {
                                                        if (!PatternsCompat.WEB_URL.matcher(value).matches()) {
                                                            textInputLayout.setError(AppStringsDAO.getAppString(this, 1310));
                                                            setTobeFocused(editText);
                                                            isAllValid = false;
                                                        } else {
                                                            textInputLayout.setError(null);
                                                        }
                                                    } else {
                                                        textInputLayout.setError(null);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (fieldSettingVO.getFieldTypeId().equals("4")
                                                    || fieldSettingVO.getFieldTypeId().equals("20")) {
                                                if (!TextUtils.isEmpty(value)) {
                                                    if (!PatternsCompat.WEB_URL.matcher(value).matches()) {
                                                        textInputLayout.setError(AppStringsDAO.getAppString(this, 1310));
                                                        setTobeFocused(editText);
                                                        isAllValid = false;
                                                    } else {
                                                        textInputLayout.setError(null);
                                                    }
                                                } else {
                                                    textInputLayout.setError(null);
                                                }
                                            } else {
                                                textInputLayout.setError(null);
                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Social rows are checked only when nothing has failed so far; because of that
                    // guard, assigning the combined result equals AND-ing it with the current
                    // value.
                    case 8:
                        if (featureId != 26 || !isAllValid) {
                            continue;
                        }
                        boolean isFBValid = validateSocial(AppStringsDAO.getAppString(this, 1145),
                                11);
                        boolean isTwitterVali = validateSocial(AppStringsDAO.getAppString(this, 1147),
                                13);
                        boolean isLinkedInValid = validateSocial(AppStringsDAO.getAppString(this, 1146),
                                12);
                        boolean isGPlusValid = validateSocial(AppStringsDAO.getAppString(this, 1148),
                                14);

                        isAllValid = isFBValid && isTwitterVali && isLinkedInValid && isGPlusValid;

                        break;
                    default:
                        break;
                }
            }

            // Focus goes to the first invalid view in field order, and the marker is cleared so
            // the next pass starts fresh.
            if (firstTobeFocused != null) {
                firstTobeFocused.requestFocus();
                firstTobeFocused = null;
            }
            // The photo check runs last and only when everything else passed: a required, editable
            // photo setting with no picture shows a snackbar whose action opens the picture
            // chooser.
            if (isAllValid && checkRequired(16, null, null)
                    && !isPicSet) {
                FieldSettingVO filedSettingVO = getFiledSettingByType(16);

                Snackbar.make(profileFieldInfoLayout, getAppString(this, 1425)
                        .replace("%1$@#", filedSettingVO.fieldLabel), Snackbar.LENGTH_LONG)
                        .setAction(AppStringsDAO.getAppString(this, 1250), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                choosePicture();
                            }
                        }).show();

                isAllValid = false;
            }
        }
        return isAllValid;
    }

    /**
     * Field types that addAdminSimpleEditItem renders as a text box; isValid and
     * getAdminFieldsData use the same set, so a change here affects building, checking and saving
     * together.
     */
    private boolean isSupportedAdminField(String fieldTypeId) {
        return fieldTypeId.equals("1") || fieldTypeId.equals("19") || fieldTypeId.equals("9")
                || fieldTypeId.equals("14") || fieldTypeId.equals("4") || fieldTypeId.equals("20")
                || fieldTypeId.equals("3") || fieldTypeId.equals("2");
    }

    /**
     * Checks the first social row whose chosen network label equals type; every branch inside the
     * match ends with break or return, so later rows for the same network are not checked. It
     * returns true when there is no social section or the network is not shown as "E".
     */
    private boolean validateSocial(String type, int fieldRefId) {
        if (socialLayout == null) {
            return true;
        }
        FieldSettingVO filedSettingVO = getFiledSettingByType(fieldRefId);
        if (filedSettingVO != null && !filedSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
            return true;
        }

        int minRequired = 0;
        if (filedSettingVO != null) {
            minRequired = filedSettingVO.getMinAdd();
        }

        for (int j = 0; j < socialLayout.getChildCount(); j++) {
            View view = socialLayout.getChildAt(j);
            Spinner spinner = (Spinner) view.findViewById(R.id.btn_choice_type);

            if (spinner.getSelectedItem().toString().equalsIgnoreCase(type)) {

                EditText editText = (EditText) view.findViewById(R.id.editText);
                EditText editTextError = (EditText) view.findViewById(R.id.txtError);
                String value = editText.getText().toString().trim();
                // The prefix is removed first, so a row holding only "facebook.com/" counts as
                // empty; "@ab" for reference id 13 becomes "ab", whose 2 characters fail the
                // minimum of 3.
                value = getSocialValueWithoutPrefix(fieldRefId, value);
                if (TextUtils.isEmpty(value)) {
                    if (minRequired > 0) {
                        setErrorForOptionField(editText, editTextError,
                                getAppString(this, 1425).replace("%1$@#", filedSettingVO.getFieldLabel()));
                        setTobeFocused(editTextError);
                        return false;
                    } else {
                        setErrorForOptionField(editText, editTextError, null);
                        break;
                    }
                } else {
                    if (value.length() >= 3) {
                        minRequired--;
                        setErrorForOptionField(editText, editTextError, null);
                        break;
                    } else {
                        setErrorForOptionField(editText, editTextError,
                                getAppString(this, 1430).replace("%1$@#", filedSettingVO.getFieldLabel()));
                        setTobeFocused(editTextError);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A non-empty message shows the error line and tints the field red. A null or empty message
     * clears only a visible error, replacing the tinted background with a new drawable from the
     * constant state of a default CustomEditText that is created once and kept in dummy, so the
     * red tint is dropped.
     */
    private void setErrorForOptionField(EditText editText, EditText editTextError, String errorTxt) {
        if (!TextUtils.isEmpty(errorTxt)) {
            editTextError.setVisibility(View.VISIBLE);
            editTextError.setText(errorTxt);

            DrawableCompat.setTint(editText.getBackground(), ContextCompat
                    .getColor(this, R.color.profile_field_error_red));

        } else {
            if (editTextError.getVisibility() == View.VISIBLE) {
                editTextError.setVisibility(View.GONE);
                if (dummy == null) {
                    dummy = new CustomEditText(this);
                    dummy.setTypeface(FontManager.getInstance().getFont(getString(R.string.font_regular)));
                }

                ViewCompat.setBackground(editText, dummy.getBackground().getConstantState().newDrawable());

            }
        }
    }


    /**
     * Cuts the prefix length from the front when the value contains that reference id's prefix,
     * e.g. 11 with "facebook.com/jane" gives "jane". SocialTextWatcher keeps the prefix at the
     * start, which is what the substring relies on. Unknown reference ids return the value
     * unchanged.
     */
    private String getSocialValueWithoutPrefix(int fieldRefId, String value) {
        if (fieldRefId == 11) {
            if (value.contains(FACEBOOK_DEFAULT_TEXT)) {
                value = value.substring(FACEBOOK_DEFAULT_TEXT.length());

            }
        } else if (fieldRefId == 13) {
            if (value.contains(TWITTER_DEFAULT_TEXT)) {
                value = value.substring(TWITTER_DEFAULT_TEXT.length());

            }
        } else if (fieldRefId == 12) {
            if (value.contains(LINKED_IN_DEFAULT_TEXT)) {
                value = value.substring(LINKED_IN_DEFAULT_TEXT.length());

            }
        } else if (fieldRefId == 14) {
            if (value.contains(GOOGLE_PLUS_IN_DEFAULT_TEXT)) {
                value = value.substring(GOOGLE_PLUS_IN_DEFAULT_TEXT.length());

            }
        }
        return value;
    }

    /**
     * Stores the new profile as the logged-in profile for this event and marks the profile status
     * and login in preferences before leaving.
     */
    private void moveToDashboard(String newProfileId) {

        ProfileDAO.saveLoggedInProfileIdForEvent(newProfileId, EventEdgeApplication.EVENT_ID);

        EventPreferenceUtil.savePreference("profile_status",
                String.valueOf(2), EventEdgeApplication.EVENT_ID);
        EventPreferenceUtil.savePreference("logged_in", "1",
                EventEdgeApplication.EVENT_ID);

        // The transition extra is compared by reference, as its constant is an enum value. Coming
        // from the dashboard restarts it with reload flags and CLEAR_TOP; any other origin returns
        // RESULT_OK with the event id to the caller.
        if (getIntent().getSerializableExtra("arg_transition_from") == Constants.TransitionFrom.Dashboard) {
            Intent intent = new Intent(this, DashBoardActivity.class);
            intent.putExtra("arg_reload", true);
            intent.putExtra("arg_relogin", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra(ARG_EVENT_ID, EventEdgeApplication.EVENT_ID);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Builds the email section container only for a setting that exists and is not "H"; the
     * add-more button is shown when the setting allows more rows and is not "R", and each tap adds
     * an animated row.
     */
    public void addEmailLayout() {
        final FieldSettingVO fieldSettingVO = getFiledSettingByType(15);
        if (fieldSettingVO == null || fieldSettingVO.getShowOnDevice().equals("H")) {
            return;
        }
        final View customLay = inflater.inflate(R.layout.profile_add_custom_layout, null);
        emailLayout = (LinearLayout) customLay.findViewById(R.id.lytNewProfileInfo);
        CustomTextView btnAddMore = (CustomTextView) customLay.findViewById(R.id.btnAddMoreItem);

        btnAddMore.setText(getAppString(this, 1428).replace("%1$@#", fieldSettingVO.getFieldLabel()));

        btnAddMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEmailItem(null, true, true, false);
            }
        });

        if (fieldSettingVO.isAllowAddMore() && !fieldSettingVO.getShowOnDevice().equals("R")) {
            btnAddMore.setVisibility(View.VISIBLE);
        } else {
            btnAddMore.setVisibility(View.GONE);
        }
        profileFieldInfoLayout.addView(customLay);
    }


    /**
     * Same structure as the email section, for reference id 7.
     */
    public void addPhoneLayout() {
        final FieldSettingVO fieldSettingVO = getFiledSettingByType(7);
        if (fieldSettingVO == null || fieldSettingVO.getShowOnDevice().equals("H")) {
            return;
        }
        final View customLay = inflater.inflate(R.layout.profile_add_custom_layout, null);
        phoneLayout = (LinearLayout) customLay.findViewById(R.id.lytNewProfileInfo);
        CustomTextView btnAddMore = (CustomTextView) customLay.findViewById(R.id.btnAddMoreItem);

        btnAddMore.setText(getAppString(this, 1428).replace("%1$@#", fieldSettingVO.getFieldLabel()));


        if (fieldSettingVO.isAllowAddMore() && !fieldSettingVO.getShowOnDevice().equals("R")) {
            btnAddMore.setVisibility(View.VISIBLE);
        } else {
            btnAddMore.setVisibility(View.GONE);
        }

        btnAddMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhoneItem(null, true, true);
            }
        });
        profileFieldInfoLayout.addView(customLay);
    }

    CustomTextView btnAddMoreSocial;

    /**
     * Unlike the other sections this one is built even without a setting (the button text is then
     * empty); the add-more button always adds a row of social type "15".
     */
    public void addSocialLayout() {

        final FieldSettingVO fieldSettingVO = getFiledSettingByType(8);
        final View customLay = inflater.inflate(R.layout.profile_add_custom_layout, null);
        socialLayout = (LinearLayout) customLay.findViewById(R.id.lytNewProfileInfo);
        btnAddMoreSocial = (CustomTextView) customLay.findViewById(R.id.btnAddMoreItem);

        if (fieldSettingVO != null) {
            btnAddMoreSocial.setText(getAppString(this, 1428).replace("%1$@#", fieldSettingVO.getFieldLabel()));
        } else {
            btnAddMoreSocial.setText("");
        }

        if (checkIsAllowAddMore(8)) {
            btnAddMoreSocial.setVisibility(View.VISIBLE);
        } else {
            btnAddMoreSocial.setVisibility(View.GONE);
        }

        btnAddMoreSocial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addSocialItem(null, "15", true, true);
            }
        });
        profileFieldInfoLayout.addView(customLay);
    }

    CustomTextView btnAddMoreAddreess;

    /**
     * Same structure as the email section, for reference id 9.
     */
    public void addAddressLayout() {
        FieldSettingVO fieldSettingVO = getFiledSettingByType(9);
        if (fieldSettingVO == null || fieldSettingVO.getShowOnDevice().equals("H")) {
            return;
        }

        final View customLay = inflater.inflate(R.layout.profile_add_custom_layout, null);
        addressLayout = (LinearLayout) customLay.findViewById(R.id.lytNewProfileInfo);
        btnAddMoreAddreess = (CustomTextView) customLay.findViewById(R.id.btnAddMoreItem);
        btnAddMoreAddreess.setText(getAppString(this, 1428).replace("%1$@#", fieldSettingVO.getFieldLabel()));

        if (fieldSettingVO.isAllowAddMore() && !fieldSettingVO.getShowOnDevice().equals("R")) {
            btnAddMoreAddreess.setVisibility(View.VISIBLE);
        } else {
            btnAddMoreAddreess.setVisibility(View.GONE);
        }

        btnAddMoreAddreess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAddressItem(null, true, true);
            }
        });

        profileFieldInfoLayout.addView(customLay);
    }

    /**
     * Shows a removal confirmation built from template 1431 and the field label; the positive
     * button runs the supplied listener and the negative button only dismisses the dialog.
     */
    private class RemoveClickListener implements View.OnClickListener {
        private final Context context;
        private final String fieldLabel;
        private final DialogInterface.OnClickListener onSuccssClickListener;

        RemoveClickListener(Context context,
                            DialogInterface.OnClickListener onSuccssClickListener,
                            String fieldLabel) {
            this.context = context;
            this.onSuccssClickListener = onSuccssClickListener;
            this.fieldLabel = fieldLabel;

        }

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(context).setMessage(getAppString(context, 1431).replace("%1$@#", fieldLabel))
                    .setCancelable(true)
                    .setNegativeButton(AppStringsDAO.getAppString(context, 1000), null)
                    .setPositiveButton(AppStringsDAO.getAppString(context, 1008),
                            onSuccssClickListener)
                    .show();
        }
    }

    /**
     * Removes one email row: a stored contact id is recorded for deletion, the row is removed and
     * counted down, and showMiniumFields re-adds an empty row if the section drops below its
     * minimum. Exceptions are caught and dropped.
     */
    private class RemoveEmailListener implements DialogInterface.OnClickListener {
        private final ProfileContactVO contactVO;
        private final View toBeRemoved;

        RemoveEmailListener(ProfileContactVO contactVO, View toBeRemoved) {
            this.contactVO = contactVO;
            this.toBeRemoved = toBeRemoved;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                if (contactVO != null && contactVO.getContact_id() != null) {
                    deletedContactsArray.put(contactVO.getContact_id());
                }
                toBeRemoved.setVisibility(View.GONE);
                emailLayout.removeView(toBeRemoved);
                addedEmail--;
                showMiniumFields();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Phone counterpart of RemoveEmailListener.
     */
    private class RemovePhoneListener implements DialogInterface.OnClickListener {
        private final ProfileContactVO contactVO;
        private final View toBeRemoved;

        RemovePhoneListener(ProfileContactVO contactVO, View toBeRemoved) {
            this.contactVO = contactVO;
            this.toBeRemoved = toBeRemoved;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                if (contactVO != null && contactVO.getContact_id() != null) {
                    deletedContactsArray.put(contactVO.getContact_id());
                }
                toBeRemoved.setVisibility(View.GONE);
                phoneLayout.removeView(toBeRemoved);
                addedPhone--;
                showMiniumFields();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Address counterpart of RemoveEmailListener.
     */
    private class RemoveAddressListener implements DialogInterface.OnClickListener {
        private final ProfileContactVO contactVO;
        private final View toBeRemoved;

        RemoveAddressListener(ProfileContactVO contactVO, View toBeRemoved) {
            this.contactVO = contactVO;
            this.toBeRemoved = toBeRemoved;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                if (contactVO != null && contactVO.getContact_id() != null) {
                    deletedContactsArray.put(contactVO.getContact_id());
                }
                toBeRemoved.setVisibility(View.GONE);
                addressLayout.removeView(toBeRemoved);
                addedAddress--;
                showMiniumFields();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Social counterpart of RemoveEmailListener. The counter decremented follows the field type
     * given when the row was created, even if the user later switched the row's network.
     */
    private class DeleteSocialListener implements DialogInterface.OnClickListener {
        private ProfileContactVO contactVO = null;
        private View toBeRemoved = null;
        private String socialFieldType;

        DeleteSocialListener(String socialFieldType,
                             ProfileContactVO contactVO,
                             View toBeRemoved) {
            this.contactVO = contactVO;
            this.toBeRemoved = toBeRemoved;
            this.socialFieldType = socialFieldType;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                if (contactVO != null && contactVO.getContact_id() != null) {
                    deletedContactsArray.put(contactVO.getContact_id());
                }
                socialLayout.removeView(toBeRemoved);
                if ("15".equals(socialFieldType)) {
                    addedSocialFB--;
                } else if ("17".equals(socialFieldType)) {
                    addedSocialTwiter--;
                } else if ("16".equals(socialFieldType)) {
                    addedSocialLI--;
                } else if ("18".equals(socialFieldType)) {
                    addedSocialGoogle--;
                }
                showMiniumFields();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds the save request: top-level device, event and token keys, a "profile" object with the
     * fixed fields, "contacts" with "data" and optional "deleted" arrays, and "admin_fields" with
     * a "data" array. Missing fixed fields are left out, and empty contact or admin arrays leave
     * their key out. An exception stops filling, and the partly built object is still returned.
     */
    public JSONObject getProfileData(String imageName) {

        JSONObject profile = new JSONObject();
        try {
            // The app device id is loaded from preferences the first time it is needed and then
            // kept in the application-wide field.
            if (EventEdgeApplication.APP_DEVICE_ID == null) {
                EventEdgeApplication.APP_DEVICE_ID = EventPreferenceUtil.getPreference("app_device_id",
                        EventEdgeApplication.EVENT_ID);
            }
            profile.put("app_device_id", EventEdgeApplication.APP_DEVICE_ID);
            profile.put("event_id", EventEdgeApplication.EVENT_ID);
            profile.put("device_key", deviceKey);
            profile.put("app_version", EventEdgeApplication.versionName);
            profile.put("access_token", accessToken);

            JSONObject profileInfo = new JSONObject();

            if (etSalut != null) {
                profileInfo.put("salut", etSalut.getText().toString().trim());
            }
            if (etFnm != null) {
                profileInfo.put("fname", etFnm.getText().toString().trim());
            }
            if (etLnm != null) {
                profileInfo.put("lname", etLnm.getText().toString().trim());
            }
            if (etNickName != null) {
                profileInfo.put("nname", etNickName.getText().toString().trim());
            }
            if (etCompany != null) {
                profileInfo.put("company", etCompany.getText().toString().trim());
            }
            if (etJob != null) {
                profileInfo.put("title", etJob.getText().toString().trim());
            }
            if (chSearchable != null) {
                profileInfo.put("search", chSearchable.isChecked() ? "Y" : "N");
            }
            profileInfo.put("fk_event_id", EventEdgeApplication.EVENT_ID);

            if (!TextUtils.isEmpty(imageName)) {
                profileInfo.put("pic", imageName);
            }
            profile.put("profile", profileInfo);

            JSONArray contactArray = getContacts();
            if (contactArray != null && contactArray.length() > 0) {
                JSONObject objectContacts = new JSONObject();
                objectContacts.put("data", contactArray);

                if (deletedContactsArray != null && deletedContactsArray.length() > 0) {
                    objectContacts.put("deleted", deletedContactsArray);
                }
                profile.put("contacts", objectContacts);
            }
            JSONArray adminFields = getAdminFieldsData();
            if (adminFields != null && adminFields.length() > 0) {
                JSONObject objectAdminFiled = new JSONObject();
                objectAdminFiled.put("data", adminFields);
                profile.put("admin_fields", objectAdminFiled);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return profile;
    }

    /**
     * Returns "" for a null bitmap, which CreateProfileTask reads as "no picture to upload".
     */
    private String getProfilePic(Bitmap orginalBitmap) {
        if (orginalBitmap != null) {
            return CommonUtil.getBitmapBase64(orginalBitmap);
        }
        return "";
    }

    /**
     * Collects one entry per admin row found by its reference-id tag of 10. Switch rows always
     * give "Y" or "N"; a row with neither value nor stored data id is skipped, while a cleared
     * stored row is still sent with its id. "order" is the row's index among all children of
     * profileFieldInfoLayout, so an admin row that is the fifth child gets order 4.
     */
    private JSONArray getAdminFieldsData() {
        JSONArray jsonArray = new JSONArray();
        for (int j = 0; j < profileFieldInfoLayout.getChildCount(); j++) {
            View view = profileFieldInfoLayout.getChildAt(j);
            try {
                if (view.getTag(TAG_FIELD_REF_ID) != null && (int) view.getTag(TAG_FIELD_REF_ID) == 10) {
                    String value = null;
                    SwitchCompat chPublic = (SwitchCompat) view.findViewById(R.id.ch_public);
                    int fieldId = (int) view.getTag(TAG_FIELD_ID);
                    String fieldDataId = (String) view.getTag(TAG_FIELD_DATA_ID);
                    FieldSettingVO fieldSettingVO = fieldSettings.get(fieldId);
                    if (fieldSettingVO.getFieldTypeId().equals("26")) {
                        MultiSelectSpinner spinner = (MultiSelectSpinner) view.findViewById(R.id.btn_multi_choice);
                        value = spinner.getSelectedIds();
                    } else if (fieldSettingVO.getFieldTypeId().equals("25")) {
                        Spinner spinner = (Spinner) view.findViewById(R.id.btn_choice);
                        if (spinner.getSelectedItemPosition() > 0) {
                            MultiSelectSpinner.LabelValue labelValue = (MultiSelectSpinner.LabelValue) spinner.getSelectedItem();
                            value = labelValue.getValue();
                        }
                    } else if (fieldSettingVO.getFieldTypeId().equals("27")) {
                        SwitchCompat chSwitch = (SwitchCompat) view.findViewById(R.id.ch_switch);
                        if (chSwitch.isChecked()) {
                            value = "Y";
                        } else {
                            value = "N";
                        }
                    } else if (isSupportedAdminField(fieldSettingVO.getFieldTypeId())) {
                        EditText editText = (EditText) view.findViewById(R.id.editValue);
                        value = editText.getText().toString().trim();

                    }
                    if (TextUtils.isEmpty(value) && TextUtils.isEmpty(fieldDataId)) {
                        continue;
                    }

                    JSONObject json = new JSONObject();
                    try {
                        if (!TextUtils.isEmpty(fieldDataId)) {
                            json.put("id", fieldDataId);
                        }
                        json.put("ftype", fieldSettingVO.getFieldTypeId());
                        json.put("field_id", fieldId);
                        json.put("val", value);
                        if (chPublic != null) {
                            json.put("pub", chPublic.isChecked() ? "Y" : "N");
                        }
                        json.put("order", j);
                        jsonArray.put(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Appends the sections in a fixed order: email (ftype "2"), phone ("3"), address ("14"), then
     * social rows, whose ftype comes from each row's setting.
     */
    private JSONArray getContacts() {
        JSONArray contactJsonArray = new JSONArray();
        contactJsonArray = getFieldObject(emailLayout, contactJsonArray, "2", false);
        contactJsonArray = getFieldObject(phoneLayout, contactJsonArray, "3", false);
        contactJsonArray = getFieldObject(addressLayout, contactJsonArray, "14", false);
        contactJsonArray = getFieldObject(socialLayout, contactJsonArray, null, true);
        return contactJsonArray;
    }

    /**
     * Turns each row of one section into a contact entry, skipping rows with no value and no
     * stored id. For social rows the prefix is stripped only for that emptiness check, so "val"
     * still holds the full text such as "facebook.com/jane". Non-social rows add "ctype" from the
     * type spinner, and "order" is the row's index within its section.
     */
    private JSONArray getFieldObject(LinearLayout currentLayout,
                                     JSONArray contactJsonArray, String fieldId, boolean isSocial) {

        if (currentLayout == null) {
            return contactJsonArray;
        }
        for (int i = 0; i < currentLayout.getChildCount(); i++) {
            View view = currentLayout.getChildAt(i);

            EditText etValue = (EditText) view.findViewById(R.id.editText);
            String value = etValue.getText().toString().trim();
            FieldSettingVO fieldSettingVO = null;
            // Email rows get no field-id tag, so for them fieldSettingVO stays null and the fixed
            // ftype passed in is used.
            if (etValue.getTag(TAG_FIELD_ID) != null) {
                int fieldIdInner = (int) etValue.getTag(TAG_FIELD_ID);
                fieldSettingVO = fieldSettings.get(fieldIdInner);
                if (isSocial && fieldSettingVO != null) {
                    value = getSocialValueWithoutPrefix(
                            fieldSettingVO.getFieldRefId(), value);
                }
            }
            String fieldDataId = (String) etValue.getTag(TAG_FIELD_DATA_ID);

            if (TextUtils.isEmpty(value) && TextUtils.isEmpty(fieldDataId)) {
                continue;
            }

            JSONObject json = new JSONObject();
            Spinner spinnerType = (Spinner) view.findViewById(R.id.btn_choice_type);
            SwitchCompat chPublic = (SwitchCompat) view.findViewById(R.id.ch_public);
            try {
                if (!TextUtils.isEmpty(fieldDataId)) {
                    json.put("id", fieldDataId);
                }
                json.put("val", etValue.getText().toString().trim());

                if (fieldId != null) {
                    json.put("ftype", fieldId);
                } else {
                    if (fieldSettingVO != null) {
                        json.put("ftype",
                                getSocialTypeCode(fieldSettingVO.getFieldRefId()));
                    }
                }

                if (!isSocial) {
                    json.put("ctype",
                            getContactTypeCode(spinnerType.getSelectedItemPosition()));
                }
                if (chPublic != null) {
                    json.put("pub", chPublic.isChecked() ? "Y" : "N");
                }
                json.put("order", i);
                contactJsonArray.put(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return contactJsonArray;
    }

    /**
     * Position 2, the third label, falls through to "O".
     */
    private String getContactTypeCode(int position) {
        if (position == TYPE_HOME) {
            return "H";
        }
        if (position == TYPE_WORK) {
            return "W";
        }
        return "O";
    }

    //region Social

    private String getSocialTypeCode(int fieldRefId) {
        // Maps a social reference id to its contact field type: 11 to "15", 13 to "17", 12 to
        // "16", 14 to "18"; addSocialItem uses the reverse mapping, so both must change together.
        switch (fieldRefId) {
            case 11:
                return "15";
            case 13:
                return "17";
            case 12:
                return "16";
            case 14:
                return "18";
            default:
                return "";
        }
    }

    /**
     * Reacts to a new network on a social row: finds the chosen label's prefix and reference id,
     * swaps the row's watcher to the new prefix, replaces the old prefix in the text with the new
     * one and retags the row's field id.
     */
    private class SocialTypeChangeListener implements AdapterView.OnItemSelectedListener {

        private final EditText editValue;

        SocialTypeChangeListener(EditText editValue) {
            this.editValue = editValue;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            int fieldRefId = 0;
            String defaultText = null;
            String oldDefaultText = null;

            if (socialArraylist[position].equals(AppStringsDAO.getAppString(ProfileActivity.this, 1145))) {
                defaultText = FACEBOOK_DEFAULT_TEXT;
                fieldRefId = 11;
            } else if (socialArraylist[position].equals(AppStringsDAO.getAppString(ProfileActivity.this, 1147))) {
                defaultText = TWITTER_DEFAULT_TEXT;
                fieldRefId = 13;
            } else if (socialArraylist[position].equals(AppStringsDAO.getAppString(ProfileActivity.this, 1146))) {
                defaultText = LINKED_IN_DEFAULT_TEXT;
                fieldRefId = 12;
            } else if (socialArraylist[position].equals(AppStringsDAO.getAppString(ProfileActivity.this, 1148))) {
                defaultText = GOOGLE_PLUS_IN_DEFAULT_TEXT;
                fieldRefId = 14;
            }
            String value = "";
            if (!TextUtils.isEmpty(defaultText)) {
                // The watcher's prefix is changed before setText, so its onTextChanged sees text
                // that already starts with the new prefix and leaves it alone.
                SocialTextWatcher watcher = (SocialTextWatcher) editValue
                        .getTag(R.id.ch_public);
                oldDefaultText = watcher.getDefaultText();
                watcher.setDefaultText(defaultText);
            }
            // Pattern.quote makes the dots in a prefix literal; with "facebook.com/jane" switched
            // to reference id 13 the remainder is "jane" and the text becomes "@jane".
            if (!TextUtils.isEmpty(oldDefaultText)) {
                String currentText = editValue.getText().toString();
                currentText = currentText.replaceAll(Pattern.quote(oldDefaultText), "");
                value = currentText;
            }
            editValue.setText(defaultText + value);
            editValue.setSelection(editValue.length());
            FieldSettingVO filedSettingVO = getFiledSettingByType(fieldRefId);
            editValue.setTag(TAG_FIELD_ID, filedSettingVO.getFieldId());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    //endregion

    private class GetProfileTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // A failed sync is only printed; fieldSettings is reloaded in finally either way, so
            // the form is built from whatever settings are stored locally.
            try {
                ProfileSync sync = new ProfileSync(EventEdgeApplication.EVENT_ID, profileId);
                sync.syncAndSaveProfileFieldSettings();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fieldSettings = ProfileDAO.getFieldSettings(EventEdgeApplication.EVENT_ID);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread: it enables the Done button and builds the form, filled from
            // the stored profile in edit mode or padded with empty rows otherwise.
            super.onPostExecute(result);

            btnDone.setEnabled(true);

            if (isInEdit) {
                updateProfile();
            } else {
                init();
                showMiniumFields();
            }
        }

    }

    /**
     * Fills the form for an existing profile. init runs first because the rows and their EditTexts
     * must exist before values are set, and showMiniumFields runs last so the section counters
     * already include the stored rows.
     */
    private void updateProfile() {

        ProfileVO profileVO = ProfileDAO.getProfile(profileId, true);

        setRightActionBtn1Visibility(true);

        init();

        if (isFromLogin) {
            view.findViewById(R.id.layoutDone).setVisibility(View.VISIBLE);
        }

        if (etSalut != null) {
            etSalut.setText(profileVO.getSalutation());
        }
        if (etFnm != null) {
            etFnm.setText(profileVO.getFirstName());
        }
        if (etLnm != null) {
            etLnm.setText(profileVO.getLastName());
        }
        if (etNickName != null) {
            etNickName.setText(profileVO.getNickName());
        }
        if (etCompany != null) {
            etCompany.setText(profileVO.getCompany());
        }
        if (etJob != null) {
            etJob.setText(profileVO.getDesignation());
        }
        if (chSearchable != null) {
            chSearchable.setChecked(!profileVO.getSearchable().equals("N"));
        }

        // The stored picture name is kept as a tag so the save tasks can resend it when no new
        // picture is picked.
        imgProfile.setTag(R.id.imgProfile, profileVO.getPicture());

        if (!TextUtils.isEmpty(profileVO.getPicture())) {
            isPicSet = true;
            imgProfile.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path)
                    + profileVO.getPicture(), EventEdgeApplication.mImageLoader);
        } else {

            imgProfile.setImageUrl(null, EventEdgeApplication.mImageLoader);
        }

        ArrayList<ProfileContactVO> contacts = profileVO.getContactsList();
        String primaryEmailContactId = null;
        // The login email is matched against stored email contacts first so that it becomes the
        // single locked primary row; its contact id is kept so the loop below does not add it
        // again.
        if (contacts != null && contacts.size() > 0) {
            if (!android.text.TextUtils.isEmpty(primaryEmail)) {
                for (int i = 0; i < contacts.size(); i++) {
                    ProfileContactVO contact = contacts.get(i);
                    if (contact.getFk_field_type_id().equals("2")) {

                        if (primaryEmail.equals(contact.getValue())) {
                            primaryEmailContactId = contact.getContact_id();
                            addEmailItem(contact, false, true, true);
                            break;
                        }
                    }
                }
            }
            // When no stored contact matched, showPrimaryEmail adds the login email as a new,
            // unsaved primary row.
            if (!isPrimaryEmailAdded) {
                showPrimaryEmail();
            }
            for (int i = 0; i < contacts.size(); i++) {
                ProfileContactVO contact = contacts.get(i);

                switch (contact.getFk_field_type_id()) {
                    case "2":
                        if (TextUtils.isEmpty(primaryEmailContactId)
                                || !primaryEmailContactId.equals(contact.getContact_id())) {
                            addEmailItem(contact, false, true, false);
                        }
                        break;

                    case "3":
                        addPhoneItem(contact, false, true);
                        break;

                    case "14":
                        addAddressItem(contact, false, true);
                        break;

                    case "15":
                    case "17":
                    case "16":
                    case "18":
                        addSocialItem(contact, contact.getFk_field_type_id(),
                                false, true);
                        break;

                }
            }
        }

        showMiniumFields();
    }

    /**
     * Finds the spinner position of a social field type's label in the current network list;
     * returns -1 when that network is not listed.
     */
    private int getSocialTypePos(String fieldTypeId) {
        String[] stringArray = getSocialListArray();
        for (int i = 0; i < stringArray.length; i++) {
            if (fieldTypeId.equals("15")
                    && stringArray[i].equals(AppStringsDAO.getAppString(this, 1145))) {
                return i;
            } else if (fieldTypeId.equals("16")
                    && stringArray[i].equals(AppStringsDAO.getAppString(this, 1146))) {
                return i;
            } else if (fieldTypeId.equals("17")
                    && stringArray[i].equals(AppStringsDAO.getAppString(this, 1147))) {
                return i;
            } else if (fieldTypeId
                    .equals("18")
                    && stringArray[i].equals(AppStringsDAO.getAppString(this, 1148))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only "Y", in any case, counts as true; null and empty give false.
     */
    private boolean isTrue(String value) {
        if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("Y")) {
            return true;
        }
        return false;
    }

    /**
     * On API levels above 11 the row is added after a 400 ms delay through the inherited handler;
     * on older levels it gets the fade animation and is added at once.
     */
    private void addView(final LinearLayout lv, final View v) {
        if (Build.VERSION.SDK_INT > 11) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lv.addView(v);
                }
            }, 400);
        } else {
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade));
            lv.addView(v);
        }
    }

    /**
     * Adds the login email as a locked primary row with type "W" and the default public setting.
     * It has no contact id, so getFieldObject sends it without an "id".
     */
    private void showPrimaryEmail() {
        if (isPrimaryEmailAdded) {
            return;
        }
        ProfileContactVO vo = new ProfileContactVO();
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
            vo.setValue(EventPreferenceUtil.getPreference(
                    "user_email", "-1"));
        } else {
            vo.setValue(EventPreferenceUtil.getPreference(
                    "user_email", EventEdgeApplication.EVENT_ID));
        }
        vo.setContact_type("W");
        vo.setIspublic(defaultPublic ? "Y" : "N");
        addEmailItem(vo, false, false, true);
    }

    /**
     * Adds empty rows until each section reaches its setting's getMinAdd. Phone, address and each
     * social network also get one empty row when they have none and are shown as "E". For example,
     * a phone minimum of 2 with no rows adds two, and the one-row check then sees 2 and adds
     * nothing. Emails are covered by the primary email row instead.
     */
    private void showMiniumFields() {

        FieldSettingVO filedEmailSettingVO = getFiledSettingByType(15);
        if (!isPrimaryEmailAdded && addedEmail == 0) {
            showPrimaryEmail();
        }

        int emailsRequired = 0;
        if (filedEmailSettingVO == null) {
            emailsRequired = 0;
        } else {
            emailsRequired = filedEmailSettingVO.getMinAdd();
        }


        if (addedEmail < emailsRequired) {
            int remainingAdding = emailsRequired - addedEmail;
            for (int i = 0; i < remainingAdding; i++) {
                addEmailItem(null, false, false, false);
            }
        }

        FieldSettingVO filedPhoneSettingVO = getFiledSettingByType(7);

        int phoneRequired = 0;
        if (filedPhoneSettingVO == null) {
            phoneRequired = 0;
        } else {
            phoneRequired = filedPhoneSettingVO.getMinAdd();
        }


        if (addedPhone < phoneRequired) {
            int remainingAdding = phoneRequired - addedPhone;
            for (int i = 0; i < remainingAdding; i++) {
                addPhoneItem(null, false, false);
            }
        }
        // if minimum not there add one
        if (addedPhone == 0 && filedPhoneSettingVO != null
                && filedPhoneSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
            addPhoneItem(null, false, false);
        }


        FieldSettingVO filedAddressSettingVO = getFiledSettingByType(9);
        int addressRequired = 0;
        if (filedAddressSettingVO == null) {
            addressRequired = 0;
        } else {
            addressRequired = filedAddressSettingVO.getMinAdd();
        }


        if (addedAddress < addressRequired) {
            int remainingAdding = addressRequired - addedAddress;
            for (int i = 0; i < remainingAdding; i++) {
                addAddressItem(null, false, false);
            }
        }

        // if minimum not there add one
        if (addedAddress == 0 && filedAddressSettingVO != null
                && filedAddressSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
            addAddressItem(null, false, false);
        }


        FieldSettingVO filedFacebookSettingVO = getFiledSettingByType(11);
        int fbRequired = 0;
        if (filedFacebookSettingVO == null) {
            fbRequired = 0;
        } else {
            fbRequired = filedFacebookSettingVO.getMinAdd();
        }


        if (addedSocialFB < fbRequired) {
            int remainingAdding = fbRequired - addedSocialFB;
            for (int i = 0; i < remainingAdding; i++) {
                addSocialItem(null, "15", false, false);
            }
        }
        // if minimum not there add one
        if (addedSocialFB == 0 && filedFacebookSettingVO != null
                && filedFacebookSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
            addSocialItem(null, "15", false, false);
        }

        FieldSettingVO filedTwitterSettingVO = getFiledSettingByType(13);
        int twitterRequired = 0;
        if (filedTwitterSettingVO == null) {
            twitterRequired = 0;
        } else {
            twitterRequired = filedTwitterSettingVO.getMinAdd();
        }


        if (addedSocialTwiter < twitterRequired) {
            int remainingAdding = twitterRequired - addedSocialTwiter;
            for (int i = 0; i < remainingAdding; i++) {
                addSocialItem(null, "17", false, false);
            }
        }

        // if minimum not there add one
        if (addedSocialTwiter == 0 && filedTwitterSettingVO != null
                && filedTwitterSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
            addSocialItem(null, "17", false, false);
        }

        FieldSettingVO filedLinkedInSettingVO = getFiledSettingByType(12);
        int linkedInRequired = 0;
        if (filedLinkedInSettingVO == null) {
            linkedInRequired = 0;
        } else {
            linkedInRequired = filedLinkedInSettingVO.getMinAdd();
        }


        if (addedSocialLI < linkedInRequired) {
            int remainingAdding = linkedInRequired - addedSocialLI;
            for (int i = 0; i < remainingAdding; i++) {
                addSocialItem(null, "16", false, false);
            }
        }

        // if minimum not there add one
        if (addedSocialLI == 0 && filedLinkedInSettingVO != null
                && filedLinkedInSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
            addSocialItem(null, "16", false, false);
        }


        FieldSettingVO filedGooglePlusSettingVO = getFiledSettingByType(14);
        int googleRequired = 0;
        if (filedGooglePlusSettingVO == null) {
            googleRequired = 0;
        } else {
            googleRequired = filedGooglePlusSettingVO.getMinAdd();
        }


        if (addedSocialGoogle < googleRequired) {
            int remainingAdding = googleRequired - addedSocialGoogle;
            for (int i = 0; i < remainingAdding; i++) {
                addSocialItem(null, "18", false, false);
            }
        }

        // if minimum not there add one
        if (addedSocialGoogle == 0 && filedGooglePlusSettingVO != null
                && filedGooglePlusSettingVO.getShowOnDevice().equalsIgnoreCase("E")) {
            addSocialItem(null, "18", false, false);
        }


        // With no social rows at all, the social add-more button is hidden.
        if (addedSocialFB + addedSocialGoogle + addedSocialLI + addedSocialTwiter == 0
                && btnAddMoreSocial != null) {
            btnAddMoreSocial.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one email row. Rows added by code (not animated) mark a required label in the hint, and
     * the delete button is hidden for the primary row and for rows added while addedEmail is still
     * below the minimum. With a minimum of 1, the first row gets no delete button and the second
     * does. The local emailLayout is the new row; this.emailLayout is the section container.
     */
    private void addEmailItem(ProfileContactVO vo, boolean animate, boolean addFocus, boolean isPrimary) {

        if (emailLayout == null) {
            return;
        }

        if (isPrimary) {
            isPrimaryEmailAdded = true;
        }

        View emailLayout = inflater.inflate(R.layout.profile_edit_field_with_options, null);
        Spinner spnrChoiceType = (Spinner) emailLayout.findViewById(R.id.btn_choice_type);
        spnrChoiceType.setAdapter(new ArrayAdapter<String>(this,
                R.layout.profile_field_option_spinner_item, typeChoice));
        EditText editText = (EditText) emailLayout.findViewById(R.id.editText);
        TextInputLayout textInputLayout = (TextInputLayout) emailLayout.findViewById(R.id.inputText);
        setHintTypeface(textInputLayout);
        FieldSettingVO filedSettingVO = getFiledSettingByType(15);
        if (filedSettingVO != null) {
            String str = null;
            if (filedSettingVO.isRequired() && !animate) {
                str = getAppString(this, 1427).replace("%1$@#", filedSettingVO.getFieldLabel());
            } else {
                str = filedSettingVO.getFieldLabel();
            }
            textInputLayout.setHint(str);
        }

        TextView textView = (TextView) emailLayout.findViewById(R.id.btn_delete);
        textView.setText(getAppString(this, 1426).replace("%1$@#", filedSettingVO.getFieldLabel()));
        SwitchCompat chPublic = (SwitchCompat) emailLayout.findViewById(R.id.ch_public);
        chPublic.setText(lblPrivate);
        if (preConnected) {
            chPublic.setVisibility(View.GONE);
        }
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // A show-on-device value of "R" locks the type spinner and text and hides the delete
        // button.
        if (filedSettingVO.getShowOnDevice().equals("R")) {
            spnrChoiceType.setEnabled(false);
            editText.setEnabled(false);
            editText.setFocusable(false);
            textView.setVisibility(View.GONE);
        }
        int remove = 0;
        if (filedSettingVO != null) {
            remove = filedSettingVO.getMinAdd();
        }
        if (isPrimary || addedEmail < remove) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setOnClickListener(new RemoveClickListener(this,
                    new RemoveEmailListener(vo, emailLayout),
                    filedSettingVO.getFieldLabel()));
        }
        if (vo != null) {
            editText.setText(vo.getValue());
            int pos = getChoicePos(vo.getContact_type());
            if (pos >= 0) {
                spnrChoiceType.setSelection(pos);
            }
            chPublic.setChecked(isTrue(vo.getIspublic()));
            editText.setTag(TAG_FIELD_DATA_ID, vo.getContact_id());
            // The primary row cannot be edited: no key listener, not focusable, grey text, no
            // divider or type spinner, and its right padding set to its left padding to fill the
            // space the spinner used.
            if (isPrimary) {
                editText.setKeyListener(null);
                editText.setFocusable(false);
                editText.setTextColor(Color.GRAY);
                editText.setCompoundDrawablePadding(0);
                emailLayout.findViewById(R.id.imageViewLine).setVisibility(View.GONE);
                spnrChoiceType.setVisibility(View.GONE);
                editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(),
                        editText.getPaddingLeft(), editText.getPaddingBottom());
            }
        } else {
            chPublic.setChecked(defaultPublic);
        }
        if (animate) {
            addView(this.emailLayout, emailLayout);
            editText.requestFocus();
        } else {
            this.emailLayout.addView(emailLayout);
        }
        // The count is raised after the row is added, so the delete check above compared against
        // the count before this row.
        addedEmail++;
    }

    /**
     * Adds one address row; it returns early without a container or setting. Rows added with
     * addFocus false, as showMiniumFields does, get no delete button, and neither do rows that
     * fill the minimum.
     */
    private void addAddressItem(ProfileContactVO vo, boolean animate, boolean addFocus) {
        if (addressLayout == null) {
            return;
        }
        FieldSettingVO filedSettingVO = getFiledSettingByType(9);
        if (filedSettingVO == null) {
            return;
        }

        LinearLayout subLayout = new LinearLayout(this);
        subLayout.setOrientation(LinearLayout.VERTICAL);
        View view = inflater.inflate(R.layout.profile_edit_field_with_options, null);
        Spinner spnrChoiceType = (Spinner) view.findViewById(R.id.btn_choice_type);
        spnrChoiceType.setAdapter(new ArrayAdapter<String>(this,
                R.layout.profile_field_option_spinner_item,
                typeChoice));
        EditText editText = (EditText) view.findViewById(R.id.editText);
        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.inputText);
        setHintTypeface(textInputLayout);

        String str = null;
        if (filedSettingVO.isRequired() && !animate) {
            str = getAppString(this, 1427).replace("%1$@#", filedSettingVO.getFieldLabel());
        } else {
            str = filedSettingVO.getFieldLabel();
        }
        textInputLayout.setHint(str);

        TextView textView = (TextView) view.findViewById(R.id.btn_delete);
        textView.setText(getAppString(this, 1426).replace("%1$@#", filedSettingVO.getFieldLabel()));
        SwitchCompat chPublic = (SwitchCompat) view.findViewById(R.id.ch_public);
        chPublic.setText(lblPrivate);
        if (preConnected) {
            chPublic.setVisibility(View.GONE);
        }
        if (filedSettingVO.getShowOnDevice().equals("R")) {
            spnrChoiceType.setEnabled(false);
            editText.setEnabled(false);
            textView.setVisibility(View.GONE);
        }
        int remove = 0;
        if (filedSettingVO != null) {
            remove = filedSettingVO.getMinAdd();
        }
        if (!addFocus || addedAddress < remove) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setOnClickListener(new RemoveClickListener(this,
                    new RemoveAddressListener(vo, view),
                    filedSettingVO.getFieldLabel()));
        }

        if (vo != null) {
            editText.setText(vo.getValue());
            int pos = getChoicePos(vo.getContact_type());
            if (pos >= 0) {
                spnrChoiceType.setSelection(pos);
            }
            chPublic.setChecked(isTrue(vo.getIspublic()));
            editText.setTag(TAG_FIELD_DATA_ID, vo.getContact_id());

        } else {
            chPublic.setChecked(defaultPublic);
        }
        // The field-id tag on the EditText is read back by getFieldObject.
        editText.setTag(TAG_FIELD_ID, filedSettingVO.getFieldId());
        if (animate) {
            addView(addressLayout, view);
            editText.requestFocus();
        } else {
            addressLayout.addView(view);
        }
        addedAddress++;
    }

    /**
     * Adds one phone row with the same rules as addAddressItem, plus a phone keyboard.
     */
    private void addPhoneItem(ProfileContactVO vo, boolean animate, boolean addFocus) {
        FieldSettingVO filedSettingVO = getFiledSettingByType(7);
        if (phoneLayout == null || filedSettingVO == null) {
            return;
        }
        View view = inflater.inflate(R.layout.profile_edit_field_with_options, null);
        Spinner spnrChoiceType = (Spinner) view.findViewById(R.id.btn_choice_type);
        spnrChoiceType.setAdapter(new ArrayAdapter<String>(this,
                R.layout.profile_field_option_spinner_item,
                typeChoice));
        EditText editText = (EditText) view.findViewById(R.id.editText);

        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.inputText);
        String str = null;
        if (filedSettingVO.isRequired() && !animate) {
            str = getAppString(this, 1427).replace("%1$@#", filedSettingVO.getFieldLabel());
        } else {
            str = filedSettingVO.getFieldLabel();
        }
        textInputLayout.setHint(str);
        setHintTypeface(textInputLayout);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);

        TextView textView = (TextView) view.findViewById(R.id.btn_delete);

        textView.setText(getAppString(this, 1426).replace("%1$@#", filedSettingVO.getFieldLabel()));

        SwitchCompat chPublic = (SwitchCompat) view.findViewById(R.id.ch_public);
        chPublic.setText(lblPrivate);
        if (preConnected) {
            chPublic.setVisibility(View.GONE);
        }
        if (filedSettingVO.getShowOnDevice().equals("R")) {
            spnrChoiceType.setEnabled(false);
            editText.setEnabled(false);
            textView.setVisibility(View.GONE);
        }
        int remove = 0;
        if (filedSettingVO != null) {
            remove = filedSettingVO.getMinAdd();
        }

        if (!addFocus || addedPhone < remove) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setOnClickListener(new RemoveClickListener(this,
                    new RemovePhoneListener(vo, view),
                    filedSettingVO.getFieldLabel()));
        }

        if (vo != null) {
            editText.setText(vo.getValue());
            int pos = getChoicePos(vo.getContact_type());
            if (pos >= 0) {
                spnrChoiceType.setSelection(pos);
            }
            chPublic.setChecked(isTrue(vo.getIspublic()));
            editText.setTag(TAG_FIELD_DATA_ID, vo.getContact_id());

        } else {
            chPublic.setChecked(defaultPublic);
        }


        editText.setTag(TAG_FIELD_ID, filedSettingVO.getFieldId());
        if (animate) {
            addView(phoneLayout, view);
            editText.requestFocus();
        } else {
            phoneLayout.addView(view);
        }
        addedPhone++;
    }

    /**
     * Despite the parameter name, this matches the setting's reference id and returns the first
     * match in key order, or null when none exists.
     */
    private FieldSettingVO getFiledSettingByType(int fieldTypeId) {

        for (int j = 0; j < fieldSettings.size(); j++) {
            int key = fieldSettings.keyAt(j);
            FieldSettingVO filedSettingVO = fieldSettings.get(key);
            if (filedSettingVO != null && filedSettingVO.getFieldRefId() == fieldTypeId) {
                return filedSettingVO;
            }
        }
        return null;
    }

    /**
     * Adds one social row for a contact field type ("15", "17", "16" or "18"), mapping it to
     * reference id 11, 13, 12 or 14. Any other type, a missing setting or a show-on-device value
     * of "H" adds nothing. The delete label uses the social section's setting (reference id 8).
     */
    private void addSocialItem(ProfileContactVO vo, String fieldType, boolean animate, boolean addFocus) {
        if (socialLayout == null) {
            return;
        }

        int fieldRefId = 0;
        switch (fieldType) {
            case "15":
                fieldRefId = 11;
                break;
            case "17":
                fieldRefId = 13;
                break;
            case "16":
                fieldRefId = 12;
                break;
            case "18":
                fieldRefId = 14;
                break;
        }

        FieldSettingVO filedSettingVO = getFiledSettingByType(fieldRefId);

        if (filedSettingVO == null || filedSettingVO.getShowOnDevice().equalsIgnoreCase("H")) {
            return;
        }
        View view = inflater.inflate(R.layout.profile_edit_field_with_options, null);

        Spinner spnrChoiceType = (Spinner) view.findViewById(R.id.btn_choice_type);
        spnrChoiceType.setAdapter(new ArrayAdapter<String>(this,
                R.layout.profile_field_option_spinner_item,
                getSocialListArray()));
        FieldSettingVO filedSettingVOLB = getFiledSettingByType(8);

        EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setMaxLines(1);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.inputText);

        String str1 = null;
        if (filedSettingVO.isRequired() && !animate) {
            str1 = getAppString(this, 1427).replace("%1$@#", filedSettingVO.getFieldLabel());
        } else {
            str1 = filedSettingVO.getFieldLabel();
        }
        textInputLayout.setHint(str1);
        setHintTypeface(textInputLayout);
        TextView textView = (TextView) view.findViewById(R.id.btn_delete);
        textView.setText(getAppString(this, 1426).replace("%1$@#", filedSettingVOLB.getFieldLabel()));
        SwitchCompat chPublic = (SwitchCompat) view.findViewById(R.id.ch_public);
        chPublic.setText(lblPrivate);
        if (preConnected) {
            chPublic.setVisibility(View.GONE);
        }

        int remove = 0;
        String defaultText = null;
        if (filedSettingVO != null) {
            remove = filedSettingVO.getMinAdd();
        }
        // Each counter is compared before it is incremented: the delete button is offered only
        // when the caller allows it and the network already had at least its minimum number of
        // rows.
        if (fieldRefId == 11) {
            addFocus = addFocus && addedSocialFB >= remove;
            addedSocialFB++;
            defaultText = FACEBOOK_DEFAULT_TEXT;
        } else if (fieldRefId == 13) {
            addFocus = addFocus && addedSocialTwiter >= remove;
            addedSocialTwiter++;
            defaultText = TWITTER_DEFAULT_TEXT;
        } else if (fieldRefId == 12) {
            addFocus = addFocus && addedSocialLI >= remove;
            addedSocialLI++;
            defaultText = LINKED_IN_DEFAULT_TEXT;
        } else if (fieldRefId == 14) {
            addFocus = addFocus && addedSocialGoogle >= remove;
            addedSocialGoogle++;
            defaultText = GOOGLE_PLUS_IN_DEFAULT_TEXT;

        }

        // The watcher is stored on the EditText so SocialTypeChangeListener can change its prefix
        // later.
        if (!TextUtils.isEmpty(defaultText)) {
            SocialTextWatcher watcher = new SocialTextWatcher(editText, defaultText);
            editText.addTextChangedListener(watcher);
            editText.setTag(TAG_FIELD_REF_ID, watcher);
        }

        if (addFocus) {
            textView.setOnClickListener(new RemoveClickListener(this,
                    new DeleteSocialListener(fieldType,
                            vo, view), filedSettingVOLB.getFieldLabel()));
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
        if (filedSettingVO.getShowOnDevice().equals("R")) {
            spnrChoiceType.setEnabled(false);
            editText.setEnabled(false);

            textView.setVisibility(View.GONE);
        }


        // Stored values get the prefix put in front unless they already start with it, so "jane"
        // for type "15" is shown as "facebook.com/jane".
        if (vo != null) {
            String value = vo.getValue();
            if (!android.text.TextUtils.isEmpty(value)
                    && !value.startsWith(defaultText)) {
                value = defaultText + value;
            }
            editText.setText(value);
            int pos = getSocialTypePos(vo.getFk_field_type_id());
            if (pos >= 0) {
                spnrChoiceType.setSelection(pos);
            }
            chPublic.setChecked(isTrue(vo.getIspublic()));
            editText.setTag(TAG_FIELD_DATA_ID, vo.getContact_id());
        } else {
            spnrChoiceType.setSelection(getSocialTypePos(fieldType));
            chPublic.setChecked(defaultPublic);
        }


        editText.setTag(TAG_FIELD_ID, filedSettingVO.getFieldId());
        if (animate) {
            addView(socialLayout, view);
            editText.requestFocus();
        } else {
            socialLayout.addView(view);
        }
        // Setting the empty text again fires the watcher, which finds no prefix and replaces the
        // text with the prefix alone; text that already equals the prefix is shown grey.
        String currentText = editText.getText().toString().trim();
        if (currentText.length() == 0) {
            editText.setText(currentText);
        } else if (currentText.equals(defaultText)) {
            editText.setTextColor(Color.GRAY);
        }

        // The listener is attached last. Spinner selection callbacks are delivered after layout,
        // so the initial selection also goes through SocialTypeChangeListener, which rewrites the
        // prefix and the field-id tag to match. A stored row whose network is not in the list
        // skips that initial callback, so it keeps its own type until the user picks one.
        final boolean keepStoredType = vo != null && getSocialTypePos(vo.getFk_field_type_id()) < 0;
        spnrChoiceType.setOnItemSelectedListener(new SocialTypeChangeListener(editText) {
            private boolean skipInitial = keepStoredType;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (skipInitial) {
                    skipInitial = false;
                    return;
                }
                super.onItemSelected(parent, view, position, id);
            }
        });


    }

    /**
     * Matches a stored contact type against the value_choice resource array, ignoring case; -1
     * leaves the spinner on its first entry.
     */
    private int getChoicePos(String contact_type) {
        if (!TextUtils.isEmpty(contact_type)) {
            String[] stringArray = getResources().getStringArray(R.array.value_choice);
            for (int i = 0; i < stringArray.length; i++) {
                if (contact_type.equalsIgnoreCase(stringArray[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Lists a network when its setting exists and either has a minimum above zero or is shown as
     * "E", in the order of reference ids 11, 12, 13, 14. The result is cached, so settings loaded
     * later do not change it.
     */
    private String[] getSocialListArray() {
        if (socialArraylist == null) {
            ArrayList<String> list = new ArrayList<String>();
            FieldSettingVO filedFacebookSettingVO = getFiledSettingByType(11);
            if (filedFacebookSettingVO != null &&
                    (filedFacebookSettingVO.getMinAdd() > 0 ||
                            filedFacebookSettingVO.getShowOnDevice().equalsIgnoreCase("E"))) {
                list.add(AppStringsDAO.getAppString(this, 1145));
            }
            FieldSettingVO filedLinkedinSettingVO = getFiledSettingByType(12);
            if (filedLinkedinSettingVO != null &&
                    (filedLinkedinSettingVO.getMinAdd() > 0 ||
                            filedLinkedinSettingVO.getShowOnDevice().equalsIgnoreCase("E"))) {
                list.add(AppStringsDAO.getAppString(this, 1146));
            }
            FieldSettingVO filedTwitterSettingVO = getFiledSettingByType(13);
            if (filedTwitterSettingVO != null &&
                    (filedTwitterSettingVO.getMinAdd() > 0 ||
                            filedTwitterSettingVO.getShowOnDevice().equalsIgnoreCase("E"))) {
                list.add(AppStringsDAO.getAppString(this, 1147));
            }
            FieldSettingVO filedGplusSettingVO = getFiledSettingByType(14);
            if (filedGplusSettingVO != null &&
                    (filedGplusSettingVO.getMinAdd() > 0 ||
                            filedGplusSettingVO.getShowOnDevice().equalsIgnoreCase("E"))) {
                list.add(AppStringsDAO.getAppString(this, 1148));
            }
            socialArraylist = list.toArray(new String[]{});
        }

        return socialArraylist;
    }

    /**
     * Keeps a prefix at the start of a social field. Any edit that removes it resets the whole
     * text to the prefix, so deleting one character of "facebook.com/" gives "facebook.com/"
     * again. The setText inside onTextChanged fires the watcher again, which then finds the prefix
     * and stops.
     */
    private class SocialTextWatcher implements TextWatcher {
        private final EditText editText;
        private String defaultText;

        SocialTextWatcher(EditText editText, String defaultText) {
            this.editText = editText;
            this.defaultText = defaultText;
        }

        String getDefaultText() {
            return defaultText;
        }

        void setDefaultText(String defaultText) {
            this.defaultText = defaultText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String currentText = s.toString();
            if (!currentText.startsWith(defaultText)) {
                editText.setText(defaultText);
                editText.setSelection(defaultText.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text that is only the prefix, or shorter, is shown grey; anything longer is shown
            // black.
            String currentText = s.toString().trim();
            if (currentText.length() < defaultText.length() ||
                    currentText.equals(defaultText)) {
                editText.setTextColor(Color.GRAY);
            } else {
                editText.setTextColor(Color.BLACK);
            }

        }

    }

    /**
     * Opens ImageCropActivity on the chosen file; the result returns to onActivityResult under
     * REQUEST_CROP.
     */
    private void moveToCrop(String path, boolean isStart) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra(ImageCropActivity.IMAGE_PATH, path);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Only the file path is passed on; the bitmap kept for upload comes from the cropped file.
     */
    @Override
    public void onImageSelect(Bitmap bitmap, String path) {
        moveToCrop(path, true);
    }

    /**
     * On a successful crop the cropped file is decoded and then deleted, so it must be read before
     * DeleteFileTask runs. A decoded bitmap replaces the network image with imgProfileLocal and
     * sets isPicSet; a null result shows string 1334 and keeps the previous picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == REQUEST_CROP && resultCode == RESULT_OK) {
            String filename = result.getExtras().getString("croppedImage");

            profileImage =
                    CommonUtil.getLargeEfficientBitmap(ProfileActivity.this, filename);

            new DeleteFileTask().delete(filename);
            if (profileImage != null) {
                isPicSet = true;

                imgProfile.setVisibility(View.GONE);
                imgProfileLocal.setVisibility(View.VISIBLE);
                imgProfileLocal.setImageBitmap(profileImage);
            } else {
                showMessage(ProfileActivity.this,
                        AppStringsDAO.getAppString(this, 1334));
            }
        }
    }

    /**
     * When non-empty, getAppString returns these instead of the stored string for the matching
     * key.
     */
    private String arg1Required;
    private String addArg1;
    private String removeArg1;
    private String pleaseEnterArg1;
    private String arg1IsRequired;
    private String pleaseEnterValidArg1;
    private String removeConfMsgArg1;

    /**
     * Resolves the seven template keys used for field messages, each with a "%1$@#" placeholder
     * for the label, preferring a non-empty override field; any other key goes straight to
     * AppStringsDAO.
     */
    private String getAppString(Context context, int key) {
        switch (key) {
            case 1427:
                return TextUtils.isEmpty(arg1Required) ? AppStringsDAO.getAppString(context, 1427) : arg1Required;
            case 1428:
                return TextUtils.isEmpty(addArg1) ? AppStringsDAO.getAppString(context, 1428) : addArg1;
            case 1426:
                return TextUtils.isEmpty(removeArg1) ? AppStringsDAO.getAppString(context, 1426) : removeArg1;

            case 1429:
                return TextUtils.isEmpty(pleaseEnterArg1) ? AppStringsDAO.getAppString(context, 1429) : pleaseEnterArg1;
            case 1425:
                return TextUtils.isEmpty(arg1IsRequired) ? AppStringsDAO.getAppString(context, 1425) : arg1IsRequired;
            case 1430:
                return TextUtils.isEmpty(pleaseEnterValidArg1) ? AppStringsDAO.getAppString(context, 1430) : pleaseEnterValidArg1;

            case 1431:
                return TextUtils.isEmpty(removeConfMsgArg1) ? AppStringsDAO.getAppString(context, 1431) : removeConfMsgArg1;
            default:
                return AppStringsDAO.getAppString(context, key);
        }
    }

}
