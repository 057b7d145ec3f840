/*
 * Stores and reads travel field values in the SQLCipher database obtained from DatabaseUtil.
 * saveMyTravelInfo upserts rows from a server JSON array, and getTravelInfo joins stored values
 * with their field definitions for the current profile and one feature. clearTravelData removes
 * one event's field definitions and values and resets their last-modified markers. Caught failures
 * are printed rather than rethrown.
 */
package com.ralnevel.android.eventedge.travel;

import android.database.Cursor;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TravelDAO {
    /**
     * Rows that conflict with a unique key are replaced rather than rejected, so saving the same
     * records again overwrites them.
     */
    private static final String INSERT_EVENT = "INSERT OR REPLACE into "
            + "travel_aux_fields_data"
            + " (data_id,fk_field_id,fk_travel_id,link,value,created,modified,status,fk_profile_id,fk_event_id) values(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Returns only active ('A') values of the given profile whose field belongs to the given
     * feature, in the field's sort_order.
     */
    private static final String GET_TRAVEL_INFO =
        "SELECT data_id, field_name, value, link FROM travel_aux_fields_data AS td" +
        " JOIN travel_aux_fields ON fk_field_id = small_field_id" +
        " WHERE td.status = 'A' AND td.fk_profile_id=?" +
        " AND travel_aux_fields.fk_feature_id = ? ORDER BY sort_order";

    public static void saveMyTravelInfo(JSONArray jsonArray,
            String profileId, String eventId) {
        SQLiteStatement sqLiteStatement = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // Compiled once and reused for every array element, with fresh bindings per row.
            sqLiteStatement = db.compileStatement(INSERT_EVENT);
            JSONObject temp = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                // Elements that are not JSON objects come back null and are skipped, and missing
                // keys bind as an empty string through optString.
                temp = jsonArray.optJSONObject(i);
                if (temp != null) {
                    sqLiteStatement.bindString(1, temp.optString("data_id"));
                    sqLiteStatement.bindString(2, temp.optString("fk_field_id"));
                    sqLiteStatement.bindString(3, temp.optString("fk_travel_id"));
                    sqLiteStatement.bindString(4, temp.optString("link"));
                    sqLiteStatement.bindString(5, temp.optString("value"));
                    sqLiteStatement.bindString(6, temp.optString("created"));
                    sqLiteStatement.bindString(7, temp.optString("modified"));
                    sqLiteStatement.bindString(8, temp.optString("status"));
                    // Profile and event ids come from the arguments, not the JSON, so every row of
                    // one call gets the same pair.
                    sqLiteStatement.bindString(9, profileId);
                    sqLiteStatement.bindString(10, eventId);
                    sqLiteStatement.execute();
                    sqLiteStatement.clearBindings();
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failure. The inserts are not in a transaction, so rows executed
            // before an error stay saved.
            DatabaseUtil.closeResource(sqLiteStatement, null);
        }
    }

    static ArrayList<TravelInfoVO> getTravelInfo(int featureId) {
        Cursor cursor = null;
        // Stays null when no row matches or the query fails, so callers receive null rather than
        // an empty list.
        ArrayList<TravelInfoVO> result = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_TRAVEL_INFO,
                new String[] {EventEdgeApplication.PROFILE_ID, String.valueOf(featureId)});
            if (cursor.moveToFirst()) {
                result = new ArrayList<TravelInfoVO>(cursor.getCount());
                cursor.moveToFirst();
                TravelInfoVO travelInfoVO = null;
                // Column indexes are looked up once, before the loop, instead of once per row.
                int index1 = cursor.getColumnIndex("data_id");
                int index2 = cursor.getColumnIndex("field_name");
                int index3 = cursor.getColumnIndex("value");
                int index4 = cursor.getColumnIndex("link");
                do {
                    travelInfoVO = new TravelInfoVO();
                    travelInfoVO.setFieldId(cursor.getString(index1));
                    travelInfoVO.setFieldName(cursor.getString(index2));
                    travelInfoVO.setValue(cursor.getString(index3));
                    travelInfoVO.setLink(cursor.getString(index4));

                    result.add(travelInfoVO);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return result;
    }

    public static void clearTravelData(String eventId) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // If either delete or reset throws before setTransactionSuccessful, endTransaction
            // rolls the deletes back, so definitions and values are removed together or not at
            // all.
            db.beginTransaction();
            try {
                db.delete("travel_aux_fields", "fk_event_id=?", new String[] {eventId});
                db.delete("travel_aux_fields_data", "fk_event_id=?", new String[] {eventId});
                CommonsDAO.resetLastModified("travel_aux_fields", eventId);
                CommonsDAO.resetLastModified("travel_aux_fields_data", eventId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
