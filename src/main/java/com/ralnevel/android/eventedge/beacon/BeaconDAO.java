/*
 * Reads beacon configuration for the current event from the SQLCipher database. getMyBeaconList
 * fills the shared EventEdgeApplication.myBeaconList keyed by beacon major. getMyBeaconDetail
 * returns the first connection of a beacon that is live at the event's current time and whose
 * target is still available, using checkSurvey and checkGamingTask to skip answered surveys and
 * completed tasks. Each method opens its own cursor, closes it in finally, and on any exception
 * prints the stack trace and returns what it has so far: null, a partial list or false.
 */
package com.ralnevel.android.eventedge.beacon;

import android.database.Cursor;
import android.util.SparseArray;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.storage.DatabaseUtil;

import net.sqlcipher.database.SQLiteDatabase;

public class BeaconDAO {

    /**
     * Active beacons of the current event; getMyBeaconList reads the columns by index as id, major
     * (uid), min range, max range and name.
     */
    private static final String GET_MY_BEACOMS = "SELECT beacon_id,uid,min_range,max_range,name FROM beacon_master WHERE fk_event_id=? AND status = 'A'";

    /**
     * A connection is live when the given time falls between its start and end, or when both are
     * the all-zero timestamp, which the query treats as unbounded; parameters are the beacon id,
     * then the time.
     */
    private static final String GET_BEACON_DETAIL = "SELECT connection_id,fk_feature_id,fk_row_id,entry_msg,exit_msg,type FROM beacon_connections AS bc WHERE fk_beacon_id=? AND bc.status = 'A' AND (datetime(?) BETWEEN datetime(bc.start_time) AND datetime(bc.end_time) OR (bc.start_time = '0000-00-00 00:00:00' AND bc.end_time = '0000-00-00 00:00:00'))";

    /**
     * Same time rule for surveys, plus the survey must have no row in event_survey_responses;
     * parameters are the time, then the survey id.
     */
    private static final String CHECK_SURVEY = "SELECT survey_id FROM event_survey_masters AS sm WHERE sm.status = 'A' AND (datetime(?) BETWEEN datetime(sm.start_time) AND datetime(sm.end_time) OR (sm.start_time = '0000-00-00 00:00:00' AND sm.end_time = '0000-00-00 00:00:00')) AND survey_id=? AND survey_id NOT IN (SELECT fk_survey_id FROM event_survey_responses)";

    /**
     * Same rule for gaming tasks, excluding any task with a row in gmfn_completed_tasks.
     */
    private static final String CHECK_GAMING = "SELECT gmfn_task_id FROM gmfn_task_master AS gm WHERE gm.status = 'A' AND (datetime(?) BETWEEN datetime(gm.start_time) AND datetime(gm.end_time) OR (gm.start_time = '0000-00-00 00:00:00' AND gm.end_time = '0000-00-00 00:00:00')) AND gmfn_task_id=? AND gmfn_task_id NOT IN (SELECT fk_gmfn_task_id FROM gmfn_completed_tasks)";

    /**
     * Returns the available list of beacon major to the current event.
     *
     * @return beacon list.
     */
    public static SparseArray<MyBeacon> getMyBeaconList() {
        MyBeacon beacon;
        // Stays null when the query returns no rows, even if a shared list already exists.
        SparseArray<MyBeacon> list = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_MY_BEACOMS, new String[]{EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                // Existing MyBeacon objects are reused by major, so only their configuration
                // fields are overwritten and any other state kept on them survives a refresh.
                list = EventEdgeApplication.myBeaconList;
                if (list == null) {
                    list = new SparseArray<MyBeacon>(cursor.getCount());
                    EventEdgeApplication.myBeaconList = list;
                }
                cursor.moveToFirst();
                do {
                    beacon = list.get(cursor.getInt(1));
                    if (beacon == null) {
                        beacon = new MyBeacon();
                    }
                    beacon.id = cursor.getInt(0);
                    beacon.major = cursor.getInt(1);
                    beacon.minDistance = cursor.getDouble(2);
                    beacon.maxDistance = cursor.getDouble(3);
                    beacon.name = cursor.getString(4);
                    // Rows with the same major share one entry, and the last row's values win.
                    list.put(beacon.major, beacon);
                } while (cursor.moveToNext());
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the beacon detail from the specified beacon id.
     *
     * @param beaconId beacon id.
     * @return beacon detail.
     */
    public static BeaconDetail getMyBeaconDetail(int beaconId) {
        BeaconDetail detail = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            // Connections are matched against the event's current time, not the server time used
            // by showDialog.
            String currentTime = ScheduleDAO.getEventCurrentTime();
            cursor = database.rawQuery(GET_BEACON_DETAIL, new String[]{String.valueOf(beaconId), currentTime});
            if (cursor.moveToFirst()) {
                boolean hasFoundid = false;

                // Stops at the first connection whose target is still available
                do {
                    // Column 2 (fk_row_id) serves both as the survey or task id here and as rowId
                    // below.
                    String taskId = cursor.getString(2);
                    int featureId = cursor.getInt(1);

                    // Features -2, -1, 9 and 11 are taken as they are; 12 and 25 qualify only
                    // while the survey is open or the task is uncompleted; any other feature is
                    // skipped.
                    switch (featureId) {
                        case -2:
                        case -1:
                        case 9:
                        case 11:
                            hasFoundid = true;
                            break;
                        case 12:
                            hasFoundid = checkSurvey(taskId);
                            break;
                        case 25:
                            hasFoundid = checkGamingTask(taskId);
                            break;
                    }

                    // Breaking leaves the cursor on the matching row, which the fields below are
                    // read from; example: a row for an answered survey (12) followed by a feature
                    // 9 row gives the detail of the feature 9 row.
                    if (hasFoundid) {
                        break;
                    }
                } while (cursor.moveToNext());

                // When no row qualifies, the loop ran past the end and detail stays null.
                if (hasFoundid) {
                    detail = new BeaconDetail();
                    detail.id = cursor.getInt(0);
                    detail.featureId = cursor.getInt(1);
                    detail.rowId = cursor.getInt(2);
                    detail.enterMessage = cursor.getString(3);
                    detail.exitMessage = cursor.getString(4);
                    detail.nav_type = cursor.getInt(5);
                }
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (EventEdgeApplication.isInDebug) {
            System.out.println(detail + "");
        }

        return detail;
    }

    /**
     * True only when the task is active, live at the event's current time and not completed; any
     * database error gives false.
     */
    public static boolean checkGamingTask(String taskId) {
        boolean found = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            String currentTime = ScheduleDAO.getEventCurrentTime();
            cursor = database.rawQuery(CHECK_GAMING, new String[]{currentTime, String.valueOf(taskId)});
            found = cursor.moveToFirst();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }

    /**
     * Same rule for surveys: true only when active, live and without a response, and false on any
     * error.
     */
    public static boolean checkSurvey(String surveyId) {
        boolean found = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            String currentTime = ScheduleDAO.getEventCurrentTime();
            cursor = database.rawQuery(CHECK_SURVEY, new String[]{currentTime, String.valueOf(surveyId)});
            found = cursor.moveToFirst();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return found;
    }
}
