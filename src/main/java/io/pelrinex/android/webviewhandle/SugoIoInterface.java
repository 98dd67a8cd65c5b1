/*
 * Exposes one JavaScript-callable method, returning 1, to pages in either the platform or UC web
 * view.
 */
package io.pelrinex.android.webviewhandle;

import com.uc.webview.export.JavascriptInterface;

public class SugoIoInterface {
    @JavascriptInterface
    @android.webkit.JavascriptInterface
    public int __SV() {
        return 1;
    }
}
