/*
 * Shows a paged, searchable team leaderboard in a swipe-refresh list. Each fetch runs as a
 * FetchLeaders background task that calls GamificationTeamAPI with the load mode, the adapter's
 * next-page token and the current search query. When the task finishes it replaces or extends the
 * LeaderAdapter's JSON rows and switches between the progress bar, the offline or retry view and
 * the empty view. The fetchLeaders field holds the running task and is cleared when it completes,
 * so swipe gestures are ignored while it is set.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeadersListFragment extends BaseFragment {

    public static final String TAG = LeadersListFragment.class.getSimpleName();
    private static final int MAX = 7;
    private SwipyRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private PageListView listView;
    private FetchLeaders fetchLeaders;
    private RetryErrorView retryErrorView;
    private LeaderAdapter adapter;
    private ErrorView errorView;
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated with a null root, so it gets no parent layout params; the root is
        // given explicit match-parent params below.
        View view = inflater.inflate(R.layout.common_swipe_list_layout,
                null);
        RelativeLayout layout = view
                .findViewById(R.id.root);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        refreshLayout = view.findViewById(R.id.swipe_container);
        errorView = view.findViewById(R.id.errorView);
        listView = view.findViewById(R.id.listView);
        progressBar = view.findViewById(R.id.progressBar);
        retryErrorView = view.findViewById(R.id.offlineView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so the adapter, paging token and
        // query held in fields are kept when the activity is recreated.
        setRetainInstance(true);
        adapter = new LeaderAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        listView.setSelector(android.R.color.transparent);
        setListeners();
        setErrorView();
        showProgress();
        // The first load uses New, which shows the full-screen progress bar in onPreExecute
        // instead of the swipe indicator.
        refreshFromTop(Constants.Load.New);
    }

    /**
     * The full-screen spinner and the list never show together: the refresh container is hidden
     * while the progress bar is visible.
     */
    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        refreshLayout.setRefreshing(false);
        refreshLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_leaderboard_indicator);
        TextView textView = errorView.findViewById(R.id.txt_err);
        // The empty-state text comes from CommonsDAO, given a module id and an app string that are
        // looked up here.
        textView.setText(CommonsDAO.getModuleEmptyText(31, AppStringsDAO.getAppString(getActivity(), 1022)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onPostExecute from running, so a late result never touches the views of
        // a destroyed fragment.
        if (fetchLeaders != null)
            fetchLeaders.cancel(true);
    }

    /**
     * Each call creates and stores a new task, since an AsyncTask instance can be executed only
     * once.
     */
    public void refreshBottomList() {
        fetchLeaders = new FetchLeaders(Constants.Load.Bottom);
        fetchLeaders.execute();
    }

    public void refreshFromTop(Constants.Load mode) {
        fetchLeaders = new FetchLeaders(mode);
        fetchLeaders.execute();
    }

    private void setListeners() {
        retryErrorView.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                retryErrorView.hideError();
                refreshFromTop(Constants.Load.New);
            }
        });

        listView.setPagingableListener(new PageListView.Pagingable() {

            @Override
            public void onLoadMoreItems() {
                refreshBottomList();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A non-null fetchLeaders means a fetch is still running; the gesture only stops
                // the spinner so two fetches don't change the list at once.
                if (fetchLeaders != null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                if (direction == SwipyRefreshLayoutDirection.TOP)
                    refreshFromTop(Constants.Load.Top);
                else
                    refreshBottomList();
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);

        // The list's inline retry only hides the offline view and stops the spinner; it starts no
        // fetch itself.
        listView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryErrorView.hideError();
                refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * The query is stored before refreshing, because every later fetch, including paging, reads
     * this field. Nothing happens once the fragment is detached.
     */
    public void search(String query) {
        if (getActivity() != null) {
            this.query = query;
            retryErrorView.hideError();
            errorView.setVisibility(View.GONE);
            refreshFromTop(Constants.Load.New);
        }
    }

    /**
     * Holds the leaderboard as one JSONArray of team objects, along with the paging token nextPage
     * that FetchLeaders reads and updates.
     */
    private class LeaderAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private LinearLayout.LayoutParams param;
        private int myTeamBackColor;
        private String points;
        int size = 0;
        private String nextPage = null;
        private JSONArray leadersArray = null;
        private int maxMemberCount = 5;

        /**
         * A null array is replaced by an empty one, so getCount starts at zero and getItem never
         * runs on null.
         */
        LeaderAdapter(Context context, JSONArray jsonArray) {
            inflater = LayoutInflater.from(context);
            if (jsonArray == null)
                leadersArray = new JSONArray();
            else
                leadersArray = jsonArray;
            // The team image dimension sets both the width and height of each member avatar and
            // the size limit of its image, applied through the shared param.
            size = getResources().getDimensionPixelSize(R.dimen.team_image_widht);
            param = new LinearLayout.LayoutParams(size, size);
            param.rightMargin = 8;
            myTeamBackColor = GraphicsUtil.parseColor("#33FFE066");
            // The number of avatar slots per row comes from the event's team_size setting, with 5
            // as the default.
            maxMemberCount = EventSettings.getInt("team_size", EventEdgeApplication.EVENT_ID, 5);
            points = AppStringsDAO.getAppString(context, 1162);
        }

        /**
         * Rows are copied one by one onto the existing array. If setList(null) cleared the list, a
         * new array is made first. Entries that are not objects are logged and skipped.
         */
        void appendList(JSONArray list) {
            if (leadersArray == null)
                leadersArray = new JSONArray();
            for (int i = 0; i < list.length(); i++)
                try {
                    leadersArray.put(list.getJSONObject(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        @Override
        public int getCount() {
            // leadersArray becomes null after setList(null), which happens when a New load returns
            // no rows; a count of zero then keeps the list from calling getItem.
            return leadersArray == null ? 0 : leadersArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return leadersArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows without an object or an id give id 0.
            JSONObject json = leadersArray.optJSONObject(position);
            if (json != null)
                return json.optLong("id");
            return 0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Avatar views are created only when a row is first inflated, one for each of
                // maxMemberCount slots. Recycled rows reuse them and only toggle their visibility.
                convertView = inflater.inflate(R.layout.team_leaders_item, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.txtTeamName);
                holder.teamRank = convertView.findViewById(R.id.txtTeamNo);
                holder.points = convertView.findViewById(R.id.txtTeamPoint);
                holder.txtPointLbl = convertView.findViewById(R.id.txtPointLbl);
                holder.txtPointLbl.setText(points);
                holder.image_layout = convertView.findViewById(R.id.teamMemebersImg);
                for (int i = 0; i < maxMemberCount; i++) {
                    RoundedImageView imageView = new RoundedImageView(getActivity());
                    imageView.setOval(true);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setMaxImageSize(size);
                    imageView.setDefaultImageResId(R.drawable.default_people_rounded);
                    holder.image_layout.addView(imageView, param);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = getItem(index);
            if (item != null) {
                holder.name.setText(item.optString("nm"));
                // The rank is put into the gamification_leaderboard_ranking_ format string; a
                // missing rank shows as 0.
                holder.teamRank.setText(getString(R.string.gamification_leaderboard_ranking_, item.optInt("rank")));
                holder.points.setText(String.format(Locale.getDefault(), "%d", item.optInt("points")));
                // pics lists image paths relative to the team member image base path. A missing
                // array counts as empty, so every slot is hidden.
                JSONArray array = item.optJSONArray("pics");
                if (array == null)
                    array = new JSONArray();
                if (array != null) {
                    for (int i = 0; i < maxMemberCount; i++) {
                        // This relies on the views added at inflate time taking the first
                        // maxMemberCount child slots of the container.
                        RoundedImageView imageView = ((RoundedImageView) holder.image_layout.getChildAt(i));
                        // With team_size 5 and three pics, slots 0 to 2 are visible and slots 3
                        // and 4 are hidden; pics beyond the slot count are not shown.
                        if (i < array.length()) {
                            if (!TextUtils.isEmpty(array.optString(i))) {
                                imageView.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.team_member_image_base_path) + array.optString(i),
                                        EventEdgeApplication.mImageLoader);
                            } else {
                                // An empty path clears the URL, so a recycled view does not keep
                                // the previous team's photo.
                                imageView.setImageUrl(null, EventEdgeApplication.mImageLoader);
                            }
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            imageView.setVisibility(View.GONE);
                        }
                    }
                }
                // The background is set in both branches because a recycled row would otherwise
                // keep the highlight of the team it showed before.
                if (CommonUtil.toBoolean(item.optString("my_team")))
                    convertView.setBackgroundColor(myTeamBackColor);
                else
                    convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }

        public void setList(JSONArray list) {
            leadersArray = list;
        }

        private class ViewHolder {
            TextView name, teamRank, points, txtPointLbl;
            LinearLayout image_layout;
        }
    }

    /**
     * Fetches one page off the UI thread. The result code from doInBackground decides which views
     * onPostExecute shows.
     */
    private class FetchLeaders extends AsyncTask<String, Void, Integer> {
        /**
         * Stays 0 unless the response holds at least one row, which the empty-result branches
         * below depend on.
         */
        private int newCount = 0;
        private Constants.Load load;
        private JSONObject resultJSON;
        private JSONArray array;

        FetchLeaders(Constants.Load mode) {
            load = mode;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Without a next-page token the list is loaded from scratch
            if (TextUtils.isEmpty(adapter.nextPage))
                load = Constants.Load.New;
            // The background thread reads adapter.nextPage and the query here, and writes the next
            // token back.
            resultJSON = GamificationTeamAPI.getLeadersList(load, adapter.nextPage, query);
            int code = resultJSON.optInt("code");
            if (code == 200) {
                array = resultJSON.optJSONArray("team");
                // The token only moves forward when rows come back, so an empty page keeps the
                // last token.
                if (array != null && array.length() > 0)
                    adapter.nextPage = resultJSON.optString("next");
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // The activity check also covers a task that finishes after the fragment has been
            // detached.
            if (isCancelled() || getActivity() == null)
                return;
            hideProgress();
            refreshLayout.setRefreshing(false);
            retryErrorView.hideError();
            // A code of -1 means offline. A full offline screen appears only when nothing is
            // listed yet; a failed page load at the bottom shows the list's inline retry instead.
            if (code == -1) {
                if (adapter.getCount() == 0) {
                    errorView.setVisibility(View.GONE);
                    retryErrorView.showOfflineError();
                }
                if (load == Constants.Load.Bottom)
                    listView.showRetryView();
            } else if (code == 200) {
                if (array != null && array.length() > 0) {
                    newCount = array.length();
                    if (load == Constants.Load.Bottom) {
                        adapter.appendList(array);
                    } else {
                        // Both New and Top loads replace the whole list with the returned page;
                        // only Bottom appends.
                        adapter.setList(array);
                    }
                    adapter.notifyDataSetChanged();
                }
                // When no rows return, a Bottom load stops paging and shows a snackbar, and a New
                // load clears the list. A Top load leaves the current rows unchanged.
                if (newCount <= 0) {
                    if (load == Constants.Load.Bottom) {
                        listView.setHasMoreItems(false);
                        CommonUtil.showSnackbar(getActivity(), listView, AppStringsDAO.getAppString(getActivity(), 1355));
                    } else if (load == Constants.Load.New) {
                        adapter.setList(null);
                        adapter.notifyDataSetChanged();
                    }

                } else if (newCount < 10) {
                    listView.setHasMoreItems(false);
                } else {
                    listView.setHasMoreItems(true);
                }
                // The empty view's visibility follows the adapter count after every successful
                // load, including the cleared New case.
                if (adapter.getCount() == 0)
                    errorView.setVisibility(View.VISIBLE);
                else
                    errorView.setVisibility(View.GONE);
            } else {
                // Any other code shows the retry view with the message that ErrorsDAO builds from
                // the response.
                retryErrorView.showError(R.drawable.blank_leaderboard_indicator, ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
            }
            // Clearing the field lets swipe gestures start a new fetch again.
            fetchLeaders = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The mode checked here is the one requested. doInBackground may change it to New
            // afterwards when no page token exists, and by then no full-screen progress is shown.
            if (load == Constants.Load.New) {
                showProgress();
            }
        }
    }
}
