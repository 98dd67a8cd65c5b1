/*
 * Static entry points take the arguments of WebView page callbacks and load calls, log them, and
 * pass the view to WebViewUtil. They cover three WebView types: android.webkit.WebView and those
 * in com.tencent.smtt.sdk and com.uc.webview.export. Page-start methods call
 * WebViewUtil.handlePageStarted and page-finish methods call handlePageFinished, both only while
 * WebViewUtil.isTrackWebView() is true. Every load, data-load and post method calls
 * WebViewUtil.setupH5Bridge without that check. Each method builds its log text from
 * webView.getClass() first, so a null view throws NullPointerException before WebViewUtil is
 * reached.
 */
package io.pelrinex.android.autotrack.hook.injector;

import android.graphics.Bitmap;
import android.webkit.WebView;

import io.pelrinex.android.util.L;
import io.pelrinex.android.webviewhandle.WebViewUtil;

import java.util.Map;

public class WebViewInjector {

    private static final String TAG = "WebViewInjector";

    /**
     * Page start for android.webkit views: the view goes to WebViewUtil.handlePageStarted when
     * isTrackWebView() is true, and the url appears only in the log line.
     */
    public static void webkitWebViewClientOnPageStarted(WebView webView, String url,
                                                        Bitmap favicon) {
        L.d(TAG, "webkitWebViewClientOnPageStarted: webView = " + webView.getClass().getName() + ", url = " +
                url);
        if (WebViewUtil.isTrackWebView()) {
            WebViewUtil.handlePageStarted(webView);
        }
    }

    public static void webkitWebViewClientOnPageFinished(WebView webView, String url) {
        L.d(TAG, "webkitWebViewClientOnPageFinished: webView = " + webView.getClass().getName() + ", url = " +
                url);
        // The && short-circuits, so isTrackWebView() is consulted only when hasInjectJs(webView,
        // url) returns false. When hasInjectJs reports true for this view and URL, the call does
        // nothing beyond logging.
        if (!WebViewUtil.hasInjectJs(webView, url) && WebViewUtil.isTrackWebView()) {
            WebViewUtil.handlePageFinished(webView, url);
        }
    }

    /**
     * Same flow as webkitWebViewClientOnPageStarted, for the com.tencent.smtt.sdk WebView type.
     */
    public static void x5WebViewClientOnPageStarted(com.tencent.smtt.sdk.WebView webView, String url,
                                                    Bitmap favicon) {
        L.d(TAG, "x5WebViewClientOnPageStarted: webView = " + webView.getClass().getName() + ", url = " +
                url);
        if (WebViewUtil.isTrackWebView()) {
            WebViewUtil.handlePageStarted(webView);
        }
    }

    /**
     * Same hasInjectJs-then-isTrackWebView gate as the android.webkit version. The log text reads
     * x5WebViewClientOnPageFinished, not this method's name, which matters when searching logs.
     */
    public static void x5ClientOnPageFinished(com.tencent.smtt.sdk.WebView webView, String url) {
        L.d(TAG, "x5WebViewClientOnPageFinished: webView = " + webView.getClass().getName() + ", url = " +
                url);
        if (!WebViewUtil.hasInjectJs(webView, url) && WebViewUtil.isTrackWebView()) {
            WebViewUtil.handlePageFinished(webView, url);
        }
    }

    /**
     * Same flow as webkitWebViewClientOnPageStarted, for the com.uc.webview.export WebView type.
     */
    public static void ucWebViewClientOnPageStarted(com.uc.webview.export.WebView webView, String url, Bitmap bitmap) {
        L.d(TAG, "ucWebViewClientOnPageStarted: webView = " + webView.getClass().getName() + ", url = " +
                url);
        if (WebViewUtil.isTrackWebView()) {
            WebViewUtil.handlePageStarted(webView);
        }
    }

    /**
     * Same gate as the other page-finish methods. Its log text reads ucWebViewClientOnPageFinished
     * rather than this method's name.
     */
    public static void ucClientOnPageFinished(com.uc.webview.export.WebView webView, String url) {
        L.d(TAG, "ucWebViewClientOnPageFinished: webView = " + webView.getClass().getName() + ", url = " +
                url);
        if (!WebViewUtil.hasInjectJs(webView, url) && WebViewUtil.isTrackWebView()) {
            WebViewUtil.handlePageFinished(webView, url);
        }
    }

    /**
     * This method and every load method after it share one body: log, then call
     * WebViewUtil.setupH5Bridge(webView) with no isTrackWebView check. The bridge setup is
     * therefore requested on every load call, whatever the tracking state.
     */
    public static void webkitWebViewLoadUrl(WebView webView, String url) {
        L.d(TAG, "webkitWebViewLoadUrl: webView = " + webView.getClass().getName() + ", url = " +
                url);
        WebViewUtil.setupH5Bridge(webView);
    }

