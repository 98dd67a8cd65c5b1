/*
 * Receives H5 events from the injected page script, normalises their properties and passes them to
 * SugoAPI.track. bindEvents goes the other way: it stores new H5 bindings and pushes them into
 * every page that is already set up. The two directions meet in sugoWNReporter, whose keys are the
 * web views that were set up, and in the stored bindings that SugoWebViewClient reads when it
 * injects the script. Failures on either path are reported through
 * AnalyticsMessages.sendExceptionData instead of being thrown.
 */
package io.pelrinex.android.webviewhandle;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.uc.webview.export.JavascriptInterface;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.data.SugoPageManager;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge "sugoEventListener": the page script (SugoWebViewClient) hands each H5 event to track(),
 * which tracks it as an H5 event of the current page.
 */
public class SugoWebEventListener {

    private static final String TAG = "SugoWebEventListener";

    /**
     * The node reporter of each set-up web view, keyed by the view; weak keys, so a destroyed view
     * is not kept.
     */
    public static final Map<Object, SugoWebNodeReporter> sugoWNReporter =
            Collections.synchronizedMap(new WeakHashMap<Object, SugoWebNodeReporter>());

    /**
     * One constructor per web view kind, as WebViewUtil builds it; events need nothing of the view.
     */
    public SugoWebEventListener(WebView webView) {
    }

    public SugoWebEventListener(com.tencent.smtt.sdk.WebView webView) {
    }

    public SugoWebEventListener(com.uc.webview.export.WebView webView) {
    }

    /**
     * Called by the page script.
     *
     * @param eventId    the binding's event id, empty for page events
     * @param eventName  the event name
     * @param properties JSON object text with path_name (the page's path), page_name (the page's
     *                   title), event_type and the event's own properties
     */
    @JavascriptInterface
    @android.webkit.JavascriptInterface
    public void track(String eventId, String eventName, String properties) {
        try {
            // Empty properties give an empty object. Malformed JSON throws, is reported, and
            // nothing is tracked for that call.
            JSONObject props = TextUtils.isEmpty(properties) ? new JSONObject() : new JSONObject(properties);
            String path = relativePath(props.optString("path_name"));
            // The relative path replaces the one the script sent, so both the event and the
            // page-name lookup use the same form.
            props.put("path_name", path);
            props.put(SugoConfig.Dimension.FIELD_IS_H5, true);
            String pageName = SugoPageManager.getInstance().getCurrentH5PageName(path);
            // The script has already set page_name to the document title. It is replaced only when
            // the page manager knows a name for this path.
            if (!TextUtils.isEmpty(pageName)) {
                props.put("page_name", pageName);
            }
            L.d(TAG, "track: " + eventName + ", path_name = " + path);
            // An empty event id, which page events send, becomes null before tracking.
            SugoAPI.getInstance().track(TextUtils.isEmpty(eventId) ? null : eventId, eventName, props);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * The page's path with ProjectConfig's web root cut off its start.
     */
    private static String relativePath(String path) {
        String root = SugoConfig.projectConfig.getWebRoot().trim();
        // A web root given as a full URL keeps only its path. For example, a root made of scheme,
        // host and /app becomes /app, and a path_name of /app/home then becomes /home. A path that
        // does not start with the root is kept whole.
        if (root.contains("://")) {
            root = Uri.parse(root).getPath();
        }
        if (!TextUtils.isEmpty(root) && path.startsWith(root)) {
            path = path.substring(root.length());
        }
        return path;
    }

    /**
     * Keeps the H5 bindings (the page script of each later page gets them) and hands them to the
     * pages already shown.
     */
    public static void bindEvents(String token, final JSONArray eventBindings) {
        SharedPreferenceHelper.save(ContextUtil.getContext(), SugoConfig.SP.SHARED_PREF_H5_BINDINGS_KEY,
                eventBindings.toString());
        L.d(TAG, "bindEvents: " + eventBindings.length() + " H5 bindings of " + token);
        // Posting to the main looper makes the evaluate calls run on the main thread, which
        // WebView requires.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Object> views;
                    // Iterating a synchronized map requires holding its lock. Copying the keys
                    // under the lock lets evaluate run without holding it, and the weak keys mean
                    // a collected view is simply absent from the copy.
                    synchronized (sugoWNReporter) {
                        views = new ArrayList<>(sugoWNReporter.keySet());
                    }
                    for (Object view : views) {
                        if (view instanceof View) {
                            // On a page where the script never ran there is no window.sugo, so the
                            // guard turns this call into a no-op.
                            SugoWebViewClient.evaluate((View) view,
                                    "window.sugo && sugo.bind(" + eventBindings + ")");
                        }
                    }
                } catch (Exception e) {
                    AnalyticsMessages.sendExceptionData(e);
                }
            }
        });
    }
}
