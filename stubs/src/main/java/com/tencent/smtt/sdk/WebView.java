// Plain stand-in for the X5 web view (com.tencent.smtt.sdk.WebView), which is not served by any public
// repository: it lets the SDK's code that handles X5 web views compile and run. It renders
// nothing and runs no script; it keeps the URL it was given and the objects added as JavaScript
// interfaces. Only the members the SDK calls are here.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class WebView extends FrameLayout {

    private final Map<String, Object> mJavascriptInterfaces = new HashMap<>();
    private String mUrl;

    public WebView(Context context) {
        super(context);
    }

    public void addJavascriptInterface(Object object, String name) {
        mJavascriptInterfaces.put(name, object);
    }

    /** No script engine here: the callback, when given, receives null. */
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        if (resultCallback != null) {
            resultCallback.onReceiveValue(null);
        }
    }

    public void loadUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void destroy() {
        mJavascriptInterfaces.clear();
        mUrl = null;
    }
}
