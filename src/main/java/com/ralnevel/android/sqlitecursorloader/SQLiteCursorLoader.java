package com.ralnevel.android.sqlitecursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;

import com.ralnevel.android.storage.DatabaseUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class SQLiteCursorLoader extends AbstractCursorLoader {
	DatabaseUtil.DatabaseHelper db = null;
	String rawQuery = null;
	String[] args = null;
	Context context = null;
	ArrayList<String[]> arglist = new ArrayList<String[]>();
	ArrayList<String> queryList = new ArrayList<String>();
	/**
	 * Creates a SQLiteCursorLoader object.
	 * 
	 * @param db
	 *            the db.
	 * @param rawQuery
	 *            the query.
	 * @param args
	 *            the arguments for the query.
	 */
	public SQLiteCursorLoader(Context context, DatabaseUtil.DatabaseHelper db, String rawQuery, String[] args) {
		super(context);
		this.context = context;
		this.db = db;
		this.rawQuery = rawQuery;
		this.args = args;
	}
	
	public SQLiteCursorLoader(Context context, DatabaseUtil.DatabaseHelper db, ArrayList<String> qryList, ArrayList<String[]> argList) {
		super(context);
		this.context = context;
		this.db = db;
		this.arglist = argList;
		this.queryList = qryList;
	}

	/**
	 * Queries the database.
	 */
	@Override
	protected Cursor buildCursor() {
		if (null != this.queryList && null != this.arglist &&
			this.queryList.size() > 0 && this.arglist.size() == this.queryList.size()) {
			ArrayList<Cursor> curList = new ArrayList<Cursor>(this.queryList.size());
			for (int i = 0; i < this.queryList.size(); i++) {
			    Cursor cr=this.db.getReadableDatabase().rawQuery(this.queryList.get(i), this.arglist.get(i));
			    if (cr.moveToFirst()) {
			    	curList.add(cr);
			    } else {
			    	cr.close();
			    }
			}
			Cursor crs[] = new Cursor[curList.size()];
			crs = curList.toArray(crs);
			if (crs.length > 0) {
				return new MergeCursor(crs);
			} else {
				return this.db.getReadableDatabase().rawQuery(this.queryList.get(0), this.arglist.get(0));
			}
		} else {
			return this.db.getReadableDatabase().rawQuery(rawQuery, args);
		}
		
	}

	/**
	 * Dumps debugging information about the SQLiteLoader.
	 */
	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
			String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(this.rawQuery);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(this.args));
	}

	public void insert(
			final String table,
		    final String nullColumnHack,
		    final ContentValues initialValues) {
		new InsertTask(this).execute(this.db, table, nullColumnHack, initialValues);
	}
	
	public void update(
    	final String table,
    	final ContentValues values,
    	final String whereClause,
    	final String[] whereArgs)  {
		new UpdateTask(this).execute(this.db, table,
									 values, whereClause,
									 whereArgs);
	}
	
	/**
	 * Convenience method for replacing a row in the database.
	 * 
	 * @param table
	 *            the table in which to replace the row
	 * @param nullColumnHack
	 *            optional; may be <code>null</code>. SQL doesn't allow inserting
	 *            a completely empty row without naming at least one column name.
	 *            If your provided <code>initialValues</code> is empty, no column
	 *            names are known and an empty row can't be inserted. If not set
	 *            to null, the <code>nullColumnHack</code> parameter provides the
	 *            name of nullable column name to explicitly insert a NULL into in
	 *            the case where your <code>initialValues</code> is empty.
	 * @param initialValues
	 *            a map from column names to column values
	 */
	public void replace(String table, String nullColumnHack, ContentValues initialValues) {
		new ReplaceTask(this).execute(this.db, table, nullColumnHack, initialValues);
	}
	
	/**
	 * Convenience method for deleting rows in the database.
	 * 
	 * @param table
	 *            the table to delete from
	 * @param whereClause
	 *            the optional WHERE clause to apply when deleting. Passing null
	 *            will delete all rows.
	 * @param whereArgs
	 *            You may include ?s in the where clause, which will be replaced by
	 *            the values from whereArgs. The values will be bound as Strings.
	 */
	public void delete(String table, String whereClause, String[] whereArgs) {
		new DeleteTask(this).execute(this.db, table, whereClause, whereArgs);
	}

	public void execSQL(String query, Object[] obj) {
		new ExecSQLTask(this).execute(this.db, query, obj);
	}

	/**
	 * Task that executes an insert operation.
	 */
	private class InsertTask extends ContentChangingTask<Object, Void, Void> {

		InsertTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			DatabaseUtil.DatabaseHelper db = (DatabaseUtil.DatabaseHelper) params[0];
			String table = (String) params[1];
			String nullColumnHack = (String) params[2];
			ContentValues initialValues = (ContentValues) params[3];
			db.getWritableDatabase().insert(table, nullColumnHack, initialValues);
			return null;
		}
	}

	/**
	 * Task that executes an update operation.
	 */
	private class UpdateTask extends ContentChangingTask<Object, Void, Void> {

		UpdateTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			DatabaseUtil.DatabaseHelper db = (DatabaseUtil.DatabaseHelper) params[0];
			String table = (String) params[1];
			ContentValues values = (ContentValues) params[2];
			String whereClause = (String) params[3];
			String[] whereArgs = (String[]) params[4];
			db.getWritableDatabase().update(table, values, whereClause, whereArgs);
			return null;
		}

	}

	/**
	 * Task that executes a replace operation.
	 */
	private class ReplaceTask extends ContentChangingTask<Object, Void, Void> {

		ReplaceTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			DatabaseUtil.DatabaseHelper db = (DatabaseUtil.DatabaseHelper) params[0];
			String table = (String) params[1];
			String nullColumnHack = (String) params[2];
			ContentValues initialValues = (ContentValues) params[3];
			db.getWritableDatabase().replace(table, nullColumnHack, initialValues);
			return null;
		}

	}

	/**
	 * Task that executes a delete operation.
	 */
	private class DeleteTask extends ContentChangingTask<Object, Void, Void> {

		DeleteTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			DatabaseUtil.DatabaseHelper db = (DatabaseUtil.DatabaseHelper) params[0];
			String table = (String) params[1];
			String whereClause = (String) params[2];
			String[] whereArgs = (String[]) params[3];
			db.getWritableDatabase().delete(table, whereClause, whereArgs);
			return null;
		}

	}

	/**
	 * Task that executes an SQL statement.
	 */
	private class ExecSQLTask extends ContentChangingTask<Object, Void, Void> {

		ExecSQLTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... args) {
			DatabaseUtil.DatabaseHelper db = (DatabaseUtil.DatabaseHelper) args[0];
			String insertsql = (String) args[1];
			Object[] obj = (Object[])args[2];
			db.getWritableDatabase().execSQL(insertsql, obj);
			return null;
		}

	}

}
