/*
 * Stand-in for OneSignal 3.x (push service): no device registration. Tags are kept in memory, the
 * user id is a generated UUID, and deliver(...) hands a notification to the opened handler unless
 * setSubscription(false) was called (kept in the app's preferences, as the SDK keeps it).
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static class Builder {
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;
        private NotificationOpenedHandler openedHandler;

        private Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.init(this);
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final JSONObject TAGS = new JSONObject();

    private static OSInFocusDisplayOption inFocusDisplayOption;
    private static NotificationOpenedHandler notificationOpenedHandler;
    private static String userId;
    private static SharedPreferences prefs;

    public static Builder startInit(Context context) {
        prefs = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        return new Builder();
    }

    public static void setSubscription(boolean enable) {
        prefs.edit().putBoolean("subscribed", enable).apply();
    }

    private static synchronized void init(Builder builder) {
        inFocusDisplayOption = builder.displayOption;
        notificationOpenedHandler = builder.openedHandler;
    }

    /** Answers on the main thread; there is no push token, so registrationId is null. */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        final String id = getUserId();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(id, null);
            }
        });
    }

    private static synchronized String getUserId() {
        if (userId == null) {
            userId = UUID.randomUUID().toString();
        }
        return userId;
    }

    public static void sendTag(String key, String value) {
        synchronized (TAGS) {
            try {
                TAGS.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void sendTags(JSONObject keyValues) {
        synchronized (TAGS) {
            Iterator<String> keys = keyValues.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    TAGS.put(key, keyValues.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void deleteTag(String key) {
        synchronized (TAGS) {
            TAGS.remove(key);
        }
    }

    public static void deleteTags(Collection<String> keys) {
        synchronized (TAGS) {
            for (String key : keys) {
                TAGS.remove(key);
            }
        }
    }

    /** Answers on the main thread with a copy of the tags sent so far. */
    public static void getTags(final GetTagsHandler handler) {
        final JSONObject copy;
        synchronized (TAGS) {
            try {
                copy = new JSONObject(TAGS.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                handler.tagsAvailable(copy);
            }
        });
    }

    /**
     * Stand-in only: a notification with this additional data is opened by the user; the opened
     * handler given at init receives it on the calling thread. Does nothing before init or while
     * unsubscribed.
     */
    public static void deliver(JSONObject additionalData) {
        NotificationOpenedHandler handler;
        synchronized (OneSignal.class) {
            handler = notificationOpenedHandler;
        }
        if (handler == null || !prefs.getBoolean("subscribed", true)) {
            return;
        }
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.additionalData = additionalData;
        OSNotification notification = new OSNotification();
        notification.payload = payload;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        handler.notificationOpened(result);
    }
}
