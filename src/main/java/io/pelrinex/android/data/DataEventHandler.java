/*
 * Takes configuration arrays (dimensions, page infos, native and H5 event bindings), applies them
 * to singleton managers or listeners and saves some as strings in shared preferences. The restore
 * methods read stored strings back and replay them through the same apply paths. initEvents splits
 * bindings into those with an autotrack path, parsed by AutoEventEntity, and the rest, passed to
 * the old handler. Most failures are reported with AnalyticsMessages.sendExceptionData, and errors
 * from that reporting are ignored; some JSON parse errors are only printed. setOldDataHandler must
 * run before bindings without an autotrack path arrive.
 */
package io.pelrinex.android.data;

import android.text.TextUtils;

import io.pelrinex.android.autotrack.AutoEventEntity;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.compat.OldDataHandler;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.SharedPreferenceHelper;
import io.pelrinex.android.webviewhandle.SugoWebEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataEventHandler {

    /**
     * Stays null until setOldDataHandler is called; handleEventBindingsReceived then throws on it,
     * and the exception is caught and reported.
     */
    private OldDataHandler mOldDataHandler = null;

    public void setOldDataHandler(OldDataHandler oldDataHandler) {
        mOldDataHandler = oldDataHandler;
    }

    public void handleDimensions(JSONArray messageData) {
        try {
            // Saved before it is applied, so restoreDimensions can replay the same array on a
            // later start even if applying it throws.
            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.viewcrawler.dimensions", messageData.toString());
            SugoDimensionManager.getInstance().setDimensions(messageData);
        } catch (Exception e) {
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {
            }
        }
    }

    public void handlePageInfoReceived(JSONArray messageData) {
        try {
            SugoPageManager.getInstance().setPageInfos(messageData);
        } catch (Exception e) {
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {
            }
        }
    }

    public void handleEventBindsReceived(JSONArray eventBindings) {
        // Only stored here; the bindings take effect when restoreBindingEvents reads them back and
        // passes them to initEvents.
        SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.viewcrawler.bindings", eventBindings.toString());
    }

    public void handleH5EventBindingsReceived(JSONArray eventBindings) {
        try {
            // Bindings are registered under the current project token, so projectConfig must
            // already be set.
            SugoWebEventListener.bindEvents(SugoConfig.projectConfig.getToken(), eventBindings);
        } catch (Exception e) {
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {
            }
        }
    }


    public void restoreH5EventBinding() {
        String bindings = SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.viewcrawler.h5_bindings");
        try {
            // A missing or empty stored value skips binding entirely.
            if (!TextUtils.isEmpty(bindings)) {
                JSONArray restoreBindings = new JSONArray(bindings);
                SugoWebEventListener.bindEvents(SugoConfig.projectConfig.getToken(), restoreBindings);
            }
        } catch (JSONException e) {
            // A malformed stored string is only printed, not reported, and leaves H5 bindings
            // unset.
            e.printStackTrace();
        }
    }


    public void restorePageInfo() {
        try {
            String pageInfoStr = SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.viewcrawler.page_info", null);
            if (!TextUtils.isEmpty(pageInfoStr)) {
                try {
                    // Whole array replaces the page info held by the manager, as in
                    // handlePageInfoReceived.
                    SugoPageManager.getInstance().setPageInfos(new JSONArray(pageInfoStr));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {
            }
        }
    }

    public void restoreBindingEvents() {
        String bindings = SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.viewcrawler.bindings");
        try {
            if (!TextUtils.isEmpty(bindings)) {
                JSONArray restoreBindings = new JSONArray(bindings);
                // Replayed through initEvents so stored bindings are split the same way as live
                // ones.
                initEvents(restoreBindings);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void restoreDimensions() {
        try {
            String dimensionStr = SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.viewcrawler.dimensions", null);
            if (!TextUtils.isEmpty(dimensionStr)) {
                try {
                    SugoDimensionManager.getInstance().setDimensions(new JSONArray(dimensionStr));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {
            }
        }
    }


    public void initEvents(JSONArray events) {
        if (events == null) {
            return;
        }
        try {
            // Events with an autotrack path go to the new parser, the rest to the old handler
            JSONArray newEvents = new JSONArray();
            JSONArray oldEvents = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                // optString gives an empty string when the key is absent and the text "null" when
                // it holds JSON null, so both cases are checked below. Example:
                // {"sugo_autotrack_path": null} goes to oldEvents, while a value of "a/b" goes to
                // newEvents.
                final String autotrackPath = event.optString("sugo_autotrack_path");
                if (TextUtils.equals(autotrackPath, "null") || TextUtils.isEmpty(autotrackPath)) {
                    oldEvents.put(event);
                } else {
                    newEvents.put(event);
                }
            }

            // Empty groups are skipped, so neither receiver is called with nothing to do.
            if (newEvents.length() > 0) {
                AutoEventEntity.parse(newEvents);
            }

            if (oldEvents.length() > 0) {
                handleEventBindingsReceived(oldEvents);
            }
        } catch (JSONException e) {
            // An element that is not an object stops the loop, so neither group is dispatched.
            e.printStackTrace();
        }
    }

    private void handleEventBindingsReceived(JSONArray eventBindings) {
        try {
            mOldDataHandler.initVisualEvents(eventBindings);
        } catch (Exception e) {
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {
            }
        }
    }
}
