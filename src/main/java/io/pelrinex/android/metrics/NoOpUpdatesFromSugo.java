/*
 * Implements UpdatesFromSugo with methods that do nothing. Each argument is ignored and no state
 * is kept, so calls through this object never start updates, send events or store bindings,
 * dimensions, page infos or listeners.
 */
package io.pelrinex.android.metrics;

import android.net.Uri;

import io.pelrinex.android.viewcrawler.UpdatesFromSugo;
import io.pelrinex.android.viewcrawler.X5Listener;
import io.pelrinex.android.viewcrawler.XWalkViewListener;

import org.json.JSONArray;

public class NoOpUpdatesFromSugo implements UpdatesFromSugo {

    @Override
    public void startUpdates() {
        // No-op
    }

    @Override
    public void sendTestEvent(JSONArray events) {

    }

    @Override
    public void setEventBindings(JSONArray bindings) {
        // No-op
    }

    @Override
    public void setH5EventBindings(JSONArray bindings) {

    }

    @Override
    public void setPageInfos(JSONArray array) {

    }

    @Override
    public void setDimensions(JSONArray dimensions) {

    }

    @Override
    public void setXWalkViewListener(XWalkViewListener listener) {

    }

    @Override
    public void setX5Listener(X5Listener listener) {

    }

    /**
     * Always returns false, so a caller sees the editor connection as not made.
     */
    @Override
    public boolean sendConnectEditor(Uri uri) {
        return false;
    }
}
