/*
 * Shows one event attendee's profile and lets the user connect, answer a pending connection
 * request, chat, block or unblock the attendee, or copy their details into the device contacts.
 * The attendee id comes from the launching intent; onCreate reads the locally stored connection
 * status, loads the profile with full detail only for the user's own profile or a confirmed
 * connection, then builds the single-tab pager and the header views. The connection status ("N",
 * "P" or "C") decides which action buttons appear, and accepting, connecting or blocking update
 * both the server and the local DAOs before the views are refreshed. A local "SYNC_CHAT" broadcast
 * keeps the unread chat badge current while the screen is resumed.
 */
package com.ralnevel.android.eventedge.profiles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.ViewHelper;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.chat.ChatDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileContactVO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ParallaxImageView;
import com.ralnevel.android.ui.parallax.ParallaxUtil;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ProfileDetailActivity extends BaseActivity implements
FragmentScrollListner, View.OnClickListener {
	/**
	 * Position of the info fragment in the pager; connect() and the accept handler use it to reach
	 * that fragment through instantiateItem.
	 */
	public static final int INFO_TAB_POS = 0;
	private View mHeader;

	private CustomTextView btnConnect;
	private TextView btnAttendeeBlock;

	/**
	 * True when the opened profile is the signed-in user's own, which hides the block button and
	 * the connect flow.
	 */
	private boolean me;

	private View view;

	/**
	 * Request code for the chat screen; onActivityResult matches it to trigger a chat sync
	 * broadcast.
	 */
	private static final int REQUST_CHAT_DETAIL = 11;
	/**
	 * Replaced by the "attendeeId" intent extra in init(); the empty default stays only when no
	 * extras were passed.
	 */
	private String attendeeID = "";
	private ProgressDialog progress;
	private TextView textViewChatCount;

	/**
	 * Recomputes the unread chat badge whenever a "SYNC_CHAT" broadcast arrives; failures are
	 * printed and swallowed so a bad count never crashes the screen.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				updateChatCount();
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
	};
	private ProfileVO profileVO;
	/**
	 * Set only by the accept handler so the next setGroupedFields call refetches the profile once
	 * with full detail, then cleared there.
	 */
	private boolean isConnected;
	/**
	 * Lowest allowed header translation, computed by initParallaxHeader as a negative pixel
	 * offset.
	 */
	private int mMinHeaderTranslation;
	private int mHeaderHeight;
	private ViewPager viewPager;
	private ParallaxImageView mHeaderPicture;
	private RoundedImageView userPic;

	/**
	 * Builds an intent that opens the profile of the given attendee.
	 */
	public static Intent getIntent(Context context, String attendeeId) {
		Intent intent = new Intent(context, ProfileDetailActivity.class);
		intent.putExtra("attendeeId", attendeeId);

		return intent;
	}

	/**
	 * Order matters: init() must run first because it sets attendeeID and me, which the status
	 * lookup and the profile query below depend on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// A missing status is treated as "N" (not connected); full profile detail is requested
		// only for the user's own profile or a "C" connection.
		String connectionStatus = ProfileListsDAO.getConnectionStatus(attendeeID);
		if (TextUtils.isEmpty(connectionStatus)) {
			connectionStatus = "N";
		}
		profileVO = ProfileDAO.getProfile(attendeeID, me || connectionStatus.equals("C"));
		if (profileVO == null) {
			CommonUtil.showToast(this, AppStringsDAO.getAppString(this, 1362));
			finish();
			return;
		}
		profileVO.setConnectionStatus(connectionStatus);
		setTabInfo();
		setAllViews();
		if (!CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
			btnConnect.setVisibility(View.GONE);
			btnAttendeeBlock.setVisibility(View.GONE);
		}
	}

	/**
	 * Unregistered here to pair with the registration in onResume, so the badge receiver only runs
	 * while the screen is in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
					new IntentFilter("com.ralnevel.android.eventedge.SYNC_CHAT"));
	}

	/**
	 * Inflates the layout, reads the attendee id and logs the view to both analytics services;
	 * without extras it shows a message and finishes instead.
	 */
	private void init() {
		view = inflater.inflate(R.layout.attendee_detail, getMiddleContent());
		setHomeButton();
		if (getIntent().getExtras() != null) {
			setLeftActionBtn1Resource(R.attr.back, false, true);
			setLeftActionBtn2Resource(R.attr.home, false, true);
			stopFlipping();
			startFlipping();
			setDetailModuleName();
			attendeeID = getIntent().getExtras().getString("attendeeId");
			if (attendeeID != null && attendeeID.equals(EventEdgeApplication.PROFILE_ID)) {
				me = true;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("profile_id", attendeeID);
			FlurryAgent.logEvent("AttendeeDetail", map);
			AnalyticsUtil.logEvent("AttendeeDetail", map);
		} else {
			showMessage(this, AppStringsDAO.getAppString(this, 1022));
			finish();
			return;
		}
		// The header bounds are read here so onScroll can clamp the parallax header later.
		initParallaxHeader();
		userPic = (RoundedImageView) view.findViewById(R.id.iv_userPic);
		mHeaderPicture = (ParallaxImageView) view
				.findViewById(R.id.header_picture);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		mHeader = view.findViewById(R.id.header);
		btnConnect = (CustomTextView) view.findViewById(R.id.btnConnectRequest);
		btnAttendeeBlock = (TextView) view
				.findViewById(R.id.btnAttendeeBlock);
		btnAttendeeBlock.setOnClickListener(this);
		GraphicsUtil.setSelector(btnConnect, ContextCompat.getColor(this, R.color.attendee_option_connect));
		// Own profile never shows the block button; other profiles get the block button labelled
		// from the stored block state without animation.
		if (me) {
			btnAttendeeBlock.setVisibility(View.GONE);
		} else {
			btnConnect.setVisibility(View.VISIBLE);
			updateBlockedStatus(false);
		}
	}

	/**
	 * Only one tab title exists, so the tab strip is hidden and the page-change listener is
	 * attached only when more than one title is present.
	 */
	private void setTabInfo() {
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		GraphicsUtil.setThemeColor(tabs);
		String[] tabTitles = {AppStringsDAO.getAppString(this, 1084)};
		viewPager.setAdapter(new SampleFragmentPagerAdapter(tabTitles, profileVO));
		if (tabTitles.length > 1) {
			tabs.setOnPageChangeListener(onPageChangeListener);
			tabs.setViewPager(viewPager);
		} else {
			tabs.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: with min_header_height 200px and topbar_height 56px the header may move up at most
	 * 144px, giving mMinHeaderTranslation = -144.
	 */
	private void initParallaxHeader() {
		mMinHeaderTranslation = -getResources().getDimensionPixelSize(
				R.dimen.min_header_height)
				+ getResources().getDimensionPixelSize(R.dimen.topbar_height);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
	}

	/**
	 * The button label doubles as the block state: text 1200 when the attendee is blocked, 1201
	 * otherwise; SetPermission compares against 1201 to decide whether its request blocks or
	 * unblocks.
	 */
	private void updateBlockedStatus(boolean animate) {
		if (PermissionDAO.isConnectionBlockForAttendee(attendeeID)) {
			btnAttendeeBlock.setText(AppStringsDAO.getAppString(this, 1200));
		} else {
			btnAttendeeBlock.setText(AppStringsDAO.getAppString(this, 1201));
		}
		if (animate) {
			btnAttendeeBlock.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_up));
		}
	}

	/**
	 * textViewChatCount stays null until showConnectedView has found it, so the badge is only
	 * updated on connected profiles with chat enabled; a zero count hides the badge's parent view.
	 */
	private void updateChatCount() {
		if (textViewChatCount != null) {
			int chatCount = ChatDAO.getUnreadCount(attendeeID);
			if (chatCount > 0) {
				textViewChatCount.setText(String.valueOf(chatCount));
				((View) textViewChatCount.getParent()).setVisibility(View.VISIBLE);
			} else {
				((View) textViewChatCount.getParent()).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * When the chat screen returns RESULT_OK, a "SYNC_CHAT" broadcast goes to every local receiver
	 * registered for that action, including this activity's badge receiver while resumed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUST_CHAT_DETAIL && resultCode == RESULT_OK) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("com.ralnevel.android.eventedge.SYNC_CHAT"));
		}
	}

	/**
	 * Chooses the action buttons from the connection status: "N" shows connect and block, "P"
	 * shows either the accept/decline panel or a pending label, and "C" shows the chat button;
	 * without the contact-swap feature only the connected chat view is offered.
	 */
	private void setAllViews() {
		// An admin-level block flag in shared preferences disables connecting regardless of
		// status.
		if (SharedPreferenceUtil.getBoolean("block_connection_admin",
				false)) {
			btnConnect.setEnabled(false);
		}
		if (profileVO != null) {
			String connectionStatus = profileVO.getConnectionStatus();
			if (TextUtils.isEmpty(connectionStatus)) {
				connectionStatus = "N";
			} else if (connectionStatus.equals("C")) {
				// The add-to-contacts action button is offered only for confirmed connections.
				setRightActionBtn1Resource(R.drawable.addcontact, R.drawable.addcontact_black);
			}

			setBasicAttendeeDetails();
			boolean isSocialAvailable = CommonsDAO.isSocialFeatureAvailale("contact_swap");
			if (!me && isSocialAvailable) {
				if (connectionStatus.equals("N")) {
					btnAttendeeBlock.setVisibility(View.VISIBLE);
					setConnectButton();
				} else {
					btnAttendeeBlock.setVisibility(View.GONE);
					if (connectionStatus.equals("P")) {
						if (ProfileListsDAO.getConnectionResponseNeeded(attendeeID)) {
							showReplyView();
						} else {
							btnConnect.setText(AppStringsDAO.getAppString(this, 1297));
							// A non-null tag marks the request as already sent, which makes
							// connect() show an alert instead of sending again.
							btnConnect.setTag(false);
						}
					} else if (connectionStatus.equals("C")) {
						showConnectedView();
					}
				}
				btnConnect.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						connect();
					}
				});
			} else if (!me) {
				if (connectionStatus.equals("C")) {
					showConnectedView();
				}
			}

			setJobTitle();
			setUserPic();
			setGroupedFields();
		}
	}

	/**
	 * Replaces the "%1$@#" placeholder in app string 1414 with the first name and upper-cases the
	 * result for the button.
	 */
	private void setConnectButton() {
		String connectMSG = AppStringsDAO.getAppString(this, 1414);
		connectMSG = connectMSG.replace("%1$@#", profileVO.getFirstName());
		btnConnect.setText((connectMSG).toUpperCase());
	}

	/**
	 * With feature 28 the chat button is shown, labelled with string 1294 plus the first name, and
	 * the badge view is captured so updateChatCount can run; the connect button is hidden in both
	 * branches.
	 */
	private void showConnectedView() {
		if (CommonsDAO.hasFeature(28)) {
			View btnlytChat = view.findViewById(R.id.btnlytChat);
			btnlytChat.setVisibility(View.VISIBLE);
			String btnChatText = AppStringsDAO.getAppString(this, 1294) + " "
					+ profileVO.getFirstName();
			((TextView) view.findViewById(R.id.btnChat)).setText((btnChatText).toUpperCase());
			GraphicsUtil.setSelector(btnlytChat, ContextCompat.getColor(this, R.color.attendee_option_chat));
			textViewChatCount = (TextView) view.findViewById(R.id.txt_msg_count);
			btnlytChat.setOnClickListener(this);
			updateChatCount();
		} else {
			view.findViewById(R.id.btnlytChat).setVisibility(View.GONE);
		}
		btnConnect.setVisibility(View.GONE);
	}

	/**
	 * Shows the accept/decline panel for an incoming request and wires both buttons to this
	 * activity's onClick.
	 */
	private void showReplyView() {
		btnConnect.setVisibility(View.GONE);
		findViewById(R.id.layoutConnectionReply).setVisibility(View.VISIBLE);
		StringBuilder nameBuilder = new StringBuilder(profileVO.getFirstName());
		if (profileVO.getLastName()!=null) {
			nameBuilder.append(" ").append(profileVO.getLastName());
		}
		// A length of 1 means only the separating space was added, e.g. empty first and last names
		// give " ", so the nickname is appended as the visible name.
		if (nameBuilder.length() == 1) {
			nameBuilder.append(profileVO.getNickName());
		}
		String connectionRequestText = AppStringsDAO.getAppString(this, 1397);
		String name = nameBuilder.toString();
		connectionRequestText = connectionRequestText.replace("%1$@#", name);
		SpannableString spannableString = new SpannableString(connectionRequestText);
		// Bolds the first name.length() characters of the formatted request text.
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);
		((TextView) findViewById(R.id.textUserWantsToConnect)).setText(spannableString);
		findViewById(R.id.btnAcceptRequest).setOnClickListener(this);
		((TextView) findViewById(R.id.btnAcceptRequest)).setText(AppStringsDAO.getAppString(this, 1023));
		GraphicsUtil.setSelector(findViewById(R.id.btnAcceptRequest),
				ContextCompat.getColor(this, R.color.color_swipe_confirm));
		TextView textViewDeclineRequest = (TextView) findViewById(R.id.btnDeclineRequest);
		GraphicsUtil.setSelector(textViewDeclineRequest,
				ContextCompat.getColor(this, R.color.color_swipe_decline));
		textViewDeclineRequest.setText(AppStringsDAO.getAppString(this, 1296));
		textViewDeclineRequest.setOnClickListener(this);
	}

	/**
	 * A tagged button means a request is pending, so only an explanatory alert is shown; otherwise
	 * the request is sent on the shared thread pool while the local state, button text and result
	 * are updated at once on the main thread.
	 */
	private void connect() {
		if (btnConnect.getTag() != null) {
			CommonUtil.showOKAlert(this, AppStringsDAO.getAppString(this, 1416).replace("%1$@#", ProfileDAO.getName(attendeeID)));
		} else {
			EventEdgeApplication.threadPool.execute(new Runnable() {
				@Override
				public void run() {
					AccountsAPI.makeNewConnectionRequest(
							ProfileDetailActivity.this,
							EventEdgeApplication.PROFILE_ID, attendeeID);
				}
			});
			// Records the pending state locally without waiting for the server reply, so reopening
			// the profile shows the request as pending.
			ProfileDAO.updateMyConnections("P", attendeeID);
			CommonUtil.showSnackbar(
					ProfileDetailActivity.this,
					view,
					AppStringsDAO.getAppString(this, 1415).replace("%1$@#", ProfileDAO.getName(attendeeID)));
			// RESULT_OK tells the launching screen that a connection changed.
			setResult(Activity.RESULT_OK);
			btnConnect.setText(AppStringsDAO.getAppString(this, 1297));
			btnConnect.setTag(false);
			((ProfileDetailInforFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager,
					INFO_TAB_POS)).hideAttendeeOptions();
		}
	}

	/**
	 * Refetches the profile only right after an accepted request; clearing isConnected first makes
	 * later calls do nothing until another accept.
	 */
	private void setGroupedFields() {
		boolean isProfileChanged = false;
		if (isConnected) {
			isProfileChanged = true;
			isConnected = false;
		}
		if (isProfileChanged) {
			profileVO = ProfileDAO.getProfile(attendeeID, me || isProfileChanged);
		}
	}

	/**
	 * Builds the display name from optional parts, e.g. salutation "Dr", first "Ann", last "Lee",
	 * nickname "Al" gives "Dr Ann Lee (Al)"; an empty salutation, last name or nickname is skipped
	 * with its spacing.
	 */
	private void setBasicAttendeeDetails() {
		StringBuilder fullNameBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(profileVO.getSalutation())) {
			fullNameBuilder.append(profileVO.getSalutation()).append(" ").append(profileVO.getFirstName());
		} else {
			fullNameBuilder.append(profileVO.getFirstName());
		}
		if (!TextUtils.isEmpty(profileVO.getLastName())) {
			fullNameBuilder.append(" ").append(profileVO.getLastName());
		}
		if (!TextUtils.isEmpty(profileVO.getNickName())) {
			fullNameBuilder.append(" (").append(profileVO.getNickName()).append(")");
		}
		((CustomTextView) view.findViewById(R.id.txt_fname)).setText(fullNameBuilder.toString());
		// The company is written into the view with id txt_email and left unchanged when empty.
		if (!TextUtils.isEmpty(profileVO.getCompany())) {
			((CustomTextView) view.findViewById(R.id.txt_email)).setText(profileVO.getCompany());
		}
	}

	/**
	 * With a single pager page the round avatar is resized to the header size with a 5dp bottom
	 * margin; the picture URL is the base URL plus the profile image path plus the stored file
	 * name.
	 */
	private void setUserPic() {
		if (viewPager.getAdapter().getCount() == 1) {
			int widthHeight = getResources().getDimensionPixelSize(R.dimen.header_profile_pic);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) userPic.getLayoutParams();
			params.width = widthHeight;
			params.height = widthHeight;
			params.bottomMargin = DeviceUtil.convertDpToPixel(5f, this);
			userPic.setLayoutParams(params);
		}
		userPic.setDefaultImageResId(R.drawable.default_people);
		if (!TextUtils.isEmpty(profileVO.getPicture())) {
			StringBuilder profilePicUrl = new StringBuilder(UrlUtil.EE_BASE_URL);
			profilePicUrl.append(getString(R.string.profile_image_path_));
			profilePicUrl.append(profileVO.getPicture());
			userPic.setImageUrl(profilePicUrl.toString(), EventEdgeApplication.mImageLoader);
			userPic.setMaxImageSize(400,400);
			// Loads the same picture a second time at up to 800x800 to show a blurred copy in the
			// parallax header; a failed load or a missing bitmap falls back to a gray fill.
			EventEdgeApplication.mImageLoader.get(profilePicUrl.toString(), new ImageLoader.ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
						}

						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							if (response != null && response.getBitmap() != null) {
								Bitmap bitmap = response.getBitmap();
								Bitmap blurBitmap = ParallaxUtil.fastblur(ProfileDetailActivity.this, bitmap, 3);
								mHeaderPicture.setImageBitmap(blurBitmap);
							} else {
								mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
							}
						}
					}, 800, 800);
		} else {
			// Without a picture the avatar shows its default image and the header stays gray.
			userPic.setImageUrl(null, EventEdgeApplication.mImageLoader);
			mHeaderPicture.setImageDrawable(new ColorDrawable(Color.GRAY));
		}
	}

	/**
	 * The subtitle is hidden when the designation is null or empty.
	 */
	private void setJobTitle() {
		if (profileVO.getDesignation() != null && profileVO.getDesignation().length() > 0) {
			view.findViewById(R.id.txt_subTitle).setVisibility(View.VISIBLE);
			((CustomTextView) view.findViewById(R.id.txt_subTitle)).setText(profileVO.getDesignation());
		} else {
			view.findViewById(R.id.txt_subTitle).setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the system insert-or-edit contact screen prefilled with the name and up to three phone
	 * numbers and three emails from the profile's contact list.
	 */
	public void addContact() {
		FlurryAgent.logEvent("AttendeeAddedToAddressBookNum");
		AnalyticsUtil.logEvent("AttendeeAddedToAddressBookNum");
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra(Intents.Insert.NAME, (profileVO.getFirstName()
				+ (TextUtils.isEmpty(profileVO.getLastName()) ? "" : " " + profileVO.getLastName())));
		int phoneCount = 0;
		ArrayList<ProfileContactVO> contacts = profileVO.getContactsList();
		// Parallel slot tables: index 0, 1 and 2 map to the primary, secondary and tertiary extras
		// for phones, emails and their type labels.
		String[] phones = new String[] {Intents.Insert.PHONE, Intents.Insert.SECONDARY_PHONE, Intents.Insert.TERTIARY_PHONE};
		String[] phoneTypes = new String[] {Intents.Insert.PHONE_TYPE, Intents.Insert.SECONDARY_PHONE_TYPE, Intents.Insert.TERTIARY_PHONE_TYPE};
		String[] emails = new String[] {Intents.Insert.EMAIL, Intents.Insert.SECONDARY_EMAIL, Intents.Insert.TERTIARY_EMAIL};
		String[] emailTypes = new String[] {Intents.Insert.EMAIL_TYPE, Intents.Insert.SECONDARY_EMAIL_TYPE, Intents.Insert.TERTIARY_EMAIL_TYPE};
		// Type labels are looked up by index: a contact type matching value_choice[j] ignoring
		// case gets contactTypeAppStrs[j] as its label.
		String[] contactTypeAppStrs = AppStringsDAO.getAppStrings(this, 1142, 1143, 1144);
		String[] phoneContactTypes = getResources().getStringArray(R.array.value_choice);
		if (contacts!=null && contacts.size()>0) {
			for (int i = 0; i < contacts.size(); i++) {
				ProfileContactVO profileContactVO = contacts.get(i);
				try {
					// Field type "3" entries are phones; a failing entry, such as one with a null
					// field type, is skipped by the catch without stopping the loop.
					if (profileContactVO.getFk_field_type_id().equals("3")) {
						intent.putExtra(phones[phoneCount], profileContactVO.getValue());
						for (int j = 0; j < phoneContactTypes.length; j++) {
							if (phoneContactTypes[j].equalsIgnoreCase(
									profileContactVO.getContact_type())) {
								intent.putExtra(phoneTypes[phoneCount], contactTypeAppStrs[j]);
								break;
							}
						}
						// The counter stops at the last slot, so with four phones the fourth value
						// overwrites the tertiary phone extra.
						if (phoneCount < phones.length - 1) {
							phoneCount++;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Same slot scheme for emails, selected by field type "2", with its own counter capped at
		// the tertiary slot.
		if (contacts!=null && contacts.size()>0) {
			int emailCount = 0;
			for (int i = 0; i < contacts.size(); i++) {
				ProfileContactVO profileContactVO = contacts.get(i);
				try {
					if (profileContactVO.getFk_field_type_id().equals("2")) {
						intent.putExtra(emails[emailCount], profileContactVO.getValue());
						for (int j = 0; j < phoneContactTypes.length; j++) {
							if (phoneContactTypes[j].equalsIgnoreCase(
									profileContactVO.getContact_type())) {
								intent.putExtra(emailTypes[emailCount], contactTypeAppStrs[j]);
								break;
							}
						}
						if (emailCount < emails.length - 1) {
							emailCount++;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		startActivity(intent);
	}

	@Override
	public void onLeftActionButton1Click() {
		onBackPressed();
	}

	/**
	 * Asks for confirmation first; only the positive button calls addContact, the negative one
	 * just closes the dialog.
	 */
	@Override
	public void onRightActionButton1Click() {
		String title = AppStringsDAO.getAppString(this, 1101);
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(AppStringsDAO.getAppString(this, 1102))
				.setNegativeButton(AppStringsDAO.getAppString(this, 1000),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
				.setPositiveButton(AppStringsDAO.getAppString(this, 1008),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								addContact();
							}
						}).show();

	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	/**
	 * Reuses a single dialog instance across calls, resetting its message each time; touching
	 * outside does not cancel it.
	 */
	private void showProgress(String message) {
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setMessage(message);
		progress.setCanceledOnTouchOutside(false);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				progress.cancel();
			}
		});
		progress.show();
	}

	private void stopProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Blurs the first bitmap with radius 8 on a background thread and shows the result in the
	 * header picture on the main thread.
	 */
	private class BlurBackgroundTask extends AsyncTask<Bitmap, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Bitmap... bitmaps) {
			Bitmap blurBitmap = ParallaxUtil.fastblur(bitmaps[0], 8);
			return blurBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			mHeaderPicture.setImageBitmap(result);
		}
	}

	/**
	 * The header moves up with the list by scrollY but never past mMinHeaderTranslation; e.g.
	 * scrollY 300 with a minimum of -144 gives max(-300, -144) = -144, so the header stops once
	 * collapsed.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (viewPager.getCurrentItem() == visibleItemCount) {
			int scrollY = ParallaxUtil.getScrollY(view, mHeaderHeight, firstVisibleItem, totalItemCount);
			ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));
			mHeaderPicture.setCurrentTranslation(Math
					.max(-scrollY, mMinHeaderTranslation));
		}
	}

	/**
	 * Handles the accept, decline, chat and block buttons registered with this listener.
	 */
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.btnAcceptRequest:
			// Accepting updates the server and local connection state, switches to the chat view,
			// reloads the info fragment and hides the reply panel.
			AccountsAPI.updateConnectionStatus(this, attendeeID, "C", true);
			ProfileDAO.updateMyConnections("C", attendeeID);
			showConnectedView();
			((ProfileDetailInforFragment) ((SampleFragmentPagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager,
					INFO_TAB_POS)).reload();
			findViewById(R.id.layoutConnectionReply).setVisibility(View.GONE);
			// Setting the flag before setGroupedFields makes that call refetch the profile with
			// full detail now that the attendee is connected.
			isConnected = true;
			setGroupedFields();
			// Error message 2049 carries a "##attendee_name##" token replaced with the attendee's
			// name; an empty message is passed on unchanged.
			String confirmedConnectionMsg = ErrorsDAO.getErrorMessage(this, 2049, null);
        	if (!TextUtils.isEmpty(confirmedConnectionMsg)) {
        		confirmedConnectionMsg = confirmedConnectionMsg.replaceAll("##attendee_name##", ProfileDAO.getName(attendeeID));
        	}
			CommonUtil.showSnackbar(this, this.view, confirmedConnectionMsg);
			NotificationDAO.changeNotificationVisibility(attendeeID, String.valueOf(1));
			setResult(Activity.RESULT_OK);
			setRightActionBtn1Resource(R.drawable.addcontact, R.drawable.addcontact_black);
			break;
		case R.id.btnDeclineRequest:
			// Declining resets the connection to "N" on the server and locally, then closes the
			// screen.
			AccountsAPI.updateConnectionStatus(this, attendeeID, "N", true);
			NotificationDAO.changeNotificationVisibility(attendeeID, "1");
			ProfileDAO.updateMyConnections("N", attendeeID);
			setResult(Activity.RESULT_OK);
			finish();
			String declinedConnMsg = ErrorsDAO.getErrorMessage(this, 2050, null);
        	if (!TextUtils.isEmpty(declinedConnMsg)) {
        		declinedConnMsg = declinedConnMsg.replaceAll("##attendee_name##", ProfileDAO.getName(attendeeID));
        	}
			// The toast uses the application context because the activity has already been asked
			// to finish.
			if (!TextUtils.isEmpty(declinedConnMsg)) CommonUtil.showToast(getApplicationContext(), declinedConnMsg);
			break;
		case R.id.btnlytChat:
			// The chat screen is told whether unread messages were shown, and the badge is hidden
			// as soon as it opens.
			Intent intent = new Intent(this, ChatConversationActivity.class);
			intent.putExtra("attendeeId", ""
					+ attendeeID);
			intent.putExtra("arg_result_ok_on_load",
					((View) textViewChatCount.getParent()).getVisibility() == View.VISIBLE);
			startActivityForResult(intent, REQUST_CHAT_DETAIL);
			((View) textViewChatCount.getParent()).setVisibility(View.GONE);
			break;

		case R.id.btnAttendeeBlock:
			// The second argument is passed through as the permission type to both the API call
			// and the local permission update.
			new SetPermission().execute(attendeeID, String.valueOf(2));
			break;
		}
	}

	/**
	 * Toggles the block state: onPreExecute decides the direction from the button label on the
	 * main thread, the request and local update run in the background, and onPostExecute restores
	 * the button and relabels it from the stored state.
	 */
	private class SetPermission extends AsyncTask<String, Void, JSONObject> {

		private int block = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			btnAttendeeBlock.setEnabled(false);
			showProgress(AppStringsDAO.getAppString(ProfileDetailActivity.this, 1084));
			// The button currently offers blocking, so this request blocks the attendee
			if (btnAttendeeBlock.getText().equals(AppStringsDAO.getAppString(ProfileDetailActivity.this,
					1201))) {
				// Label 1201 is shown when the attendee is not blocked, so pressing it blocks; any
				// other label unblocks.
				block = 1;
			} else {
				block = 0;
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = AccountsAPI.setPermission(params[0], params[1], block == 1);
			// The local permission row is written only for a 200 response that also returns a
			// non-empty permission id, so a failed request leaves the stored block state
			// unchanged.
			if (object.optInt("code") == 200) {
				if (!TextUtils.isEmpty(object.optString("acnt_profile_permission_id"))) {
					ProfileDAO.updateProfilePermision(object.optString("acnt_profile_permission_id"),
							EventEdgeApplication.PROFILE_ID, params[0], 2,
							block);
				}
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			btnAttendeeBlock.setEnabled(true);
			stopProgress();
			// The label is recomputed from the stored state with an animation, so on failure it
			// reverts to the previous value and an error snackbar is shown.
			updateBlockedStatus(true);
			if (result.optInt("code") != 200) {
				ErrorsDAO.showSnackbarError(ProfileDetailActivity.this, view, result);
			}
		}

	}
	/**
	 * Holds one info fragment built from the loaded profile and tagged with tab position 0;
	 * getCount follows the titles array while getItem indexes the fragment list, so the two stay
	 * in step only with a single title.
	 */
	public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> arrayList;
		private String[] titles = null;

		public SampleFragmentPagerAdapter(String[] titles, ProfileVO vo) {
			super(getSupportFragmentManager());
			this.titles = titles;
			arrayList = new ArrayList<Fragment>(titles.length);
			ProfileDetailInforFragment fragment = ProfileDetailInforFragment
					.newInstance(vo);
			fragment.getArguments().putInt(
					"extra_tab_position", 0);
			arrayList.add(fragment);
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
	/**
	 * When a different page is selected, its fragment is scrolled to match the header's current
	 * height and translation so the parallax header stays aligned across tabs.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			if (mHeader != null) {
				ScrollableHeaderFragment f = (ScrollableHeaderFragment) ((SampleFragmentPagerAdapter) viewPager
						.getAdapter()).instantiateItem(viewPager, position);
				f.adjustScroll(mHeader.getHeight(),
						(int) ViewHelper.getTranslationY(mHeader));
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
}
