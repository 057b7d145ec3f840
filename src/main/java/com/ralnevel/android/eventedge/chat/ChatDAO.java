/*
 * Reads and writes one-to-one chat messages of the current event and builds the loaders that show
 * them. getConversationsList gives one row per chat partner with the newest message, the unread
 * count and profile data, optionally filtered or joined by the latest admin message.
 * getChatConversationsList loads both sides of one chat. Server messages go through
 * saveConversations, a sent message is confirmed by updateConversations, and the mark methods set
 * read to 1. Several methods take the signed-in profile and the event from
 * EventEdgeApplication.PROFILE_ID and EVENT_ID.
 */
package com.ralnevel.android.eventedge.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One-to-one chat messages of the current event (chat_conversations). A message has a local _id;
 * pk_chat_id stays "0" and status "P" until the server has it.
 */
public class ChatDAO {

    /**
     * The inner query files every message to or from me under the other party's id and keeps
     * MAX(modified). SQLite takes the bare msg column from the row holding that maximum, so msg is
     * the newest message, and cnt counts that party's messages to me that are still unread. The
     * placeholders in order are me, event (cnt), me (CASE), event, me, me.
     */
    private static final String GET_CONVERSATIONS = "SELECT c.other_id AS _id, c.msg, c.modified AS modified, "
            + "TRIM(IFNULL(p.first_name,'') || ' ' || IFNULL(p.last_name,'')) AS title, p.picture, "
            + "(SELECT COUNT(*) FROM chat_conversations u WHERE u.from_profile_id = c.other_id AND u.to_profile_id = ? "
            + "AND u.fk_event_id = ? AND u.read = 0) AS cnt, 0 AS is_admin_msg "
            + "FROM (SELECT CASE WHEN from_profile_id = ? THEN to_profile_id ELSE from_profile_id END AS other_id, msg, "
            + "MAX(modified) AS modified FROM chat_conversations WHERE fk_event_id = ? AND (from_profile_id = ? OR to_profile_id = ?) "
            + "GROUP BY other_id) c LEFT JOIN acnt_profiles p ON p.profile_id = c.other_id ";
    /**
     * Appended after the join. The name concatenation is NULL when either part is NULL, so such
     * rows match only on message text, and SQLite's LIKE ignores ASCII case.
     */
    private static final String SEARCH_CONVERSATIONS = " WHERE (p.first_name || ' ' || p.last_name LIKE ? OR c.msg LIKE ?) ";
    /**
     * ORDER BY and LIMIT sit inside a subquery because SQLite allows them only at the end of a
     * compound select. Only an active message whose scheduled_on has passed qualifies, and _id -1
     * with is_admin_msg 1 sets the row apart from conversation rows.
     */
    private static final String ADMIN_MESSAGE = " UNION ALL SELECT * FROM (SELECT -1 AS _id, message_text AS msg, post_time AS modified, "
            + "'' AS title, NULL AS picture, 0 AS cnt, 1 AS is_admin_msg FROM event_chat_messages "
            + "WHERE fk_event_id = ? AND status = 'A' AND scheduled_on <= ? ORDER BY post_time DESC LIMIT 1) ";
    /**
     * Applies to the whole union, so the admin row sorts among the conversations by its post_time.
     */
    private static final String ORDER_BY_MODIFIED = " ORDER BY modified DESC";
    /**
     * Both directions of the pair, oldest first, with _id breaking ties between messages of the
     * same time. The arguments are event, me, other, other, me.
     */
    private static final String GET_CHAT = "SELECT c._id, c.msg, c.modified, p.picture, c.from_profile_id AS profile_id, c.status "
            + "FROM chat_conversations c LEFT JOIN acnt_profiles p ON p.profile_id = c.from_profile_id "
            + "WHERE c.fk_event_id = ? AND ((c.from_profile_id = ? AND c.to_profile_id = ?) OR (c.from_profile_id = ? AND c.to_profile_id = ?)) "
            + "ORDER BY c.modified, c._id";
    private static final String GET_UNREAD_COUNT = "SELECT COUNT(*) FROM chat_conversations WHERE from_profile_id = ? "
            + "AND to_profile_id = ? AND fk_event_id = ? AND read = 0";

