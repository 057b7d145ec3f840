/*
 * Asks the question stored for one gamification task as single-choice radio buttons and records
 * the chosen answer. init reads the "taskID" extra and the views, and setValues fills the radio
 * group from GamificationDAO or closes the screen when there is nothing to ask. On submit the
 * answer is posted through GamificationAPI and saved locally as completed, and the screen shows
 * the points. It then returns RESULT_OK and closes after one second.
 */
package com.ralnevel.android.eventedge.gamification;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.ui.CustomTextView;

public class ProductQuestionActivity extends BaseActivity
{

	/**
	 * Task id from the launching intent; used both to look up the question and to submit the
	 * answer.
	 */
	private String taskId;
	private View view;
	private LinearLayout lytSubmit;
	private RadioGroup radioGroup;
	private CustomTextView txtTitle;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		init();
		setListeners();
		setValues();
	}

	private void init()
	{
		// Attaches this screen's layout inside the base activity's middle content container.
		view = inflater.inflate(R.layout.custom_product_question, getMiddleContent());
		setBackButton();
		setDetailModuleName();
		// getExtras() returns null when the intent carries no extras, and this line would then
		// throw.
		taskId = getIntent().getExtras().getString("taskID");
		txtTitle = (CustomTextView) view.findViewById(R.id.txtTitle);
		radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
		lytSubmit = (LinearLayout) view.findViewById(R.id.lytRedeem);
		((TextView) view.findViewById(R.id.txtRedeem)).setText(AppStringsDAO.getAppString(this, 1124));

	}

	private void setListeners()
	{
		// when clicked on submit
		lytSubmit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(final View v)
			{
				// -1 means no answer is selected yet, so a prompt is shown instead of submitting.
				if (radioGroup.getCheckedRadioButtonId() == -1)
				{
					showMessage(ProductQuestionActivity.this, AppStringsDAO.getAppString(ProductQuestionActivity.this, 1284));
				}
				else
				{
					// get selected radio button from radioGroup
					RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
					savePointValue(radioButton);
				}
			}
		});
	}

	private void setValues()
	{
		GamificationVO gamificationVO = GamificationDAO.getProductQuestionDetails(taskId);
		// When the task has no stored question or no answers, this shows a message and closes the screen.
		if (gamificationVO == null || gamificationVO.getProductAnswersList() == null)
		{
			showMessage(this, AppStringsDAO.getAppString(this, 1285));
			finish();
		}
		else
		{
			// Loaded once and shared by every answer button.
			Typeface mQuestionTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_light));
			for (int i = 0; i < gamificationVO.getProductAnswersList().size(); i++)
			{
				// Each answer becomes a button whose tags carry its id, points and text, so submit
				// can read them without the value object.
				RadioButton radioButton =(RadioButton) inflater.inflate(R.layout.custom_product_ques_radio_btn,null);
				radioButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				radioButton.setTypeface(mQuestionTypeface);
				radioButton.setTag(R.id.ans_id, gamificationVO.getProductAnswersList().get(i).getCodeId());
				radioButton.setTag(R.id.ans_point, gamificationVO.getProductAnswersList().get(i).getPoint());
				radioButton.setTag(R.id.ans_value, gamificationVO.getProductAnswersList().get(i).getDesc());
				radioButton.setText(gamificationVO.getProductAnswersList().get(i).getDesc());
				radioGroup.addView(radioButton);
			}
			txtTitle.setText(gamificationVO.getTask_name());
		}
	}

	private void savePointValue(RadioButton radioButton)
	{
		// Disabled at once so further taps cannot submit the answer again before the screen
		// closes.
		lytSubmit.setEnabled(false);
		// The tags are cast to String, so the DAO's answer id, point and description values must
		// be Strings.
		String point = (String) radioButton.getTag(R.id.ans_point);
		String ansId = (String) radioButton.getTag(R.id.ans_id);
		String ansText = (String) radioButton.getTag(R.id.ans_value);
		// The completion time comes from the server-time helper, not the device clock.
		String completedDate = ScheduleDAO.getServerCurrentTime();
		GamificationAPI.postCompletedData(this, taskId, ansId, point, ansText);
		GamificationDAO.saveCompletedTask(taskId, ansId, completedDate, EventEdgeApplication.EVENT_ID);
		CroutonUtil.showCroutonOnTop(this, point);
		// The result is set before the delayed finish, and the one-second delay leaves the points
		// message on screen.
		setResult(Activity.RESULT_OK);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				finish();
			}
		}, 1000);

	}

	/**
	 * The base activity's action-button callbacks do nothing on this screen.
	 */
	@Override
	public void onLeftActionButton1Click()
	{

	}

	@Override
	public void onRightActionButton1Click()
	{

	}

	@Override
	public void onLeftActionButton2Click()
	{

	}

	@Override
	public void onRightActionButton2Click()
	{

	}

}
