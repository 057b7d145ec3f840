/*
 * Shows speakers in a sticky-header list backed by a Cursor loader. The arguments carry the list
 * tab and feature id. init wires up the list, the empty view and the image base URL. load then
 * starts or restarts the loader with sort, search and schedule options, which onCreateLoader turns
 * into a query through SpeakerDAO. onLoadFinished caches column indexes in public static fields
 * and hands the cursor to the adapter. Tapping a row opens the detail activity for a result, and
 * on return the loader is told its content changed and the host activity is asked to refresh.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SpeakerListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = SpeakerListFragment.class.getSimpleName();
    public static final int REQUEST_DETAIL = 10;
    /**
     * One loader id is shared by initLoader, restartLoader and getLoader, so each fragment runs at
     * most one speaker query.
     */
    static final int LOADER_ID = 1;
    private final static String ID = "_id";
    private final static String NAME = "name";
    public final static String FNAME = "first_name";
    public final static String LNAME = "last_name";
    public static final String JOBNAME = "job_title";
    public static final String COMPANY = "company_name";
    public static final String IMAGE = "person_image";
    public static final String SPEACKING_NOW = "isSpeackingNow";
    public static final String GROUP_BY = "group_by";
    private static final String FAVORITED = "favorited";
    private static final String FEATURED = "featured";
    private static final String SALUTATION = "salutation";

    /**
     * These indexes are static, so they are shared by every instance and overwritten on each
     * finished load; they read 0 before the first load, and getColumnIndex yields -1 for any
     * column the cursor lacks.
     */
    public static int INDEX_FNAME = 0;
    public static int INDEX_LNAME = 0;
    public static int INDEX_JOB = 0;
    public static int INDEX_COMPANY = 0;
    public static int INDEX_IAMGE = 0;
    public static int INDEX_GROUP = 0;
    public static int INDEX_SPEACKING_NOW = 0;
    public static int INDEX_FAVORITED = 0;
    public static int INDEX_NAME = 0;
    public static int INDEX_ID = 0;
    public static int INDEX_FEATURED = 0;
    public static int INDEX_SALUTATION = 0;

    ImageView e_imageView;
    TextView e_textView;
    private SpeakerStickyHeaderAdapter adapter;
    private StickyListHeadersListView stickyList;
    private LinearLayout emptyView;
    private String imageUrl = "";

    /**
     * Starts from the activity's sort mode and is replaced whenever a bundle passed to load
     * carries sortFlag.
     */
    private int sortBy = SpeakerActivity.SORT_MODE;
    private int featureId = 0;
    /**
     * Set only when the arguments contain scheduleid, and passed to the query when the loader is
     * created without arguments.
     */
    private String scheduleId = "";
    private boolean showHeader = false;
    private boolean searchMode = false;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {

            // Rows with a negative id do not open the detail screen.
            if (id >= 0) {
                startActivityForResult(SpeakerDetailActivity.getIntent(getActivity(), id), REQUEST_DETAIL);
            }
        }
    };


    /**
     * The list tab is stored so load can copy it into later loader bundles that lack it.
     */
    public static SpeakerListFragment getInstance(Constants.ListTab listtab, int moduleID) {
        SpeakerListFragment speakerListFragment = new SpeakerListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_list_tab", listtab);
        bundle.putInt("extra_feature_id", moduleID);
        speakerListFragment.setArguments(bundle);
        return speakerListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.new_listfragment_layout, container, false);
        // The empty view's image and text are kept here because init fills them before any data
        // arrives.
        emptyView = (LinearLayout) view.findViewById(R.id.empty);
        e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
        e_textView = (TextView) emptyView.findViewById(R.id.txt_err);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();
        // initialise the loader
        load(false, getArguments());
    }

    private void init() {
        stickyList = (StickyListHeadersListView) getView().findViewById(R.id.listView);
        stickyList.setOnItemClickListener(itemClickListener);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setEmptyView(emptyView);
        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.speaker_base_image_url);

        Bundle args = getArguments();
        if (args != null) {
            featureId = args.getInt("extra_feature_id");

            // A schedule id means a per-session list, so section headers are turned off; without
            // one they are shown.
            if (args.containsKey("scheduleid")) {
                showHeader = false;
                scheduleId = args.getString("scheduleid");
            } else {
                showHeader = true;
            }
        }

        // A feature id of 0 falls back to a fixed module id when the empty text is looked up.
        if (featureId != 0)
            setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId,
                    AppStringsDAO.getAppString(getActivity(), 1022)),
                    R.drawable.blank_speaker_indicator);
        else
            setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(4,
                    AppStringsDAO.getAppString(getActivity(), 1022)),
                    R.drawable.blank_speaker_indicator);

        stickyList.setOnItemClickListener(itemClickListener);
    }

    private void setEmptyViewToListFragment(String msg, int img) {
        e_imageView.setImageResource(img);
        e_textView.setText(msg);
    }

    /**
     * Initialize List adapter - StickyList
     */
    private void initAdapter() {
        // The adapter is created on the first finished load, starting with no cursor, so it exists
        // before changeCursor is called.
        adapter = new SpeakerStickyHeaderAdapter(getActivity(), this, null, imageUrl, showHeader, featureId);
        stickyList.setAdapter(adapter);
        Drawable devider = ContextCompat.getDrawable(getContext(), R.drawable.shape_listview_divider);
        stickyList.setDivider(devider);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // A loader created without arguments queries with an empty search text and the current
        // schedule id.
        if (args == null) {
            args = new Bundle();
            args.putString("searchtext", "");
            args.putString("scheduleid", scheduleId);
        }

        // An explicit sortFlag in the bundle wins over the field, but the feature id is always
        // overwritten with the fragment's value.
        if (!args.containsKey("sortFlag"))
            args.putInt("sortFlag", sortBy);
        args.putInt("extra_feature_id", featureId);

        return SpeakerDAO.getSpeakersListCursor(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // A result that arrives after the fragment has left its activity is dropped.
        if (getActivity() == null)
            return;

        if (adapter == null)
            initAdapter();

        // The indexes are recomputed from each new cursor before it is handed to the adapter.
        INDEX_ID = cursor.getColumnIndex(ID);
        INDEX_NAME = cursor.getColumnIndex(NAME);
        INDEX_FNAME = cursor.getColumnIndex(FNAME);
        INDEX_LNAME = cursor.getColumnIndex(LNAME);
        INDEX_JOB = cursor.getColumnIndex(JOBNAME);
        INDEX_COMPANY = cursor.getColumnIndex(COMPANY);
        INDEX_IAMGE = cursor.getColumnIndex(IMAGE);
        INDEX_SPEACKING_NOW = cursor.getColumnIndex(SPEACKING_NOW);
        INDEX_GROUP = cursor.getColumnIndex(GROUP_BY);
        INDEX_FAVORITED = cursor.getColumnIndex(FAVORITED);
        INDEX_FEATURED = cursor.getColumnIndex(FEATURED);
        INDEX_SALUTATION = cursor.getColumnIndex(SALUTATION);

        adapter.setSortBy(sortBy);
        adapter.setGroupBy(INDEX_GROUP);
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    /**
     * Updates sort, feature and search state from the bundle, then either reuses or restarts the
     * loader; any exception is caught and logged.
     */
    public void load(boolean restartLoader, Bundle arg) {
        try {
            if (arg != null) {

                if (arg.containsKey("sortFlag"))
                    sortBy = arg.getInt("sortFlag");
                if (arg.containsKey("extra_feature_id"))
                    featureId = arg.getInt("extra_feature_id");

                // Any searchtext key, even an empty one, turns on searchMode, and nothing resets
                // it, so onDestroy will clear the host's search.
                if (arg.containsKey("searchtext")) {
                    searchMode = true;
                }

                // Copies the list tab from the fragment's arguments so the query sees it even when
                // a caller builds a fresh bundle.
                if (!arg.containsKey("extra_list_tab") && getArguments().containsKey("extra_list_tab")) {
                    arg.putSerializable("extra_list_tab", getArguments().getSerializable("extra_list_tab"));
                }

            }

            // restartLoader discards the old loader and queries again with the new bundle, while
            // initLoader reuses an existing loader and ignores the new arguments.
            if (restartLoader) {
                getLoaderManager().restartLoader(LOADER_ID, arg, this);
            } else {
                getLoaderManager().initLoader(LOADER_ID, arg, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (getActivity() != null && searchMode && getActivity() instanceof SpeakerActivity) {
                ((SpeakerActivity) getActivity()).clearSearch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateFragment() {

        try {
            // onContentChanged makes the existing loader load again; if no loader exists yet, the
            // resulting exception is caught and logged.
            getLoaderManager().getLoader(LOADER_ID).onContentChanged();

            if (getActivity() instanceof SpeakerActivity) {
                ((SpeakerActivity) getActivity()).refreshSpeakerFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every returning activity triggers a refresh, whatever the request or result code, including
     * a cancelled detail screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updateFragment();
    }
}
