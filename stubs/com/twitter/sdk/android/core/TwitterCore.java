/*
 * Stand-in for Twitter Kit core: keeps the auth config and the active session in memory and hands
 * out API clients backed by the in-memory stand-in services.
 */
package com.twitter.sdk.android.core;

import java.util.HashMap;
import java.util.Map;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();
    private final Map<TwitterSession, TwitterApiClient> apiClients = new HashMap<>();
    private volatile TwitterAuthConfig authConfig;

    private TwitterCore() {
    }

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    void setAuthConfig(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    /** Null until Twitter.initialize has run. */
    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    /** One client per session; a null session gives the guest client. */
    public synchronized TwitterApiClient getApiClient(TwitterSession session) {
        TwitterApiClient client = apiClients.get(session);
        if (client == null) {
            client = new TwitterApiClient(session);
            apiClients.put(session, client);
        }
        return client;
    }

    /** The active session's client, or the guest client when nobody is signed in. */
    public TwitterApiClient getApiClient() {
        return getApiClient(sessionManager.getActiveSession());
    }
}
