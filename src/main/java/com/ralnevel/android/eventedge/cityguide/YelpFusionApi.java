/*
 * Builds a Yelp Fusion business search URL from a term or a category alias plus coordinates, sends
 * it with a bearer key and returns the reply text. Both public methods feed the private search,
 * which reads the base URL and the key fresh on every call, so assigning BASE_URL affects later
 * requests. An error status still yields its body; only a missing stream or an exception yields
 * null.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.net.Uri;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the Yelp Fusion business search (GET v3/businesses/search) under BASE_URL (string
 * resource yelp_base_url unless set), with the key of yelp_api_key. Returns the raw reply text.
 */
public abstract class YelpFusionApi {

    private static final String SEARCH_PATH = "v3/businesses/search";

    /** The Yelp host, ending in /; when null, string resource yelp_base_url. */
    public static String BASE_URL;

    public static String searchByTerm(String term, Double latitude, Double longitude) {
        return search("term", term, latitude, longitude);
    }

    public static String searchByCategory(String categoryAlias, Double latitude, Double longitude) {
        return search("categories", categoryAlias, latitude, longitude);
    }

    /**
     * The reply body (also for an error status, whose body carries "error"), or null when the
     * request fails.
     */
    private static String search(String key, String value, Double latitude, Double longitude) {
        String baseUrl = BASE_URL != null ? BASE_URL : EventEdgeApplication.application.getString(R.string.yelp_base_url);
        String apiKey = EventEdgeApplication.application.getString(R.string.yelp_api_key);
        // Query values are percent-encoded by Uri.Builder; for term "pizza" at 40.0, -73.5 the URL
        // becomes base + v3/businesses/search?term=pizza&latitude=40.0&longitude=-73.5.
        Uri uri = Uri.parse(baseUrl + SEARCH_PATH).buildUpon()
                .appendQueryParameter(key, value)
                .appendQueryParameter("latitude", String.valueOf(latitude))
                .appendQueryParameter("longitude", String.valueOf(longitude))
                .build();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            // With an empty key no Authorization header is sent at all.
            if (!TextUtils.isEmpty(apiKey)) {
                connection.setRequestProperty("Authorization", "Bearer " + apiKey);
            }
            // A status of 400 or above is read from the error stream, which can be null when the
            // reply has no body.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so each one is put back as \n; the result therefore
                // always ends with a newline when any line was read.
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on the return paths as well, so the connection is released whether a body, null
            // or an exception ends the call.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
