/* Stand-in for VolleyPlus: Volley.newRequestQueue, which creates the worker pool for loads. */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue(DEFAULT_NETWORK_THREAD_POOL_SIZE);
    }
}
