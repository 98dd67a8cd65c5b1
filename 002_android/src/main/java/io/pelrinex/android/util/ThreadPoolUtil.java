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

    private static volatile ThreadPoolUtil instance;
    private final ExecutorService mNetworkIO;
    private final Executor mMainThread;

    private ThreadPoolUtil() {
        mNetworkIO = Executors.newFixedThreadPool(3);
        mMainThread = new Executor() {
            private final Handler mHandler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                mHandler.post(command);
            }
        };
    }

    public static ThreadPoolUtil getInstance() {
        if (null == instance) {
            synchronized (ThreadPoolUtil.class) {
                if (null == instance) {
                    instance = new ThreadPoolUtil();
                }
            }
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
