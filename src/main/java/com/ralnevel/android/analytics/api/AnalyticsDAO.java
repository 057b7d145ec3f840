/*
 * Keeps analytics state in the local database and turns queued events into upload bodies.
 * addDevice and addEvents store what the server assigns. getEventId and getParamId map event codes
 * and parameter names to the server's ids. addToQueue stores each logged event, and getQueuedData
 * builds one body from the oldest queued rows of an event. getQueuedData and parseResponse share
 * the static sentEventId and sentLastId, so parseResponse has to follow the getQueuedData call
 * whose body was sent, with no other getQueuedData call between them.
 */
package com.ralnevel.android.analytics.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralnevel.android.storage.DatabaseUtil;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local analytics data: the registered device per app key, the server's event and parameter ids,
 * and the queue of logged events waiting for upload (tables analytics_devices, analytics_events,
 * analytics_params, analytics_queue).
 */
public class AnalyticsDAO {

    /**
     * Upper bound on rows per upload body. It is concatenated into the LIMIT of GET_QUEUE, so
     * changing it changes the batch size of getQueuedData.
     */
    private static final int BATCH_SIZE = 50;

    private static final String GET_DEVICE_ID = "SELECT device_id FROM analytics_devices WHERE app_key = ?";
    private static final String GET_EVENT_ID = "SELECT analytics_event_id FROM analytics_events WHERE event_code = ? AND fk_event_id = ?";
    private static final String GET_PARAM_ID = "SELECT param_id FROM analytics_params WHERE param_name = ? AND fk_analytics_event_id = ?";
    /**
     * Ordering by id before the limit makes each batch the lowest ids of the event. parseResponse
     * relies on that when it deletes by an id range.
     */
    private static final String GET_QUEUE = "SELECT id, event_code, data FROM analytics_queue WHERE fk_event_id = ? ORDER BY id LIMIT " + BATCH_SIZE;

    /** Event and last queue row of the batch returned by getQueuedData, removed by parseResponse. */
    private static String sentEventId;
    /**
     * -1 means no batch is waiting to be removed; parseResponse checks for it and restores it.
     */
    private static long sentLastId = -1;

