/*
 * Turns a JSON array of event bindings into ViewVisitors and hands them to its BindingState, which
 * it creates and owns for its whole life. Each binding becomes one visitor and is grouped under
 * its target activity key, as normalized by BindingState.targetKey. Bindings that cannot become a
 * visitor are logged and skipped. Each call builds a complete new map, so the previous bindings
 * are always replaced as a whole, never added to.
 */
package io.pelrinex.android.compat;

import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.initialize.SugoCrawlerHandler;
import io.pelrinex.android.util.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event bindings found by view path (without sugo_autotrack_path): turns them into ViewVisitors
 * by target activity and hands them to the BindingState.
 */
public class OldDataHandler {
    private static final String TAG = "OldDataHandler";

    /**
     * Passed to every visitor so it can report a path that finds no view.
     */
    private final SugoCrawlerHandler mSugoCrawlerHandler;
    private final BindingState mBindingState;

    public OldDataHandler(SugoCrawlerHandler sugoCrawlerHandler) {
        mSugoCrawlerHandler = sugoCrawlerHandler;
        mBindingState = new BindingState();
    }

    public BindingState getBindingState() {
        return mBindingState;
    }

    /**
     * Replaces the bindings in force by these.
     */
    public void initVisualEvents(JSONArray eventBindings) {
        // A fresh map every call, so setBindings can swap it in one step.
        Map<String, List<ViewVisitor>> visitors = new HashMap<>();
        for (int i = 0; i < eventBindings.length(); i++) {
            try {
                JSONObject binding = eventBindings.getJSONObject(i);
                ViewVisitor visitor = ViewVisitor.create(binding, mSugoCrawlerHandler);
                // A null visitor means the event type is not click, long_click or focus, or the
                // path is missing or unparsable.
                if (visitor == null) {
                    L.w(TAG, "binding not applied: " + binding);
                    continue;
                }
                String key = BindingState.targetKey(binding.optString(SugoConfig.Dimension.FIELD_TARGET_ACTIVITY));
                List<ViewVisitor> list = visitors.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    visitors.put(key, list);
                }
                list.add(visitor);
            } catch (Exception e) {
                AnalyticsMessages.sendExceptionData(e);
            }
        }
        // Runs even for an empty array: the old bindings are then deactivated and replaced by
        // none.
        mBindingState.setBindings(visitors);
    }
}
