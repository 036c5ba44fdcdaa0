/*
 * Starts AsyncTasks on the shared thread pool, so several run side by side instead of queuing on
 * the default serial executor.
 */
package com.torvibex.container;

import android.os.AsyncTask;

/**
 * Runs the app's background tasks side by side.
 */
public final class AppTasks {

    public interface Callback<A, R> {
        R call(A arg);
    }

    private AppTasks() {
    }

    @SafeVarargs
    public static <T> void execute(AsyncTask<T, ?, ?> task, T... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
