package com.ralnevel.android.storage;

/**
 * Thrown when the database cannot be used, e.g. before DatabaseUtil.init.
 */
public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }
}
