/*
 * Shows the signed-in user's profile summary and a menu of rows for profile details, challenges,
 * settings, lead-capture unlock, pod and sign-out. When the host activity is created, the fragment
 * looks up its views, attaches click handlers and fills in texts and icons, in that order. Each
 * row is shown or hidden based on feature flags, event settings or stored preferences. Profile
 * details open for a result, so a successful edit refreshes the header and passes RESULT_OK up to
 * the host activity. The unlock dialog checks a typed code against an event setting, and sign-out
 * is a confirmation followed by a local broadcast.
 */
package com.ralnevel.android.eventedge.social;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.gamification.GamificationProfileActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.pod.AttendeePodDetailActivity;
import com.ralnevel.android.eventedge.pod.PodDAO;
import com.ralnevel.android.eventedge.pod.PodDetailsListFragment;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

import org.json.JSONObject;

public class MyProfileFragment extends BaseFragment {

	/**
	 * Request code that ties the profile-details launch in setListeners to the check in
	 * onActivityResult; both must use the same value.
	 */
	private static final int MYINFO = 12;

	private CustomTextView txt_fname,txt_subTitle,txt_nickname,txt_description;
	private RoundedImageView iv_userPic;

	private CustomTextView txtProfileName,txtSettingName,
	txtLogout;

	private ImageView txtProfileIcon,txtSettingIcon,
	txtLogoutIcon;

	private LinearLayout profileInfo,settingInfo,signOut,podInfo;

