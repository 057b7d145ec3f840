/*
 * Shows the event's photo stream as one or two AllPhotosFragment pages in a ViewPager, but only
 * for a user logged in to the current event; otherwise it opens the login screen and finishes. The
 * per-event allow_photo_upload setting decides whether a second page, the tab strip and the upload
 * action button appear. Tapping upload starts PhotoStreamUploadActivity, and a successful result
 * slides in the llPhotoUpload panel. A local broadcast on the photoupload action later slides that
 * panel out and, on status 200, consumes bonus points and reloads the pages. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.ralnevel.android.eventedge.photostream;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;

public class PhotoStreamActivity extends BaseActivity {

	private static final int REQUEST_UPLOAD = 0;
	/**
	 * Read once in init, and it must be set before the adapter is built, since the adapter sizes
	 * fragments from it.
	 */
	private boolean allowUserPosting = false;
	/**
	 * Filled by the adapter constructor and keyed by page position; it stays null until setUpTabs
	 * runs, which reloadImages checks.
	 */
	private SparseArray<Fragment> fragments;
	private ViewPager viewPager;
	private View llPhotoUpload;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both branches fall through, so the analytics events and receiver registration below run
		// even when the activity finishes for login.
		if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
			Intent loginIntent = LoginActivity.getIntent(this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID);
			startActivity(loginIntent);
			finish();
		} else {
			// Order matters: init inflates view and reads allowUserPosting, which findAllViews and
			// setUpTabs then depend on.
			init();
			findAllViews();
			setListeners();
			setValues();
		}

		AnalyticsUtil.logEvent("PhotoNum");
		FlurryAgent.logEvent("PhotoNum");

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(photoUploadReceiver, new IntentFilter("com.ralnevel.android.eventedge.photoupload"));
	}

	private void init() {
		// Inflates into the base class's middle content area, and the returned root is used for
		// every later view lookup.
		view = inflater.inflate(R.layout.photostream_main, getMiddleContent());
		llPhotoUpload = view.findViewById(R.id.llPhotoUpload);

		// Check allow user posting
		allowUserPosting = EventSettings.getBoolean("allow_photo_upload", EventEdgeApplication.EVENT_ID);

		setHomeButton();

		// The right action button only appears when posting is allowed, so
		// onRightActionButton1Click is reachable only then.
		if (allowUserPosting)
			setRightActionBtn1Resource(R.drawable.ic_upload_btn, R.drawable.ic_upload_btn_black);

		setModuleNameByFeature(32);
	}

	private void findAllViews() {
		viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
	}

	private void setListeners() {
	}

	private void setValues() {
		setUpTabs();
	}

	private void setUpTabs() {
		PagerSlidingTabStrip tabsStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

		GraphicsUtil.setThemeColor(tabsStrip);

		SampleFragmentPagerAdapter adapter = new SampleFragmentPagerAdapter(this);

		viewPager.setAdapter(adapter);
		viewPager.setPageMargin(0);

		// Tabs are only shown when there is more than one page
		if (allowUserPosting)
			tabsStrip.setViewPager(viewPager);
		else
			tabsStrip.setVisibility(View.GONE);
	}

	public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private String[] titles = null;

		public SampleFragmentPagerAdapter(Context context) {
			super(getSupportFragmentManager());
			// Page 0 is always AllPhotosFragment.newInstance(0), and page 1 with argument 1 is
			// added only when posting is allowed, so getCount returns 1 or 2.
			fragments = new SparseArray<>(allowUserPosting ? 2 : 1);
			fragments.put(0, AllPhotosFragment.newInstance(0));
			if (allowUserPosting)
				fragments.put(1, AllPhotosFragment.newInstance(1));

			titles = AppStringsDAO.getAppStrings(context, 1181, 1182);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Indexes titles by position, so the string array needs at least getCount entries.
			return titles[position];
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
		startActivityForResult(new Intent(this, PhotoStreamUploadActivity.class), REQUEST_UPLOAD);
	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful upload request reacts here; any other result leaves the panel as it
		// was.
		if (requestCode == REQUEST_UPLOAD && resultCode == Activity.RESULT_OK) {

			if (data != null) {
				// The returned path is parsed as a Uri for the thumbnail; with no data the
				// thumbnail is hidden but the panel still shows.
				String photopath = data.getStringExtra("path");
				((ImageView) view.findViewById(R.id.thumb)).setImageURI(Uri.parse(photopath));
				((ImageView) view.findViewById(R.id.thumb)).setVisibility(View.VISIBLE);
			} else
				((ImageView) view.findViewById(R.id.thumb)).setVisibility(View.GONE);

			llPhotoUpload.setVisibility(View.VISIBLE);

			Animation slideInToBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
			llPhotoUpload.startAnimation(slideInToBottom);
		}
	}

	private BroadcastReceiver photoUploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			// Hides the panel for any broadcast, before the status is looked at.
			llPhotoUpload.setVisibility(View.GONE);
			Animation animation = AnimationUtils.loadAnimation(PhotoStreamActivity.this, R.anim.slide_out_to_bottom);
			llPhotoUpload.startAnimation(animation);
			// RELOAD IMAGES
			int statusCode = 0;
			if (i != null) {
				statusCode = i.getIntExtra("code", 0);
			}
			if (statusCode == 200) {
				CroutonUtil.consumeBonusPoints(PhotoStreamActivity.this, 13);
				reloadImages();
			}
		}

	};

	public void reloadImages() {
		// Null until setUpTabs has run, for example when onCreate sent the user to login instead.
		if (fragments != null){
			((AllPhotosFragment) fragments.get(0)).reloadImages();
			((AllPhotosFragment) fragments.get(1)).reloadImages();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, which happens on both of its branches.
		LocalBroadcastManager.getInstance(PhotoStreamActivity.this).unregisterReceiver(photoUploadReceiver);
	}
}
