/* Stand-in for Flurry Analytics (com.flurry.android:analytics): events are recorded in memory, nothing is sent. */
package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    /** One logged event: its name and a copy of its parameters (null when none were given). */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, String> params;

        LoggedEvent(String name, Map<String, String> params) {
            this.name = name;
            this.params = params == null ? null : new HashMap<>(params);
        }
    }

    /** Every event logged so far, oldest first; a test may read or clear it. */
    public static final List<LoggedEvent> EVENTS = Collections.synchronizedList(new ArrayList<LoggedEvent>());

    private static boolean reportLocation;
    private static boolean logEnabled = true;

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        EVENTS.add(new LoggedEvent(eventId, null));
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        EVENTS.add(new LoggedEvent(eventId, parameters));
    }

    public static void setReportLocation(boolean report) {
        reportLocation = report;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
