/*
 * Shows the surveys linked to one item of a calling module as a vertical list of rows inside the
 * inflated layout. newIntance packs the item id and feature id into the fragment arguments.
 * onActivityCreated then reads the arguments, finds the views and adds an inner layout, and only
 * then fills it, since setSurverys needs both the ids and the inner layout. Tapping a row starts
 * the survey screen with request code 11. reloadFragment rebuilds the list, animates the
 * "completed" label of the returned survey and calls the bonus-point rule for it.
 */
package com.ralnevel.android.eventedge.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.ui.CustomTextView;

import java.util.List;

public class ConnectedSurveyFragment extends BaseFragment{

	public static final String TAG = ConnectedSurveyFragment.class.getSimpleName();
	private CustomTextView txtTitle;
	
	/**
	 * Item id whose surveys are listed, read from the "id" argument and passed both to the survey
	 * query and to the survey screen.
	 */
	private long id;
	
	/** The inner layout. */
	private LinearLayout innerLayout;

	/** The info layout. */
	private LinearLayout infoLayout;
	
	/** The view. */
	private View view;

	/** The inflater. */
	private LayoutInflater inflater;

	/** The survey list. */
	private List<SurveyVO> surveyList;

	/**
	 * The feature id of calling module
	 */
	private int featureId;
	
	/**
	 * Gets the new intance.
	 * 
	 * @param featureId
	 *            the feature id
	 * @param id
	 *            the id
	 * @return the new intance
	 */
	public static ConnectedSurveyFragment newIntance(int featureId, long id){
		// These keys must match the ones read back in handleExtras.
		Bundle bundle = new Bundle();
		bundle.putLong("id", id);
		bundle.putInt("module", featureId);
		
		ConnectedSurveyFragment connectedSurveyFragment = new ConnectedSurveyFragment();
		connectedSurveyFragment.setArguments(bundle);
		return connectedSurveyFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so setSurverys can inflate one row per survey later.
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.connected_media_content, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: the ids must be read and the inner layout created before setValues builds
		// rows into it.
		handleExtras();
		findAllViews();
		setValues();
	}

	/**
	 * Handle extras.
	 */
	private void handleExtras() {
		// With no arguments, id and featureId stay 0 and the query runs with those values.
		Bundle extras = getArguments();
		if (extras != null) {
			id = extras.getLong("id");
			featureId = extras.getInt("module");
		}
	}
	
	/**
	 * Find all views.
	 */
	private void findAllViews() {
		view = getView();
		if (view != null) {
			infoLayout =  (LinearLayout)view.findViewById(R.id.infolayout);
			txtTitle = (CustomTextView) view.findViewById(R.id.txt_title);
			innerLayout = new LinearLayout(getActivity());
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.addView(innerLayout);
		}
	}
	
	/**
	 * Sets the values.
	 */
	private void setValues() {
		view = getView();
		if (view != null) {
			// Initial fill with no just-finished survey to highlight.
			setSurverys("");
		}
	}
	
	/**
	 * Sets the surverys.
	 * 
	 * @param attendedId
	 *            the new surverys
	 */
	private void setSurverys(String attendedId) {
		// Old rows are cleared first, so each call rebuilds the list instead of appending a second
		// copy.
		innerLayout.removeAllViews();
		surveyList = SurveyDAO.getSurveyListForModule(getActivity(), id, featureId);
		if (surveyList != null && surveyList.size() > 0) {
			txtTitle.setVisibility(View.VISIBLE);
			// The heading always uses the module name for feature number 12, whatever featureId
			// the fragment was created with.
			txtTitle.setText(CommonsDAO.getModuleNameByFeature(12));
			int size = surveyList.size();
			// The label text is fetched once and shared by every row.
			final String completed = AppStringsDAO.getAppString(getActivity(), 1019).toUpperCase();
			for (int j = 0; j < size; j++) {
				final SurveyVO vo = surveyList.get(j);
				View itemView = inflater.inflate(R.layout.info_survey_item_new, null);
				TextView title = (TextView) itemView.findViewById(R.id.txt_title);
				ImageView imgSurvey = (ImageView) itemView.findViewById(R.id.iv_survey);
				TextView  completedTxt = (TextView) itemView.findViewById(R.id.iv_survey_txt);
				completedTxt.setText(completed);
				title.setText(vo.getSurvey_title());
				
				// Attended surveys show the completed label and hide the edit icon; unattended
				// ones show the edit icon and hide the label.
				if (vo.isAttended() == true) {
					completedTxt.setVisibility(View.VISIBLE);
					if(imgSurvey != null)
						imgSurvey.setVisibility(View.GONE);
				} else {
					if (completedTxt != null)
						completedTxt.setVisibility(View.GONE);
					imgSurvey.setImageResource(R.drawable.edit);
					imgSurvey.setVisibility(View.VISIBLE);
				}
				itemView.setTag(vo);
				vo.setPosition(j);
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The survey id string is parsed with Long.parseLong, so a non-numeric id
						// throws when the row is tapped; request code 11 identifies this launch in
						// the result callback.
						startActivityForResult(SurveyStartActivity.getIntent(getActivity(), Long.parseLong(vo.getSurvey_id()), ConnectedSurveyFragment.this.featureId, ConnectedSurveyFragment.this.id), 11);
					}
				});
				
				// The row whose id matches the survey just returned is forced to "completed" and
				// its label scales up after a 150 ms delay.
				if(attendedId.equals(vo.getSurvey_id())) {
					imgSurvey.setVisibility(View.GONE);
					completedTxt.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.scale_up);
					animation.setStartOffset(150);
					completedTxt.setAnimation(animation);
					completedTxt.startAnimation(animation);
				}
				innerLayout.addView(itemView);
			}
		}
	}
	
	public void reloadFragment(long surveyId) {
		// -1 means no survey came back, so nothing is rebuilt or awarded.
		if(surveyId != -1) {
			setSurverys(String.valueOf(surveyId));
			// Rule 8 is matched exactly against the survey id string.
			CroutonUtil.consumeBonusPoints(getActivity(), 8, String.valueOf(surveyId), CroutonUtil.RuleMatch.Exact);
		}
	}
}
