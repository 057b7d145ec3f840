/*
 * Callback pair that lets an app add its own setup and upgrade steps to the shared helper.
 */
package com.ralnevel.android.storage;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class DatabaseConfig {
	public abstract void onCreate( SQLiteDatabase db ) throws Exception;
	public abstract void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) throws Exception;
}
