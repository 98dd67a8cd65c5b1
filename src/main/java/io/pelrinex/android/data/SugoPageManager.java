/*
 * Resolves the current page and its server-defined attributes. getCurrentPagePath finds the path,
 * and every name, number or category lookup then goes through getCurrentPageInfo, which reads the
 * map that setPageInfos builds. The map is swapped as a whole in a volatile field, so a reader on
 * another thread sees either the old set or the new one, never a half-built one. H5 lookups use
 * the same map, keyed by the web page path instead of a class name.
 */
package io.pelrinex.android.data;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.page.FragmentManagerUtils;
import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.L;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page infos the server sent (page_info: page path, page_name, category, code) and the
 * lookups by page path. The current native page is the current fragment (canonical class name)
 * or else the current activity (getLocalClassName, the path_name of the activity page events).
 */
public class SugoPageManager {

    private static final String TAG = "SugoPageManager";
    private static SugoPageManager instance;
    /**
     * Keyed by the page path string and empty until setPageInfos runs, so every lookup returns
     * null until then.
     */
    private volatile Map<String, JSONObject> mPageInfos = new HashMap<>();

    public static synchronized SugoPageManager getInstance() {
        if (null == instance) {
            instance = new SugoPageManager();
        }
        return instance;
    }

    /**
     * Replaces the page infos. They are kept under SHARED_PREF_PAGE_INFO_KEY by SaveBindEvent, from
     * where DataEventHandler.restorePageInfo reads them back.
     */
    public void setPageInfos(JSONArray pageInfos) {
        // Built in a local map and published only at the end, so a lookup made during the loop
        // still reads the previous set.
        Map<String, JSONObject> infos = new HashMap<>();
        for (int i = 0; i < pageInfos.length(); i++) {
            JSONObject info = pageInfos.optJSONObject(i);
            // Entries without a page path are dropped. A later entry with the same path replaces
            // an earlier one, so two infos for one path keep the second.
            if (null != info && !TextUtils.isEmpty(info.optString(SugoConfig.EventConfig.PAGE))) {
                infos.put(info.optString(SugoConfig.EventConfig.PAGE), info);
            }
        }
        mPageInfos = infos;
        L.d(TAG, "page infos: " + infos.size());
    }

    public String getCurrentPageName() {
        return getPageName(getCurrentPagePath());
    }

    public String getCurrentPagePath() {
        String path = FragmentManagerUtils.getFragmentName();
        // The fragment name wins. Only when no current fragment is known does the activity's
        // package-relative name serve, and with no activity either the path is null.
        if (TextUtils.isEmpty(path)) {
            Activity activity = ActivityUtil.getCurrentActivity();
            path = null == activity ? null : activity.getLocalClassName();
        }
        return path;
    }

    public String getCurrentPageNo() {
        return getPageNo(getCurrentPagePath());
    }

    public String getCurrentPageCategory(Context context) {
        JSONObject info = getCurrentPageInfo(getCurrentPagePath());
        // optString with a null fallback yields null rather than an empty string when the info
        // lacks the key, so callers can tell a missing category from an empty one.
        return null == info ? null : info.optString("category", null);
    }

    public JSONObject getCurrentPageInfo(String pagePath) {
        // Null and empty paths return early, so the map is never asked for a missing key and an
        // unknown page gives null.
        if (TextUtils.isEmpty(pagePath)) {
            return null;
        }
        return mPageInfos.get(pagePath);
    }

    public String getPageName(String pagePath) {
        JSONObject info = getCurrentPageInfo(pagePath);
        return null == info ? null : info.optString("page_name", null);
    }

    public String getPageNo(String pagePath) {
        JSONObject info = getCurrentPageInfo(pagePath);
        return null == info ? null : info.optString("code", null);
    }

    public String getCurrentH5PageName(String h5Path) {
        return getPageName(h5Path);
    }

    public String getCurrentH5PageNo(String h5Path) {
        return getPageNo(h5Path);
    }
}
