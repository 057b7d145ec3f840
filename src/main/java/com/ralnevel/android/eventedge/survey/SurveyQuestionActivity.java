/*
 * Runs a paged survey: the questions SurveyDAO returns for the survey ID in the launching intent
 * fill a ViewPager with one fragment per question plus a final review page. Answer widgets write
 * straight into the response string of each shared static QuestionsVO. Page changes check the page
 * just left through isResponseValid and snap back with a Snackbar when it fails. Submitting
 * validates the current page on a worker thread, builds a JSON request from every question's
 * getResponse, passes it to SurveyDAO.saveResponse, then finishes with RESULT_OK through the
 * handler. The static fragment class and listeners reach the pager, question list and review count
 * label through static fields, so initUI must run before setUI.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomCheckBox;
import com.ralnevel.android.ui.CustomPagerTabStrip;
import com.ralnevel.android.ui.CustomRadioButton;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyQuestionActivity extends BaseActivity {
    /**
     * Static so the static fragment class and the checkbox listener can read the current page;
     * onDestroy clears it only while it still belongs to this activity's layout.
     */
    private static ViewPager viewPager;
    private static Typeface typeface;
    private View view;
    private CustomPagerTabStrip titlePageIndicator;
    /**
     * Overwritten in onCreate with the extra, which defaults to 0 when absent.
     */
    private long surveyID = -1;
    /**
     * Index i is question page i and index size() is the review page; each element's response
     * string is changed in place by the answer widgets and later read for submission and counting.
     */
    private static ArrayList<QuestionsVO> queList = new ArrayList<>();
    /**
     * Answered-count label on the review page, assigned when that page's view is created and
     * written by updateQueAnsweredCount.
     */
    private static TextView textView;
    private String moduleName;
    /**
     * Turns true once the review page has been shown, after which the top save button appears on
     * question pages; reset to false when a failed check sends the user back.
     */
    private boolean toShowSubmitOnTop = false;
    /**
     * Last page accepted by onPageSelected, compared with the new position to tell forward moves
     * from backward ones.
     */
    private int prevPage = 0;
    private int featureId, surveyFeatureId;
    /**
     * Scratch counter reset on every call to updateQueAnsweredCount.
     */
    private static int count = 0;
    private static int textSize = 18;
    /**
     * When false, onPageSelected skips checking the page being left; onNext clears it around its
     * own page change because it has already validated that page.
     */
    private boolean toVerify = true;
    /**
     * Passed through to the submitted payload and to saveResponse.
     */
    private long rowId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras must return a bundle here, or the getLong calls below throw.
        Bundle extras = getIntent().getExtras();
        setBackButton();
        setHomeButton();
        surveyID = extras.getLong("extra_survey_id", 0);
        moduleName = extras.getString("moduleName");
        rowId = extras.getLong("id", 0);
        featureId = extras.getInt("module", 0);
        surveyFeatureId = extras.getInt("feature_ID");
        // The layout must be inflated into the middle content before initUI looks up the pager,
        // and setUI needs the pager and listener that initUI sets up.
        view = LayoutInflater.from(this).inflate(R.layout.survey_question, getMiddleContent());
        typeface = FontManager.getInstance().getFont(getString(R.string.font_regular));
        setLeftActionBtn1Resource(R.attr.back, false, true);
        // The share button is added only when sharing is enabled for this survey feature.
        if (CommonsDAO.isHasSharing(surveyFeatureId))
            setRightActionBtn2Resource(R.attr.share, false, true);
        setModuleName(moduleName);
        startFlipping();
        initUI();
        setUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compares references so that destroying an older instance does not clear the statics that
        // a newer instance has already replaced.
        if (viewPager != null && viewPager == view.findViewById(R.id.pager)) {
            viewPager = null;
            textView = null;
        }
    }

    public void initUI() {
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        titlePageIndicator = (CustomPagerTabStrip) view.findViewById(R.id.indicator);
        // Registered before setUI installs the adapter, so every later page change goes through
        // the validation in onPageSelected.
        viewPager.addOnPageChangeListener(onPageChangeListener);
        titlePageIndicator.setTabIndicatorColor(ThemeUtil.getInstance().getControllerColor());
    }

    public void setUI() {
        // The save button starts hidden; onPageSelected shows it on question pages once the review
        // page has been reached.
        setRightActionBtn1Resource(R.attr.save, false, true);
        setRightActionBtn1Visible(false);
        // Loaded before the adapter is created, because getCount and every fragment read queList.
        queList = SurveyDAO.getQuestionList(surveyID);
        viewPager.setAdapter(new ViewPagerAdapter(this, getSupportFragmentManager()));
        viewPager.setCurrentItem(0);
        // The initial item does not fire onPageSelected, so the indicator colour for question 0 is
        // set here: red when its stored answer already fails validation.
        if (queList != null && queList.size() > 0) {
            String msg = queList.get(0).isResponseValid(this);
            if (msg != null)
                titlePageIndicator.setTabIndicatorColor(Color.RED);
            else
                titlePageIndicator.setTabIndicatorColor(ThemeUtil.getInstance().getControllerColor());
        }
    }

    private void showAlert(String message, String value) {
        // Anchored to the inflated survey layout; the action only closes the Snackbar, and its
        // click listener adds nothing.
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
                .setAction(AppStringsDAO.getAppString(this, 1001), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .show();
    }

    public void onNext(View view) {
        // Example: on page 2 with a valid answer the pager moves to page 3, and because toVerify
        // is false onPageSelected just records prevPage = 3 without checking page 2 again.
        String msg = queList.get(viewPager.getCurrentItem()).isResponseValid(this);
        if (msg != null)
            showAlert(msg, "next");
        else {
            toVerify = false;
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            toVerify = true;
        }
    }

    public void onSurveyComplete(View view) {
        // Runs off the main thread, so every UI change (the Snackbar and the final finish) is
        // posted through handler.
        new Thread(new Runnable() {
            public void run() {
                // A current item equal to the list size is the review page, which has nothing to
                // validate. Example: with 5 questions, page 5 submits directly, while page 3 with
                // an invalid answer shows its message instead.
                if (viewPager.getCurrentItem() < queList.size()) {
                    final String msg = queList.get(viewPager.getCurrentItem()).isResponseValid(SurveyQuestionActivity.this);
                    if (msg != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(msg, "complete");
                            }
                        });
                    } else
                        submitSurvey();
                } else
                    submitSurvey();
            }
        }).start();
    }

    private void submitSurvey() {
        // Runs on the worker thread started by onSurveyComplete. If a put throws, the error is
        // logged and the partly filled object is still saved.
        JSONObject data = AccountsAPI.getEERequestJSONObject();
        try {
            data.put("survey", String.valueOf(surveyID));
            data.put("app_version", EventEdgeApplication.versionName);
            data.put("survey", String.valueOf(surveyID));
            data.put("feature", String.valueOf(featureId));
            data.put("row", rowId);
            data.put("completedOn", ScheduleDAO.getServerCurrentTime());
            JSONArray questions = new JSONArray();
            // Responses go into details in question order, one entry per question whether answered
            // or not.
            for (int i = 0; i < queList.size(); i++)
                questions.put(queList.get(i).getResponse());
            data.put("details", questions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SurveyDAO.saveResponse(this, data, rowId, featureId);
        // Result and finish are posted to the main thread after saveResponse returns, and the
        // caller gets the survey ID back in the result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("extra_survey_id", surveyID);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onLeftActionButton1Click() {
        showExitAlert();
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and replaced by the same confirmation dialog as the back action
        // button; other keys keep default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitAlert();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(CommonsDAO.getModuleNameByFeature(surveyFeatureId));
        builder.setMessage(AppStringsDAO.getAppString(this, 1128));
        builder.setPositiveButton(AppStringsDAO.getAppString(this, 1008), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Leaving here finishes without calling submitSurvey, so the answers entered are
                // not saved.
                finish();
            }
        });
        // The negative button only closes the dialog.
        builder.setNegativeButton(AppStringsDAO.getAppString(this, 1009), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void onRightActionButton1Click() {
        // The top save button uses the same validate-then-submit path as the review page's submit
        // button.
        onSurveyComplete(null);
    }

    @Override
    public void onRightActionButton2Click() {
        shareCompletedSuvery();
    }

    private void shareCompletedSuvery() {
        // The custom sharing text is fetched in both branches: it is either the whole message or
        // fills the second placeholder of the default template.
        String customSurveyText = CommonsDAO.getSharingText(12, surveyID + "");

        String text;
        if (CommonsDAO.isSharingTypeCustom()) {
            text = customSurveyText;
        } else {
            // Default text.
            String defaultText = AppStringsDAO.getAppString(SurveyQuestionActivity.this, 1437);
            // The template placeholders %1$@# and %2$@# take the module name and the custom survey
            // text.
            defaultText = defaultText.replace("%1$@#", moduleName);
            defaultText = defaultText.replace("%2$@#", customSurveyText);
            text = defaultText;
        }
        Bundle extras = new Bundle();
        extras.putInt("extra_feature_id", featureId);
        // Opens the social post screen as a new post with the composed message prefilled.
        extras.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        extras.putString("arg_message", text);
        startActivity(SocialStreamPostActivity.getSocialShareIntent(this, extras));
    }

    /**
     * Provides one fragment per question plus one review fragment; title strings are fetched and
     * upper-cased once at construction.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {
        String review, questionTitleFormat;


        ViewPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            review = AppStringsDAO.getAppString(context, 1122).toUpperCase();
            questionTitleFormat = AppStringsDAO.getAppString(context, 1417).toUpperCase();
        }

        @Override
        public int getCount() {
            // The extra page is the review page; an empty question list still yields that single
            // page.
            return queList.size() + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built for each request; its position travels in the arguments
            // bundle, and onAttach sets its activity reference from the host context.
            return new ViewPagerFragment().newInstance(position, SurveyQuestionActivity.this);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: with 4 questions, position 2 gives the template with %1$@# = 3 and %2$@# =
            // 4, and position 4 gives the review title. Since getCount caps positions at the list
            // size, every non-question position reaches one of the review branches.
            if (position < queList.size())
                return questionTitleFormat.replace("%1$@#", String.valueOf(position + 1)).replace("%2$@#",
                        String.valueOf(queList.size()));
            else if (position == 1)
                return review;
            else if (position == queList.size())
                return review;
            else
                return "";
        }
    }

    /**
     * One pager page: a question page for positions below the list size, otherwise the review page
     * with the submit button.
     */
    public static class ViewPagerFragment extends Fragment {
        private int position;
        SurveyQuestionActivity activity;

        public ViewPagerFragment newInstance(int num, SurveyQuestionActivity activity) {
            // The position goes into the arguments bundle instead of a field, so
            // FragmentStatePagerAdapter can rebuild the fragment from saved state with its index
            // intact.
            ViewPagerFragment ef = new ViewPagerFragment();
            // Supply index input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            ef.setArguments(args);
            this.activity = activity;
            return ef;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The cast requires the host to be a SurveyQuestionActivity; the button handlers below
            // call back through this reference.
            activity = (SurveyQuestionActivity) context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            position = getArguments().getInt("num");
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reads the pager's current item rather than this fragment's own position, so the
            // share button follows the visible page: shown on the review page, hidden on question
            // pages.
            if (viewPager.getCurrentItem() >= queList.size())
                ((SurveyQuestionActivity) getActivity()).setRightActionBtn2Visible(true);
            else
                ((SurveyQuestionActivity) getActivity()).setRightActionBtn2Visible(false);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = null;
            // Positions at or past the list size build the review page.
            if (position >= queList.size()) {
                view = inflater.inflate(R.layout.survey_review_item, null);
                Button btn = (Button) view.findViewById(R.id.btnSubmit);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onSurveyComplete(view);
                    }
                });

                GraphicsUtil.setDefaultSelector(btn);
                btn.setTextColor(ThemeUtil.getInstance().getControllerTextColor());
                btn.setText(AppStringsDAO.getAppString(activity, 1124).toUpperCase());
                // Points the shared static label at this review view before the count is filled
                // in, so later updates from onPageSelected reach the view on screen.
                textView = (TextView) view.findViewById(R.id.txt_count);

                TextView titleTV = (TextView) view.findViewById(R.id.TextView02);
                titleTV.setText(AppStringsDAO.getAppString(activity, 1123).toUpperCase());

                TextView messageTV = (TextView) view.findViewById(R.id.txt_review);
                messageTV.setText(AppStringsDAO.getAppString(activity, 1127));

                updateQueAnsweredCount();
                return view;
            } else {
                // Question page: question text, instructions, the answer widget for the question
                // type, and a next button.
                view = inflater.inflate(R.layout.survey_questions_item, null);
                ((CustomTextView) view.findViewById(R.id.txt_que)).setText(queList.get(position).getQuestion());
                ((CustomTextView) view.findViewById(R.id.txt_que_instruction)).setText(queList.get(position)
                        .getQuestion_instructions());

                addAnswers((LinearLayout) view.findViewById(R.id.answer_layout));
                Button btn = (Button) view.findViewById(R.id.btnNext);
                // The last question's button reuses the review-title string; the other questions
                // use a different string.
                if (position == queList.size() - 1)
                    btn.setText(AppStringsDAO.getAppString(activity, 1122).toUpperCase());
                else
                    btn.setText(AppStringsDAO.getAppString(activity, 1121).toUpperCase());
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onNext(view);
                    }
                });

                GraphicsUtil.setDefaultSelector(btn);
                btn.setTextColor(ThemeUtil.getInstance().getControllerTextColor());
            }
            return view;
        }

        /**
         * Builds the answer widget for this page's question, fills it from the stored response,
         * and attaches a listener that writes changes back to queList.get(position).response.
         */
        private void addAnswers(LinearLayout container) {
            final QuestionsVO queVO = queList.get(position);
            final ArrayList<AnswersVO> answerList = queVO.getAnswers();
            String type = queVO.getType_code();
            final Context context = getActivity();
            // Map the question type code to the answer widget kind.
            int value = -1;
            if (type.equals("single_choice"))
                value = 0;
            else if (type.equals("multiple_choice"))
                value = 1;
            else if (type.equals("single_line_text"))
                value = 2;
            else if (type.equals("multi_line_text"))
                value = 3;
            else if (type.equals("drop_down_list"))
                value = 4;
            else if (type.equals("NPS"))
                value = 5;


            View view;
            switch (value) {
                case 0: // single choice
                    // Answers with empty labels are skipped, but each button's tag keeps the
                    // original index i. Example: labels [A, "", C] give two buttons tagged 0 and
                    // 2, and checking C stores answer 2's ID.
                    if (answerList != null && answerList.size() > 0) {
                        RadioGroup radioGroup = new RadioGroup(context);
                        RadioGroup.LayoutParams radioGroupLayoutParams = new RadioGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        int padding = getContext().getResources().getDimensionPixelSize(
                                R.dimen.default_layout_padding_small);
                        for (int i = 0; i < answerList.size(); i++) {
                            final AnswersVO ansVO = answerList.get(i);
                            if (TextUtils.isEmpty(ansVO.getLabel()))
                                continue;
                            CustomRadioButton radioButton = new CustomRadioButton(context);
                            radioGroup.addView(radioButton, radioGroupLayoutParams);

                            radioButton.setPadding(0, padding, 0, padding);
                            // response must be non-null; the button whose answer ID equals the
                            // stored response starts checked.
                            if (queVO.response.equals(ansVO.getSurvey_answer_id()))
                                radioButton.setChecked(true);
                            radioButton.setText(ansVO.getLabel());
                            radioButton.setTextSize(textSize);
                            radioButton.setTag(Integer.valueOf(i));
                            radioButton.setTextColor(Color.BLACK);
                            radioButton.setTypeface(typeface);
                        }
                        container.addView(radioGroup);
                        // Attached after the buttons are checked, so restoring a saved choice does
                        // not trigger a write.
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // RadioGroup assigns generated IDs to children added without one,
                                // so checkedId can be resolved to the button and its tag turned
                                // back into an answerList index.
                                int id = Integer.parseInt(group.findViewById(checkedId).getTag().toString());
                                queList.get(position).response = answerList.get(id).getSurvey_answer_id();
                            }
                        });
                    }
                    break;
                case 1: // multiple choice
                    HashSet<String> selectedSet = new HashSet<>();
                    // The multiple-choice response is a comma-separated list of answer IDs; empty
                    // pieces are dropped. Example: "12,15" gives {12, 15}, and "" gives an empty
                    // set.
                    String response1[] = queList.get(position).response.split(",");
                    for (String s : response1) {
                        if (s != null && s.length() > 0)
                            selectedSet.add(s);
                    }
                    if (answerList != null && answerList.size() > 0) {
                        int padding = getContext().getResources().getDimensionPixelSize(
                                R.dimen.default_layout_padding_small);
                        for (int i = 0; i < answerList.size(); i++) {
                            final AnswersVO ansVO = answerList.get(i);
                            if (TextUtils.isEmpty(ansVO.getLabel()))
                                continue;
                            CustomCheckBox checkBox = new CustomCheckBox(context);

                            // The checked state is set before the listener is attached, so
                            // restoring a selection does not rewrite the response.
                            checkBox.setChecked(selectedSet.contains(ansVO.getSurvey_answer_id()));

                            checkBox.setPadding(0, padding, 0, padding);
                            checkBox.setText(ansVO.getLabel());
                            checkBox.setTextSize(textSize);
                            checkBox.setTextColor(Color.BLACK);
                            // The tag is stored as a string index into the question's answers,
                            // which the shared static listener parses back.
                            checkBox.setTag(String.valueOf(i));
                            checkBox.setOnCheckedChangeListener(checkBoxChangeListener);
                            checkBox.setTypeface(typeface);
                            container.addView(checkBox);
                        }
                    }
                    break;
                case 2: // single line text
                case 3: // multi line text
                    // Single-line and multi-line text share this layout and differ only in the
                    // settings applied further down.
                    TextInputLayout til = (TextInputLayout) SurveyQuestionActivity.inflater.inflate(R.layout.survey_qtype_edit_item, null);
                    // A counter appears only when a positive maximum is set. Example: a maximum of
                    // 200 shows the typed length against 200.
                    if (queVO.getMaximum_value() > 0) {
                        til.setCounterEnabled(true);
                        til.setCounterMaxLength(queVO.getMaximum_value());
                    }
                    else {
                        til.setCounterEnabled(false);
                    }

                    final AppCompatEditText et = (AppCompatEditText) til.findViewById(R.id.editText);
                    et.setHint(AppStringsDAO.getAppString(context, 1249));
                    // Text is restored before the watcher is added, so the restore does not
                    // trigger a write; after that every edit replaces the stored response.
                    et.setText(queVO.response);
                    et.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            queList.get(position).response = s.toString();
                        }
                    });
                    // Single-line input gets a Done action on the keyboard; multi-line input
                    // starts its text at the top.
                    if (type.equals("single_line_text")) {
                        et.setSingleLine(true);
                        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    } else {
                        et.setGravity(Gravity.TOP);
                    }
                    container.addView(til);
                    break;
                case 4: // drop down list
                    if (answerList != null && answerList.size() > 0) {
                        // Spinner item 0 is a prompt, so each answer sits one place after its
                        // index in answerList.
                        AppCompatSpinner spinner = (AppCompatSpinner) SurveyQuestionActivity.inflater.inflate(R.layout.survey_qtype_spinner_item, null);

                        List<String> names = new ArrayList<>();
                        String selectedChoice = queList.get(position).response;
                        int selection = 0;
                        for (int j = 0; j < answerList.size(); j++) {
                            // Example: answers [a1, a2, a3] with the stored response equal to a2's
                            // ID give selection 2, which is a2 once the prompt is prepended.
                            if(answerList.get(j).getSurvey_answer_id().equals(selectedChoice)){
                                // Item 0 of the spinner is the "select" prompt.
                                selection = j + 1;
                            }
                            names.add(answerList.get(j).getLabel());

                        }
                        if (names.size() > 0) {

                            // Always true inside this branch, since answerList is non-empty here.
                            names.add(0, AppStringsDAO.getAppString(activity, 1250));
                        }



                        final int smallPadding = getContext().getResources().getDimensionPixelSize(
                                R.dimen.default_layout_padding_small);

                        final int padding = getContext().getResources().getDimensionPixelSize(
                                R.dimen.default_layout_padding);

                        // 10dp converted to pixels for the vertical padding of drop-down rows,
                        // which use wider padding than the closed spinner.
                        final int dropdownPadding = DeviceUtil.convertDpToPixel(10, getContext());
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                                android.R.layout.simple_spinner_item, names) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                TextView text1 = (TextView)v.findViewById(android.R.id.text1);
                                text1.setTypeface(typeface);
                                text1.setPadding(smallPadding, smallPadding, 0, smallPadding);

                                return v;
                            }
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                                View v = super.getView(position, convertView, parent);
                                TextView text1 = (TextView)v.findViewById(android.R.id.text1);
                                text1.setPadding(padding, dropdownPadding, padding, dropdownPadding);
                                text1.setTypeface(typeface);
                                return v;
                            }
                        };
                        dataAdapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);


                        spinner.setAdapter(dataAdapter);
                        // The spinner reports its initial selection to the listener once laid out,
                        // which writes back the same value that was restored.
                        spinner.setSelection(selection);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                // Choosing the prompt (position 0) clears the response to "",
                                // which counts as unanswered in updateQueAnsweredCount; any other
                                // position maps back through pos - 1.
                                if (pos > 0) {
                                    queList.get(position).response = answerList.get(pos - 1).getSurvey_answer_id();
                                } else {
                                    queList.get(position).response = "";
                                }
                            }


                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        container.addView(spinner);
                    }
                    break;

                case 5: // NPS number picker
                    if (answerList != null && answerList.size() > 0) {
                        // The first answer supplies the minimum label and value and the second
                        // supplies the maximum. Example: values "0" and "10" give a range of 0 to
                        // 10.
                        view = LayoutInflater.from(context).inflate(R.layout.survey_qtype_nps_item, null);
                        final DiscreteSeekBar seekBar = (DiscreteSeekBar) view.findViewById(R.id.number_picker);
                        seekBar.setIndicatorPopupEnabled(false);
                        TextView minLabelTV = (TextView) view.findViewById(R.id.minLabel);
                        TextView maxLabelTV = (TextView) view.findViewById(R.id.maxLabel);
                        final TextSwitcher currentValue = (TextSwitcher) view.findViewById(R.id.text_switcher);
                        currentValue.setInAnimation(getContext(), R.anim.fade);
                        currentValue.setOutAnimation(getContext(), R.anim.fade_out);

                        // A missing answer or a non-numeric value is logged and leaves that end of
                        // the bar at its default.
                        try {
                            AnswersVO minVO = answerList.get(0);
                            minLabelTV.setText(minVO.getLabel());
                            int min = Integer.parseInt(minVO.getValue());
                            seekBar.setMin(min);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            AnswersVO maxVO = answerList.get(1);
                            maxLabelTV.setText(maxVO.getLabel());
                            int max = Integer.parseInt(maxVO.getValue());
                            seekBar.setMax(max);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final QuestionsVO questionsVO = queList.get(position);

                        // The NPS response stays empty until the bar is moved.
                        try {
                            // A stored numeric response restores both the bar and the value text;
                            // an empty response fails the parse and both stay at their defaults.
                            int progress = Integer.parseInt(questionsVO.response);
                            currentValue.setText(String.valueOf(progress));
                            seekBar.setProgress(progress);
                        } catch (Exception e) {
                        }
                        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                            @Override
                            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                                // Only user moves are stored, so the setProgress restore above
                                // does not count as an answer.
                                if (fromUser) {
                                    queList.get(position).response = String.valueOf(value);
                                    currentValue.setText(String.valueOf(value));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                            }


                        });

                        container.addView(view);
                    }
                    break;

            }
        }

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    /*
     * Viewpager onpagechange listener
     */
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            // Hides the keyboard of whatever view kept focus on the previous page.
            View v = getCurrentFocus();
            if (v != null)
                hideKeyBoard(v.getWindowToken());
            // The indicator colour is reset first, then set to red only when the newly shown
            // question already fails validation.
            titlePageIndicator.setTabIndicatorColor(ThemeUtil.getInstance().getControllerColor());
            // On the review page the share button shows and the top save button hides, because
            // that page has its own submit button.
            if (position == queList.size()) {
                toShowSubmitOnTop = true;
                setRightActionBtn1Visible(false);
                setRightActionBtn2Visible(true);
            } else {
                String msg = queList.get(position).isResponseValid(SurveyQuestionActivity.this);
                setRightActionBtn2Visible(false);
                if (msg != null)
                    titlePageIndicator.setTabIndicatorColor(Color.RED);
            }
            if (toVerify) {
                // Only forward moves are checked, and only the page just before the new one.
                // Example: moving from 1 to 2 checks question 1; if it fails, prevPage stays 1 and
                // the pager is sent back, and a jump from 0 to 3 checks only question 2.
                if (prevPage < position) {
                    final int ques = position - 1;
                    if (ques < queList.size()) {
                        String msg = queList.get(ques).isResponseValid(SurveyQuestionActivity.this);
                        if (msg != null) {
                            if (toVerify) {
                                toShowSubmitOnTop = false;
                                showAlert(msg, "onpageselect");

                                // The move back is posted instead of made directly, so it runs
                                // after this page-change callback has returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (viewPager != null)
                                            viewPager.setCurrentItem(ques, true);
                                    }
                                });
                            }
                        } else
                            prevPage = position;
                    } else
                        prevPage = position;
                } else
                    prevPage = position;
            } else
                prevPage = position;

            // After the review page has been seen, every question page shows the top save button
            // as a shortcut to submit.
            if (toShowSubmitOnTop && position != queList.size())
                setRightActionBtn1Visible(true);

            // Entering the review page hides the keyboard and recounts answers, using the label
            // assigned when the review view was created.
            if (toShowSubmitOnTop && position == queList.size()) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                updateQueAnsweredCount();
            }

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }
    };

    /**
     * Shared by every checkbox; it finds the question through the pager's current item, so it
     * relies on the change happening on the visible page.
     */
    private static CompoundButton.OnCheckedChangeListener checkBoxChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                int id = Integer.parseInt(buttonView.getTag().toString());
                QuestionsVO questionsVO = queList.get(viewPager.getCurrentItem());
                // The stored response is wrapped in brackets and parsed as a JSON array. Example:
                // "12,15" becomes [12,15], and an empty response becomes [] with no elements.
                JSONArray responseJSONArray = new JSONArray("[" + questionsVO.response + "]");
                HashSet<String> set = new HashSet<>();
                if (responseJSONArray.length() > 0)
                    for (int j = 0; j < responseJSONArray.length(); j++)
                        set.add(responseJSONArray.optString(j));
                // Checking adds the answer's ID and unchecking removes it; the tag indexes
                // getAnswers directly.
                if (isChecked)
                    set.add(questionsVO.getAnswers().get(id).getSurvey_answer_id());
                else
                    set.remove(questionsVO.getAnswers().get(id).getSurvey_answer_id());

                // HashSet.toString gives "[12, 15]"; stripping the brackets and spaces stores
                // "12,15". The order follows the set's iteration, not the answer order.
                questionsVO.response = set.toString().substring(1, set.toString().length() - 1);
                questionsVO.response = questionsVO.response.replaceAll(" ", "");
            } catch (IndexOutOfBoundsException | JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Counts the questions whose response is non-empty and shows the count against the total.
     * Example: 3 of 5 answered formats no_of_questions with 3 and 5. Every response must be
     * non-null, and textView must already be set by the review page.
     */
    private static void updateQueAnsweredCount() {
        textView.setText("");
        count = 0;
        for (int i = 0; i < queList.size(); i++)
            if (queList.get(i).response.length() > 0)
                count++;
        textView.setText(textView.getContext().getString(R.string.no_of_questions, count, queList.size()));
    }
}
