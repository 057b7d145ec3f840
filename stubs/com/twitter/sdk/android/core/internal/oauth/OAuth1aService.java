/*
 * Stand-in for Twitter Kit internals: the OAuth 1.0a sign-in, with no Twitter server. Request and
 * access tokens are made up locally, for any consumer key (an empty one too), so the app's own
 * sign-in code runs without a real key; the user's sign-in on the authorise page is played by
 * authorize(...), which gives the verifier the callback URL would carry. Answers come on the main
 * thread.
 */
package com.twitter.sdk.android.core.internal.oauth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.internal.TwitterApi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OAuth1aService {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** oauth_verifier to the request token it was given for and the user who signed in. */
    private static final Map<String, OAuthResponse> AUTHORIZED = new HashMap<>();

    private final TwitterCore twitterCore;
    private final TwitterApi api;

    public OAuth1aService(TwitterCore twitterCore, TwitterApi api) {
        this.twitterCore = twitterCore;
        this.api = api;
    }

    /** Gives a request token whatever the consumer key. */
    public void requestTempToken(final Callback<OAuthResponse> callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.success(new Result<>(new OAuthResponse(newToken(), null, 0L), null));
            }
        });
    }

    public String getAuthorizeUrl(TwitterAuthToken requestToken) {
        return Uri.parse(api.getBaseHostUrl() + "/oauth/authorize").buildUpon()
                .appendQueryParameter("oauth_token", requestToken.token).build().toString();
    }

    public String buildCallbackUrl(TwitterAuthConfig authConfig) {
        return Uri.parse("twittersdk://callback").buildUpon()
                .appendQueryParameter("app", authConfig.getConsumerKey()).build().toString();
    }

    /** Succeeds only with a verifier authorize gave for this request token; a verifier works once. */
    public void requestAccessToken(final Callback<OAuthResponse> callback, final TwitterAuthToken requestToken,
                                   String verifier) {
        final OAuthResponse signedIn;
        synchronized (AUTHORIZED) {
            signedIn = AUTHORIZED.remove(verifier);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (signedIn == null || !signedIn.authToken.token.equals(requestToken.token)) {
                    callback.failure(new TwitterAuthException("Failed to get access token: invalid oauth_verifier"));
                } else {
                    callback.success(new Result<>(new OAuthResponse(newToken(), signedIn.userName, signedIn.userId), null));
                }
            }
        });
    }

    /**
     * Stand-in only: the user signs in as screenName on the authorise page of this request token.
     * Returns the oauth_verifier Twitter would append to the callback URL.
     */
    public static String authorize(String requestToken, long userId, String screenName) {
        String verifier = UUID.randomUUID().toString();
        synchronized (AUTHORIZED) {
            AUTHORIZED.put(verifier, new OAuthResponse(new TwitterAuthToken(requestToken, null), screenName, userId));
        }
        return verifier;
    }

    private static TwitterAuthToken newToken() {
        return new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }
}
