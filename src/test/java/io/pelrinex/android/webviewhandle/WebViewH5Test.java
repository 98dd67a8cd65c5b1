/*
 * Loads the example's WebActivity and stands in for the page script by calling the WebView client
 * and the bridge objects directly. It checks both the JavaScript the SDK evaluates, read back
 * through ShadowWebView, and the events the stub server records. writeBindings runs once before
 * the tests and writes event-bindings/1.json, which the stub server reads as its latest bindings
 * set, so the SDK's startup fetch brings one H5 binding and two page entries. The methods run in
 * name order, so the GC test comes second and relies on the SDK already being up.
 */
package io.pelrinex.android.webviewhandle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.pelrinex.android.Await;
import io.pelrinex.android.StubFixture;
import io.pelrinex.android.autotrack.hook.injector.WebViewInjector;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.callmethod.custom.CustomBusManager;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.DataEventHandler;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.SharedPreferenceHelper;
import io.pelrinex.example.WebActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * H5 pages: the example's WebActivity loads a page through the injector hooks; the page script is
 * not run by Robolectric, so the test calls the bridge as the script would.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebViewH5Test extends StubFixture {

    /**
     * The second page; its path /detail.html is the second page_info entry.
     */
    private static final String DETAIL_URL = "file:///android_asset/www/detail.html";

    @BeforeClass
    public static void writeBindings() throws Exception {
        // The H5 binding matches clicks on #buy in /index.html, the two page_info entries give
        // names and codes to /index.html and /detail.html, and the native binding list is empty.
        JSONObject bindings = new JSONObject()
                .put("event_bindings", new JSONArray())
                .put("h5_event_bindings", new JSONArray().put(new JSONObject().put("event_id", "h5-buy")
                        .put("event_name", "H5 buy").put("event_type", "click")
                        .put("path", "{\"path\":\"#buy\"}").put("target_activity", "/index.html")
                        .put("attributes", new JSONObject())))
                .put("page_info", new JSONArray()
                        .put(new JSONObject().put("page", "/index.html").put("page_name", "Web home page")
                                .put("category", "web").put("code", "H001"))
                        .put(new JSONObject().put("page", "/detail.html").put("page_name", "Web detail page")
                                .put("category", "web").put("code", "H002")))
                .put("position_config", 0);
        // The 1 in the file name becomes the bindings version the stub serves. old is ignored, so
        // any earlier contents are replaced.
        edit("event-bindings/1.json", old -> bindings.toString());
    }

    @Test
    public void h5PageIsBridgedAndTracked() throws Exception {
        // The SDK has started and saved the server's H5 bindings; the page script gets them.
        assertTrue(Await.until(() -> SugoAPI.isSDKInit() && SharedPreferenceHelper.getString(ContextUtil.getContext(),
                SugoConfig.SP.SHARED_PREF_H5_BINDINGS_KEY, "").contains("h5-buy"), 15000));
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        WebView webView = controller.get().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        // These are the three names the page script calls, and each must hold the SDK's own bridge
        // class.
        Object listener = shadow.getJavascriptInterface("sugoEventListener");
        Object reporter = shadow.getJavascriptInterface("sugoWebNodeReporter");
        assertTrue(listener instanceof SugoWebEventListener);
        assertTrue(reporter instanceof SugoWebNodeReporter);
        assertTrue(shadow.getJavascriptInterface("sugoio") instanceof SugoIoInterface);
        // A second load sets nothing up again.
        WebViewInjector.webkitWebViewLoadUrl(webView, DETAIL_URL);
        assertSame(listener, shadow.getJavascriptInterface("sugoEventListener"));
        // WebViewUtil must also find the same reporter when looking it up from the view.
        assertSame(reporter, WebViewUtil.getSugoWebNodeReporter(webView));

        WebViewClient client = shadow.getWebViewClient();
        // The client's callbacks are called by hand because the shadow view loads nothing. Start
        // followed by finish is what leads to the injection.
        client.onPageStarted(webView, WebActivity.BASE_URL, null);
        client.onPageFinished(webView, WebActivity.BASE_URL);
        String script = shadow.getLastEvaluatedJavascript();
        // The script must carry the track bridge call, the saved h5-buy binding, the S.browser and
        // S.stayTime assignments, and oldCss:false while no CSS rule is set.
        assertTrue(script, script.contains("sugoEventListener.track(") && script.contains("\"h5-buy\"")
                && script.contains("S.browser=") && script.contains("S.stayTime=") && script.contains("oldCss:false"));
        // Once per page: the same page finishing again injects nothing.
        webView.evaluateJavascript("marker", null);
        client.onPageFinished(webView, WebActivity.BASE_URL);
        assertEquals("marker", shadow.getLastEvaluatedJavascript());
        // The next page is injected again, with the app's CSS rule.
        CustomBusManager.setCssRule(() -> true);
        client.onPageStarted(webView, DETAIL_URL, null);
        client.onPageFinished(webView, DETAIL_URL);
        CustomBusManager.setCssRule(null);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("oldCss:true"));

        // Bindings that arrive later reach the page shown.
        new DataEventHandler().handleH5EventBindingsReceived(new JSONArray().put(new JSONObject()
                .put("event_id", "h5-live").put("event_name", "H5 live").put("event_type", "change")
                .put("path", "{\"path\":\"input\"}")));
        // Newly received H5 bindings are pushed to the shown page as a sugo.bind call. The wait
        // polls the last evaluated script for the new id.
        assertTrue(Await.until(() -> shadow.getLastEvaluatedJavascript().contains("h5-live"), 5000));
        assertTrue(shadow.getLastEvaluatedJavascript().startsWith("window.sugo && sugo.bind([{"));

        // Two events as the page script sends them, from two pages.
        SugoWebEventListener bridge = (SugoWebEventListener) listener;
        // The path_name and page_name sent here are the page's own. The asserts below show the SDK
        // replacing them with values from its page_info.
        bridge.track("h5-buy", "H5 buy", "{\"path_name\":\"/android_asset/www/index.html\","
                + "\"page_name\":\"Web home\",\"event_type\":\"click\",\"event_label\":\"Buy\"}");
        bridge.track("h5-more", "H5 more", "{\"path_name\":\"/android_asset/www/detail.html\","
                + "\"page_name\":\"Detail\",\"event_type\":\"touchstart\"}");
        JSONObject more = await("H5 more");
        JSONObject buy = find(0, name("H5 buy"));
        assertNotNull(buy);
        assertTrue(buy.getBoolean("is_h5") && more.getBoolean("is_h5"));
        assertEquals("h5-buy", buy.getString("event_id"));
        // The /android_asset/www prefix is cut, leaving the page path as written in page_info.
        assertEquals("/index.html", buy.getString("path_name"));
        assertEquals("/detail.html", more.getString("path_name"));
        // page_name comes from the page_info entry for that path, not from the value the script
        // sent.
        assertEquals("Web home page", buy.getString("page_name"));
        assertEquals("Web detail page", more.getString("page_name"));
        // H002 is the code of the /detail.html entry, reported as cur_page_no.
        assertEquals("H002", more.getString("cur_page_no"));
        assertEquals("\u70b9\u51fb", buy.getString("event_type"));
        assertEquals("\u89e6\u6478\u5f00\u59cb", more.getString("event_type"));
        // The first H5 event comes from the native page, the second from the first H5 page.
        assertEquals("WebActivity", buy.getString("referrer"));
        assertEquals("/index.html", more.getString("referrer"));

        // The activity's pause and resume reach the page; its destruction destroys the WebView.
        controller.pause();
        // Each check reads the last evaluated script right after the lifecycle step: sugo.stayTime
        // on pause, sugo.browser on resume.
        assertEquals("javascript:sugo && sugo.stayTime()", shadow.getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("javascript:sugo && sugo.browser()", shadow.getLastEvaluatedJavascript());
        controller.pause().stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
    }

    /** Runs after the H5 test, which needs the Application that started the SDK. */
    @Test
    public void theWebViewOfAClosedScreenIsNotKept() {
        // The activity is referenced weakly, so only the SDK or the view can keep it alive once
        // the controller is dropped.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
        WeakReference<WebActivity> closed = new WeakReference<>(controller.get());
        controller.pause().stop().destroy();
        // Clearing the controller drops the test's last strong reference to the activity.
        controller = null;
        // Up to 50 rounds of a GC request and a short wait; the loop stops as soon as the activity
        // is collected.
        for (int i = 0; i < 50 && closed.get() != null; i++) {
            System.gc();
            // With a condition that never holds, Await.until serves as a pause of about 20 ms.
            Await.until(() -> false, 20);
        }
        // If anything still held the destroyed activity or its WebView, the activity would survive
        // every GC and this fails.
        assertNull(closed.get());
    }
}
