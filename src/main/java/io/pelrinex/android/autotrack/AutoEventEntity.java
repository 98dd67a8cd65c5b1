/*
 * Holds the current list of auto-track event bindings and looks up the binding that a tracked view
 * matches. parse builds a fresh list and publishes it in one volatile write, so match and
 * matchEventName iterate over either the old list or the new one, whole. Lookup is a linear scan
 * that returns the first binding in array order that matches.
 */
package io.pelrinex.android.autotrack;

import android.text.TextUtils;

import io.pelrinex.android.common.config.SugoConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event binding that carries sugo_autotrack_path: an auto-tracked view whose ViewHelper path,
 * position and page path match it is tracked under its event name and id.
 */
public class AutoEventEntity {

    /**
     * Replaced wholesale and never modified after it is published; it starts empty, so lookups
     * before any parse find nothing.
     */
    private static volatile List<AutoEventEntity> sEntities = new ArrayList<>();

    private final String mEventId;
    private final String mEventName;
    private final String mPath;
    private final String mPosition;
    private final String mPagePath;

    private AutoEventEntity(JSONObject binding) {
        mEventId = binding.optString(SugoConfig.Dimension.FIELD_EVENT_ID);
        mEventName = binding.optString(SugoConfig.Dimension.FIELD_EVENT_NAME);
        mPath = binding.optString(SugoConfig.Dimension.FIELD_AUTOTRACKPATH);
        // Position and page path become null when they are missing, empty or the text "null", and
        // match treats null as a wildcard.
        mPosition = value(binding, SugoConfig.Dimension.FIELD_AUTOWIDGETPOSITON);
        mPagePath = value(binding, SugoConfig.Dimension.FIELD_AUTOPAGEPATH);
    }

    /**
     * Replaces the bindings in force by these.
     */
    public static void parse(JSONArray events) {
        List<AutoEventEntity> entities = new ArrayList<>();
        // Entries that are not JSON objects are skipped; an empty array clears all bindings.
        for (int i = 0; i < events.length(); i++) {
            JSONObject binding = events.optJSONObject(i);
            if (binding != null) {
                entities.add(new AutoEventEntity(binding));
            }
        }
        sEntities = entities;
    }

    /**
     * Whether a binding in force has this event name.
     */
    public static boolean matchEventName(String eventName) {
        for (AutoEventEntity entity : sEntities) {
            if (TextUtils.equals(entity.mEventName, eventName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The binding of an auto-tracked view (ViewHelper.getViewPath's sugo_autotrack_path and
     * sugo_autotrack_position, PropertiesManger.setPagePath's sugo_autotrack_page_path), or null.
     * A binding without position or page path matches any.
     */
    public static AutoEventEntity match(String path, String position, String pagePath) {
        for (AutoEventEntity entity : sEntities) {
            // Example: a binding with a path and a position but no page path matches that view on
            // any page. The path itself must be equal, and TextUtils.equals treats two nulls as
            // equal.
            if (TextUtils.equals(entity.mPath, path)
                    && (entity.mPosition == null || TextUtils.equals(entity.mPosition, position))
                    && (entity.mPagePath == null || TextUtils.equals(entity.mPagePath, pagePath))) {
                return entity;
            }
        }
        return null;
    }

    public String getEventId() {
        return mEventId;
    }

    public String getEventName() {
        return mEventName;
    }

    private static String value(JSONObject binding, String key) {
        String value = binding.optString(key);
        return TextUtils.isEmpty(value) || "null".equals(value) ? null : value;
    }
}
