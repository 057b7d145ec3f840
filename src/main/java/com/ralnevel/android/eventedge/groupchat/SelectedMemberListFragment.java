/*
 * Shows a sticky-header list of attendee profiles loaded through a Loader and marks the member ids
 * passed in as selected or added. newInstance stores the two id lists in the arguments, and
 * onActivityCreated reads them back after onCreateView has built the views. load starts or
 * restarts the loader, and onCreateLoader passes the sort flag and id lists to ProfileListsDAO.
 * onLoadFinished creates the adapter on the first delivery, records column indexes in static
 * fields and hands the cursor over. When the host is AddUserGroupActivity, it receives the row
 * count of each loaded cursor.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectedMemberListFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader id used by load and by updateFragment.
	 */
	static final int LOADER_ID = 1;
	public static String TAG = SelectedMemberListFragment.class.getSimpleName();

	public static final String IS_CONNECTED = "mstatus";
	public static final String ID = "_id";
	public static final String FNAME = "first_name";
	public static final String LNAME = "last_name";
	public static final String TYPE_NAME = "designation";
	public static final String COMPANY = "company";
	public static final String IMAGE = "picture";
	public static final String GROUP_BY = "group_by";
	public static final String NICK_NAME = "nick_name";
	public static final String RESPONCE_NEEDED = "response_needed";
	public static final String SALUTATION = "salutation";

	/**
	 * Column positions filled from each loaded cursor in onLoadFinished; being static, they are
	 * shared by all instances and stay 0 until the first load.
	 */
	public static int INDEX_ID = 0;
	public static int INDEX_FNAME = 0;
	public static int INDEX_LNAME = 0;
	public static int INDEX_TYPE = 0;
	public static int INDEX_COMPANY = 0;
	public static int INDEX_IAMGE = 0;
	public static int INDEX_GROUP = 0;
	public static int INDEX_NICK_NAME = 0;
	public static int INDEX_STATUS = 0;
	public static int INDEX_RESPONCE_NEEDED = 0;
	public static int INDEX_FAVORITED = 0;
	public static int INDEX_SALUTATION = 0;

	private ArrayList<Integer> selectedMembers;
	private ArrayList<Integer> addedMembers;

	/**
	 * Initial sort mode, replaced by any sortFlag value passed to load.
	 */
	public int sortBy = MemberListActivity.SORT_MODE;

	private TextView mDialogText;
	private StickyListHeadersListView stickyList;

	private SelectedStickyHeaderAdpter adapter;

	protected Bitmap defaultBitmap;
	private String imageUrl = "";
	AddUserGroupActivity addUserGroupActivity;

	int count;
	ImageView e_imageView;
	TextView e_textView;
	private LinearLayout emptyView;

	public static SelectedMemberListFragment  newInstance(ArrayList<Integer> selectedMembers,ArrayList<Integer> addedMembers) {
		Bundle arg = new Bundle();
		arg.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS, selectedMembers);
		arg.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS, addedMembers);
		// Also stores the user-group flag; onActivityCreated does not read this key, and
		// initAdapter sets the same flag on the adapter directly.
		arg.putBoolean(AddUserGroupActivity.isFromUserGroup, true);
		SelectedMemberListFragment f = new SelectedMemberListFragment();
		f.setArguments(arg);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_listfragment_layout, null);

		emptyView = (LinearLayout) view.findViewById(R.id.empty);
		e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
		e_textView = (TextView) emptyView.findViewById(R.id.txt_err);
		stickyList = (StickyListHeadersListView) view
				.findViewById(R.id.listView);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setDivider(getResources().getDrawable(
				R.drawable.shape_listview_divider));
		// Empty-state message and image; init sets them again with a different image, which
		// replaces this one.
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(
				26,
				AppStringsDAO.getAppString(getActivity(), 1022)),
				R.drawable.blank_speaker_indicator);
		stickyList.setEmptyView(emptyView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init runs before the arguments are read and calls getView, so it relies on onCreateView
		// having returned a view.
		init();
		if (getArguments() != null
				&& getArguments()
						.containsKey(AddUserGroupActivity.SELECTED_MEMBERS)) {
			selectedMembers = getArguments().getIntegerArrayList(
					AddUserGroupActivity.SELECTED_MEMBERS);
		}
		if (getArguments() != null
				&& getArguments()
						.containsKey(AddUserGroupActivity.ADDED_MEMBERS)) {
			addedMembers = getArguments().getIntegerArrayList(
					AddUserGroupActivity.ADDED_MEMBERS);
		}
		setAllViews();
		setListeners();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof AddUserGroupActivity) {
			addUserGroupActivity = (AddUserGroupActivity) activity;
		}

	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		defaultBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.speakerstandard);
		imageUrl = UrlUtil.EE_BASE_URL
				+ getString(R.string.profile_image_path);

		mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);

		hideKeyBoard(getView().getWindowToken());

		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(
				26,
				AppStringsDAO.getAppString(getActivity(), 1022)),
				R.drawable.blank_attendees_indicator);
	}

	private void initAdapter() {
		// The adapter starts with no cursor, and onLoadFinished calls changeCursor right after
		// creating it; each id list is passed on only when non-null.
		adapter = new SelectedStickyHeaderAdpter(getActivity(), null, sortBy,
				imageUrl);
		if (selectedMembers != null)
			adapter.setSelectedMembers(selectedMembers);
		if (addedMembers != null)
			adapter.setAddedMembers(addedMembers);
		adapter.isFromUserGroup(true);
		stickyList.setAdapter(adapter);
	}

	private void setAllViews() {

	}

	private void setListeners() {

	}

	private void setEmptyViewToListFragment(String message, int resID) {
		e_imageView.setImageResource(resID);
		e_textView.setText(message);
	}

	@Override
	public void hideKeyBoard(IBinder token) {
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(token, InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// A missing bundle gets the default sort and empty search text. The id lists are added to
		// the bundle only when they are non-empty.
		if (null == bundle) {
			bundle = new Bundle();
			bundle.putInt("sortFlag", sortBy);
			bundle.putString("searchtext", "");
		}
		if (addedMembers != null && addedMembers.size() > 0)
			bundle.putIntegerArrayList("added_profiles", addedMembers);
		if (selectedMembers != null && selectedMembers.size() > 0)
			bundle.putIntegerArrayList("selected_profiles", selectedMembers);
		return ProfileListsDAO.getAttendeesListCursor(getActivity(),bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The adapter is built only for the first delivered cursor and reused for all later ones.
		if(null != adapter){
			//do nothing
		}else{
			initAdapter();
		}
		// Indexes are refreshed on every load; getColumnIndex returns -1 for a column the cursor
		// lacks.
		INDEX_ID = cursor.getColumnIndex(ID);
		INDEX_FNAME = cursor.getColumnIndex(FNAME);
		INDEX_LNAME = cursor.getColumnIndex(LNAME);
		INDEX_TYPE = cursor.getColumnIndex(TYPE_NAME);
		INDEX_COMPANY = cursor.getColumnIndex(COMPANY);
		INDEX_GROUP = cursor.getColumnIndex(GROUP_BY);
		INDEX_IAMGE = cursor.getColumnIndex(IMAGE);
		INDEX_NICK_NAME = cursor.getColumnIndex(NICK_NAME);
		INDEX_STATUS = cursor.getColumnIndex(IS_CONNECTED);
		INDEX_SALUTATION = cursor.getColumnIndex(SALUTATION);
		INDEX_RESPONCE_NEEDED = cursor.getColumnIndex(RESPONCE_NEEDED);

		// The group column is set before changeCursor, because changeCursor triggers a redraw that
		// reads header values from that column.
		adapter.setGroupBy(INDEX_GROUP);
		adapter.setSortBy(sortBy);
		if (getActivity() != null
				&& getActivity() instanceof AddUserGroupActivity)
			((AddUserGroupActivity) getActivity()).setAddedTotalCount(cursor
					.getCount());
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor when the loader's data is reset.
		adapter.changeCursor(null);

	}

	/**
	 * Takes new id lists and sort mode from the bundle when present and keeps the current values
	 * for missing keys. With isUpdateData the loader is recreated with this bundle; otherwise
	 * initLoader reuses an existing loader with its old arguments. forceLoad starts a load in both
	 * cases, and any exception is printed and dropped.
	 */
	public void load(boolean isUpdateData, Bundle bundle) {
		try {
			if (bundle != null
					&& bundle.containsKey(AddUserGroupActivity.ADDED_MEMBERS))
				addedMembers = bundle
						.getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS);
			if (bundle != null
					&& bundle
							.containsKey(AddUserGroupActivity.SELECTED_MEMBERS))
				selectedMembers = bundle
						.getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS);
			if (null != bundle && bundle.containsKey("sortFlag"))
				sortBy = bundle.getInt("sortFlag");
			if (isUpdateData) {
				getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();
			} else {
				getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateFragment() {
		try {
			// Marks the loader's content as changed so it loads again; if no loader exists yet,
			// the null result throws and the exception is printed.
			getLoaderManager().getLoader(LOADER_ID).onContentChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
