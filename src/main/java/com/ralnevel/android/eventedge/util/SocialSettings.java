/*
 * Reads a single active social_settings value straight from the database on every call, with no
 * caching. A missing row, a null value or a query error all give "". getBoolean treats only a
 * trimmed "1" as true.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;

import com.ralnevel.android.storage.DatabaseUtil;

/**
 * Per-event social settings from the social_settings table.
 */
public final class SocialSettings {

    private static final String GET_SETTING = "SELECT setting_value FROM social_settings WHERE setting_name = ? AND fk_event_id = ? AND status = 'A'";

    private SocialSettings() {
    }

    /**
     * Returns "" when the setting is missing.
     */
    public static String getString(String key, String eventId) {
        String value = null;
        Cursor cursor = null;
        try {
            // A null eventId is bound as the text "null".
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SETTING, new String[]{key, String.valueOf(eventId)});
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return value == null ? "" : value;
    }

    public static boolean getBoolean(String key, String eventId) {
        return "1".equals(getString(key, eventId).trim());
    }
}
