/* Stand-in for Twitter Kit models: the answer to a media upload. */
package com.twitter.sdk.android.core.models;

public class Media {

    public final long mediaId;
    public final String mediaIdString;

    public Media(long mediaId) {
        this.mediaId = mediaId;
        this.mediaIdString = String.valueOf(mediaId);
    }
}
