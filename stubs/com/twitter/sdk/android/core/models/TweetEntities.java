/* Stand-in for Twitter Kit models: the entities of a tweet (only its media here). */
package com.twitter.sdk.android.core.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TweetEntities {

    public final List<MediaEntity> media;

    public TweetEntities(List<MediaEntity> media) {
        this.media = Collections.unmodifiableList(new ArrayList<>(media));
    }
}
