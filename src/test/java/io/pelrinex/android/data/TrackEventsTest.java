/*
 * Tracks events through the public API and checks what the stub server receives: common fields,
 * properties, overrides, sessions and the referrer. It also covers events held while the server is
 * down, SDK logs sent on request, the older device id rule, and the HTTP client's retry. Tests run
 * in name order, and each first enables the SDK through the fixture.
 */
package io.pelrinex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.telephony.TelephonyManager;

import io.pelrinex.android.Await;
import io.pelrinex.android.StubFixture;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.callmethod.custom.CustomBusManager;
import io.pelrinex.android.http.SGCallBack;
import io.pelrinex.android.http.SGHttpClient;
import io.pelrinex.android.http.SGRequest;
import io.pelrinex.android.initialize.SugoInitialize;
import io.pelrinex.android.util.DeviceIdUtil;
import io.pelrinex.android.wxj.WXJManager;
import io.pelrinex.example.ImpressionActivity;
import io.pelrinex.example.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tracked events as the stub server receives them.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackEventsTest extends StubFixture {

    @Before
    public void enableSdk() {
        enable();
    }

    @Test
    public void a_eventsArriveWithTheirFields() throws Exception {
        // Reached from a page without page info: the referrer is named by that page's title.
        Robolectric.buildActivity(ImpressionActivity.class).setup().get().setTitle("Impressions");
        Robolectric.buildActivity(MainActivity.class).setup();
        SugoAPI api = SugoAPI.getInstance();
        api.track("core one");
        api.track("id-two", "core two", new JSONObject().put("price", 12.5).put("color", "red"));
        // The fourth argument wins where keys collide: color comes out blue and page_name becomes
        // Checkout, while size from the third argument is kept.
        api.track("id-three", "core three", new JSONObject().put("color", "red").put("size", "L"),
                new JSONObject().put("color", "blue").put("page_name", "Checkout"));
        // A new session starts between three and four, so four's session_id differs from that of
        // one and three.
        api.updateSessionId();
        api.trackMap("core four", Collections.<String, Object>singletonMap("qty", 3));

        JSONObject one = await("core one");
        JSONObject two = await("core two");
        JSONObject three = await("core three");
        JSONObject four = await("core four");
        // Fields every event must carry, whichever track variant produced it; the listed keys only
        // need to be present.
        for (JSONObject event : new JSONObject[]{one, two, three, four}) {
            assertEquals("example-token", event.getString("token"));
            assertEquals(DeviceIdUtil.getDeviceId(), event.getString("device_id"));
            assertEquals("1.0.0", event.getString("app_version"));
            assertEquals("Android", event.getString("system_name"));
            assertEquals("3.4.0", event.getString("sdk_version"));
            assertEquals("MainActivity", event.getString("path_name"));
            for (String key : new String[]{"deviceId_type", "device_model", "system_version", "screen_pixel",
                    "network", "sugo_isroot", "distinct_id", "event_time", "event_type", "page_name"}) {
                assertNotNull(key, event.opt(key));
            }
        }
        assertEquals("ImpressionActivity", one.getString("referrer"));
        assertEquals("Impressions", one.getString("referrer_name"));
        // Plain track(name) sends no event_id; the id variants send the id they were given.
        assertFalse(one.has("event_id"));
        assertEquals("id-two", two.getString("event_id"));
        assertEquals(12.5, two.getDouble("price"), 0);
        assertEquals("red", two.getString("color"));
        assertEquals("blue", three.getString("color"));
        assertEquals("L", three.getString("size"));
        assertEquals("Checkout", three.getString("page_name"));
        assertEquals(3, four.getInt("qty"));
        assertEquals(one.getString("session_id"), three.getString("session_id"));
        assertNotEquals(one.getString("session_id"), four.getString("session_id"));
    }

    @Test
    public void b_eventsWaitWhileTheServerIsDown() throws Exception {
        // The server is stopped before tracking, so the first flush attempts cannot deliver.
        sServer.stop();
        SugoAPI.getInstance().track("while down");
        // Several flush rounds fail.
        Await.until(() -> false, 3000);
        start();
        // The event still arrives after the restart, so failed flushes kept it queued.
        await("while down");
    }

    @Test
    public void c_sdkLogIsKeptThenSent() {
        // The exception is only recorded; 1.5 s later no SDK日志 event has arrived.
        AnalyticsMessages.sendExceptionData(new IllegalStateException("core failure"));
        Await.until(() -> false, 1500);
        assertNull(find(0, name("SDK日志")));
        // Sending is started explicitly, and the recorded message and exception class arrive.
        SugoInitialize.getInstance().getMessages().sendExceptionData();
        JSONObject log = await("SDK日志");
        assertEquals("core failure", log.optString("exception_message"));
        assertEquals(IllegalStateException.class.getName(), log.optString("exception_type"));
    }

    @Test
    public void d_wxjManagerKeepsTheOldDeviceIdRule() throws Exception {
        String imei = "861234567890123";
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 28 so the IMEI can be read under the granted permission; the real
        // value is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setImei(imei);
            // The current rule does not use the IMEI, so WXJManager.init must be what switches to
            // it.
            assertNotEquals(imei, DeviceIdUtil.getDeviceId());
            WXJManager.instance().init();
            SugoAPI.getInstance().track("old rule");
            JSONObject event = await("old rule");
            assertEquals(imei, event.getString("device_id"));
            assertEquals("IMEI", event.getString("deviceId_type"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            // Device id info and properties are cleared afterwards so later tests track under the
            // usual rule.
            CustomBusManager.setDeviceIdInfo(null);
            CustomBusManager.setProperties(null);
        }
    }

    @Test
    public void e_aRequestThatFailsOnceIsRetriedOnANewConnection() throws Exception {
        List<String> queries = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the request URL.
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            // Only the first request gets 500; every later one gets 200 with body ok.
            exchange.sendResponseHeaders(queries.size() == 1 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        flaky.start();
        List<Object> results = new ArrayList<>();
        try {
            SGRequest request = new SGRequest.Builder().url("http://127.0.0.1:" + flaky.getAddress().getPort() + "/api")
                    .params(Collections.<String, Object>singletonMap("a", "1")).build();
            new SGHttpClient().newCall(request).enqueue(new SGCallBack() {
                @Override
                public void onSuccess(String response) {
                    results.add(response);
                }

                @Override
                public void onError(Exception e) {
                    results.add(e);
                }
            }, false);
        } finally {
            flaky.stop(0);
        }
        // The assertions expect the callback to have run by the time enqueue returned: one
        // success, no error.
        assertEquals(Collections.singletonList("ok"), results);
        // Two requests with the same query show that the retry sent the same parameters again.
        assertEquals(Arrays.asList("a=1", "a=1"), queries);
    }
}
