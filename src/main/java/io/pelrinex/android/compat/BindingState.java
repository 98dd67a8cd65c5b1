/*
 * Keeps the resumed activities and the current event bindings, grouped by target activity class
 * name, and runs the matching ViewVisitors over each activity. A new binding set arrives from any
 * thread through setBindings. The old set is swapped out under this object's lock and deactivated,
 * and the new set is applied to every known activity on the main thread. The add method applies
 * the current bindings to one activity right away. Every map read and swap happens under the lock,
 * while visiting happens outside it.
 */
package io.pelrinex.android.compat;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.pelrinex.android.data.AnalyticsMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The activities seen on resume and the event bindings in force (by target activity); applies
 * the bindings of each activity to its views, again when the bindings change
 * (OldDataHandler.initVisualEvents) and when the layout changes (AppViewTreeObserver calls add).
 */
public class BindingState {

    /**
     * Posts the re-apply step to the main thread, because mActivities and the views are touched
     * only there.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak: an activity leaves the set when it is collected. Used on the main thread only.
     */
    private final Set<Activity> mActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Target activity class name to its bindings; "" holds the bindings without target activity.
     */
    private Map<String, List<ViewVisitor>> mVisitors = new HashMap<>();

    /**
     * Returns the live set, not a copy, so callers must stay on the main thread as well.
     */
    public Set<Activity> getAll() {
        return mActivities;
    }

    /**
     * Main thread: keeps the activity and applies its bindings.
     */
    public void add(Activity activity) {
        mActivities.add(activity);
        apply(activity);
    }

    /**
     * Replaces the bindings in force (any thread) and applies them on the main thread.
     */
    public void setBindings(Map<String, List<ViewVisitor>> visitors) {
        Map<String, List<ViewVisitor>> old;
        // Only the map reference is swapped under the lock; apply copies its lists under the same
        // lock, so it sees either the whole old map or the whole new one.
        synchronized (this) {
            old = mVisitors;
            mVisitors = visitors;
        }
        // Deactivating the old visitors makes their installed delegates pass events through
        // untracked. The new map holds visitors built afresh, so they are not affected.
        for (List<ViewVisitor> list : old.values()) {
            for (ViewVisitor visitor : list) {
                visitor.cleanup();
            }
        }
        // Posted rather than run inline, because this method may be called off the main thread and
        // visiting touches views.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                applyBindings();
            }
        });
    }

    private void applyBindings() {
        // Iterates over a snapshot, so the weak set can change during the visits without
        // disturbing the loop.
        for (Activity activity : new ArrayList<>(mActivities)) {
            apply(activity);
        }
    }

    private void apply(Activity activity) {
        try {
            if (activity.isFinishing()) {
                return;
            }
            // Activity-specific bindings come first, then the ones under "". For example, an
            // activity of class a.Main gets the list under "a.Main" followed by the list under "".
            List<ViewVisitor> visitors = new ArrayList<>();
            synchronized (this) {
                addAll(visitors, mVisitors.get(activity.getClass().getName()));
                addAll(visitors, mVisitors.get(""));
            }
            for (ViewVisitor visitor : visitors) {
                visitor.visit(activity);
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    private static void addAll(List<ViewVisitor> into, List<ViewVisitor> from) {
        if (from != null) {
            into.addAll(from);
        }
    }

    /**
     * An empty name or the text "null" maps to "", so such a binding is applied to every activity.
     */
    static String targetKey(String targetActivity) {
        return TextUtils.isEmpty(targetActivity) || "null".equals(targetActivity) ? "" : targetActivity;
    }
}
