/*
 * Stand-in for Twitter Kit's search service: searches the tweets posted through the stand-in,
 * newest first. A tweet matches when its text holds every word of the query (case ignored).
 */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Response;

public class SearchService {

    private static final int DEFAULT_COUNT = 15;
    private static final int MAX_COUNT = 100;

    public SearchService() {
    }

    /** geocode, lang, locale, resultType, until and includeEntities do not narrow the stand-in search. */
    public Call<Search> tweets(final String query, String geocode, String lang, String locale, String resultType,
                               final Integer count, String until, final Long sinceId, final Long maxId,
                               Boolean includeEntities) {
        return LocalCall.get("/1.1/search/tweets.json", new LocalCall.Work<Search>() {
            @Override
            public Response<Search> run(Request request) {
                if (query == null || query.trim().isEmpty()) {
                    return LocalCall.error(request, 400, "Query parameters are missing.");
                }
                String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
                int limit = count == null ? DEFAULT_COUNT : Math.min(count, MAX_COUNT);
                List<Tweet> found = new ArrayList<>();
                for (Tweet tweet : StatusesService.allTweets()) {
                    if (found.size() >= limit) {
                        break;
                    }
                    if (tweet.text != null && StatusesService.inRange(tweet, sinceId, maxId)
                            && containsAll(tweet.text.toLowerCase(Locale.ROOT), words)) {
                        found.add(tweet);
                    }
                }
                return Response.success(new Search(found));
            }
        });
    }

    /**
     * Words match as substrings here, so cat matches concatenate, whereas Twitter's search matches
     * whole words.
     */
    private static boolean containsAll(String text, String[] words) {
        for (String word : words) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
