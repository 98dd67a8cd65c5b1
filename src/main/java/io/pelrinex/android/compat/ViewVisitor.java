/*
 * Each binding object finds its view in an activity by path and list position and installs a
 * TrackingDelegate on that view. The delegate wraps whatever accessibility delegate was there
 * before. When the view sends the bound accessibility event, the delegate re-checks that the view
 * is still the one at the path, tracks the event with its attribute values, and then forwards the
 * event down the chain. Delegates form a chain per view. On each visit, the delegates of
 * deactivated visitors are stripped from the top of that chain, and a visitor already in the chain
 * is not added twice. cleanup only sets a flag, so a stale delegate stays installed until a later
 * visit of that view strips it.
 */
package io.pelrinex.android.compat;

import android.app.Activity;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.initialize.SugoCrawlerHandler;
import io.pelrinex.android.java_websocket.autotrack.ViewHelper;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.Util;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * One event binding of the server or the editor: finds the bound view of an activity by the
 * binding's path (the path form of ViewHelper.getViewPath) and tracks the binding's event, with
 * its attributes, when the bound action happens on that view.
 * <p>
 * A binding's "path" is either the ViewHelper path itself ("sugo_autotrack_path", list levels as
 * "[-]") or a JSON string {"viewPath_px": path, "viewPath_position": list position}.
 * Its "attributes" map an attribute name to the path of the view whose content becomes the value.
 */
public class ViewVisitor {
    private static final String TAG = "ViewVisitor";

    /**
     * The delegate that this class last set on each view, so a visitor finds its own delegates
     * where View.getAccessibilityDelegate is missing (before API 29).
     */
    private static final Map<View, TrackingDelegate> sDelegates = new WeakHashMap<>();

    private final String mEventId;
    private final String mEventName;
    private final String mEventType;
    private final int mAccessibilityEventType;
    /**
     * The view path after unwrapping the JSON form, if the binding used it.
     */
    private final String mPath;
    /**
     * The list position as text; "-1" when the binding gave none.
     */
    private final String mPosition;
    private final JSONObject mAttributes;
    private final SugoCrawlerHandler mSugoCrawlerHandler;
    /**
     * Volatile because cleanup runs on the thread that calls setBindings, while the delegates read
     * this flag on the main thread.
     */
    private volatile boolean mActive = true;
    /**
     * Set only in visit, so each visitor sends at most one layout error in its life.
     */
    private boolean mErrorSent = false;

    /**
     * Sent to the editor (message 12) when a binding's path finds no view.
     */
    public static class LayoutErrorMessage {
        private final String mErrorType;
        private final String mName;

        public LayoutErrorMessage(String errorType, String name) {
            mErrorType = errorType;
            mName = name;
        }

        public String getErrorType() {
            return mErrorType;
        }

        /**
         * The binding's event name (the editor's cid).
         */
        public String getName() {
            return mName;
        }
    }

    /**
     * @return null when the binding's event type is not one this class tracks or it has no path
     */
    public static ViewVisitor create(JSONObject binding, SugoCrawlerHandler handler) {
        int type = accessibilityEventType(binding.optString(SugoConfig.Dimension.FIELD_EVENT_TYPE));
        String path = binding.optString(SugoConfig.Dimension.FIELD_PATH);
        if (type < 0 || TextUtils.isEmpty(path)) {
            return null;
        }
        // Default for the plain path form and for a JSON path without a position.
        String position = "-1";
        // The JSON form carries the path and the position. For example, a path key of "a/b" with
        // position "3" gives mPath "a/b" and mPosition "3". Unparsable JSON rejects the whole
        // binding.
        if (path.startsWith("{")) {
            try {
                JSONObject pathObj = new JSONObject(path);
                path = pathObj.optString(SugoConfig.Sign.VIEWPATHPX);
                position = pathObj.optString(SugoConfig.Sign.VIEWPATHPOSTION, position);
            } catch (Exception e) {
                return null;
            }
        }
        return new ViewVisitor(binding, type, path, position, handler);
    }

    private ViewVisitor(JSONObject binding, int type, String path, String position, SugoCrawlerHandler handler) {
        mEventId = binding.optString(SugoConfig.Dimension.FIELD_EVENT_ID);
        mEventName = binding.optString(SugoConfig.Dimension.FIELD_EVENT_NAME);
        mEventType = binding.optString(SugoConfig.Dimension.FIELD_EVENT_TYPE);
        mAttributes = binding.optJSONObject(SugoConfig.Dimension.FIELD_ATTRIBUTES);
        mAccessibilityEventType = type;
        mPath = path;
        mPosition = position;
        mSugoCrawlerHandler = handler;
    }

    /**
     * Only these three binding types map to an accessibility event; anything else gives -1, and
     * create then returns null.
     */
    private static int accessibilityEventType(String eventType) {
        if ("click".equals(eventType)) {
            return AccessibilityEvent.TYPE_VIEW_CLICKED;
        } else if ("long_click".equals(eventType)) {
            return AccessibilityEvent.TYPE_VIEW_LONG_CLICKED;
        } else if ("focus".equals(eventType)) {
            return AccessibilityEvent.TYPE_VIEW_FOCUSED;
        }
        return -1;
    }

