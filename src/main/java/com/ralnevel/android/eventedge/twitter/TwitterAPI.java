/*
 * Posts statuses through the Twitter Kit API for a given session, optionally with one attached
 * file and optionally as a reply. When a file is given, the file is uploaded first, and its
 * returned media id string is passed into the status update from the success callback, so the
 * tweet is only sent after the upload finishes. An upload failure is forwarded to the caller's
 * tweet callback, and a null tweet callback is replaced with an empty one before the update is
 * enqueued. All network calls are asynchronous, and results arrive only through the callbacks.
 */
package com.ralnevel.android.eventedge.twitter;

import com.ralnevel.android.eventedge.util.FileUtils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Media;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;

public class TwitterAPI {

    /**
     * Each constant carries a lowercase string in its package-visible type field.
     */
    public enum ResultType {
        RECENT("recent"),
        POPULAR("popular"),
        MIXED("mixed"),
        FILTERED("filtered");
        final String type;
        ResultType(String type) {
            this.type = type;
        }
    }

    public static final String BROADCAST_TWITTER_STATUS_SUCCESS = "com.ralnevel.android.eventedge.twitter_status_success";
    public static final String BROADCAST_TWITTER_STATUS_FAIL = "com.ralnevel.android.eventedge.twitter_status_fail";

    /**
     * With no file, the status is sent at once with a null media id. If the upload fails and
     * tweetCallback is null, the failure is dropped.
     */
    public static void uploadTweet(final TwitterSession session, final String tweet, final File mediaFile, final Callback<Tweet> tweetCallback) {
        if (mediaFile != null) {
            uploadMedia(session, mediaFile, new Callback<Media>() {
                @Override
                public void success(Result<Media> result) {
                    // The media id string from the upload response becomes the last argument of
                    // the status update.
                    uploadTweetWithMedia(session, tweet, result.data.mediaIdString, tweetCallback);
                }

                @Override
                public void failure(TwitterException exception) {
                    if (tweetCallback != null) {
                        tweetCallback.failure(exception);
                    }
                }
            });
        } else {
            uploadTweetWithMedia(session, tweet, null, tweetCallback);
        }
    }

    /**
     * Same flow as the overload above, but the reply id is passed through to the update; -1 marks
     * a non-reply.
     */
    public static void uploadTweet(final TwitterSession session, final String tweet, final File mediaFile, final long in_reply_to_status_id, final Callback<Tweet> tweetCallback) {
        if (mediaFile != null) {
            uploadMedia(session, mediaFile, new Callback<Media>() {
                @Override
                public void success(Result<Media> result) {
                    uploadTweetWithMedia(session, tweet, result.data.mediaIdString, in_reply_to_status_id, tweetCallback);
                }

                @Override
                public void failure(TwitterException exception) {
                    if (tweetCallback != null) {
                        tweetCallback.failure(exception);
                    }
                }
            });
        } else {
            uploadTweetWithMedia(session, tweet, null, in_reply_to_status_id, tweetCallback);
        }
    }

    /**
     * The text goes in the first argument and the media id in the last; every other optional field
     * except the boolean is sent as null.
     */
    static void uploadTweetWithMedia(TwitterSession session, String text, String mediaId, final Callback<Tweet> tweetCallback) {
        TwitterCore.getInstance().getApiClient(session).getStatusesService()
                .update(text, null, null, null, null, null,
                        null, true, mediaId)
                .enqueue(orNoop(tweetCallback));
    }

    /**
     * Any value other than -1, including 0, is sent as the in-reply-to id in the second argument.
     */
    static void uploadTweetWithMedia(TwitterSession session, String text, String mediaId, long inReplyToStatusId, final Callback<Tweet> tweetCallback) {
        // -1 means the tweet is not a reply
        Long id = inReplyToStatusId == -1 ? null : Long.valueOf(inReplyToStatusId);
        TwitterCore.getInstance().getApiClient(session).getStatusesService()
                .update(text, id, null, null, null, null,
                        null, true, mediaId)
                .enqueue(orNoop(tweetCallback));
    }


    /**
     * The empty callback lets callers pass null without the enqueued call needing a listener.
     */
    private static Callback<Tweet> orNoop(Callback<Tweet> tweetCallback) {
        if (tweetCallback != null) {
            return tweetCallback;
        }
        return new Callback<Tweet>() {
            @Override
            public void success(Result<Tweet> result) {
            }

            @Override
            public void failure(TwitterException exception) {
            }
        };
    }

    /**
     * The request body's media type comes from the file's detected MIME type, and the upload
     * result goes straight to the given callback.
     */
    static void uploadMedia(TwitterSession session, File file, final Callback<Media> callback) {
        final TwitterApiClient twitterApiClient = TwitterCore.getInstance().getApiClient(session);
        final String media = FileUtils.getMimeType(file);
        final RequestBody requestFile = RequestBody.create(MediaType.parse(media), file);
        final Call<Media> call = twitterApiClient.getMediaService().upload(requestFile, null, null);
        call.enqueue(callback);
    }
}
