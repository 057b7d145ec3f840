/*
 * Shows the attendees of a pod in a list, loading them through a cursor loader and opening a
 * detail screen when a row is tapped. onActivityCreated passes the fragment arguments to the
 * loader, then init sets up the image base URL, placeholder, click listener and empty view before
 * the adapter is attached. onLoadFinished puts the cursor into the adapter and caches the column
 * indexes that PodViewBinder and onItemClick read later. A tap opens either an attendee pod screen
 * or a profile, depending on whether a table id was supplied.
 */
package com.ralnevel.android.eventedge.pod;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.BaseListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.io.Serializable;

public class PodDetailsListFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * Argument key for the table id
	 */
	public static final String ARG_TABLE_ID = "arg_table_id";

	public static final String TAG = "POD_ATTENDEE";

	/***
	 * Loader ID
	 */
	static final int LOADER_ID = 1;

	private SimpleCursorAdapter adapter;

	/**
	 * Filled in by onLoadFinished and 0 before any cursor arrives. The binder reads name and
	 * nickname through these indexes, not through the column index the adapter passes in.
	 */
	private int columnName = 0, columnNickName = 0, columnPicture = 0;

	private String imageUrl;

	private String tableId;

	private Drawable defaultPlaceHolder;

	/**
	 * Get new instance of pod detail list fragment
	 * 
	 * @param tableId
	 *            agenda table id
	 * @return {@link PodDetailsListFragment}
	 */
	public static PodDetailsListFragment newInstance(String tableId) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_TABLE_ID, tableId);

		PodDetailsListFragment fragment = new PodDetailsListFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// The same bundle becomes the loader arguments handed to PodDAO. tableId is read only
			// from the arguments, so without arguments it stays null.
			load(false, bundle);
			tableId = bundle.getString(ARG_TABLE_ID);
		}

		init();

		// The adapter starts with no cursor and gets rows in onLoadFinished. PodViewBinder handles
		// the picture and name views, and the job and company views use the adapter's default text
		// binding.
		adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.pod_attendee_list_item, null, new String[] { "name",
						"designation", "company", "picture" }, new int[] {
						R.id.txt_name, R.id.txt_job, R.id.txt_company,
						R.id.iv_userPic }, 0);
		adapter.setViewBinder(new PodViewBinder());

		setListAdapter(adapter);
	}

	/**
	 * Sets up the image url, placeholder, click listener and empty view.
	 */
	private void init() {
		imageUrl = UrlUtil.EE_BASE_URL
				+ getString(R.string.profile_image_path);

		defaultPlaceHolder = ContextCompat.getDrawable(getContext(), R.drawable.default_people);

		getListView().setOnItemClickListener(this);
		
		setEmptyViewToListFragment(
				getActivity(),
				CommonsDAO
						.getModuleEmptyText(
								44,
								AppStringsDAO
										.getAppString(
												getActivity(),
												1022)),
				com.ralnevel.android.eventedge.jfed.R.drawable.blank_pod_sitting_indicator);
	}

	/**
	 * Load cursor
	 * 
	 * @param reset
	 *            reset the loader
	 * @param bundle
	 *            {@link Bundle}
	 */
	public void load(boolean reset, Bundle bundle) {

		Loader<Cursor> loadingLoader = null;
		try {
			// reset restarts the loader and drops its old data, while initLoader reuses an
			// existing loader with this id. Both paths force a load so data is fetched again. A
			// failure is only printed, and the list keeps what it shows.
			if (reset) {
				loadingLoader = getLoaderManager().restartLoader(LOADER_ID,
						bundle, this);
				loadingLoader.forceLoad();
			} else {
				loadingLoader = getLoaderManager().initLoader(LOADER_ID, bundle,
						this);
				loadingLoader.forceLoad();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return PodDAO.getAttendeesListCursor(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the previous cursor, unlike changeCursor in onLoaderReset.
		adapter.swapCursor(cursor);
		adapter.notifyDataSetChanged();

		if (cursor != null) {
			// getColumnIndex returns -1 for a column the query does not return.
			columnName = cursor.getColumnIndex("name");
			columnNickName = cursor.getColumnIndex("nick_name");
			columnPicture = cursor.getColumnIndex("picture");
		}

		setListShown(true);

		// The heading gets the row count, for example 5 for five rows, or 0 when moveToFirst finds
		// no rows. This happens only when the host is PodDetailActivity.
		if (getActivity() instanceof PodDetailActivity) {
			if (cursor.moveToFirst()) {
				((PodDetailActivity) getActivity()).setHeading(cursor.getCount());
			} else {
				((PodDetailActivity) getActivity()).setHeading(0);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor cursor = adapter.getCursor();
		// A null or empty tableId opens AttendeePodDetailActivity. Otherwise the profile is opened
		// using the adapter row id, which comes from the cursor's _id column.
		if (TextUtils.isEmpty(tableId)) {
			cursor.moveToPosition(position);

			PodAttendeeVO vo = new PodAttendeeVO();
			// The name comes from the bound view, so it holds the combined "name (nickname)" text
			// and not the raw column.
			vo.name = ((TextView) view.findViewById(R.id.txt_name)).getText().toString();
			vo.job = ((TextView) view.findViewById(R.id.txt_job)).getText().toString();
			vo.company = ((TextView) view.findViewById(R.id.txt_company)).getText().toString();
			// The cursor has just been moved to the tapped row, so this is that row's raw picture
			// value, not a full URL.
			vo.picture = cursor.getString(columnPicture);
			vo.id = String.valueOf(id);

			Intent intent = new Intent(getActivity(), AttendeePodDetailActivity.class);
			intent.putExtra(AttendeePodDetailActivity.ARG_ATTENDEE_DETAIL, vo);
			startActivity(intent);
		} else {
			Intent intent = ProfileDetailActivity.getIntent(getActivity(),
					String.valueOf(id));
			startActivity(intent);
		}
	}

	/**
	 * View binder for setting the image and the display name
	 */
	private class PodViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// The URL is the base path followed by the picture value, for example base path plus
			// "a.jpg". Returning true marks the view as bound, and false lets the adapter apply
			// its default text binding.
			if (view.getId() == R.id.iv_userPic) {
				EventEdgeApplication.mImageLoader.get(imageUrl
						+ cursor.getString(columnIndex),
						(RoundedImageView) view, defaultPlaceHolder);
				return true;
			} else if (view.getId() == R.id.txt_name) {
				String name = cursor.getString(columnName);
				String nickName = cursor.getString(columnNickName);

				// Both values are trimmed, so " Ann " with nickname "Al " shows "Ann (Al)". A
				// nickname shown on its own is not trimmed.
				if (name != null && name.trim().length() > 0) {
					if (nickName != null && nickName.trim().length() > 0) {
						((CustomTextView) view).setText(name.trim() + " ("
								+ nickName.trim() + ")");
					} else {
						((CustomTextView) view).setText(name.trim());
					}
				} else {
					// With neither name nor nickname the view is cleared, so a recycled row does
					// not keep its previous text.
					if (nickName != null && nickName.trim().length() > 0) {
						((CustomTextView) view).setText(nickName);
					} else {
						((CustomTextView) view).setText("");
					}
				}

				return true;
			}
			return false;
		}

	}

	/**
	 * Serializable so a row's values can be passed as an intent extra to
	 * AttendeePodDetailActivity.
	 */
	public static class PodAttendeeVO implements Serializable {

		private static final long serialVersionUID = 1L;

		public String id;

		public String name;

		public String company;

		public String job;

		public String picture;
	}
}
