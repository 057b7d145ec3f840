/*
 * Stores string key/value preferences per event in the event_preferences table of the SQLCipher
 * database from DatabaseUtil. Writers turn booleans and numbers into strings, and typed readers
 * parse them back. Readers fall back to a default when the value is missing, empty or unparsable.
 * Database errors are caught and printed, so callers see null or a default rather than an
 * exception. clear deletes an event's rows, keeping three device-related keys in one login mode.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class EventPreferenceUtil {
	
	/**
	 * With OR REPLACE, a row that conflicts on a unique constraint is deleted and this one is
	 * inserted instead.
	 */
	private static final String INSERT_PREFERENCES = 
				"INSERT OR REPLACE INTO event_preferences (pref_name, pref_value, fk_event_id) VALUES (?,?,?)";
	/**
	 * Binds the event ID first and the key second, matching the argument order in getPreference.
	 */
	private static final String GET_PREFERENCES = 
				"SELECT pref_value FROM event_preferences WHERE fk_event_id = ? AND pref_name = ?";
	
	public static void savePreference(String key, String value,String eventId) {
		
		SQLiteStatement statement = null;
		try {
			statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_PREFERENCES);
			statement.bindString(1, key);
			statement.bindString(2, value);
			statement.bindString(3, eventId);
			// Any failure, including binding or execution, is printed and the value is left
			// unsaved without telling the caller.
			statement.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closes the compiled statement on success and on failure.
			DatabaseUtil.closeResource(statement, null);
		}
	}
	

	public static void savePreference(String key, boolean value,String eventId) {
		// getBoolean reads back only "1" as true.
		savePreference(key, CommonUtil.toString(value),eventId);
	}
	
	public static void savePreference(String key, int value,String eventId) {
		savePreference(key, String.valueOf(value),eventId);
	}
	
	public static void savePreference(String key, long value,String eventId) {
		savePreference(key, String.valueOf(value),eventId);
	}
	
	public static String getPreference(String key,String eventId ) {
		
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_PREFERENCES, new String[] {eventId, key});
			// Only the first matching row is read.
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception ex ) {
			ex.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		// Returned both when no row matches and when the query fails.
		return null;
	}

	public static String getString(String key,String eventId, String defaultValue) {
		String value = getPreference(key,eventId);
		// An empty stored string counts as missing, so defaultValue is returned.
		return TextUtils.isEmpty(value) ? defaultValue : value;
	}
	
	public static String getString(String key,String eventId) {
		String value = getString(key,eventId,null);
		return value;
	}
	
	public static boolean getBoolean(String key,String eventId) {
		return getBoolean(key, eventId,false);
	}

	public static boolean getBoolean(String key, String eventId,boolean defaultValue) {
		String value = getString(key,eventId);
		// Any stored text other than "1", such as "true", reads as false; only a missing or empty
		// value gives defaultValue.
		return !TextUtils.isEmpty(value) ? value.equals("1") : defaultValue;
	}
	

	public static int getInt(String key,String eventId) {
		return getInt(key, eventId,0);
	}
	
	public static int getInt(String key, String eventId,int defaultValue) {
		String value = getString(key,eventId);
		if(!TextUtils.isEmpty(value)) {
			try {
				// Text such as "12a" fails to parse; the exception is printed and defaultValue is
				// returned.
				defaultValue = Integer.parseInt(value);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return defaultValue;
	}
	
	public static long getLong(String key, String eventId) {
		return getLong(key, eventId, 0);
	}


	public static long getLong(String key, String eventId, long defaultValue) {
		String value = getString(key,eventId);
		if(!TextUtils.isEmpty(value)) {
			try {
				// Same fallback as getInt: unparsable text prints the exception and returns
				// defaultValue.
				defaultValue = Long.parseLong(value);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return defaultValue;
	}

	public static void clear(String eventFilterId, Constants.EventLoginType eventLoginType){

		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			StringBuilder delete = new StringBuilder();
			delete.append("DELETE FROM ");
			delete.append("event_preferences");
			delete.append(" WHERE ");
			delete.append("fk_event_id");
			delete.append("=?");

			// Only when the app login type is Post and the event does not require login are
			// device_key, app_device_id and log_id kept. In every other case all of the event's
			// rows are deleted.
			if(EventEdgeApplication.appLoginType == Constants.AppLoginType.Post){
				if(eventLoginType != Constants.EventLoginType.LoginRequired){
					delete.append(" AND ");
					delete.append(" ");
					delete.append("pref_name");
					delete.append(" != '");
					delete.append("device_key");
					delete.append("'");
					delete.append(" AND ");

					delete.append(" ");
					delete.append("pref_name");
					delete.append(" != '");
					delete.append("app_device_id");
					delete.append("'");
					delete.append(" AND ");

					delete.append("pref_name");
					delete.append(" != '");
					delete.append("log_id");
					delete.append("'");
				}
			}
			// Only the event ID is a bound parameter; the kept key names are fixed literals in the
			// SQL text.
			database.execSQL(delete.toString(), new Object[] {eventFilterId});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


}
