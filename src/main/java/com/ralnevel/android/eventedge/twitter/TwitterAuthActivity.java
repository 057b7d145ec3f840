/*
 * Connects the app's OAuth screen to Twitter Kit's session store. onCreate launches OAuthActivity
 * once with the kit's auth config. onActivityResult turns the returned token, secret, user id and
 * screen name into a TwitterSession, makes it the active session and finishes with RESULT_OK, or
 * finishes with RESULT_CANCELED otherwise. The static helpers read or clear that same active
 * session through TwitterCore, which init configures.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.twitter.identity.OAuthActivity;
import com.ralnevel.android.eventedge.twitter.identity.OAuthController;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Signs the user in to Twitter through OAuthActivity and stores the session, returning RESULT_OK
 * once signed in; its static helpers set up Twitter Kit and read or clear the session.
 */
public class TwitterAuthActivity extends AppCompatActivity {

    /**
     * Lets onActivityResult ignore results that did not come from the OAuth screen.
     */
    private static final int REQ_OAUTH = 140;

    /**
     * Sets up Twitter Kit with the consumer key and secret of the string resources
     * twitter_consumer_key and twitter_consumer_secret.
     */
    public static void init(Context context) {
        TwitterAuthConfig authConfig = new TwitterAuthConfig(context.getString(R.string.twitter_consumer_key),
                context.getString(R.string.twitter_consumer_secret));
        Twitter.initialize(new TwitterConfig.Builder(context).twitterAuthConfig(authConfig).build());
    }

    public static boolean isLoggedIn() {
        return getTwitterSession() != null;
    }

    public static TwitterSession getTwitterSession() {
        return TwitterCore.getInstance().getSessionManager().getActiveSession();
    }

    /**
     * Clearing the active session makes isLoggedIn false, so the next reply goes through sign-in
     * again.
     */
    public static void logoutTwitter(Context context) {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside debug builds, FLAG_SECURE keeps the sign-in screen out of screenshots and screen
        // recordings.
        if (!EventEdgeApplication.isInDebug) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Launches only on first creation; after a recreation the OAuth screen is already open and
        // its result still arrives here, so launching again would open a second one.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, OAuthActivity.class);
            intent.putExtra("auth_config", TwitterCore.getInstance().getAuthConfig());
            startActivityForResult(intent, REQ_OAUTH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_OAUTH) {
            return;
        }
        // A missing user id extra becomes 0 in the session; any result other than OK with data
        // ends as RESULT_CANCELED.
        if (resultCode == RESULT_OK && data != null) {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra(OAuthController.EXTRA_TOKEN),
                    data.getStringExtra(OAuthController.EXTRA_TOKEN_SECRET));
            TwitterSession session = new TwitterSession(token, data.getLongExtra(OAuthController.EXTRA_USER_ID, 0),
                    data.getStringExtra(OAuthController.EXTRA_SCREEN_NAME));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Finishes in both branches, since this activity has no screen of its own once the OAuth
        // result is in.
        finish();
    }
}
