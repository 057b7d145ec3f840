/*
 * Reads coach-mark guide image entries for the current event from the graphics_settings table.
 * Both methods query the same five setting names, bg_image_guide_android_1 through
 * bg_image_guide_android_5, scoped to EventEdgeApplication.EVENT_ID. getCoachMarkImages collects
 * their values for the activity's pager, while hasCoachMarkImages only checks whether any of them
 * exists. Exceptions are printed and swallowed, so callers get whatever was gathered before a
 * failure.
 */
package com.ralnevel.android.eventedge.coachmark;

import android.database.Cursor;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class CoachMarkDAO {

    private static final String HAS_COACHMARK = "SELECT COUNT(setting_value) FROM graphics_settings " +
            "WHERE fk_event_id = ? " +
            "AND setting_name = ?  ";
    private static final String GET_COACHMARK_IMAGE = "SELECT setting_value FROM graphics_settings " +
            "WHERE fk_event_id = ? " +
            "AND setting_name = ?  ";

    /**
     * Returns values in setting-name order and skips missing names, so the list holds 0 to 5
     * entries. For example, if only names 1, 2 and 4 exist, the pager gets three pages. Only the
     * first row of each query is used.
     */
    static ArrayList<String> getCoachMarkImages() {
        ArrayList<String> list = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            list = new ArrayList<>();
            database = DatabaseUtil.getDatabaseInstance();
            for (int i = 0; i < 5; i++) {
                String id = "bg_image_guide_android_" + (i + 1);
                String eventId = EventEdgeApplication.EVENT_ID;
                cursor = database.rawQuery(GET_COACHMARK_IMAGE, new String[]{eventId, id});
                if (cursor.moveToFirst()) {
                    list.add(cursor.getString(0));
                }
                // Each cursor is closed before the next query overwrites the variable; the finally
                // block covers a cursor left open by an exception.
                DatabaseUtil.closeResource(null, cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    public static boolean hasCoachMarkImages() {
        boolean hasCoachmark = false;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        // Without feature 22 the database is never queried and false is returned.
        if (CommonsDAO.hasFeature(22)) {
            try {
                database = DatabaseUtil.getDatabaseInstance();
                for (int i = 0; i < 5; i++) {
                    String id = "bg_image_guide_android_" + (i + 1);
                    String eventId = EventEdgeApplication.EVENT_ID;
                    cursor = database.rawQuery(HAS_COACHMARK, new String[]{eventId, id});
                    if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                        hasCoachmark = true;
                        // Stops at the first name with a nonzero count; the cursor skipped by this
                        // break is closed in the finally block.
                        break;
                    }
                    DatabaseUtil.closeResource(null, cursor);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(null, cursor);
            }
        }
        return hasCoachmark;
    }
}
