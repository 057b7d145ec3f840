/*
 * Answers three geofence queries against SQLite: which connections fire for a set of geofence ids
 * and a transition, what text a connection shows, and whether one connection is still active. The
 * validity and activity queries keep only rows active in both the connection and master tables.
 * IN_WINDOW further limits them to the current event time. The current-time helper formats the
 * clock in the server time zone as date-time text.
 */
package com.ralnevel.android.eventedge.geofence;

import android.database.Cursor;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.storage.DatabaseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static reads of the geofences (event_geofence_master) and of what each one triggers
 * (event_geofence_connections: a module row with entry and exit texts, a delay and a time window).
 */
public abstract class GeoFenceDAO {

    /**
     * The bound time must fall between start_time and end_time, or both must be the zero date,
     * which makes the connection match at any time.
     */
    private static final String IN_WINDOW = " AND (datetime(?) BETWEEN datetime(gc.start_time) AND datetime(gc.end_time)"
            + " OR (gc.start_time = '0000-00-00 00:00:00' AND gc.end_time = '0000-00-00 00:00:00'))";

    private static final String GET_VALID_GEOFENCES = "SELECT gc.connection_id, gc.fk_feature_id, gc.fk_event_id, gc.row_id,"
            + " gc.fk_geofence_id, gc.delay, gc.type, gc.entry_msg, gc.exit_msg FROM event_geofence_connections gc"
            + " JOIN event_geofence_master gm ON gm.geofence_id = gc.fk_geofence_id AND gm.status = 'A'"
            + " WHERE gc.status = 'A' AND (gc.type = ? OR gc.type = 2) AND gc.fk_geofence_id IN (_ids_)" + IN_WINDOW;

    /**
     * Feature 9 rows use the joined chat message text when it is non-empty; otherwise type 1
     * returns exit_msg and every other type returns entry_msg. The LEFT JOIN keeps connections
     * that have no matching message.
     */
    private static final String GET_GEOFENCE_DETAIL = "SELECT CASE WHEN gc.fk_feature_id = 9 AND ifnull(ecm.message_text, '') != ''"
            + " THEN ecm.message_text WHEN gc.type = 1 THEN gc.exit_msg ELSE gc.entry_msg END"
            + " FROM event_geofence_connections gc LEFT JOIN event_chat_messages ecm ON ecm.message_id = gc.row_id"
            + " WHERE gc.connection_id = ? AND gc.fk_geofence_id = ? AND gc.fk_event_id = ?";

    private static final String IS_GEOFENCE_ACTIVE = "SELECT COUNT(gc.connection_id) FROM event_geofence_connections gc"
            + " JOIN event_geofence_master gm ON gm.geofence_id = gc.fk_geofence_id AND gm.status = 'A'"
            + " WHERE gc.connection_id = ? AND gc.fk_event_id = ? AND gc.fk_geofence_id = ? AND gc.row_id = ?"
            + " AND gc.status = 'A'" + IN_WINDOW;

    /**
     * The caller closes the cursor.
     */
    public static Cursor checkForValidGeofence(ArrayList<String> geofenceRequestIds, int transition) {
        // Null or empty input returns null without querying, as does any query failure below.
        if (geofenceRequestIds == null || geofenceRequestIds.isEmpty()) {
            return null;
        }
        // Bind order must follow the SQL: transition first, then the ids, then the time. Ids [a,
        // b] with transition 1 give placeholders ?,? and args [1, a, b, now].
        StringBuilder marks = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(transition));
        for (String id : geofenceRequestIds) {
            marks.append(marks.length() == 0 ? "?" : ",?");
            args.add(id);
        }
        args.add(ScheduleDAO.getEventCurrentTime());
        try {
            return DatabaseUtil.getDatabaseInstance().rawQuery(GET_VALID_GEOFENCES.replace("_ids_", marks),
                    args.toArray(new String[args.size()]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getGeofenceDetail(String connectionId, String geofenceId, String eventId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_GEOFENCE_DETAIL,
                    new String[]{connectionId, geofenceId, eventId});
            // Returns null when no row matches or the query fails; the cursor is closed in finally
            // either way.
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

    public static boolean isGeoFenceActive(String connectionId, String eventId, String geofenceId, String rowId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(IS_GEOFENCE_ACTIVE,
                    new String[]{connectionId, eventId, geofenceId, rowId, ScheduleDAO.getEventCurrentTime(eventId)});
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Now in the server time zone (setting server_timezone, GMT when absent) as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getServerCurrentTimeIn24HourFormat() {
        // Locale.US keeps digits ASCII; an unknown zone id makes TimeZone.getTimeZone fall back to
        // GMT.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID, "GMT")));
        return format.format(new Date());
    }
}
