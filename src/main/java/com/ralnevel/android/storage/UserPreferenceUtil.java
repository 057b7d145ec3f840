/*
 * Holds an editor for a second private preference file; init must run before clear, and clear
 * takes effect only when save commits it.
 */
package com.ralnevel.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User-scoped preference file, emptied at full logout.
 */
public class UserPreferenceUtil {

    private static final String PREF_NAME = "eventedge_user_preferences";

    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
    }

    public static void clear() {
        editor.clear();
    }

    public static void save() {
        editor.commit();
    }
}
