/*
 * Data-access helpers that read and write the event app's local SQLCipher database through one
 * shared instance from DatabaseUtil. They also hold SQL fragments that other queries reuse. Sync
 * code stores server JSON arrays with compiled INSERT OR REPLACE statements, then records each
 * table's newest `modified` value in last_sync_info, which getModified reads back. Most lookups
 * are scoped to the current event in EventEdgeApplication.EVENT_ID. The logout paths clear either
 * one event's user data across many DAOs or the whole database and all preferences. Most methods
 * catch and print exceptions, then return a fallback such as null, 0, false or an empty date.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.IntentReceiver;
import com.ralnevel.android.eventedge.chat.ChatDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.dashboard.ModuleVO;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.schedule.CustomFieldVO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity;
import com.ralnevel.android.eventedge.travel.TravelDAO;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.storage.DatabaseConfig;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.storage.UserPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; each method fetches the database itself and closes its own cursor or
 * statement in a finally block through DatabaseUtil.closeResource.
 */
public class CommonsDAO {
	/**
	 * Only active rows are matched, and the first row returned wins.
	 */
	private static final String GET_ERROR = "SELECT error_msg FROM event_error_messages WHERE error_code = ? AND status = 'A' ";
	/**
	 * INSERT OR REPLACE makes a re-sent row overwrite the stored one when their keys clash, so
	 * syncing the same data twice leaves one copy.
	 */
	private static final String INSERT_ERROR_CODE = "INSERT OR REPLACE INTO event_error_messages (event_error_message_id,error_code,error_msg"
			+ ",fk_language_id,modified,status) VALUES (?,?,?,?,?,?)";
	private static final String INSERT_APP_STRINGS = "INSERT OR REPLACE INTO app_strings (app_string_id,fk_language_id,"
			+ "string_code,string_msg,modified,status) VALUES (?,?,?,?,?,?)";
	/**
	 * Rows are tied to the event passed in by the caller, not to any event id carried in the JSON.
	 */
	private static final String INSERT_APP_USER_DATA = "INSERT OR REPLACE INTO app_user (connection_id, record_id, feature_id, modified, status, fk_event_id) VALUES (?,?,?,?,?,?)";
	/**
	 * Ends in "IN " with no list, so callers must append a parenthesised id list such as the `ids`
	 * text built by getSmallLable; the only bound parameter is the record id.
	 */
	private static final String GET_VALUE_INFO_S = "SELECT value ,fk_small_field_id FROM event_small_aux_data where status = 'A'   AND fk_record_id = ? AND fk_small_field_id IN  ";
	/**
	 * The LEFT JOIN only matches app_user rows with record_id -1 for the same feature;
	 * WHERE_APP_USER then lets a menu row through if such a row exists or the row is not private.
	 */
	private final static String HAS_FEATURE_IS_PRIVATE = "SELECT COUNT(menu_id) FROM event_home_page ehp LEFT JOIN app_user ON app_user.record_id = -1 AND app_user.status = 'A' AND feature_id = fk_feature_id  WHERE fk_feature_id=? AND (ehp.status = 'A' OR ehp.status = 'H') AND ehp.fk_event_id=? "
			+ CommonsDAO.WHERE_APP_USER;

	/**
	 * Hidden ('H') menu rows count as present here, unlike hasFeatureOrExtra without
	 * allowForPrivate.
	 */
	private static final String HAS_FEATURE = "SELECT COUNT(menu_id) FROM event_home_page WHERE fk_feature_id=? AND (status = 'A' OR status = 'H') AND fk_event_id=?";
	/**
	 * Rows come back in sort_order, which fixes the order of CustomFields.list and of the ids in
	 * its id list.
	 */
	private final static String GET_LABEL_INFO_S = "SELECT field_name,small_field_id,fk_field_type_id,show_label,show_value,show_autolink FROM event_small_aux where status = 'A'  AND fk_feature_id = ?  AND fk_event_id = ?  ORDER BY sort_order";
	private static final String GET_LAST_MODIFIED = "SELECT last_sync_date FROM last_sync_info WHERE table_name=? AND fk_event_id=?";
	/**
	 * Overwrites the stored sync date with an all-zero timestamp instead of deleting the row.
	 */
	private static final String RESET_LAST_SYNC_DATE = "UPDATE last_sync_info SET last_sync_date='0000-00-00 00:00:00' WHERE table_name=? AND fk_event_id = ?";
	/**
	 * Field types 23 and 17 are the ones whose values make up the sharing text; parameters are
	 * feature id, then record id.
	 */
	private static final String GET_CUSTOM_SHARING_TAG = "SELECT value FROM event_small_aux_data WHERE fk_small_field_id IN(SELECT small_field_id FROM event_small_aux WHERE fk_field_type_id IN (23,17) AND fk_feature_id=?) AND fk_record_id=?";
	private static final String HAS_SHARING = "SELECT has_sharing FROM event_home_page WHERE fk_feature_id = ? AND fk_event_id = ? ";
	private static final String INSERT_FAVORITES = "INSERT OR REPLACE INTO event_favorites (fk_feature_id,fk_row_id,modified,status, fk_event_id) values(?,?,?,?,?)";
	private static final String INSERT_ATTENDEE_GROUP = "INSERT OR REPLACE INTO my_attendee_groups(app_group_user_id,fk_group_id,fk_event_id,modified,status) values(?,?,?,?,?)";
	/**
	 * Leaves `modified` out of the column list, so rows saved by updateFavorites get that column's
	 * default.
	 */
	private static final String INSERT_FAVORTIE_RECORD = "INSERT OR REPLACE INTO event_favorites (fk_feature_id,fk_row_id,status, fk_event_id) values(?,?,?, ?) ";
	private static final String DELETE_FAVORITE = "DELETE FROM event_favorites WHERE fk_feature_id = ? AND fk_row_id = ? AND fk_event_id = ?";
	/**
	 * Takes eight parameters; insertRatingData fills `fk_small_field_id` from the JSON key
	 * `field_id`.
	 */
	private static final String INSERT_RATING_DATA = "INsert OR REPLACE INTO event_rating (row_id, fk_small_field_id, is_rated, my_rating, has_avg_rating, avg_rate,modified,status) VALUES (?,?,?,?,?,?,?,?)";
	/**
	 * A plain UPDATE: if no rating row exists yet for the row and field, nothing is written.
	 */
	private static final String INSERT_OFFLINE_RATING_DATA = "UPDATE event_rating SET is_rated = ? , my_rating = ? WHERE row_id = ? AND fk_small_field_id = ? ";
	private static final String GET_ROW_ID_OF_FEATURE_FROM_PROFILE_ID = "SELECT row_id FROM acnt_profiles WHERE profile_id = ? AND status = 'A' AND fk_event_id = ? AND fk_feature_id = ?";

