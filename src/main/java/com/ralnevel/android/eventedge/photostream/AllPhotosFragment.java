/*
 * Shows a paged grid of photos fetched by PhotoStreamAPI.getAllPhotos, where each page is
 * requested with the "modified" value of the last loaded photo. onActivityCreated reads the type
 * argument, builds the GridAdapters, wires the listeners and then starts the first load. Scrolling
 * to the end, pull-to-refresh and retry all call loadImages, which runs a GetAllPhotoTask whose
 * reply parseResponse merges into the shared array before it is handed to the adapter. The
 * isLoading and isLastImageFetched flags decide whether scrolling may request another page.
 * Tapping a cell opens PhotoStreamDetailActivity with the whole array, and for type 1 the
 * adapter's remove icon leads to removePhoto and RemovePhotoTask.
 */
package com.ralnevel.android.eventedge.photostream;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RetryErrorView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllPhotosFragment extends BaseFragment {

    private static final int REQ_UPDATE = 100;

    private TextView headerStatus;
    private LinearLayout loadinglayout;
    private GridView gridView;
    private GridAdapters adapters;
    private View loading;
    private ProgressBar progressBar;
    private Button mButtonTryagain;
    /**
     * Photos loaded so far, in page order; null or empty means nothing is loaded and the next
     * request uses the fixed start value.
     */
    private JSONArray array;

    /**
     * Read from the "phototype" argument (0 when absent), sent with every request and given to the
     * adapter; 1 shows remove icons and uses a different empty text.
     */
    private int type;
    /**
     * Holds the id from removePhoto until the dialog's positive button passes it to
     * RemovePhotoTask.
     */
    private String removePhotoId;

    /**
     * isLoading is set by the scroll listener before a page load and cleared when a reply arrives;
     * isLastImageFetched is set by an empty page and cleared only by pull-to-refresh.
     */
    private boolean isLoading, isLastImageFetched;

    private SwipeRefreshLayout refreshLayout;
    private ErrorView errorView;
    private RetryErrorView retryErrorView;

    public static AllPhotosFragment newInstance(int type) {
        AllPhotosFragment fragment = new AllPhotosFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read in handleArguments.
        bundle.putInt("phototype", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photostream_grid, null);

        final RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
        // The view was inflated with no parent, so the root is given match_parent sizes in code.
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadinglayout = (LinearLayout) view.findViewById(R.id.headerlayout);
        headerStatus = (TextView) view.findViewById(R.id.txt_headerstatus);
        headerStatus.setText(AppStringsDAO.getAppString(getActivity(), 1031));

        loading = view.findViewById(R.id.loading);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        mButtonTryagain = (Button) view.findViewById(R.id.btn_tryagain);
        mButtonTryagain.setText(AppStringsDAO.getAppString(getActivity(), 1082));

        gridView = (GridView) view.findViewById(R.id.gridView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        errorView = (ErrorView) view.findViewById(R.id.errorView);
        retryErrorView = view.findViewById(R.id.offlineView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: type must be read before init builds the adapter with it, and the
        // adapter and listeners must exist before setValues starts the first load.
        handleArguments();
        init();
        setListners();
        setValues();
    }

    private void handleArguments() {
        if (getArguments() != null) {
            type = getArguments().getInt("phototype", 0);
        }
    }

    private void init() {
        adapters = new GridAdapters(getActivity(), new JSONArray(), type, this);
    }

    private void setListners() {

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While the full-screen progress bar is shown, a load is already running, so a
                // swipe starts no second one.
                if (progressBar.getVisibility() == View.VISIBLE) return;

                // Clearing the end flag lets scrolling page again; loadImages sees the refresh
                // state and restarts from the fixed start value.
                isLastImageFetched = false;
                loadImages();
            }
        });

        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryErrorView.hideError();
                // showProgress hides the grid container until onPostExecute calls hideProgress.
                showProgress();
                loadImages();
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(array != null && array.length() > 0) {
                    Intent intent = new Intent(getActivity(), PhotoStreamDetailActivity.class);
                    // The whole list goes to the detail screen as a string, with the tapped
                    // position as the starting index.
                    intent.putExtra("photoArray", array.toString());
                    intent.putExtra("currentIndex", position);
                    intent.putExtra("extra_feature_id", 32);
                    startActivityForResult(intent, REQ_UPDATE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any OK result carrying "likedJsonMap" is applied. Each
        // entry maps a list index to the JSON text of an updated photo, and put(index, …)
        // overwrites that slot in the adapter's list, which after a load is the same object as
        // array. If one entry fails to parse, the loop stops there and entries already written
        // stay.
        if(Activity.RESULT_OK == resultCode){
            if(data != null && data.getSerializableExtra("likedJsonMap") != null){
                HashMap<Integer,String> map = (HashMap<Integer, String>) data.getSerializableExtra("likedJsonMap");
                if(map != null){
                    JSONArray arrayTemp =  adapters.getList();
                    try {
                        for (Map.Entry<Integer, String> entry : map.entrySet()) {
                            arrayTemp.put(entry.getKey(), new JSONObject(entry.getValue()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (adapters != null) {
                        adapters.setList(arrayTemp);
                        adapters.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void setValues() {
        // Type 1 uses a fixed app string for the empty view; other types take the module's empty
        // text, given that same string as its second argument.
        if (type == 1) {
            setErrorView(AppStringsDAO.getAppString(getActivity(), 1022));
        } else {
            setErrorView(CommonsDAO.getModuleEmptyText(32, AppStringsDAO.getAppString(getActivity(), 1022)));
        }

        GraphicsUtil.setDefaultSelector(mButtonTryagain);
        mButtonTryagain.setTextColor(ThemeUtil.getInstance().getControllerTextColor());

        // The adapter is attached before the first load, and the scroll listener only after that
        // load has started.
        gridView.setAdapter(adapters);

        showProgress();
        loadImages();
        gridView.setOnScrollListener(scrollListener);
    }

    /**
     * Returns true only for code 200. An empty or missing "photos" page marks the end of the list.
     * During a refresh the page replaces the list; otherwise it is appended.
     */
    private boolean parseResponse(JSONObject response) {
        try {
            if (response != null && response.optInt("code") == 200) {
                JSONArray temp = response.optJSONArray("photos");


                if (temp == null || temp.length() == 0) {
                    isLastImageFetched = true;
                }

                // With nothing loaded the page becomes the list as is; temp may be null here,
                // which onPostExecute replaces with an empty array.
                if (array == null || array.length() == 0) {
                    array = temp;
                } else {
                    if (refreshLayout.isRefreshing()) {
                        array = null;
                        array = temp;
                    } else if (temp != null && temp.length() > 0) {
                        // Example: with 12 photos loaded and a page of 12 arriving, the list grows
                        // to 24 and the next request uses the 24th photo's "modified" value.
                        for (int i = 0; i < temp.length(); i++) {
                            array.put(temp.opt(i));
                        }
                    }
                }

                isLoading = false;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void reloadImages() {
        // Emptying the list makes loadImages request from the fixed start value instead of
        // continuing after the last photo.
        array = new JSONArray();
        loadImages();
    }

    private GetAllPhotoTask allPhotosTask;

    private void loadImages() {

        // Only one page request runs at a time; starting a new one cancels the previous task.
        if (allPhotosTask != null)
            allPhotosTask.cancel(true);

        allPhotosTask = new GetAllPhotoTask();

        // Next page starts after the "modified" time of the last loaded photo
        if (refreshLayout.isRefreshing()) {
            // A refresh discards the loaded photos before requesting, so parseResponse takes the
            // reply as the first page.
            array = null;
            array = new JSONArray();
            allPhotosTask.execute(new String[]{"0000-00-00 00:00:00", String.valueOf(type)});
        } else if (array != null && array.length() > 0) {
            // Example: if the last loaded photo has "modified" equal to some time T, the request
            // passes T with the type.
            allPhotosTask.execute(new String[]{array.optJSONObject(array.length() - 1).optString("modified"), String.valueOf(type)});
        } else
            allPhotosTask.execute(new String[]{"0000-00-00 00:00:00", String.valueOf(type)});

    }

    /**
     * params[0] is the start value and params[1] the type as text, parsed back to an int; the full
     * reply is kept in resultJSON for onPostExecute, and only its code is returned.
     */
    class GetAllPhotoTask extends AsyncTask<String, Void, Integer> {
        private JSONObject resultJSON;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            resultJSON = PhotoStreamAPI.getAllPhotos(params[0], Integer.parseInt(params[1]));
            return resultJSON.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            super.onPostExecute(resultCode);
            // Spinners and the footer are reset before the activity and cancel check, so they stop
            // even when the result is then ignored.
            hideProgress();
            refreshLayout.setRefreshing(false);
            loadinglayout.setVisibility(View.GONE);
            if (getActivity() == null || isCancelled()) return;
            isLoading = false;

            // Code -1: with nothing loaded the retry view replaces the grid; with photos already
            // shown the grid stays and only a snackbar appears.
            if (resultCode == -1) {
                errorView.setVisibility(View.GONE);
                if (array == null || array.length() == 0) {
                    gridView.setVisibility(View.GONE);
                    retryErrorView.setVisibility(View.VISIBLE);
                    loadinglayout.setVisibility(View.GONE);
                } else {
                    CommonUtil.showSnackbar(getActivity(), gridView, AppStringsDAO.getAppString(getActivity(), 1021));
                }
                return;
            } else if (resultCode == 200) {
                gridView.setVisibility(View.VISIBLE);

                // setList already notifies the grid; a second notify is posted 200 ms later.
                if (parseResponse(resultJSON)) {
                    if (array == null) {
                        array = new JSONArray();
                    }
                    adapters.setList(array);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapters.notifyDataSetChanged();
                        }
                    }, 200);
                } else {
                    gridView.setVisibility(View.GONE);
                    retryErrorView.setVisibility(View.VISIBLE);
                    retryErrorView.showError(R.drawable.blank_photo_indicator, ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
                    loadinglayout.setVisibility(View.GONE);
                }
                // The task reference is cleared only on this path; other codes leave it set until
                // the next loadImages cancels it.
                allPhotosTask = null;
                // After a 200 reply, an empty list shows the blank view and a non-empty one hides
                // it.
                if (array == null || array.length() == 0) {
                    showBlankView(true);
                } else {
                    showBlankView(false);
                }
            } else {
                // Any other code shows the response's error in the retry view and leaves the grid
                // as it was.
                errorView.setVisibility(View.GONE);
                retryErrorView.showError(R.drawable.blank_photo_indicator, ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
            }
        }
    }

    private void showBlankView(boolean show) {
        if (show)
            errorView.setVisibility(View.VISIBLE);
        else
            errorView.setVisibility(View.GONE);
    }

    /**
     * Called from the adapter's remove icon with the photo's "photo_id". When offline, a message
     * is shown instead of the confirmation dialog; the negative button does nothing.
     */
    public void removePhoto(String photoId) {
        removePhotoId = photoId;
        if (NetworkUtil.isOnline(getActivity()))
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.application_name)
                    .setMessage(AppStringsDAO.getAppString(getActivity(), 1332))
                    .setCancelable(true)
                    .setPositiveButton(AppStringsDAO.getAppString(getActivity(), 1008), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new RemovePhotoTask().execute(removePhotoId);
                        }
                    })
                    .setNegativeButton(AppStringsDAO.getAppString(getActivity(), 1000), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
        else
            showMessage(getActivity(), AppStringsDAO.getAppString(getActivity(), 1021));
    }

    /**
     * Shows a progress dialog, deletes the photo, and on code 200 clears the list and asks the
     * host activity, cast to PhotoStreamActivity, to reload; any other code shows the response
     * error.
     */
    private class RemovePhotoTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(AppStringsDAO.getAppString(getActivity(), 1084));
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return PhotoStreamAPI.deleteMyPhoto(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            // If the fragment has lost its activity, it returns before the progress dialog is
            // stopped.
            if (getActivity() == null) return;

            stopProgressDialog();
            if (response.optInt("code") == 200) {
                array = new JSONArray();
                ((PhotoStreamActivity) getActivity()).reloadImages();
            } else {
                ErrorsDAO.showResponseError(getContext(), response, AppStringsDAO.getAppString(getContext(), 1001));
            }
        }
    }

    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        // The blank view is made visible here; onPostExecute then sets it by result on the 200
        // path.
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView(String msg) {
        // The blank view's icon and message are set once from setValues; showBlankView only
        // toggles its visibility.
        ImageView imgIcon = (ImageView) errorView.findViewById(R.id.img_blank);
        imgIcon.setImageResource(R.drawable.blank_photo_indicator);
        TextView txtMsg = (TextView) errorView.findViewById(R.id.txt_err);
        txtMsg.setText(msg);
    }

    /**
     * Loads the next page when the last visible cell reaches the end of the grid.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            // Example: first visible 9, 6 visible, 15 in total gives 15 >= 15, so a page is
            // requested unless one is loading, a refresh is running or the end was reached.
            if (totalItemCount > 0 && lastInScreen >= totalItemCount) {
                if (isLoading) return;

                if (refreshLayout.isRefreshing()) return;

                if (isLastImageFetched) return;

                // Set before the request so later scroll callbacks do not start another load while
                // this one runs.
                isLoading = true;
                loadinglayout.setVisibility(View.VISIBLE);
                loadImages();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the page task is cancelled; a running RemovePhotoTask is not tracked here.
        if (allPhotosTask != null)
            allPhotosTask.cancel(true);
    }
}
