/*
 * Compose screen for a tweet or a reply. A text watcher keeps a remaining-characters counter
 * current and enables the post button only for a length between one and the configured limit. The
 * text is prefilled from a "tweettext" extra or from the event's configured post term. On post, a
 * background thread checks the login and calls TwitterAPI.uploadTweet, while the activity finishes
 * at once without waiting for that thread.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Locale;

public class NewTweetActivity extends BaseActivity {

    private EditText editTweet;
    /**
     * -1 means a new tweet. Any other value is passed to the reply overload of uploadTweet.
     */
    private long replyTo;
    private TextView txt_charCount;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.twitter_newtweet, getMiddleContent());

        // The limit comes from a resource integer, not from a constant in this code.
        final int charLimit = getResources().getInteger(R.integer.post_char_limit);

        setModuleNameByFeature(14);
        startFlipping();
        
        txt_charCount = (TextView)findViewById(R.id.txt_charCount);
        
        editTweet = (EditText) view.findViewById(R.id.edit_tweet);
        editTweet.setHint(AppStringsDAO.getAppString(this, 1131));
        editTweet.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the length of editTweet's current text. With a limit of 140, 150 characters
                // give -10 and disable the button. An empty field gives 140, which also disables
                // it, so only 1 to 140 characters enable it. The counter shows "remaining/limit"
                // and goes negative when the text is over the limit.
                final int remainingCharCount = charLimit - editTweet.getText().toString().length();
                if (remainingCharCount < 0 || remainingCharCount >= charLimit) {
                    setRightActionBtn1Enabled(false);
                } else {
                    setRightActionBtn1Enabled(true);
                }
                txt_charCount.setText(String.format(Locale.getDefault(), "%d/%s", remainingCharCount, charLimit));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The extra takes precedence over the post term. The watcher is registered before this
        // append, so prefilled text already updates the counter and the button.
        if (getIntent().getStringExtra("tweettext") != null) {
            editTweet.append(getIntent().getStringExtra("tweettext"));
        } else if (!TextUtils
                .isEmpty(SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID))) {
            editTweet.append(SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID));
        }

        replyTo = getIntent().getLongExtra("replyTo", -1);

        setBackButton();
        setRightActionBtn1Resource(R.attr.save, true, true);
    }

    @Override
    public void onRightActionButton1Click() {
        onTweetClick();
    }

    /**
     * When offline, only a message is shown and the screen stays open. When online, the thread is
     * started and finish() is called right away, so the upload and the messages run after this
     * screen has closed.
     */
    public void onTweetClick() {
        if (NetworkUtil.isOnline(NewTweetActivity.this)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (TwitterAuthActivity.isLoggedIn()) {
                        final Intent intent = new Intent(NewTweetActivity.this, NewTweetActivity.class);
                        intent.putExtra("tweettext", editTweet.getText().toString());

                        // try to send the tweet
                        try {
                            // The default of -1 from getLongExtra selects the plain tweet. Any
                            // other value sends a reply.
                            if (replyTo == -1) {
                                TwitterAPI.uploadTweet(TwitterAuthActivity.getTwitterSession(), editTweet.getText().toString(),
                                    null, new Callback<Tweet>() {
                                        @Override
                                        public void success(Result<Tweet> result) {

                                        }

                                        @Override
                                        public void failure(TwitterException exception) {

                                        }
                                    });
                            } else {
                                TwitterAPI.uploadTweet(TwitterAuthActivity.getTwitterSession(), editTweet.getText().toString(),
                                    null, replyTo, new Callback<Tweet>() {
                                        @Override
                                        public void success(Result<Tweet> result) {

                                        }

                                        @Override
                                        public void failure(TwitterException exception) {

                                        }
                                    });
                            }
                            // The analytics event is logged once uploadTweet returns without
                            // throwing, whatever the callbacks later report.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    FlurryAgent.logEvent("TwitterSent");
                                    AnalyticsUtil.logEvent("TwitterSent");
                                }
                            });
                        } catch (final TwitterException exception) {
                            exception.printStackTrace();
                            try {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(NewTweetActivity.this, exception.getMessage());
                                    }
                                });
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A user who is not logged in sees the same app string that the offline
                        // branch shows.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showMessage(NewTweetActivity.this, AppStringsDAO.getAppString(NewTweetActivity.this,
                                        1021));
                            }
                        });
                    }
                }
            }).start();
            finish();
        } else {
            showMessage(this, AppStringsDAO.getAppString(this, 1021));
        }
    }

    @Override
    public void onLeftActionButton1Click() {
        // The back button returns result code 1 to the caller before closing.
        setResult(1);
        finish();
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }
}
