/*
 * Shows universal search results in a sticky-header list backed by a cursor loader, and opens the
 * right screen for a tapped result based on its module. onCreateView builds the list and its empty
 * view, and onActivityCreated then attaches the adapter and click listener, so both must run
 * before load is called. load keeps its argument bundle in a field and starts or restarts the
 * single loader. The loader callbacks fetch the cursor from UniversalSearchDAO, swap it into the
 * adapter and choose the empty-view message from that stored bundle.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.content.Intent;
import android.database.Cursor;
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

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.materials.DownloadFileTask;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.videos.VideoListActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UniversalSearchListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    static final int LOADER_ID = 1;
    public static final String TAG = UniversalSearchListFragment.class.getSimpleName();
    /**
     * These indices must match the column order of the cursor built by
     * UniversalSearchDAO.getSearchCursor, because the click handler reads columns by position.
     */
    public static int COLUMN_INDEX_ID = 0;
    public static int COLUMN_HEADER = 1;
    public static int COLUMN_MODULE_ID = 2;
    public static int COLUMN_TITLE = 3;
    public static int COLUMN_SUBTITLE = 4;
    public static int COLUMN_DESCRIPTION = 5;
    public static int COLUMN_IMAGE_NAME = 6;

    public static int COLUMN_EXHIBITOR_LOCATION = 7;
    public static int COLUMN_EXHIBITOR_LOCATION_MAP = 8;
    /**
     * Shares index 7 with COLUMN_EXHIBITOR_LOCATION, so both name the same cursor column.
     */
    public static int ISCONNECTED_COLUMN_INDEX = 7;

    private StickyListHeadersListView stickyList;

    private UniversalSearchAdapter adapter;

    private LinearLayout emptyView;
    private ImageView e_imageView;
    private TextView e_textView;
    /**
     * Set when a material result is tapped and passed to DownloadFileTask.
     */
    private long materialId;
    /**
     * Last bundle given to load, kept so onLoadFinished and onLoaderReset can pick the empty-view
     * message for the current search.
     */
    private Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_listfragment_layout, container, false);
        emptyView = (LinearLayout) view.findViewById(R.id.empty);
        e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
        e_textView = (TextView) emptyView.findViewById(R.id.txt_err);
        stickyList = (StickyListHeadersListView) view.findViewById(R.id.listView);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        // The list shows emptyView on its own whenever the adapter has no rows, for example after
        // changeCursor(null).
        stickyList.setEmptyView(emptyView);
        return view;
    }

    /**
     * Changes only the image and text of the empty view; the list decides when it is visible.
     */
    private void setEmptyViewToListFragment(String text, int imageId) {
        e_imageView.setImageResource(imageId);
        e_textView.setText(text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.init();
        this.handleArguments();
    }

    // Opens the matching detail view for the tapped result, depending on its module
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = adapter.getCursor();
            // Moves the adapter's shared cursor to the tapped row before reading its columns, and
            // leaves it at that row afterwards.
            cursor.moveToPosition(position);
            int moduleId = cursor.getInt(COLUMN_MODULE_ID);
            Intent intent = new Intent();

            // The first matching branch wins: modules 1 and 26 are matched by equality, the rest
            // through checkExtraModule. A module that matches no branch does nothing.
            if (moduleId == 1) {
                ModuleUtil.openDetail(getActivity(), moduleId, cursor.getLong(COLUMN_INDEX_ID));
            } else if (DashBoardActivity.checkExtraModule(moduleId, 8)) {
                ModuleUtil.openDetail(getActivity(), moduleId, cursor.getLong(COLUMN_INDEX_ID), true);

            } else if (DashBoardActivity.checkExtraModule(moduleId, 11)) {
                materialId = cursor.getLong(COLUMN_INDEX_ID);
                // Material results start a file download instead of opening a detail screen.
                new DownloadFileTask(getActivity(), null).exe(materialId);
            } else if (DashBoardActivity.checkExtraModule(moduleId, 4)) {
                ModuleUtil.openDetail(getActivity(), moduleId, cursor.getLong(COLUMN_INDEX_ID));
            } else if (moduleId == 26) {
                ModuleUtil.openDetail(getActivity(), moduleId, cursor.getLong(COLUMN_INDEX_ID));
            } else if (DashBoardActivity.checkExtraModule(moduleId, 6)) {
                VideoListActivity.onPlayVideo(getActivity(), cursor.getLong(COLUMN_INDEX_ID), moduleId);
            } else if (DashBoardActivity.checkExtraModule(moduleId, 24)) {
                ModuleUtil.openDetail(getActivity(), moduleId, cursor.getLong(COLUMN_INDEX_ID));
            } else if (DashBoardActivity.checkExtraModule(moduleId, 18)) {
                ModuleUtil.openDetail(getActivity(), moduleId, cursor.getLong(COLUMN_INDEX_ID));
            }

        }


    };


    private void init() {
        stickyList.setFastScrollEnabled(false);
        adapter = new UniversalSearchAdapter(getActivity(), null);
        stickyList.setAdapter(adapter);
        stickyList.setOnItemClickListener(onItemClickListener);
        // Passing null shows string 1091 before any search has run.
        setApproriateEmptyView(null);
    }

    private void handleArguments() {
        if (getArguments() != null) {
            if (getArguments().containsKey("searchText")) {
                String searchText = getArguments().getString("searchText");

            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // When load was given null args, the search text comes from the fragment arguments, which
        // must then be non-null.
        if (args == null) {
            args = new Bundle();
            args.putString("searchText", getArguments().getString("searchText"));
        }
        return UniversalSearchDAO.getSearchCursor(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Skips the update if the fragment is no longer attached, since the empty-view lookup
        // needs the activity.
        if (getActivity() != null) {
            adapter.changeCursor(data);
            setApproriateEmptyView(bundle);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
        setApproriateEmptyView(bundle);
    }

    public void load(boolean forceLoad, Bundle args) {
        try {
            bundle = args;
            Loader<Cursor> l = getLoaderManager().getLoader(LOADER_ID);

            // A loader that is already started is restarted so the new args produce a new cursor.
            // initLoader would return an existing loader and ignore the new args.
            if (l != null && getLoaderManager().getLoader(LOADER_ID).isStarted()) {
                l = getLoaderManager().restartLoader(LOADER_ID, args, this);
            } else {
                l = getLoaderManager().initLoader(LOADER_ID, args, this);
            }
            // Makes the loader query again even if it already holds a result.
            if (forceLoad) {
                l.forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setApproriateEmptyView(Bundle args) {

        // Three outcomes: null args give string 1091, args with non-empty searchText give string
        // 1092 (no results), and args whose searchText is empty or missing leave the current
        // message unchanged.
        if (args != null) {
            String searchText = "";

            if ((args.containsKey("searchText"))) {
                searchText = args.getString("searchText");
            }

            if (searchText.length() > 0) {
                this.setEmptyViewToListFragment(AppStringsDAO.getAppString(getActivity(), 1092),
                        R.drawable.blank_search_indicator);
            }
        } else {
            this.setEmptyViewToListFragment(AppStringsDAO.getAppString(getActivity(), 1091),
                    R.drawable.blank_search_indicator);
        }
    }

    /**
     * Does nothing before init has created the adapter.
     */
    public void setEmptyAdapter() {
        if (adapter != null) {
            // Resets to the pre-search message first, so the empty view shows that text once the
            // cleared cursor leaves the list empty.
            setApproriateEmptyView(null);
            adapter.changeCursor(null);
            adapter.notifyDataSetChanged();
        }

    }

}
