/* Stand-in for Twitter Kit models: a photo attached to a tweet. */
package com.twitter.sdk.android.core.models;

public class MediaEntity {

    public final String mediaUrl;
    public final String mediaUrlHttps;

    public MediaEntity(String mediaUrl, String mediaUrlHttps) {
        this.mediaUrl = mediaUrl;
        this.mediaUrlHttps = mediaUrlHttps;
    }
}
