/*
 * Schedules and runs visibility checks for registered views and turns the first qualifying
 * sighting of each into a tracked event. trackViewImpression and delayCheckImpression post one
 * delayed check to the main handler. checkImpression copies the candidates under the object lock,
 * measures them outside it, and confirms each registration again under the lock before calling
 * trackImpression. mTrackedViews, mImpressedViews and mCheckPending are the shared state, all
 * guarded by this object's monitor.
 */
package io.pelrinex.android.impression;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.util.JSONUtils;
import io.pelrinex.android.util.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Keeps the views registered through SugoAPI.trackViewImpression and tracks each one's event once
 * it shows at least ProjectConfig.getImpressionScale of its area on screen. A view impressed once
 * is not tracked again until resetViewImpression (the activity stopped); the next check after that
 * (on resume, layout or scroll) tracks it again. Views are held weakly. Checks run on the main
 * thread.
 */
public class ImpressionProvider {

    private static final String TAG = "ImpressionProvider";
    // Lets the activity lay out its views before they are measured.
    private static final long CHECK_DELAY = 300;
    private static final String GLOBAL_ID = "global_id";

    private static volatile ImpressionProvider mSingleton = null;

    /**
     * Maps each view to its current registration. The weak key lets an unreachable view drop out
     * without a call to stopTrackViewImpression.
     */
    private final Map<View, ViewImpression> mTrackedViews = new WeakHashMap<>();
    /**
     * Views already tracked since the last reset. Membership here is what keeps a view from firing
     * twice.
     */
    private final Set<View> mImpressedViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment a check is posted until its runnable starts, and guarded by this
     * object's lock.
     */
    private boolean mCheckPending;

    private final Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ImpressionProvider.this) {
                // Cleared before the check runs, so a layout change during the check schedules
                // another check rather than being lost.
                mCheckPending = false;
            }
            checkImpression();
        }
    };

    private ImpressionProvider() {
    }

    public static ImpressionProvider get() {
        // Double-checked creation. The volatile field makes the fully built instance visible to
        // other threads.
        if (mSingleton == null) {
            synchronized (ImpressionProvider.class) {
                if (mSingleton == null) {
                    mSingleton = new ImpressionProvider();
                }
            }
        }
        return mSingleton;
    }

    /**
     * Registering a view again replaces its event and lets it be impressed again.
     */
    public void trackViewImpression(View view, ViewImpression viewImpression) {
        if (view == null || viewImpression == null) {
            return;
        }
        synchronized (this) {
            mTrackedViews.put(view, viewImpression);
            // Dropping the impressed mark is what lets a view registered again fire again.
            mImpressedViews.remove(view);
        }
        delayCheckImpression();
    }

    public void stopTrackViewImpression(View view) {
        if (view == null) {
            return;
        }
        synchronized (this) {
            mTrackedViews.remove(view);
            mImpressedViews.remove(view);
        }
    }

    /**
     * Forgets which views were impressed, so each is tracked again the next time it shows. The
     * only caller (activity stop) passes false and the check comes with the next resume.
     */
    public synchronized void resetViewImpression(boolean checkNow) {
        mImpressedViews.clear();
    }

    /**
     * Checks the registered views on the main thread after a short delay. Calls that come while a
     * check is pending (layout and scroll changes come in bursts) join that check.
     */
    public void delayCheckImpression() {
        synchronized (this) {
            // With no registered views there is nothing to check, so no message is posted.
            if (mCheckPending || mTrackedViews.isEmpty()) {
                return;
            }
            mCheckPending = true;
        }
        // Posted outside the lock. The flag set above keeps other callers from posting a second
        // copy.
        mMainHandler.postDelayed(mCheckRunnable, CHECK_DELAY);
    }

    private void checkImpression() {
        try {
            List<View> views;
            List<ViewImpression> impressions;
            synchronized (this) {
                views = new ArrayList<>();
                impressions = new ArrayList<>();
                for (Map.Entry<View, ViewImpression> entry : mTrackedViews.entrySet()) {
                    // The null check covers keys the collector cleared from the weak map during
                    // iteration.
                    if (entry.getKey() != null && !mImpressedViews.contains(entry.getKey())) {
                        views.add(entry.getKey());
                        impressions.add(entry.getValue());
                    }
                }
            }
            float scale = SugoConfig.projectConfig.getImpressionScale();
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                if (!isImpressed(view, scale)) {
                    continue;
                }
                synchronized (this) {
                    // Stopped or registered anew while this check ran.
                    if (mTrackedViews.get(view) != impressions.get(i) || !mImpressedViews.add(view)) {
                        continue;
                    }
                }
                // The event is sent outside the lock, so SugoAPI.track never runs while this
                // object is held.
                trackImpression(impressions.get(i));
            }
        } catch (Exception e) {
            // Any failure, including one from track, ends this pass and is reported instead of
            // reaching the main looper.
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * True when the view and its parents are visible (the decor view is hidden while the activity
     * is stopped) and the part of the view inside its parents' and the window's bounds covers at
     * least scale of its area.
     */
    private boolean isImpressed(View view, float scale) {
        if (!view.isShown()) {
            return false;
        }
        // Width times height is computed as a long so a large view cannot overflow int. A
        // zero-size view fails the check below.
        long area = (long) view.getWidth() * view.getHeight();
        Rect visibleRect = new Rect();
        if (area <= 0 || !view.getGlobalVisibleRect(visibleRect)) {
            return false;
        }
        long visibleArea = (long) visibleRect.width() * visibleRect.height();
        // Example: a 100 by 200 view (area 20000) with scale 0.5 needs at least 10000 visible
        // pixels, so a 100 by 120 visible rect (12000) counts and a 100 by 90 one (9000) does not.
        return visibleArea > 0 && visibleArea >= area * scale;
    }

    private void trackImpression(ViewImpression viewImpression) throws Exception {
        JSONObject properties = new JSONObject();
        Map<String, Object> attributes = viewImpression.getEventAttributes();
        if (attributes != null) {
            // Attributes are merged first and the global id is written after them, so the global
            // id overrides an attribute with the same key.
            JSONUtils.mergeMapToJSONObject(attributes, properties);
        }
        if (viewImpression.getGlobalId() != null) {
            properties.put(GLOBAL_ID, viewImpression.getGlobalId());
        }
        L.d(TAG, "impression: " + viewImpression.getEventName());
        SugoAPI.getInstance().track(viewImpression.getEventName(), properties);
    }
}
