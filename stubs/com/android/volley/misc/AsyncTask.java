/* Stand-in for VolleyPlus: its AsyncTask backport, here the platform android.os.AsyncTask. */
package com.android.volley.misc;

/**
 * Same API as {@link android.os.AsyncTask}.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
