/*
 * Shows videos in a sticky-header list backed by a Cursor that the LoaderManager loads.
 * onActivityCreated reads the feature id from the arguments, sets the empty-state text and image,
 * wires the click listeners and then starts the loader with the static SORT_MODE. Each finished
 * load builds a new adapter and stores the cursor's column indexes in public static fields that
 * the adapter reads while binding rows. It also turns the activity's sort control on only when
 * rows exist. A tap plays the video by its row id, and a long press builds share text and opens
 * the social post screen when the feature allows sharing.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VideoListFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Sort modes carried in the "sortFlag" argument; only BY_CATEGORY changes how the adapter
	 * labels and groups headers.
	 */
	public static final int BY_TITLE = 0;
	public static final int BY_CREATED = 1;
	public static final int BY_CATEGORY = 2;

	private static final String VIDEO_TITLE = "video_title";
	private static final String CREATED_DATE = "created";
	private static final String IMAGE = "video_screen";
	private static final String GROUP_BY = "group_by";

	/**
	 * onLoadFinished writes these indexes and the adapter's getView reads them statically, so all
	 * instances share the layout of the most recently loaded cursor.
	 */
	public static int COLUMN_TITLE;
	public static int COLUMN_CREATED;
	public static int COLUMN_IMAGE;

	static final int LOADER_ID = 1;
	public VideoListStickyListHeaderAdapter listAdapter;

	private StickyListHeadersListView stickyList;
	public int sortBy;
	/**
	 * Static, so it keeps its value across fragment instances; setAllViews copies it into the
	 * loader arguments.
	 */
	public static int SORT_MODE;

	private LinearLayout emptyView;
	private ImageView e_imageView;
	private TextView e_textView;
	private VideosVO videosVO;
	private VideoListActivity videolistactivity;
	/**
	 * Used only when the arguments carry no "extra_feature_id".
	 */
	private int featureId = 6;

	public static String TAG = VideoListFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_listfragment_layout,
				container, false);
		emptyView = (LinearLayout) view.findViewById(R.id.empty);
		e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
		e_textView = (TextView) emptyView.findViewById(R.id.txt_err);
		stickyList = (StickyListHeadersListView) view
				.findViewById(R.id.listView);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		// The list shows this view whenever the adapter's getCount returns 0.
		stickyList.setEmptyView(emptyView);
		return view;
	}

	private void setEmptyViewToListFragment(String text, int drawable) {
		e_imageView.setImageResource(drawable);
		e_textView.setText(text);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// featureId must be read before init, setListeners and setAllViews, because each of them
		// uses it.
		if (getArguments() != null
				&& getArguments().containsKey("extra_feature_id")) {
			featureId = getArguments().getInt(
					"extra_feature_id");
		}
		init();
		setListeners();
		setAllViews();
	}

	void init() {
		videolistactivity = (VideoListActivity) getActivity();
		String emptyMsg = CommonsDAO.getModuleEmptyText(featureId,
				AppStringsDAO.getAppString(videolistactivity, 1022));
		setEmptyViewToListFragment(emptyMsg, R.drawable.blank_video_indicator);
	}

	public void setListeners() {
		// The long-press listener is registered only when sharing is enabled for this feature;
		// otherwise long presses do nothing here.
		if (CommonsDAO.isHasSharing(featureId))
			stickyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						Cursor cursor = listAdapter.getCursor();
						// moveToFirst followed by move(position) lands on row position, so a press
						// on position 3 reads row 3; videosVO is kept so that shareVideo can read
						// the title.
						cursor.moveToFirst();
						cursor.move(position);
						videosVO = VideosDAO.getVideoVO(Long.parseLong(cursor
								.getString(cursor
										.getColumnIndex("_id"))));
						// id comes from the adapter's getItemId, which is the row's _id column.
						shareVideo(id,
								(NetworkImageView) view
										.findViewById(R.id.iv_screen));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Returning true consumes the long press, so the item click listener does not
					// also fire.
					return true;
				}
			});
		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long drilldownId) {
				// drilldownId is the row's _id, supplied by the adapter's getItemId.
				VideoListActivity
						.onPlayVideo(getActivity(), drilldownId, featureId);
			}
		});
	}

	void setAllViews() {
		Bundle args = new Bundle();
		args.putInt("sortFlag", SORT_MODE);
		args.putInt("extra_feature_id", featureId);
		load(false, args);
	}

	/**
	 * With fromRestart the existing loader is discarded and rebuilt with the new args; otherwise
	 * initLoader reuses any loader already under LOADER_ID and ignores args. forceLoad starts the
	 * query at once.
	 */
	public void load(boolean fromRestart, Bundle args) {
		try {
			if (fromRestart) {
				getLoaderManager().restartLoader(LOADER_ID, args, this)
						.forceLoad();
			} else {

				getLoaderManager().initLoader(LOADER_ID, args, this)
						.forceLoad();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// sortBy is captured here from the args of the loader being created, so that
		// onLoadFinished can hand it to the adapter.
		this.sortBy = args.getInt("sortFlag");
		Loader<Cursor> loader = VideosDAO.getVideoList(getActivity(), args);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Every load replaces the adapter with a fresh one that has no cursor, then fills it
		// below.
		initAdapter();
		if (cursor.getCount() == 0)
			((VideoListActivity) getActivity()).getSearchView()
					.setSortEnable(false);
		else
			((VideoListActivity) getActivity()).getSearchView()
					.setSortEnable(true);
		// getColumnIndex returns -1 for a column the query did not return.
		COLUMN_TITLE  	= cursor.getColumnIndex(VIDEO_TITLE);
		COLUMN_CREATED 	= cursor.getColumnIndex(CREATED_DATE);
		COLUMN_IMAGE 	= cursor.getColumnIndex(IMAGE);
		int grpByCol 	= cursor.getColumnIndex(GROUP_BY);
		// sortBy and groupBy must be set before changeCursor, because changeCursor triggers the
		// redraw that reads them.
		this.listAdapter.setSortBy(sortBy);
		this.listAdapter.setGroupBy(grpByCol);
		this.listAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so the list stops reading a cursor the loader is
		// releasing.
		this.listAdapter.changeCursor(null);
	}

	private void initAdapter() {
		listAdapter = new VideoListStickyListHeaderAdapter(
				getActivity(),
				null,
				VideoListActivity.imageUrl);
		stickyList.setAdapter(listAdapter);
	}

	private void shareVideo(long videoId, NetworkImageView iv) {
		// The template below uses the first part's URL, so a video with no parts throws here, and
		// the long-click handler catches it.
		ArrayList<VideoPartVO> pList = VideosDAO.getParts(videoId);
		String sharingUrl = CommonsDAO.getSharingText(featureId, videoId + "");
		// Unless sharing is custom, an app-string template is filled with the title, the first
		// part's URL and the feature's sharing text, in that order.
		if (!CommonsDAO.isSharingTypeCustom()) {
			sharingUrl = AppStringsDAO
					.getAppString(getActivity(), 1438)
					.replace("%1$@#", videosVO.getTitle())
					.replace("%2$@#", pList.get(0). getVideoURL())
					.replace("%3$@#", sharingUrl);
		}

		Bitmap bm = null;
		BitmapDrawable drawable = null;
		// Only a BitmapDrawable yields a bitmap; for any other drawable bm stays null and is still
		// passed on below.
		if (iv.getDrawable() != null && iv.getDrawable() instanceof BitmapDrawable) {
			drawable = (BitmapDrawable) iv.getDrawable();
			if (drawable != null) {
				bm = drawable.getBitmap();
			}
		}
		Bundle extras = new Bundle();
		extras.putInt("extra_feature_id", featureId);
		extras.putSerializable("extra_action", SocialStreamAdapter.Action.New);
		extras.putString("arg_message", sharingUrl);
		extras.putString("arg_bitmap_path", CommonUtil
				.saveImageTemparary(bm, "default_share_image_name"));
		Intent socialPostIntent = SocialStreamPostActivity.getSocialShareIntent(
				getActivity(), extras);
		startActivity(socialPostIntent);
	}
}
