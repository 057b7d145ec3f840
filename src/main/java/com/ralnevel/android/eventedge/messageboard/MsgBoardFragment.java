/*
 * Shows the message board as a list fed by a Cursor loader. onActivityCreated runs init and
 * setAllValues, which builds a SimpleCursorAdapter and calls load; onCreateLoader asks
 * MsgBoardDAO.getMsgList for rows, passing an optional search string in the loader Bundle, and
 * onLoadFinished swaps the cursor in and switches between progress, list and empty views. A swipe
 * enqueues SyncDataService. While the fragment is resumed, a local broadcast receiver waits for
 * the sync-update action and tells the loader its content changed, which reloads the list. The
 * host must be MsgBoardListActivity, because onAttach and onResume cast to it.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.syncutility.SyncDataService;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.TextLinkClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgBoardFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Bundle key for the search text in the loader args; both refresh() and the activity's
	 * doSearch put it.
	 */
	public static final String KEY_SEARCH = "key_search";
	private SimpleCursorAdapter adapter;
	/**
	 * Host activity set in onAttach; used for the empty-state string, the content background and
	 * the current search text.
	 */
	private MsgBoardListActivity activity;
	public static String TAG = MsgBoardFragment.class.getSimpleName();
	/**
	 * Parses post_time strings read from the database; displayDateFormat then formats the parsed
	 * Date for the row.
	 */
	private SimpleDateFormat dateFormatter;
	private SimpleDateFormat displayDateFormat;

	/**
	 * One id is shared by load and the broadcast receiver, so they always act on the same loader.
	 */
	private static final int LOADER_ID = 500;
	private SwipeRefreshLayout refreshLayout;
	private ErrorView errorView;
	private ListView listView;
	private ProgressBar progressBar;
	private int adminNameColor;
	private int defaultMsgColor;
	/**
	 * Index of the "read" column in the current cursor, captured in onLoadFinished and read by the
	 * binder when it colours txt_msg.
	 */
	private int columnIndexRead;

	/**
	 * The flag is stored under arg_from_dashboard, and init copies it into toShowProgress.
	 */
	public static MsgBoardFragment newInstance(boolean fromDashboard) {
		MsgBoardFragment f = new MsgBoardFragment();
		Bundle args = new Bundle();
		args.putBoolean("arg_from_dashboard", fromDashboard);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if any other activity hosts this fragment.
		activity = (MsgBoardListActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's MATCH_PARENT params are set by hand below.
		View view = inflater.inflate(R.layout.messageboard_listfragment_layout,
				null);

		RelativeLayout rootLayout = (RelativeLayout) view
				.findViewById(R.id.root);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		refreshLayout = view.findViewById(R.id.swipe_container);
		errorView = view.findViewById(R.id.errorView);
		listView = view.findViewById(R.id.listView);
		progressBar = view.findViewById(R.id.progressBar);

		// Both formatters are created here, before setAllValues attaches the binder that uses
		// them.
		dateFormatter = DateUtil2.getDbDateParserForServerTime();
		displayDateFormat = DateUtil2.getMessageDisplayFormat(getContext());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Colour for messages already read; the binder draws unread messages in black.
		defaultMsgColor = ContextCompat.getColor(getContext(), R.color.listitem2);
		// init sets adminNameColor before setAllValues starts the load whose rows the binder
		// colours with it.
		init();
		setAllValues();
	}

	void init() {
		listView.setCacheColorHint(0);
		listView.setClickable(false);
		listView.setDividerHeight(1);

		// A controller colour of 0 means the theme has none, so dark grey is used.
		if (ThemeUtil.getInstance().getControllerColor() != 0) {
			adminNameColor = ThemeUtil.getInstance().getControllerColor();
		} else {
			adminNameColor = Color.DKGRAY;
		}
		if (getArguments() != null) {
			toShowProgress = getArguments().getBoolean("arg_from_dashboard");
		}
	}

	/**
	 * Starts a background sync for the current event; the receiver notices when it finishes and
	 * stops the refresh spinner.
	 */
	private void sync() {
		Context context = getContext();
		Intent intent = new Intent(context, SyncDataService.class);
		intent.putExtra("eventID", EventEdgeApplication.EVENT_ID);
		SyncDataService.enqueueWork(context, intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered only between onResume and onPause, so sync updates that
		// arrive while paused trigger no reload.
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		// Only local broadcasts with this action reach broadcastReceiver.
		intentFilter.addAction("com.ralnevel.android.eventedge.SyncUpdates");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				broadcastReceiver, intentFilter);

		MsgBoardListActivity msgBoardListActivity = (MsgBoardListActivity) getActivity();
		// The new-post button appears only when the event setting user_post_message is true.
		if (EventSettings.getBoolean(
										"user_post_message",
										EventEdgeApplication.EVENT_ID)) {
			msgBoardListActivity.setRightActionBtn1Resource(R.attr.new_post_icon, false, true);
		}
		
		msgBoardListActivity.showSearchBar(true);
	}

	// once view gets created
	void setAllValues() {
		((TextView) errorView.findViewById(R.id.txt_err))
							  .setText(CommonsDAO.getModuleEmptyText(9,
							  											 AppStringsDAO.getAppString(activity,
																						 1022)));
		// The error view is the empty-list indicator; onLoadFinished shows it when the cursor has
		// no rows.
		ImageView image = ((ImageView) errorView.findViewById(R.id.img_blank));
		image.setImageResource(R.drawable.blank_message_indicator);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe runs a network sync, not a direct reload; the reload follows when the
				// sync broadcast arrives.
				sync();
			}
		});

		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
											  android.R.color.holo_green_dark,
											  android.R.color.holo_red_dark);

		// creating adapter for interacting
		// data with interface
		adapter = new SimpleCursorAdapter(
						getActivity(),
						R.layout.msgboard_listitem,
						null,
						// display columns
						new String[] { "nick_name",
									   "source",
									   "post_time",
									   "message_text",
									   "sync",
									   "img", },
						// with the following ids
						new int[] { R.id.txt_usrname,
									R.id.img_priority,
									R.id.txt_date,
									R.id.txt_msg,
									R.id.lbl_Sending,
									R.id.img_icon, }, 0);

		// The six columns map in order to the six view ids. The binder handles five of them.
		// img_priority (column source) falls through to SimpleCursorAdapter's default ImageView
		// binding, which treats the value as a resource id or a URI.
		adapter.setViewBinder(msgListViewBinder);
		
		// Assign adapter to ListView
		listView.setAdapter(adapter);
		
		// The progress bar stays up until onLoadFinished calls hideProgress.
		load(null);
		showProgress();
	}

	/**
	 * The tag holds the image code that the binder put on img_icon; the full image URL is the base
	 * URL, then the message_image_url string, then the code.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				String imageCode = v.getTag().toString();

				startActivity(ImageViewActivity.getIntent(getActivity(),
														  UrlUtil.EE_BASE_URL + getString(R.string.message_image_url)
														  + imageCode,
														  ""));
			}
		}
	};

	private View.OnClickListener msgClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				TextView txt = (TextView) v;
				URLSpan[] urls = txt.getUrls();
				for (URLSpan url : urls) {
					System.out.println("url: " + url);
				}
			}
		}
	};

	// interacting data with interface
	public void load(Bundle args) {
		// A missing loader is created with initLoader; an existing one is restarted so new args
		// such as the search text take effect. forceLoad makes either one query at once.
		try {
			if (args == null)
				args = new Bundle();
			Loader<Object> loader = getLoaderManager().getLoader(LOADER_ID);
			if (loader == null) {
				getLoaderManager().initLoader(LOADER_ID, args, this)
								  .forceLoad();
			} else {
				getLoaderManager().restartLoader(LOADER_ID, args, this)
								  .forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A null args is replaced so that MsgBoardDAO always receives a Bundle.
		if (args == null)
			args = new Bundle();
		return MsgBoardDAO.getMsgList(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The index is captured before changeCursor so that rows bound from the new cursor read
		// the right column.
		columnIndexRead = cursor.getColumnIndex("read");
		// changeCursor also closes the cursor it replaces.
		adapter.changeCursor(cursor); // with queried cursor
		adapter.notifyDataSetChanged(); // data source changed

		if (cursor.moveToFirst()) {
			activity.setContentLayoutBackground(false);
		} else {
			activity.setContentLayoutBackground(true);
		}
		// hideProgress makes the error view visible, so the row check below must run after it to
		// hide the view again when rows exist.
		hideProgress();
		if (cursor.moveToFirst()) {
			errorView.setVisibility(View.GONE);
		} else {
			errorView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor (closing it) so nothing reads a cursor the loader is about to
		// release.
		adapter.changeCursor(null);
	}
	
	private void showProgress() {
		refreshLayout.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		refreshLayout.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Posted to the list's queue, so the reload runs on the UI thread after current work. It keeps
	 * the search text currently in the activity's search view.
	 */
	public void refresh() {
		listView.post(new Runnable() {
			@Override
			public void run() {
				Bundle args = new Bundle();
				args.putString(KEY_SEARCH, activity.searchView.getText());
				load(args);
			}
		});
	}

	private boolean toShowProgress;
	/**
	 * On a sync update it stops the swipe spinner and marks the loader's content changed, which
	 * makes a started loader load again and reach onLoadFinished. If no loader exists, getLoader
	 * returns null and the exception is caught.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				toShowProgress = false;
				refreshLayout.setRefreshing(false);
				getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// connects data retrieved from db to the interface
	SimpleCursorAdapter.ViewBinder msgListViewBinder = new SimpleCursorAdapter.ViewBinder() {
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Returning true tells the adapter this view is fully bound; returning false at the
			// end leaves the view to default binding.
			if (view.getId() == R.id.txt_usrname) {
				TextView txtBrd = (TextView) view;
				txtBrd.setTextColor(adminNameColor);
				String name = cursor.getString(columnIndex);
				// An empty or null nick name is shown as the application name.
				if (TextUtils.isEmpty(name)) {
					name = getString(R.string.application_name);
				}
				txtBrd.setText(name);
				return true;
			} else if (view.getId() == R.id.lbl_Sending) {
				// A sync value of 0 shows the sending label; any other value hides it.
				if (cursor.getInt(columnIndex) == 0) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
				return true;
			} else if (view.getId() == R.id.txt_date) {
				try {
					// Only the text before the first space is bold; for a display string such as
					// "Mon 10:30", only "Mon" is bold. If there is no space, indexOf gives -1,
					// setSpan throws, and the catch leaves the view's text unchanged.
					Date date = dateFormatter
										 .parse(cursor.getString(columnIndex));
					String str = displayDateFormat.format(date);
					Spannable spannable = new SpannableString(str);
					spannable.setSpan(new StyleSpan(Typeface.BOLD),
									  0,
									  str.indexOf(' '),
									  0);
					((TextView) view).setText(spannable);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			} else if (view.getId() == R.id.txt_msg) {
				// The tag keeps the raw message text for this row.
				view.setTag(cursor.getString(columnIndex));
				LinkEnabledTextView txtMessage = ((LinkEnabledTextView) view);
				txtMessage.setText(cursor.getString(columnIndex));
				// A read value of 0 marks an unread message, drawn in black; read messages use
				// defaultMsgColor.
				if (cursor.getInt(columnIndexRead) == 0) {
					txtMessage.setTextColor(Color.BLACK);
				} else {
					txtMessage.setTextColor(defaultMsgColor);
				}
				// The mask must be set before gatherLinksForText so that URLs, emails, map
				// addresses and phone numbers are detected in the new text.
				txtMessage
						.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
								| Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS);
				txtMessage.gatherLinksForText();
				txtMessage
						.setOnTextLinkClickListener(new TextLinkClickListener() {
							@Override
							public void onTextLinkClick(View textView,
														String clickedString) {
								// Mail and phone links are opened by CommonUtil first; when it
								// handles one, nothing else runs.
								if (CommonUtil.openMailOrDialer(getActivity(), clickedString)) {
									return;
								}
								// "@name" is formatted whole into the handle URL, while "#tag"
								// loses its '#' before going into the search URL ("#event" becomes
								// "event"). All other links open unchanged in the web view.
								if (clickedString.startsWith("@")
										|| clickedString.startsWith("#")) {
									if (clickedString.startsWith("@")) {
										clickedString = getString(R.string.twitter_handle_url,
																  clickedString);
									} else {
										clickedString = getString(R.string.twitter_search_url,
																  clickedString.substring(1,
																						  clickedString.length()));
									}
								}
								startActivity(WebViewActivityNew.getIntent(getActivity(),
																		   clickedString,
																		   null,
																		   true));
							}
						});
				return true;
			} else if (view.getId() == R.id.img_icon) {
				// The tag gives imageClickListener the image code. The thumbnail URL uses
				// message_image_thumbs_url, and an empty code hides the view.
				view.setTag(cursor.getString(columnIndex));
				if (!TextUtils.isEmpty(cursor.getString(columnIndex))) {
					((NetworkImageView) view)
											 .setImageUrl(UrlUtil.EE_BASE_URL
														  + getString(R.string.message_image_thumbs_url)
														  + cursor.getString(columnIndex),
														  EventEdgeApplication.mImageLoader);
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
				view.setOnClickListener(imageClickListener);
				return true;
			}
			return false;
		}
	};
}
