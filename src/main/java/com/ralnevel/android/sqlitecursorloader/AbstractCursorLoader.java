/*
 * Runs a subclass's query on a background thread and caches the last result. Each new delivery
 * replaces the cached cursor and closes the previous one after the listener has the new one;
 * cursors that arrive after reset or after a cancel are closed at once.
 */
package com.ralnevel.android.sqlitecursorloader;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that builds its cursor off the UI thread, keeps the last one and closes replaced ones.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

    private Cursor lastCursor;

    public AbstractCursorLoader(Context context) {
        super(context);
    }

    protected abstract Cursor buildCursor();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = buildCursor();
        if (cursor != null) {
            // getCount() forces the query to run here, off the UI thread, rather than on first
            // access.
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = lastCursor;
        lastCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one has been delivered, and never when the
        // same cursor is redelivered from onStartLoading.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (lastCursor != null) {
            deliverResult(lastCursor);
        }
        if (takeContentChanged() || lastCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (lastCursor != null && !lastCursor.isClosed()) {
            lastCursor.close();
        }
        lastCursor = null;
    }
}
