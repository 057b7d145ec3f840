/*
 * Applies server-sent SQL inside one shared transaction. initSync opens the database and begins
 * the transaction, saveData runs each query through executeQuery, and finishSync or finishInstall
 * commits it and clears the handle. The static db field carries state between these calls, so
 * initSync must come first.
 */
package com.ralnevel.android.syncutility;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncDAO {

	private static SQLiteDatabase db = null;

	public static void initSync() throws DbException{
		try {
			db = DatabaseUtil.getDatabaseInstance();
			if (db == null)
				throw new DbException("Error in InitSync(): Fail to open database.");

			db.beginTransaction();
		} catch (DbException dbx) {
			throw dbx;
		}
	}

	public static void finishSync() {
		if (db != null) {
			db.setTransactionSuccessful();
			db.endTransaction();
			db = null;
		}
	}

	/**
	 * Errors are printed and not rethrown, so one bad statement never stops the rest or rolls back
	 * the transaction.
	 */
	static void executeQuery(String sql){
		try {
			SQLiteStatement stmt = db.compileStatement(sql);
			try {
				stmt.executeInsert();
			} finally {
				stmt.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the log_id of the last element whose fields were read; for example, if only the
	 * third of three elements lacks log_id, the second one's value is returned, and an empty array
	 * gives null.
	 */
	public static String saveData(JSONArray array) {
		String log_id = null;

		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject json = (JSONObject) array.get(i);
				executeQuery(json.getString("query"));
				log_id = json.getString("log_id");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return log_id;
	}

	/**
	 * Commits first (a no-op when initSync never ran), and then stores a non-empty log_id for the
	 * event.
	 */
	public static void finishInstall(String log_id, String eventID) {
		finishSync();
		if (!TextUtils.isEmpty(log_id))
			EventPreferenceUtil.savePreference("log_id", log_id, eventID);
		CommonsDAO.getModified("graphics_settings");
	}
}
