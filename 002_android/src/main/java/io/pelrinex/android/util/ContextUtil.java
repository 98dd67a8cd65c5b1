package io.pelrinex.android.util;

import android.content.Context;

/**
 * Holds the application context for the whole SDK; startSugo sets it.
 */
public class ContextUtil {

    private static Context mContext;

    public static void init(Context context) {
        if (null == context) {
            return;
        }
        Context appContext = context.getApplicationContext();
        mContext = null != appContext ? appContext : context;
    }

    public static Context getContext() {
        return mContext;
    }
}
