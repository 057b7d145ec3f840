/*
 * Opens a connection to a URL with a 15-second connect timeout, a 60-second read timeout and
 * redirects followed; the caller connects and disconnects.
 */
package com.ralnevel.android.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP connections with the app's timeouts.
 */
public class HttpURLConnectionUtility {

    /**
     * Both timeouts are in milliseconds, so 15 * 1000 is 15 seconds.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    public static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }
}
