/*
 * Shows one tweet built entirely from intent extras. The static getIntent copies a Tweet's fields
 * into extras, and onCreate fills the layout from them. Tapping the attached image opens
 * PhotoStreamDetailActivity with a one-item photo array. The right action button starts a reply:
 * with an active Twitter session it opens NewTweetActivity at once, otherwise it runs
 * TwitterAuthActivity for a result and replies only when that returns RESULT_OK. onCreate keeps
 * tweetId and screenName in fields because reply needs them after login.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.photostream.PhotoStreamDetailActivity;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.List;

/**
 * Shows one tweet (extras tweetid, userscreenname, username, tweetsource, tweettext, imageurl,
 * createddate, media) and offers a reply through NewTweetActivity.
 */
public class TweetDetailActivity extends BaseActivity {

    /**
     * onActivityResult uses this code to tell a login result from others; results with any other
     * code are ignored there.
     */
    private static final int REQ_LOGIN = 1021;

    private long tweetId;
    private String screenName;

    /**
     * The intent for one tweet of a list, with the extras the tab fragments pass.
     */
    static Intent getIntent(Context context, Tweet tweet) {
        Intent intent = new Intent(context, TweetDetailActivity.class);
        intent.putExtra("tweetid", tweet.getId());
        intent.putExtra("userscreenname", tweet.user.screenName);
        intent.putExtra("username", tweet.user.name);
        intent.putExtra("tweetsource", tweet.source);
        intent.putExtra("tweettext", tweet.text);
        intent.putExtra("imageurl", tweet.user.profileImageUrlHttps);
        intent.putExtra("createddate", tweet.createdAt);
        // Only the first media entity's URL is forwarded, and the media extra is left out when the
        // tweet has no media or its first URL is empty.
        List<MediaEntity> mediaList = tweet.entities != null ? tweet.entities.media : null;
        if (mediaList != null && mediaList.size() > 0 && !TextUtils.isEmpty(mediaList.get(0).mediaUrl)) {
            intent.putExtra("media", mediaList.get(0).mediaUrl);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackButton();
        // Feature 14 is the Twitter module; the same number goes to the photo viewer as
        // extra_feature_id.
        setModuleNameByFeature(14);
        startFlipping();
        View view = inflater.inflate(R.layout.twitter_tweetitem, getMiddleContent());
        setRightActionBtn1Resource(R.drawable.tweet, true, false);

        Intent intent = getIntent();
        // If the extra is missing, tweetId is -1, and that is what a later reply forwards as
        // replyTo.
        tweetId = intent.getLongExtra("tweetid", -1);
        screenName = intent.getStringExtra("userscreenname");

        NetworkImageView userImage = (NetworkImageView) view.findViewById(R.id.iv_userimg);
        userImage.setDefaultImageResId(R.drawable.default_people);
        userImage.setImageUrl(intent.getStringExtra("imageurl"), EventEdgeApplication.mImageLoader);

        TextView userName = (TextView) view.findViewById(R.id.txt_user);
        userName.setTextSize(TwitterUtil.getDefaultTextSize());
        userName.setText(intent.getStringExtra("username"));
        ((TextView) view.findViewById(R.id.txt_handle)).setText("@" + screenName);

        TextView text = (TextView) view.findViewById(R.id.txt_text);
        text.setTextSize(TwitterUtil.getDefaultTextSize());
        text.setAutoLinkMask(Linkify.ALL);
        text.setText(intent.getStringExtra("tweettext"));

        // The raw createdAt text is parsed with the Twitter date format and reformatted for
        // display; if parsing fails, the unformatted string is shown instead.
        String time = intent.getStringExtra("createddate");
        try {
            time = DateUtil.getTWTimeString(this, DateUtil2.getTwitterDate().parse(time), DateUtil2.getTwitterDisplayDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String source = intent.getStringExtra("tweetsource");
        // The tweet source arrives as HTML, and Html.fromHtml strips the tags, so the label reads
        // as the time, a middle dot, then the client name.
        if (!TextUtils.isEmpty(source)) {
            time = time + " \u00b7 " + Html.fromHtml(source).toString();
        }
        ((TextView) view.findViewById(R.id.txt_tweet_time)).setText(time);

        LinearLayout lytMedia = (LinearLayout) view.findViewById(R.id.lytMedia);
        // Final so that the click listener below can capture it.
        final String media = intent.getStringExtra("media");
        if (TextUtils.isEmpty(media)) {
            lytMedia.setVisibility(View.GONE);
        } else {
            lytMedia.setVisibility(View.VISIBLE);
            // At most one image is shown, so the second slot is hidden and the new image fills
            // lyt1 with weight 1.
            lytMedia.findViewById(R.id.lyt2).setVisibility(View.GONE);
            NetworkImageView image = new NetworkImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            image.setDefaultImageResId(R.drawable.social_feed_default_back);
            image.setErrorImageResId(R.drawable.social_feed_default_back);
            image.setImageUrl(media, EventEdgeApplication.mImageLoader);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(media);
                }
            });
            ((LinearLayout) lytMedia.findViewById(R.id.lyt1)).addView(image);
        }
    }

    private void openMedia(String media) {
        try {
            // Wraps the single URL as a one-element array of {"image": url}, passed as the
            // photoArray string and opened at index 0 with the button flag off.
            JSONArray array = new JSONArray();
            array.put(new JSONObject().put("image", media));
            Intent intent = new Intent(this, PhotoStreamDetailActivity.class);
            intent.putExtra("photoArray", array.toString());
            intent.putExtra(TweetListAdapter.FLAG_SHOW_BTN, false);
            intent.putExtra("currentIndex", 0);
            intent.putExtra("extra_feature_id", 14);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reply() {
        Intent intent = new Intent(this, NewTweetActivity.class);
        intent.putExtra("replyTo", tweetId);
        // Prefills the mention with a trailing space so that the user's text starts after it.
        intent.putExtra("tweettext", "@" + screenName + " ");
        startActivity(intent);
    }

    @Override
    public void onRightActionButton1Click() {
        // There are three cases: when signed in, reply now; when online, sign in first; when
        // offline, show the offline message.
        if (TwitterAuthActivity.isLoggedIn()) {
            reply();
        } else if (NetworkUtil.isOnline(this)) {
            startActivityForResult(new Intent(this, TwitterAuthActivity.class), REQ_LOGIN);
        } else {
            showMessage(this, AppStringsDAO.getAppString(this, 1021));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replies only after a successful login; a failed or cancelled login leaves the screen
        // unchanged.
        if (requestCode == REQ_LOGIN && resultCode == RESULT_OK) {
            reply();
        }
    }

    /**
     * The other action buttons do nothing on this screen.
     */
    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }
}
