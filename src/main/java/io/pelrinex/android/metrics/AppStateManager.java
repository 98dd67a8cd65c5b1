/*
 * Tracks the activity lifecycle to know which activity is in the foreground and whether the app is
 * in the background, and passes deep-link URIs on to SugoAPI.connectSocket. It works only once
 * registered as the application's lifecycle callbacks. Each create and each resume replaces the
 * weakly held foreground activity and checks the intent for a data URI. Start and stop keep a
 * running count of started activities that isInBackground reads.
 */
package io.pelrinex.android.metrics;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.inject.WebViewUtil;

import java.lang.ref.WeakReference;

public class AppStateManager implements Application.ActivityLifecycleCallbacks {
    private static volatile AppStateManager mSingleton = null;
    /**
     * Number of activities started but not yet stopped; zero or below means background.
     */
    private int mActivityCount;
    /**
     * Held weakly so a finished activity can still be garbage collected; get then returns null.
     */
    private WeakReference<Activity> mForeGroundActivity = new WeakReference<Activity>(null);

    private AppStateManager() {

    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to other threads.
     */
    public static AppStateManager getInstance() {
        if (null == mSingleton) {
            synchronized (AppStateManager.class) {
                if (null == mSingleton) {
                    mSingleton = new AppStateManager();
                }
            }
        }
        return mSingleton;
    }


    public Activity getForegroundActivity() {
        return mForeGroundActivity.get();
    }

    private void setForegroundActivity(Activity activity) {
        this.mForeGroundActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        setForegroundActivity(activity);
        ActivityUtil.setCurrentActivity(activity);
        connectSocket(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mActivityCount += 1;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setForegroundActivity(activity);
        connectSocket(activity);
        try {
            // Exceptions from the web view scan are printed and swallowed, so a failure here never
            // interrupts the resume callback.
            WebViewUtil.traverseWebView(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only an activity opened with a data URI, such as a deep link, triggers a connection, and
     * this runs on both create and resume.
     */
    private void connectSocket(Activity activity) {
        Uri uri = activity.getIntent().getData();
        if (uri != null) {
            SugoAPI.connectSocket(activity, uri);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        mActivityCount -= 1;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public boolean isInBackground() {
        return mActivityCount <= 0;
    }
}
