/* Stand-in for Twitter Kit models: the answer to a tweet search. */
package com.twitter.sdk.android.core.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Search {

    public final List<Tweet> tweets;

    public Search(List<Tweet> tweets) {
        this.tweets = Collections.unmodifiableList(new ArrayList<>(tweets));
    }
}
