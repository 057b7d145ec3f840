/*
 * Shows a survey's start screen with its title, description, instructions and question count,
 * loaded through SurveyDAO using the survey id, connected module id and row id taken from the
 * intent extras. onCreate reads the extras and inflates the layout, then initUI binds the views
 * before setUI fills them, so that order must hold. The start button opens SurveyQuestionActivity
 * for a result, and this screen finishes whatever comes back, returning the survey id on
 * RESULT_OK. When the featured item allows sharing, a share action builds a message and opens the
 * social post screen.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomButton;
import com.ralnevel.android.ui.CustomTextView;

import java.util.HashMap;
import java.util.Locale;

public class SurveyStartActivity extends BaseActivity {
    public static final String EXTRA_SURVEY_ID = "extra_survey_id";
    private static final String EXTRA_ROW_ID = "extra_row_id";

    private CustomTextView txtTitle, txtDesc, txtInst, txtNoOfQue, txtNoOfQueTitle;
    private long surveyID = 0;
    private long rowID;
    private int connectedModuleId;
    private View view;
    private SurveyVO surveyVO;

    /**
     * Overload for a survey with no connected module: the module id and row id both become 0.
     */
    public static Intent getIntent(Context context, long surveyId) {
        return getIntent(context, surveyId, 0, 0);
    }

    public static Intent getIntent(Context context, long surveyId, int connectedModuleId, long connectedRowId) {
        Intent intent = new Intent(context, SurveyStartActivity.class);
        intent.putExtra(EXTRA_SURVEY_ID, surveyId);
        // The module id goes under the literal "module" key, which onCreate reads and the question
        // screen intent reuses, so renaming it in one place alone breaks the lookup.
        intent.putExtra("module", connectedModuleId);
        intent.putExtra(EXTRA_ROW_ID, connectedRowId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras returns null for an intent without extras, so this screen expects to be
        // launched through one of the getIntent factories.
        Bundle extras = getIntent().getExtras();
        surveyID = extras.getLong(EXTRA_SURVEY_ID, 0);
        rowID = extras.getLong(EXTRA_ROW_ID, 0);
        connectedModuleId = extras.getInt("module", 0);

        // Because a root is given, the layout is attached to the middle content and the returned
        // view is that container, so later findViewById calls search within it.
        view = LayoutInflater.from(this).inflate(R.layout.survey_start, getMiddleContent());

        setBackButton();
        startFlipping();
        initUI();
        setUI();
        setDetailModuleName();
    }

    public void initUI() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("survey_id", String.valueOf(surveyID));
        FlurryAgent.logEvent("SurveyDetail", params);
        AnalyticsUtil.logEvent("SurveyDetail", params);
        txtTitle = (CustomTextView) view.findViewById(R.id.txt_title);
        txtDesc = (CustomTextView) view.findViewById(R.id.txt_desc);
        txtInst = (CustomTextView) view.findViewById(R.id.txt_instruction);
        txtNoOfQue = (CustomTextView) view.findViewById(R.id.txt_noofque);
        txtNoOfQueTitle = (CustomTextView) view.findViewById(R.id.txtNoOfQueTitle);
        // The question count label, like the button and status texts below, comes from
        // AppStringsDAO by numeric string id.
        txtNoOfQueTitle.setText(AppStringsDAO.getAppString(this, 1125));
    }

    public void setUI() {
        // The rest of the screen, the click listener and shareSurvery all dereference surveyVO, so
        // it must be set here before any of them run.
        surveyVO = SurveyDAO.getSurveyDetail(surveyID, connectedModuleId, rowID);
        if (CommonsDAO.isHasSharing(surveyVO.getFeaturedId())) {
            setRightActionBtn1Resource(R.attr.share, false, true);
        }
        txtTitle.setText(surveyVO.getSurvey_title());

        if (TextUtils.isEmpty(surveyVO.getSurvey_description())) {
            txtDesc.setVisibility(View.GONE);
        } else {
            txtDesc.setText(surveyVO.getSurvey_description());
        }

        if (TextUtils.isEmpty(surveyVO.getSpecial_instructions())) {
            txtInst.setVisibility(View.GONE);
        } else {
            txtInst.setText(surveyVO.getSpecial_instructions());
        }

        // Stays 0 when parsing fails, which hides the start button below unless the survey was
        // already attended.
        int noOfQue = 0;
        try {
            // A count of "12" parses and is reformatted with the default locale's digits, while a
            // non-numeric value such as "n/a" throws, is shown as raw text, and leaves the count
            // at 0.
            noOfQue = Integer.parseInt(surveyVO.getNoofque());
            txtNoOfQue.setText(String.format(Locale.getDefault(), "%d", noOfQue));
        } catch (Exception e) {
            txtNoOfQue.setText(surveyVO.getNoofque());
        }

        final CustomButton btnStart = (CustomButton) view.findViewById(R.id.btnStart);
        GraphicsUtil.setDefaultSelector(btnStart);
        btnStart.setTextColor(ThemeUtil.getInstance().getControllerTextColor());
        btnStart.setText(AppStringsDAO.getAppString(this, 1126));
        // Attended surveys hide the start button and show a completed label. A zero or unparsable
        // count only hides the button. Otherwise the button starts the questions.
        if (surveyVO.isAttended()) {
            btnStart.setVisibility(View.GONE);
            // Failures while styling the completed label are only printed, and the start button
            // stays hidden.
            try {
                final TextView txtCompleted = (TextView) view.findViewById(R.id.txt_completed);
                txtCompleted.setText(AppStringsDAO.getAppString(this, 1019));
                txtCompleted.setBackgroundColor(ThemeUtil.getInstance().getControllerColor());
                GraphicsUtil.setSelector(txtCompleted, ContextCompat.getColor(this, R.color.gray));
                txtCompleted.setTextColor(ContextCompat.getColor(this, R.color.dark_gray));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (noOfQue <= 0) {
            btnStart.setVisibility(View.GONE);
        } else {
            btnStart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Result code 1 is kept for the caller unless the question screen later
                    // returns RESULT_OK and onActivityResult replaces it.
                    setResult(1);
                    Intent intent = new Intent(SurveyStartActivity.this, SurveyQuestionActivity.class);
                    intent.putExtra(EXTRA_SURVEY_ID, surveyID);
                    intent.putExtra("id", rowID);
                    intent.putExtra("module", connectedModuleId);
                    intent.putExtra("moduleName", surveyVO.getSurvey_title());
                    intent.putExtra("feature_ID", surveyVO.getFeaturedId());
                    // Request code 11 is the value onActivityResult checks.
                    SurveyStartActivity.this.startActivityForResult(intent, 11);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from request 11 passes the survey id back. Any other outcome still
        // finishes, keeping the earlier result code.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            Intent result = new Intent();
            result.putExtra(EXTRA_SURVEY_ID, surveyID);
            setResult(RESULT_OK, result);
            finish();
        } else {
            finish();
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
        shareSurvery();
    }

    private void shareSurvery() {
        // Base text comes from CommonsDAO, keyed by the featured id and the survey id as a string.
        String message = CommonsDAO.getSharingText(surveyVO.getFeaturedId(), "" + surveyID);

        // For a non-custom sharing type, the base text is placed into a template. The attended
        // template receives the title at %1$@# and the base text at %2$@#, while the other
        // template receives only the base text at %1$@#.
        if (!CommonsDAO.isSharingTypeCustom()) {
            if (surveyVO.isAttended()) {
                message = AppStringsDAO.getAppString(this, 1437).replace("%1$@#", surveyVO.getSurvey_title()).replace("%2$@#", message);
            } else {
                message = AppStringsDAO.getAppString(this, 1436).replace("%1$@#", message);
            }
        }

        Bundle extras = new Bundle();
        // The post screen receives the feature id, the New action and the built message through
        // the extras bundle handed to getSocialShareIntent.
        extras.putInt("extra_feature_id", surveyVO.getFeaturedId());
        extras.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        extras.putString("arg_message", message);
        Intent i = SocialStreamPostActivity.getSocialShareIntent(this, extras);
        startActivity(i);
    }

    @Override
    public void onRightActionButton2Click() {
    }
}
