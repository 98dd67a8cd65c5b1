/*
 * Keeps one application context in a static field for the SDK's helpers; getContext returns null
 * until init has run.
 */
package io.pelrinex.android.util;

import android.content.Context;

/**
 * Holds the application context for the whole SDK; startSugo sets it.
 */
public class ContextUtil {

    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
