/*
 * Shows one social stream tab as a RecyclerView list of feed JSON objects, followed by a footer
 * row while more pages exist or a load failed. Callers fill and edit the feed array and announce
 * changes; binding the footer calls the load-more listener once, until setLoading(false) allows
 * another call. Like and report taps flip the row at once, send the change to SocialStreamAPI in
 * the background and broadcast the result. Reply and detail taps go out as local broadcasts, edit
 * and delete as context menu items, and reply mentions are named from a static cache shared by
 * every adapter.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.ralnevel.android.ui.TextLinkClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;

/**
 * Feed rows of one social stream tab, kept as the server's JSON objects, plus a last row that
 * loads more (or offers a retry). Feed keys: id, p_id, p_profile_id, usr_id ("1" = system user),
 * usr_nm, usr_pic, usr_job, usr_company, ts (seconds), feed, media, liked, likes, reported, replies.
 */
public class SocialStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kinds of feed action sent in the extra_action extra of the feed action broadcast; this
     * adapter sends only Reply and Detail.
     */
    public enum Action {
        New,
        Reply,
        Edit,
        Delete,
        Detail
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * View types: positions below feeds.length() are feeds, the one after them is the footer.
     */
    private static final int TYPE_FEED = 0;
    private static final int TYPE_LOAD_MORE = 1;

    /**
     * Names of the profiles replied to, by profile id, shared by all tabs.
     */
    private static final HashMap<String, String> profileNames = new HashMap<>();

    private final Context context;
    private final SocialStreamFragment.SocialTab tab;
    /**
     * Replaced rather than cleared by resetFeeds and by a prepend in appendToFeeds, so an array
     * taken earlier from getFeeds may be the old one.
     */
    private JSONArray feeds = new JSONArray();
    /**
     * moreDataAvailable or showError adds the footer row; loading keeps the footer from asking for
     * another page while one is pending.
     */
    private boolean moreDataAvailable;
    private boolean loading;
    private boolean showError;
    private OnLoadMoreListener loadMoreListener;
    private View.OnClickListener retryListener;

    public SocialStreamAdapter(Context context, SocialStreamFragment.SocialTab tab, String groupType) {
        this.context = context;
        this.tab = tab;
    }

    public static void clearProfileNameArray() {
        profileNames.clear();
    }

    /**
     * Changes nothing on screen by itself; the caller must announce it.
     */
    public void resetFeeds() {
        feeds = new JSONArray();
    }

    public JSONArray getFeeds() {
        return feeds;
    }

    /**
     * atEnd false puts the new feeds first (after the parent feed in the detail tab).
     */
    public void appendToFeeds(JSONArray newFeeds, boolean atEnd) {
        if (atEnd) {
            for (int i = 0; i < newFeeds.length(); i++) {
                feeds.put(newFeeds.opt(i));
            }
        } else {
            // A prepend rebuilds the array as the kept parent, the new feeds, then the rest. E.g.
            // feeds [P, A, B] and new [X, Y] become [P, X, Y, A, B] in the detail tab and [X, Y,
            // P, A, B] elsewhere. No change is announced here.
            int keep = (tab == SocialStreamFragment.SocialTab.Detail && feeds.length() > 0) ? 1 : 0;
            JSONArray merged = new JSONArray();
            for (int i = 0; i < keep; i++) {
                merged.put(feeds.opt(i));
            }
            for (int i = 0; i < newFeeds.length(); i++) {
                merged.put(newFeeds.opt(i));
            }
            for (int i = keep; i < feeds.length(); i++) {
                merged.put(feeds.opt(i));
            }
            feeds = merged;
        }
    }

    /**
     * Sets liked to 1 on the passed object itself before prepending it.
     */
    public void appendFavorited(JSONObject feed) {
        try {
            feed.put("liked", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray one = new JSONArray();
        one.put(feed);
        appendToFeeds(one, false);
        notifyItemInserted(0);
    }

    /**
     * The rows after the removed one are rebound on the handler, since their positions changed.
     */
    public void removeFeed(Handler handler, int feedId) {
        // A feed id not in the list is ignored.
        final int index = indexOf(feedId);
        if (index < 0) {
            return;
        }
        feeds.remove(index);
        notifyItemRemoved(index);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Rebinds from the removed index to the end, footer included: removing index 2 of
                // 5 feeds with a footer leaves a count of 5, so positions 2 to 4 are rebound.
                notifyItemRangeChanged(index, getItemCount() - index);
            }
        });
    }

    public void updateReplyCount(int feedId) {
        JSONObject feed = getFeed(feedId);
        if (feed != null) {
            // optInt gives 0 for a missing count, so such a feed shows 1 after a reply.
            put(feed, "replies", feed.optInt("replies") + 1);
            notifyItemChanged(indexOf(feedId));
        }
    }

    public void updateReportStatus(int feedId, boolean reported) {
        JSONObject feed = getFeed(feedId);
        if (feed != null) {
            put(feed, "reported", reported ? 1 : 0);
            notifyItemChanged(indexOf(feedId));
        }
    }

    /**
     * The like count only moves when the state changes, so repeated updates are harmless.
     */
    public void updateLikeStatus(int feedId, boolean liked) {
        JSONObject feed = getFeed(feedId);
        // Only acts when the requested state differs from the stored one. The count is clamped at
        // 0: unliking a feed with likes 0 leaves 0, not -1.
        if (feed != null && (feed.optInt("liked") == 1) != liked) {
            put(feed, "liked", liked ? 1 : 0);
            put(feed, "likes", Math.max(0, feed.optInt("likes") + (liked ? 1 : -1)));
            notifyItemChanged(indexOf(feedId));
        }
    }

    /** The load-more row comes or goes with the flag; the list is told, as callers may only announce the feeds. */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        // The footer was shown if either flag was set. Turning paging on clears the error, as the
        // footer then shows progress. E.g. with 10 feeds and no footer, setting true inserts
        // position 10; with a progress footer, setting false removes position 10 unless an error
        // keeps it as a retry row.
        boolean hadFooter = this.moreDataAvailable || showError;
        this.moreDataAvailable = moreDataAvailable;
        if (moreDataAvailable) {
            showError = false;
        }
        if (hadFooter && !moreDataAvailable && !showError) {
            notifyItemRemoved(feeds.length());
        } else if (!hadFooter && moreDataAvailable) {
            notifyItemInserted(feeds.length());
        }
    }

    public void setLoading(boolean loading) {
        // The footer binding sets this to true itself; the caller must set it back to false after
        // a page arrives or fails, or the footer never asks again.
        this.loading = loading;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void showErrorView(boolean show) {
        // A full refresh is sent since the footer may appear, disappear or switch between progress
        // and retry.
        showError = show;
        notifyDataSetChanged();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setRetryListener(View.OnClickListener retryListener) {
        this.retryListener = retryListener;
    }

    public String getLastFeedTimestamp() {
        // optJSONObject returns null for an index out of range, so an empty list gives null; ts
        // comes back as a string.
        JSONObject feed = feeds.optJSONObject(feeds.length() - 1);
        return feed == null ? null : feed.optString("ts");
    }

    /**
     * In the detail tab the parent feed at the top is skipped.
     */
    public String getTopFeedTimestamp(boolean isDetail) {
        // With only the parent feed present in the detail tab, index 1 is out of range and null
        // comes back.
        JSONObject feed = feeds.optJSONObject(isDetail ? 1 : 0);
        return feed == null ? null : feed.optString("ts");
    }

    private int indexOf(int feedId) {
        // Linear search on the id key; the first match wins, -1 when none.
        for (int i = 0; i < feeds.length(); i++) {
            JSONObject feed = feeds.optJSONObject(i);
            if (feed != null && feed.optInt("id") == feedId) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject getFeed(int feedId) {
        int index = indexOf(feedId);
        return index < 0 ? null : feeds.optJSONObject(index);
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer when paging is on or a load failed.
        return feeds.length() + (moreDataAvailable || showError ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < feeds.length() ? TYPE_FEED : TYPE_LOAD_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FEED) {
            return new FeedHolder(this, inflater.inflate(R.layout.social_feed_listitem, parent, false));
        }
        return new LoadMoreHolder(inflater.inflate(R.layout.social_feed_load_more, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FeedHolder) {
            ((FeedHolder) holder).bind(feeds.optJSONObject(position));
        } else {
            LoadMoreHolder loadMoreHolder = (LoadMoreHolder) holder;
            loadMoreHolder.progressBar.setVisibility(showError ? View.GONE : View.VISIBLE);
            loadMoreHolder.txtRetry.setVisibility(showError ? View.VISIBLE : View.GONE);
            // Binding a progress footer means the user reached the end, so the next page is
            // requested; loading is set first so that rebinding the footer while the page loads
            // asks only once.
            if (!showError && !loading && loadMoreListener != null) {
                loading = true;
                loadMoreListener.onLoadMore();
            }
        }
    }

    private void sendFeedAction(Action action, JSONObject feed) {
        // The feed travels as a JSON string, so receivers never get this adapter's object.
        Intent intent = new Intent(SocialStreamActivity.BROADCAST_FEED_ACTION);
        intent.putExtra("extra_action", action);
        intent.putExtra("extra_feed", feed.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The row shows the new state at once; the broadcast tells every tab the server's answer, and
     * the tabs roll the state back when it failed.
     */
    private void postLikeOrReport(final JSONObject feed, final boolean isLike) {
        final int feedId = feed.optInt("id");
        // The new state is the opposite of the stored one: liked 1 gives false (unlike), anything
        // else gives true.
        final boolean value = feed.optInt(isLike ? "liked" : "reported") != 1;
        if (isLike) {
            updateLikeStatus(feedId, value);
        } else {
            updateReportStatus(feedId, value);
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                // Runs off the main thread; the result goes out from onPostExecute on the main
                // thread.
                return isLike ? SocialStreamAPI.likeFeed(feedId, value) : SocialStreamAPI.reportFeed(feedId, value);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // Receivers get the server result, the state asked for, the feed id, the sending
                // tab and the feed's JSON at this moment.
                Intent intent = new Intent(isLike ? SocialStreamFragment.BROADCAST_FAVORITE : SocialStreamFragment.BROADCAST_REPORT);
                intent.putExtra("extra_result", result.toString());
                intent.putExtra("extra_action", value);
                intent.putExtra("extra_id", feedId);
                intent.putExtra("extra_from_tab", tab);
                intent.putExtra("extra_feed", feed.toString());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }.execute();
    }

    private static void put(JSONObject feed, String key, int value) {
        try {
            feed.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static class LoadMoreHolder extends RecyclerView.ViewHolder {
        final View progressBar;
        final TextView txtRetry;

        LoadMoreHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
            txtRetry = view.findViewById(R.id.txtRetry);
        }
    }

    /**
     * One feed row. Its static helpers also fill the feed block of the post screen.
     */
    public static class FeedHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        private final SocialStreamAdapter adapter;
        private final RoundedImageView ivUserPic;
        private final CustomTextView txtTitle;
        private final CustomTextView txtSubTitle1;
        private final CustomTextView txtSubTitle2;
        private final TextView txtDate;
        private final LinkEnabledTextView txtDetail;
        private final ImageView imgPhoto;
        private final TextView txtLike;
        private final TextView txtReply;
        private final TextView txtReport;
        /**
         * The feed last bound; null until the first bind, and clicks are ignored until then.
         */
        private JSONObject feed;

        FeedHolder(SocialStreamAdapter adapter, View view) {
            super(view);
            this.adapter = adapter;
            ivUserPic = view.findViewById(R.id.iv_userPic);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtSubTitle1 = view.findViewById(R.id.txtSubTitle1);
            txtSubTitle2 = view.findViewById(R.id.txtSubTitle2);
            txtDate = view.findViewById(R.id.txtDate);
            txtDetail = view.findViewById(R.id.txtDetail);
            imgPhoto = view.findViewById(R.id.imgPhoto);
            txtLike = view.findViewById(R.id.txtLike);
            txtReply = view.findViewById(R.id.txtReply);
            txtReport = view.findViewById(R.id.txtReport);
            // The whole row handles taps and long presses; like, reply and report route their own
            // clicks through the same onClick.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
            txtLike.setOnClickListener(this);
            txtReply.setOnClickListener(this);
            txtReport.setOnClickListener(this);
        }

        void bind(JSONObject feed) {
            this.feed = feed;
            Context context = adapter.context;
            // usr_id "1" marks the system user, shown with the app icon and an app string as its
            // name instead of the sender's.
            boolean isSystemUser = feed.optString("usr_id").equalsIgnoreCase("1");
            ivUserPic.setDefaultImageResId(isSystemUser ? R.drawable.app_launcher_flat : R.drawable.default_people);
            setProfilePicture(ivUserPic, isSystemUser, feed);
            txtTitle.setText(isSystemUser ? AppStringsDAO.getAppString(context, 1368) : feed.optString("usr_nm"));
            setJob(txtSubTitle1, feed);
            setCompany(txtSubTitle2, feed);
            // ts is in seconds and Date takes milliseconds, so 60 becomes 60000.
            txtDate.setText(DateUtil.getFeedTimeString(context, new Date(feed.optLong("ts") * 1000),
                    DateUtil2.getFeedDisplayDate()));
            setFeedText(txtDetail, feed);
            // Image visibility is set on every bind, as a recycled row may still hold another
            // feed's state.
            setFeedMedia(imgPhoto, feed);
            txtLike.setSelected(feed.optInt("liked") == 1);
            txtLike.setText(String.valueOf(feed.optInt("likes")));
            txtReply.setText(String.valueOf(feed.optInt("replies")));
            txtReport.setSelected(feed.optInt("reported") == 1);
        }

        @Override
        public void onClick(View v) {
            if (feed == null) {
                return;
            }
            if (v == txtLike) {
                adapter.postLikeOrReport(feed, true);
            } else if (v == txtReport) {
                adapter.postLikeOrReport(feed, false);
            } else if (v == txtReply) {
                adapter.sendFeedAction(Action.Reply, feed);
            } else if (adapter.tab != SocialStreamFragment.SocialTab.Detail) {
                adapter.sendFeedAction(Action.Detail, feed);
            }
        }

        /**
         * Only the user's own feeds can be edited or deleted. The group id is the feed's index and
         * the order the tab, which the fragment checks.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // NO_POSITION means the holder has no current adapter row, so no menu is built.
            if (feed == null || position == RecyclerView.NO_POSITION
                    || !feed.optString("usr_id").equals(EventEdgeApplication.PROFILE_ID)) {
                return;
            }
            Context context = adapter.context;
            menu.add(position, R.id.option_edit, adapter.tab.ordinal(), AppStringsDAO.getAppString(context, 1314));
            menu.add(position, R.id.option_delete, adapter.tab.ordinal(), AppStringsDAO.getAppString(context, 1035));
        }

        /**
         * The system user shows the app icon; others their profile picture, if any.
         */
        static void setProfilePicture(RoundedImageView imageView, boolean isSystemUser, JSONObject feed) {
            String picture = feed.optString("usr_pic");
            // An empty usr_pic or the system user gets a null URL; otherwise the URL is the base
            // URL, the profile image path resource and usr_pic.
            if (isSystemUser || TextUtils.isEmpty(picture)) {
                imageView.setImageUrl(null, EventEdgeApplication.mImageLoader);
            } else {
                imageView.setImageUrl(UrlUtil.EE_BASE_URL + imageView.getContext().getString(R.string.profile_image_path)
                        + picture, EventEdgeApplication.mImageLoader);
            }
        }

        static void setJob(CustomTextView textView, JSONObject feed) {
            setOptionalText(textView, feed.optString("usr_job"));
        }

        static void setCompany(CustomTextView textView, JSONObject feed) {
            setOptionalText(textView, feed.optString("usr_company"));
        }

        private static void setOptionalText(TextView textView, String text) {
            // Empty text hides the view so a blank job or company takes no space; visibility is
            // set each call as rows are recycled.
            textView.setText(text);
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        /**
         * A reply starts with the mention of the profile replied to. A tapped hashtag starts a
         * search, a tapped web link opens in the web view.
         */
        static void setFeedText(LinkEnabledTextView textView, JSONObject feed) {
            String text = feed.optString("feed");
            // p_id above 0 marks a reply; a profile with no stored name adds no mention.
            if (feed.optInt("p_id") > 0) {
                String mention = getMention(feed.optString("p_profile_id"));
                if (!TextUtils.isEmpty(mention)) {
                    text = mention + " " + text;
                }
            }
            textView.setText(text);
            textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            textView.gatherLinksForText();
            textView.setOnTextLinkClickListener(new TextLinkClickListener() {
                @Override
                public void onTextLinkClick(View view, String clickedString) {
                    Context context = view.getContext();
                    // Hashtags go to the search broadcast; other taps first try mail or dialer,
                    // and only when that fails and the text is no @ mention is it opened as a web
                    // page, so a tapped @ mention opens nothing.
                    if (clickedString.startsWith("#")) {
                        Intent intent = new Intent(SocialStreamActivity.BROADCAST_START_SEARCH);
                        intent.putExtra(SocialStreamFragment.EXTRA_SEARCH_TEXT, clickedString);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else if (!CommonUtil.openMailOrDialer(context, clickedString) && !clickedString.startsWith("@")) {
                        context.startActivity(WebViewActivityNew.getIntent(context, clickedString, null, true));
                    }
                }
            });
        }

        static void setFeedMedia(ImageView imageView, JSONObject feed) {
            String media = feed.optString("media");
            if (TextUtils.isEmpty(media)) {
                imageView.setVisibility(View.GONE);
                return;
            }
            Context context = imageView.getContext();
            imageView.setVisibility(View.VISIBLE);
            EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + context.getString(R.string.social_stream_media_path)
                    + media, imageView, ContextCompat.getDrawable(context, R.drawable.speakerstandard));
        }

        /**
         * "@First_Last" for the profile, as the post screen writes mentions.
         */
        private static String getMention(String profileId) {
            // Names are kept in the shared map after their ProfileDAO lookup until
            // clearProfileNameArray. E.g. ' Ann  Marie Lee' trims to 'Ann  Marie Lee' and becomes
            // '@Ann__Marie_Lee', one underscore per space.
            String name = profileNames.get(profileId);
            if (name == null) {
                name = ProfileDAO.getName(profileId);
                profileNames.put(profileId, name);
            }
            return TextUtils.isEmpty(name) ? "" : "@" + name.trim().replace(' ', '_');
        }
    }
}
