package io.pelrinex.android.webviewhandle;

public interface WebViewDelegate {


    /**
     * Registers the object under the given JavaScript global name.
     */
    void addJavascriptInterface(Object sugoEventListener, String sugoEventListener1);


    void loadUrl(String url);

}
