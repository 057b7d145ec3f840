/*
 * Shows a paged Twitter timeline for the account name stored in social settings under the admin
 * term for the current event. onCreateView binds the views, and onActivityCreated then runs init,
 * setErrorView, setLiteners and createList in that order; init must come first because createList
 * notifies the adapter it creates. LoadInitialTweetsTask fetches the newest page,
 * RefreshFromBottom appends older pages using allTweetMaxId as max_id, and RefreshTopTweetTask
 * prepends newer tweets using the first held id as since_id. All three tasks change
 * currentTweetList and allTweetMaxId in doInBackground and read them again in onPostExecute. Each
 * task reports its outcome as an integer code (200, 404, 0, -1 or -100), and onPostExecute uses
 * that code to choose the UI state.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TwitterAdminTabFragment extends BaseFragment implements TwitterActivity.TwitterUpdater {

    private PageListView listView;
    private ErrorView errorView;
    private ProgressBar progressBar;

    private TweetListAdapter adapter;

    /**
     * Id of the oldest tweet held, sent as max_id for the next older page. It starts at -1 and
     * createList resets it to 0 when it clears a non-empty list.
     */
    private long allTweetMaxId = -1;
    /**
     * The one list that every task changes and hands to the adapter through setList. It stays null
     * until a load returns a body.
     */
    private List<Tweet> currentTweetList;
    private SwipyRefreshLayout refreshLayout;
    private RetryErrorView retryErrorView;
    private Twitter twitter;

    /**
     * Number of tweets requested per timeline call, used by all three tasks.
     */
    private int NO_OF_PER_REQ = 50;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Because the layout is inflated without a parent, the root's XML layout attributes are
        // not applied, so full-size params are set explicitly below.
        View view = inflater.inflate(R.layout.swipy_pager_list_layout, null);
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        refreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipe_container);
        errorView = (ErrorView) view.findViewById(R.id.errorView);
        retryErrorView = (RetryErrorView) view.findViewById(R.id.offlineView);
        listView = (PageListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        setErrorView();
        setLiteners();
        createList();
    }

    private void init() {
        // Paging from the list view runs RefreshFromBottom with autoload true, so the list does
        // not scroll to its end first and the end-of-list notice is a toast rather than a
        // snackbar.
        adapter = new TweetListAdapter(getActivity(), false);
        listView.setAdapter(adapter);
        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                new RefreshFromBottom(true).execute();
            }
        });
    }

    private void setLiteners() {
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A top pull on an empty list does a full reload through createList, which shows
                // its own progress bar, so the swipe spinner is stopped at once; otherwise only
                // newer tweets are fetched.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    if (currentTweetList == null || currentTweetList.size() == 0) {
                        createList();
                        refreshLayout.setRefreshing(false);
                    } else
                        refreshTopList();
                } else {
                    // A bottom pull on an empty list does the initial load; otherwise it fetches
                    // an older page as a manual (non-autoload) request.
                    if (currentTweetList == null || currentTweetList.size() == 0) {
                        new LoadInitialTweetsTask().execute();
                    } else
                        new RefreshFromBottom(false).execute();
                }
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Header rows are subtracted so the clicked row maps to an index in
                    // currentTweetList.
                    int currentPosition = position - listView.getHeaderViewsCount();
                    if (currentPosition > currentTweetList.size())
                        return;
                    Tweet tweet = currentTweetList.get(currentPosition);
                    Intent intent = new Intent(getActivity(), TweetDetailActivity.class);
                    intent.putExtra("tweetid", tweet.getId());
                    intent.putExtra("userscreenname", tweet.user.screenName);
                    intent.putExtra("username", tweet.user.name);
                    intent.putExtra("tweetsource", tweet.source);
                    intent.putExtra("tweettext", tweet.text);
                    intent.putExtra("imageurl", tweet.user.profileImageUrlHttps);
                    intent.putExtra("createddate", tweet.createdAt);

                    // Only the first media entity's URL is passed, and only when it is non-empty.
                    List<MediaEntity> mediaList = tweet.entities.media;
                    if (mediaList != null && mediaList.size() > 0 && !TextUtils.isEmpty(mediaList.get(0).mediaUrl))
                        intent.putExtra("media", mediaList.get(0).mediaUrl);

                    // Any exception while reading the tweet or starting the activity is caught and
                    // ignored, so the tap does nothing.
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry goes straight to the initial load and does not repeat createList's check
                // for a configured account term.
                new LoadInitialTweetsTask().execute();
            }
        });
    }

    private void refreshTopList() {
        new RefreshTopTweetTask().execute();
    }

    @Override
    public void createList() {
        showProgress();
        // The list is cleared and the max id reset only when something is held; the notify that
        // follows redraws the adapter before the reload finishes.
        if (currentTweetList != null && currentTweetList.size() > 0) {
            currentTweetList.clear();
            allTweetMaxId = 0;
        }
        adapter.notifyDataSetChanged();

        // With no account term configured, no request is made and the progress bar is hidden,
        // leaving an empty list.
        if (!TextUtils.isEmpty(SocialSettings.getString(Constants.TWITTER_ADMIN_TERM, EventEdgeApplication.EVENT_ID)))
            new LoadInitialTweetsTask().execute();
        else
            hideProgress();
    }

    /**
     * The empty-state view is shown whenever the list is null or empty, and hidden otherwise.
     */
    private void checkForEmptyList() {
        if (currentTweetList != null && currentTweetList.size() > 0)
            errorView.setVisibility(View.GONE);
        else
            errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Both the exception and its cause are checked, so an UnknownHostException thrown directly
     * or wrapped maps to -1.
     */
    private int handleException(Exception e) {
        if (e instanceof UnknownHostException || e.getCause() instanceof UnknownHostException)
            return -1;
        else if (e.getCause() instanceof NullPointerException) {
            return 0;
        } else {
            return -100;
        }
    }

    private class RefreshFromBottom extends AsyncTask<Void, Void, Integer> {

        /**
         * True when the list view's paging triggered the load, false when the user pulled from the
         * bottom.
         */
        private boolean autoload;
        /**
         * List size before appending, used to scroll to the first new row.
         */
        private int oldCount;

        RefreshFromBottom(boolean autoload) {
            this.autoload = autoload;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // For a manual pull, the list scrolls to its end before the fetch starts.
            if (!autoload)
                listView.smoothScrollToPosition(currentTweetList.size());
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 404 means there is nothing more to show. It is returned when no list is held yet,
            // and when the fetch yields no new tweets after the duplicate check.
            int response = 404;

            if (currentTweetList != null && currentTweetList.size() > 0) {
                try {
                    oldCount = currentTweetList.size();
                    TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();
                    // max_id is inclusive in the Twitter API, so the first result is normally the
                    // tweet already at the end of the list. Example: the list ends with id X, the
                    // call with max_id X returns X plus up to 49 older tweets, X is dropped below,
                    // and the rest are appended.
                    Call<List<Tweet>> listCall = twitterApiClient.getStatusesService().userTimeline(null, SocialSettings.getString(Constants.TWITTER_ADMIN_TERM, EventEdgeApplication.EVENT_ID), NO_OF_PER_REQ, null, allTweetMaxId, null, null, null, null);

                    List<Tweet> allTweets = listCall.execute().body();
                    if (allTweets != null && allTweets.size() > 0) {
                        // The last held tweet and the first fetched tweet are compared by their
                        // hashCode values.
                        long maxId = currentTweetList.get(currentTweetList.size() - 1).hashCode();
                        long firstTweetId = allTweets.get(0).hashCode();

                        // Drop the first fetched tweet if it repeats the last one already in the list
                        if (maxId == firstTweetId) {
                            try {
                                // If the returned list does not support removal, it is copied into
                                // an ArrayList and the first element is removed from the copy.
                                allTweets.remove(0);
                            } catch (UnsupportedOperationException e) {
                                allTweets = new ArrayList<>(allTweets);
                                allTweets.remove(0);
                            }
                        }
                        if (currentTweetList == null)
                            currentTweetList = new ArrayList<>();

                        currentTweetList.addAll(new ArrayList<>(allTweets));

                        if (allTweets.size() > 0)
                            allTweetMaxId = allTweets.get(allTweets.size() - 1).getId();
                    }
                    // If the response held only the duplicate, allTweets is empty after removal
                    // and the result stays 404, which stops paging.
                    if (allTweets != null && allTweets.size() > 0) response = 200;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure maps to -1, which shows the list's retry view and a snackbar.
                    response = -1;
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            super.onPostExecute(response);
            // When the fragment no longer has an activity, the UI is left untouched.
            if (getActivity() == null) return;
            refreshLayout.setRefreshing(false);
            if (response == 200) {
                listView.setHasMoreItems(true);
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();
                checkForEmptyList();
                // Only a manual pull scrolls to the first new row, and only when rows were
                // actually added.
                if (!autoload && currentTweetList.size() > oldCount) {
                    listView.smoothScrollToPosition(oldCount);
                }
            } else if (response == -1) {
                listView.showRetryView();
                CommonUtil.showSnackbar(getActivity(), listView, AppStringsDAO.getAppString(getActivity(), 1021));
            } else if (response == 404) {
                // Paging is turned off. A manual pull with more than 15 rows shows a snackbar with
                // an action that scrolls back to the top; paging shows a toast instead.
                listView.setHasMoreItems(false);
                if (!autoload) {
                    if (listView.getCount() > 15) {
                        CommonUtil.showSnackbar(getActivity(), listView, AppStringsDAO.getAppString(getActivity(), 1355), AppStringsDAO.getAppString(getActivity(), 1444), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listView.smoothScrollToPosition(0);
                            }
                        });
                    } else {
                        CommonUtil.showSnackbar(getActivity(), listView, AppStringsDAO.getAppString(getActivity(), 1355));
                    }
                } else
                    CommonUtil.showToast(getActivity(), AppStringsDAO.getAppString(getActivity(), 1355));
            }
        }
    }

    private class LoadInitialTweetsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar is shown and the offline view hidden before the request starts.
            showProgress();
            retryErrorView.hideError();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int response;
            try {

                TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();
                // No since_id or max_id is given, so this fetches the newest page of the timeline.
                Call<List<Tweet>> listCall = twitterApiClient.getStatusesService().userTimeline(null, SocialSettings.getString(Constants.TWITTER_ADMIN_TERM, EventEdgeApplication.EVENT_ID), NO_OF_PER_REQ, null, null, null, null, null, null);

                List<Tweet> allTweets = listCall.execute().body();

                // A null body leaves the previous list in place; if that list is non-empty, the
                // result is still 200 and the old tweets are shown again.
                if (allTweets != null)
                    currentTweetList = new ArrayList<>(allTweets);

                if (currentTweetList != null && currentTweetList.size() > 0) {
                    response = 200;
                    Log.d("TwitterTest","" + currentTweetList);
                    // The oldest tweet's id seeds the first older-page request.
                    allTweetMaxId = currentTweetList.get(currentTweetList.size() - 1).getId();
                } else
                    response = 0;
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is mapped to a status code: -1 if it or its cause is an
                // UnknownHostException (offline), 0 if its cause is a NullPointerException, and
                // -100 otherwise. Only -1 shows the offline retry view.
                response = handleException(e);
            }

            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            super.onPostExecute(response);
            // Results that arrive after the fragment is detached or has lost its activity are
            // ignored.
            if (isDetached() || getActivity() == null) return;
            hideProgress();
            // This runs before the branches below; on failure they reset the error view depending
            // on the code.
            checkForEmptyList();
            if (response == 200) {
                refreshLayout.setEnabled(true);
                // Paging is enabled only when more than 10 tweets came back. For example, 8 tweets
                // mean no automatic load of older pages.
                listView.setHasMoreItems(currentTweetList.size() > 10);
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();
            } else {
                listView.setHasMoreItems(false);
                errorView.setVisibility(View.GONE);
                // With swipe refresh disabled, an offline result (-1) leaves the retry button as
                // the only way to reload; any other failure shows the empty-state view.
                refreshLayout.setEnabled(false);
                if (response == -1)
                    retryErrorView.showOfflineError();
                else
                    errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class RefreshTopTweetTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int response;
            try {
                // setLiteners runs this task only when the list is non-empty, so the first held
                // tweet supplies since_id.
                long oldSinceId = 0;
                if (currentTweetList != null) {
                    oldSinceId = currentTweetList.get(0).getId();
                }
                TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient();
                // since_id asks only for tweets newer than the top one, and inserting them at
                // index 0 keeps the list newest-first.
                Call<List<Tweet>> listCall = twitterApiClient.getStatusesService().userTimeline(null, SocialSettings.getString(Constants.TWITTER_ADMIN_TERM, EventEdgeApplication.EVENT_ID), NO_OF_PER_REQ, oldSinceId, null, null, null, null, null);

                List<Tweet> allTweets = listCall.execute().body();
                if (allTweets != null && allTweets.size() > 0) {
                    if (currentTweetList == null)
                        currentTweetList = new ArrayList<>();
                    currentTweetList.addAll(0, new ArrayList<>(allTweets));
                }
                // The result is 200 even when no new tweets arrived.
                response = 200;
            } catch (Exception e) {
                e.printStackTrace();
                response = -1;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            super.onPostExecute(response);
            if (isDetached() || getActivity() == null) return;
            checkForEmptyList();
            refreshLayout.setRefreshing(false);
            if (response == 200) {
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();
            } else {
                // Any failure leaves the list unchanged and shows a snackbar.
                CommonUtil.showSnackbar(getActivity(), listView, AppStringsDAO.getAppString(getActivity(), 1021));
            }
        }
    }

    /**
     * The swipe layout and error view are hidden while the progress bar shows. Exceptions, such as
     * views not yet bound, are only logged.
     */
    private void showProgress() {
        try {
            refreshLayout.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The error view is left hidden here; checkForEmptyList or a failure branch decides whether to
     * show it.
     */
    private void hideProgress() {
        try {
            refreshLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once from onActivityCreated to fill the empty-state view's image and message.
     * Exceptions, such as missing child views, are only logged.
     */
    private void setErrorView() {
        try {
            ImageView img_blank = (ImageView) errorView.findViewById(R.id.img_blank);
            img_blank.setImageResource(R.drawable.blank_twitter_indicator);
            TextView txt_err = (TextView) errorView.findViewById(R.id.txt_err);
            txt_err.setText(CommonsDAO.getModuleEmptyText(14, AppStringsDAO.getAppString(getActivity(), 1015)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
