package com.ralnevel.android.eventedge.dispatcher;

import android.content.Context;
import android.database.Cursor;

import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONObject;

import java.util.Date;

/**
 * Outbound requests kept in the request_queue table until the back end answers them; QueueSender
 * posts them in insertion order.
 */
public class QueueDAO {

    private static final String INSERT_REQUEST = "INSERT INTO request_queue (table_name, method, params, created) VALUES (?,?,?,?)";
    private static final String GET_OLDEST = "SELECT id, method, params FROM request_queue ORDER BY id LIMIT 1";
    private static final String DELETE_REQUEST = "DELETE FROM request_queue WHERE id = ?";

    /**
     * Stores the request to be sent as the web-service method action, then starts the sender.
     */
    public static void addToQueue(Context context, JSONObject request, String tableName, String action) {
        SQLiteStatement statement = null;
        try {
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_REQUEST);
            statement.bindString(1, tableName);
            statement.bindString(2, action);
            statement.bindString(3, request.toString());
            statement.bindString(4, DateUtil.getDBDate(new Date()));
            statement.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
        QueueSender.send(context);
    }

    /**
     * The oldest queued request as {id, method, params}, or null when the queue is empty.
     */
    static String[] getOldest() {
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_OLDEST, null);
            if (cursor.moveToFirst()) {
                return new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return null;
    }

    static void remove(String id) {
        SQLiteStatement statement = null;
        try {
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(DELETE_REQUEST);
            statement.bindString(1, id);
            statement.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }
}
