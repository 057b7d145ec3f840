/*
 * Shows a two-tab Twitter screen, with an all-tweets tab and an admin tab in a view pager under a
 * sliding tab strip, and handles login and posting from the action bar. On creation, it builds the
 * layout and adapter, wires the pager, and may show a prompt offering login. That prompt appears
 * while the "notshow" preference is true and no user is logged in. The right action button shares
 * or composes a tweet when logged in and otherwise opens the login activity for a result.
 * Returning from any other activity makes both tab fragments rebuild their lists through the
 * TwitterUpdater interface.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.SortingPopup;

public class TwitterActivity extends BaseActivity{

	private ViewPager pager;
	private ViewPagerFragmentAdapter adapter;
	private View view;
	private TabHost tabhost;
	private SortingPopup popup;
	/**
	 * This flag is static, so the analytics event is logged only on the first creation of this
	 * activity while the class stays loaded.
	 */
	private static boolean trackTwitter = true;
	/**
	 * Request code that marks a return from the login activity in onActivityResult.
	 */
	private int REQ_LOGIN = 1021;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run before setViewPager, because it inflates the view and creates the adapter
		// that setViewPager uses.
		init();
        setHomeButton();
		setModuleNameByFeature(14);
		startFlipping();
		setViewPager();

		View layout = LayoutInflater.from(this).inflate(R.layout.twitter_dialog, null);
		final CheckBox cbTwitter = (CheckBox) layout.findViewById(R.id.checkBox1);
		cbTwitter.setText(AppStringsDAO.getAppString(this, 1321));
		cbTwitter.setTextColor(Color.GRAY);

		// The preference defaults to true, so the prompt appears on first visit. Ticking the
		// checkbox in either button stores false and suppresses it later.
		if (SharedPreferenceUtil.getBoolean("notshow", true) && !TwitterAuthActivity.isLoggedIn()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this );
			builder.setTitle(CommonsDAO.getModuleNameByFeature(14))
					.setView(layout)
					.setMessage(AppStringsDAO.getAppString(this, 1135))
					.setNegativeButton(AppStringsDAO.getAppString(this, 1036), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferenceUtil.putValue("notshow", !cbTwitter.isChecked());
							SharedPreferenceUtil.save();
							dialog.cancel();
						}
					})
					.setPositiveButton(AppStringsDAO.getAppString(this, 1179), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							SharedPreferenceUtil.putValue("notshow", !cbTwitter.isChecked());
							SharedPreferenceUtil.save();
							if (NetworkUtil.isOnline(TwitterActivity.this)) {
								// The login result comes back in onActivityResult under REQ_LOGIN.
								startActivityForResult(new Intent(TwitterActivity.this, TwitterAuthActivity.class),REQ_LOGIN);
							} else {
								showMessage(TwitterActivity.this ,AppStringsDAO.getAppString(TwitterActivity.this, 1021));
							}
						}
					});
			AlertDialog alert = builder.show();
			// The button is fetched only after show, since the dialog's buttons exist once it has
			// been shown.
			Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			negativeButton.setTextColor(Color.GRAY);
		}

	}

	private void init() {
		view = getLayoutInflater().inflate(R.layout.tab_pager_layout,getMiddleContent());
		adapter = new ViewPagerFragmentAdapter(this, getSupportFragmentManager());
		if (trackTwitter) {
			FlurryAgent.logEvent("TwNum");
            AnalyticsUtil.logEvent("TwNum");
			trackTwitter = false;
		}
	}

	private void setViewPager() {
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabs);
		// With only two pages, a limit of 2 keeps both fragments alive, so both stay added when
		// onActivityResult refreshes them.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
	}

	public interface TwitterUpdater {
		public void createList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Feature 14 is the Twitter module here. With sharing enabled, the right button shows the
		// share icon; otherwise it shows the tweet button.
		if (CommonsDAO.isHasSharing(14)) {
			setRightActionBtn2Resource(R.attr.share, false, true);
		}else{
			setTwitterLoginButton();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled login also falls through to the else branch and refreshes the lists.
		if (requestCode == REQ_LOGIN && resultCode == RESULT_OK){
			setTwitterLoginButton();
		} else if (adapter.fragments != null) {
			// Both fragment classes must implement TwitterUpdater, or these casts throw.
			if (adapter.fragments[0] != null && adapter.fragments[0].isAdded()) {
				((TwitterUpdater)adapter.fragments[0]).createList();
			}
			if (adapter.fragments.length > 1 && adapter.fragments[1] != null && adapter.fragments[1].isAdded()) {
				((TwitterUpdater)adapter.fragments[1]).createList();
			}
		}
	}

	public void setTwitterLoginButton() {
		
		setRightActionBtn2Resource(R.drawable.tweet, true,false);
		/**set the twitter click listener in onRightActionButton2Click*/
		
	}

	/**Handles the tweet button click: posts when logged in, otherwise starts the login.*/
	@Override
	public void onRightActionButton2Click() {
		if (TwitterAuthActivity.isLoggedIn()) {
			// A missing post term is replaced with an empty string before sharing.
			String msg= SocialSettings.getString(Constants.TWITTER_POST_TERM,EventEdgeApplication.EVENT_ID);
			if (CommonsDAO.isHasSharing(14)) {
				shareOnTwitter((msg == null ? "" : msg));
			} else {
				startActivity(new Intent(TwitterActivity.this, NewTweetActivity.class));
			}
		}
		else if(NetworkUtil.isOnline(TwitterActivity.this)){
			startActivityForResult(new Intent(TwitterActivity.this, TwitterAuthActivity.class),REQ_LOGIN);
		}else{
			showMessage(TwitterActivity.this ,AppStringsDAO.getAppString(TwitterActivity.this, 1021));
		}
	}
	
	private void shareOnTwitter(String msg) {
		// The bundle asks the social stream post screen to open a new post for feature 14,
		// prefilled with msg.
		Bundle bundle = new Bundle();
		bundle.putInt("extra_feature_id", 14);
		bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
		bundle.putString("arg_message", msg);
		Intent homeIntent = SocialStreamPostActivity.getSocialShareIntent(this, bundle);
		startActivity(homeIntent);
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





	public class ViewPagerFragmentAdapter extends FragmentStatePagerAdapter {
		/**
		 * The fragments are held here so the activity can reach them from onActivityResult;
		 * getItem returns these instances, and instantiateItem records the ones actually shown,
		 * including fragments restored by the fragment manager.
		 */
		Fragment[] fragments = new Fragment[2];
		Context context;
		ViewPagerFragmentAdapter(Context context, FragmentManager fragmentManager) {
			super(fragmentManager);
			this.context = context;
			fragments[0] = new TwitterAllTabFragment();
			fragments[1] = new TwitterAdminTabFragment();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns a fragment already held for this position, or otherwise calls
			// getItem.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments[position] = fragment;
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 takes its title from app strings; every other position uses the
			// configured admin term for the current event.
			if (position == 0) {
				return AppStringsDAO.getAppString(context, 1130);
			} else {
				return SocialSettings.getString(Constants.TWITTER_ADMIN_TERM,EventEdgeApplication.EVENT_ID);
			}
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

}
