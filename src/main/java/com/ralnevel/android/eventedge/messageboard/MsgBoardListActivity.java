/*
 * Hosts MsgBoardFragment with a search bar and a new-post action. onCreate runs init, which logs
 * analytics, sets the title, inflates the layout and reads the extras, then setListeners, then
 * doSearch(""), which adds the fragment. Later searches reload the visible fragment through load
 * with KEY_SEARCH. The right action button opens the post composer for REQ_MSG_POST; a RESULT_OK
 * result stores the message through MsgBoardDAO.postMessage and refreshes the fragment. Pausing
 * marks messages read, and the static instance is cleared in onDestroy only while it still points
 * to this activity.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.ui.CustomSearchView;

public class MsgBoardListActivity extends BaseActivity implements CustomSearchView.SearchViewListener {
	private Bundle bundle;
	public CustomSearchView searchView;

	/**
	 * Set in init. onDestroy clears it only when it still refers to this activity.
	 */
	public static MsgBoardListActivity instance;

	private View view;

	private LinearLayout contentLayout;

	private int REQ_MSG_POST = 100;
	private MsgBoardFragment msgboardfragment;
	/**
	 * Because this is static, the analytics event is logged once per process, not once per
	 * activity.
	 */
	private static boolean trackMessageBoard = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		setListeners();
		// At creation the fragment is normally not visible yet, so this call takes the branch that
		// adds it.
		doSearch("");
		}

	private void setListeners() {
		searchView.setSortEnable(false);
		searchView.setSearchListener(this);
	}

	void init() {
		if (trackMessageBoard) {
			FlurryAgent.logEvent("MsgNum");
			AnalyticsUtil.logEvent("MsgNum");
			trackMessageBoard = false;
		}
		startFlipping();
		// The title is the module name when feature 9 is present; otherwise it is the event's
		// name.
		if (CommonsDAO.hasFeature(9)) {
			setModuleNameByFeature(9);
		} else {
			setModuleName(EventDAO.getEventName(this, EventEdgeApplication.EVENT_ID));
		}

		instance = this;
		// The layout is inflated into the base activity's middle content container, and the search
		// view and content layout are found inside it.
		view = LayoutInflater.from(this).inflate(R.layout.msgboard_list,
				getMiddleContent());

		searchView = ((CustomSearchView) view.findViewById(R.id.customSearchView));
		
		contentLayout = (LinearLayout) view.findViewById(R.id.content);

		bundle = getIntent().getExtras();

		setHomeButton();
		if (bundle != null) {
			// When asked, RESULT_OK is set up front so the caller receives it however this screen
			// is left.
			if (bundle.getBoolean("arg_result_ok_on_load", false)) {
				setResult(RESULT_OK);
			}
			if (bundle.getBoolean("showBack", false)) {
				setBackButton();
			} else {
				setHomeButton();
			}
		}

		if (EventSettings.getBoolean("user_post_message", EventEdgeApplication.EVENT_ID)) {
				// Uses the same setting that makes the fragment's onResume set this button.
				setRightActionBtn1Resource(R.drawable.ic_action_add_new, R.drawable.ic_action_add_new_black);
		}
	}
	
	public void showSearchBar(boolean b){
		if(b){
			searchView.setVisibility(View.VISIBLE);
		}else{
			searchView.setVisibility(View.GONE);
		}		
	}

	private void doSearch(String search) {
		msgboardfragment = (MsgBoardFragment) getSupportFragmentManager().findFragmentByTag(MsgBoardFragment.TAG);
		// A visible fragment is reloaded with the query. Otherwise a new fragment replaces
		// R.id.content, and its first load carries no search text.
		if (msgboardfragment != null && msgboardfragment.isVisible()) {
			Bundle args = new Bundle();
			args.putString(MsgBoardFragment.KEY_SEARCH, search);
			msgboardfragment.load(args);
		} else {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			msgboardfragment = MsgBoardFragment.newInstance(bundle != null && bundle.getBoolean("arg_from_dashboard"));
			fragmentTransaction.replace(R.id.content, msgboardfragment, MsgBoardFragment.TAG);
			fragmentTransaction.commit();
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

		Bundle bundle2 = new Bundle();
		bundle2.putSerializable("extra_action", SocialStreamAdapter.Action.New);
		bundle2.putSerializable("sharetype", Constants.Share.ComposeMessage);
		// onActivityResult handles the result under the same request code.
		startActivityForResult(SocialStreamPostActivity.getSocialShareIntent(this, bundle2), REQ_MSG_POST);
	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The refresh runs on any OK result, even with no message; msgboardfragment was assigned
		// by doSearch during onCreate.
		if (requestCode == REQ_MSG_POST && resultCode == RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				String  msg = data.getStringExtra("message");
				if (!TextUtils.isEmpty(msg)) {
					// The message is stored under the current profile's nick name, then refresh
					// reloads the list with the current search text.
					MsgBoardDAO.postMessage(this, 
							ProfileDAO.getNickName(EventEdgeApplication.PROFILE_ID), 
							msg
							);
				}
			}
			msgboardfragment.refresh();
		}
	}

	public void setContentLayoutBackground(boolean hasData) {
			if (hasData) {
				contentLayout.setBackgroundColor(Color.WHITE);
			} else {
				contentLayout.setBackgroundColor(Color.WHITE);
			}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Marks messages read when leaving; the fragment draws unread rows in black based on the
		// read column.
		MsgBoardDAO.markMessageAsRead();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer activity may already have replaced instance, so it is cleared only when it still
		// points to this one.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void onSearchClear() {
		
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {
		
	}

	@Override
	public void onSearch(CharSequence query, int searchPriority) {
		// Each query goes through doSearch, which reloads the visible fragment with the new text.
		doSearch(query.toString());
	}
}
