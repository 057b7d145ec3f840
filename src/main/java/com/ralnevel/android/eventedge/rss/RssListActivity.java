/*
 * Shows the RSS section inside the shared base activity layout, logs a feature-usage event the
 * first time it is created in the process, and then picks what fills the rsslistcontent container.
 * If the stored feed list has exactly one feed, that feed's detail fragment is shown directly;
 * otherwise RssListFragment is shown and takes over loading and navigation. The list fragment
 * calls back into setButtons to switch the left action buttons between list mode and detail mode.
 */
package com.ralnevel.android.eventedge.rss;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * to show list of rss feed 
 *
 */
public class RssListActivity extends BaseActivity {

	/**
	 * Static, so the RssNum event is logged only once per process, not once per activity instance;
	 * it is reset only when the class is loaded again.
	 */
	private static boolean trackRss = true;
	/**
	 * Defaults to 17 and is replaced by the "extra_feature_id" intent extra when one is present;
	 * it is only used as the analytics parameter.
	 */
	private int featureId = 17;

	private ArrayList<RssMainVO> list;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Extras must be read before logging so the event carries the feature id from the intent.
		handleExtras();
		init();
		if (trackRss == true) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("feature_id", String.valueOf(featureId));

			FlurryAgent
					.logEvent("RssNum", params);
			AnalyticsUtil.logEvent("RssNum", params);
			trackRss = false;
		}
		// Done last so the rsslistcontent container exists, because init() inflated rss_list into
		// the middle content first.
		setFragment();
	}

	private void handleExtras() {

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("extra_feature_id")) {

				featureId = bundle.getInt("extra_feature_id");
			}
		}
	}

	private void init() {

		inflater.inflate(R.layout.rss_list, getMiddleContent());
		setModuleNameByFeature(17);
		setButtons(false);
	}

	private void setFragment() {

		list = RssDAO.getRssMainList();

		// Null and empty lists fall through to the list fragment, which then shows its empty view.
		if (list != null && list.size() > 0) {

			if (list.size() == 1) {

				// A single feed skips the list; this transaction is not added to the back stack,
				// so Back leaves the activity.
				setRssDetailFragmment();
			} else {
				setRssListFragment();
			}

		} else {
			setRssListFragment();
		}
	}

	/**
	 * to set rss listfragment
	 */
	private void setRssListFragment() {

		RssListFragment rssListFragment = new RssListFragment();
		rssListFragment.setArguments(new Bundle());

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.rsslistcontent, rssListFragment);
		fragmentTransaction.commit();
	}

	/**
	 * to set rssdetail fragment for 1 entry in listview
	 */
	private void setRssDetailFragmment() {

		Bundle bundle = new Bundle();
		bundle.putString("rssID", list.get(0).getRss_id());
		bundle.putString("rssLink", list.get(0).getRss_link());

		RssDetailFragment rssDetailFragment = new RssDetailFragment();

		rssDetailFragment.setArguments(bundle);

		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		fragmentTransaction.replace(R.id.rsslistcontent, rssDetailFragment,
				RssDetailFragment.TAG);
		fragmentTransaction.commit();
	}

	/**
	 * With reload true, both back and home are shown (detail mode); with false, only home is shown
	 * and back is hidden (list mode).
	 */
	public void setButtons(boolean reload) {

		if (reload) {

			setLeftActionBtn1Resource(R.attr.back, false, true);
			setLeftActionBtn2Resource(R.attr.home, false, true);
		} else {
			setLeftActionBtn2Resource(R.attr.home, false, true);
			setLeftActionBtn1Visibility(false);
		}
	}

	@Override
	public void onLeftActionButton1Click() {
		onBackPressed();
	}

	@Override
	public void onLeftActionButton2Click() {
		// CLEAR_TOP returns to an existing dashboard instead of stacking a new one, and "sync"
		// false is passed along in the intent; isJumpToDashboard is set before finish() on the
		// inherited flag.
		Intent intent = new Intent(RssListActivity.this,
				DashBoardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("sync", false);
		startActivity(intent);
		isJumpToDashboard = true;
		finish();
	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

}
