/* Stand-in for Twitter Kit core: the services of one session (null for a guest). */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.MediaService;
import com.twitter.sdk.android.core.services.SearchService;
import com.twitter.sdk.android.core.services.StatusesService;

public class TwitterApiClient {

    private final StatusesService statusesService;
    private final MediaService mediaService;
    private final SearchService searchService;

    public TwitterApiClient(TwitterSession session) {
        statusesService = new StatusesService(session);
        mediaService = new MediaService(session);
        // Search gets no session here; Twitter Kit signs each service's requests with the session.
        searchService = new SearchService();
    }

    public StatusesService getStatusesService() {
        return statusesService;
    }

    public MediaService getMediaService() {
        return mediaService;
    }

    public SearchService getSearchService() {
        return searchService;
    }
}
