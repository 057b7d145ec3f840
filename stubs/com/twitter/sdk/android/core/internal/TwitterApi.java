/* Stand-in for Twitter Kit internals: the API host the stand-in calls are addressed to. */
package com.twitter.sdk.android.core.internal;

public class TwitterApi {

    public static final String BASE_HOST_URL = "https://api.twitter.com";

    public TwitterApi() {
    }

    public String getBaseHostUrl() {
        return BASE_HOST_URL;
    }
}
