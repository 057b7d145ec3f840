/*
 * Keeps event message board entries in the local SQLCipher table event_chat_messages and uploads
 * new posts. The list loader and the unread count are built from shared SQL fragments. Both filter
 * by event, active status and scheduled_on up to the event's current time, and both hide private
 * messages unless an app_user connection row joins. postMessage inserts a row with a local id and
 * sync 0, then a background thread sends it over JSON-RPC. On a reply, updateID swaps in the
 * server id, sets sync to 1 and a SyncUpdates broadcast follows. The remaining methods mark
 * messages read, reactivate geofence messages, and clear an event's rows.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a dao class to interact with chat database
 */
public class MsgBoardDAO {

    /**
     * Matches active app_user rows of feature 9 by record_id equal to message_id; being a LEFT
     * JOIN, it keeps messages with no match, whose connection_id is then NULL.
     */
    public static final String JOIN_MESSAGE_APP_USER = " LEFT JOIN app_user ON app_user.record_id = event_chat_messages.message_id " +
            "AND app_user.status  = 'A' "
            + " AND app_user.feature_id = 9 ";

    /**
     * Ends with WHERE so callers append the filters; message_id is aliased as _id, the column
     * CursorAdapter requires.
     */
    private static final String GET_MESSAGE_LIST = "SELECT DISTINCT message_id AS _id, TRIM(nick_name) AS nick_name," +
            " post_time,TRIM(message_text) AS message_text,source,sync,read,img FROM event_chat_messages"
            + " " + JOIN_MESSAGE_APP_USER + " WHERE ";
    private static final String MESSAGE_ORDER_BY = " ORDER BY post_time DESC ";
    /**
     * sync is fixed at 0 so that every new post starts unsynced until updateID sets it to 1; the
     * nine placeholders are bound in postMessage.
     */
    private static final String INSERPOSTQUERY = "INSERT INTO event_chat_messages " +
            "(message_id,nick_name,udid,post_time,message_text,modified,user_id,source,sync, fk_event_id) " +
            "values (?,?,?,?,?,?,?,?,0, ?)";
    private static final String MESSAGE_STATUS = " event_chat_messages.fk_event_id=? AND event_chat_messages.status = 'A' ";
    private static final String MESSAGE_SEARCH_LIKE = " AND (message_text LIKE ? ) ";
    private static final String MESSAGE_SCHEDULE_ON = " AND scheduled_on <= ? ";

    /**
     * A message is shown when it is not private, or when the joined app_user row has a connection.
     */
    public static final String EVENT_MESSAGE_STATUS = " AND (app_user.connection_id IS NOT NULL OR is_private = 0) ";

    /**
     * Applies the same visibility rules as the list, but counts only unread messages and leaves
     * out sources B and G.
     */
    private static final String GET_UNREAD_COUNT = "SELECT COUNT(DISTINCT message_id) AS cnt FROM event_chat_messages"
            + " " + JOIN_MESSAGE_APP_USER
            + " WHERE event_chat_messages.fk_event_id = ? AND read = 0 " +
            "AND event_chat_messages.status = 'A'"
            + " AND source NOT IN('B','G')" + MESSAGE_SCHEDULE_ON +
            " AND (app_user.connection_id IS NOT NULL OR is_private = 0) ";

    /**
     * Only messages already due are marked, so a message scheduled later becomes unread once its
     * time passes.
     */
    private static final String MARK_MESSAGE_AS_READ = "UPDATE event_chat_messages set read = 1 WHERE read = 0 AND fk_event_id=?" +
            " AND scheduled_on <= ?";
    /**
     * Reactivates a message with a new post_time, but never touches rows with status 'D'.
     */
    private static final String UPDATE_GEOFENCE_MESSAGE =
            "UPDATE event_chat_messages SET status = 'A'," +
                    " post_time = ? WHERE message_id = ? AND fk_event_id = ? AND status != 'D'";
    /**
     * Bound as user_id for every locally posted message.
     */
    private static final String USER_ID = "3";

    /**
     * The parameter order must follow the placeholders: event id, then the search pattern if any,
     * then the current time, because the LIKE clause is appended before scheduled_on. For example,
     * a search for "lunch" gives [EVENT_ID, "%lunch%", time]; with no search it gives [EVENT_ID,
     * time].
     */
    static SQLiteCursorLoader getMsgList(final Context context, Bundle args) {
        String search = "";
        String[] paramStrings;
        if (args != null && args.containsKey("key_search")) {
            search = args.getString("key_search");
        }


        final StringBuilder sql = new StringBuilder();
        sql.append(GET_MESSAGE_LIST).append(MESSAGE_STATUS).append(EVENT_MESSAGE_STATUS);
        if (!TextUtils.isEmpty(search)) {
            String searchval = "%" + search + "%";
            sql.append(MESSAGE_SEARCH_LIKE);
            paramStrings = new String[]{EventEdgeApplication.EVENT_ID, searchval, ScheduleDAO.getEventCurrentTime()};
        } else {
            paramStrings = new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime()};
        }

