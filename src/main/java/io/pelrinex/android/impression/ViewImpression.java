/*
 * Immutable holder for the event a registered view reports. The three shorter constructors fill
 * the missing attributes or global id with null, and all of them funnel into the four-argument
 * one.
 */
package io.pelrinex.android.impression;

import android.view.View;

import java.util.Map;

/**
 * The event that a view tracks once it shows on screen: name, attributes and global id. The view
 * itself is kept by ImpressionProvider (weakly, as the key of its registration), not here, so a
 * registration does not keep a finished activity alive.
 */
public class ViewImpression {

    private final String mEventName;
    private final Map<String, Object> mEventAttributes;
    private final String mGlobalId;

    public ViewImpression(View view, String eventName) {
        this(view, eventName, null, null);
    }

    public ViewImpression(View view, String eventName, Map<String, Object> eventAttributes) {
        this(view, eventName, eventAttributes, null);
    }

    public ViewImpression(View view, String eventName, String globalId) {
        this(view, eventName, null, globalId);
    }

    /**
     * The attribute map is kept as given, not copied, so later changes by the caller show up in
     * the tracked event. A null map or global id is simply skipped when ImpressionProvider builds
     * the event.
     */
    public ViewImpression(View view, String eventName, Map<String, Object> eventAttributes, String globalId) {
        mEventName = eventName;
        mEventAttributes = eventAttributes;
        mGlobalId = globalId;
    }

    public String getEventName() {
        return mEventName;
    }

    public Map<String, Object> getEventAttributes() {
        return mEventAttributes;
    }

    public String getGlobalId() {
        return mGlobalId;
    }
}
