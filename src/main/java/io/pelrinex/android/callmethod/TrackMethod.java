/*
 * Turns every tracking call into one flat JSON event and queues it for upload. The public track
 * overloads all funnel into track(eventId, eventName, properties, overrideProperties). That method
 * rejects empty names and calls made before the SDK is initialised, builds the event in buildEvent
 * and hands it to sendEvent. View-based calls go through autoTrack or visualTrack, which first
 * gather the view's path, page and tagged properties and pick the event name. Each entry point
 * catches exceptions and reports them with AnalyticsMessages.sendExceptionData instead of throwing
 * them to the caller.
 */
package io.pelrinex.android.callmethod;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import io.pelrinex.android.autotrack.AutoEventEntity;
import io.pelrinex.android.callmethod.custom.CustomBusManager;
import io.pelrinex.android.callmethod.manager.PropertiesManger;
import io.pelrinex.android.common.config.ProjectConfig;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.data.SugoPageManager;
import io.pelrinex.android.initialize.SugoCrawler;
import io.pelrinex.android.initialize.SugoInitialize;
import io.pelrinex.android.java_websocket.autotrack.ViewHelper;
import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.JSONUtils;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.SharedPreferenceHelper;
import io.pelrinex.android.util.SystemInformation;
import io.pelrinex.android.util.TpyeConversionUtil;
import io.pelrinex.android.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds each event (device, session, super, page and the caller's properties, the override
 * properties over them) and queues it in AnalyticsMessages; while the editor is connected the
 * event also goes to it.
 */
public class TrackMethod {

    private static final String TAG = "TrackMethod";

    /**
     * May be null; sendEvent then looks the crawler up from SugoInitialize at send time.
     */
    private final SugoCrawler mSugoCrawler;

    /**
     * Events go to AnalyticsMessages' static queue, which also holds those tracked before the
     * messages instance exists, so messages is not kept.
     */
    public TrackMethod(SugoCrawler sugoCrawler, AnalyticsMessages messages) {
        mSugoCrawler = sugoCrawler;
    }

    public void track(String eventName) {
        track(null, eventName, null, null);
    }

    public void track(String eventName, JSONObject properties) {
        track(null, eventName, properties, null);
    }

    public void track(String eventId, String eventName, JSONObject properties) {
        track(eventId, eventName, properties, null);
    }