	/**
	 * txtChallegesName and txtChallegesIcon are assigned only when feature 25 is present, so
	 * otherwise they stay null; setValues tests txtChallegesName before using either.
	 */
	private CustomTextView txtChallegesName, ulockQRSettingName;
	private ImageView txtChallegesIcon, ulockQRSettingIcon;
	private LinearLayout challengesInfo,ulockQRSettingInfo;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.profile_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: setListeners and setValues read the fields that findAllViews assigns,
		// and setValues relies on the challenge fields being left null when that row is disabled.
		findAllViews();
		setListeners();
		setValues();
	}

	/**
	 * Views are looked up through getView(), so this can only run after onCreateView has returned
	 * the inflated layout.
	 */
	private void findAllViews() {
		View view = getView();

		txt_fname = (CustomTextView) view.findViewById(R.id.txt_fname);
		txt_subTitle = (CustomTextView) view.findViewById(R.id.txt_subTitle);

		txt_nickname = (CustomTextView) view
				.findViewById(R.id.txt_nickName);

		txt_description = (CustomTextView) view
				.findViewById(R.id.txt_description);

		iv_userPic = (RoundedImageView) view.findViewById(R.id.iv_userPic);


		profileInfo = (LinearLayout)view.findViewById(R.id.profileInfo);
		// Each menu row reuses one row layout, so its label and icon are found inside the row by
		// the shared ids txt_name and iv_Pic.
		txtProfileName = (CustomTextView)profileInfo.findViewById(R.id.txt_name);
		txtProfileIcon = (ImageView)profileInfo.findViewById(R.id.iv_Pic);
		challengesInfo = (LinearLayout)view.findViewById(R.id.challengesInfo);
		ulockQRSettingInfo = (LinearLayout)view.findViewById(R.id.unLockQRsettingInfo);
		ulockQRSettingName = (CustomTextView)ulockQRSettingInfo.findViewById(R.id.txt_name);
		ulockQRSettingIcon = (ImageView) ulockQRSettingInfo.findViewById(R.id.iv_Pic);

		if (CommonsDAO.hasFeature(25)) {
			challengesInfo.setVisibility(View.VISIBLE);
			txtChallegesName = (CustomTextView)challengesInfo.findViewById(R.id.txt_name);
			CustomTextView txtInfo = (CustomTextView) challengesInfo.findViewById(R.id.txt_info);
			// The points badge starts hidden and stays hidden if there is no cached gamification
			// data or the data fails to parse.
			txtInfo.setVisibility(View.GONE);


			String responseJsonStr = EventPreferenceUtil.getPreference("getGamificationProfileData", EventEdgeApplication.EVENT_ID);
			if (!TextUtils.isEmpty(responseJsonStr)) {
				try {
					JSONObject profileJSN = new JSONObject(responseJsonStr);
					// optInt gives 0 when the key is missing, so the badge shows only for a
					// positive count; for example, 40 earned points shows the text 40.
					int points = profileJSN.optInt("pnts_earned");
					if (points > 0) {
						txtInfo.setVisibility(View.VISIBLE);
						txtInfo.setText(String.format(Locale.getDefault(), "%d", points));
					} else {
						txtInfo.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			txtChallegesIcon = (ImageView)challengesInfo.findViewById(R.id.iv_Pic);
		} else {
			challengesInfo.setVisibility(View.GONE);
		}

		settingInfo = (LinearLayout)view.findViewById(R.id.settingInfo);
		txtSettingName = (CustomTextView)settingInfo.findViewById(R.id.txt_name);
		txtSettingIcon = (ImageView)settingInfo.findViewById(R.id.iv_Pic);

		signOut = (LinearLayout)view.findViewById(R.id.signOut);
		txtLogout = (CustomTextView)signOut.findViewById(R.id.txt_name);
		txtLogoutIcon = (ImageView)signOut.findViewById(R.id.iv_Pic);

		// Sign-out is hidden only for a multi-event app that uses the Pre login type; in every
		// other case it keeps the visibility from the layout.
		if(!EventEdgeApplication.singleEvent && EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre){
			signOut.setVisibility(View.GONE);
		}

		// The pod row's label and icon are set whether or not feature 44 is present; the row is
		// then hidden when it is not.
		podInfo = (LinearLayout) view.findViewById(R.id.PodInfo);
		((CustomTextView) podInfo.findViewById(R.id.txt_name)).setText(CommonsDAO.getModuleNameByFeature(44));
		((ImageView) podInfo.findViewById(R.id.iv_Pic)).setImageResource(R.drawable.ic_pod);

		if(!CommonsDAO.hasFeature(44)){
			podInfo.setVisibility(View.GONE);
		}

		// The unlock row is kept only when the check with the true flag passes and the check with
		// the false flag fails for feature 50; after a successful unlock the row is hidden
		// directly.
		if (CommonsDAO.hasFeatureOrExtra(50, EventEdgeApplication.EVENT_ID, true) && !CommonsDAO.hasFeatureOrExtra(50, EventEdgeApplication.EVENT_ID, false)) {
			((CustomTextView) ulockQRSettingName.findViewById(R.id.txt_name)).setText(EventSettings.getString("lead_capture_setting_tab_text", EventEdgeApplication.EVENT_ID));
		} else {
			ulockQRSettingInfo.setVisibility(View.GONE);
		}
	}

	private void setValues() {
		setBasicInfo();
		txtProfileName.setText(AppStringsDAO.getAppString(getActivity(), 1154));

		// Null here means feature 25 was absent when findAllViews ran, so the challenges row is
		// hidden and neither its label nor its icon is set.
		if (txtChallegesName != null) {
			// String 1432 carries the placeholder %1$@#, which is replaced by the module name for
			// feature 25.
			txtChallegesName.setText(AppStringsDAO.getAppString(getActivity(), 1432)
					.replace("%1$@#", CommonsDAO.getModuleNameByFeature(25)));
			txtChallegesIcon.setImageResource(R.drawable.chellenge);
		}
		
		txtSettingName.setText(AppStringsDAO.getAppString(getActivity(), 1138));

		txtProfileIcon.setImageResource(R.drawable.profile_info);
		txtSettingIcon.setImageResource(R.drawable.settings);
		txtLogoutIcon.setImageResource(R.drawable.sign_out);

		txtLogout.setText(AppStringsDAO.getAppString(getActivity(), 1155));

		ulockQRSettingIcon.setImageDrawable(getResources().getDrawable(R.drawable.unlock_exhibitor));

		// Settings are hidden only when none of five sources applies: the contact_swap social
		// feature, features 28, 2 or 9 checked with the true flag, or the multi_lang preference.
		if (!CommonsDAO.isSocialFeatureAvailale("contact_swap")
				&& !CommonsDAO.hasFeature(28, true)
				&& !CommonsDAO.hasFeature(2, true)
				&& !CommonsDAO.hasFeature(9, true)
				&& !SharedPreferenceUtil.getBoolean("multi_lang", false)) {
			settingInfo.setVisibility(View.GONE);
		} else {
			settingInfo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Public so the header can be refreshed after the profile screen returns; when no basic
	 * profile is stored it does nothing and leaves the views as they were.
	 */
	public void setBasicInfo() {
		ProfileVO profileVO = ProfileDAO.getBasicProfile();
		if (profileVO != null) {
			StringBuffer fnameStr = new StringBuffer(String.valueOf(profileVO.getFirstName()));
			fnameStr.append(" ");
			fnameStr.append(profileVO.getLastName());

			if(!TextUtils.isEmpty(fnameStr)){
				txt_fname.setVisibility(View.VISIBLE);
				txt_fname.setText(fnameStr.toString());
			} else {
				txt_fname.setVisibility(View.GONE);
			}

			if(!TextUtils.isEmpty(profileVO.getDesignation())){
				txt_description.setVisibility(View.VISIBLE);
				txt_description.setText(profileVO.getDesignation());
			}else{
				txt_description.setVisibility(View.GONE);
			}

			// The default image is set before either setImageUrl call, including the null URL used
			// when there is no picture.
			iv_userPic.setDefaultImageResId(R.drawable.default_people);
			if (!TextUtils.isEmpty(profileVO.getPicture())) {
				// The picture field is a path appended to the base URL and the profile image path
				// resource.
				iv_userPic.setImageUrl(UrlUtil.EE_BASE_URL
						+ getString(R.string.profile_image_path)
						+ profileVO.getPicture(),
						EventEdgeApplication.mImageLoader);
			} else {
				iv_userPic.setImageUrl(null,
						EventEdgeApplication.mImageLoader);
			}

			if(!TextUtils.isEmpty(profileVO.getCompany())){
				txt_subTitle.setVisibility(View.VISIBLE);
				txt_subTitle.setText(profileVO.getCompany());
			}else{
				txt_subTitle.setVisibility(View.GONE);
			}

			if(!TextUtils.isEmpty(profileVO.getNickName())){
				txt_nickname.setVisibility(View.VISIBLE);
				txt_nickname.setText(profileVO.getNickName());
			}else{
				txt_nickname.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the launch with MYINFO reloads the header; setting
		// RESULT_OK on the host lets whatever started it know the profile may have changed.
		if(requestCode == MYINFO && resultCode == Activity.RESULT_OK){
			setBasicInfo();
			getActivity().setResult(Activity.RESULT_OK);
		}
	}

	private void setListeners(){
		signOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showLogoutAlert();
			}
		});
		profileInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),ProfileActivity.class);
				intent.putExtra("arg_profile_id", EventEdgeApplication.PROFILE_ID);
				// Started for a result so that onActivityResult can refresh the header when it
				// sees request code MYINFO.
				startActivityForResult(intent, MYINFO);
			}
		});
		// The listener is attached even when the challenges row is hidden; a GONE view cannot be
		// tapped.
		challengesInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),GamificationProfileActivity.class);
				startActivity(intent);
			}
		});
		settingInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),SettingProfileActivity.class);
				startActivity(intent);

			}
		});

		ulockQRSettingInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog is rebuilt on each tap, so the text field starts empty every time.
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.application_name));
				builder.setMessage(AppStringsDAO.getAppString(getActivity(), 1209));

				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View dialogView = inflater.inflate(R.layout.dialog_unlock_qr, null);
				final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
				builder.setView(dialogView);

				// A null listener here only creates the button; its real handler is attached in
				// onShow, because getButton returns the button only once the dialog has been
				// shown.
				builder.setPositiveButton(AppStringsDAO.getAppString(getActivity(), 1278), null);

				final AlertDialog mAlertDialog = builder.create();
				mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(final DialogInterface dialog) {

						// Own click handler so the dialog stays open when the code is missing or wrong
						Button mButton = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
						mButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The trimmed input is used for the emptiness check and the
								// comparison below.
								String trimDeliveryStr = editText.getText().toString().trim();
								// Empty or whitespace-only input shows an error on the field and
								// keeps the dialog open.
								if (TextUtils.isEmpty(trimDeliveryStr)) {
									editText.setError((AppStringsDAO.getAppString(getActivity(), 1210)));
								} else {
									String unlockCode = EventSettings.getString("lead_capture_unlock_code", EventEdgeApplication.EVENT_ID, "");
									// The comparison ignores case, so abc12 matches a stored
									// ABC12; a mismatch shows a message and leaves the dialog open
									// for another try.
									if (trimDeliveryStr.equalsIgnoreCase(unlockCode)) {
										// On a match, the module status for feature 50 is updated,
										// the unlockQRCode flag is stored and saved, the row is
										// hidden, and only then is the dialog dismissed.
										DashBoardDAO.updateModuleStatus(String.valueOf(50));
										Toast.makeText(getActivity().getApplicationContext(), AppStringsDAO.getAppString(getActivity(), 1208), Toast.LENGTH_SHORT).show();
										SharedPreferenceUtil.putValue("unlockQRCode", true);
										SharedPreferenceUtil.save();
										ulockQRSettingInfo.setVisibility(View.GONE);
										mAlertDialog.dismiss();
									} else {
										showMessage(getActivity(), AppStringsDAO.getAppString(getActivity(), 1211));
									}
								}
							}
						});
					}
				});

				mAlertDialog.show();
			}
		});

		podInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When no pod record exists for the current attendee, an OK alert with string 1022
				// is shown instead of the detail screen.
				PodDetailsListFragment.PodAttendeeVO podAttendeeVO = PodDAO.getMyAttendeeVO();
				if (podAttendeeVO != null) {
					Intent intent = new Intent(getActivity(), AttendeePodDetailActivity.class);
					intent.putExtra("arg_attendee_detail", podAttendeeVO);
					startActivity(intent);
				} else {
					CommonUtil.showOKAlert(getActivity(), AppStringsDAO.getAppString(getActivity(), 1022));
				}
			}
		});
	}

	/**
	 * Sign-out only asks for confirmation here; the sign-out itself is done by whichever receiver
	 * listens for the LOGOUT local broadcast.
	 */
	private void showLogoutAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.application_name))
		.setMessage(AppStringsDAO.getAppString(getActivity(), 1227))
		.setPositiveButton(AppStringsDAO.getAppString(getActivity(), 1008), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FragmentActivity activity = getActivity();
				// The fragment can be detached by the time the button is tapped, so the broadcast
				// is sent only while an activity is still attached.
				if (activity != null) {
					LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ralnevel.android.eventedge.social.LOGOUT"));
				}
			}
		})
		.setNegativeButton(AppStringsDAO.getAppString(getActivity(), 1009), new DialogInterface.OnClickListener() {
			// Cancel has no action of its own; the AlertDialog closes itself when a button is
			// pressed.
			public void onClick(DialogInterface dialog, int id) {

			}
		}).show();
	}
}
