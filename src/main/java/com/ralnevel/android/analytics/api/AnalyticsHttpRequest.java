/*
 * Sends a JSON body by POST to one fixed URL, with simple retries. doPost opens a fresh connection
 * for each attempt, sets the JSON content type and any extra headers, and writes the body as
 * UTF-8. It returns the reply text of the first attempt that gets 200, or null once every attempt
 * has failed.
 */
package com.ralnevel.android.analytics.api;

import com.ralnevel.android.http.HttpURLConnectionUtility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts JSON text to an analytics endpoint.
 */
public class AnalyticsHttpRequest {

    private final String url;

    public AnalyticsHttpRequest(String url) {
        this.url = url;
    }

    /**
     * Posts the body with the extra headers (may be null), trying up to attempts times. Returns the
     * response text of a 200 reply, or null.
     */
    public String doPost(HashMap<String, String> headers, String body, int attempts) {
        // Math.max makes zero or a negative count still try once, and there is no pause between
        // attempts. Example: attempts 3 with replies 500, 500, 200 returns the text of the third
        // reply.
        for (int i = 0; i < Math.max(1, attempts); i++) {
            HttpURLConnection connection = null;
            try {
                connection = HttpURLConnectionUtility.createConnection(new URL(url));
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        // Set after Content-Type, so a caller header of that name overrides it.
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // continue still runs the finally block, so the connection is closed before
                    // the next attempt.
                    continue;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a reply of several lines comes back joined
                    // into one line.
                    response.append(line);
                }
                reader.close();
                return response.toString();
            } catch (Exception e) {
                // A network or stream error counts as a failed attempt, and the loop moves on.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }
}
