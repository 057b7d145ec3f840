/*
 * Reads and writes the dashboard data of the current event in the encrypted SQLite database: the
 * home page modules shown as icons, the bottom bar entries active at the event's current time, and
 * module visibility checks. It also keeps the sync date of private module records in
 * last_sync_info, read back from app_user. Each method takes the shared database from
 * DatabaseUtil, runs one query or statement, and releases the cursor or statement in finally.
 * Failures are mostly caught and reported as null, an empty list, false or the empty date
 * constant.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class DashBoardDAO {

	private static final String GET_MODULE_VO = "SELECT menu_id, fk_feature_id, menu_name, listing_menu_title, "
			+ "icon, empty_text, ehp.status, is_private" + " FROM event_home_page ehp" + " WHERE ehp.fk_event_id = ? "
			+ "AND fk_feature_id = ? ";

	/**
	 * The left join matches only an active app_user row with record_id -1 for the same feature, so
	 * a private module is listed only when such a row has a connection_id, while public modules
	 * are listed regardless. Inactive ('I') modules are excluded, but NULL status counts as
	 * listed. DISTINCT collapses repeats when several app_user rows match.
	 */
	private static final String GET_MODULE_LIST = "SELECT DISTINCT menu_id, fk_feature_id, menu_name, "
			+ "listing_menu_title, icon, empty_text, ehp.status, is_private, icon_color"
			+ " FROM event_home_page ehp"
			+ " LEFT JOIN app_user ON app_user.record_id = -1 AND app_user.status = 'A' AND feature_id = fk_feature_id "
			+ " WHERE ehp.fk_event_id = ? AND (ehp.status<>'I' or ehp.status IS NULL) "
			+ " AND (app_user.connection_id IS NOT NULL OR is_private = 0) ";

	/**
	 * A NULL status passes through the explicit IS NULL test, because NOT IN alone yields NULL for
	 * it and would drop the row.
	 */
	private static final String GET_VISIBLE_MODULE = "SELECT status FROM event_home_page "
			+ "WHERE fk_event_id = ? AND fk_feature_id = ? AND (status NOT IN ('I','H') OR status IS NULL)";

	/**
	 * Appended after the WHERE clause of GET_MODULE_LIST, so it must come before ORDER_BY.
	 */
	private static final String WHERE_IS_NOT_SPEAKER = " AND fk_feature_id != 53";

	private static final String ORDER_BY = " ORDER BY ehp.sort_order ";

	private static final String UPDATE_STATUS = "UPDATE event_home_page SET status = 'A' WHERE fk_feature_id = ? AND fk_event_id = ?";

	/**
	 * Entries with fk_feature_id 0 pass regardless of the home page; any other entry needs its
	 * feature to have an active event_home_page row in the same event.
	 */
	private static final String GET_ADBAR = "SELECT deep_link_id, row_id,fk_feature_id, img, start_time, end_time,link,main_type, "
			+ "row_type"
			+ " FROM  event_deep_linking"
			+ " WHERE fk_event_id=? AND ?>=start_time AND ?<=end_time "
			+ "AND status='A' AND (fk_feature_id IN (SELECT fk_feature_id FROM"
			+ " event_home_page WHERE status = 'A' AND fk_event_id=?) OR fk_feature_id = 0)";
	
	/**
	 * Uses the same record_id -1 rows that GET_MODULE_LIST joins on.
	 */
	private static String GET_MAX_DATE_APP_USER = "SELECT MAX(modified) FROM app_user "
			+ "WHERE fk_event_id=? AND record_id = -1";

	/**
	 * Get the bottom bar information.
	 * 
	 * @return a bottom bar array list.
	 */
	static ArrayList<BottomBarVO> getBottomBarInfo() {
		ArrayList<BottomBarVO> bottomList = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String eventDate = ScheduleDAO.getEventCurrentTime();
			// Argument order matches the placeholders: event id, time for the start bound, time
			// for the end bound, event id for the subquery.
			cursor = db.rawQuery(GET_ADBAR, new String[] { EventEdgeApplication.EVENT_ID, eventDate, eventDate,
					EventEdgeApplication.EVENT_ID });

			// bottomList stays null when no row matches or the query fails, so callers get null
			// rather than an empty list.
			if (cursor.moveToFirst()) {
				bottomList = new ArrayList<BottomBarVO>(cursor.getCount());
				cursor.moveToFirst();
				do {
					BottomBarVO adbar = new BottomBarVO();
					adbar.adbar_id = cursor.getInt(0);
					adbar.raw_id = cursor.getInt(1);
					adbar.feature_id = cursor.getInt(2);
					adbar.img = cursor.getString(3);
					adbar.start_time = cursor.getString(4);
					adbar.end_time = cursor.getString(5);
					adbar.link = cursor.getString(6);
					adbar.main_type = cursor.getInt(7);
					adbar.row_type = cursor.getString(8);

					bottomList.add(adbar);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}

		return bottomList;

	}

	/**
	 * Stores the last sync date of the private home page records in last_sync_info.
	 * 
	 * @param dateTime
	 *            Date Time
	 */
	public static void updateLastModifiedHomePagePrivateRecord(String dateTime, String eventId) {
		SQLiteStatement stmt = null;
		// OR REPLACE overwrites a row conflicting on a unique key instead of failing, so repeated
		// syncs keep updating one row.
		String sql = "INSERT OR REPLACE INTO last_sync_info (table_name, last_sync_date, fk_event_id) VALUES (?,?,?)";
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			stmt = db.compileStatement(sql);
			stmt.bindString(1, "app_user_private_module");
			stmt.bindString(2, dateTime);
			stmt.bindString(3, eventId);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	
	/**
	 * Get the max modified date from the app_user table.
	 * 
	 * @return a String composing the max date.
	 */
	public static String getMaxDateForHomePagePrivateRecord(String eventId) {
		Cursor cursor = null;
		String maxDate = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			 cursor = db.rawQuery(GET_MAX_DATE_APP_USER, new String[] { eventId });
			if (cursor.moveToFirst()) {
				maxDate = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}

		// A null or empty maximum, including when the query failed or no app_user rows exist,
		// becomes Constants.EMPTY_DATE_STR.
		return TextUtils.isEmpty(maxDate) ? Constants.EMPTY_DATE_STR : maxDate;
	}

	/**
	 * Update the status of the current module.
	 * 
	 * @param featureId
	 *            the id of the current feature.
	 */
	public static void updateModuleStatus(String featureId) {
		SQLiteStatement stmt = null;
		try {
			// Applies to the event_home_page row with this feature id in the current event.
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(UPDATE_STATUS);
			stmt.bindString(1, featureId);
			stmt.bindString(2, EventEdgeApplication.EVENT_ID);
			stmt.execute();
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * This query is to populate the dashboard icons from event_home_page entity
	 * 
	 */
	public static ArrayList<ModuleVO> getDashboardIcons() {
		ArrayList<ModuleVO> dashboarditems = new ArrayList<ModuleVO>();
		Cursor cursor = null;
		/*
		 * The speaker feature is left out of the dashboard unless a speaker
		 * is logged in.
		 */
		int speakerPk = EventEdgeApplication.SPEAKER_ID_LOGGEDIN;

		try {

			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			StringBuilder sql = new StringBuilder(GET_MODULE_LIST);
			// A logged-in speaker id of 0 means no speaker, so the filter is added.
			if (speakerPk == 0) {
				sql.append(WHERE_IS_NOT_SPEAKER);
			}
			sql.append(ORDER_BY);

			cursor = db.rawQuery(sql.toString(), new String[] { EventEdgeApplication.EVENT_ID });

			if (cursor.moveToFirst()) {
				do {
					ModuleVO dashBoardOBJ = new ModuleVO();
					dashBoardOBJ.setMenu_id(cursor.getString(0));
					dashBoardOBJ.setFk_feature_id(cursor.getInt(1));
					dashBoardOBJ.setMenu_name(cursor.getString(2));
					dashBoardOBJ.setListing_menu_title(cursor.getString(3));
					dashBoardOBJ.setIcon(cursor.getString(4));
					dashBoardOBJ.setEmptyText(cursor.getString(5));
					/*
					 * Modules with status 'H' are hidden, so their icon is not
					 * displayed.
					 */
					if (!"H".equalsIgnoreCase(cursor.getString(6))) {
						dashboarditems.add(dashBoardOBJ);
					}
					// The colour is set after the object is added, which still works because the
					// list holds the same reference; an unparseable icon_color is parsed with
					// Color.WHITE as the fallback.
					dashBoardOBJ.setColor(GraphicsUtil.parseColor(cursor.getString(8), Color.WHITE));
				} while (cursor.moveToNext());

			}
		} catch (Exception e) {
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		// If the query throws, the catch block does nothing and whatever rows were collected so
		// far are returned.
		return dashboarditems;
	}

	/**
	 * Returns null when no row matches or on failure; only the first matching row is read, and
	 * colour, status and privacy are left unset.
	 */
	public static ModuleVO getModuleVO(int fk_feature_id, String eventId) {
		Cursor cursor = null;
		ModuleVO dashBoardOBJ = null;

		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db
					.rawQuery(GET_MODULE_VO, new String[] { eventId, String.valueOf(fk_feature_id) });

			if (cursor.moveToFirst()) {

				dashBoardOBJ = new ModuleVO();
				dashBoardOBJ.setMenu_id(cursor.getString(0));
				dashBoardOBJ.setFk_feature_id(cursor.getInt(1));
				dashBoardOBJ.setMenu_name(cursor.getString(2));
				dashBoardOBJ.setListing_menu_title(cursor.getString(3));
				dashBoardOBJ.setIcon(cursor.getString(4));
				dashBoardOBJ.setEmptyText(cursor.getString(5));
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}

		return dashBoardOBJ;
	}

	/**
	 * Check if a specific menu has a feature.
	 * 
	 * @param featureId
	 *            the id of the feature to look for.
	 * @param fromConfiguration
	 *            not used
	 * @return true if the feature is visible for the current event.
	 */
	public static boolean hasFeature(int featureId, boolean fromConfiguration) {
		// Starts true and is cleared when the query finds no visible row or throws, so an
		// unreachable database reports the feature as absent.
		boolean hasFeature = true;
		Cursor cursor = null;

		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_VISIBLE_MODULE,
					new String[] { EventEdgeApplication.EVENT_ID, String.valueOf(featureId) });
			if (cursor.getCount() <= 0) {
				hasFeature = false;
			}
		} catch (Exception e) {
			hasFeature = false;
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return hasFeature;
	}
}
