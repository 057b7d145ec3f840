/*
 * Shows one attendee's header (name, job, company and photo) from a PodAttendeeVO passed in the
 * launching intent, and adds a PodListFragment below it, given that attendee's id. Tapping the
 * header opens the attendee's full profile through ProfileDetailActivity. setShadow toggles a
 * shadow background on the header, and isBackgroudnSet records whether that background is
 * currently applied.
 */
package com.ralnevel.android.eventedge.pod;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.RoundedImageView;

public class AttendeePodDetailActivity extends BaseActivity {

	public static final String ARG_ATTENDEE_DETAIL = "arg_attendee_detail";

	private LinearLayout lytPodAttendee;

	private String attendeeId;

	/**
	 * True while the shadow drawable is on lytPodAttendee, so repeated scroll callbacks do not set
	 * the same background again.
	 */
	private boolean isBackgroudnSet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBackButton();

		setModuleName(AppStringsDAO.getAppString(this, 1016));
		startFlipping();

		/** Inflate layouts */
		inflater = LayoutInflater.from(this);

		// The layout is inflated straight into the base activity's middle content area, and the
		// returned container is searched by the findViewById calls below.
		ViewGroup header = (ViewGroup) inflater.inflate(
				R.layout.pod_attendee_detail_main, getMiddleContent());

		lytPodAttendee = (LinearLayout) header
				.findViewById(R.id.lytPodAttendee);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			PodDetailsListFragment.PodAttendeeVO vo = (PodDetailsListFragment.PodAttendeeVO) bundle
					.getSerializable(ARG_ATTENDEE_DETAIL);

			((TextView) header.findViewById(R.id.txt_name)).setText(vo.name);
			((TextView) header.findViewById(R.id.txt_job)).setText(vo.job);
			((TextView) header.findViewById(R.id.txt_company)).setText(vo.company);
			
			// Kept in a field because the click listener and the fragment arguments further down
			// both need it after this block ends.
			this.attendeeId = vo.id;
			
			// The photo URL is the base URL, then the profile image path, then the picture file
			// name, and the default_people drawable is passed as the third argument.
			EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL
					+ getString(R.string.profile_image_path) + vo.picture,
					(RoundedImageView) header.findViewById(R.id.iv_userPic),
					getResources().getDrawable(R.drawable.default_people));
			
			lytPodAttendee.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = ProfileDetailActivity.getIntent(AttendeePodDetailActivity.this, attendeeId);
					startActivity(intent);
				}
			});
		}

		PodListFragment attendee = new PodListFragment();
		
		Bundle args = new Bundle();
		// This is the same key PodDAO.getSessionList checks to switch to the per-attendee table
		// query.
		args.putString("arg_attendee_id", attendeeId);
		attendee.setArguments(args);
		
		getSupportFragmentManager().beginTransaction()
				.add(androidx.preference.R.id.content, attendee, null).commit();
	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	/**
	 * Shows or clears the shadow background of the attendee header.
	 */
	public void setShadow(boolean onScroll){
		if(onScroll){
			// Only the first true call after a false one sets the drawable; later true calls just
			// keep the flag set.
			if(!isBackgroudnSet){
				lytPodAttendee.setBackgroundResource(R.drawable.shadow_with_trans_back);
			}
			isBackgroudnSet = true;
		} else {
			isBackgroudnSet = false;
			// A resource id of 0 removes the background.
			lytPodAttendee.setBackgroundResource(0);
		}
	}
	@Override
	public void onLeftActionButton1Click() {

	}

}
