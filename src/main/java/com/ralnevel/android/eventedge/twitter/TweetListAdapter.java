/*
 * Binds a list of Twitter Kit tweets to list rows showing avatar, name, @handle, text, a formatted
 * time and up to four media thumbnails. getView reuses rows through a ViewHolder kept in the view
 * tag and refills every field on each call. When a tweet has media, setImageViews rebuilds the
 * thumbnail grid from scratch, and getImageview makes each thumbnail load through the
 * application's shared image loader. setListeners tags each thumbnail with its index and a JSON
 * list of all the tweet's media URLs, so one shared click listener can open
 * PhotoStreamDetailActivity at that image.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.photostream.PhotoStreamDetailActivity;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetListAdapter extends BaseAdapter  {

    /**
     * Intent extra key; the thumbnail click listener always sends false under it.
     */
    public static String FLAG_SHOW_BTN = "show_like_download";
    private LayoutInflater inflater;
    private List<Tweet> tweetList;
    /**
     * Read only when a row is first inflated, so it must be fixed before the list is shown.
     */
    private boolean toLinkyfy;
    private Context context;
    /**
     * Shared by every thumbnail: match parent on both axes with weight 1, so thumbnails added to
     * the same row layout split its space equally.
     */
    private LinearLayout.LayoutParams param;
    /**
     * Parses the raw createdAt string; displayDateFormat is handed to DateUtil to build the shown
     * time.
     */
    private SimpleDateFormat twitterDateFormat;
    private SimpleDateFormat displayDateFormat;

    TweetListAdapter(Context context, boolean linkify) {
        this.toLinkyfy = linkify;
        this.context = context;
        // Starts empty so getCount is 0 until setList supplies data.
        tweetList = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        twitterDateFormat = DateUtil2.getTwitterDate();
        displayDateFormat = DateUtil2.getTwitterDisplayDate();
    }

    /**
     * Keeps the caller's list by reference and does not refresh the view itself; null is accepted
     * and makes getCount return 0.
     */
    public void setList(List<Tweet> list) {
        this.tweetList = list;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (tweetList != null) {
            count = tweetList.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // With a list present, an out-of-range position throws from List.get rather than returning
        // null.
        return (tweetList != null ? tweetList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a tweet if the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Relies on tweetList being non-null, which holds because rows are only requested for
        // positions below getCount.
        Tweet tweet = tweetList.get(position);
        ViewHolder holder;

        User user;
        String userHandle;
        final List<MediaEntity> media;

        if (null == convertView) {
            convertView = inflater.inflate(R.layout.twitter_tweetitem, null);
            holder = new ViewHolder();

            holder.userImage = (NetworkImageView) convertView.findViewById(R.id.iv_userimg);
            holder.username = (TextView) convertView.findViewById(R.id.txt_user);
            holder.userHandle = (TextView) convertView.findViewById(R.id.txt_handle);
            holder.tweet_text = (TextView) convertView.findViewById(R.id.txt_text);
            holder.tweet_time = (TextView) convertView.findViewById(R.id.txt_tweet_time);
            holder.lytMedia = (LinearLayout) convertView.findViewById(R.id.lytMedia);


            // The placeholder avatar never changes, so it is set once per inflated row rather than
            // on every bind.
            holder.userImage.setDefaultImageResId(R.drawable.default_people);

            if(toLinkyfy) {
                holder.tweet_text.setAutoLinkMask(Linkify.ALL);
            }
            // store in the holder
            convertView.setTag(holder);

        } else {
            // get the holder
            holder = (ViewHolder) convertView.getTag();
        }
        // Reapplied on every bind so recycled rows also pick up the current default size.
        holder.tweet_text.setTextSize(TwitterUtil.getDefaultTextSize());
        holder.username.setTextSize(TwitterUtil.getDefaultTextSize());
        //update values
        user = tweet.user;

        // Setting a new URL on a recycled row replaces the previous tweet's avatar request.
        holder.userImage.setImageUrl(user.profileImageUrlHttps, EventEdgeApplication.mImageLoader);
        userHandle = user.screenName;
        holder.username.setText(user.name);
        holder.userHandle.setText("@" + userHandle);
        holder.tweet_text.setText(tweet.text);

        // Parse with the Twitter format, then format for display; on ParseException the raw
        // createdAt string is shown so the time field is never left with a stale value.
        try {
            String tm = DateUtil.getTWTimeString(context, twitterDateFormat.parse(tweet.createdAt),displayDateFormat);
            holder.tweet_time.setText(tm);
        } catch (ParseException e) {
            e.printStackTrace();
            holder.tweet_time.setText(tweet.createdAt);
        }

        // Only extendedEntities is consulted; without it the tweet is treated as having no media.
        media = tweet.extendedEntities != null ? tweet.extendedEntities.media : null;

        // Set Media Image
        if (media != null && media.size() > 0 && !TextUtils.isEmpty(media.get(0).mediaUrlHttps)) {
            holder.lytMedia.setVisibility(View.VISIBLE);
            setImageViews(media, holder.lytMedia);
        } else {
            holder.lytMedia.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is inflated.
     */
    static class ViewHolder {
        NetworkImageView userImage;
        TextView username;
        TextView userHandle;
        TextView tweet_text;
        TextView tweet_time;
        LinearLayout lytMedia;
    }

    /**
     * Expects at least one media entity, which getView ensures. Both rows are emptied first
     * because a recycled container still holds the previous tweet's thumbnails. Layout by count: 1
     * puts one image in the first row and hides the second; 2 puts one in each row; 3 puts two in
     * the first and one in the second; 4 or more shows only the first four, two per row, while the
     * JSON list still carries every URL, e.g. 5 entities give 4 thumbnails but 5 photos in the
     * detail screen.
     */
    private void setImageViews(List<MediaEntity> media, LinearLayout lytMedia) {

        LinearLayout rowLayout1 = (LinearLayout) lytMedia.findViewById(R.id.lyt1);
        LinearLayout rowLayout2 = (LinearLayout) lytMedia.findViewById(R.id.lyt2);

        rowLayout1.removeAllViews();
        rowLayout2.removeAllViews();

        NetworkImageView img1, img2, img3, img4;
        int size = media.size();

        // Each entry is an object with one "image" key holding the https URL, in media order, so
        // thumbnail index i matches entry i.
        JSONArray mediaArray = new JSONArray();
        for (MediaEntity entities : media) {
            JSONObject object = new JSONObject();
            try {
                object.put("image", entities.mediaUrlHttps);
                mediaArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        if (size == 1) {
            img1 = getImageview(media.get(0).mediaUrlHttps);
            setListeners(img1, 0, mediaArray);
            rowLayout1.addView(img1);
            // Visibility of the second row is set in every branch because a reused container may
            // have it hidden from an earlier single-image tweet.
            rowLayout2.setVisibility(View.GONE);
        } else if (size == 2) {
            rowLayout2.setVisibility(View.VISIBLE);
            img1 = getImageview(media.get(0).mediaUrlHttps);
            img2 = getImageview(media.get(1).mediaUrlHttps);
            // setPadding is in pixels; the 5-pixel right and bottom paddings leave gaps between
            // neighbouring thumbnails.
            img1.setPadding(0, 0, 5, 0);

            setListeners(img1, 0, mediaArray);
            setListeners(img2, 1, mediaArray);

            rowLayout1.addView(img1);
            rowLayout2.addView(img2);
            rowLayout2.setVisibility(View.VISIBLE);
        } else if (size == 3) {
            img1 = getImageview(media.get(0).mediaUrlHttps);
            img2 = getImageview(media.get(1).mediaUrlHttps);
            img3 = getImageview(media.get(2).mediaUrlHttps);

            img1.setPadding(0, 0, 5, 5);
            img2.setPadding(0, 0, 5, 0);

            setListeners(img1, 0, mediaArray);
            setListeners(img2, 1, mediaArray);
            setListeners(img3, 2, mediaArray);

            rowLayout1.addView(img1);
            rowLayout1.addView(img2);
            rowLayout2.addView(img3);
            rowLayout2.setVisibility(View.VISIBLE);
        } else {
            img1 = getImageview(media.get(0).mediaUrlHttps);
            img2 = getImageview(media.get(1).mediaUrlHttps);
            img3 = getImageview(media.get(2).mediaUrlHttps);
            img4 = getImageview(media.get(3).mediaUrlHttps);

            img1.setPadding(0, 0, 5, 5);
            img2.setPadding(0, 0, 5, 0);
            img3.setPadding(0, 0, 0, 5);

            setListeners(img1, 0, mediaArray);
            setListeners(img2, 1, mediaArray);
            setListeners(img3, 2, mediaArray);
            setListeners(img4, 3, mediaArray);

            rowLayout1.addView(img1);
            rowLayout1.addView(img2);
            rowLayout2.addView(img3);
            rowLayout2.addView(img4);
            rowLayout2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a fresh view on each call, cropped to fill its weighted cell, with the same
     * placeholder shown while loading and on error.
     */
    private NetworkImageView getImageview(String strUrl) {
        NetworkImageView view = new NetworkImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setLayoutParams(param);
        view.setDefaultImageResId(R.drawable.social_feed_default_back);
        view.setErrorImageResId(R.drawable.social_feed_default_back);
        view.setImageUrl(strUrl, EventEdgeApplication.mImageLoader);

        return view;
    }

    /**
     * All thumbnails of one tweet carry the same JSON string; only the position tag differs, which
     * lets one listener serve them all.
     */
    private void setListeners(NetworkImageView imgView, int position, JSONArray mediaArray) {
        imgView.setTag(R.id.key_tag_position, position);
        imgView.setTag(R.id.key_tag_array, mediaArray.toString());
        imgView.setOnClickListener(imageClickListener);
    }

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Unboxes the Integer stored by setListeners under the same key.
            int position = (int) v.getTag(R.id.key_tag_position);
            String mediaString = (String) v.getTag(R.id.key_tag_array);

            // Opens the photo detail screen with the full media list as a JSON string and the
            // tapped index as the starting photo.
            Intent intent = new Intent(context,PhotoStreamDetailActivity .class);
            intent.putExtra("photoArray", mediaString);
            intent.putExtra(FLAG_SHOW_BTN, false);
            intent.putExtra("currentIndex",position);
            intent.putExtra("extra_feature_id", 14);

            context.startActivity(intent);

        }
    };
}
