/*
 * Shows one tab of a social feed in a RecyclerView, loading pages in the background with
 * GetFeedTask and merging them into a SocialStreamAdapter. A load is New (replace the whole list),
 * Top (fetch relative to the top item's timestamp) or Bottom (fetch relative to the last item's
 * timestamp); user group chat swaps which API call Top and Bottom use, and the Detail tab lists
 * the replies of one feed below its parent row. Local broadcasts from other screens and tabs
 * (search, reload, refresh action, report, favorite) trigger reloads or in-place updates of the
 * adapter. These receivers are registered in onResume and removed in onPause, so only resumed
 * fragments react, and by then onActivityCreated has already read the arguments, built the adapter
 * and started the first New load.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.misc.AsyncTask;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RetryErrorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialStreamFragment extends BaseFragment {
    public static final String TAG = SocialStreamFragment.class.getName();
    /**
     * Argument key for the SocialTab, written by newInstance and read back in onActivityCreated;
     * the other keys read there (feature id, group type, row id) arrive through the params bundle.
     */
    private static final String EXTRA_SOCIAL_TAB = "extra_social_tab";
    public static final String EXTRA_SEARCH_TEXT = "extra_search_text";
    public static final String BROADCAST_SEARCH = "SocialStreamFragment.BROADCAST_SEARCH";
    public static final String BROADCAST_REFRESH_ACTION = "SocialStreamFragment.BROADCAST_REFRESH_ACTION";
    public static final String BROADCAST_RELOAD = "SocialStreamFragment.BROADCAST_RELOAD";
    public static final String BROADCAST_REPORT = "SocialStreamFragment.BROADCAST_REPORT";
    public static final String BROADCAST_FAVORITE = "SocialStreamFragment.BROADCAST_FAVORITE";
    /**
     * Set by senders of BROADCAST_REFRESH_ACTION; when true, the Detail tab and user group chat
     * ignore the broadcast, and other tabs load new items without scrolling and show the
     * new-stories banner instead.
     */
    static final String EXTRA_AUTO_REFRESH = "extra_auto_refresh";
    private SwipyRefreshLayout refreshLayout;
    private View progressBar;
    private RetryErrorView retryErrorView;
    private ErrorView errorView;
    private RecyclerView recyclerView;
    private SocialStreamAdapter adapter;
    /**
     * Fixed once in onActivityCreated; it picks the feed type, the API branch in doInBackground
     * and which receivers are registered, and its ordinal routes context menu items.
     */
    private SocialTab tab;
    /**
     * Null unless a search text came in the arguments or through the search broadcast; passed
     * unchanged to every non-Detail API call.
     */
    private String query;
    /**
     * Parsed from "extra_feed" in the arguments; doInBackground uses its "id" and "p_id" on the
     * Detail tab.
     */
    private JSONObject feed;
    private CustomTextView newStories;
    /**
     * Set by the favorite receiver on the Favorite tab and cleared by the reload receiver, so the
     * next reload broadcast runs a single New load.
     */
    private boolean reload;
    /**
     * Feature id 46 selects the user-group blank image in setErrorView.
     */
    private int featureId;
    private String groupType;
    /**
     * True only when the group type is "G"; it reverses the list direction, so new items are
     * reached from the bottom.
     */
    private boolean userGroupChat;
    private String rowId;

    /**
     * The ordinal of each constant is compared with a context menu item's order in
     * onContextItemSelected to tell which tab created the item.
     */
    public enum SocialTab {
        Favorite,
        All,
        Announcement,
        Search,
        Detail

    }

    /**
     * Registered only for the Search tab or user group chat; it replaces the query and clears the
     * list before a New load, so results of the old query are not mixed in.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();
            if (args != null) {
                query = args.getString(EXTRA_SEARCH_TEXT);
                //clear the previous data
                adapter.resetFeeds();
                // Turning load-more off keeps the emptied list from starting a Bottom load for the
                // old query while the New load runs.
                adapter.setMoreDataAvailable(false);
                adapter.notifyDataChanged();
                loadInitialFeeds();
            }
        }
    };

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is cleared before loading, so a second reload broadcast does nothing until
            // the favorite receiver sets it again.
            if (reload) {
                reload = false;
                loadInitialFeeds();
            }
        }
    };


    /**
     * Reacts to new, replied, edited or deleted feeds; "extra_action" picks the branch, so every
     * sender must supply extras, which are read without a null check.
     */
    private BroadcastReceiver refreshActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();
            SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) args.getSerializable("extra_action");
            boolean autoRefresh = args.getBoolean(EXTRA_AUTO_REFRESH);
            // Auto-refresh is ignored entirely on the Detail tab and in user group chat.
            if (autoRefresh && (tab == SocialTab.Detail || userGroupChat)) return;
            // In user group chat new items are reached at the bottom, so no task is started here;
            // the load-more footer is re-enabled and the list scrolls to it.
            if (action == SocialStreamAdapter.Action.New) {
                if (userGroupChat)
                    loadNewFeedsFromBottom();
                else {
                    // A manual refresh jumps to the top first; an auto-refresh keeps the reader's
                    // position and only raises the banner once items arrive.
                    if (!autoRefresh)
                        recyclerView.scrollToPosition(0);
                    loadNewFeedsFromTop(autoRefresh);
                }
            } else if (action == SocialStreamAdapter.Action.Reply) {
                try {
                    // Reply: the replied feed's id comes from "extra_feed" (optInt gives 0 if it
                    // is absent), its reply count is updated locally, and then newer items are
                    // fetched.
                    JSONObject feedItem = new JSONObject(args.getString("extra_feed"));
                    int feedId = feedItem.optInt("id");
                    adapter.updateReplyCount(feedId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (userGroupChat)
                    loadNewFeedsFromBottom();
                else {
                    recyclerView.scrollToPosition(0);
                    loadNewFeedsFromTop(autoRefresh);
                }
            } else if (action == SocialStreamAdapter.Action.Edit) {
                try {
                    JSONObject feedItem = new JSONObject(args.getString("extra_feed"));
                    int feedId = feedItem.optInt("id");
                    // Edit: the stale copy is removed by id before newer items are fetched from
                    // the top (or the bottom in group chat).
                    adapter.removeFeed(handler, feedId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (userGroupChat)
                    loadNewFeedsFromBottom();
                else {
                    recyclerView.scrollToPosition(0);
                    loadNewFeedsFromTop(autoRefresh);
                }
            } else if (action == SocialStreamAdapter.Action.Delete) {
                // Delete: only the local copy is removed, the empty view appears if nothing is
                // left, and the full refresh is posted on the same handler 500 ms later.
                int feedId = args.getInt("extra_id");
                adapter.removeFeed(handler, feedId);
                showEmptyListIndicator(true);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataChanged();
                    }
                }, 500);
            }
        }
    };

    /**
     * Every resumed tab receives the report result; on code 200 each updates its copy, and on
     * failure each reverts it while only the originating tab shows the error.
     */
    private BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();
            SocialTab fromTab = (SocialTab) args.getSerializable("extra_from_tab");
            if (args.containsKey("extra_result")) {
                try {
                    JSONObject result = new JSONObject(args.getString("extra_result"));
                    int code = result.optInt("code");
                    if (code == 200) {
                        // update the data
                        boolean report = args.getBoolean("extra_action");
                        int feedId = args.getInt("extra_id");
                        // On a successful report the row disappears when the auto-hide setting is
                        // on; an un-report, or auto-hide off, just updates the row's report
                        // status.
                        if (report && CommonsDAO.isFeedAutoHideOnReport()) {
                            adapter.removeFeed(handler, feedId);
                            showEmptyListIndicator(true);
                        } else
                            adapter.updateReportStatus(feedId, report);
                    } else {
                        // error
                        // only the tab that triggered the action shows the error
                        if (fromTab == tab) {
                            ErrorsDAO.showSnackbarError(getActivity(), recyclerView, result);
                        }

                        //rollback the status on every tab
                        boolean report = args.getBoolean("extra_action");
                        // The status is inverted before it is applied: a failed report
                        // ("extra_action" true) stores false, and a failed un-report stores true.
                        report = report ? false : true; // reverse
                        int feedId = args.getInt("extra_id");
                        adapter.updateReportStatus(feedId, report);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Applies a favorite result to every resumed tab. Example: favoriting from the All tab
     * succeeds, so the Favorite tab appends the entity from "extra_feed" and sets reload, while
     * the All and Announcement tabs update the row's like status.
     */
    private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();
            SocialTab fromTab = (SocialTab) args.getSerializable("extra_from_tab");
            if (args.containsKey("extra_result")) {
                try {
                    JSONObject result = new JSONObject(args.getString("extra_result"));
                    int code = result.optInt("code");
                    if (code == 200) {
                        // update the data
                        boolean favorite = args.getBoolean("extra_action");
                        int feedId = args.getInt("extra_id");
                        // Results from other tabs add to or remove from the Favorite list, because
                        // that list holds only favorited feeds.
                        if (fromTab != SocialTab.Favorite) {
                            if (tab == SocialTab.Favorite) {
                                //reload the favorite tab next time
                                reload = true;
                                //add or remove this favorite view
                                try {
                                    if (favorite) {
                                        JSONObject entity = new JSONObject(args.getString("extra_feed"));
                                        adapter.appendFavorited(entity);
                                    } else
                                        adapter.removeFeed(handler, feedId);
                                    showEmptyListIndicator(true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else
                                adapter.updateLikeStatus(feedId, favorite);
                        } else {
                            // this is from favorite tab
                            // unfavorite favorite tab is just to remove it
                            if (tab == SocialTab.Favorite) {
                                // A successful action from the Favorite tab is an unfavorite, so
                                // the Favorite tab drops the row and the other tabs store the new
                                // like status.
                                adapter.removeFeed(handler, feedId);
                                showEmptyListIndicator(true);
                            } else {
                                //update the data
                                adapter.updateLikeStatus(feedId, favorite);
                            }
                        }
                    } else {
                        // error
                        // only the tab that triggered the action shows the error
                        if (fromTab == tab) {
                            ErrorsDAO.showSnackbarError(getActivity(), recyclerView, result);
                        }

                        //rollback the status on every tab
                        boolean favorite = args.getBoolean("extra_action");
                        // Reverts the like status on failure: a failed favorite stores false, a
                        // failed unfavorite stores true.
                        favorite = favorite ? false : true; // reverse
                        int feedId = args.getInt("extra_id");
                        adapter.updateLikeStatus(feedId, favorite);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Use to instantiate for search
     */
    public static SocialStreamFragment newInstance(Bundle params, SocialTab socialTab, String query) {
        // Search entry point; no feed JSON is passed.
        return newInstance(params, socialTab, null, query);
    }

    public static SocialStreamFragment newInstance(Bundle params, SocialTab socialTab) {
        // Plain tab entry point, with no feed and no query.
        return newInstance(params, socialTab, null, null);
    }

    /**
     * Copies the caller's params first, so extras such as the feature id, "group_type" and
     * "row_id" reach onActivityCreated. An empty or null query is not stored, which leaves the
     * query field null.
     */
    public static SocialStreamFragment newInstance(Bundle params, SocialTab socialTab, String feedJson, String query) {
        Bundle args = new Bundle();
        args.putAll(params);
        args.putSerializable(EXTRA_SOCIAL_TAB, socialTab);
        if (!TextUtils.isEmpty(query)) {
            args.putSerializable(EXTRA_SEARCH_TEXT, query);
        }
        // Only the Detail tab needs the feed JSON; it becomes the feed field.
        if (feedJson != null)
            args.putString("extra_feed", feedJson);
        SocialStreamFragment socialStream = new SocialStreamFragment();
        socialStream.setArguments(args);

        return socialStream;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.social_stream_fragment, null);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        refreshLayout = rootView.findViewById(R.id.swipe_container);
        progressBar = rootView.findViewById(R.id.progressBar);
        retryErrorView = rootView.findViewById(R.id.offlineView);
        errorView = rootView.findViewById(R.id.errorView);
        newStories = rootView.findViewById(R.id.txtNewStories);
        // The banner text comes from app string 1354; it stays hidden until an auto-refresh Top
        // load adds items.
        newStories.setText(AppStringsDAO.getAppString(getActivity(), 1354));
        newStories.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are read before the adapter is built, because the adapter takes tab and
        // groupType.
        tab = (SocialTab) args.getSerializable(EXTRA_SOCIAL_TAB);
        featureId = args.getInt("extra_feature_id");
        if (args.containsKey(EXTRA_SEARCH_TEXT))
            query = args.getString(EXTRA_SEARCH_TEXT);
        if (args.containsKey("group_type")) {
            groupType = args.getString("group_type");
        }
        // With no "group_type" extra, groupType stays null and userGroupChat is false.
        userGroupChat = isUserGroupChat(groupType);
        if (args.containsKey("row_id")) {
            rowId = args.getString("row_id");
        }
        if (args.containsKey("extra_feed"))
            try {
                feed = new JSONObject(args.getString("extra_feed"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        // Runs after featureId is read, because the blank image and empty text depend on it.
        setErrorView();

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                // A bottom swipe starts no task; it stops the spinner and re-enables the load-more
                // footer, then scrolls to it, the same steps as loadNewFeedsFromBottom.
                if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    refreshLayout.setRefreshing(false);
                    adapter.setMoreDataAvailable(true);
                    adapter.notifyDataChanged();
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                } else {
                    // A top swipe is a manual refresh, so a non-empty list scrolls to the top once
                    // new items arrive.
                    loadNewFeedsFromTop(false);
                }

            }
        });

        adapter = new SocialStreamAdapter(getContext(), tab, groupType);
        adapter.setLoadMoreListener(new SocialStreamAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A Bottom load fetches older items, except in user group chat, where it fetches
                // newer ones.
                new GetFeedTask(Constants.Load.Bottom).execute();
            }
        });
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the offline or error view before the New load, whose onPreExecute shows
                // the spinner if the list is empty.
                retryErrorView.hideError();
                loadInitialFeeds();
            }
        });
        // Used after a failed Bottom load (see showBottomLoadErrorView): re-enabling load-more and
        // scrolling to the footer lets the bottom load be retried.
        adapter.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setMoreDataAvailable(true);
                adapter.notifyDataChanged();
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);


        newStories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User group chat is not scrolled, since its list is not read from the top; the
                // banner is still hidden.
                if (!userGroupChat)
                    recyclerView.smoothScrollToPosition(0);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out);
                newStories.startAnimation(anim);
                newStories.setVisibility(View.GONE);
            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // Once the first row is visible the reader has reached the new items, so the
                // banner slides away.
                if (firstVisibleItem == 0) {
                    if (newStories.getVisibility() == View.VISIBLE) {
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out);
                        newStories.startAnimation(anim);
                        newStories.setVisibility(View.GONE);
                    }
                }

            }
        });
        // First fetch for this tab; later fetches come from swipes, load-more, retries and
        // broadcasts.
        loadInitialFeeds();
    }

    /**
     * "G" marks a user group chat; null or empty gives false.
     */
    protected static boolean isUserGroupChat(String groupType) {
        return !TextUtils.isEmpty(groupType) && groupType.equals("G");
    }

    /**
     * "T" marks an admin group chat; null or empty gives false.
     */
    protected static boolean isAdminGroupChat(String groupType) {
        return !TextUtils.isEmpty(groupType) && groupType.equals("T");
    }

    /**
     * On the Detail tab the parent feed is row 0, so one row means no replies: length 1 counts as
     * empty on Detail but not on All.
     */
    private boolean isFeedEmpty() {
        if (tab == SocialTab.Detail)
            return adapter.getFeeds().length() <= 1;
        return adapter.getFeeds().length() == 0;
    }

    /**
     * A Top load needs a top timestamp, so an empty list falls back to a New load; the spinner is
     * stopped first because a successful New load does not stop it.
     */
    private void loadNewFeedsFromTop(boolean autoRefresh) {
        if (isFeedEmpty()) {
            refreshLayout.setRefreshing(false);
            loadInitialFeeds();
        } else {
            new GetFeedTask(Constants.Load.Top, autoRefresh).execute();
        }
    }

    /**
     * Starts no request itself; it re-enables the load-more footer and scrolls to the last row.
     */
    private void loadNewFeedsFromBottom() {
        refreshLayout.setRefreshing(false);
        adapter.setMoreDataAvailable(true);
        adapter.notifyDataChanged();
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }

    private void setErrorView() {
        ImageView imgBlank = errorView.findViewById(R.id.img_blank);
        // Feature 46 gets the user-group blank image; every other feature gets the social-stream
        // image.
        imgBlank.setImageResource(featureId == 46 ?
                R.drawable.blank_user_group_indicator : R.drawable.blank_social_stream_indicator);
        // The empty text comes from CommonsDAO for this feature id, with app string 1022 passed
        // along.
        String noRecord = CommonsDAO.getModuleEmptyText(featureId, AppStringsDAO.getAppString(getActivity(), 1022));
        TextView txtError = errorView.findViewById(R.id.txt_err);
        txtError.setText(noRecord);
    }

    private void loadInitialFeeds() {
        new GetFeedTask(Constants.Load.New).execute();
    }

    /**
     * The toast needs a context, so it is skipped when the fragment is detached; the adapter's
     * error footer is shown either way, and its retry listener is set in onActivityCreated.
     */
    public void showBottomLoadErrorView() {
        Context mContext = getContext();
        if (mContext != null)
            CommonUtil.showToast(mContext, AppStringsDAO.getAppString(mContext, 1021));
        adapter.showErrorView(true);
    }

    /**
     * Maps the tab to the feed type sent to the API: "fav", "anc", an empty string for All, and
     * null for Search and Detail.
     */
    public String getFeedType() {
        switch (tab) {
            case Favorite:
                return "fav";
            case Announcement:
                return "anc";
            case All:
                return "";
            default:
                return null;
        }
    }

    /**
     * The empty view appears only when requested and the list is empty, and it hides the retry
     * view so both are never shown. A false argument just hides the empty view.
     */
    private void showEmptyListIndicator(boolean show) {
        JSONArray array = adapter.getFeeds();
        if (show && array.length() == 0) {
            errorView.setVisibility(View.VISIBLE);
            retryErrorView.setVisibility(View.GONE);
        } else
            errorView.setVisibility(View.GONE);
        // Filled lists get the list background colour, which needs a context; empty lists, or a
        // detached fragment, get white.
        if (array.length() > 0 && getContext() != null)
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.social_stream_list_background));
        else
            recyclerView.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(favoriteReceiver,
                new IntentFilter(SocialStreamFragment.BROADCAST_FAVORITE));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(reportReceiver,
                new IntentFilter(SocialStreamFragment.BROADCAST_REPORT));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(reloadReceiver,
                new IntentFilter(SocialStreamFragment.BROADCAST_RELOAD));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshActionReceiver,
                new IntentFilter(SocialStreamFragment.BROADCAST_REFRESH_ACTION));
        // The search receiver is registered under the same condition that onPause uses to
        // unregister it; tab and userGroupChat are set only in onActivityCreated, so both checks
        // agree.
        if (tab == SocialTab.Search || userGroupChat)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(searchReceiver,
                    new IntentFilter(SocialStreamFragment.BROADCAST_SEARCH));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favoriteReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reportReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshActionReceiver);
        if (tab == SocialTab.Search || userGroupChat)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(searchReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A static call on the adapter class, made when the fragment is destroyed.
        SocialStreamAdapter.clearProfileNameArray();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Fragments in the activity are offered the same context item until one returns true; the
        // order check below keeps tabs that did not create the menu from acting on it.
        switch (item.getItemId()) {
            case R.id.option_edit:
                // the menu item order carries the ordinal of the tab that created it
                if (item.getOrder() == tab.ordinal()) {
                    //get the clicked item
                    try {
                        // Sends the selected feed, looked up by the item's group id, to
                        // SocialStreamActivity as an Edit action; if the lookup throws, the error
                        // is logged and the item goes to super.
                        Intent intent = new Intent("SocialStreamActivity.BROADCAST_ACTION");
                        intent.putExtra("extra_action", SocialStreamAdapter.Action.Edit);
                        intent.putExtra("extra_feed",
                                adapter.getFeeds().optJSONObject(item.getGroupId()).toString());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.option_delete:
                if (item.getOrder() == tab.ordinal()) {
                    // The feed id is looked up before the dialog opens, so the dialog's callback
                    // deletes that exact feed.
                    int feedId = adapter.getFeeds().optJSONObject(item.getGroupId()).optInt("id");
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.application_name)
                            .setMessage(AppStringsDAO.getAppString(getActivity(), 1312))
                            .setCancelable(true)
                            .setPositiveButton(AppStringsDAO.getAppString(getActivity(), 1035), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new DeleteFeedTask(feedId).execute();
                                }
                            })
                            .setNegativeButton(AppStringsDAO.getAppString(getActivity(), 1000), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                    // Button colours are set after show(), because AlertDialog creates its buttons
                    // only when it is shown.
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                    alertDialog.show();
                    return true;
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Deletes one feed on the server behind a progress dialog; on code 200 it broadcasts a Delete
     * refresh action, so every resumed tab, this one included, removes the row.
     */
    private class DeleteFeedTask extends AsyncTask<Void, Void, Integer> {
        private final int feedId;
        private JSONObject response;

        DeleteFeedTask(int feedId) {
            this.feedId = feedId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(AppStringsDAO.getAppString(getContext(), 1084));
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            response = SocialStreamAPI.deleteFeed(feedId);
            return response.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            stopProgressDialog();
            // The dialog is stopped first, then the result is dropped if the fragment has
            // detached, since the broadcast and snackbar need a context.
            if (getContext() == null) return;
            if (code == 200) {
                Intent intent = new Intent(BROADCAST_REFRESH_ACTION);
                intent.putExtra("extra_action", SocialStreamAdapter.Action.Delete);
                intent.putExtra("extra_id", feedId);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else
                ErrorsDAO.showSnackbarError(getContext(), recyclerView, response);
        }
    }

    /**
     * Runs one page request off the main thread; load picks the API call and how results merge,
     * resultJson and resultArrays are filled in doInBackground and read in onPostExecute.
     */
    private class GetFeedTask extends android.os.AsyncTask<String, Void, Integer> {
        private Constants.Load load;
        private boolean autoRefresh;
        private JSONObject resultJson;
        private JSONArray resultArrays;

        GetFeedTask(Constants.Load load) {
            this.load = load;
        }

        /**
         * autoRefresh matters only on Top loads, where it swaps scrolling for the new-stories
         * banner.
         */
        public GetFeedTask(Constants.Load load, boolean autoRefresh) {
            this.load = load;
            this.autoRefresh = autoRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner shows only on a New load with an empty list, so a reload over existing
            // rows keeps them visible; any load hides the empty view.
            if (load == Constants.Load.New) {
                if (isFeedEmpty())
                    progressBar.setVisibility(View.VISIBLE);
                retryErrorView.setVisibility(View.GONE);
            }
            showEmptyListIndicator(false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Detail tab: New fetches the selected feed with its parent id. Top and Bottom fetch
            // from the root, the feed itself if p_id is empty or "0", otherwise its parent.
            // Example: id 42 with p_id 7 uses "7"; p_id "0" uses "42".
            if (tab == SocialTab.Detail) {
                // Show only the replies with the selected Feed
                String feedId = feed.optString("id");
                String parentId = feed.optString("p_id");
                if (load == Constants.Load.New) {
                    resultJson = SocialStreamAPI.getFeedDetail(feedId, parentId, null, null);
                } else if (load == Constants.Load.Bottom) {
                    // load by the parent feed when the selected feed is a reply
                    String detailId = TextUtils.isEmpty(parentId) || parentId.equals("0") ? feedId : parentId;
                    // Bottom passes the last row's timestamp as the fourth argument; Top passes
                    // the top timestamp as the third.
                    resultJson = SocialStreamAPI.getFeedDetail(detailId, "0", null, adapter.getLastFeedTimestamp());
                } else if (load == Constants.Load.Top) {
                    String detailId = TextUtils.isEmpty(parentId) || parentId.equals("0") ? feedId : parentId;
                    resultJson = SocialStreamAPI.getFeedDetail(detailId, "0", adapter.getTopFeedTimestamp(true), null);
                }
            } else {

                // Other tabs: user group chat swaps the calls, so Bottom asks getNewFeeds and Top
                // asks getNextFeeds, the reverse of the normal tabs.
                if (load == Constants.Load.New)
                    resultJson = SocialStreamAPI.getInitialFeeds(getFeedType(), query, tab, groupType, rowId);
                else if (load == Constants.Load.Bottom) {
                    // user group chat is shown in reverse order
                    if (userGroupChat)
                        resultJson = SocialStreamAPI.getNewFeeds(getFeedType(), query,
                                adapter.getLastFeedTimestamp(), tab, groupType, rowId);
                    else
                        resultJson = SocialStreamAPI.getNextFeeds(getFeedType(), query,
                                adapter.getLastFeedTimestamp(), tab, groupType, rowId);
                } else if (load == Constants.Load.Top) {
                    if (userGroupChat)
                        resultJson = SocialStreamAPI.getNextFeeds(getFeedType(), query,
                                adapter.getTopFeedTimestamp(false), tab, groupType, rowId);
                    else
                        resultJson = SocialStreamAPI.getNewFeeds(getFeedType(), query,
                                adapter.getTopFeedTimestamp(false), tab, groupType, rowId);
                }
            }
            // Feeds are extracted only on code 200; any other code goes to onPostExecute's failure
            // branch.
            int code = resultJson.optInt("code");
            if (code == 200) {
                resultArrays = resultJson.optJSONArray("feeds");
                // Detail Top and Bottom results may include the root (p_id 0), which is already
                // shown as row 0, so the first such entry is removed and the loop stops because
                // removal shifts the indexes.
                if (tab == SocialTab.Detail && (load == Constants.Load.Bottom || load == Constants.Load.Top)) {
                    try {
                        for (int i = 0; i < resultArrays.length(); i++)
                            if (resultArrays.optJSONObject(i).optInt("p_id") == 0) {
                                // we don't want to show the parent
                                resultArrays = CommonUtil.removeFromJSONArray(resultArrays, i);
                                break;
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer response) {
            super.onPostExecute(response);
            // The New-load spinner is hidden whatever the result, even when the fragment has
            // detached.
            if (load == Constants.Load.New) {
                progressBar.setVisibility(View.GONE);
            }
            FragmentActivity act = getActivity();
            // Nothing else is touched if the fragment is detached or the task was cancelled; in
            // that case the adapter's loading flag is not cleared either.
            if (act != null && !isCancelled()) {

                if (response == 200) {

                    if (resultArrays != null && resultArrays.length() > 0) {
                        // The size before merging is the start index for range inserts of appended
                        // rows.
                        int preSize = adapter.getFeeds().length();
                        // A New load replaces the list. Group chat jumps to the last row and turns
                        // load-more off; other tabs keep load-more on only for more than 10
                        // results, so 10 gives false and 11 gives true.
                        if (load == Constants.Load.New) {
                            adapter.resetFeeds();
                            adapter.appendToFeeds(resultArrays, true);
                            adapter.notifyDataChanged();
                            showEmptyListIndicator(false);
                            // Implementation as user group chat
                            if (userGroupChat) {
                                adapter.setMoreDataAvailable(false);
                                recyclerView.scrollToPosition(resultArrays.length() - 1);
                            } else
                                adapter.setMoreDataAvailable(!(resultArrays.length() <= 10));
                        } else if (load == Constants.Load.Top) {
                            // A Top load adds rows at the front; the range insert below starts at
                            // 0, or at 1 on Detail to stay below the parent row.
                            adapter.appendToFeeds(resultArrays, false);
                            // Implementation as user group chat
                            if (userGroupChat) {
                                recyclerView.smoothScrollToPosition(resultArrays.length() - 1);
                            } else if (!autoRefresh) {
                                // smooth scroll only when close to the top, otherwise jump
                                int currentY = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                                // Example: first visible row 3 scrolls smoothly to 0, while row 25
                                // jumps there.
                                if (currentY < 10)
                                    recyclerView.smoothScrollToPosition(0);
                                else
                                    recyclerView.scrollToPosition(0);
                            } else {
                                // on auto refresh only show the new stories indicator
                                Animation anim = AnimationUtils.loadAnimation(act, R.anim.push_down_in);
                                newStories.startAnimation(anim);
                                newStories.setVisibility(View.VISIBLE);
                            }
                            if (tab == SocialTab.Detail) //this is because of the parent being added at the top
                                adapter.notifyItemRangeInserted(1, resultArrays.length());
                            else
                                adapter.notifyItemRangeInserted(0, resultArrays.length());
                            refreshLayout.setRefreshing(false);
                        } else if (load == Constants.Load.Bottom) {
                            // A Bottom load appends at the end. Group chat inserts the range,
                            // turns load-more off and scrolls to the new last position.
                            adapter.appendToFeeds(resultArrays, true);
                            // Implementation as user group chat
                            if (userGroupChat) {
                                // The new feeds start at the old size. With 20 feeds and 5 new
                                // ones, the range is 20 to 24.
                                adapter.notifyItemRangeInserted(preSize, resultArrays.length());
                                adapter.setMoreDataAvailable(false);
                                recyclerView.smoothScrollToPosition(preSize + resultArrays.length());
                            } else {
                                // A single result uses a full refresh instead of a range insert;
                                // the more-than-10 load-more rule matches the New load.
                                if (resultArrays.length() > 1)
                                    adapter.notifyItemRangeInserted(preSize, resultArrays.length());
                                else {
                                    adapter.notifyDataChanged();
                                }
                                adapter.setMoreDataAvailable(!(resultArrays.length() <= 10));
                            }
                        }
                    } else {
                        // No results: Bottom turns off load-more and shows the end-of-list toast
                        // (app string 1355) only when more than 7 rows exist; New shows the empty
                        // view; Top stops the spinner and toasts only in group chat.
                        if (load == Constants.Load.Bottom) {
                            adapter.setMoreDataAvailable(false);
                            if (adapter.getItemCount() > 7)
                                CommonUtil.showToast(act, AppStringsDAO.getAppString(act, 1355));
                            showEmptyListIndicator(true);
                            adapter.notifyDataChanged();
                        } else if (load == Constants.Load.New) {
                            showEmptyListIndicator(true);
                        } else if (load == Constants.Load.Top) {
                            refreshLayout.setRefreshing(false);
                            if (userGroupChat)
                                CommonUtil.showToast(act, AppStringsDAO.getAppString(act, 1355));
                        }
                    }
                } else {
                    //on failure
                    refreshLayout.setRefreshing(false);
                    // Code -1 is treated as offline: New shows the offline view only if the list
                    // is empty, Bottom shows the footer error, and Top only stops the spinner.
                    if (response == -1) {
                        // offline
                        if (load == Constants.Load.New) {
                            if (isFeedEmpty())
                                retryErrorView.showOfflineError();
                        } else if (load == Constants.Load.Bottom) {
                            showBottomLoadErrorView();
                        }
                    } else {
                        // Other failures use the full error view when nothing is listed, and a
                        // snackbar over existing rows.
                        if (isFeedEmpty())
                            retryErrorView.showError(R.drawable.ic_error_unknown, ErrorsDAO.getErrorMessage(act, resultJson));
                        else
                            ErrorsDAO.showSnackbarError(act, recyclerView, resultJson);
                    }
                }
                // Cleared after every result handled here, success or failure.
                adapter.setLoading(false);
            }
        }
    }

}