    public static Loader<Cursor> getConversationsList(Context context, Bundle args) {
        String me = EventEdgeApplication.PROFILE_ID;
        String eventId = EventEdgeApplication.EVENT_ID;
        String search = args.getString(RecentListFragment.KEY_SEARCH);
        StringBuilder sql = new StringBuilder(GET_CONVERSATIONS);
        ArrayList<String> params = new ArrayList<>();
        params.add(me);
        params.add(eventId);
        params.add(me);
        params.add(eventId);
        params.add(me);
        params.add(me);
        // Search and the admin row exclude each other, so a search never shows the admin message.
        // Example: a search for ann binds %ann% to both LIKE placeholders.
        if (!TextUtils.isEmpty(search)) {
            sql.append(SEARCH_CONVERSATIONS);
            params.add("%" + search + "%");
            params.add("%" + search + "%");
        } else if (CommonsDAO.hasFeature(9)) {
            sql.append(ADMIN_MESSAGE);
            params.add(eventId);
            params.add(ScheduleDAO.getEventCurrentTime());
        }
        sql.append(ORDER_BY_MODIFIED);
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), sql.toString(),
                params.toArray(new String[params.size()]));
    }

    public static Loader<Cursor> getChatConversationsList(Context context, String attendeeId) {
        String me = EventEdgeApplication.PROFILE_ID;
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), GET_CHAT,
                new String[]{EventEdgeApplication.EVENT_ID, me, attendeeId, attendeeId, me});
    }

    public static void markChatAsRead(String attendeeId) {
        // Covers only messages from the other party to me; my own sent messages are untouched.
        update("from_profile_id = ? AND to_profile_id = ? AND fk_event_id = ?",
                new String[]{attendeeId, EventEdgeApplication.PROFILE_ID, EventEdgeApplication.EVENT_ID});
    }

    public static void markAllChatAsRead(String eventId) {
        // Covers every message of the event in both directions, whoever sent it.
        update("fk_event_id = ?", new String[]{eventId});
    }

    private static void update(String where, String[] args) {
        try {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            // Errors are printed and swallowed, so callers cannot tell whether any row changed.
            DatabaseUtil.getDatabaseInstance().update("chat_conversations", values, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the pending message with this local time stamp as sent, with the server's id and time.
     */
    public static void updateConversations(JSONObject reply, String l_ts) {
        try {
            ContentValues values = new ContentValues();
            // A reply without pk_chat_id leaves the row at "0", and a reply without modified keeps
            // the local time. read is set to 1 because the message is the user's own, and if no
            // row has this l_ts nothing changes.
            values.put("pk_chat_id", reply.optString("pk_chat_id", "0"));
            values.put("status", "S");
            values.put("read", 1);
            String modified = reply.optString("modified");
            if (!TextUtils.isEmpty(modified)) {
                values.put("modified", modified);
            }
            DatabaseUtil.getDatabaseInstance().update("chat_conversations", values, "l_ts = ?", new String[]{l_ts});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores messages from the server, {pk_chat_id, from_profile_id, to_profile_id, msg, modified};
     * a message already stored under its pk_chat_id is updated.
     */
    static void saveConversations(JSONArray messages, String eventId) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // No transaction is used: each message is written on its own, and an exception stops
            // the loop while the messages already written stay.
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("from_profile_id", message.optString("from_profile_id"));
                values.put("to_profile_id", message.optString("to_profile_id"));
                values.put("msg", message.optString("msg"));
                values.put("modified", message.optString("modified"));
                values.put("status", "S");
                String pkChatId = message.optString("pk_chat_id");
                // Update first, and insert only when no row of the event has this pk_chat_id. A
                // message sent again is rewritten in place and keeps its read flag, since read is
                // set only on insert.
                int updated = db.update("chat_conversations", values, "pk_chat_id = ? AND fk_event_id = ?",
                        new String[]{pkChatId, eventId});
                if (updated == 0) {
                    values.put("pk_chat_id", pkChatId);
                    values.put("fk_event_id", eventId);
                    values.put("read", message.optString("from_profile_id").equals(EventEdgeApplication.PROFILE_ID) ? 1 : 0);
                    db.insert("chat_conversations", null, values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearChatData(String eventId) {
        try {
            DatabaseUtil.getDatabaseInstance().delete("chat_conversations", "fk_event_id = ?", new String[]{eventId});
            // Resets the stored last-modified value for chat_conversations of this event together
            // with the deleted rows.
            CommonsDAO.resetLastModified("chat_conversations", eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getUnreadCount(String attendeeId) {
        // Stays 0 when the query fails.
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_UNREAD_COUNT,
                    new String[]{attendeeId, EventEdgeApplication.PROFILE_ID, EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return count;
    }
}
