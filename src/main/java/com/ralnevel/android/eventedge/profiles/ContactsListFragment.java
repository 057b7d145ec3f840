/*
 * Shows a sticky-header list of contact profiles and loads them page by page on a background task.
 * The arguments bundle carries the chat flag, feature id and sort flag. load() stamps it with the
 * current record count and runs LoadMyContactTask, which appends the new page to the adapter's
 * list. The scroll listener asks for the next page when the last row shows, guarded by isLoading
 * and isAllRecordFetched. A tapped row either hands its id back to a chat caller or opens the
 * profile detail, and onActivityResult passes results up to the host.
 */
package com.ralnevel.android.eventedge.profiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.chat.ConnectedChatListActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The Class ContactsListFragment.
 */
public class ContactsListFragment extends BaseFragment implements RemoteBitmapCallback {

	static final int LOADER_ID = 1;
	public static String TAG = ContactsListFragment.class.getSimpleName();
	/**
	 * Overwritten from "sortFlag" in handleExtras and load, and handed to the adapter when
	 * initAdapter builds it.
	 */
	public int sortBy = 1;
	/**
	 * When not empty, each load drops the rows already shown, so the list holds only the newly
	 * fetched page.
	 */
	public String searchtext = "";
	public boolean is_from_chat = false;
	public static final int REQ_SUCCESS = 100;

	private View progressBar, loadingFooter;
	private LinearLayout emptyView;
	private ProfileStickyHeaderAdpter adapter;
	private StickyListHeadersListView stickyList;
	private ProfileListActivity attendeeListActivity;
	private ConnectedChatListActivity chatAttendeeListActivity;
	private LoadMyContactTask attendeeTask;
	protected Bitmap defaultBitmap, errorBitmap;

	/**
	 * isLoading is set after a scroll-triggered load and cleared in onPostExecute.
	 * isAllRecordFetched turns true once a page returns fewer than 400 rows.
	 */
	private boolean isLoading, isAllRecordFetched;
	private TextView mDialogText;
	private Handler handler = new Handler();
	private ImageView e_imageView;
	private TextView e_textView;
	private String imageUrl = "";
	private int featureId = 26;
	/**
	 * Rows fetched so far, sent as the "count" value of each request. After two full pages of 400
	 * it is 800, and reload sets it back to 0.
	 */
	private int recordCount = 0;

	/**
	 * Stores the flags under the same keys that handleExtras and load read back.
	 */
	public static ContactsListFragment newInstance(boolean is_chat, int featureId, int sortFlag) {
		ContactsListFragment fragment = new ContactsListFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_chat", is_chat);
		bundle.putInt("extra_feature_id", featureId);
		bundle.putInt("sortFlag", sortFlag);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_bottom_pagination_list, container, false);
		emptyView = (LinearLayout) rootView.findViewById(R.id.empty);
		loadingFooter = inflater.inflate(R.layout.footer, null);
		progressBar = rootView.findViewById(R.id.progress);
		e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
		e_textView = (TextView) emptyView.findViewById(R.id.txt_err);
		// Read here so featureId is set before the empty-list text is chosen below.
		handleExtras();

