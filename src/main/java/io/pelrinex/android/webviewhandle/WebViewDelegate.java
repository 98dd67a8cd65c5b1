/*
 * Declares the two web view calls, adding a script interface and loading a URL, that an
 * implementing view must provide.
 */
package io.pelrinex.android.webviewhandle;

public interface WebViewDelegate {


    void addJavascriptInterface(Object object, String name);


    void loadUrl(String url);

}