    /**
     * The headers map reaches only the log through string concatenation, so a null map prints as
     * "null" and causes no error here.
     */
    public static void webkitWebViewLoadUrl(WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        L.d(TAG, "webkitWebViewLoadUrl: webView = " + webView.getClass().getName() + ", url = " +
                url + ", additionalHttpHeaders = " + additionalHttpHeaders);
        WebViewUtil.setupH5Bridge(webView);
    }

    /**
     * For data loads, the payload, MIME type and encoding are kept out of the log; only the view's
     * class name is written.
     */
    public static void webkitWebViewLoadData(WebView webView, String data, String mimeType,
                                             String encoding) {
        L.d(TAG, "webkitWebViewLoadData: webView = " + webView.getClass().getName());
        WebViewUtil.setupH5Bridge(webView);
    }

    /**
     * The com.tencent.smtt.sdk load variants mirror the android.webkit ones line for line.
     */
    public static void x5WebViewLoadUrl(com.tencent.smtt.sdk.WebView webView, String url) {
        L.d(TAG, "x5WebViewLoadUrl: webView = " + webView.getClass().getName() + ", url = " +
                url);
        WebViewUtil.setupH5Bridge(webView);
    }

    public static void x5WebViewLoadUrl(com.tencent.smtt.sdk.WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        L.d(TAG, "x5WebViewLoadUrl: webView = " + webView.getClass().getName() + ", url = " +
                url + ", additionalHttpHeaders = " + additionalHttpHeaders);
        WebViewUtil.setupH5Bridge(webView);
    }

    public static void x5WebViewLoadData(com.tencent.smtt.sdk.WebView webView, String data, String mimeType,
                                         String encoding) {
        L.d(TAG, "x5WebViewLoadData: webView = " + webView.getClass().getName());
        WebViewUtil.setupH5Bridge(webView);
    }

    /**
     * The com.uc.webview.export load variants mirror the android.webkit ones line for line.
     */
    public static void ucWebViewLoadUrl(com.uc.webview.export.WebView webView, String url) {
        L.d(TAG, "ucWebViewLoadUrl: webView = " + webView.getClass().getName() + ", url = " +
                url);
        WebViewUtil.setupH5Bridge(webView);
    }

    public static void ucWebViewLoadUrl(com.uc.webview.export.WebView webView, String url, Map<String, String> additionalHttpHeaders) {
        L.d(TAG, "ucWebViewLoadUrl: webView = " + webView.getClass().getName() + ", url = " +
                url + ", additionalHttpHeaders = " + additionalHttpHeaders);
        WebViewUtil.setupH5Bridge(webView);
    }

    public static void ucWebViewLoadData(com.uc.webview.export.WebView webView, String data, String mimeType,
                                         String encoding) {
        L.d(TAG, "ucWebViewLoadData: webView = " + webView.getClass().getName());
        WebViewUtil.setupH5Bridge(webView);
    }

    /**
     * For loads with a base URL, neither baseUrl nor historyUrl is logged, only the view's class
     * name.
     */
    public static void webkitWebViewLoadDataWithBaseURL(WebView webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        L.d(TAG, "webkitWebViewLoadDataWithBaseURL: webView = " + webView.getClass().getName());
        WebViewUtil.setupH5Bridge(webView);
    }

    public static void x5WebViewLoadDataWithBaseURL(com.tencent.smtt.sdk.WebView webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        L.d(TAG, "x5WebViewLoadDataWithBaseURL: webView = " + webView.getClass().getName());
        WebViewUtil.setupH5Bridge(webView);
    }

    public static void ucWebViewLoadDataWithBaseURL(com.uc.webview.export.WebView webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        L.d(TAG, "ucWebViewLoadDataWithBaseURL: webView = " + webView.getClass().getName());
        WebViewUtil.setupH5Bridge(webView);
    }

    /**
     * Post variants log neither the url nor the post bytes, so large payloads never reach the log.
     */
    public static void webkitWebViewPostUrl(WebView webView, String url, byte[] postData) {
        L.d(TAG, "webkitWebViewPostUrl: webView = " + webView.getClass().getName());
        WebViewUtil.setupH5Bridge(webView);
    }

    public static void x5WebViewPostUrl(com.tencent.smtt.sdk.WebView webView, String url, byte[] postData) {
        L.d(TAG, "x5WebViewPostUrl: webView = " + webView.getClass().getName());
        WebViewUtil.setupH5Bridge(webView);
    }

    public static void ucWebViewPostUrl(com.uc.webview.export.WebView webView, String url, byte[] postData) {
        L.d(TAG, "ucWebViewPostUrl: webView = " + webView.getClass().getName());
        WebViewUtil.setupH5Bridge(webView);
    }
}