		stickyList = (StickyListHeadersListView) rootView.findViewById(R.id.listView);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setDivider(getResources().getDrawable(R.drawable.shape_listview_divider));
		// The empty-list message comes from CommonsDAO for the current featureId.
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId, AppStringsDAO.getAppString(getActivity(),
				1022)), R.drawable.blank_attendees_indicator);
		stickyList.setEmptyView(emptyView);
		return rootView;
	}

	/**
	 * Sets the empty view to list fragment.
	 * 
	 * @param label
	 *            the label
	 * @param img
	 *            the img
	 */
	private void setEmptyViewToListFragment(final String label, final int img) {
		e_imageView.setImageResource(img);
		e_textView.setText(label);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handleExtras();
		// init must run before setAllViews, because it builds imageUrl, which initAdapter passes
		// to the adapter.
		init();
		setAllViews();
		setListeners();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ConnectedChatListActivity or a ProfileListActivity, or the cast
		// throws. onResume picks the field by is_from_chat, so that flag must match the host type.
		if (activity instanceof ConnectedChatListActivity) {
			chatAttendeeListActivity = (ConnectedChatListActivity) activity;
		} else {
			attendeeListActivity = (ProfileListActivity) activity;
		}
	}

	private void handleExtras() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("is_chat")) {
				is_from_chat = getArguments().getBoolean("is_chat");
			}
			if (bundle.containsKey("extra_feature_id")) {
				featureId = bundle.getInt("extra_feature_id");
			}
			if (bundle.containsKey("sortFlag")) {
				sortBy = bundle.getInt("sortFlag");
			}
		}
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speakerstandard);
		errorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speakerstandard);
		imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);

		mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);

		// Relies on getView(), which is set once onCreateView has returned.
		hideKeyBoard(getView().getWindowToken());
	}

	private void setAllViews() {
		initAdapter();
		load(getArguments());
	}

	private void initAdapter() {
		adapter = new ProfileStickyHeaderAdpter(getActivity(), sortBy, imageUrl);
		stickyList.setAdapter(adapter);
	}

	private void setListeners() {
		AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Rows whose id is -1 are ignored.
				if (id != -1) {
					if (is_from_chat) {
						// In chat mode the tapped id goes back as "extra_id" with RESULT_OK and
						// the host finishes. If the "block_chat_admin" preference is true, the tap
						// does nothing.
						if (!SharedPreferenceUtil.getBoolean("block_chat_admin", false)) {
							Intent returnIntent = new Intent();
							returnIntent.putExtra("extra_id", String.valueOf(id));
							getActivity().setResult(Activity.RESULT_OK, returnIntent);
							getActivity().finish();
						}
					} else {
						// Request code 10 is matched in onActivityResult.
						startActivityForResult(ProfileDetailActivity.getIntent(getActivity(), String.valueOf(id)), 10);
					}
				}
			}
		};
		stickyList.setOnItemClickListener(onItemClick);
		stickyList.setOnScrollListener(scrollListener);
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// With 400 rows loaded, first visible 390 and 10 visible, 390 + 10 >= 400 starts a
			// load. The footer is added first so the spinner shows. isLoading then blocks further
			// scroll events from starting duplicate loads.
			if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount && !isAllRecordFetched)
					&& !isLoading) {
				stickyList.addFooterView(loadingFooter);
				load(getArguments());
				isLoading = true;
			}
		}
	};

	/**
	 * Hide key board.
	 * 
	 * @param windowToken
	 *            the window token
	 */
	@Override
	public void hideKeyBoard(IBinder windowToken) {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(windowToken, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (is_from_chat) {
			chatAttendeeListActivity.setRightActionBtn1Visibility(false);
			chatAttendeeListActivity.setHomeButton();
			chatAttendeeListActivity.searchLayout.setVisibility(View.VISIBLE);
		} else {
			attendeeListActivity.setRightActionBtn1Visibility(false);
			attendeeListActivity.setHomeButton();
			attendeeListActivity.searchView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A detail screen finishing with result code 2 closes this screen and passes 2 on to its
		// caller.
		if (requestCode == 10 && resultCode == 2) {
			getActivity().setResult(2);
			getActivity().finish();
		}

		// Any result for REQ_SUCCESS is forwarded unchanged, and the host finishes.
		if (requestCode == REQ_SUCCESS) {
			getActivity().setResult(resultCode);
			getActivity().finish();
		}
	}

	@Override
	public void onImageDownload(final int loaderId_Index) {
		// Posted through the handler, which is created with the fragment, so the adapter refresh
		// does not run on the download callback's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		});
	}

	/**
	 * Resets paging and loads the list again from the start.
	 */
	public void reload(final Bundle bundle) {
		// Paging state is reset first so the request asks for count 0, the first page.
		recordCount = 0;
		isAllRecordFetched = false;
		adapter.setAttendeeList(new ArrayList<ProfileListVO>());
		// Merged into the arguments so later scroll loads, which pass getArguments(), reuse the
		// new search or sort values.
		if (bundle != null) getArguments().putAll(bundle);
		load(bundle);
	}

	private void load(final Bundle nArgs) {
		try {
			// Cancels any running task so only one task at a time merges results into the adapter.
			cancelAttendeeLoadingTask();
			Bundle args = nArgs;
			if (args == null) {
				args = new Bundle();
			}
			if (args.containsKey("sortFlag")) {
				sortBy = args.getInt("sortFlag");
			}

			// Written into the bundle that was passed in. For scroll loads that is the arguments
			// bundle itself.
			args.putInt("count", recordCount);
			attendeeTask = new LoadMyContactTask();
			attendeeTask.execute(args);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	private void cancelAttendeeLoadingTask() {
		if (attendeeTask != null) {
			attendeeTask.cancel(true);
			attendeeTask = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelAttendeeLoadingTask();
	}

	private class LoadMyContactTask extends AsyncTask<Bundle, Void, ArrayList<ProfileListVO>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// On a first page only the progress bar shows. On later pages the list stays visible
			// under the footer spinner.
			if (adapter.getAttendeeList() == null || adapter.getAttendeeList().size() == 0) {
				stickyList.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				stickyList.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}

			// A search starts from an empty adapter list so old rows do not linger.
			if (!TextUtils.isEmpty(searchtext)) {
				adapter.setAttendeeList(new ArrayList<ProfileListVO>());
			}
		}

		@Override
		protected ArrayList<ProfileListVO> doInBackground(final Bundle... args) {
			// Copies the adapter's current rows off the main thread, and the new page is appended
			// to this copy.
			ArrayList<ProfileListVO> vos = new ArrayList<ProfileListVO>(adapter.getAttendeeList());

			ArrayList<ProfileListVO> menuList = ProfileListsDAO.getContactListCursor(args[0]);
			if (!TextUtils.isEmpty(searchtext)) {
				vos.clear();
			}

			if (menuList != null) {
				// A short page marks the end. For example, 250 rows sets isAllRecordFetched true
				// and stops scroll loads. If menuList is null, the flags and count stay the same
				// and the old rows come back.
				isAllRecordFetched = menuList.size() < 400 ? true : false;
				vos.addAll(menuList);
				recordCount += menuList.size();
			}
			return vos;
		}

		@Override
		protected void onPostExecute(final ArrayList<ProfileListVO> result) {
			super.onPostExecute(result);
			// The merged list replaces the adapter's list as a whole.
			adapter.setAttendeeList(result);
			stickyList.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// The footer is only present for scroll-triggered loads, so it is removed only when
			// one is attached.
			if (stickyList.getFooterViewsCount() > 0) {
				stickyList.removeFooterView(loadingFooter);
			}
			// Cleared last so the next scroll to the bottom can request another page.
			isLoading = false;
		}
	}
}
