/*
 * Opens the chat screen only when the user is logged in to the current event; otherwise it starts
 * the login screen and finishes. For a logged-in user it inflates the layout, adds a
 * RecentListFragment and routes search text to that fragment's load. The right action button opens
 * ConnectedChatListActivity for a result, and a returned id is handed to the fragment's startChat.
 */
package com.ralnevel.android.eventedge.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.uno_dev.LoginActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.ui.CustomSearchView;

public class ChatActivity extends BaseActivity
		implements CustomSearchView.SearchViewListener {

	private CustomSearchView customSearchView;

	RecentListFragment chatListfragment;

	/**
	 * Request code matched in onActivityResult to recognise the reply from
	 * ConnectedChatListActivity.
	 */
	private int REQ_RECENT=100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isLoggedin = EventPreferenceUtil.getBoolean("logged_in",
				EventEdgeApplication.EVENT_ID);
		// Code after finish() still runs, so the analytics events below are logged for users sent
		// to login as well.
		if (!isLoggedin) {
			startActivity(LoginActivity.getIntent(ChatActivity.this,
					EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard,
					EventEdgeApplication.EVENT_ID));
			finish();
		} else {
			init();
			setListeners();
		}
		AnalyticsUtil.logEvent("ChatNum");
		FlurryAgent.logEvent("ChatNum");
	}

	void init(){
		this.setHomeButton();
		this.startFlipping();
		setModuleNameByFeature(28);
		setRightActionBtn1Resource(R.drawable.new_post_icon,R.drawable.new_post_icon_black);

		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.recent_chat_list, this.getMiddleContent());

		customSearchView = (CustomSearchView) view.findViewById(R.id.customSearchView);

		((LinearLayout)view.findViewById(androidx.preference.R.id.content)).setBackgroundColor(Color.WHITE);
		chatListfragment = new RecentListFragment();
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// Added without a tag, so the activity reaches it only through the chatListfragment field.
		ft.add(androidx.preference.R.id.content, chatListfragment);
		ft.commit();
	}
	
	private void setListeners(){
		customSearchView.setSortEnable(false);
		customSearchView.setSearchListener(ChatActivity.this);
	}

	private void doSearch(String query){

		Bundle bundle = new Bundle();
		bundle.putString("key_search", query);

		// The field stays null when init never ran, as when the user was sent to login, so the
		// guard skips the search.
		if(chatListfragment!=null)
			chatListfragment.load(bundle);
	}

	@Override
	public void onLeftActionButton1Click() {
		// Hides the back button and pops the latest back stack entry, if there is one.
		setBackButtonVisibility(false);
		getSupportFragmentManager().popBackStack();
	}
	@Override
	public void onRightActionButton1Click() {
		startActivityForResult(new Intent(ChatActivity.this, ConnectedChatListActivity.class),REQ_RECENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only a successful reply that carries data; a cancelled result or a null intent
		// is ignored.
		if (requestCode == REQ_RECENT && resultCode== RESULT_OK && null!=data) {
			String id = data.getStringExtra("extra_id");
			chatListfragment.startChat(id,true);
		}
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onSearch(CharSequence text, int isCreated) {
		// No flag gates this path, so every text change reported by the search view reaches
		// doSearch.
		doSearch(text.toString());
	}

	@Override
	public void onSearchClear() {

	}

}
