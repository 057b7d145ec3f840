/*
 * Static wrapper over one private preference file. init must run first: it opens the file and one
 * shared editor. Reads go straight to the file, while every put, remove and clear waits in that
 * editor until save() commits them all at once.
 */
package com.ralnevel.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide preferences. Changes go through one editor and are written by save().
 */
public class SharedPreferenceUtil {

    private static final String PREF_NAME = "eventedge_preferences";

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // One editor is reused from then on, so changes staged by any caller are written by
        // whichever caller runs save next.
        editor = preferences.edit();
    }

    public static String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return preferences.getInt(key, def);
    }

    public static long getLong(String key, long def) {
        return preferences.getLong(key, def);
    }

    public static void putValue(String key, String value) {
        editor.putString(key, value);
    }

    public static void putValue(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public static void putValue(String key, int value) {
        editor.putInt(key, value);
    }

    public static void putValue(String key, long value) {
        editor.putLong(key, value);
    }

    public static boolean contains(String key) {
        return preferences.contains(key);
    }

    public static void remove(String key) {
        editor.remove(key);
    }

    public static void clear() {
        editor.clear();
    }

    public static void save() {
        // commit() writes to disk synchronously on the calling thread, and its success flag is
        // dropped here.
        editor.commit();
    }
}
