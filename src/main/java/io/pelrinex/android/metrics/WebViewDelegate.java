/*
 * Wraps a web view's JavaScript bridge registration and URL loading.
 */
package io.pelrinex.android.metrics;

public interface WebViewDelegate {

    void addJavascriptInterface(Object object, String name);

    void loadUrl(String url);

}
