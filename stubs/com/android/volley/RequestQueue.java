/* Stand-in for VolleyPlus: the request queue, here a small thread pool that runs the image loads. */
package com.android.volley;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs loads on a fixed pool of worker threads.
 */
public class RequestQueue {

    private final ExecutorService mExecutor;

    public RequestQueue(int threadPoolSize) {
        mExecutor = Executors.newFixedThreadPool(threadPoolSize);
    }

    public void add(Runnable request) {
        mExecutor.execute(request);
    }
}
