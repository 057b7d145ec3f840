/*
 * Shows one speaker's profile screen: a collapsing parallax header with photo, name, company, job
 * title, badges, favorite and chat controls, above a pager of tabs. onCreate reads the speaker id
 * from the launch intent and loads the speaker record. It then inflates and sizes the header,
 * fills it in, and builds the tabs last, because header sizing, tab arguments and the notes title
 * all read state set by the earlier steps. List scrolling in a tab slides the header up to a
 * clamped limit, and each page change realigns the newly shown tab with the header. Share actions
 * fill a message template and open the social post screen, and two local broadcast receivers
 * handle schedule events only while the screen is resumed.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.notes.NoteFragment;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ViewPagerListFragment;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ParallaxImageView;
import com.ralnevel.android.ui.parallax.ParallaxUtil;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class SpeakerDetailActivity extends BaseActivity implements FragmentScrollListner  {
	public static final String TAG = SpeakerDetailActivity.class.getSimpleName();
	private NetworkImageView iv_userPic;
	private View mHeader;
	private View view;
	/**
	 * Parsed from the speaker record in setSpeakerBasicDetails; it stays 0 when no record exists
	 * and is passed on to the tabs and share screens.
	 */
	private int featureId;
	private long speakerID;
	/**
	 * Full header height in pixels, taller when the chat row is shown; onScroll passes it to
	 * ParallaxUtil.getScrollY.
	 */
	private int mHeaderHeight;
	/**
	 * Base image URL set in init; speaker image file names are appended to it.
	 */
	private String imageUrl = "";
	/**
	 * Most negative translation the header may take, so the collapsed header stops just below the
	 * top bar.
	 */
	private int mMinHeaderTranslation;
	public ViewPager viewPager;
	private SpeakerVO speakerVO;
	private ParallaxImageView mHeaderPicture;
	private boolean isChatAvailable;
	/**
	 * Builds the launch intent; the extra key must match the one handleExtras reads.
	 */
	public static Intent getIntent(Context context, long id) {
		Intent intent = new Intent(context, SpeakerDetailActivity.class);
		intent.putExtra("extra_speaker_id", id);
		return intent;

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleExtras must run first so speakerVO exists when init sizes the header for chat and
		// when setSpeakerBasicDetails fills the views.
		handleExtras();
		init();
		findAllViews();
		setSpeakerBasicDetails();
		// Tabs are built last because the adapter reads featureId, isChatAvailable and the name
		// text set by the steps above.
		setTabInfo();
		
		// The same event name and speaker id parameter go to both analytics back ends.
		HashMap<String,String> flurryParams = new HashMap<String,String>();
		flurryParams.put("person_id", String.valueOf(speakerID));
		FlurryAgent.logEvent("SpeakerDetail", flurryParams);
		AnalyticsUtil.logEvent("SpeakerDetail", flurryParams);
	}
	
	private void init() {
		inflater = LayoutInflater.from(this);
		// Inflates into the base activity's middle container; the returned root is used for all
		// later view lookups.
		view = inflater.inflate(R.layout.speakers_detail, getMiddleContent());
		initParralaxHeader();
		setDetailModuleName();
		setBackButton();
		imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.speaker_base_image_url);
	}
	
	/**
	 * Chat availability is only checked when a speaker record exists; otherwise isChatAvailable
	 * stays false and the shorter header dimensions are used.
	 */
	private void initParralaxHeader() {
		if (speakerVO != null) {
			isChatAvailable = CommonsDAO.isChatAvailable(String.valueOf(speakerID),
					speakerVO.getFeatureId());
		}
		int heightPixel = isChatAvailable ? getResources().getDimensionPixelSize(
				R.dimen.min_header_with_chat_height) : getResources().getDimensionPixelSize(
				R.dimen.min_header_height);
		mHeaderHeight = isChatAvailable ? getResources().getDimensionPixelSize(
				R.dimen.header_with_chat_height) : getResources().getDimensionPixelSize(
				R.dimen.header_height);
		FrameLayout headerLayout = (FrameLayout) findViewById(R.id.header);
		headerLayout.getLayoutParams().height = isChatAvailable ? getResources()
				.getDimensionPixelSize(R.dimen.header_with_chat_height) : getResources()
				.getDimensionPixelSize(R.dimen.header_height);
		// With a collapsed height of, say, 200 px and a top bar of 56 px, this gives -144, so the
		// header can rise at most 144 px.
		mMinHeaderTranslation = -heightPixel
				+ getResources().getDimensionPixelSize(R.dimen.topbar_height);
	}

	private void findAllViews() {
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		mHeader = findViewById(R.id.header);
	}

	private void handleExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("extra_speaker_id")) {
				// A missing extra leaves speakerID at its default of 0.
				speakerID = extras.getLong("extra_speaker_id", 0);
			}
		}
		// The lookup runs even when no id was passed, using whatever speakerID holds.
		speakerVO = SpeakerDAO.getSpeakerVO(speakerID);
	}
	
	private void setChatButton() {
		TextView btnChat = (TextView) view.findViewById(R.id.btnChat);
		// The chat button appears only when chat is enabled for this speaker and the user is
		// logged in; otherwise it is removed from layout with GONE.
		if (isChatAvailable && AppUtil.isUserLoggedIn(EventEdgeApplication.EVENT_ID)) {
			btnChat.setText(AppStringsDAO.getAppString(this, 1221));
			btnChat.setVisibility(View.VISIBLE);
			GraphicsUtil.setDefaultSelector(btnChat);
			btnChat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SpeakerDetailActivity.this,
							ChatConversationActivity.class);
					// The chat screen receives the profile id mapped from the speaker's row id and
					// feature, not the speaker id itself.
					intent.putExtra("attendeeId", CommonsDAO.getProfileIdForRowId(
							String.valueOf(speakerID), speakerVO.getFeatureId()));
					startActivity(intent);
				}
			});

		} else {
			btnChat.setVisibility(View.GONE);
		}
	}

	private void setSpeakerBasicDetails() { 
		// Without a speaker record none of the header views are filled and featureId stays 0.
		if(speakerVO != null) {
			featureId = Integer.parseInt(speakerVO.getFeatureId()); 
			// The share action button is shown only when sharing is enabled for the speaker's
			// feature; tapping it reaches shareSpeaker through onRightActionButton2Click.
			if (CommonsDAO.isHasSharing(Integer.parseInt(speakerVO.getFeatureId()))) {
				setRightActionBtn2Resource(R.attr.share, false, true);
			}
			setChatButton();
			setSpeakingLabel();
			setFirstANDLastName();
			setCompanyName();
			setJobTitle();
			setUserPicture();
		}
	}

	private void setSpeakingLabel() {
		// The speaking-now label shows only when the speaker is currently speaking and the event
		// setting does not hide it.
		if (SpeakerDAO.getSpeakersSpeakingNow(speakerID) && !EventSettings.getBoolean(
				"hide_happening_now", EventEdgeApplication.EVENT_ID, false)) {
			view.findViewById(R.id.speakingLL).setVisibility(View.VISIBLE);
			TextView iv_speaking = (TextView) view.findViewById(R.id.speakingLL);
			iv_speaking.setText(AppStringsDAO.getAppString(this, 1055).toUpperCase());
		} else {
			view.findViewById(R.id.speakingLL).setVisibility(View.GONE);
		}

		TextView featuredTextView = (TextView) view.findViewById(R.id.tagFeatured);
		// The featured tag follows the record's flag; its text is set either way.
		featuredTextView.setVisibility(speakerVO.isFeatured() ? View.VISIBLE : View.GONE);
		featuredTextView.setText(AppStringsDAO.getAppString(this, 1119).toUpperCase());
		final ImageView favoriteButton = (ImageView) view.findViewById(R.id.tagFavorited);
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The local flag flips first, so the server post, the local database update and
				// the icon all use the new state.
				speakerVO.setFavorited(!speakerVO.isFavorited());
				AccountsAPI.postFavorite(SpeakerDetailActivity.this, speakerVO.getFeatureId(),
						String.valueOf(speakerVO.getId()), speakerVO.isFavorited() ? 1 : 0,
						"favorite");
				CommonsDAO.updateFavorites(String.valueOf(speakerVO.getId()), speakerVO.getFeatureId(),
						speakerVO.isFavorited());
				
				favoriteButton.setImageResource(speakerVO.isFavorited() ? R.drawable.ic_action_favorite_on
						: R.drawable.ic_action_favorite_off);
				// Marks the result as OK so the launching screen can tell that a favorite may have
				// changed.
				setResult(RESULT_OK);
			}
		});
		
		// Sets the initial icon from the stored favorite state before any tap.
		favoriteButton.setImageResource(speakerVO.isFavorited() ? R.drawable.ic_action_favorite_on
				: R.drawable.ic_action_favorite_off);
	}

	private void setFirstANDLastName() {
		CustomTextView txtFName = (CustomTextView) view.findViewById(R.id.txt_fname);
		StringBuilder builder = new StringBuilder();

		if (!TextUtils.isEmpty(speakerVO.getSalutation())) {
			builder.append(speakerVO.getSalutation());
			builder.append(" ");
		}
		
		if (!TextUtils.isEmpty(speakerVO.getFirstname())) {
			builder.append(speakerVO.getFirstname());
			builder.append(" ");
		}
		
		if (!TextUtils.isEmpty(speakerVO.getLastname())) {
			builder.append(speakerVO.getLastname());
		}
		
		// Each present part is followed by a space, then the result is trimmed; salutation "Dr",
		// first name "Ann" and an empty last name give "Dr Ann".
		CharSequence txt = builder.toString().trim();
		txtFName.setText(txt);
	}

	private void setCompanyName() {
		CustomTextView txtCompanyName = (CustomTextView) view.findViewById(R.id.txt_email);
		// An empty or null company name hides the view instead of showing blank text.
		if (speakerVO.getCompanyname() != null && speakerVO.getCompanyname().length() > 0) {
			txtCompanyName.setText(speakerVO.getCompanyname());
		} else {
			txtCompanyName.setVisibility(View.GONE);
		}
	}

	private void setJobTitle() {
		CustomTextView txtJobTitle = (CustomTextView) view.findViewById(R.id.txt_subTitle);
		// Same rule as the company name: no title hides the view.
		if (speakerVO.getJobtitle() != null && speakerVO.getJobtitle().length() > 0) {
			txtJobTitle.setText(speakerVO.getJobtitle());
		} else {
			txtJobTitle.setVisibility(View.GONE);
		}
	}
	
	private void setUserPicture() {
		iv_userPic = (NetworkImageView) view.findViewById(R.id.iv_userPic);
		mHeaderPicture = (ParallaxImageView) view.findViewById(R.id.header_picture);
		// A speaker id of -1 or no image name falls back to the default avatar and a plain gray
		// header background.
		if ((speakerVO.getId() == -1) || TextUtils.isEmpty(speakerVO.getImageName())) {
			iv_userPic.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_people));
			mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
		} else {
			String imageurl = imageUrl + speakerVO.getImageName();
			iv_userPic.setDefaultImageResId(R.drawable.default_people);
			// The avatar view loads the image itself and caps its decoded size at 800 by 800.
			iv_userPic.setImageUrl(imageurl, EventEdgeApplication.mImageLoader);
			iv_userPic.setMaxImageSize(800, 800);
			// A second request for the same URL feeds the header, which shows a blurred copy of
			// the photo rather than the photo itself.
			EventEdgeApplication.mImageLoader.get(imageurl, new ImageLoader.ImageListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
				}
				@Override
				public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
					if (imageContainer != null && imageContainer.getBitmap() != null) {
						Bitmap imageBitmap = imageContainer.getBitmap();
						// Blurs with radius 3; an empty response or an error leaves the header
						// gray.
						Bitmap blurBitmap = ParallaxUtil.fastblur(SpeakerDetailActivity.this, imageBitmap, 3);
						mHeaderPicture.setImageBitmap(blurBitmap);
					} else {
						mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
					}
				}
			});
		} 
	}


	private void setTabInfo() {
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabs);
		viewPager.setAdapter(new SampleFragmentPagerAdapter(this, speakerID));
		// The listener is given to the tab strip, which registers itself with the pager and
		// forwards page events to this delegate.
		tabs.setOnPageChangeListener(onPageChangeListener);
		tabs.setViewPager(viewPager);
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			// When a tab is selected, its fragment is told the header's current height and
			// translation so its list scroll matches the header position.
			if (mHeader != null) {
				Fragment fragment = ((SampleFragmentPagerAdapter) viewPager.getAdapter())
						.getItem(position);
				if (fragment instanceof ScrollableHeaderFragment) {
					((ScrollableHeaderFragment) fragment).adjustScroll(mHeader.getHeight(),
							(int) ViewHelper.getTranslationY(mHeader));
				}
			}
		}
	};

	public void shareSpeaker() {
		// The sharing text comes from the speaker's feature and id; unless the sharing type is
		// custom, it is placed into template 1433 with the speaker's name in the first placeholder
		// and the text in the second.
		String body = CommonsDAO.getSharingText(Integer.parseInt(speakerVO.getFeatureId()),
				speakerID + "");
		String message = body;
		if (!CommonsDAO.isSharingTypeCustom()) {
			message = AppStringsDAO.getAppString(this, 1433)
					.replace("%1$@#", (speakerVO.getFirstname() + " " + speakerVO.getLastname()).trim())
					.replace("%2$@#", body);
		}

		// A one-element array lets the anonymous listener store the bitmap it receives.
		final Bitmap bitmaps[] = { null};
		if (speakerVO != null && speakerVO.getImageName() != null && speakerVO.getImageName().length() > 0) {
			String imageurl = imageUrl + speakerVO.getImageName();
			ImageLoader.ImageContainer imageLoader = EventEdgeApplication.mImageLoader.get(imageurl,
					new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							if (response != null && response.getBitmap() != null) {
								bitmaps[0] = response.getBitmap();
							}

						}

						@Override
						public void onErrorResponse(VolleyError error) {

						}
					});
			
			// The returned container is checked right away, so an image already in the loader's
			// cache is used before the share extras are built.
			if(imageLoader != null && imageLoader.getBitmap() != null){
				bitmaps[0] = imageLoader.getBitmap();
			}
			
		} 

		Bundle extras = new Bundle();
		extras.putInt("extra_feature_id", featureId);
		extras.putSerializable("extra_action", SocialStreamAdapter.Action.New);
		extras.putString("arg_message", message);
		extras.putString("arg_bitmap_path",
				CommonUtil.saveImageTemparary(bitmaps[0], "default_share_image_name"));
		startActivity(SocialStreamPostActivity.getSocialShareIntent(this, extras));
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
		// The second right action button is the share button enabled in setSpeakerBasicDetails.
		shareSpeaker();
	}

	/**
	 * Builds the tab list once: the info tab always, a list tab only for certain features, and a
	 * notes tab unless notes are hidden. Fragments and titles are appended in pairs, so getCount,
	 * getItem and getPageTitle share one index.
	 */
	public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<String> titles = new ArrayList<String>();
		private ArrayList<Fragment> arrayList;

		public SampleFragmentPagerAdapter(Context context, long speakerId) {
			super(getSupportFragmentManager());
			int placeHolderHeight = 0;
			// Each tab gets a placeholder height equal to the full header so its content starts
			// below the overlaid header.
			if (isChatAvailable) {
				placeHolderHeight = getResources().getDimensionPixelSize(R.dimen.header_with_chat_height);
			} else {
				placeHolderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
			}
			arrayList = new ArrayList<Fragment>(2);
			SpeakerDetailsInfoFragment fragment = new SpeakerDetailsInfoFragment();
			Bundle arg = new Bundle();
			arg.putLong("extra_speaker_id", speakerId);
			arg.putString("extra_feature_id", String.valueOf(featureId));
			arg.putInt("place_holder_height", placeHolderHeight);
			arg.putInt("extra_tab_position", 0);
			fragment.setArguments(arg);
			arrayList.add(fragment);
			titles.add(AppStringsDAO.getAppString(context, 1087));

			// The second tab is added only when feature 1 exists and the speaker record belongs to
			// feature 4; it shows a list sorted with mode 2.
			boolean hasFeaturePresent = speakerVO != null && CommonsDAO.hasFeature(1) && 
					speakerVO.getFeatureId().equals(String.valueOf(4)) ? true : false;

			if (hasFeaturePresent) {
				ViewPagerListFragment viewPagerlistFragment = new ViewPagerListFragment();
				Bundle args = new Bundle();
				args.putLong("extra_speaker_id", speakerId);
				args.putInt("extra_tab_position", 1);
				args.putInt("extra_feature_id", featureId);
				args.putInt("sortmode", 2);
				args.putInt("place_holder_height", placeHolderHeight);
				viewPagerlistFragment.setArguments(args);
				arrayList.add(viewPagerlistFragment);
				titles.add(getModuleTitleByFeature(1));
			}

			boolean canhideNotes = true;
			// Notes show when feature 51 or its extra is enabled, unless the per-feature setting
			// named with featureId hides them.
			if (CommonsDAO.hasFeatureOrExtra(51, EventEdgeApplication.EVENT_ID, true)
					&& !EventSettings.getBoolean("hide_notes_in_" + featureId,
							EventEdgeApplication.EVENT_ID, false)) {
				canhideNotes = false;
			}

			if (!canhideNotes) {
				NoteFragment noteFragment = new NoteFragment();
				Bundle args = new Bundle();
				args.putInt("extra_feature_id", featureId);
				args.putInt("extra_id", (int) speakerId);
				// Position 2 is passed even when the second tab was not added.
				args.putInt("extra_tab_position", 2);
				// Uses the name already shown in the header, which is why setSpeakerBasicDetails
				// must run before setTabInfo.
				args.putString("note_title", ((CustomTextView) view.findViewById(R.id.txt_fname)).getText().toString());
				args.putInt("place_holder_height", placeHolderHeight);
				noteFragment.setArguments(args);
				arrayList.add(noteFragment);
				titles.add(AppStringsDAO.getAppString(context, 1089));
			}
		}

		@Override
		public int getCount() {
			// Titles and fragments have the same length, so either could drive the count.
			return titles.size();
		}

		@Override
		public Fragment getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned intent reloads the info tab with its survey id, or -1 when none was set;
		// instantiateItem returns the fragment already held for position 0.
		if (data != null) {
			long surveyId = data.getLongExtra("extra_survey_id", -1);
			SpeakerDetailsInfoFragment fragment = (SpeakerDetailsInfoFragment) ((SampleFragmentPagerAdapter) viewPager
					.getAdapter()).instantiateItem(viewPager, 0);
			if (fragment != null) {
				fragment.reloadFragment(surveyId);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		try {
			if (viewPager.getCurrentItem() == visibleItemCount) {
				int scrollY = ParallaxUtil.getScrollY(view, mHeaderHeight, firstVisibleItem,
						totalItemCount);
				// The header moves up with the list but never past mMinHeaderTranslation: with a
				// limit of -144, a scroll of 300 gives max(-300, -144) = -144. The picture
				// receives the same value so its parallax stays in step.
				ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));
				mHeaderPicture.setCurrentTranslation(Math.max(-scrollY, mMinHeaderTranslation));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private BroadcastReceiver shareScheduleReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			int id = extras.getInt("status");
			String scheduleId = extras.getString("scheduleId");
			// Only status 2 shares; the message is built like shareSpeaker's but uses the session
			// name and feature 1 sharing text, and is posted without an image.
			if (id == 2) {
				String txt = CommonsDAO.getSharingText(1, scheduleId);
				String myPostMessage = txt;
				// Use the default sharing template unless the sharing type is custom
				if (!CommonsDAO.isSharingTypeCustom()) {
					myPostMessage = AppStringsDAO
							.getAppString(SpeakerDetailActivity.this, 1433)
							.replace("%1$@#", ScheduleDAO.getSessionName(scheduleId))
							.replace("%2$@#", txt);
				}

				Bundle extras2 = new Bundle();
				extras2.putInt("extra_feature_id", featureId);
				extras2.putSerializable("extra_action", SocialStreamAdapter.Action.New);
				extras2.putString("arg_message", myPostMessage);
				startActivity(SocialStreamPostActivity.getSocialShareIntent(
						SpeakerDetailActivity.this, extras2));
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Both receivers are registered here and removed in onPause, so broadcasts are handled
		// only while the screen is in the foreground; the two calls must stay paired.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				shareScheduleReceiver,
				new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog.Share"));
		LocalBroadcastManager.getInstance(this).registerReceiver(myscheduleBroadcastReceiver,
				new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(shareScheduleReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myscheduleBroadcastReceiver);
	}

	private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			int id = extras.getInt("status");
			// Status 1 and 2 (added, then share) award bonus points for action 4.
			if (id == 1 || id == 2) {
				CroutonUtil.consumeBonusPoints(SpeakerDetailActivity.this, 4);
			}
		}
	};
}
