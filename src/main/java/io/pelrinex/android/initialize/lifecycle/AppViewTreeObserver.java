/*
 * Turns every layout or scroll notification into two deferred jobs: an impression check through
 * ImpressionProvider and one delayed binding pass posted on the main handler. mBindingPending
 * collapses repeated notifications into the single pending runnable. That runnable clears the flag
 * and then hands the current activity to the crawler's binding state.
 */
package io.pelrinex.android.initialize.lifecycle;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.initialize.SugoCrawler;
import io.pelrinex.android.initialize.SugoInitialize;
import io.pelrinex.android.impression.ImpressionProvider;
import io.pelrinex.android.util.ActivityUtil;

/**
 * Global-layout and scroll listener that BeforeSugoInitLifecycleCallbacks adds to the decor view
 * of each resumed activity (and removes on pause). When the view tree changes, views may have come
 * into sight or been added: the impressions are checked again and the visual bindings are applied
 * again to the current activity's views. Changes come in bursts, so the bindings are applied once
 * per burst, after a short delay.
 */
public class AppViewTreeObserver implements ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnScrollChangedListener {

    private static final long BINDING_DELAY = 300;

    private static volatile AppViewTreeObserver mSingleton = null;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when a binding pass is posted and cleared when it starts. It is touched only on the main
     * thread, where both the tree listeners and this handler run.
     */
    private boolean mBindingPending;

    private final Runnable mBindingRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before the pass, so a change that arrives during the pass posts a new one.
            mBindingPending = false;
            applyBindings();
        }
    };

    private AppViewTreeObserver() {
    }

    public static AppViewTreeObserver getInstance() {
        if (mSingleton == null) {
            synchronized (AppViewTreeObserver.class) {
                if (mSingleton == null) {
                    mSingleton = new AppViewTreeObserver();
                }
            }
        }
        return mSingleton;
    }

    @Override
    public void onGlobalLayout() {
        onViewTreeChanged();
    }

    @Override
    public void onScrollChanged() {
        onViewTreeChanged();
    }

    private void onViewTreeChanged() {
        try {
            // ImpressionProvider coalesces its own checks, so this call may post nothing.
            ImpressionProvider.get().delayCheckImpression();
            // Example: ten scroll callbacks within 300 ms post one runnable, and the first
            // callback after it runs posts another.
            if (!mBindingPending) {
                mBindingPending = true;
                mMainHandler.postDelayed(mBindingRunnable, BINDING_DELAY);
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    private void applyBindings() {
        try {
            // getInstance builds the SDK, so nothing is asked of it before the decide-config enables it.
            if (!SugoAPI.isSDKInit()) {
                return;
            }
            SugoCrawler crawler = SugoInitialize.getInstance().getSugoCrawler();
            Activity activity = ActivityUtil.getCurrentActivity();
            // With no crawler yet or no current activity, the pass is skipped and the next tree
            // change tries again.
            if (crawler == null || activity == null) {
                return;
            }
            crawler.getOldDataHandler().getBindingState().add(activity);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }
}
