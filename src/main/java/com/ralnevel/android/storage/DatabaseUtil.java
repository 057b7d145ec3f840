/*
 * Keeps one process-wide SQLCipher open helper, its context and a cached database handle in static
 * fields, and builds the schema from asset scripts. init must run first: it stores the context
 * that the script readers use, creates the helper, loads the native libraries and opens and closes
 * the database once so that onCreate or onUpgrade runs. Later callers get the cached handle from
 * getDatabaseInstance or the helper's getWritableDatabase, which opens it on the first call with
 * the key in encptP. deleteDatabase closes and clears all this state, so init has to be called
 * again before the database is used.
 */
package com.ralnevel.android.storage;

import android.content.Context;
import android.database.Cursor;

import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class DatabaseUtil {
    public static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseConfig config = null;
        public DatabaseHelper(Context context, String databaseName, int version, DatabaseConfig config) {
            super(context, databaseName, null, version);
            this.config = config;
        }

        /**
         * This method is called when database is created
         * */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The schema script runs one statement at a time outside a transaction; the two data
            // scripts after it are each run inside a single transaction.
            executeStatement(db, DATABASE_RESOURCE_FILE_NAME);
            executeStatementFast(db, DATABASE_RESOURCE_FILE_NAME_APP_STRINGS);
            executeStatementFast(db, DATABASE_RESOURCE_FILE_NAME_ERROR_MESSAGES);
            if( this.config != null ) {
                try {
                    // Any exception from the config is rethrown unchecked, so the open fails; when
                    // the open started in init, the catch there logs it and clears mOpenHelper.
                    this.config.onCreate(db);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * This method is called when database is upgraded like
         * modifying the table structure,
         * adding constraints to database, etc
         * */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if( this.config != null ) {
                try {
                    this.config.onUpgrade(db, oldVersion, newVersion);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        /**
         * Opens through the static helper with the key in encptP, not through this instance, and
         * caches the handle, so every caller shares one connection until deleteDatabase clears it.
         */
        public  SQLiteDatabase getWritableDatabase() {
            if( sqLiteDatabase == null ) {
                sqLiteDatabase = mOpenHelper.getWritableDatabase(encptP);
            }
            return sqLiteDatabase;
        }

        /**
         * Reads use the same writable handle, so there is never a separate read-only connection.
         */
        public  SQLiteDatabase getReadableDatabase() {
            return getWritableDatabase();
        }
    }


    private static DatabaseHelper mOpenHelper;
    private static Context context;
    private static String encptP = "";
    private static SQLiteDatabase sqLiteDatabase;
    public static void init(Context argContext, String databaseName, int version, DatabaseConfig config) {
        if(mOpenHelper == null) {
            context = argContext;
            mOpenHelper = new DatabaseHelper(context, databaseName, version, config);
            try {
                // Loading the library
                SQLiteDatabase.loadLibs(context);
                // Opening here is what triggers onCreate or onUpgrade; the handle is closed
                // straight away and is not cached, so the first later getWritableDatabase opens it
                // again.
                mOpenHelper.getWritableDatabase(encptP).close();
                try {
                    String defalutLang = "-2";
                    CommonsDAO.updateLastModified("app_strings", defalutLang);
                    CommonsDAO.updateLastModified("event_error_messages", defalutLang);
                }catch(Exception e){

                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing the helper lets a later init call try the whole setup again instead of
                // keeping a helper that failed to open.
                mOpenHelper = null;
            }
        }
    }
    /**
     * Throws DbException when init has not run, has failed, or deleteDatabase has cleared the
     * helper.
     */
    public static SQLiteDatabase getDatabaseInstance() throws DbException{
        if(mOpenHelper == null) {
            throw new DbException("DatabaseUtil.init() is not called.");
        }
        return mOpenHelper.getWritableDatabase();
    }
    /**
     * Either argument may be null, and errors from close are swallowed so that the cursor is still
     * closed after the statement fails to close.
     */
    public static void closeResource(SQLiteStatement stmt, Cursor cursor){
        //closing the statement
        if(stmt!=null){
            try {
                stmt.close();
            } catch (Exception e) {
            }
        }
        //closing the cursor
        if (cursor!= null){
            try {
                cursor.close();
            }catch (Exception e){
            }
        }
    }
    private static final String DATABASE_RESOURCE_FILE_NAME = "database.sql";
    private static final String DATABASE_RESOURCE_FILE_NAME_APP_STRINGS = "appstrings.sql";
    private static final String DATABASE_RESOURCE_FILE_NAME_ERROR_MESSAGES = "errormessages.sql";

    /**
     * Each line is one statement: lines that are blank or begin with '#' are skipped, a line that
     * fails is logged and skipped, and the rest still run.
     */
    private static void executeStatement(SQLiteDatabase db, String resourceFileName) {
        try {
            InputStream inputStream = context.getAssets().open(resourceFileName);
            if (inputStream != null) {
                BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                String line;
                while ((line = buffreader.readLine()) != null) {
                    if (line.trim().length() > 0 && !line.startsWith("#")) {
                        try {
                            db.execSQL(line);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                } finally {
                    buffreader.close();
                }
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Works like executeStatement, but all lines share one transaction that is marked successful
     * even when some lines failed, so the lines that did run are committed together.
     */
    private static void executeStatementFast(SQLiteDatabase db, String resourceFileName) {
        try {
            InputStream inputStream = context.getAssets().open(resourceFileName);
            if (inputStream != null) {
                BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                db.beginTransactionNonExclusive();
                while ((line = buffreader.readLine()) != null) {
                    if (line.trim().length() > 0 && !line.startsWith("#")) {
                        try {
                            db.execSQL(line);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
    public static void deleteDatabase(){
        if(mOpenHelper != null ) {
            mOpenHelper.close();
            mOpenHelper = null;
            // The file removed is the one named by the string resource, not the name that was
            // given to init.
            context.deleteDatabase(context.getString(R.string.dbname));
            context = null;
            sqLiteDatabase = null;
        }
    }

    public static DatabaseHelper getmOpenHelper() {
        return mOpenHelper;
    }
}
