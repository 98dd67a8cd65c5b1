package io.pelrinex.android.compat;

import static io.pelrinex.android.compat.VisualBindingsTest.await;
import static io.pelrinex.android.compat.VisualBindingsTest.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.pelrinex.android.Await;
import io.pelrinex.android.autotrack.AutoEventEntity;
import io.pelrinex.example.MainActivity;
import io.pelrinex.stub.StubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 9, a later start with isDifferenceData: the SDK asks for the difference to the saved
 * version 1 and applies it (a binding renamed, one deleted, one added, page info changed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SecondStartApplication.class)
public class DeltaStartTest {

    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        String version2 = "{\"event_bindings\":["
                + VisualBindingsTest.binding("e-buy", "Buy now", "auto", VisualBindingsTest.BUY) + ","
                + VisualBindingsTest.binding("e-row", "Banana row", "path", new JSONObject()
                .put("viewPath_px", VisualBindingsTest.ROW).put("viewPath_position", "1").toString()) + "],"
                + VisualBindingsTest.PAGE_INFO.replace("shop", "sale") + "}";
        sServer = VisualBindingsTest.server(SecondStartApplication.version1(), version2);
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void secondStartAppliesTheDifferenceToTheSavedVersion() throws Exception {
        assertTrue(Await.until(() -> AutoEventEntity.matchEventName("Buy now"), 20000));
        boolean asked = false;
        for (StubServer.Request r : sServer.requests()) {
            assertTrue(r.toString(), !r.path.equals("/api/sdk/decide-event-v3"));
            asked |= r.path.equals("/api/sdk/decide-event-disparity-v3")
                    && "1".equals(r.query.get("event_bindings_version"));
        }
        assertTrue(asked);

        MainActivity activity = VisualBindingsTest.show();
        activity.buyButton.performClick();
        activity.shareButton.performClick();
        activity.listView.performItemClick(activity.listView.getChildAt(1), 1, 1);

        JSONObject buy = await(sServer, "Buy now");
        assertEquals("e-buy", buy.getString("event_id"));
        assertEquals("sale", buy.getString("page_category"));
        assertEquals("e-row", await(sServer, "Banana row").getString("event_id"));
        // The deleted share binding: its tap is a plain auto-tracked one only.
        assertTrue(Await.until(() -> named(sServer, "自动上报事件").size() >= 2, 20000));
        assertEquals(0, named(sServer, "Share click").size() + named(sServer, "Buy click").size());
    }
}
