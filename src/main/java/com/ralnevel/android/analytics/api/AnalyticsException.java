package com.ralnevel.android.analytics.api;

/**
 * An analytics request failed; the message is one of the constants or the server's message.
 */
public class AnalyticsException extends Exception {

    public static final String CAN_NOT_CONNECT = "Can not connect to the analytics server";
    public static final String INVALID_RESPONSE = "Invalid response from the analytics server";

    public AnalyticsException(String message) {
        super(message);
    }
}
