package io.pelrinex.android.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * Keeps the resumed activity, weakly so a finished one can be collected.
 */
public class ActivityUtil {

    private static WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public static void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    /**
     * The activity's title, else its manifest label, else null.
     */
    public static String getActivityTitle(Activity activity) {
        if (null == activity) {
            return null;
        }
        try {
            CharSequence title = activity.getTitle();
            if (!TextUtils.isEmpty(title)) {
                return title.toString();
            }
            PackageManager packageManager = activity.getPackageManager();
            ActivityInfo info = packageManager.getActivityInfo(activity.getComponentName(), 0);
            CharSequence label = info.loadLabel(packageManager);
            if (!TextUtils.isEmpty(label)) {
                return label.toString();
            }
        } catch (Exception e) {
            L.e("ActivityUtil", "getActivityTitle: " + e.getMessage());
        }
        return null;
    }
}
