/*
 * Shows a scrolling list of profiles with sticky section headers. Pages of records are loaded in
 * the background with ProfileListsDAO and appended to the adapter. The first page loads once the
 * activity is created, and scrolling to the bottom asks for the next page. reload clears the list
 * and merges new filter arguments. recordCount, isAllRecordFetched and isLoading are the paging
 * state shared by the scroll listener, load and the task. Tapping a row opens the profile detail
 * screen, and a result of 2 from it closes the host activity with that same result.
 */
package com.ralnevel.android.eventedge.profiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProfileListFragment extends BaseFragment {

    public static String TAG = ProfileListFragment.class.getSimpleName();

    private View progressBar;

    /**
     * load replaces this when the arguments carry "sortFlag"; the adapter receives whatever value
     * it holds when initAdapter runs.
     */
    public int sortBy = ProfileListActivity.SORT_MODE;
    /**
     * When non-empty, the task resets the adapter's list both before and after fetching.
     */
    public String searchtext = "";


    private TextView mDialogText;
    private boolean mShowing;
    private boolean mReady;

    private StickyListHeadersListView stickyList;
    private WindowManager mWindowManager;

    /**
     * Only one load runs at a time, because load cancels the previous task before starting a new
     * one.
     */
    private LoadAttendeeTask attendeeTask;

    /**
     * Set once a page comes back with fewer than 400 rows; it stops scroll paging until reload
     * clears it.
     */
    private boolean isAllRecordFetched;

    private View loadingFooter;

    /**
     * Keeps the scroll listener from starting another page while one is already in flight.
     */
    private boolean isLoading;

    private LinearLayout emptyView;

    private ImageView e_imageView;
    private TextView e_textView;

    /**
     * The cast in onAttach means this fragment can only be hosted by ProfileListActivity.
     */
    private ProfileListActivity attendeeListActivity;

    private ProfileStickyHeaderAdpter adapter;

    private String imageUrl = "";

    /**
     * Replaced by the "extra_feature_id" argument; it picks the empty-list text and the module
     * title.
     */
    private int featureId = 26;

    /**
     * Offset sent to the DAO as "count"; for example, after one full page of 400 and one of 250 it
     * is 650.
     */
    private int recordCount = 0;

    public static ProfileListFragment newInstance() {
        ProfileListFragment fragment = new ProfileListFragment();
        // An empty Bundle keeps getArguments non-null, which reload's putAll and scroll paging
        // both depend on.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.fragment_bottom_pagination_list, null);

        // Footer shown while the next page is loading
        loadingFooter = inflater.inflate(R.layout.footer, null);

        progressBar = view.findViewById(R.id.progress);

        emptyView = (LinearLayout) view.findViewById(R.id.empty);

        e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);

        e_textView = (TextView) emptyView.findViewById(R.id.txt_err);

        stickyList = (StickyListHeadersListView) view.findViewById(R.id.listView);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setDivider(ContextCompat.getDrawable(getContext(), R.drawable.shape_listview_divider));
        // The list shows emptyView on its own whenever the adapter has no rows.
        stickyList.setEmptyView(emptyView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // handleExtras must run first because init reads featureId, and init must precede
        // setAllViews because the adapter needs imageUrl.
        handleExtras();
        init();
        setAllViews();
        setListeners();
    }

    private void handleExtras() {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("extra_feature_id")) {
            featureId = bundle.getInt("extra_feature_id");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attendeeListActivity = (ProfileListActivity) activity;
    }

    private void init() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        // This prefix is passed to the adapter and used to build profile image addresses.
        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);

        mDialogText = (TextView) layoutInflater.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);

        // getView is non-null here because onCreateView has already returned the layout.
        hideKeyBoard(getView().getWindowToken());

        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId, AppStringsDAO.getAppString(getActivity(), 1022)), R.drawable.blank_attendees_indicator);
    }


    private void setAllViews() {
        initAdapter();
        load(getArguments());
    }

    private void initAdapter() {
        adapter = new ProfileStickyHeaderAdpter(getActivity(), sortBy, imageUrl);
        stickyList.setAdapter(adapter);
    }


    private void setEmptyViewToListFragment(String emptyText, int imgID) {
        e_imageView.setImageResource(imgID);
        e_textView.setText(emptyText);
    }

    private void setListeners() {
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows reporting id -1 are ignored; otherwise the adapter's id for the row becomes
                // the detail screen's profile id.
                if (id != -1) {

                    // Request code 10 is the one onActivityResult checks for.
                    startActivityForResult(ProfileDetailActivity.getIntent(getActivity(), String.valueOf(adapter.getItemId(position))), 10);

                }
            }
        };

        stickyList.setOnItemClickListener(onItemClickListener);
        stickyList.setOnScrollListener(scrollListener);
    }

    @Override
    public void hideKeyBoard(IBinder binder) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(binder, 0);
    }


    @Override
    public void onResume() {
        super.onResume();
        mReady = true;
        // The host's action bar is set up again on every resume so it matches this feature.
        attendeeListActivity.setRightActionBtn1Visibility(false);
        attendeeListActivity.setHomeButton();
        attendeeListActivity.setModuleNameByFeature(featureId);
    }


    @Override
    public void onPause() {
        super.onPause();
        removeWindow();
        mReady = false;

    }


    private void removeWindow() {
        // mShowing makes repeated calls harmless; only the first call hides the text.
        if (mShowing) {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

    private final class RemoveWindow implements Runnable {

        @Override
        public void run() {
            removeWindow();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The getActivity check skips the result once the fragment is detached.
        if (requestCode == 10 && resultCode == 2 && getActivity() != null) {
            getActivity().setResult(2);
            getActivity().finish();
        }
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {


        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // An empty list never triggers paging, so the empty state does not start a load loop.
            if (totalItemCount > 0) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // For example, with firstVisibleItem 392, visibleItemCount 8 and totalItemCount
                // 400, lastInScreen is 400 and the next page is requested.
                if ((lastInScreen >= totalItemCount) && !isAllRecordFetched && !isLoading) {
                    // The footer stays until onPostExecute removes it.
                    stickyList.addFooterView(loadingFooter);
                    // Paging reuses the fragment arguments, which reload updates, so the current
                    // filters carry over to later pages. Only the offset changes.
                    load(getArguments());
                    // Both this line and onPostExecute run on the UI thread, so the task cannot
                    // finish before the flag is set.
                    isLoading = true;
                }
            }

        }
    };

    /**
     * Cancel the loading of Attendees on background.
     */
    private void cancelAttendeeLoadingTask() {
        if (attendeeTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so its rows are never added.
            attendeeTask.cancel(true);
            attendeeTask = null;
        }
    }

    @Override
    public void onDestroy() {

        if (getView() != null) {
            // Any exception while tearing down is printed so that super.onDestroy still runs.
            try {
                cancelAttendeeLoadingTask();
                mWindowManager.removeView(mDialogText);
                mReady = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Called to reload the Attendees List
     *
     * @param bundle The arguments
     */
    public void reload(Bundle bundle) {

        // Resetting the offset and end flag first makes the next request start again at record 0.
        recordCount = 0;
        isAllRecordFetched = false;
        adapter.setAttendeeList(new ArrayList<ProfileListVO>());
        // Merging the new values into the arguments lets later scroll pages reuse the same
        // filters. The first page itself uses only the bundle passed in.
        if (bundle != null) getArguments().putAll(bundle);

        load(bundle);
    }

    /**
     * Called to load the Attendees List
     *
     * @param bundle The arguments
     */
    private void load(Bundle bundle) {

        try {
            cancelAttendeeLoadingTask();
            if (bundle == null) {
                // With no bundle, the request carries only the "count" offset.
                bundle = new Bundle();
            }
            if (bundle.containsKey("sortFlag")) {
                sortBy = bundle.getInt("sortFlag");
            }
            // When bundle is the fragment's arguments, this also writes the offset into them.
            bundle.putInt("count", recordCount);

            attendeeTask = new LoadAttendeeTask();
            attendeeTask.execute(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class LoadAttendeeTask extends AsyncTask<Bundle, Void, ArrayList<ProfileListVO>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The full-screen progress bar appears only when nothing is listed yet; otherwise the
            // rows stay visible while the footer shows.
            if (adapter.getAttendeeList() == null || adapter.getAttendeeList().size() == 0) {
                stickyList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                stickyList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(searchtext)) {
                adapter.setAttendeeList(new ArrayList<ProfileListVO>());
            }
        }

        @Override
        protected ArrayList<ProfileListVO> doInBackground(Bundle... bundle) {

            // Runs off the UI thread and receives the bundle given to execute, including "count".
            ArrayList<ProfileListVO> tempList = ProfileListsDAO.getAttendeesListCursor1(bundle[0]);

            return tempList;
        }

        @Override
        protected void onPostExecute(ArrayList<ProfileListVO> tempList) {
            super.onPostExecute(tempList);

            ArrayList<ProfileListVO> list = adapter.getAttendeeList();

            if (!TextUtils.isEmpty(searchtext)) {
                adapter.setAttendeeList(new ArrayList<ProfileListVO>());
            }

            if (tempList != null) {
                // A full page of 400 keeps paging enabled, while 250 marks the end. A null result
                // leaves the count and flags unchanged.
                isAllRecordFetched = tempList.size() < 400;
                list.addAll(tempList);
                recordCount += tempList.size();
            }


                adapter.setAttendeeList(list);
                stickyList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            // The first load never adds a footer, so removal happens only when one is present.
            if (stickyList.getFooterViewsCount() > 0) {
                stickyList.removeFooterView(loadingFooter);
            }

            // Clearing the flag lets the next scroll to the bottom request another page.
            isLoading = false;
        }
    }
}
