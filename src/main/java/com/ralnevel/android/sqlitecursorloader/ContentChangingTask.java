package com.ralnevel.android.sqlitecursorloader;

import android.os.AsyncTask;

import androidx.loader.content.Loader;

/**
 * Background database change that makes its loader reload when it finishes.
 */
abstract class ContentChangingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Loader<?> loader;

    ContentChangingTask(Loader<?> loader) {
        this.loader = loader;
    }

    @Override
    protected void onPostExecute(Result result) {
        loader.onContentChanged();
    }
}