    /**
     * Finds the bound view in the activity and makes it track this binding's event; runs on the
     * main thread. A path that finds no view is reported to the editor once.
     */
    public void visit(Activity activity) {
        View view = findView(activity, mPath, mPosition);
        if (view == null) {
            // The handler may be null, in which case nothing is reported and mErrorSent stays
            // false.
            if (!mErrorSent && mSugoCrawlerHandler != null) {
                mErrorSent = true;
                Message message = mSugoCrawlerHandler.obtainMessage(SugoConfig.ThreadMsg.MESSAGE_SEND_LAYOUT_ERROR);
                message.obj = new LayoutErrorMessage("view_not_found", mEventName);
                mSugoCrawlerHandler.sendMessage(message);
            }
            return;
        }
        if (view.getParent() == null) {
            // A list row off screen, made afresh by the adapter: bound once it is laid out.
            return;
        }
        // Every read and write of sDelegates, and each change to a view's delegate chain, happens
        // under this one lock.
        synchronized (sDelegates) {
            // From API 29 the view's real delegate is read. Before that, only the delegate this
            // class last recorded for the view is known.
            View.AccessibilityDelegate current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? view.getAccessibilityDelegate() : sDelegates.get(view);
            // Delegates of dropped bindings on top of the chain are taken off.
            while (current instanceof TrackingDelegate && !((TrackingDelegate) current).visitor().mActive) {
                current = ((TrackingDelegate) current).mOriginal;
            }
            // For example, with a chain of A (inactive), then B (active), then the app's own
            // delegate, current becomes B. This loop then looks through B and below for this
            // visitor.
            View.AccessibilityDelegate d = current;
            while (d instanceof TrackingDelegate) {
                if (((TrackingDelegate) d).visitor() == this) {
                    // Already in the chain: the stripped top is dropped by setting current back,
                    // and no second delegate is added.
                    view.setAccessibilityDelegate(current);
                    return;
                }
                d = ((TrackingDelegate) d).mOriginal;
            }
            // Wraps current so the delegates below, and any delegate the app set, still receive
            // every event.
            TrackingDelegate delegate = new TrackingDelegate(current, activity);
            view.setAccessibilityDelegate(delegate);
            sDelegates.put(view, delegate);
        }
    }

    /**
     * The binding is no longer in force: its delegates only pass events on from now.
     */
    public void cleanup() {
        // Only clears the flag. Delegates stay installed and are removed at the next visit of
        // their view, when they sit on top of the chain.
        mActive = false;
    }

    /**
     * Any failure of the path lookup counts as "no view".
     */
    private static View findView(Activity activity, String path, String position) {
        try {
            return ViewHelper.findWidgetByPath(activity, path, position);
        } catch (Exception e) {
            // A path of another layout (an index past the children, a list without adapter).
            return null;
        }
    }

    /**
     * Builds the properties from the event type and from each attribute. An attribute's view is
     * looked up by its own path with this binding's list position, and attributes whose view is
     * not found are left out. For example, attributes {"title": "p/t"} on a click give the event
     * type "click" plus title set to the content of the view at p/t.
     */
    private void track(Activity activity) {
        try {
            JSONObject properties = new JSONObject();
            properties.put(SugoConfig.Dimension.FIELD_EVENT_TYPE, mEventType);
            if (mAttributes != null) {
                Iterator<String> keys = mAttributes.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    View attrView = findView(activity, mAttributes.optString(name), mPosition);
                    if (attrView != null) {
                        properties.put(name, Util.getViewContent(attrView, null));
                    }
                }
            }
            L.d(TAG, "visual event " + mEventName + " on " + mPath);
            // Exceptions from building or tracking are reported and never reach the view's event
            // dispatch.
            SugoAPI.getInstance().track(mEventId, mEventName, properties);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * One link of a view's delegate chain. mOriginal is the link below it, and the activity is
     * held weakly so an installed delegate does not keep a finished activity alive.
     */
    private class TrackingDelegate extends View.AccessibilityDelegate {
        private final View.AccessibilityDelegate mOriginal;
        private final WeakReference<Activity> mActivity;

        TrackingDelegate(View.AccessibilityDelegate original, Activity activity) {
            mOriginal = original;
            mActivity = new WeakReference<>(activity);
        }

        ViewVisitor visitor() {
            return ViewVisitor.this;
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            // Once the activity is collected, this delegate stops tracking but still forwards
            // events.
            Activity activity = mActivity.get();
            // Only while the view is still the one at the path: a list reuses its rows.
            if (mActive && eventType == mAccessibilityEventType && activity != null
                    && findView(activity, mPath, mPosition) == host) {
                track(activity);
            }
            // Forwarding keeps the behaviour of the wrapped delegate; with none, the base class's
            // default handling runs.
            if (mOriginal != null) {
                mOriginal.sendAccessibilityEvent(host, eventType);
            } else {
                super.sendAccessibilityEvent(host, eventType);
            }
        }
    }
}
