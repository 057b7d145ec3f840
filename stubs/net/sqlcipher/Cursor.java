/* Stand-in for SQLCipher for Android: the cursor type SQLiteDatabase.rawQuery returns (a platform cursor). */
package net.sqlcipher;

/**
 * Cursor returned by the SQLCipher stand-in; it is the platform cursor interface.
 */
public interface Cursor extends android.database.Cursor {
}