	public static final String SOURCE_ANDROID = "D";

	/**
	 * Meant to follow a join to app_user; a row passes if a matching app_user row joined or the
	 * row is not private.
	 */
	public static final String WHERE_APP_USER = " AND (app_user.connection_id IS NOT NULL OR is_private = 0) ";
	/**
	 * The speaker token is a compile-time constant reached through the class name, so its text is
	 * built into this string even though it is declared further down.
	 */
	public static final String WHERE_APP_USER_SPEAKER_WITH_AND = " AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 "
			+ CommonsDAO.REPLACE_IS_SPEAKER_LOGGEDIN + ") ";
	/**
	 * Same clause as the one above without the leading AND, for use as the first condition after
	 * WHERE.
	 */
	public static final String WHERE_APP_USER_SPEAKER_WITHOUT_AND = " (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 "
			+ CommonsDAO.REPLACE_IS_SPEAKER_LOGGEDIN + ") ";

	/**
	 * Sits in the clauses above as plain text; the " OR ... IN (...)" fragment from
	 * getSpeakerLoggedInConditionForAgenda has the shape that fits where it stands.
	 */
	public static final String REPLACE_IS_SPEAKER_LOGGEDIN = "_isSpeakerLoggedIn_";
	public static final String REPLACE_SEARCH_STRING = "_searchstring_";

	/**
	 * Accepts any status except 'D' and 'I', unlike the 'A'-only profile lookups below; parameters
	 * are row id, feature id, event id.
	 */
	public static final String IS_AVAILABLE_FOR_CHAT = "SELECT profile_id FROM acnt_profiles WHERE row_id = ? AND fk_feature_id = ? AND status != 'D' AND status != 'I' AND fk_event_id = ? ";
	/**
	 * Expects the outer query to expose an `_id` column and takes two bound parameters, feature id
	 * then event id, at the point where this join sits among the query's placeholders.
	 */
	public static final String JOIN_SMALL_AUX = " LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A' LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ";
	/**
	 * Same join with the feature and event ids as text tokens instead of bound parameters; the
	 * tokens are compile-time constants, so their text is built in despite being declared below.
	 */
	public static final String JOIN_SMALL_AUX_REPLACE_STRING = " LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id="
			+ CommonsDAO.REPLACE_FEATUREID_STRING + " AND esa.fk_event_id=" + CommonsDAO.REPLACE_EVENTID_STRING + " AND esa.status = 'A' " +
			"LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ";
	public static final String REPLACE_FEATUREID_STRING = "_featureid_";
	public static final String REPLACE_EVENTID_STRING = "_eventid_";

	/**
	 * Keyed so that each table and event pair holds a single sync date.
	 */
	public static final String INSERT_LAST_SYNC_DATE = "INSERT OR REPLACE INTO last_sync_info (table_name, last_sync_date, fk_event_id) VALUES (?,?,?)";

	/**
	 * In LIKE, each underscore in the pattern matches any single character, so the pattern is
	 * slightly looser than the literal name.
	 */
	public static final String IS_CHAT_AVAILABLE_FORN_ANY_MODULE = "SELECT COUNT(setting_id)  FROM event_settings where setting_name LIKE '%enable_chat_for_%' " +
			"AND status = 'A'  and fk_event_id = ? AND setting_value = 1 ";

	public static final String GET_FEATURE_ID_FROM_PROFILE_ID = "SELECT fk_feature_id FROM acnt_profiles WHERE profile_id = ? AND  status = 'A' AND fk_event_id = ? ";

	public static final String GET_ROW_ID_FROM_PROFILE_ID = "SELECT row_id FROM acnt_profiles WHERE profile_id = ? AND status = 'A' AND fk_event_id = ? ";

