/*
 * A lazily created singleton holding a three-thread pool for background work and an Executor that
 * runs tasks on the main thread by posting them to its Handler.
 */
package io.pelrinex.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executors: network requests run on a pool, mainThread posts to the main Looper.
 */
public class ThreadPoolUtil {

    private static ThreadPoolUtil instance;
    /**
     * At most three tasks run at once; the rest wait in the pool's unbounded queue.
     */
    private final ExecutorService mNetworkIO = Executors.newFixedThreadPool(3);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Executor mMainThread = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Posting queues the task even when called from the main thread, so it never runs
            // inline.
            mMainHandler.post(command);
        }
    };

    public static synchronized ThreadPoolUtil getInstance() {
        if (null == instance) {
            instance = new ThreadPoolUtil();
        }
        return instance;
    }

    public ExecutorService networkIO() {
        return mNetworkIO;
    }

    public Executor mainThread() {
        return mMainThread;
    }
}
