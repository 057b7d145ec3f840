package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;

/**
 * Loads the current event's settings, theme and language, and answers the login state.
 */
public class AppUtil {

    /** True when the current event enables session check-in (event setting "check_in"). */
    public static boolean featureCheckin;

    public static boolean isUserLoggedIn() {
        return isUserLoggedIn(EventEdgeApplication.EVENT_ID);
    }

    public static boolean isUserLoggedIn(String eventId) {
        return !TextUtils.isEmpty(eventId) && EventPreferenceUtil.getBoolean("logged_in", eventId);
    }

    /**
     * Loads the theme and the language of the current event.
     */
    public static void setUpResource(Context context) {
        String eventId = EventEdgeApplication.EVENT_ID;
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        ThemeUtil.getInstance().load(eventId);
        LanguagesDAO.updateResources(context, eventId);
        initSettings();
    }

    /**
     * Reloads the current event's settings and records the event_settings sync stamp.
     */
    public static void initSettings() {
        String eventId = EventEdgeApplication.EVENT_ID;
        EventSettings.reload(eventId);
        if (TextUtils.isEmpty(eventId)) {
            featureCheckin = false;
            return;
        }
        featureCheckin = EventSettings.getBoolean("check_in", eventId);
        CommonsDAO.updateLastModified("event_settings", eventId);
    }
}
