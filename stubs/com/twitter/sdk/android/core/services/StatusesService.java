/*
 * Stand-in for Twitter Kit's statuses service: tweets posted through update are kept in memory,
 * and userTimeline returns them newest first, honouring count, sinceId and maxId.
 */
package com.twitter.sdk.android.core.services;

import android.net.Uri;
import android.text.TextUtils;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.MediaEntity;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.TweetEntities;
import com.twitter.sdk.android.core.models.User;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Response;

public class StatusesService {

    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis());
    /** Newest first. */
    private static final List<Tweet> TWEETS = new ArrayList<>();
    private static final int DEFAULT_COUNT = 20;
    private static final int MAX_COUNT = 200;

    private final TwitterSession session;

    public StatusesService(TwitterSession session) {
        this.session = session;
    }

    static long nextId() {
        return LAST_ID.incrementAndGet();
    }

    /** Every posted tweet, newest first. */
    static List<Tweet> allTweets() {
        synchronized (TWEETS) {
            return new ArrayList<>(TWEETS);
        }
    }

    /** Posts as the session's user; mediaIds is a comma-separated list of uploaded media ids. */
    public Call<Tweet> update(final String status, final Long inReplyToStatusId, Boolean possiblySensitive,
                              Double latitude, Double longitude, String placeId, Boolean displayCoordinates,
                              Boolean trimUser, final String mediaIds) {
        return LocalCall.post("/1.1/statuses/update.json", new LocalCall.Work<Tweet>() {
            @Override
            public Response<Tweet> run(Request request) {
                if (session == null) {
                    return LocalCall.error(request, 401, "Could not authenticate you.");
                }
                List<MediaEntity> media = new ArrayList<>();
                if (!TextUtils.isEmpty(mediaIds)) {
                    for (String mediaId : mediaIds.split(",")) {
                        File file = MediaService.getUpload(mediaId.trim());
                        if (file == null) {
                            return LocalCall.error(request, 400, "media_ids parameter is invalid.");
                        }
                        // Both media URLs are the local file's file URI here, where Twitter gives
                        // hosted image URLs over http and https.
                        String url = Uri.fromFile(file).toString();
                        media.add(new MediaEntity(url, url));
                    }
                }
                SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                User user = new User(session.getUserId(), session.getUserName(), session.getUserName(), null);
                TweetEntities entities = new TweetEntities(media);
                // Any status is accepted here, including null, over-long text or a duplicate,
                // whereas the Twitter API rejects duplicate and over-long statuses.
                Tweet tweet = new Tweet(nextId(), format.format(new Date()), status, "Twitter Kit", user,
                        inReplyToStatusId, entities, media.isEmpty() ? null : entities);
                synchronized (TWEETS) {
                    TWEETS.add(0, tweet);
                }
                return Response.success(tweet);
            }
        });
    }

    /** Ids above sinceId and at most maxId, as the Twitter API pages. */
    static boolean inRange(Tweet tweet, Long sinceId, Long maxId) {
        return (sinceId == null || tweet.id > sinceId) && (maxId == null || tweet.id <= maxId);
    }

    /**
     * The tweets of the user given by id or screen name (the session's user when both are null),
     * newest first: ids above sinceId and at most maxId, no more than count of them.
     */
    public Call<List<Tweet>> userTimeline(final Long userId, final String screenName, final Integer count,
                                          final Long sinceId, final Long maxId, Boolean trimUser,
                                          Boolean excludeReplies, Boolean contributeDetails,
                                          Boolean includeRetweets) {
        return LocalCall.get("/1.1/statuses/user_timeline.json", new LocalCall.Work<List<Tweet>>() {
            @Override
            public Response<List<Tweet>> run(Request request) {
                Long id = userId;
                if (id == null && screenName == null) {
                    if (session == null) {
                        return LocalCall.error(request, 401, "Could not authenticate you.");
                    }
                    id = session.getUserId();
                }
                int limit = count == null ? DEFAULT_COUNT : Math.min(count, MAX_COUNT);
                List<Tweet> timeline = new ArrayList<>();
                for (Tweet tweet : allTweets()) {
                    if (timeline.size() >= limit) {
                        break;
                    }
                    boolean byUser = id != null ? tweet.user.id == id : screenName.equalsIgnoreCase(tweet.user.screenName);
                    // excludeReplies, trimUser and contributeDetails are ignored here, so replies
                    // stay in the timeline even when excludeReplies is true, unlike the Twitter
                    // API.
                    if (byUser && inRange(tweet, sinceId, maxId)) {
                        timeline.add(tweet);
                    }
                }
                return Response.success(timeline);
            }
        });
    }
}
