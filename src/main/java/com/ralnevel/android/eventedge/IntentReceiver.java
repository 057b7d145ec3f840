package com.ralnevel.android.eventedge;

/**
 * Push notification ids: each event posts its notifications under one stable id.
 */
public class IntentReceiver {

    private static final int NOTIFICATION_ID_BASE = 1000;

    public static int getNotificationId(String eventId) {
        try {
            return NOTIFICATION_ID_BASE + Integer.parseInt(eventId);
        } catch (NumberFormatException e) {
            return NOTIFICATION_ID_BASE + (eventId == null ? 0 : eventId.hashCode() & 0xFFFF);
        }
    }
}
