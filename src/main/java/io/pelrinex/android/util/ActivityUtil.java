/*
 * Remembers one activity through a weak reference, so static code can reach the current screen
 * without keeping a finished activity alive, and reads an activity's title for events.
 */
package io.pelrinex.android.util;

import android.app.Activity;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * Keeps the resumed activity, weakly so a finished one can be collected.
 */
public class ActivityUtil {

    private static WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public static void setCurrentActivity(Activity activity) {
        // Each call replaces the reference; passing null clears it, and getCurrentActivity then
        // returns null.
        mCurrentActivity = new WeakReference<>(activity);
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    /**
     * The activity's title (its manifest label unless the app set another), or null.
     */
    public static String getActivityTitle(Activity activity) {
        if (null == activity || TextUtils.isEmpty(activity.getTitle())) {
            return null;
        }
        return activity.getTitle().toString();
    }
}
