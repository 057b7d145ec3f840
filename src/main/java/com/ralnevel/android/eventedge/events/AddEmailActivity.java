/*
 * Adds an email address to the user's account in two steps. The address is checked locally and
 * sent to the server by AddEmailTask; on a 200 code the address field locks and a four-box PIN
 * panel appears. The confirm button then sends the address with the joined PIN through
 * VerifyNewEmailByPin, which finishes with RESULT_OK on success. Both tasks drive the activity's
 * views directly and are kept in fields so onDestroy can cancel them. Each clears its field when
 * it completes. A -1 code shows a fixed dialog and any other non-200 code goes to ErrorsDAO.
 */
package com.ralnevel.android.eventedge.events;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.dd.processbutton.iml.ActionProcessButton;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back arrow and both buttons, and onClick tells them apart by
 * view id.
 */
public class AddEmailActivity  extends AppCompatActivity implements View.OnClickListener {
    private ActionProcessButton btnEmailVerify, btnEmailConfirm;
    private EditText editNewEmail;
    private LinearLayout linearLayout;
    private EditText editpin1, editpin2, editpin3, editpin4;
    /**
     * Held so onDestroy can cancel a running request; reset to null once the task posts its
     * result.
     */
    private AddEmailTask addEmailTask;
    private VerifyNewEmailByPin verifyNewEmailByPinTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applies the enter animation before super.onCreate so it takes effect for this launch.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_close_translate_up);
        super.onCreate(savedInstanceState);

        // Outside debug builds FLAG_SECURE blocks screenshots and blanks the window in the
        // recent-apps view, since the screen shows a verification PIN.
        if (!EventEdgeApplication.isInDebug)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        // The theme must be set before setContentView so the inflated layout picks it up.
        setTheme(R.style.AppBaseTheme);
        setContentView(R.layout.add_email_to_account);
        findViewById(R.id.toplayout).setBackgroundColor(ThemeUtil.appColor);
        GraphicsUtil.setStatusBarColor(this, ThemeUtil.appColor);

        findViewById(R.id.img_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.moduleName)).setText(AppStringsDAO
                .getAppString(this, 1071));

        editNewEmail = (EditText) findViewById(R.id.editNewEmail);
        editNewEmail.setHint(AppStringsDAO.getAppString(this,
                1043));

        btnEmailVerify = (ActionProcessButton) findViewById(R.id.buttonVerify);
        // In this button library a progress of 0 shows the normal text, values from 1 to 99 show
        // the loading text and 100 shows the complete text; the tasks below use 0, 50 and 100.
        btnEmailVerify.setMode(ActionProcessButton.Mode.ENDLESS);
        btnEmailVerify.setTypeface(CommonUtil.getTypeface(this,
                R.string.font_regular));

        btnEmailVerify.setText(AppStringsDAO.getAppString(this,
                1071));
        btnEmailVerify.setLoadingText(AppStringsDAO.getAppString(this,
                1084));
        btnEmailVerify.setCompleteText(AppStringsDAO.getAppString(this,
                1152));

        btnEmailConfirm = (ActionProcessButton) findViewById(R.id.buttonConfirm);
        btnEmailConfirm.setMode(ActionProcessButton.Mode.ENDLESS);
        btnEmailConfirm.setTypeface(CommonUtil.getTypeface(this,
                R.string.font_regular));

        btnEmailConfirm.setText(AppStringsDAO.getAppString(this,
                1023));
        btnEmailConfirm.setLoadingText(AppStringsDAO.getAppString(this,
                1084));
        btnEmailConfirm.setCompleteText(AppStringsDAO.getAppString(this,
                1152));

        linearLayout = (LinearLayout) findViewById(R.id.lytConfirm);

        editpin1 = (EditText) findViewById(R.id.edtpin1);
        editpin2 = (EditText) findViewById(R.id.edtpin2);
        editpin3 = (EditText) findViewById(R.id.edtpin3);
        editpin4 = (EditText) findViewById(R.id.edtpin4);

        // Chains the PIN boxes: typing into box 1 moves focus to box 2, and so on; box 4 instead
        // hides the keyboard once filled.
        editpin1.addTextChangedListener(new PinInputWatcher(editpin2));
        editpin2.addTextChangedListener(new PinInputWatcher(editpin3));
        editpin3.addTextChangedListener(new PinInputWatcher(editpin4));
        editpin4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so deletions (count 0) do not
                // trigger the action.
                if (count >= 1) {
                    // Any failure to hide the keyboard is ignored so it cannot crash the PIN
                    // entry.
                    try {
                        ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editpin4.getWindowToken(), 0);
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnEmailVerify.setOnClickListener(this);
        btnEmailConfirm.setOnClickListener(this);

        TextView textView = (TextView) findViewById(R.id.textInst2);
        // The server-config fallback runs only when the stored value is empty; an absent key
        // returns the non-empty default "-1" and skips it.
        String pinText = EventPreferenceUtil.getPreference("pin_text", "-1");
        if(TextUtils.isEmpty(pinText)){
            pinText = getPreferenceFromEEObject("pin_text");
        }
        textView.setText(pinText);

        editNewEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Pressing Go on the keyboard hides it and routes through performClick, so the
                // same validation and task path as a tap on the verify button runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    try {
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(editNewEmail.getWindowToken(), 0);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    btnEmailVerify.performClick();
                    return true;
                }
                return false;
            }


        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                this.finish();
                break;
            case R.id.buttonVerify:
                String newEmail = editNewEmail.getText().toString().trim();
                if (!TextUtils.isEmpty(newEmail)) {
                    if (CommonUtil.isEmailValid(newEmail)) {
                        // A new task is created per click; onPreExecute disables the button, so a
                        // second tap cannot start a parallel request while one runs.
                        addEmailTask = new AddEmailTask(this);
                        addEmailTask.execute(new String[]{newEmail});
                    } else {
                        editNewEmail.setError(AppStringsDAO.getAppString(this,
                                1063));
                        editNewEmail.requestFocus();
                    }
                } else {
                    editNewEmail.setError(AppStringsDAO.getAppString(this,
                            1043));
                    editNewEmail.requestFocus();
                }
                break;

            case R.id.buttonConfirm:
                // All four boxes must hold text before the request is made; their contents are
                // joined in order, e.g. "1","2","3","4" becomes "1234".
                if (!TextUtils.isEmpty(editpin1.getText()) &&
                        !TextUtils.isEmpty(editpin2.getText()) &&
                        !TextUtils.isEmpty(editpin3.getText()) && !TextUtils.isEmpty(editpin4.getText())) {
                    String pinTxt = editpin1.getText().toString() + editpin2.getText().toString()
                            + editpin3.getText().toString() + editpin4.getText().toString();

                    verifyNewEmailByPinTask = new VerifyNewEmailByPin(this);
                    // The address is read again from the field, which AddEmailTask disabled on
                    // success, so it matches the address the PIN was sent for.
                    verifyNewEmailByPinTask.execute(new String[]{editNewEmail.getText().toString().trim(), pinTxt});

                } else {
                   showAlert(AppStringsDAO.getAppString(this,
                           1083));
                }
                break;
        }
    }

    /**
     * Shows a cancelable dialog whose only button just dismisses it.
     */
    private void showAlert(String errorMessage){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.application_name))
                .setMessage(errorMessage)
                .setCancelable(true)
                .setPositiveButton(AppStringsDAO.getAppString(this, 1001),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Applies the exit animation whenever the activity pauses, including when finish() closes
        // it.
        overridePendingTransition(R.anim.activity_open_translate_bottom,R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a reply
        // arriving later does not touch views of the destroyed activity.
        if (addEmailTask != null)
            addEmailTask.cancel(true);
        if (verifyNewEmailByPinTask != null)
            verifyNewEmailByPinTask.cancel(true);
    }

    /**
     * Takes two parameters in order: the new address and the four-character PIN, and posts the
     * server's result code.
     */
    private class VerifyNewEmailByPin extends AsyncTask<String, Void, Integer> {

        private JSONObject resultJson;
        private Context context;

        VerifyNewEmailByPin(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnEmailConfirm.setEnabled(false);
            // 50 puts the button in its loading state until onPostExecute sets 0 or 100.
            btnEmailConfirm.setProgress(50);
        }


        @Override
        protected Integer doInBackground(String... newEmailWithPin) {
            resultJson = AccountsAPI.verifyNewEmailByPin(newEmailWithPin[0], newEmailWithPin[1]);

            // optInt returns 0 when "code" is missing, which falls into the generic error branch
            // in onPostExecute.
            return resultJson.optInt("code");
        }


        @Override
        protected void onPostExecute(final Integer resultCode) {
            super.onPostExecute(resultCode);

            if (isCancelled())
                return;
            btnEmailConfirm.setEnabled(true);

            // -1 shows a fixed dialog, 200 completes the flow, and any other code lets ErrorsDAO
            // build the message from the response body.
            if (resultCode == -1) {
                btnEmailConfirm.setProgress(0);
                SimpleDialogFragment.createBuilder(this.context,
                        getSupportFragmentManager())
                        .setTitle(AppStringsDAO.getAppString(context, 1071))
                        .setMessage(AppStringsDAO.getAppString(this.context, 1021))
                        .setPositiveButtonText(AppStringsDAO.getAppString(context, 1380))
                        .show();
            } else if(resultCode == 200) {
                btnEmailConfirm.setProgress(100);
                // Signals the calling screen that the address was added before the activity
                // closes.
                setResult(RESULT_OK);
                AddEmailActivity.this.finish();
            } else {
                btnEmailConfirm.setProgress(0);
                ErrorsDAO.showResponseError(context, resultJson, AppStringsDAO.getAppString(context, 1071));
            }

            // Cleared so onDestroy does not cancel a task that has already finished.
            verifyNewEmailByPinTask = null;
        }

    }

    /**
     * Sends the candidate address to the server, which is expected to issue the PIN; on 200 it
     * switches the screen into PIN-entry mode.
     */
    private class AddEmailTask extends AsyncTask<String, Void, Integer> {
        private JSONObject resultJson;
        private Context context;

        AddEmailTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btnEmailVerify.setEnabled(false);
            btnEmailVerify.setProgress(50);
        }

        @Override
        protected Integer doInBackground(String... newEmail) {
            resultJson = AccountsAPI.addEmail(newEmail[0]);
            // As with the PIN task, a response without "code" yields 0 and is treated as an error.
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(final Integer resultCode) {
            super.onPostExecute(resultCode);
            btnEmailVerify.setEnabled(true);
            if (resultCode == -1) {
                btnEmailVerify.setProgress(0);
                SimpleDialogFragment.createBuilder(this.context,
                        getSupportFragmentManager())
                        .setTitle(AppStringsDAO.getAppString(context, 1071))
                        .setMessage(AppStringsDAO.getAppString(this.context, 1021))
                        .setPositiveButtonText(AppStringsDAO.getAppString(context, 1380))
                        .show();
            } else if(resultCode == 200) {
                // Locking the address field keeps the confirm step tied to the address the PIN was
                // issued for.
                editNewEmail.setEnabled(false);
                btnEmailVerify.setProgress(100);
                // Hides the verify button and reveals the PIN panel, so this request cannot be
                // repeated from this screen after success.
                btnEmailVerify.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                // Slides in the instruction text set in onCreate from the pin_text preference.
                TextView textView = ((TextView) findViewById(R.id.textInst2));
                Animation nimation = AnimationUtils.loadAnimation(AddEmailActivity.this,
                        R.anim.slide_in_from_top);
                textView.startAnimation(nimation);

            } else {
                btnEmailVerify.setProgress(0);
                // Resets the text to white after the failed attempt so the button reads as normal
                // again.
                btnEmailVerify.setTextColor(Color.WHITE);
                btnEmailVerify.setEnabled(true);
                ErrorsDAO.showResponseError(context, resultJson, AppStringsDAO.getAppString(context, 1071));
            }

            addEmailTask = null;
        }
    }

    /**
     * Moves focus to the next PIN box as soon as any character is typed into the watched box.
     */
    public class PinInputWatcher implements TextWatcher {
        private EditText nextFocus;

        public PinInputWatcher(EditText nextFocus) {
            // Delegates to the private no-argument constructor, which does nothing, then stores
            // the box that should receive focus.
            this();
            this.nextFocus = nextFocus;
        }

        private PinInputWatcher() {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count >= 1) {
                // nextFocus is never null here because the only callable constructor takes it as
                // its argument.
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

    /**
     * Reads the "server-config-data" JSON string, looks up its "ee" object and returns the value
     * stored under the key. An empty or unparsable string raises JSONException, which is caught,
     * and a missing "ee" object or key also ends with "" returned.
     */
    private String getPreferenceFromEEObject(String key){
        try {
            JSONObject rootObject = new JSONObject(SharedPreferenceUtil
                    .getString("server-config-data", ""));
            JSONObject eeObject = rootObject.optJSONObject("ee");
            if(eeObject != null && eeObject.has(key)){
                return eeObject.optString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