    public void track(String eventId, String eventName, JSONObject properties, JSONObject overrideProperties) {
        try {
            // Checked first: a null or empty name is never queued, even once the SDK is up.
            if (TextUtils.isEmpty(eventName)) {
                L.e(TAG, "track: the event name is empty");
                return;
            }
            // Events tracked before initialisation are dropped, not buffered.
            if (!SugoAPI.isSDKInit()) {
                L.d(TAG, "track: the SDK is not initialised, " + eventName + " dropped");
                return;
            }
            JSONObject event = buildEvent(eventId, eventName, properties, overrideProperties);
            sendEvent(event);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    public void trackMap(String eventName, Map<String, Object> properties) {
        try {
            // The map is converted inside the try, so a map that fails to convert is reported and
            // nothing is tracked.
            track(null, eventName, TpyeConversionUtil.transMapToJsonObject(properties), null);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    public void track(View view, Map<String, Object> customMap) {
        track(view, customMap, null);
    }

    public void track(View view, JSONObject properties) {
        try {
            // Copies every top-level key of properties into a map; a null properties gives an
            // empty map, and a failing get aborts the call through the catch.
            Map<String, Object> customMap = new HashMap<>();
            if (properties != null) {
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    customMap.put(key, properties.get(key));
                }
            }
            track(view, customMap, null);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    public void track(View view, Map<String, Object> customMap, JSONObject overrideProperties) {
        // Explicit view tracking: isAutoTrack is false, so ignored views are still tracked and a
        // view without a path still gets an event.
        autoTrack(view, customMap, false, overrideProperties);
    }

    /**
     * An event for a view, with its ViewHelper path, position and content, its page path, the item
     * properties of its list's adapter (SugoAdapterViewItemTrackProperties), the properties tagged
     * on it under SugoAPI.SUGO_EXTRA_TAG and customMap. A binding whose path, position and page path
     * match names the event; else a tagged sugo_compatible_eventName; else the auto-track event name.
     * Auto-tracking (isAutoTrack) gives nothing for an ignored view, a view under one, or a view of
     * an ignored type.
     */
    public void autoTrack(View view, Map<String, Object> customMap, boolean isAutoTrack, JSONObject overrideProperties) {
        try {
            if (view == null || (isAutoTrack && Util.isIgnoredView(view))) {
                return;
            }
            JSONObject properties = new JSONObject();
            Map<String, String> pathMap = ViewHelper.getViewPath(view);
            // A view with no path is skipped when auto-tracking, but is tracked with an empty path
            // map when called explicitly.
            if (pathMap == null) {
                if (isAutoTrack) {
                    return;
                }
                pathMap = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : pathMap.entrySet()) {
                properties.put(entry.getKey(), entry.getValue());
            }
            Activity activity = ActivityUtil.getCurrentActivity();
            if (activity != null) {
                // Without a current activity this step is skipped, and the page path passed to
                // match may then be null.
                PropertiesManger.setPagePath(properties, activity);
            }
            String path = pathMap.get(SugoConfig.Dimension.FIELD_AUTOTRACKPATH);
            String position = pathMap.get(SugoConfig.Dimension.FIELD_AUTOWIDGETPOSITON);
            // Uses the position from the path map; on an explicit call with no path map it is
            // null.
            PropertiesManger.setSugoViewItemProperties(view, position, properties);

            Map<String, Object> tagMap = new HashMap<>();
            PropertiesManger.setTagProperties(view, tagMap);
            // customMap entries are put after the tag properties, so a key present in both takes
            // customMap's value.
            if (customMap != null) {
                tagMap.putAll(customMap);
            }
            JSONUtils.mergeMapToJSONObject(tagMap, properties);

            String eventId = null;
            // The auto-track event name of the older AutoTrackHelper.
            String eventName = "自动上报事件";
            // Name precedence: a matching binding's name and id, then the tagged event name with
            // its optional id, then the default name. Example: with no binding and a tag map
            // holding only the event-name key, eventId stays null and the tagged name is used.
            AutoEventEntity entity = AutoEventEntity.match(
                    path, position, properties.optString(SugoConfig.Dimension.FIELD_AUTOPAGEPATH, null));
            if (entity != null) {
                eventId = entity.getEventId();
                eventName = entity.getEventName();
            } else if (tagMap.get(SugoConfig.Sign.FIELD_SUGOEVENTNAME) != null) {
                eventName = String.valueOf(tagMap.get(SugoConfig.Sign.FIELD_SUGOEVENTNAME));
                Object compatibleEventId = tagMap.get(SugoConfig.Sign.FIELD_SUGOEVENTID);
                eventId = compatibleEventId == null ? null : String.valueOf(compatibleEventId);
            }
            // Goes through the main track method, so the empty-name and initialisation checks
            // still apply.
            track(eventId, eventName, properties, overrideProperties);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * The event eventName for a view: properties, the view's path, position and content, and the
     * current page's name, path and category.
     */
    public void visualTrack(View view, String eventName, JSONObject properties) {
        try {
            JSONObject props = new JSONObject();
            // properties is copied into a new object; the view's path fields are put after it and
            // replace any keys it shares with them.
            JSONUtils.mergeJSONObject(properties, props);
            if (view != null) {
                Map<String, String> pathMap = ViewHelper.getViewPath(view);
                if (pathMap != null) {
                    for (Map.Entry<String, String> entry : pathMap.entrySet()) {
                        props.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            PropertiesManger.setVisualPageProperties(props);
            track(null, eventName, props);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * The event object as posted: flat, event_name and event_id beside all properties. Later
     * steps win: device fields, default and super properties, the page tracker's and the
     * caller's properties, page and referrer fields, then overrideProperties; empty values are
     * dropped.
     */
    private JSONObject buildEvent(String eventId, String eventName, JSONObject properties,
                                  JSONObject overrideProperties) throws JSONException {
        JSONObject event = new JSONObject();
        // Device fields go in first, so every later step can replace them.
        SystemInformation.getInstance().addDeviceProperties(event);
        event.put(SugoConfig.Dimension.FIELD_TOKEN, SugoConfig.projectConfig.getToken());
        event.put(SugoConfig.Dimension.FIELD_CHANNEL, SugoConfig.projectConfig.getChannel());
        event.put(SugoConfig.Dimension.FIELD_ROOT, SugoConfig.projectConfig.isRoot());
        // Start and install times come from shared preferences and are null when never stored; in
        // org.json, putting null removes the key.
        event.put(SugoConfig.Dimension.FIELD_APP_START_TIME, SharedPreferenceHelper.getString(ContextUtil.getContext(),
                SugoConfig.SP.SHARED_PREF_APP_START_TIME, null));
        event.put(SugoConfig.Dimension.FIELD_APP_INSTALL_TIME, SharedPreferenceHelper.getString(ContextUtil.getContext(),
                SugoConfig.SP.SHARED_PREF_APP_INSTALL_TIME, null));
        PropertiesManger.setDefaultProperties(event);
        SugoMethod.getSuperPropertiesInstance().addSuperPropertiesToObject(event);
        // A custom properties hook, when one is registered, writes after the super properties and
        // before the page and caller properties.
        if (null != CustomBusManager.iProperties) {
            CustomBusManager.iProperties.setProperties(event);
        }
        PropertiesManger.setPageProperties(event);
        if (null != properties) {
            JSONUtils.mergeJSONObject(properties, event);
        }

        // H5 events keep the page fields they came with and get H5 page numbering and referrer;
        // native events have any missing page, page name and category filled in from
        // SugoPageManager.
        if (event.optBoolean(SugoConfig.Dimension.FIELD_IS_H5)) {
            PropertiesManger.setH5PageNo(event);
            PropertiesManger.setH5Referrer(event);
        } else {
            // Example: with no page in the properties, page becomes the current page path, and the
            // page name and category are then looked up for that path.
            if (TextUtils.isEmpty(event.optString(SugoConfig.Dimension.FIELD_PAGE))) {
                event.put(SugoConfig.Dimension.FIELD_PAGE, SugoPageManager.getInstance().getCurrentPagePath());
            }
            String pagePath = event.optString(SugoConfig.Dimension.FIELD_PAGE);
            if (TextUtils.isEmpty(event.optString(SugoConfig.Dimension.FIELD_PAGE_NAME))) {
                event.put(SugoConfig.Dimension.FIELD_PAGE_NAME, SugoPageManager.getInstance().getPageName(pagePath));
            }
            JSONObject pageInfo = SugoPageManager.getInstance().getCurrentPageInfo(pagePath);
            // The category is taken only when the page manager knows this path; a category the
            // caller gave is kept.
            if (TextUtils.isEmpty(event.optString(SugoConfig.Dimension.FIELD_PAGE_CATEGORY)) && null != pageInfo) {
                event.put(SugoConfig.Dimension.FIELD_PAGE_CATEGORY, pageInfo.optString("category"));
            }
            PropertiesManger.setPageTitle(event);
            PropertiesManger.setPageNo(event);
            // Also receives overrideProperties, ahead of the override step below.
            PropertiesManger.setReferrer(event, overrideProperties);
        }
        PropertiesManger.setReferrerPageNo(event);
        PropertiesManger.setReferrerName(event);
        PropertiesManger.setClickType(eventName, event);
        if (null != overrideProperties) {
            PropertiesManger.setOverrideProperties(event, overrideProperties);
        }
        // event_name and event_id are set after every property source, so none can replace them;
        // an empty eventId leaves any event_id from the properties in place.
        event.put(SugoConfig.Dimension.FIELD_EVENT_NAME, eventName);
        if (!TextUtils.isEmpty(eventId)) {
            event.put(SugoConfig.Dimension.FIELD_EVENT_ID, eventId);
        }
        // Runs after all other steps, so empty values from any source, including the overrides,
        // are removed.
        PropertiesManger.filterEmptyStr(event);
        return event;
    }

    /**
     * Queues the event; while the editor is connected it also goes to the editor.
     */
    private void sendEvent(JSONObject event) {
        // The editor copy is sent before queuing and does not replace it; the event is queued
        // whether or not the editor is connected.
        if (ProjectConfig.editorConnected) {
            SugoCrawler crawler = mSugoCrawler;
            if (null == crawler && SugoInitialize.SUGO_ENABLE) {
                // Built before setup: the crawler exists once the SDK is enabled.
                crawler = SugoInitialize.getInstance().getSugoCrawler();
            }
            // With the SDK disabled and no crawler given, the editor gets nothing, but the event
            // is still queued.
            if (null != crawler) {
                crawler.sendTestEvent(new JSONArray().put(event));
            }
        }
        AnalyticsMessages.enqueueEvent(event);
        L.d(TAG, "track: " + event.optString(SugoConfig.Dimension.FIELD_EVENT_NAME));
    }
}
