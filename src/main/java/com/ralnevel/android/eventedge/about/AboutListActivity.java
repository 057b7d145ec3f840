/*
 * Shows the about screen by inflating the about layout into the base activity's middle content,
 * hosting an AboutListFragment in the about_content container and displaying the application's
 * version name. When the launching intent carries extras, the feature id is reported as a CMSNum
 * event to both Flurry and the analytics helper. The four action-button callbacks do nothing,
 * while doFinish and setErrorView let other code close the screen or swap its content for an error
 * view.
 */
package com.ralnevel.android.eventedge.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.ErrorView;

import java.util.HashMap;

public class AboutListActivity extends BaseActivity {
	private View view;
	private AboutListFragment aboutListFragment;
	private int featureID;
	private CustomTextView tvAppVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With a root given, inflate attaches the layout and returns that root, so view is the
		// middle content container itself rather than the about layout.
		view = LayoutInflater.from(this).inflate(R.layout.about_list,
				getMiddleContent());

		if (getIntent().getExtras() != null) {
			// A missing extra falls back to 18; with no extras at all, featureID stays 0 and no
			// event is logged.
			featureID = getIntent().getExtras().getInt(
					"extra_feature_id", 18);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("feature_id", String.valueOf(featureID));
			FlurryAgent.logEvent("CMSNum",
					params);
			AnalyticsUtil.logEvent("CMSNum",
					params);
		}

		setHomeButton();
		startFlipping();

		// A new fragment is added only on first creation; after recreation the restored instance
		// is reused, so the container holds a single instance.
		if (savedInstanceState == null) {
			aboutListFragment = new AboutListFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.about_content, aboutListFragment).commit();
		} else {
			aboutListFragment = (AboutListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.about_content);
		}

		tvAppVersion = (CustomTextView) view.findViewById(R.id.tvAppVersion);
		tvAppVersion.setText(EventEdgeApplication.versionName);
	}

	@Override
	protected void onResume() {
		super.onResume();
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

	public void doFinish() {
		finish();
	}

	public void setErrorView() {
		if (view != null) {
			// Since view is the middle content container, this clears everything inflated there,
			// fragment container and version text included, leaving only the error view.
			ViewGroup container = (ViewGroup) view;
			container.removeAllViews();
			ErrorView errorView = new ErrorView(this);
			container.addView(errorView);
		}
	}
}
