/* Stand-in for the Amplitude Android SDK client: events are recorded in memory, nothing is uploaded. */
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmplitudeClient {

    /** One logged event with the user id current when it was logged. */
    public static final class LoggedEvent {
        public final String eventType;
        public final JSONObject properties;
        public final String userId;

        LoggedEvent(String eventType, JSONObject properties, String userId) {
            this.eventType = eventType;
            this.properties = properties;
            this.userId = userId;
        }
    }

    /** Every event logged after initialize, oldest first; a test may read or clear it. */
    public static final List<LoggedEvent> EVENTS = Collections.synchronizedList(new ArrayList<LoggedEvent>());

    private String apiKey;
    private String userId;
    private boolean foregroundTracking;
    private boolean trackingSessionEvents;
    private int logLevel;

    AmplitudeClient() {
    }

    public synchronized AmplitudeClient initialize(Context context, String apiKey, String userId) {
        // As in the SDK, a later initialize keeps the first key and user.
        if (context != null && !TextUtils.isEmpty(apiKey) && this.apiKey == null) {
            this.apiKey = apiKey;
            this.userId = userId;
        }
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application app) {
        foregroundTracking = true;
        return this;
    }

    public AmplitudeClient trackSessionEvents(boolean trackingSessionEvents) {
        this.trackingSessionEvents = trackingSessionEvents;
        return this;
    }

    public AmplitudeClient setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public synchronized AmplitudeClient setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /** Events logged before initialize are dropped, as the SDK does. */
    public synchronized void logEvent(String eventType, JSONObject eventProperties) {
        if (apiKey == null || TextUtils.isEmpty(eventType)) {
            return;
        }
        EVENTS.add(new LoggedEvent(eventType, eventProperties, userId));
    }
}
