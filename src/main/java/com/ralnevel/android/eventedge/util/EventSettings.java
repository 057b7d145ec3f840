/*
 * Reads the active (status 'A') name/value rows of one event into a map and caches that map per
 * event id, so later getters read memory instead of the database. reload clears the cache for
 * every event and refills only the given one. getBoolean and getInt both go through getString, and
 * a name that is absent falls back to the caller's default.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.text.TextUtils;

import com.ralnevel.android.storage.DatabaseUtil;

import java.util.HashMap;

/**
 * Per-event server settings from the event_settings table, cached in memory per event. A value of
 * "1" reads as true; a missing string reads as "".
 */
public final class EventSettings {

    private static final String GET_SETTINGS = "SELECT setting_name, setting_value FROM event_settings WHERE fk_event_id = ? AND status = 'A'";

    /**
     * Outer key is the event id as text; the inner map goes from setting name to raw value. The
     * synchronized methods guard it under the class lock.
     */
    private static final HashMap<String, HashMap<String, String>> cache = new HashMap<String, HashMap<String, String>>();

    private EventSettings() {
    }

    /**
     * Drops the cached values and reads the event's settings again.
     */
    static synchronized void reload(String eventId) {
        cache.clear();
        if (eventId != null) {
            getSettings(eventId);
        }
    }

    private static synchronized HashMap<String, String> getSettings(String eventId) {
        // String.valueOf turns a null id into the text "null", so a null id has its own cache
        // entry and query.
        String key = String.valueOf(eventId);
        HashMap<String, String> settings = cache.get(key);
        if (settings == null) {
            settings = new HashMap<String, String>();
            Cursor cursor = null;
            try {
                cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SETTINGS, new String[]{key});
                if (cursor.moveToFirst()) {
                    do {
                        settings.put(cursor.getString(0), cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                // Caching happens only after the whole query succeeds. On an exception the partial
                // map is returned but not cached, so the next call queries again.
                cache.put(key, settings);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(null, cursor);
            }
        }
        return settings;
    }

    public static String getString(String name, String eventId, String def) {
        String value = getSettings(eventId).get(name);
        return value == null ? def : value;
    }

    public static String getString(String name, String eventId) {
        return getString(name, eventId, "");
    }

    public static boolean getBoolean(String name, String eventId, boolean def) {
        String value = getString(name, eventId, null);
        // A missing or blank value gives def. Otherwise only a trimmed "1" is true, so "true" or
        // "0" read as false.
        return TextUtils.isEmpty(value) ? def : value.trim().equals("1");
    }

    public static boolean getBoolean(String name, String eventId) {
        return getBoolean(name, eventId, false);
    }

    public static int getInt(String name, String eventId, int def) {
        String value = getString(name, eventId, null);
        if (!TextUtils.isEmpty(value)) {
            try {
                // Text that does not parse, such as "abc", is logged and falls through to def.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    public static int getInt(String name, String eventId) {
        return getInt(name, eventId, 0);
    }
}
