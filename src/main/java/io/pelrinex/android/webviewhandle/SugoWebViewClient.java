/*
 * Injects the tracking script once a page has finished loading, and clears the previous page's
 * nodes when a new page starts. For each page, handlePageStarted is therefore expected before
 * handlePageFinished. The script is built by filling SCRIPT with the old-CSS flag and the stored
 * H5 bindings. evaluate then runs it with the evaluateJavascript of whichever web view kind the
 * view is.
 */
package io.pelrinex.android.webviewhandle;

import android.view.View;
import android.webkit.WebView;

import io.pelrinex.android.callmethod.custom.CustomBusManager;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.util.ClassExistHelper;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.SharedPreferenceHelper;

/**
 * Injects the page script into an H5 page. The script defines window.sugo with browser() (page
 * view, also sent when the script starts) and stayTime() (time since the last browser(), also sent
 * when the page is hidden), tracks the bound elements' events through the bridge
 * sugoEventListener.track(eventId, eventName, propertiesJson) and reports the page's clickable
 * nodes through sugoWebNodeReporter.reportNodes(url, nodesJson).
 */
public class SugoWebViewClient {

    private static final String TAG = "SugoWebViewClient";

    /**
     * String.format fills %1$s with true or false and %2$s with the bindings' JSON text, so any
     * literal percent sign added to the script must be written %% or format fails. The injected
     * flag stops a second injection into the same page. The listeners use the capture phase, so
     * they see events even when page handlers stop propagation. path() builds selectors such as
     * body > div:nth-child(1) > button:nth-child(2), and it stops early at an element id unless
     * old CSS rules are on.
     */
    private static final String SCRIPT = "(function(){"
            + "if(window.sugo&&window.sugo.injected)return;"
            + "var S=window.sugo={injected:true,bindings:[],oldCss:%1$s,enter:Date.now()};"
            + "function path(el){var p=[];"
            + "for(;el&&el.nodeType==1&&el!=document.body;el=el.parentNode){"
            + "if(!S.oldCss&&el.id){p.unshift('#'+el.id);break;}"
            + "var i=1,s=el;while((s=s.previousElementSibling))i++;"
            + "p.unshift(el.tagName.toLowerCase()+':nth-child('+i+')');}"
            + "return (p.length&&p[0][0]=='#'?'':'body > ')+p.join(' > ');}"
            + "function send(id,name,type,props){props=props||{};"
            + "props.path_name=location.pathname;props.page_name=document.title;props.event_type=type;"
            + "sugoEventListener.track(id||'',name,JSON.stringify(props));}"
            + "function sel(b){try{return JSON.parse(b.path).path;}catch(e){return b.path;}}"
            + "function on(e){S.bindings.forEach(function(b){"
            + "if(b.event_type!=e.type||!e.target.closest)return;"
            + "var el=e.target.closest(sel(b));"
            + "if(el)send(b.event_id,b.event_name,e.type,{event_label:(el.innerText||el.value||'').slice(0,64)});});}"
            + "['click','focus','change','touchstart','touchend'].forEach(function(t){"
            + "document.addEventListener(t,on,true);});"
            + "S.bind=function(b){S.bindings=b||[];};"
            + "S.browser=function(){S.enter=Date.now();send('','浏览');};"
            + "S.stayTime=function(){send('','停留','',{duration:(Date.now()-S.enter)/1000});};"
            + "window.addEventListener('pagehide',S.stayTime);"
            + "S.bind(%2$s);S.browser();"
            + "var n=[];document.querySelectorAll('a,button,input,select,textarea,[onclick]').forEach(function(el){"
            + "var r=el.getBoundingClientRect();"
            + "n.push({path:path(el),text:(el.innerText||el.value||'').slice(0,64),"
            + "left:r.left,top:r.top,width:r.width,height:r.height});});"
            + "sugoWebNodeReporter.reportNodes(location.href,JSON.stringify(n));"
            + "})();";

    public static void handlePageStarted(View webView) {
        try {
            // A new page: the nodes reported by the previous one no longer exist.
            SugoWebNodeReporter reporter = WebViewUtil.getSugoWebNodeReporter(webView);
            // A view with no reporter has never been set up, so there is nothing to clear.
            if (reporter != null) {
                reporter.reportNodes(null, null);
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    public static void handlePageFinished(View webView, String url) {
        try {
            // Old CSS rules are used only when a custom CSS rule object is set and asks for them.
            // They make the script's paths ignore element ids.
            boolean oldCss = CustomBusManager.icssRule != null && CustomBusManager.icssRule.useOldCssRule();
            // The bindings are read on every page load, so a page loaded after bindEvents starts
            // with the new ones. Before any bindings exist, the script gets an empty array.
            String bindings = SharedPreferenceHelper.getString(ContextUtil.getContext(),
                    SugoConfig.SP.SHARED_PREF_H5_BINDINGS_KEY, "[]");
            L.d(TAG, "handlePageFinished: inject page script, url = " + url);
            evaluate(webView, String.format(SCRIPT, oldCss, bindings));
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    static void evaluate(View view, String script) {
        // At most one of the three web view kinds matches, and any other view is left alone. The
        // result callback is null because the script's return value is not used.
        if (view instanceof WebView) {
            ((WebView) view).evaluateJavascript(script, null);
        } else if (ClassExistHelper.instanceOfX5WebView(view)) {
            ((com.tencent.smtt.sdk.WebView) view).evaluateJavascript(script, null);
        } else if (ClassExistHelper.instanceOfUCWebView(view)) {
            ((com.uc.webview.export.WebView) view).evaluateJavascript(script, null);
        }
    }
}
