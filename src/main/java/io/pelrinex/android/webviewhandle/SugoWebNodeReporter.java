/*
 * Keeps the latest node report of one web view, written by the page script and read by the
 * snapshot code. The fields are volatile so those writes are visible to the reader, and null
 * values mean the current page has not reported yet.
 */
package io.pelrinex.android.webviewhandle;

import com.uc.webview.export.JavascriptInterface;

/**
 * Bridge "sugoWebNodeReporter": the page script reports the page's nodes (a JSON text) here, so
 * the editor's snapshot can include them.
 */
public class SugoWebNodeReporter {

    private volatile String mNodes;
    private volatile String mUrl;

    @JavascriptInterface
    @android.webkit.JavascriptInterface
    public void reportNodes(String url, String nodes) {
        mUrl = url;
        mNodes = nodes;
    }

    public String getNodes() {
        return mNodes;
    }

    public String getUrl() {
        return mUrl;
    }
}
