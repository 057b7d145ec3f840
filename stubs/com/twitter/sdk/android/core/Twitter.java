/* Stand-in for Twitter Kit core: the kit's entry point; initialize hands the auth config to TwitterCore. */
package com.twitter.sdk.android.core;

public class Twitter {

    private Twitter() {
    }

    public static void initialize(TwitterConfig config) {
        TwitterCore.getInstance().setAuthConfig(config.twitterAuthConfig);
    }
}
