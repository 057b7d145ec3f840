/*
 * Wraps a fixed-size executor: at most the given number of runnables run at once and the rest
 * queue; after shutdown, queued work still finishes but new work is rejected.
 */
package com.ralnevel.android.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed-size pool of worker threads.
 */
public class ThreadPool {

    private final ExecutorService executor;

    private ThreadPool(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    public static ThreadPool getNewIntance(int threads) {
        return new ThreadPool(threads);
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void shutdown() {
        executor.shutdown();
    }
}
