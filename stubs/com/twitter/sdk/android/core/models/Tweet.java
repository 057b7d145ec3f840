/* Stand-in for Twitter Kit models: a tweet. Tweets are equal when their ids are, as in Twitter Kit. */
package com.twitter.sdk.android.core.models;

public class Tweet {

    public final long id;
    public final String createdAt;
    public final String text;
    public final String source;
    public final User user;
    public final Long inReplyToStatusId;
    public final TweetEntities entities;
    /** Null when the tweet has no media. */
    public final TweetEntities extendedEntities;

    public Tweet(long id, String createdAt, String text, String source, User user, Long inReplyToStatusId,
                 TweetEntities entities, TweetEntities extendedEntities) {
        this.id = id;
        this.createdAt = createdAt;
        this.text = text;
        this.source = source;
        this.user = user;
        this.inReplyToStatusId = inReplyToStatusId;
        this.entities = entities;
        this.extendedEntities = extendedEntities;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tweet && ((Tweet) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) id;
    }
}
