/*
 * Loads a fixed HTML page into a JavaScript-enabled WebView and reports the load, and each page
 * start and finish, to WebViewInjector. The WebViewClient is set before the load so that the first
 * page's callbacks reach the injector. The injector's load call repeats the same arguments right
 * after loadDataWithBaseURL.
 */
package io.pelrinex.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.pelrinex.android.autotrack.hook.injector.WebViewInjector;

/**
 * An H5 page in a WebView. The WebViewInjector calls are the ones an app's build adds after each
 * WebView load and in the WebViewClient callbacks.
 */
public class WebActivity extends Activity {

    /**
     * Relative links in PAGE, such as detail.html, resolve against this asset URL.
     */
    public static final String BASE_URL = "file:///android_asset/www/index.html";
    static final String PAGE = "<html><head><title>Web home</title></head><body>"
            + "<button id=\"buy\">Buy</button><a href=\"detail.html\">Detail</a></body></html>";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                WebViewInjector.webkitWebViewClientOnPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewInjector.webkitWebViewClientOnPageFinished(view, url);
            }
        });
        setContentView(mWebView);
        mWebView.loadDataWithBaseURL(BASE_URL, PAGE, "text/html", "utf-8", null);
        WebViewInjector.webkitWebViewLoadDataWithBaseURL(mWebView, BASE_URL, PAGE, "text/html", "utf-8", null);
    }

    /**
     * Returns the WebView made in onCreate; it is null before onCreate runs.
     */
    public WebView getWebView() {
        return mWebView;
    }
}