        sql.append(MESSAGE_SCHEDULE_ON).append(MESSAGE_ORDER_BY);

        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
                sql.toString(), paramStrings);
    }

    /**
     * Last id handed out by nextLocalId; held only in memory, so it starts at 0 again in each
     * process.
     */
    private static long lastLocalId;

    /**
     * Takes the epoch seconds but never returns a value at or below the previous one; two posts in
     * second 100 get 100 and 101. It is synchronized so concurrent posts never share an id.
     */
    private static synchronized long nextLocalId() {
        long id = System.currentTimeMillis() / 1000;
        if (id <= lastLocalId) {
            id = lastLocalId + 1;
        }
        lastLocalId = id;
        return id;
    }

    /**
     * Returns false only on a DbException while opening the database or inserting. It returns true
     * even if building the JSON fails or the later upload fails, because the upload runs
     * asynchronously.
     */
    static boolean postMessage(final Context context, final String userNickName, final String message) {
        SQLiteDatabase database;
        SQLiteStatement insertQuery = null;
        try {
            database = DatabaseUtil.getDatabaseInstance();
            final String currenttime = ScheduleDAO.getServerCurrentTime();
            // The local id is the current time in seconds, moved forward when needed so each post
            // keeps its own id until the server id replaces it.
            final long id = nextLocalId();
            insertQuery = database.compileStatement(INSERPOSTQUERY);
            insertQuery.bindLong(1, id);
            insertQuery.bindString(2, userNickName);
            insertQuery.bindString(3, DeviceUtil.getUDID(context));
            insertQuery.bindString(4, currenttime);
            insertQuery.bindString(5, message);
            insertQuery.bindString(6, currenttime);
            insertQuery.bindString(7, USER_ID);
            // Source "D" is the same value sent as "source" in the upload request.
            insertQuery.bindString(8, "D");
            insertQuery.bindString(9, EventEdgeApplication.EVENT_ID);
            insertQuery.executeInsert();
            try {
                final JSONObject obj = AccountsAPI.getEERequestJSONObject();
                obj.put("msg_txt", message).put("nname", userNickName).put("pst_time", currenttime)
                        .put("source", "D").put("device_id", id + "");
                // The upload runs on its own thread so the caller is not held up by the network
                // call, which has a 15-second connection timeout.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        uploadMessage(obj, context, id + "");
                    }
                });
                t.start();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (DbException e) {
            return false;
        } finally {
            // The statement is closed on both the success path and the DbException path.
            DatabaseUtil.closeResource(insertQuery, null);
        }
        return true;
    }

    /**
     * Synchronized, so uploads run one at a time. The string form of the server reply becomes the
     * new message id. A null reply or an exception leaves the row with its local id and sync 0,
     * and no retry happens here.
     */
    private static synchronized void uploadMessage(final JSONObject prepareJSon, Context context, String id) {
        try {
            if (prepareJSon != null && prepareJSon.length() > 0) {
                Object returnedObj = getJSONRPCClient().call("postMessage",
                        prepareJSon);
                if (returnedObj != null) {
                    updateID(id, returnedObj.toString());
                    if (context != null) {
                        // Sent only after the id update, so receivers that reload see the server
                        // id.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(
                                "com.ralnevel.android.eventedge.SyncUpdates"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONRPCClient getJSONRPCClient() {
        return getJSONRPCClient(UrlUtil.EE_BASE_URL + "webservices/post/index.php");
    }

    /**
     * Builds a new JSON-RPC 2.0 client on each call, with a 15-second connection timeout and debug
     * output following the app's debug flag.
     */
    private static JSONRPCClient getJSONRPCClient(String serviceUrl) {
        final JSONRPCClient service = JSONRPCClient.create(serviceUrl,
                JSONRPCParams.Versions.VERSION_2);
        service.setDebug(EventEdgeApplication.isInDebug);
        service.setConnectionTimeout(15 * 1000);
        return service;
    }

    /**
     * Rewrites the row found by its local id to the server id and marks it synced; errors are only
     * printed.
     */
    public static void updateID(String old, String newId) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            ContentValues contentValues = new ContentValues();
            contentValues.put("message_id", newId);
            contentValues.put("sync", "1");
            database.update("event_chat_messages", contentValues, "message_id = ?", new String[]{old});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the event's current time, matching the scheduled_on filter of the list and the count.
     */
    static void markMessageAsRead() {
        try {
            DatabaseUtil.getDatabaseInstance().execSQL(MARK_MESSAGE_AS_READ
                    , new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime()});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns 0 when the query fails or yields no row.
     */
    public static int getUnreadCount(final String eventId) {
        int count = 0;
        Cursor cursor = null;
        try {
            final SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_UNREAD_COUNT,
                    new String[]{eventId, ScheduleDAO.getEventCurrentTime()});

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return count;
    }

    public static void updateGeofecneMessage(final String messageId, String postTime) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            database.execSQL(UPDATE_GEOFENCE_MESSAGE, new String[]{postTime,
                    messageId, EventEdgeApplication.EVENT_ID});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each element is expected to be an object with message_id and post_time; optString gives an
     * empty string for a missing key. Because the try wraps the whole loop, an exception on one
     * element stops the remaining updates.
     */
    public static void updateGeofecneMessage(final JSONArray messageIds) {
        if (messageIds != null && messageIds.length() > 0) {
            try {
                for (int i = 0; i < messageIds.length(); i++) {
                    updateGeofecneMessage(messageIds.optJSONObject(i).optString("message_id"),
                            messageIds.optJSONObject(i).optString("post_time"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every message of the event, and then resets the table's last-modified record for
     * that event through CommonsDAO.
     */
    public static void clearMessages(String eventId) {
        try {
            final SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            database.delete("event_chat_messages", "fk_event_id=?", new String[]{eventId});
            CommonsDAO.resetLastModified("event_chat_messages", eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
