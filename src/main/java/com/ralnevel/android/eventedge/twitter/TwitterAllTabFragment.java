/*
 * Shows the recent tweets found by the event's Twitter search term in a paged list, newest first.
 * Each load runs as a LoadTweetsTask in one of three modes: a fresh load, tweets newer than the
 * first one, or tweets older than the last one. createList starts over by clearing the list and
 * bumping loadGeneration, so a task whose results arrive after a reset, or after the list end it
 * was anchored to moved, drops them. Failures switch between the empty view, the offline retry
 * view, the list's retry row and snackbars.
 */
package com.ralnevel.android.eventedge.twitter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The "all tweets" tab: recent tweets found by the event's post term (social setting
 * TWITTER_POST_TERM), newest first, with pull-to-refresh at the top and paging at the bottom.
 */
public class TwitterAllTabFragment extends BaseFragment implements TwitterActivity.TwitterUpdater {

    /**
     * Page size; a page with at least this many tweets keeps paging on.
     */
    private static final int NO_OF_PER_REQ = 50;
    private static final int LOAD_NEW = 0, LOAD_TOP = 1, LOAD_BOTTOM = 2;

    private PageListView listView;
    private ErrorView errorView;
    private ProgressBar progressBar;
    private SwipyRefreshLayout refreshLayout;
    private RetryErrorView retryErrorView;
    private TweetListAdapter adapter;
    private List<Tweet> currentTweetList = new ArrayList<>();
    /**
     * Bumped by createList; each task keeps the value from its creation and drops its result once
     * it has changed.
     */
    private int loadGeneration;

    public TwitterAllTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        adapter = new TweetListAdapter(getActivity(), false);
        listView.setAdapter(adapter);
        ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_twitter_indicator);
        ((TextView) errorView.findViewById(R.id.txt_err)).setText(
                CommonsDAO.getModuleEmptyText(14, AppStringsDAO.getAppString(getActivity(), 1015)));
        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                new LoadTweetsTask(LOAD_BOTTOM).execute();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // With nothing loaded there is no anchor, so a pull in either direction starts a
                // full load with its own progress bar.
                if (currentTweetList.isEmpty()) {
                    refreshLayout.setRefreshing(false);
                    createList();
                } else {
                    new LoadTweetsTask(direction == SwipyRefreshLayoutDirection.TOP ? LOAD_TOP : LOAD_BOTTOM).execute();
                }
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views; the bounds check skips positions outside
                // the tweet list.
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index < currentTweetList.size()) {
                    startActivity(TweetDetailActivity.getIntent(getActivity(), currentTweetList.get(index)));
                }
            }
        });
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createList();
            }
        });
        createList();
    }

    @Override
    public void createList() {
        loadGeneration++;
        currentTweetList.clear();
        adapter.setList(currentTweetList);
        adapter.notifyDataSetChanged();
        // Without a search term no request is made: the empty view shows and pulling is disabled.
        if (TextUtils.isEmpty(getSearchTerm())) {
            errorView.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(false);
        } else {
            new LoadTweetsTask(LOAD_NEW).execute();
        }
    }

    private static String getSearchTerm() {
        return SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
    }

    private class LoadTweetsTask extends AsyncTask<Void, Void, Integer> {

        private final int mode;
        /**
         * Read when the task is constructed, on the main thread that creates it.
         */
        private final int generation = loadGeneration;
        private Long anchor;
        private List<Tweet> tweets;

        LoadTweetsTask(int mode) {
            this.mode = mode;
        }

        private Long anchorId() {
            // The list is newest first, so the top anchor is the first tweet and the bottom anchor
            // the last; an empty list or LOAD_NEW gives null.
            if (mode == LOAD_TOP && !currentTweetList.isEmpty()) {
                return currentTweetList.get(0).getId();
            } else if (mode == LOAD_BOTTOM && !currentTweetList.isEmpty()) {
                return currentTweetList.get(currentTweetList.size() - 1).getId();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The anchor is read on the main thread before the request and compared again when the
            // result arrives.
            anchor = anchorId();
            if (mode == LOAD_NEW) {
                retryErrorView.hideError();
                errorView.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Long sinceId = mode == LOAD_TOP ? anchor : null;
            // since_id asks only for tweets newer than the anchor; max_id is inclusive in the
            // search API, so one less than the anchor leaves it out, e.g. anchor 1000 gives max_id
            // 999.
            Long maxId = mode == LOAD_BOTTOM && anchor != null ? anchor - 1 : null;
            try {
                Search search = TwitterCore.getInstance().getApiClient().getSearchService()
                        .tweets(getSearchTerm(), null, null, null, TwitterAPI.ResultType.RECENT.type, NO_OF_PER_REQ,
                                null, sinceId, maxId, true).execute().body();
                // A missing body or tweet list counts as an empty page.
                tweets = search != null && search.tweets != null ? search.tweets : new ArrayList<Tweet>();
                return 200;
            } catch (Exception e) {
                e.printStackTrace();
                // -1 means the host could not be resolved and is treated as offline; -100 is any
                // other failure.
                return e instanceof UnknownHostException || e.getCause() instanceof UnknownHostException ? -1 : -100;
            }
        }

        @Override
        protected void onPostExecute(Integer response) {
            if (getActivity() == null || isDetached()) {
                return;
            }
            // The refresh spinner stops even for results that are then thrown away.
            refreshLayout.setRefreshing(false);
            // Results are dropped after a reset or when the list end this task was anchored to has
            // moved. E.g. two top pulls both anchored at tweet 500: the first prepends newer
            // tweets, so the second finds a new first tweet instead of 500 and discards its page,
            // which would repeat them.
            if (generation != loadGeneration || (anchor == null ? anchorId() != null : !anchor.equals(anchorId()))) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            if (response == 200) {
                if (mode == LOAD_TOP) {
                    currentTweetList.addAll(0, tweets);
                } else {
                    currentTweetList.addAll(tweets);
                }
                // Only fresh and bottom pages decide paging, since a top page says nothing about
                // older tweets: 50 tweets keep it on, 49 turn it off.
                if (mode != LOAD_TOP) {
                    listView.setHasMoreItems(tweets.size() >= NO_OF_PER_REQ);
                }
                if (mode == LOAD_BOTTOM && tweets.isEmpty()) {
                    CommonUtil.showToast(getActivity(), AppStringsDAO.getAppString(getActivity(), 1355));
                }
                // A successful page re-enables pulling that a failed fresh load or a missing term
                // had disabled.
                refreshLayout.setEnabled(true);
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();
                errorView.setVisibility(currentTweetList.isEmpty() ? View.VISIBLE : View.GONE);
            } else if (mode == LOAD_NEW) {
                listView.setHasMoreItems(false);
                refreshLayout.setEnabled(false);
                if (response == -1) {
                    retryErrorView.showOfflineError();
                } else {
                    errorView.setVisibility(View.VISIBLE);
                }
            } else {
                // A failed top or bottom load keeps the current tweets; only the bottom one turns
                // the list's footer into a retry row.
                if (mode == LOAD_BOTTOM) {
                    listView.showRetryView();
                }
                CommonUtil.showSnackbar(getActivity(), listView, AppStringsDAO.getAppString(getActivity(), 1021));
            }
        }
    }
}
