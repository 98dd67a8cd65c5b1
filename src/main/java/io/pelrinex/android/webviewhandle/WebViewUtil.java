/*
 * Finds web views (the platform WebView, plus X5 and UC views as detected by ClassExistHelper),
 * attaches script bridge objects to them, and forwards page start and finish to SugoWebViewClient.
 * Wiring runs setupH5Bridge, then setupWebView, then addWebViewJavascriptInterface, then
 * setSugoWebNodeReporter, gated by the project's track-web-view flag. Three static fields hold
 * shared state: isExistWebView from the last traversal, webViewStacks linking each activity to its
 * web view, and injectedUrls for repeat-injection checks. Most failures are caught and passed to
 * AnalyticsMessages.sendExceptionData.
 */
package io.pelrinex.android.webviewhandle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.pelrinex.android.R;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.common.config.ProjectConfig;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.ClassExistHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class WebViewUtil {

    private static final String TAG = "WebViewUtil";

    public static boolean isExistWebView;

    /**
     * Walks the whole window tree from the decor root through LayoutTraverse and hands the
     * collected web views to callback once traversal ends; the flag is reset first, so a traversal
     * that throws leaves it false.
     */
    public static void traverseWebView(Activity activity, Callback callback) {
        try {
            isExistWebView = false;
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
            final ArrayList<View> webViews = new ArrayList<>();
            LayoutTraverse.build(new LayoutTraverse.Processor() {
                @Override
                public void process(View view) {
                    if (view instanceof WebView) {
                        webViews.add((WebView) view);
                    } else if (ClassExistHelper.instanceOfX5WebView(view)) {
                        webViews.add((com.tencent.smtt.sdk.WebView) view);
                    } else if (ClassExistHelper.instanceOfUCWebView(view)) {
                        webViews.add((com.uc.webview.export.WebView) view);
                    }
                }

                @Override
                public void traverseEnd(ViewGroup rootView) {
                    if (callback != null) {
                        callback.callback(webViews);
                    }
                    // Sets the flag only when at least one web view was collected. Because this
                    // runs after the callback, code inside the callback still sees false.
                    for (int i = 0; i < webViews.size(); i++) {
                        isExistWebView = true;
                    }
                }
            }).traverse(rootView);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }


    }

    public interface Callback {
        void callback(List<View> webViews);
    }

    /**
     * Does nothing unless the project config turns web view tracking on.
     */
    public static void setupH5Bridge(View webView) {
        try {
            if (isTrackWebView()) {
                setupWebView(webView);
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    // Weak keys and values: a destroyed Activity and its WebView are not kept.
    private static Map<Context, WeakReference<View>> webViewStacks = new WeakHashMap<Context, WeakReference<View>>();

    /**
     * The tag marks a view as handled, so a second call for the same view finds it non-null and
     * adds no second set of interfaces. Only views whose context is an Activity are remembered,
     * and put replaces any earlier entry, so each activity keeps just its latest web view.
     */
    private static void setupWebView(View webView) {
        try {
            if (webView != null && webView.getTag(R.id.sugo_analytics_tag_view_webview) == null) {
                if (webView.getContext() instanceof Activity) {
                    Activity activity = (Activity) webView.getContext();
                    webViewStacks.put(activity, new WeakReference<>(webView));
                }

                // 标识已经被解析过了
                webView.setTag(R.id.sugo_analytics_tag_view_webview, new Object());
                addWebViewJavascriptInterface(webView);
            }

        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 为 WebView 注入对象
     *
     * @param webView WebView
     */
    @SuppressLint("AddJavascriptInterface")
    public static void addWebViewJavascriptInterface(View webView) {
        try {
            // Each engine branch repeats the same steps: a listener bound to this view, a node
            // reporter, and SugoIoInterface under "sugoio", then the reporter is recorded under
            // the view. A view of any other type gets nothing, though the log line still prints.
            if (webView instanceof WebView) {
                WebView v = (WebView) webView;
                v.addJavascriptInterface(new SugoWebEventListener(v), "sugoEventListener");
                SugoWebNodeReporter sugoWebNodeReporter = new SugoWebNodeReporter();
                v.addJavascriptInterface(sugoWebNodeReporter, "sugoWebNodeReporter");
                v.addJavascriptInterface(new SugoIoInterface(), "sugoio");
                setSugoWebNodeReporter(v, sugoWebNodeReporter);
            } else if (ClassExistHelper.instanceOfX5WebView(webView)) {
                com.tencent.smtt.sdk.WebView v = (com.tencent.smtt.sdk.WebView) webView;
                v.addJavascriptInterface(new SugoWebEventListener(v), "sugoEventListener");
                SugoWebNodeReporter sugoWebNodeReporter = new SugoWebNodeReporter();
                v.addJavascriptInterface(sugoWebNodeReporter, "sugoWebNodeReporter");
                v.addJavascriptInterface(new SugoIoInterface(), "sugoio");
                setSugoWebNodeReporter(v, sugoWebNodeReporter);
            } else if (ClassExistHelper.instanceOfUCWebView(webView)) {
                com.uc.webview.export.WebView v = (com.uc.webview.export.WebView) webView;
                v.addJavascriptInterface(new SugoWebEventListener(v), "sugoEventListener");
                SugoWebNodeReporter sugoWebNodeReporter = new SugoWebNodeReporter();
                v.addJavascriptInterface(sugoWebNodeReporter, "sugoWebNodeReporter");
                v.addJavascriptInterface(new SugoIoInterface(), "sugoio");
                setSugoWebNodeReporter(v, sugoWebNodeReporter);
            }
            Log.d("Inject-WebView", "handlePageFinished: --> 注入对象");
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * Stores the reporter in SugoWebEventListener's shared registry keyed by the web view object
     * itself, which is what getSugoWebNodeReporter later looks up.
     */
    public static void setSugoWebNodeReporter(Object object, SugoWebNodeReporter sugoWebNodeReporter) {
        SugoWebEventListener.sugoWNReporter.put(object, sugoWebNodeReporter);
    }

    public static SugoWebNodeReporter getSugoWebNodeReporter(Object object) {
        return SugoWebEventListener.sugoWNReporter.get(object);
    }

    public static void handlePageStarted(View webView) {
        // Returns at once unless the SDK is initialized or an editor is connected; the same guard
        // opens handlePageFinished.
        if (!SugoAPI.isSDKInit() && !ProjectConfig.editorConnected) return;
        try {
            if (isTrackWebView()) {
                // Clears the URLs of every web view, not just this one, so after any page start
                // the next hasInjectJs call for any view returns false.
                injectedUrls.clear();
                SugoWebViewClient.handlePageStarted(webView);
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    public static void handlePageFinished(View webView, String url) {
        if (!SugoAPI.isSDKInit() && !ProjectConfig.editorConnected) return;
        try {
            if (isTrackWebView()) {
                SugoWebViewClient.handlePageFinished(webView, url);
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * Every tracking entry point here reads this single flag from SugoConfig.projectConfig.
     */
    public static boolean isTrackWebView() {
        return SugoConfig.projectConfig.isTrackWebView();
    }

    /**
     * Maps a view's hashCode to the last URL passed to hasInjectJs for it; keys are hash codes,
     * not views.
     */
    static HashMap<Integer, String> injectedUrls = new HashMap<>();

    /*
     * 防止重复注入
     * @return true 有注入过了，不必注入
     * false  需要注入
     * */
    public static boolean hasInjectJs(View webView, String url) {
        // Example: the first call with view A and "p1" stores "p1" and returns false; a repeat
        // with "p1" returns true; a call with "p2" replaces the entry and returns false. A caught
        // exception also yields false.
        try {
            String oldUrl = null;
            if (injectedUrls.containsKey(webView.hashCode())) {
                oldUrl = injectedUrls.get(webView.hashCode());
            } else {
                injectedUrls.put(webView.hashCode(), url);
                return false;
            }

            if (!oldUrl.equals(url)) {
                injectedUrls.put(webView.hashCode(), url);
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
        return false;
    }


    public static void webViewOnResumed() {
        // Looks up the view that setupWebView stored for the current activity; a cleared weak
        // reference gives null, which matches no branch, so nothing runs.
        if (ActivityUtil.getCurrentActivity() == null) return;
        try {
            WeakReference<View> reference = webViewStacks.get(ActivityUtil.getCurrentActivity());
            View view = reference == null ? null : reference.get();
            if (view instanceof WebView) {
                WebView webView = (WebView) view;
                // The null callback discards the script's result; the call only triggers the
                // page's own sugo.browser().
                webView.evaluateJavascript("javascript:sugo && sugo.browser()", null);
            } else if (ClassExistHelper.instanceOfX5WebView(view)) {
                com.tencent.smtt.sdk.WebView webView = (com.tencent.smtt.sdk.WebView) view;
                webView.evaluateJavascript("javascript:sugo && sugo.browser()", null);
            } else if (ClassExistHelper.instanceOfUCWebView(view)) {
                com.uc.webview.export.WebView webView = (com.uc.webview.export.WebView) view;
                webView.evaluateJavascript("javascript:sugo && sugo.browser()", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as webViewOnResumed but runs sugo.stayTime(); there is no try block, so
     * exceptions thrown here reach the caller.
     */
    public static void webViewOnPaused() {
        if (ActivityUtil.getCurrentActivity() == null) return;
        WeakReference<View> reference = webViewStacks.get(ActivityUtil.getCurrentActivity());
        View view = reference == null ? null : reference.get();
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            webView.evaluateJavascript("javascript:sugo && sugo.stayTime()", null);
        } else if (ClassExistHelper.instanceOfX5WebView(view)) {
            com.tencent.smtt.sdk.WebView webView = (com.tencent.smtt.sdk.WebView) view;
            webView.evaluateJavascript("javascript:sugo && sugo.stayTime()", null);
        } else if (ClassExistHelper.instanceOfUCWebView(view)) {
            com.uc.webview.export.WebView webView = (com.uc.webview.export.WebView) view;
            webView.evaluateJavascript("javascript:sugo && sugo.stayTime()", null);
        }
    }


}
