/*
 * Runs a help request form for name, email, phone, description and an "include info" switch, then
 * posts it through AccountsAPI.postHelp on a background task. On open, name, email and phone are
 * prefilled from preferences scoped by eventId, falling back to the login email or profile values.
 * A shared TextWatcher keeps the reset button enabled only while a text field holds non-blank
 * text. Reset asks for confirmation first and clears the form only on the dialog's positive
 * button. A successful submit stores the entered contact details for the next prefill and closes
 * the screen after a short delay.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.material.textfield.TextInputLayout;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;

import org.json.JSONObject;

/**
 * Acts as the click listener for both buttons and as the listener for the reset confirmation
 * dialog, so the dialog callbacks below belong to the reset flow.
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener, ISimpleDialogListener {


    private ActionProcessButton btnSubmit;
    private ActionProcessButton btnReset;
    private EditText editName;
    private EditText editEmail;
    private EditText editPhone;
    private EditText editDesc;
    private SwitchCompat chkIncludeInfo;
    /**
     * Scopes every help_user_* preference read in onCreate and written in DoSubmit; "-1" for the
     * Pre login type, otherwise the current event id.
     */
    private String eventId;
    private TextInputLayout inputName;
    private TextInputLayout inputEmail;
    private TextInputLayout inputPhone;
    private TextInputLayout inputDescription;

    /**
     * Shared by all four text fields, so every edit re-evaluates the reset button from the full
     * form state rather than only the changed field.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fields are trimmed first, so a name of "   " alone counts as empty and leaves reset
            // disabled. The switch is not considered.
            if (editDesc.getText().toString().trim().length() <= 0 &&
                    editEmail.getText().toString().trim().length() <= 0 &&
                    editName.getText().toString().trim().length() <= 0 &&
                    editPhone.getText().toString().trim().length() <= 0)
                btnReset.setEnabled(false);
            else
                btnReset.setEnabled(true);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = inflater.inflate(R.layout.help_form, getMiddleContent());
        // The intent extra chooses between a back link and the home button; missing extras fall
        // through to the home button.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("extra_backLinkVisible", false))
            setBackButton();
        else
            setHomeButton();


        setModuleName(AppStringsDAO.getAppString(this, 1042));

        inputName = (TextInputLayout) findViewById(R.id.inputName);
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        txtLabel.setText(AppStringsDAO.getAppString(this, 1189));
        inputName.setHint(AppStringsDAO.getAppString(this, 1044));
        inputEmail = (TextInputLayout) findViewById(R.id.inputEmail);
        inputEmail.setHint(AppStringsDAO.getAppString(this, 1190));

        inputPhone = (TextInputLayout) findViewById(R.id.inputPhone);
        inputPhone.setHint(AppStringsDAO.getAppString(this, 1191));

        inputDescription = (TextInputLayout) findViewById(R.id.inputDescription);
        inputDescription.setHint(AppStringsDAO.getAppString(this, 1099));


        // The edit fields are found in the inflated form view, while the TextInputLayout wrappers
        // above are looked up on the activity.
        editName = (EditText) contentView.findViewById(R.id.editName);
        editEmail = (EditText) contentView.findViewById(R.id.editEmail);
        editPhone = (EditText) contentView.findViewById(R.id.editPhone);
        editDesc = (EditText) contentView.findViewById(R.id.editDescription);


        btnSubmit = (ActionProcessButton) contentView.findViewById(R.id.buttonSubmit);
        btnSubmit.setLoadingText(AppStringsDAO.getAppString(this, 1084).toUpperCase());
        btnSubmit.setText(AppStringsDAO.getAppString(this, 1124).toUpperCase());
        btnSubmit.setCompleteText(AppStringsDAO.getAppString(this, 1194).toUpperCase());
        btnSubmit.setColorNormal(ThemeUtil.getInstance().getTopColor(), GraphicsUtil.getDarkerColor(ThemeUtil.getInstance().getTopColor()));
        // Base theme 0 gets black button text; any other value gets white.
        btnSubmit.setTextColor(ContextCompat.getColor(this, ThemeUtil.getInstance().getBaseTheme() == 0 ? R.color.theme_black_text : R.color.theme_white_text));
        btnReset = (ActionProcessButton) contentView.findViewById(R.id.buttonReset);
        btnReset.setText(AppStringsDAO.getAppString(this, 1193).toUpperCase());
        btnReset.setLoadingText(AppStringsDAO.getAppString(this, 1084).toUpperCase());

        btnSubmit.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
        btnReset.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));

        chkIncludeInfo = (SwitchCompat) contentView.findViewById(R.id.chAttachLog);
        chkIncludeInfo.setText(AppStringsDAO.getAppString(this, 1192));
        // The watchers are attached before the prefill calls at the end of onCreate, so those
        // setText calls fire the watcher and enable reset when any prefilled value is non-blank.
        editDesc.addTextChangedListener(watcher);
        editEmail.addTextChangedListener(watcher);
        editName.addTextChangedListener(watcher);
        editPhone.addTextChangedListener(watcher);


        editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editPhone.setInputType(InputType.TYPE_CLASS_PHONE);


        editDesc.setMaxLines(10);
        editDesc.setSingleLine(false);
        btnSubmit.setOnClickListener(this);
        btnReset.setOnClickListener(this);


        // Must run before the prefill lookups below, which key on eventId.
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre)
            eventId = "-1";
        else
            eventId = EventEdgeApplication.EVENT_ID;

        String email = null, phone = null, name = null;
        // With a profile id, the fields are prefilled only when getProfileForHelp returns an
        // object. Otherwise name, email and phone stay null.
        if (!TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID)) {
            JSONObject obj = ProfileDAO.getProfileForHelp();
            if (obj != null) {

                // Saved help values win; otherwise email falls back to the stored login email, and
                // name and phone to the profile fields, where optString yields "" when missing.
                email = EventPreferenceUtil.getString("help_user_email", eventId,
                        EventPreferenceUtil.getString("user_email", eventId));
                name = EventPreferenceUtil.getString("help_user_name", eventId,
                        obj.optString("name"));
                phone = EventPreferenceUtil.getString("help_user_phone", eventId,
                        obj.optString("phone"));
            }
        } else {
            // Without a profile there are no profile fallbacks, so name and phone default to
            // blank.
            email = EventPreferenceUtil.getString("help_user_email", eventId,
                    EventPreferenceUtil.getString("user_email", eventId));
            name = EventPreferenceUtil.getString("help_user_name", eventId, "");
            phone = EventPreferenceUtil.getString("help_user_phone", eventId, "");
        }

        editName.setText(name);
        editPhone.setText(phone);
        editEmail.setText(email);

    }

    @Override
    public void onClick(View view) {

        super.onClick(view);

        switch (view.getId()) {
            case R.id.buttonSubmit:
                // A submit starts only when isValid passes; on failure the error is already shown
                // on the offending field.
                if (isValid())
                    new DoSubmit(this).execute();
                break;

            case R.id.buttonReset:
                // Reset does not clear directly. Confirming the dialog reaches
                // onPositiveButtonClicked, which calls clearData.
                SimpleDialogFragment.createBuilder(this,
                        getSupportFragmentManager()).setTitle(R.string.application_name).setMessage(AppStringsDAO.getAppString(this,
                        1195)).setPositiveButtonText(AppStringsDAO.getAppString(this,
                        1008)).setNegativeButtonText(AppStringsDAO.getAppString(this, 1009)).show();
                break;

        }
    }

    /**
     * Clearing the texts fires the watcher, so reset ends up disabled; the switch is unchecked as
     * well.
     */
    private void clearData() {

        editName.setText("");
        editEmail.setText("");
        editPhone.setText("");
        editDesc.setText("");
        chkIncludeInfo.setChecked(false);
    }

    /**
     * Checks name, email presence, email format and description in that order, returning at the
     * first failure so only one error shows at a time. Phone is never checked. For example, name
     * "Ann" and email "x" passes the name check and stops at the format error on the email field.
     */
    private boolean isValid() {
        boolean valid = true;
        String name = editName.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        String desc = editDesc.getText().toString().trim();
        // Earlier errors are cleared first so a field that is now correct stops showing its old
        // message.
        inputName.setError(null);
        inputEmail.setError(null);
        inputDescription.setError(null);

        if (TextUtils.isEmpty(name)) {
            inputName.setError(AppStringsDAO.getAppString(this, 1228));
            return false;
        } else if (TextUtils.isEmpty(email)) {
            inputEmail.setError(AppStringsDAO.getAppString(this, 1229));
            return false;
        } else if (!CommonUtil.isEmailValid(email)) {
            inputEmail.setError(AppStringsDAO.getAppString(this, 1230));
            return false;
        } else if (TextUtils.isEmpty(desc)) {
            inputDescription.setError(AppStringsDAO.getAppString(this, 1232));
            return false;
        }
        return valid;
    }

    /**
     * The request code is ignored, so any positive dialog button shown by this activity clears the
     * form.
     */
    @Override
    public void onPositiveButtonClicked(int i) {
        clearData();
    }

    @Override
    public void onNegativeButtonClicked(int i) {

    }

    @Override
    public void onNeutralButtonClicked(int i) {

    }

    /**
     * The action-button callbacks are empty.
     */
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
     * Copies the form values on the UI thread in onPreExecute, so doInBackground works only on
     * those copies and never reads views.
     */
    private class DoSubmit extends AsyncTask<Void, Void, JSONObject> {

        String name, email, phone, desc;
        private boolean infoCheck;
        private Context context;

        DoSubmit(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Progress 50 puts the button in its loading state. Reset is disabled so the form
            // cannot be cleared while a request runs.
            btnSubmit.setProgress(50);
            btnReset.setEnabled(false);
            name = editName.getText().toString().trim();
            email = editEmail.getText().toString().trim();
            phone = editPhone.getText().toString().trim();
            desc = editDesc.getText().toString().trim();
            infoCheck = chkIncludeInfo.isChecked();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // The application_name string resource is sent along with the form values and the
            // switch state.
            return AccountsAPI.postHelp(context, name, email, phone, desc, getString(R.string.application_name), infoCheck);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            btnReset.setEnabled(true);
            // Only a result code of 200 counts as success. Any other code, including a missing one
            // read as 0, takes the error branch.
            if (result.optInt("code") == 200) {
                // The trimmed values are saved under the help_ keys for this eventId, so the next
                // onCreate prefills them ahead of the profile and login values.
                EventPreferenceUtil.savePreference("help_user_email", email,
                        eventId);
                EventPreferenceUtil.savePreference("help_user_name", name, eventId);
                EventPreferenceUtil.savePreference("help_user_phone", phone, eventId);
                showMessage(HelpActivity.this, AppStringsDAO.getAppString(HelpActivity.this,
                        1233));
                // Progress 100 shows the complete text, and the 800 ms delay lets it be seen
                // before finish closes the screen.
                btnSubmit.setProgress(100);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 800);
            } else {
                // Progress 0 returns the button to its normal state so the user can resubmit,
                // while the snackbar shows the error carried in the result.
                btnSubmit.setProgress(0);
                ErrorsDAO.showSnackbarError(HelpActivity.this, getMiddleContent(), result);
            }
        }
    }
}