    /**
     * Returns the device id that addDevice stored for the app key, or null when none is stored or
     * the query fails; errors are printed, not thrown.
     */
    public static String getMyDeviceID(String appKey) {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_DEVICE_ID, new String[]{String.valueOf(appKey)});
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    /**
     * Drops every queued row of the event, sent or not. It leaves sentLastId as it is, so a later
     * parseResponse still runs its delete.
     */
    public static void clearQueue(String eventId) {
        try {
            DatabaseUtil.getDatabaseInstance().delete("analytics_queue", "fk_event_id = ?", new String[]{String.valueOf(eventId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addDevice(String deviceId, String appKey) {
        try {
            ContentValues values = new ContentValues();
            values.put("app_key", appKey);
            values.put("device_id", deviceId);
            // replace performs an insert-or-replace, so a row that conflicts on a unique key of
            // analytics_devices is overwritten instead of failing.
            DatabaseUtil.getDatabaseInstance().replace("analytics_devices", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the event definitions of a registration reply: {event_id, event_code, fk_event_id,
     * params: [{param_id, param_name}]}.
     */
    public static void addEvents(JSONArray events) {
        if (events == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // The whole array is one transaction. An exception anywhere skips
            // setTransactionSuccessful, so endTransaction rolls back every event of this call, and
            // the outer catch prints the error.
            db.beginTransaction();
            try {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    if (event == null) {
                        continue;
                    }
                    String analyticsEventId = event.optString("event_id");
                    // Deleting the event row and its params first lets a repeated definition
                    // replace the stored one, instead of leaving the old params beside the new
                    // ones.
                    db.delete("analytics_events", "analytics_event_id = ?", new String[]{analyticsEventId});
                    db.delete("analytics_params", "fk_analytics_event_id = ?", new String[]{analyticsEventId});
                    ContentValues values = new ContentValues();
                    values.put("analytics_event_id", analyticsEventId);
                    values.put("event_code", event.optString("event_code"));
                    values.put("fk_event_id", event.optString("fk_event_id"));
                    db.insert("analytics_events", null, values);
                    JSONArray params = event.optJSONArray("params");
                    // A missing params array leaves the event with no params rows.
                    for (int j = 0; params != null && j < params.length(); j++) {
                        JSONObject param = params.optJSONObject(j);
                        if (param == null) {
                            continue;
                        }
                        ContentValues paramValues = new ContentValues();
                        paramValues.put("param_id", param.optString("param_id"));
                        paramValues.put("param_name", param.optString("param_name"));
                        paramValues.put("fk_analytics_event_id", analyticsEventId);
                        db.insert("analytics_params", null, paramValues);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the server id that addEvents stored for this code within the event, or null. Errors
     * propagate to the caller, unlike in the void methods here.
     */
    public static String getEventId(String eventCode, String eventId) throws Exception {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_EVENT_ID, new String[]{eventCode, String.valueOf(eventId)});
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    public static String getParamId(String paramName, String analyticsEventId) throws Exception {
        // Lets a null result from getEventId be passed in directly and come back as null without a
        // query.
        if (analyticsEventId == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_PARAM_ID, new String[]{paramName, analyticsEventId});
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Stores the event as text, which getQueuedData later parses back with new JSONObject, so data
     * must serialize to a JSON object. Failures, including null data, are printed and the event is
     * not stored.
     */
    public static void addToQueue(Context context, String eventCode, JSONObject data, String eventId) {
        try {
            ContentValues values = new ContentValues();
            values.put("event_code", eventCode);
            values.put("data", data.toString());
            values.put("fk_event_id", String.valueOf(eventId));
            DatabaseUtil.getDatabaseInstance().insert("analytics_queue", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The oldest queued events of the event as one upload body
     * {device_id, event_id, events: [{event_code, time, params}]}, or null when none is queued.
     */
    public static String getQueuedData(Context context, String deviceId, String eventId) throws Exception {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_QUEUE, new String[]{String.valueOf(eventId)});
            // Returns before touching sentEventId and sentLastId, so a batch recorded earlier
            // stays recorded.
            if (!cursor.moveToFirst()) {
                return null;
            }
            JSONArray events = new JSONArray();
            long lastId;
            // Each pass overwrites lastId, so it ends on the highest id of the batch because of
            // ORDER BY id. Example: rows 7, 9 and 12 give sentLastId 12.
            do {
                lastId = cursor.getLong(0);
                // Each stored data object becomes one element and gains its event_code. A row
                // whose data is not JSON object text throws here, before the shared fields change.
                JSONObject event = new JSONObject(cursor.getString(2));
                event.put("event_code", cursor.getString(1));
                events.put(event);
            } while (cursor.moveToNext());
            // Recorded only after the whole batch is built, so a failed build leaves the previous
            // record in place.
            sentEventId = String.valueOf(eventId);
            sentLastId = lastId;
            return new JSONObject().put("device_id", deviceId).put("event_id", eventId).put("events", events).toString();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Called after a 200 reply: removes the batch that getQueuedData returned last.
     */
    public static void parseResponse(JSONObject response) throws Exception {
        // Nothing to delete when no batch is recorded, for example on a second call after the
        // reset below.
        if (sentLastId < 0) {
            return;
        }
        // The batch was the lowest ids of this event, so id <= sentLastId covers the whole batch
        // with one delete.
        DatabaseUtil.getDatabaseInstance().delete("analytics_queue", "fk_event_id = ? AND id <= ?",
                new String[]{sentEventId, String.valueOf(sentLastId)});
        // Reset so that a repeated call does nothing.
        sentLastId = -1;
    }
}
