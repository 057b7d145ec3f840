package com.ralnevel.android.http;

/**
 * Told when a URL request for a feature has answered.
 */
public interface HttpCallback {
    void onResponse(String url, int featureId);
}
