/*
 * Shows an event's materials as a searchable, sortable list with sticky section headers, filled by
 * a cursor loader. Search and sort changes go through load(), which starts or restarts one loader
 * with the search text, sort position and feature id. onLoadFinished builds a fresh adapter and
 * records the column indexes that rows, headers and click handlers all read. A tap downloads the
 * material through DownloadFileTask. A long press shares the file when sharing is enabled for the
 * feature, downloading it first if it is missing. onDownload then shares if needed, logs the
 * download and makes the loader reload so the downloaded indicators refresh.
 */
package com.ralnevel.android.eventedge.materials;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomTextView;

import java.io.File;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The activity is its own download callback, loader callback and search listener, so every user
 * action ends in either load() or onDownload().
 */
public class MaterialListActivity extends BaseActivity implements DownloadFileTask.DownloadCallBack,
        LoaderManager.LoaderCallbacks<Cursor>,CustomSearchView.SearchViewListener{
    /**
     * Projection
     */
    private static final String ID = "_id";
    /**
     * Column names looked up in the loaded cursor to fill the COLUMN_ indexes below.
     */
    private static final String TITLE = "title";
    private static final String FILE = "file";
    private static final String DOWNLOAD_STATUS = "download_status";
    private static final String GROUP_BY = "group_by";
    /**
     * Projection position
     */
    public static int COLUMN_ID;
    /**
     * These indexes are static and stay at 0 until the first cursor with at least one row arrives.
     * The adapter and both click handlers read them, and an empty result keeps the indexes from
     * the previous load.
     */
    public static int COLUMN_TITLE;
    public static int COLUMN_FILE;
    public static int COLUMN_DOWNLOAD_STATUS;
    public static int COLUMN_GROUP_BY;

    /**
     * Keys of the bundle that load() hands to MaterialsDAO.getMaterialsList through
     * onCreateLoader.
     */
    public static final String KEY_SEARCH = "search";
    public static final String KEY_SORT_MODE = "sort_mode";

    public static String TAG = MaterialListActivity.class.getSimpleName();
    protected static LayoutInflater inflater;
    private MaterialListHeaderAdapter adapter;
    private StickyListHeadersListView listView;
    private LinearLayout errorView;
    private CustomSearchView searchView;
    private View view;

    public final static int BY_NAME = 0;
    public final static int BY_CATEGORY = 1;
    public final static int BY_DOWNLOADED = 2;

    /**
     * Only seeds the search view's sort position in setListenres; each later query and header
     * choice reads searchView.getSortingPosition() instead.
     */
    public static int SORT_MODE = BY_NAME;

    /**
     * Identifies the single loader, so load() can tell whether to init it or restart it.
     */
    private static final int LOADER_ID = 400;

    /**
     * materialId, isShare and materialsVO hold the selected row between starting a download and
     * the onDownload callback.
     */
    private long materialId;
    private boolean isShare = false;
    /**
     * Defaults to 11 unless the intent supplies extra_feature_id. It selects the module name, the
     * sharing permission, the empty text and the loader arguments.
     */
    private int featureId = 11;
    private MaterialsVO materialsVO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: init inflates the view that findAllViews searches, setListenres needs
        // searchView, and setValues calls load(), which reads the search view's sort position.
        super.onCreate(savedInstanceState);
        init();
        findAllViews();
        setListenres();
        setValues();
    }

    /**
     * Method to initialize the class variable
     */
    private void init() {
        // The stored sort order is kept per event, and the current static value is used when none
        // is stored.
        SORT_MODE = EventSettings.getInt("material_sort_order",
                EventEdgeApplication.EVENT_ID, SORT_MODE);
        setHomeButton();
        startFlipping();
        inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.materials_list, getMiddleContent());
        // The adapter starts without a cursor, so getCount() returns 0 and the empty view shows
        // until the first load finishes.
        adapter = new MaterialListHeaderAdapter(this, null);

        if (getIntent().getExtras() != null) {
            featureId = getIntent().getExtras().getInt("extra_feature_id",
                    11);
        }
        setModuleNameByFeature(featureId);

        // Flurry Performance Analytics
        HashMap<String, String> map = new HashMap<>();
        // The same map is sent to both Flurry and AnalyticsUtil under one event name.
        map.put("feature_id", String.valueOf(featureId));
        FlurryAgent.logEvent("MaterialNum", map);
        AnalyticsUtil.logEvent("MaterialNum", map);
    }

    /**
     * Method to set eventlisteners
     */
    private void setListenres() {
        searchView.setSortArray(AppStringsDAO.getAppStrings(this, 1044, 1010, 1045));
        searchView.setSearchListener(this);
        searchView.setSortingPosition(SORT_MODE);
    }

    private void findAllViews() {
        listView = (StickyListHeadersListView) view.findViewById(R.id.listview);
        listView.setDrawingListUnderStickyHeader(true);
        listView.setAreHeadersSticky(true);
        listView.setAdapter(adapter);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        searchView = (CustomSearchView) view.findViewById(R.id.CustomSearchView);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int selectedItem,
                                           long itemId) {
                // When sharing is not allowed the press is still consumed by returning true, so no
                // ordinary item click follows it.
                if (CommonsDAO.isHasSharing(featureId)) {
                    isShare = true;
                    Cursor cursor = adapter.getCursor();
                    if (cursor != null) {
                        // This moves the adapter's shared cursor to the pressed row and reads it
                        // through the static column indexes.
                        cursor.moveToPosition(selectedItem);
                        materialsVO = getVoFromCursor(cursor);
                        materialId = cursor.getLong(COLUMN_ID);
                        getAndShareFile(materialsVO.getFile(), materialsVO.getMaterial_id());
                        return true;
                    }
                    // With no cursor yet, returning false leaves the long press unhandled.
                    return false;
                }
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Cursor cursor = adapter.getCursor();
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    // Clearing the flag keeps onDownload from sharing after a plain tap.
                    isShare = false;
                    materialsVO = getVoFromCursor(cursor);
                    materialId = cursor.getLong(COLUMN_ID);
                    new DownloadFileTask(MaterialListActivity.this,
                            MaterialListActivity.this).exe(materialId);
                }
            }
        });
        errorView = (LinearLayout) view.findViewById(R.id.errorView);
        initEmptyView();
        registerForContextMenu(listView);
    }

    /**
     * Method to initialize materialsVO from cursor values
     * 
     * @param cursor
     * @return materialsVO
     */
    private MaterialsVO getVoFromCursor(Cursor cursor) {
        // Only id, title, file and download status are copied; the group-by column is not.
        MaterialsVO materialsVO = new MaterialsVO();
        materialsVO.setMaterial_id(cursor.getLong(COLUMN_ID));
        materialsVO.setTitle(cursor.getString(COLUMN_TITLE));
        materialsVO.setFile(cursor.getString(COLUMN_FILE));
        materialsVO.setDownloadStatus(cursor.getInt(COLUMN_DOWNLOAD_STATUS));
        return materialsVO;
    }

    /**
     * Method to set empty view.
     */
    private void initEmptyView() {
        ImageView imgBlank = (ImageView) errorView.findViewById(R.id.img_blank);
        imgBlank.setImageResource(R.drawable.blank_material_indicator);
        (((TextView) errorView.findViewById(R.id.txt_err))).setText(CommonsDAO.getModuleEmptyText(
                featureId, AppStringsDAO.getAppString(this, 1022)));
        listView.setEmptyView(errorView);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any loader start without arguments still gives the DAO a non-null bundle.
        if (args == null) {
            args = new Bundle();
        }
        return MaterialsDAO.getMaterialsList(this, args);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only drops the adapter's reference to the cursor and refreshes the list.
        adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A new adapter is built for each result rather than swapping the cursor on the old one.
        adapter = new MaterialListHeaderAdapter(this, cursor);
        // moveToFirst() fails on an empty cursor, so the indexes are updated only when there is at
        // least one row.
        if (cursor != null && cursor.moveToFirst()) {
            COLUMN_GROUP_BY = cursor.getColumnIndex(GROUP_BY);
            COLUMN_TITLE = cursor.getColumnIndex(TITLE);
            COLUMN_FILE = cursor.getColumnIndex(FILE);
            COLUMN_DOWNLOAD_STATUS = cursor.getColumnIndex(DOWNLOAD_STATUS);
            COLUMN_ID = cursor.getColumnIndex(ID);
        }
        // The sort mode and group column are set before the adapter is attached, so the headers
        // follow the same mode the query was sorted by.
        adapter.setSortMode(searchView.getSortingPosition());
        adapter.setGroupBy(COLUMN_GROUP_BY);
        listView.setAdapter(adapter);
    }

    /**
     * Method to load data based on search condition and sort position
     * 
     * @param search
     */
    private void load(String search) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SEARCH, search);
        bundle.putInt(KEY_SORT_MODE, searchView.getSortingPosition());
        // The feature id is passed as a String even though the intent holds it as an int.
        bundle.putString("extra_feature_id", String.valueOf(featureId));
        // Restart the loader if it already exists, otherwise initialize it
        if (getSupportLoaderManager().getLoader(LOADER_ID) != null) {
            getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
        } else {
            getSupportLoaderManager().initLoader(LOADER_ID, bundle, this);
        }
    }

    private void getAndShareFile(String materialFile, long materialId) {
        int languageId = LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID);
        // The path depends on the currently selected language, so a file downloaded for one
        // language does not count as present for another.
        String fullPath = MaterialsDAO.getMaterialFullPathLanguageWise(String.valueOf(materialId),
                languageId, materialFile);

        File file = new File(fullPath);
        // An existing file is shared at once. Otherwise a download starts with the share flag set,
        // so onDownload shares the file once it arrives.
        if (file.exists()) {
            if (materialsVO != null) {
                ModuleUtil.shareViaIntent(MaterialListActivity.this, fullPath);
            }
            isShare = false;
        } else {
            isShare = true;
            new DownloadFileTask(MaterialListActivity.this, MaterialListActivity.this).exe(
                    materialId, isShare);
        }
    }

    private void setValues() {
        listView.setEmptyView(errorView);

        if (getIntent().getExtras() == null) {
            load("");
        } else {
            if (getIntent().getExtras().containsKey("materialid")) {
                load("");
            } else {
                load("");
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onDownload(boolean isDownloaded, File file) {
        if (isDownloaded) {
            // Only the long-press path sets isShare, so a tap only downloads and never shares.
            if (isShare && file != null && file.exists()) {
                ModuleUtil.shareViaIntent(MaterialListActivity.this, file.getAbsolutePath());
            }

            // Flurry Performance Analytics
            HashMap<String, String> map = new HashMap<>();
            map.put("material_id", String.valueOf(materialId));
            FlurryAgent.logEvent("MaterialDownload", map);
            AnalyticsUtil.logEvent("MaterialDownload", map);

            Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID);
            if (loader != null) {
                // Marking the content as changed makes the loader query again, so the row's
                // downloaded indicator appears.
                loader.onContentChanged();
            }
        }
        // The flag is cleared on both success and failure, so a later plain download never shares.
        isShare = false;
    }

    @Override
    public void onSearch(CharSequence search, int filterPosition) {
        // filterPosition is ignored because load() reads the sort position from the search view
        // itself.
        load(search.toString());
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

    @Override
    public void onSort(AdapterView<?> parent, View itemView, int position, long id) {
        // Scroll the list to the top
        listView.setSelection(0);
        // The list scrolls to the top first, then the current search text is reloaded under the
        // newly chosen sort.
        load(searchView.getText());
    }

    @Override
    public void onSearchClear() {
    }

    /**
     * A cursor-backed adapter for the sticky list. Item ids and items are simply row positions,
     * and the click handlers read the same cursor.
     */
    private class MaterialListHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private LayoutInflater inflater;
        private Cursor cursor;
        private int sortMode;
        private int groupBy;
        private Context context;

        MaterialListHeaderAdapter(Context context, Cursor cursor) {
            this.context = context;
            this.cursor = cursor;
            inflater = LayoutInflater.from(context);
        }

        public Cursor getCursor() {
            return cursor;
        }

        public void setSortMode(int sortMode) {
            this.sortMode = sortMode;
        }

        public void setGroupBy(int groupBy) {
            this.groupBy = groupBy;
        }

        @Override
        public int getCount() {
            // A null cursor and an empty cursor both count as zero rows, which lets the empty view
            // appear.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getCount();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void changeCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row, header and header id moves this one shared cursor to its position before
            // reading it.
            cursor.moveToPosition(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // New rows are inflated once and their views cached in a ViewHolder tag; recycled
                // rows reuse the holder.
                convertView = inflater.inflate(R.layout.materials_list_item, null);
                holder.indicator_downloaded = (ImageView) convertView
                        .findViewById(R.id.indicator_downloaded);
                holder.txtTitle = (CustomTextView) convertView.findViewById(R.id.txtTitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtTitle.setText(cursor.getString(COLUMN_TITLE));

            try {
                boolean isDownloaded = false;
                // A status of exactly 1 shows the downloaded indicator and any other value hides
                // it. If reading the status throws, the trace is printed and the indicator keeps
                // its previous visibility.
                if (cursor.getInt(COLUMN_DOWNLOAD_STATUS) == 1) {
                    isDownloaded = true;
                }
                if (isDownloaded) {
                    holder.indicator_downloaded.setVisibility(View.VISIBLE);
                } else {
                    holder.indicator_downloaded.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            ImageView indicator_downloaded;
            CustomTextView txtTitle;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            cursor.moveToPosition(position);
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.header_speaker, null);
                holder.textHeader = (TextView) convertView.findViewById(R.id.txtLabel);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // In category mode a null or empty group value gives a blank header, and the literal
            // label "~~~~~~~~~" is shown as "Uncategorized".
            if (sortMode == BY_CATEGORY) {
                view.setVisibility(View.VISIBLE);
                String label = "";
                label = cursor.getString(groupBy);
                if (label != null && label.length() > 0) {
                    if (sortMode == BY_CATEGORY && label.equals("~~~~~~~~~")) {
                        holder.textHeader.setText("Uncategorized");
                    } else {
                        holder.textHeader.setText(cursor.getString(groupBy));
                    }
                } else {
                    holder.textHeader.setText("");
                }
            } else if (sortMode == BY_NAME) {
                view.setVisibility(View.VISIBLE);
                // In name mode the header text is the group value itself, while getHeaderId groups
                // by its first character.
                holder.textHeader.setText(cursor.getString(groupBy));
            } else if (sortMode == BY_DOWNLOADED) {
                // In downloaded mode a fresh hidden view is returned for every header, so no
                // section headers appear.
                View emptyView = new View(context);
                emptyView.setVisibility(View.GONE);
                return emptyView;
            } else {
                view.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // The sticky list gives consecutive rows with equal ids one header. In category mode
            // the id is the hash of the whole group string. Otherwise it is the code of its first
            // character: "Agenda" and "Abstract" both give 65 and share a header. A null or empty
            // group value gives 0.
            cursor.moveToPosition(position);
            if (!TextUtils.isEmpty(cursor.getString(groupBy))) {
                if (sortMode == BY_CATEGORY) {
                    return cursor.getString(groupBy).hashCode();
                } else {
                    return (int) cursor.getString(groupBy).charAt(0);
                }
            } else {
                return 0;
            }
        }

        class HeaderViewHolder {
            TextView textHeader;
        }
    }
}
