/*
 * Shows attendee profiles from a cursor in a sticky-header list and lets the user toggle which IDs
 * are selected. The lists come from the fragment arguments, and later load bundles can replace
 * them. load starts or restarts loader LOADER_ID, and onCreateLoader queries ProfileListsDAO with
 * that bundle. onLoadFinished stores the column indexes in static fields and passes the cursor to
 * an adapter that is created on the first result. A click toggles an ID in selectedMembers, but
 * IDs in addedMembers are locked and the user's own profile is never removed. getSelectedList
 * hands the live list to the host as its result.
 */
package com.ralnevel.android.eventedge.groupchat;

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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MemberListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Cursor column names; onLoadFinished looks each one up, and a missing column gives index -1.
     */
    public static final String ID = "_id";
    public static final String FNAME = "first_name";
    public static final String LNAME = "last_name";
    public static final String TYPE_NAME = "designation";
    public static final String COMPANY = "company";
    public static final String IMAGE = "picture";
    public static final String GROUP_BY = "group_by";
    public static final String NICK_NAME = "nick_name";
    public static final String IS_CONNECTED = "mstatus";
    public static final String RESPONCE_NEEDED = "response_needed";
    public static final String SALUTATION = "salutation";

    public static String TAG = MemberListFragment.class.getSimpleName();
    /**
     * Static, so every instance shares these indexes, and each finished load overwrites them.
     */
    public static int INDEX_ID, INDEX_FNAME, INDEX_LNAME, INDEX_TYPE,
            INDEX_COMPANY, INDEX_IAMGE, INDEX_GROUP, INDEX_NICK_NAME,
            INDEX_STATUS, INDEX_RESPONCE_NEEDED, INDEX_FAVORITED,
            INDEX_SALUTATION;

    public int sortBy = MemberListActivity.SORT_MODE;
    public String searchtext = "";
    static final int LOADER_ID = 1;

    private StickyListHeadersListView stickyList;
    private MemberListActivity memberListActivity;
    private MemberStickyHeaderAdpter adapter;
    private TextView mDialogText;
    private String imageUrl = "";

    private ArrayList<Integer> selectedMembers;
    private ArrayList<Integer> addedMembers;
    protected Bitmap defaultBitmap;
    ImageView emptyImageView;
    TextView emptyTextView;

    /**
     * New Instance of MemberListFragment
     *
     * @return
     */
    public static MemberListFragment newInstance(
            ArrayList<Integer> selectedMembers, ArrayList<Integer> addedMembers) {
        // Null lists are stored as null; onActivityCreated turns a null or empty list into a new
        // empty one.
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS,
                selectedMembers);
        bundle.putIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS,
                addedMembers);

        MemberListFragment frag = new MemberListFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_listfragment_layout, null);

        LinearLayout linEmpty = (LinearLayout) v.findViewById(R.id.empty);
        emptyImageView = (ImageView) linEmpty.findViewById(R.id.img_blank);
        emptyTextView = (TextView) linEmpty.findViewById(R.id.txt_err);

        stickyList = (StickyListHeadersListView) v
                .findViewById(R.id.listView);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);

        stickyList.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.shape_listview_divider));
        // The text and image set here are replaced by init, which runs later from
        // onActivityCreated with the attendees indicator.
        setEmptyViewToListFragment(
                CommonsDAO
                        .getModuleEmptyText(26,
                                AppStringsDAO.getAppString(getActivity(), 1022)),
                R.drawable.blank_speaker_indicator);
        stickyList.setEmptyView(linEmpty);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        init();

        if (getArguments() != null
                && getArguments().containsKey(
                AddUserGroupActivity.SELECTED_MEMBERS)) {
            selectedMembers = getArguments().getIntegerArrayList(
                    AddUserGroupActivity.SELECTED_MEMBERS);
        }

        if (getArguments() != null
                && getArguments().containsKey(AddUserGroupActivity.ADDED_MEMBERS)) {
            addedMembers = getArguments().getIntegerArrayList(
                    AddUserGroupActivity.ADDED_MEMBERS);
        }

        // After these checks both lists are non-null, which the click listener relies on. load may
        // still set them back to the lists in the arguments.
        if (selectedMembers == null || selectedMembers.size() == 0) {
            selectedMembers = new ArrayList<Integer>();
        }

        if (addedMembers == null || addedMembers.size() == 0) {
            addedMembers = new ArrayList<Integer>();
        }
        // load reads the same arguments, which have no sortFlag or searchtext. Because the bundle
        // is non-null, the defaults in onCreateLoader do not apply.
        setAllViews();
        setListeners();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host is kept only when it is a MemberListActivity; otherwise onResume skips the
        // action bar reset.
        if (getActivity() instanceof MemberListActivity) {
            memberListActivity = (MemberListActivity) getActivity();
        }
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        defaultBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.speakerstandard);
        // The base URL and profile image path are joined once, then passed to the adapter when it
        // is created.
        imageUrl = UrlUtil.EE_BASE_URL
                + getString(R.string.profile_image_path);
        mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        setEmptyViewToListFragment(
                CommonsDAO
                        .getModuleEmptyText(26,
                                AppStringsDAO.getAppString(getActivity(), 1022)),
                R.drawable.blank_attendees_indicator);
    }

    // set all Views
    private void setAllViews() {
        load(false, getArguments());
    }

    private void initAdapter() {
        // The adapter starts with no cursor; data arrives through changeCursor in onLoadFinished.
        // It shares the fragment's list objects rather than holding copies.
        adapter = new MemberStickyHeaderAdpter(getActivity(), null, sortBy, imageUrl);
        adapter.setSelectedMembers(selectedMembers);
        adapter.setAddedMembers(addedMembers);
        stickyList.setAdapter(adapter);
    }

    private void setEmptyViewToListFragment(String text, int resId) {
        emptyImageView.setImageResource(resId);
        emptyTextView.setText(text);
    }

    private void setListeners() {

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {


                // The row id is used as the attendee ID.
                int attendeeId = (int) id;
                if (addedMembers.contains(attendeeId)) {
                    return;
                }
                // Parsed on every click; a value that is not a number throws
                // NumberFormatException.
                final int profileId = (Integer.parseInt(EventEdgeApplication.PROFILE_ID));

                // the user's own profile stays selected
                if (selectedMembers.contains(attendeeId)) {
                    if (attendeeId != profileId) {
                        // Integer.valueOf makes this remove by value; remove(int) would remove by
                        // index instead.
                        selectedMembers.remove(Integer.valueOf(attendeeId));
                    }
                } else {
                    selectedMembers.add(attendeeId);
                }

                // The list is passed in again because load may have replaced selectedMembers with
                // another object since the adapter was built.
                adapter.setSelectedMembers(selectedMembers);
                adapter.notifyDataSetChanged();
            }
        };

        stickyList.setOnItemClickListener(listener);
    }

    @Override
    public void hideKeyBoard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    // reset the actionbar
    @Override
    public void onResume() {
        super.onResume();
        if (memberListActivity != null) {
            memberListActivity.setModuleName(AppStringsDAO.getAppString(
                    memberListActivity, 1246));
            try {
                // The activity's pager has one page, so the search view is shown; a failure such
                // as a null pager is only printed.
                if (memberListActivity.viewPager.getCurrentItem() == 0) {
                    memberListActivity.searchView.setVisibility(View.VISIBLE);
                } else {
                    memberListActivity.searchView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // //////////////////////////// Loader
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null bundle falls back to the current sortBy and an empty search text.
        if (args == null) {
            args = new Bundle();
            args.putInt("sortFlag", sortBy);
            args.putString("searchtext", "");
        }

        return ProfileListsDAO.getAttendeesListCursor(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (adapter == null) {
            initAdapter();
        }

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

        // The group index and sort mode are set before changeCursor so that the redraw the new
        // cursor triggers uses them.
        adapter.setGroupBy(INDEX_GROUP);
        adapter.setSortBy(sortBy);
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {
        adapter.changeCursor(null);
    }

    /**
     * Method to Load Data in Loader
     *
     * @param restart true to restart the loader, false to init it
     * @param bundle
     */
    public void load(boolean restart, Bundle bundle) {
        try {


            // Example: a search bundle with sortFlag 1, both lists and a searchtext updates sortBy
            // and both lists, then restarts the loader with that same bundle.
            if (bundle != null && bundle.containsKey("sortFlag"))
                sortBy = bundle.getInt("sortFlag");

            // Keys missing from the bundle leave the current lists and sort mode as they are. A
            // key present with a null value also leaves the list as it is.
            if (bundle != null && bundle.containsKey(AddUserGroupActivity.ADDED_MEMBERS)
                    && bundle.getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS) != null) {
                addedMembers = bundle
                        .getIntegerArrayList(AddUserGroupActivity.ADDED_MEMBERS);
            }
            if (bundle != null
                    && bundle.containsKey(AddUserGroupActivity.SELECTED_MEMBERS)
                    && bundle.getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS) != null) {
                selectedMembers = bundle
                        .getIntegerArrayList(AddUserGroupActivity.SELECTED_MEMBERS);
            }

            // restartLoader discards any loader with this ID and builds a new one from this
            // bundle. initLoader reuses an existing loader along with its old arguments. forceLoad
            // starts the query at once, and any failure is printed.
            if (restart) {
                getLoaderManager().restartLoader(LOADER_ID, bundle, this)
                        .forceLoad();
            } else {
                getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, not a copy, so later clicks change a list the host may already hold.
     */
    public ArrayList<Integer> getSelectedList() {
        return selectedMembers;
    }
}
