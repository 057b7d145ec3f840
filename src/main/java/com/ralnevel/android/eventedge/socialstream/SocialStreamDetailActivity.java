/*
 * Shows one feed item in a Detail-tab fragment and records what happens to it so the list screen
 * that opened it can catch up. Favorite and report broadcasts from the fragment are added to the
 * intents list. Each time, the result intent is rebuilt and set with RESULT_OK, carrying that list
 * and the latest reply or edit bundle. Reply and Edit actions open the post screen. Its OK result
 * refreshes this screen's feed and is kept as repliedBundle. Receivers are registered only between
 * onResume and onPause.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter.Action;
import com.ralnevel.android.eventedge.socialstream.SocialStreamFragment.SocialTab;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.ArrayList;

import org.json.JSONObject;

public class SocialStreamDetailActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    /*************************************************************************************************
     * Constants 
     ************************************************************************************************/
    
    private static final int REQUEST_POST_DIALOG = 1002;

    /*************************************************************************************************
     * Object Declaration
     ************************************************************************************************/
    private String topicId;

    private String groupType;

    /**
     * Grows for the life of the activity; every setResult sends the whole list, which the parent
     * replays in order.
     */
    private ArrayList<Intent> intents = new ArrayList<Intent>();

    /**
     * Last reply or edit result, kept so that result intents built later by the receivers still
     * include it and a later favorite does not drop it.
     */
    private Bundle repliedBundle;

    /*************************************************************************************************
     * Overridden Methods
     ************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {  
    	
        super.onCreate(savedInstanceState); 
        
        inflater.inflate(R.layout.social_feed_detail, getMiddleContent());

        // The whole extras bundle also goes to the fragment. row_id and group_type are optional;
        // they stay null when absent and are copied into post requests.
        Bundle intent = getIntent().getExtras(); 
        if (intent.containsKey("row_id")) 
        {
            topicId = intent.getString("row_id");
        }
        if (intent.containsKey("group_type")) 
        {
            groupType = intent.getString("group_type");
        }

        setBackButton();
        setDetailModuleName();

        SocialStreamFragment fragment = SocialStreamFragment.newInstance(intent, SocialTab.Detail, intent.getString("extra_feed"));

        getSupportFragmentManager().beginTransaction().replace(androidx.preference.R.id.content, fragment,
                SocialStreamFragment.TAG).commit();

    }

    @Override
    public void onSearch(CharSequence cs, int count) {

    }

    @Override
    public void onSearchClear() {

    }

    @Override
    public void onSort(AdapterView<?> adapterView, View arg1, int sortIndex, long arg3) {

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

    /*************************************************************************************************
     * Private Methods
     ************************************************************************************************/

    private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) 
        {            
            Bundle extras = intent.getExtras();

            if (extras.containsKey("extra_result")) {
                try {
                    JSONObject jsonObject = new JSONObject(extras.getString("extra_result"));
                    int code = jsonObject.optInt("code");
                    if (code == 200) {
                        if (extras.getBoolean("extra_action")) {
                            CroutonUtil.consumeBonusPoints(SocialStreamDetailActivity.this, 16);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Marking the intent before storing it makes the parent's favorite receiver skip it on
            // replay, so the points popup and consumption happen only here.
            intent.putExtra("show_earnpoints_popup", false);
            intents.add(intent);
            Intent newIntent = new Intent();
            newIntent.putExtra("intents", intents);
            if (repliedBundle != null) newIntent.putExtra("replied_bundle", repliedBundle);
            SocialStreamDetailActivity.this.setResult(RESULT_OK, newIntent);
        }
    };

    /**
     * Report intents are recorded unchanged and returned the same way as favorites.
     */
    private BroadcastReceiver reportReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
            Intent newIntent = new Intent();
            newIntent.putExtra("intents", intents);
            if (repliedBundle != null) newIntent.putExtra("replied_bundle", repliedBundle);
            SocialStreamDetailActivity.this.setResult(RESULT_OK, newIntent);
        }
    };



	/**
	 * Unlike the list screen, a Detail action is ignored here and no feature id is added; only
	 * Reply and Edit open the post screen.
	 */
	private BroadcastReceiver feedActionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {

				Action actionType = (Action) extras.getSerializable("extra_action");

				extras.putString("group_type", groupType);
				extras.putString("row_id", topicId);

				if (actionType != null) {
					switch (actionType) {
					case Reply:
					case Edit:
						Intent intent3 = new Intent(SocialStreamDetailActivity.this, SocialStreamPostActivity.class);
						intent3.putExtras(extras);
						startActivityForResult(intent3, REQUEST_POST_DIALOG);
						break;
					}
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only post results are handled, and only Reply or Edit results change anything.
		if (requestCode == REQUEST_POST_DIALOG) {
			if (resultCode == RESULT_OK) {
				final Bundle bundle = data.getExtras();
				if (bundle != null) {

					Action actionType = (Action) bundle.getSerializable("extra_action");
					// The refresh updates the feed on this screen. The "replied_bundle" result
					// lets the parent refresh its own feeds too. This setResult also carries the
					// intents already recorded by the receivers.
					if (actionType == Action.Reply || actionType == Action.Edit) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent("SocialStreamFragment.BROADCAST_REFRESH_ACTION");
								intent.putExtras(bundle);
								LocalBroadcastManager.getInstance(SocialStreamDetailActivity.this).sendBroadcast(intent);
							}
						});

						Intent intent = new Intent();
						repliedBundle = bundle;
						intent.putExtra("replied_bundle", bundle);
						intent.putExtra("intents", intents);
						setResult(RESULT_OK, intent);
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The list screen registers the same feed-action filter, but it is paused and unregistered
	 * while this screen is resumed, so only this receiver handles those actions.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(favoriteReceiver,
				new IntentFilter("SocialStreamFragment.BROADCAST_FAVORITE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(reportReceiver,
				new IntentFilter("SocialStreamFragment.BROADCAST_REPORT"));
		LocalBroadcastManager.getInstance(this).registerReceiver(feedActionReceiver,
				new IntentFilter(SocialStreamActivity.BROADCAST_FEED_ACTION));

	};

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(favoriteReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(reportReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(feedActionReceiver);
	}

}
