// Plain stand-in for the X5 web view (com.tencent.smtt.sdk.WebView), which is not served by any public
// repository: it lets the SDK's code that handles these web views compile and run. It renders
// nothing and runs no script. Only the members the SDK calls are here.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {

    public WebView(Context context) {
        super(context);
    }

    /**
     * Ignores both arguments; the real view exposes object to page script.
     */
    public void addJavascriptInterface(Object object, String name) {
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
    }

    public void destroy() {
    }
}
