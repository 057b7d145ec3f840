/*
 * Stores and reads the current event's notifications in the acnt_notifications table of the
 * database from DatabaseUtil. Writers go through saveNotification, which updates a matching row or
 * inserts one, while hiding runs as update statements through execute. getNotifications hands a
 * cursor loader the chat query, which puts one row per sender of unread chat messages ahead of the
 * visible notifications. saveNotification, getNotification and execute catch and print database
 * errors instead of throwing them.
 */
package com.ralnevel.android.eventedge.social;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Notifications of the current event (acnt_notifications): type 1 connection requests (action_id =
 * requester) and type 3 team requests (title = team name, title2 = team request id); the loader
 * adds type 2 rows for unread chat messages (chat_conversations, action_id = sender).
 */
public class NotificationDAO {

    /**
     * Visible notifications of one event, newest first, with ties on modified broken by the higher
     * id. The LEFT JOIN keeps a notification even when its action_id has no profile; null name
     * parts become '' and the trimmed title may then be empty. msg_count is a constant 0 so the
     * columns line up with the chat rows in the UNION.
     */
    private static final String GET_NOTIFICATIONS = "SELECT n.notification_id AS _id, "
            + "TRIM(IFNULL(p.first_name,'') || ' ' || IFNULL(p.last_name,'')) AS main_title, p.company AS sub_title, "
            + "n.action_id, n.type, n.title, n.title2, 0 AS msg_count, p.picture AS icon "
            + "FROM acnt_notifications n LEFT JOIN acnt_profiles p ON p.profile_id = n.action_id "
            + "WHERE n.fk_event_id = ? AND n.is_visible = 1 ORDER BY n.modified DESC, n.notification_id DESC";
    /** Type 2 rows first: one a sender of unread chat messages to me, with their count; then the notifications. */
    private static final String GET_CHAT_NOTICES = "SELECT -c.from_profile_id AS _id, "
            + "TRIM(IFNULL(p.first_name,'') || ' ' || IFNULL(p.last_name,'')) AS main_title, p.company AS sub_title, "
            + "c.from_profile_id AS action_id, 2 AS type, NULL AS title, NULL AS title2, COUNT(*) AS msg_count, p.picture AS icon "
            + "FROM chat_conversations c LEFT JOIN acnt_profiles p ON p.profile_id = c.from_profile_id "
            + "WHERE c.to_profile_id = ? AND c.fk_event_id = ? AND c.read = 0 GROUP BY c.from_profile_id "
            + "UNION ALL SELECT * FROM (" + GET_NOTIFICATIONS + ")";
    private static final String GET_NOTIFICATION = "SELECT notification_id, type, action_id, title2 FROM acnt_notifications "
            + "WHERE notification_id = ?";
    private static final String HIDE_BY_ID = "UPDATE acnt_notifications SET is_visible = 0 WHERE notification_id = ?";
    /**
     * Hides every notification of the given type about one profile in the current event, not just
     * one row.
     */
    private static final String HIDE_BY_ACTION = "UPDATE acnt_notifications SET is_visible = 0 "
            + "WHERE action_id = ? AND type = ? AND fk_event_id = ?";
    /**
     * Matches on title2, which for team requests holds the request id.
     */
    private static final String HIDE_BY_EXTRA2 = "UPDATE acnt_notifications SET is_visible = 0 "
            + "WHERE title2 = ? AND type = ? AND fk_event_id = ?";
    /**
     * One notification row: its id, type, the profile it is about and, for team requests, the
     * request id.
     */
    public static class NotificationVO {
        public String id;
        public int type;
        public String actionId;
        public String extra2;
    }

    public static Loader<Cursor> getNotifications(Context context) {
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), GET_CHAT_NOTICES,
                new String[]{EventEdgeApplication.PROFILE_ID, EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID});
    }

    /**
     * Returns null when no row has that id or the query fails.
     */
    public static NotificationVO getNotification(String notificationId) {
        NotificationVO vo = null;
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_NOTIFICATION, new String[]{notificationId});
            if (cursor.moveToFirst()) {
                vo = new NotificationVO();
                vo.id = cursor.getString(0);
                vo.type = cursor.getInt(1);
                vo.actionId = cursor.getString(2);
                vo.extra2 = cursor.getString(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return vo;
    }

    public static void changeNotificationVisibility(String notificationId) {
        execute(HIDE_BY_ID, notificationId);
    }

    public static void changeNotificationVisibility(String actionId, String type) {
        execute(HIDE_BY_ACTION, actionId, type, EventEdgeApplication.EVENT_ID);
    }

    public static void changeNotificationVisibilityByExtra2(String requestId, int type) {
        execute(HIDE_BY_EXTRA2, requestId, String.valueOf(type), EventEdgeApplication.EVENT_ID);
    }

    public static void addTeamRequestNotification(String fromProfileId, String teamName, String requestId,
                                                  boolean isNew, String modified) {
        // Team requests are always saved visible; only the new flag comes from the caller. The
        // request id goes into title2, so each request keeps its own row.
        saveNotification(3, fromProfileId, teamName, requestId, true, isNew, modified);
    }

    public static void addNewContactRequestNotification(String fromProfileId, boolean show, String modified) {
        // A title2 of '' lets the upsert match an earlier request row from the same profile
        // whether its title2 is '' or null; show sets both the visibility and the new flag.
        saveNotification(1, fromProfileId, null, "", show, show, modified);
    }

    private static void saveNotification(int type, String actionId, String title, String title2, boolean visible,
                                         boolean isNew, String modified) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("is_visible", visible ? 1 : 0);
            values.put("is_new", isNew ? 1 : 0);
            values.put("modified", modified);
            // Upsert keyed on type, profile, title2 and event, with IFNULL letting '' match a
            // stored null. E.g. a repeat team request of type 3 from profile '42' with request
            // 'r7' rewrites title, flags and modified on its row; only when no row matched are the
            // key columns added and a row inserted.
            int updated = db.update("acnt_notifications", values,
                    "type = ? AND action_id = ? AND IFNULL(title2,'') = ? AND fk_event_id = ?",
                    new String[]{String.valueOf(type), actionId, title2, EventEdgeApplication.EVENT_ID});
            if (updated == 0) {
                values.put("type", type);
                values.put("action_id", actionId);
                values.put("title2", title2);
                values.put("fk_event_id", EventEdgeApplication.EVENT_ID);
                db.insert("acnt_notifications", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void execute(String sql, String... args) {
        SQLiteStatement statement = null;
        try {
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(sql);
            // bindString is 1-based, so args must follow the placeholders' order.
            for (int i = 0; i < args.length; i++) {
                statement.bindString(i + 1, args[i]);
            }
            statement.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }
}