	/**
	 * Returns the newest `modified` value in the whole table, or Constants.EMPTY_DATE_STR when the
	 * table is empty or the query fails.
	 */
	public static String getMaxChangeDate(String tableName) {
		Cursor cursor = null;
		String maxDate = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// The table name is joined into the text because SQL placeholders can only stand for
			// values, not identifiers.
			String query = "SELECT MAX(modified) FROM " + tableName;
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				maxDate = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}

		// MAX over no rows yields one row holding NULL, so this fallback covers an empty table as
		// well as an error.
		return TextUtils.isEmpty(maxDate) ? Constants.EMPTY_DATE_STR : maxDate;
	}

	/**
	 * Tries the per-event maximum first; for an event with no rows the result is NULL and the
	 * fallback date is returned.
	 */
	public static String getMaxChangeDateByEvent(String tableName, String eventId) {
		Cursor cursor = null;
		String maxDate = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String query = null;
			try {
				query = "SELECT MAX(modified) FROM " + tableName + " WHERE fk_event_id=?";
				cursor = db.rawQuery(query, toStringArray(eventId));
			} catch (Exception e) {
				// Tables without an event column fall back to the overall maximum
				query = "SELECT MAX(modified) FROM " + tableName;
				cursor = db.rawQuery(query, null);
			}
			if (cursor.moveToFirst()) {
				maxDate = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}

		return TextUtils.isEmpty(maxDate) ? Constants.EMPTY_DATE_STR : maxDate;
	}

	/**
	 * Uses the current event, so it must not run before EventEdgeApplication.EVENT_ID is set.
	 */
	public static void updateLastModified(String tableName) {
		updateLastModified(tableName, EventEdgeApplication.EVENT_ID);
	}

	/**
	 * Records the table's newest `modified` for the event as its last sync date; this is what
	 * getModified later returns.
	 */
	public static void updateLastModified(String tableName, String eventId) {
		SQLiteStatement stmt = null;
		try {
			// Runs before the statement is compiled, so the cursor it opens is closed before the
			// write.
			String maxChangeDateByEvent = getMaxChangeDateByEvent(tableName, eventId);
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_LAST_SYNC_DATE);
			stmt.bindString(1, tableName);
			stmt.bindString(2, maxChangeDateByEvent);
			stmt.bindString(3, eventId);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * Unlike clearLastSync, only one table's row for the event is changed.
	 */
	public static void resetLastModified(String tableName, String eventId) {
		SQLiteStatement stmt = null;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(RESET_LAST_SYNC_DATE);
			stmt.bindString(1, tableName);
			stmt.bindString(2, eventId);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	public static String getModified(String tableName) {
		return getModified(tableName, EventEdgeApplication.EVENT_ID);
	}

	/**
	 * Returns the stored sync date for the table and event, or Constants.EMPTY_DATE_STR when there
	 * is no row.
	 */
	public static String getModified(String tableName, String eventId) {
		Cursor cursor = null;
		String lastsyncdate = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_LAST_MODIFIED, toStringArray(tableName, eventId));
			if (cursor.moveToFirst()) {
				lastsyncdate = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}

		// Also treats the literal text "null", in any case, as missing; for example a stored
		// "NULL" yields the empty date.
		return TextUtils.isEmpty(lastsyncdate) || lastsyncdate.equalsIgnoreCase("null") ? Constants.EMPTY_DATE_STR
				: lastsyncdate;
	}

	/**
	 * Deletes every favourite of the event, then stores the new maximum, which for no remaining
	 * rows is the empty date.
	 */
	public static void clearEventFavorites(String eventId) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("event_favorites", " fk_event_id = ? ", new String[]{eventId});
			// Writes a fresh last_sync_info row for the table even after clearLastSync removed it.
			CommonsDAO.updateLastModified("event_favorites", eventId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearSurveyData(String eventId) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("event_survey_responses", "fk_event_id=?", new String[]{eventId});
			CommonsDAO.updateLastModified("event_survey_responses", eventId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the sync dates of every table for the event, so each getModified call returns the
	 * empty date until the next sync.
	 */
	private static void clearLastSync(String eventId) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("last_sync_info", "fk_event_id=?", new String[]{eventId});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the module's listing title, or "" when the module or its title is missing.
	 */
	public static String getModuleNameByFeature(int feature) {
		ModuleVO mInfo = DashBoardDAO.getModuleVO(feature, EventEdgeApplication.EVENT_ID);
		String title = mInfo != null ? mInfo.getListing_menu_title() : null;
		if (title == null)
			title = "";

		return title;
	}

	/**
	 * Falls back to defText when there is no module, or when the module's empty text is null or
	 * "".
	 */
	public static String getModuleEmptyText(int feature, String defText) {
		String emptyText = null;
		ModuleVO mInfo = DashBoardDAO.getModuleVO(feature, EventEdgeApplication.EVENT_ID);
		if (mInfo != null)
			emptyText = mInfo.getEmptyText();

		if (TextUtils.isEmpty(emptyText))
			emptyText = defText;

		return emptyText;
	}

	/**
	 * True when the current event's home page lists the feature as active or hidden;
	 * allowForPrivate adds the private-row check in HAS_FEATURE_IS_PRIVATE.
	 */
	public static boolean hasFeature(int feature, boolean allowForPrivate) {

		// No event selected means no feature, and the database is not queried.
		if (EventEdgeApplication.EVENT_ID == null) {
			return false;
		}

		Cursor cursor = null;
		String query = HAS_FEATURE;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			// Both branches bind the same two values, feature then event id, only the query
			// differs.
			if (allowForPrivate) {
				query = HAS_FEATURE_IS_PRIVATE;
				cursor = db.rawQuery(query, toStringArray(String.valueOf(feature), EventEdgeApplication.EVENT_ID));
			} else {
				cursor = db.rawQuery(query, toStringArray(String.valueOf(feature), EventEdgeApplication.EVENT_ID));
			}
			// Only DbException is caught; other runtime exceptions reach the caller, with the
			// cursor still closed by finally.
			if (cursor.moveToNext())
				return cursor.getInt(0) > 0;
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return false;
	}

	public static boolean hasFeatureOrExtra(int feature) {
		return hasFeatureOrExtra(feature, EventEdgeApplication.EVENT_ID, false);
	}

	public static boolean hasFeature(int feature) {
		return hasFeature(feature, false);
	}

	/**
	 * Counts the feature and its extra modules; for feature 8 the range is 8001 to 9000. Without
	 * allowForPrivate, " OR 0" keeps the parentheses balanced and only active rows count, while
	 * with it hidden rows count too.
	 */
	public static boolean hasFeatureOrExtra(int feature, String eventId, boolean allowForPrivate) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// Extra modules of a feature use the ids feature*1000+1 .. feature*1000+1000
			cursor = db.query("event_home_page", new String[]{"COUNT(menu_id)"},
					"fk_event_id=? AND (fk_feature_id=? OR fk_feature_id BETWEEN ? AND ?) AND (status = 'A'"
							+ (allowForPrivate ? " OR status = 'H')" : " OR 0)"),
					toStringArray(eventId, feature + "", String.valueOf((feature * 1000) + 1),
							String.valueOf((feature * 1000) + 1000)), null, null, null);
			if (cursor.moveToNext()) {
				return cursor.getInt(0) > 0;
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return false;
	}

	/**
	 * Compiles the statement once and rebinds all six values for each element before executing it.
	 */
	public static void insertErrorCode(JSONArray array) {
		SQLiteStatement stmt = null;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_ERROR_CODE);

			for (int i = 0; i < array.length(); i++) {
				final JSONObject json = array.optJSONObject(i);

				stmt.bindString(1, json.optString("event_error_message_id"));
				stmt.bindString(2, json.optString("error_code"));
				stmt.bindString(3, json.optString("error_msg"));
				// A row without a language id is stored under language "1".
				stmt.bindString(4, json.optString("fk_language_id", "1"));
				stmt.bindString(5, json.optString("modified"));
				stmt.bindString(6, json.optString("status"));
				stmt.execute();
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * Returns defaultMessage when no active row matches or the query fails.
	 */
	public static String getErrorMessage(String errorCode, String defaultMessage) {
		Cursor cursor = null;
		String errorString = defaultMessage;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_ERROR, toStringArray(errorCode));
			if (cursor.moveToFirst()) {
				errorString = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return errorString;
	}

	/**
	 * A single-event app or one with login type Pre wipes everything through logoutFromEventList;
	 * otherwise only this event's user data is cleared.
	 */
	public static void logout(final Activity parent, String eventId, Constants.EventLoginType loginType) {
		if (EventEdgeApplication.singleEvent
				|| EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
			logoutFromEventList(parent);
			return;
		}

		LanguagesDAO.resetCurrentLanguageCode();

		// Removes the push tag for this event before the local data goes.
		OneSignalUtil.deleteTag(eventId);

		// Cancel the notification of this event
		try {
			// A failure to cancel the notification is swallowed so the rest of the logout still
			// runs.
			NotificationManager manager = ((NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE));
			int notificationId = IntentReceiver.getNotificationId(eventId);
			manager.cancel(notificationId);
		} catch (Exception e) {
		}

		// Runs after the notification is cancelled and before the in-memory login state changes.
		deleteUserData(parent, eventId, loginType);

		// For an event that needs login the current event is dropped; otherwise the event stays
		// selected and only the profile id and logged-in speaker id are reset.
		if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre
				|| loginType == Constants.EventLoginType.LoginRequired) {
			EventEdgeApplication.setCurrentEvent(null);
		} else {
			EventEdgeApplication.PROFILE_ID = null;
			EventEdgeApplication.SPEAKER_ID_LOGGEDIN = 0;
		}

	}

	/**
	 * Clears event-scoped preferences, sync dates and user-owned rows across the DAOs; tables
	 * holding event content other than these are left in place.
	 */
	public static void deleteUserData(Context context, String eventId, Constants.EventLoginType eventLoginType) {
		EventPreferenceUtil.clear(eventId, eventLoginType);
		// Runs before clearSurveyData and clearEventFavorites, whose updateLastModified calls then
		// write fresh sync rows for those two tables.
		clearLastSync(eventId);
		ProfileDAO.clearQRData();
		ScheduleDAO.clearMyScheduleData(context, eventId);
		// Its updateLastModified call writes a new last_sync_info row for the survey table after
		// clearLastSync removed it.
		CommonsDAO.clearSurveyData(eventId);
		ChatDAO.clearChatData(eventId);
		ChatDAO.markAllChatAsRead(eventId);
		clearConnections(eventId);
		clearAppuserData(eventId);

		GamificationDAO.clearCompletedTask(eventId);
		GamificationDAO.clearBonuses(eventId);
		CommonsDAO.clearEventFavorites(eventId);
		TravelDAO.clearTravelData(eventId);
		MsgBoardDAO.clearMessages(eventId);
	}

	/**
	 * Removes both the event's connections and its notifications.
	 */
	private static void clearConnections(String eventId) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("acnt_my_connections", " fk_event_id = ? ", new String[]{eventId});
			db.delete("acnt_notifications", " fk_event_id = ? ", new String[]{eventId});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Full reset: notifications, push tags, calendar entries, the database file and all
	 * preferences. A null context does nothing.
	 */
	public static void logoutFromEventList(final Context parent) {
		if (parent == null)
			return;

		// Cancel all notifications
		try {
			((NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		} catch (Exception e) {
		}

		LanguagesDAO.resetCurrentLanguageCode();
		OneSignalUtil.deleteAllTags();

		ScheduleDAO.clearDeviceCalendarEvents(parent, null);
		// The database is deleted before the preference stores are cleared and set up again.
		DatabaseUtil.deleteDatabase();
		SharedPreferenceUtil.clear();
		UserPreferenceUtil.clear();
		SharedPreferenceUtil.save();
		UserPreferenceUtil.save();
		// The preferences are cleared, saved, then set up again with this context before the
		// current event is cleared.
		SharedPreferenceUtil.init(parent);
		EventEdgeApplication.setCurrentEvent(null);
		UserPreferenceUtil.init(parent);

		TwitterAuthActivity.logoutTwitter(parent);
		// DatabaseUtil is set up again with the name and version from resources, with callbacks
		// that do nothing on create or upgrade.
		DatabaseUtil.init(parent, parent.getString(R.string.dbname), parent.getResources().getInteger(
				R.integer.dbversion), new DatabaseConfig() {
			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception {
			}

			@Override
			public void onCreate(SQLiteDatabase database) throws Exception {
			}
		});

	}

	/**
	 * Maps small field id to value for one record. The id list is appended to the SQL as text and
	 * must be in "(a,b)" form; searchString is bound as the record id.
	 */
	public static HashMap<String, String> getSmallValueInfo(String searchString, String ids) {
		Cursor cursor = null;
		HashMap<String, String> resultMap = new HashMap<String, String>();
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// An error in the built SQL is caught below, and the map comes back empty.
			cursor = db.rawQuery(GET_VALUE_INFO_S + ids, toStringArray(searchString));
			if (cursor.moveToFirst()) {
				int valueIndex = cursor.getColumnIndex("value");

				for (int i = 0; i < cursor.getCount(); i++) {
					String small_field_id = cursor.getString(cursor.getColumnIndex("fk_small_field_id"));
					// If a field id appears twice, the later row's value replaces the earlier one.
					resultMap.put(small_field_id, cursor.getString(valueIndex));
					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return resultMap;
	}

	/**
	 * Returns the event's active custom fields for the feature, in sort order, together with their
	 * ids as a list such as "(12,15)" ready for getSmallValueInfo. With no rows, both list and ids
	 * stay null.
	 */
	public static CustomFields getSmallLable(int featureid) {
		Cursor cursor = null;
		StringBuffer ids = null;
		ArrayList<CustomFieldVO> list = null;
		CustomFields fields = new CustomFields();
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_LABEL_INFO_S, toStringArray(featureid + "", EventEdgeApplication.EVENT_ID));
			if (cursor.moveToFirst()) {
				list = new ArrayList<CustomFieldVO>();
				int nameIndex = cursor.getColumnIndex("field_name");
				int idIndex = cursor.getColumnIndex("small_field_id");
				int field_type_idIndex = cursor.getColumnIndex("fk_field_type_id");

				int show_labelIndex = cursor.getColumnIndex("show_label");
				int show_valueIndex = cursor.getColumnIndex("show_value");
				int show_autolinkIndex = cursor.getColumnIndex("show_autolink");

				// Built as "(" + id + "," + id ... + ")"; for ids 12 and 15 this gives "(12,15)".
				ids = new StringBuffer();
				ids.append("(");
				for (int i = 0; i < cursor.getCount(); i++) {
					if (i != 0) {
						ids.append(",");
					}
					ids.append(cursor.getString(idIndex));

					CustomFieldVO elem = new CustomFieldVO();
					elem.setField_name(cursor.getString(nameIndex));
					elem.setSmall_field_id(cursor.getString(idIndex));
					elem.setFk_field_type_id(cursor.getString(field_type_idIndex));

					elem.setShow_label(cursor.getString(show_labelIndex));
					elem.setShow_value(cursor.getString(show_valueIndex));
					elem.setShow_autolink(cursor.getString(show_autolinkIndex));

					list.add(elem);
					cursor.moveToNext();
				}
				ids.append(")");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}

		// Set even on failure, so callers get a CustomFields object with null fields rather than
		// null.
		fields.list = list;
		if (ids != null) {
			fields.ids = ids.toString();
		}
		return fields;

	}

	/**
	 * Holds the field list and the matching id list that getSmallLable builds; either member can
	 * be null.
	 */
	public static class CustomFields {
		public String ids;
		public ArrayList<CustomFieldVO> list;
	}

	/**
	 * Works like insertErrorCode, and also stores rows without a language id under language "1".
	 */
	public static void insertAppStrings(JSONArray array) {
		SQLiteStatement stmt = null;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_APP_STRINGS);
			for (int i = 0; i < array.length(); i++) {
				final JSONObject json = array.optJSONObject(i);
				stmt.bindString(1, json.optString("app_string_id"));
				stmt.bindString(2, json.optString("fk_language_id", "1"));
				stmt.bindString(3, json.optString("string_code"));
				stmt.bindString(4, json.optString("string_msg"));
				stmt.bindString(5, json.optString("modified"));
				stmt.bindString(6, json.optString("status"));
				stmt.execute();
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * Each row has its own try, so a failing row is printed and skipped while the others are still
	 * inserted; missing numbers bind as 0.
	 */
	public static void insertAppUsersData(JSONArray array, String eventId) {
		SQLiteStatement stmt = null;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_APP_USER_DATA);
			int len = array.length();
			for (int i = 0; i < len; i++) {
				try {
					JSONObject json = array.optJSONObject(i);
					stmt.bindLong(1, json.optInt("connection_id"));
					stmt.bindLong(2, json.optInt("record_id"));
					stmt.bindLong(3, json.optInt("feature_id"));
					stmt.bindString(4, json.optString("modified"));
					stmt.bindString(5, json.optString("status"));
					stmt.bindString(6, eventId);
					stmt.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	private static void clearAppuserData(String eventId) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("app_user", "fk_event_id=?", new String[]{eventId});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when has_sharing is exactly 1 for the feature in the current event.
	 */
	public static boolean isHasSharing(int feature) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(HAS_SHARING, new String[]{String.valueOf(feature), EventEdgeApplication.EVENT_ID});
			if (cursor.moveToFirst()) {
				return cursor.getInt(0) == 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return false;
	}

	/**
	 * Joins the record's sharing-field values, each with a space before it, then appends the post
	 * term from SocialSettings when feature 14 exists. For values "A" and "B" and term "#x" the
	 * result is " A B #x".
	 */
	public static String getSharingText(int feature, String searchString) {
		Cursor cursor = null;
		StringBuilder smallTag = null;
		// A feature id of 0 or less skips the field lookup, but the post term can still be added.
		if (feature > 0) {
			try {
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
				cursor = db.rawQuery(GET_CUSTOM_SHARING_TAG, new String[]{String.valueOf(feature),
						searchString});
				if (cursor.moveToFirst()) {
					smallTag = new StringBuilder();
					do {
						smallTag.append(" ").append(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(null, cursor);
			}
		}

		// The post term is only read when feature 14 is on the current event's home page.
		String hashTag = hasFeature(14) ? SocialSettings.getString(
				Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID) : "";
		if (TextUtils.isEmpty(hashTag) == false) {
			if (smallTag == null)
				smallTag = new StringBuilder();
			smallTag.append(" ").append(hashTag);
		}

		// The result keeps its leading space; "" is returned when there were neither values nor a
		// term.
		return smallTag != null ? smallTag.toString() : "";
	}

	/**
	 * Reads the event's "sharebox_type" social setting as a boolean.
	 */
	public static boolean isSharingTypeCustom() {
		return SocialSettings.getBoolean("sharebox_type", EventEdgeApplication.EVENT_ID);
	}

	/**
	 * Reads the event's "auto_hide_reported_feed" setting as a boolean.
	 */
	public static boolean isFeedAutoHideOnReport() {
		return EventSettings.getBoolean("auto_hide_reported_feed", EventEdgeApplication.EVENT_ID);
	}

	/**
	 * True when the event setting named by option is on. For "contact_swap" the user must also be
	 * logged in and the event must not have "acnt_preconnected" set; any exception yields false.
	 */
	public static boolean isSocialFeatureAvailale(String option) {
		try {
			if (EventSettings.getBoolean(option, EventEdgeApplication.EVENT_ID)) {
				// Checked only after the setting itself is on; other options need nothing more.
				if (option.equals("contact_swap")) {
					if (EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID) == false)
						return false;
					if (EventSettings.getBoolean("acnt_preconnected", EventEdgeApplication.EVENT_ID))
						return false;
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Entries that are not JSON objects are skipped; the event id comes from each entry, not from
	 * the current event.
	 */
	public static void saveFavorites(JSONArray array) {
		SQLiteStatement stmt = null;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_FAVORITES);
			JSONObject obj;
			for (int i = 0; i < array.length(); i++) {
				obj = array.optJSONObject(i);
				if (obj != null) {
					stmt.bindString(1, obj.optString("fk_feature_id"));
					stmt.bindString(2, obj.optString("fk_row_id"));
					stmt.bindString(3, obj.optString("modified"));
					stmt.bindString(4, obj.optString("status"));
					stmt.bindString(5, obj.optString("fk_event_id"));

					stmt.execute();
					// Bindings are cleared after each row so no value is carried into the next
					// one.
					stmt.clearBindings();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * Works like saveFavorites; the values come from each entry, including its event id.
	 */
	public static void saveAttendeeGroup(JSONArray array) {
		SQLiteStatement stmt = null;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_ATTENDEE_GROUP);
			JSONObject obj;
			for (int i = 0; i < array.length(); i++) {
				obj = array.optJSONObject(i);
				if (obj != null) {
					stmt.bindString(1, obj.optString("app_group_user_id"));
					stmt.bindString(2, obj.optString("fk_group_id"));
					stmt.bindString(3, obj.optString("fk_event_id"));
					stmt.bindString(4, obj.optString("modified"));
					stmt.bindString(5, obj.optString("status"));

					stmt.execute();
					stmt.clearBindings();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * true stores the favourite as active for the current event; false deletes it. Parameter order
	 * is feature id before row id in both statements.
	 */
	public static void updateFavorites(String rid, String fid, boolean status) {
		SQLiteDatabase db;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			if (status)
				db.execSQL(INSERT_FAVORTIE_RECORD, new String[]{fid, rid, "A", EventEdgeApplication.EVENT_ID});
			else
				db.execSQL(DELETE_FAVORITE, new String[]{fid, rid, EventEdgeApplication.EVENT_ID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the new language id, resets its translation timestamp and log id to "0", sets a
	 * reload flag, then clears the language-dependent tables for the event.
	 */
	public static void clearDataForLanguageChange(String languageId, String eventId) {
		LanguagesDAO.resetCurrentLanguageCode();
		EventPreferenceUtil.savePreference("language_id", languageId, eventId);
		// The key carries the language id, so only the newly chosen language's timestamp is reset.
		EventPreferenceUtil.savePreference("translation_till_ts_" + languageId, "0",
				eventId);
		EventPreferenceUtil.savePreference("log_id", "0", eventId);
		// Saved straight away so the flag persists.
		SharedPreferenceUtil.putValue("key_reload_for_lang_change", true);
		SharedPreferenceUtil.save();

		// Runs after the preferences are written, so they are stored even if a clear below fails.
		ProfileDAO.clearProfileFieldSettings(eventId);
		MsgBoardDAO.clearMessages(eventId);
		TravelDAO.clearTravelData(eventId);

		GamificationDAO.clearGamificationData("gmfn_bonus_redeem_log", eventId);
		GamificationDAO.clearGamificationData("gmfn_bonus_rule_redeem_log", eventId);
		MaterialsDAO.resetDownloadchangeDownloadStatus(eventId);
	}

	/**
	 * Does nothing for a null or empty array. With resetForLangChange each row's `modified` is
	 * stored as Constants.EMPTY_DATE_STR instead of the server value.
	 */
	public static void insertRatingData(JSONArray array, boolean resetForLangChange) {
		SQLiteStatement stmt = null;
		try {
			if (array != null && array.length() > 0) {
				stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_RATING_DATA);
				JSONObject obj;
				for (int i = 0; i < array.length(); i++) {
					obj = array.optJSONObject(i);
					if (obj != null) {
						stmt.bindString(1, obj.optString("row_id"));
						// The JSON key is `field_id`, stored into the `fk_small_field_id` column.
						stmt.bindString(2, obj.optString("field_id"));
						stmt.bindString(3, obj.optString("is_rated"));
						stmt.bindString(4, obj.optString("my_rating"));
						stmt.bindString(5, obj.optString("has_avg_rating"));
						stmt.bindString(6, obj.optString("avg_rate"));
						stmt.bindString(7, resetForLangChange ? Constants.EMPTY_DATE_STR : obj.optString("modified"));
						stmt.bindString(8, obj.optString("status"));
						stmt.execute();
						stmt.clearBindings();
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * Marks the rating as given unless the text is exactly "0.0", ignoring case; "3.5" stores
	 * is_rated "1", while "0" also counts as rated.
	 */
	public static void insertRatingOfflineData(String rowId, String fieldId, String rating) {
		SQLiteStatement stmt = null;
		try {
			stmt = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_OFFLINE_RATING_DATA);
			// Only the exact text "0.0" counts as not rated.
			stmt.bindString(1, rating.equalsIgnoreCase("0.0") ? "0" : "1");
			stmt.bindString(2, rating);
			stmt.bindString(3, rowId);
			stmt.bindString(4, fieldId);
			stmt.execute();
			stmt.clearBindings();
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	/**
	 * Ids above 1000 are divided down to their base feature, so 4005 gives 4; ids up to 1000 come
	 * back unchanged.
	 */
	public static int is(int feature) {
		return feature > 1000 ? feature / 1000 : feature;
	}

	/**
	 * Needs the "enable_chat_for_<feature>" setting on (for example "enable_chat_for_4"), a
	 * profile for the row that is not 'D' or 'I', and that profile not being the logged-in one.
	 */
	public static boolean isChatAvailable(String rowId, String feature) {
		return EventSettings.getBoolean("enable_chat_for_" + feature, EventEdgeApplication.EVENT_ID)
				&& TextUtils.isEmpty(getProfileIdForRowId(rowId, feature)) == false
				&& getProfileIdForRowId(rowId, feature).equalsIgnoreCase(EventEdgeApplication.PROFILE_ID) == false;
	}

	/**
	 * Returns the profile id for the row and feature in the current event, or null if there is
	 * none or the query fails.
	 */
	public static String getProfileIdForRowId(String rowId, String featureId) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(IS_AVAILABLE_FOR_CHAT, toStringArray(rowId, featureId, EventEdgeApplication.EVENT_ID));
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return null;

	}

	/**
	 * Looks only at active profiles of the current event; the first match wins.
	 */
	public static String getRowIdFromProfileId(String profileId) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_ROW_ID_FROM_PROFILE_ID, toStringArray(profileId, EventEdgeApplication.EVENT_ID));
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return null;
	}

	/**
	 * Returns 0 when nothing matches or the query fails, so 0 cannot be told apart from a missing
	 * row.
	 */
	public static int getRowIdOfFeatureFromProfileId(String profileId, int featureId) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_ROW_ID_OF_FEATURE_FROM_PROFILE_ID, toStringArray(profileId, EventEdgeApplication.EVENT_ID, String.valueOf(featureId)));
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return 0;
	}

	/**
	 * Same as the two-argument version but for a given event.
	 */
	public static int getRowIdOfFeatureFromProfileId(String profileId, int featureId, String eventid) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// An empty or null profile id returns 0 without querying; finally still runs.
			if (TextUtils.isEmpty(profileId)) {
				return 0;
			}
			cursor = db.rawQuery(GET_ROW_ID_OF_FEATURE_FROM_PROFILE_ID, toStringArray(profileId, eventid, String.valueOf(featureId)));
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return 0;
	}

	/**
	 * Returns the profile's feature id as text, or null; getDetailActivityIntent parses it as a
	 * number.
	 */
	public static String getFeatureIdFromProfileId(String profileId) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_FEATURE_ID_FROM_PROFILE_ID, toStringArray(profileId, EventEdgeApplication.EVENT_ID));
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return null;
	}

	/**
	 * Feature 26 opens a profile. Exhibitor and speaker detail screens are used only when that
	 * module or one of its extras exists and the id is that module or one of its extras. Otherwise the result
	 * is null.
	 */
	public static Intent getDetailActivityIntent(Context context, String profileId) {
		String featureId = getFeatureIdFromProfileId(profileId);

		if (TextUtils.isEmpty(featureId) == false) {

			// Throws NumberFormatException if the stored feature id is not an integer.
			int feature_id = Integer.parseInt(featureId);

			// The module checks use the current event, and each row id lookup must find an active
			// profile, since Long.parseLong throws on null.
			if (feature_id == 26)
				return ProfileDetailActivity.getIntent(context, profileId);
			else if (CommonsDAO.hasFeatureOrExtra(8) && CommonsDAO.is(feature_id) == 8)
				return ExhibitorDetailActivity.getIntent(context, Long.parseLong(CommonsDAO.getRowIdFromProfileId(profileId)), false);
			else if (CommonsDAO.hasFeatureOrExtra(4) && CommonsDAO.is(feature_id) == 4)
				return SpeakerDetailActivity.getIntent(context, Long.parseLong(CommonsDAO.getRowIdFromProfileId(profileId)));
		}

		return null;
	}


	/**
	 * True when at least one active chat setting of the current event is set to 1.
	 */
	public static boolean isChatAvailableForAnyFeature() {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(IS_CHAT_AVAILABLE_FORN_ANY_MODULE, toStringArray(EventEdgeApplication.EVENT_ID));
			if (cursor.moveToFirst()) {
				return cursor.getInt(0) > 0;
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return false;
	}

	/**
	 * Joins rootDir and "<row_id>_<name>" with no separator in between; row 12 and "a.pdf" give
	 * rootDir + "12_a.pdf".
	 */
	public static String getFilePath(int row_id, String name) {
		return EventEdgeApplication.rootDir + (row_id + "_" + name);
	}

	/**
	 * Reads SPEAKER_ID_LOGGEDIN at call time, so after logout resets it to 0 the fragment ends in
	 * "fk_person_id = 0".
	 */
	public static String getSpeakerLoggedInConditionForAgenda() {
		String str = " OR " + "agenda_id IN (SELECT fk_agenda_id FROM event_agenda_people WHERE status = 'A' AND fk_person_id = " + EventEdgeApplication.SPEAKER_ID_LOGGEDIN + ") ";
		return str;
	}

	/**
	 * Same fragment with the caller's column expression in place of agenda_id; the text is
	 * inserted as given.
	 */
	public static String getSpeakerLoggedInConditionForAgenda(String agendaId) {
		String str = " OR " + agendaId + " IN (SELECT fk_agenda_id FROM event_agenda_people WHERE status = 'A' AND fk_person_id = " + EventEdgeApplication.SPEAKER_ID_LOGGEDIN + ") ";
		return str;
	}

	/**
	 * Varargs already builds the array at the call site, so it is returned as is for use as query
	 * arguments.
	 */
	public static String[] toStringArray(String... values) {
		return values;
	}

}
