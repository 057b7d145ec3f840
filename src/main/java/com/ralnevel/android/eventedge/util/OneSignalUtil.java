/*
 * Builds push-notification tag keys from local database rows and adds or removes them on the
 * device through the OneSignal SDK. Tag keys have three forms: "ec" plus an event id,
 * "event_<eventId>_<languageCode>" and "group_<groupId>_<languageCode>". The last two are built
 * from the language selected at call time, so a removal matches a sent tag only while that
 * selection is unchanged. Each bulk method reads ids with one or two queries into a collection and
 * then calls deleteTags or sendTags. Database and SDK exceptions are caught and printed rather
 * than thrown. The cursor is closed in a finally block.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class OneSignalUtil {

    /**
     * Suffix appended to GET_ALL_LOGGED_IN_GROUPS to narrow it to one event; it depends on that
     * query already ending in a WHERE clause and trailing spaces.
     */
    private final static String FOR_EVENT_ID = " AND fk_event_id = ?";

    public static final String GET_ALL_REGISTERED_EVENTS = "SELECT fk_event_id FROM event_preferences WHERE pref_name = ?";
    /**
     * Column 0 is the event id, and that column becomes the "ec" tag key; pref_value is selected
     * but not read here.
     */
    public static final String GET_ALL_LOGGED_IN_PROFILES = "SELECT fk_event_id,pref_value FROM event_preferences WHERE pref_name =  ?";
    public static final String GET_ALL_LOGGED_IN_GROUPS = "SELECT fk_group_id FROM my_attendee_groups WHERE status ='A'  ";
    public static final String GET_ALL_IN_GROUPS = "SELECT fk_group_id, status FROM my_attendee_groups  ";

    /**
     * Syncs group tags with the my_attendee_groups table, adding a tag for each active group and
     * removing it for each deleted one.
     */
    public static void sendAndDeleteGroupTags() {

        Cursor cursor = null;
        try {
            Collection<String> value = new ArrayList<>();
            final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_ALL_IN_GROUPS, null);
            JSONObject addTags = new JSONObject();
            ArrayList<String> removeTags = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    String tagKey = getGroupSubscriptionTag(cursor.getString(0));
                    // Status "A" sends the tag with its key as its value, "D" queues it for
                    // removal, and any other status is skipped; e.g. rows (5,"A") and (7,"D") send
                    // group_5_<code> and delete group_7_<code>.
                    if (cursor.getString(1).equalsIgnoreCase("A")) {
                        addTags.put(tagKey, tagKey);
                    } else if (cursor.getString(1).equalsIgnoreCase("D")) {
                        removeTags.add(tagKey);
                    }
                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting Group TAG: " + Arrays.toString(value.toArray()));
            }

            // Each SDK call is made only when its side has at least one tag, so no empty request
            // is sent.
            if(addTags.length() > 0){
                Log.d("OneSignal", addTags.toString());
                OneSignal.sendTags(addTags);
            }
            if(removeTags.size() > 0){
                Log.d("OneSignal", removeTags.toString());
                OneSignal.deleteTags(removeTags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Only logs the device's current tags; the handler runs asynchronously and changes nothing.
     */
    private static void getAllTags(){
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                if(tags != null){
                    Log.d(OneSignalUtil.class.getSimpleName(), tags.toString());
                }
            }
        });
    }
    /**
     * Removes the "ec" tag for every event that has a stored profileid preference, then the
     * current event's subscription tag, then that event's active group tags.
     */
    public static void deleteAllCurrentEventTags() {
        Cursor cursor = null;
        try {
            Collection<String> value = new ArrayList<String>();
            final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_ALL_LOGGED_IN_PROFILES,
                    new String[]{"profileid"});
            if (cursor.moveToFirst()) {
                do {
                    value.add("ec" + cursor.getString(0));
                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting Profile TAG: " + Arrays.toString(value.toArray()));
            }
            OneSignal.deleteTags(value);

            Collection<String> eventValue = new ArrayList<String>();
            // Only the current event's subscription tag is removed here, while profile tags are
            // removed for every matching event.
            eventValue.add(getEventSubscriptionTag(EventEdgeApplication.EVENT_ID));
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting event TAG: " + Arrays.toString(eventValue.toArray()));
            }
            OneSignal.deleteTags(eventValue);
            deleteGroupTags(EventEdgeApplication.EVENT_ID);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Deletes the group tags of active groups, for one event or for all events when event_id is
     * null or empty.
     */
    public static void deleteGroupTags(String event_id) {
        getAllTags();
        Collection<String> value = new ArrayList<>();
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // An empty id runs the unfiltered query, which deleteAllTags relies on when it passes
            // null.
            if(TextUtils.isEmpty(event_id)){
                cursor = db.rawQuery(GET_ALL_LOGGED_IN_GROUPS, null);
            } else {
                cursor = db.rawQuery(GET_ALL_LOGGED_IN_GROUPS + FOR_EVENT_ID, new String[] {event_id});
            }
            if (cursor.moveToFirst()) {
                do {
                    value.add(getGroupSubscriptionTag(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting Group TAG: " + Arrays.toString(value.toArray()));
            }
            OneSignal.deleteTags(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Clears every tag two ways: asynchronously by deleting each key the SDK reports, and directly
     * from the database by profile, registered-event and group ids.
     */
    public static void deleteAllTags() {
        Cursor cursor = null;
        try {
            // The handler may run after the rest of this method has finished, so the
            // database-driven deletions below do not wait for it.
            OneSignal.getTags(new OneSignal.GetTagsHandler() {
                @Override
                public void tagsAvailable(JSONObject tags) {
                    try {
                        Log.d(OneSignalUtil.class.getSimpleName(), tags.toString());
                        Iterator<String> iterator = tags.keys();
                        while (iterator.hasNext()) {
                            String tag = iterator.next();
                            // A failure on one key is swallowed so the remaining keys are still
                            // deleted.
                            try {
                                tags.get(tag);
                                OneSignal.deleteTag(tag);
                            } catch (Exception e){
                                // do nothing
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            Collection<String> value = new ArrayList<String>();
            final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_ALL_LOGGED_IN_PROFILES,
                    new String[]{"profileid"});
            if (cursor.moveToFirst()) {
                do {
                    value.add("ec" + cursor.getString(0));
                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting Profile TAG: " + Arrays.toString(value.toArray()));
            }
            OneSignal.deleteTags(value);

            Collection<String> eventValue = new ArrayList<String>();
            // The first cursor is closed before the variable is reused, because the finally block
            // closes only the last cursor assigned.
            DatabaseUtil.closeResource(null, cursor);
            cursor = db.rawQuery(GET_ALL_REGISTERED_EVENTS,
                    new String[]{"device_key"});

            if (cursor.moveToFirst()) {
                do {
                    eventValue.add(getEventSubscriptionTag(cursor.getString(0)));
                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting event TAG: " + Arrays.toString(eventValue.toArray()));
            }
            OneSignal.deleteTags(eventValue);
            deleteGroupTags(null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Removes the subscription tag, the "ec" tag and the active group tags for one event.
     */
    public static void deleteTag(String event_id){
        try {
            OneSignal.deleteTag(getEventSubscriptionTag(event_id));
            OneSignal.deleteTag("ec" + event_id);
            deleteGroupTags(event_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setEventTag(String eventId) {
        String val = getEventSubscriptionTag(eventId);
        OneSignal.sendTag(val, val);
    }

    public static void setProfileTag(String profileId, String profileName) {
        // The key is "ec" plus the first argument, and the tag's value is the name.
        OneSignal.sendTag("ec" + profileId, profileName);
    }

    /**
     * Synchronized so that two callers cannot both run the cleanup before the cleared flag is
     * saved.
     */
    public synchronized static void deleteAllPreviousTagsIfAny(String event_id) {
        // Runs only once a push user id has been stored and only until the cleared flag exists.
        if(!SharedPreferenceUtil.contains("userIdPush") || SharedPreferenceUtil.contains("key_one_signal_tag_cleared")) {
            return;
        }
        boolean isCleared = false;
        Cursor cursor = null;
        try {
            Collection<String> value = new ArrayList<String>();
            Collection<String> event_value = new ArrayList<String>();
            final SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            if(TextUtils.isEmpty(event_id)){
                cursor = db.rawQuery("SELECT event_id FROM event_master", null);
            }else{
                cursor = db.rawQuery("SELECT event_id FROM event_master WHERE event_id = ?", new String[]{event_id});
            }
            if (cursor.moveToFirst()) {
                do {
                    String startEventId = cursor.getString(0);
                    value.add("ec" + startEventId);
                    event_value.add(getEventSubscriptionTag(startEventId));
                    // Each tag is first sent with the value "0" and is then removed by the
                    // deleteTags calls after the loop.
                    OneSignal.sendTag("ec" + startEventId, "0");
                    OneSignal.sendTag(getEventSubscriptionTag(startEventId), "0");
                    isCleared = true;
                } while (cursor.moveToNext());
            }
            if (EventEdgeApplication.isInDebug) {
                Log.d("OneSignal", "Deleting Profile TAG: " + Arrays.toString(value.toArray()));
            }
            OneSignal.deleteTags(value);
            OneSignal.deleteTags(event_value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            DatabaseUtil.closeResource(null, cursor);
        }
        // The flag is saved only if at least one event row was found, so an empty table or a
        // failing query lets a later call try again.
        if(isCleared) {
            SharedPreferenceUtil.putValue("key_one_signal_tag_cleared", true);
            SharedPreferenceUtil.save();
        }
    }

    /**
     * Sends the device's OneSignal user id to the server for an event, and skips the request when
     * the id stored for that event already matches.
     */
    public static void registerAPIDtoEE(final String eventId) {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(final String userId, String registrationId) {
                String id = EventPreferenceUtil.getPreference("onesignal_apid", eventId);
                if (TextUtils.isEmpty(id) || !id.equals(userId)) {
                    EventEdgeApplication.threadPool.execute(new Runnable() {
                        public void run() {
                            try {
                                JSONObject obj = AccountsAPI.registerApID(userId, eventId);
                                // The id is stored only when the server answers code 200 and
                                // echoes the same id, so any failed registration is retried on the
                                // next call.
                                if (obj.optInt("code") == 200 && obj.optString("apid").equals(userId)) {
                                    EventPreferenceUtil.savePreference("onesignal_apid",userId,eventId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    public static String getEventSubscriptionTag(String eventId) {
        // Uses the language selected for this event to build the code suffix.
        return getEventSubscriptionTag(eventId, LanguagesDAO.getSelectedLanguage(eventId));
    }

    public static String getEventSubscriptionTag(String eventId, int langId) {
        // For event "42" this returns "event_42_" followed by the code that LanguagesDAO gives for
        // langId.
        return "event_" + eventId + "_" + LanguagesDAO.getSelectedLanguageCode(String.valueOf(langId));
    }

    public static String getGroupSubscriptionTag(String group_id) {
        // The language comes from the current EventEdgeApplication.EVENT_ID, not from the event
        // the group belongs to.
        return getGroupSubscriptionTag(group_id, LanguagesDAO.getSelectedLanguage(EventEdgeApplication.EVENT_ID));
    }

    public static String getGroupSubscriptionTag(String group_id, int langId) {
        return "group_" + group_id + "_" + LanguagesDAO.getSelectedLanguageCode(String.valueOf(langId));
    }
}
