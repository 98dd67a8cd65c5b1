/*
 * Tests a later start that asks for only the changes since the saved bindings. The application
 * saves version 1 and asks for increments; the stub then offers version 2 and the test checks that
 * the SDK applied it. Bound events should follow version 2: one binding renamed, one deleted, one
 * added, and the page category changed from shop to sale.
 */
package io.pelrinex.android.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.pelrinex.android.Await;
import io.pelrinex.android.StubFixture;
import io.pelrinex.android.autotrack.AutoEventEntity;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.util.SharedPreferenceHelper;
import io.pelrinex.example.MainActivity;
import io.pelrinex.stub.StubServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A later start with isDifferenceData: the SDK asks for the difference to the saved
 * version 1 and applies it (a binding renamed, one deleted, one added, page info changed).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SecondStartApplication.class)
public class DeltaStartTest extends StubFixture {

    @BeforeClass
    public static void writeBindings() throws Exception {
        // version2 keeps e-buy under the new name Buy now, drops e-share, adds e-row bound to list
        // position 1, and swaps the page category shop for sale inside the shared page info.
        String version1 = SecondStartApplication.version1();
        String version2 = "{\"event_bindings\":["
                + binding("e-buy", "Buy now", "auto", VisualBindingsTest.BUY) + ","
                + binding("e-row", "Banana row", "path", new JSONObject()
                .put("viewPath_px", VisualBindingsTest.ROW).put("viewPath_position", "1").toString()) + "],"
                + VisualBindingsTest.PAGE_INFO.replace("shop", "sale") + "}";
        // Both versions go into the stub's data so it can answer the request for the difference
        // from version 1.
        edit("event-bindings/1.json", old -> version1);
        edit("event-bindings/2.json", old -> version2);
    }

    @Test
    public void secondStartAppliesTheDifferenceToTheSavedVersion() throws Exception {
        // The renamed binding is the sign that the difference has been applied; allow up to 20 s.
        assertTrue(Await.until(() -> AutoEventEntity.matchEventName("Buy now"), 20000));
        boolean asked = false;
        // No request may be for the full binding list, and one must be for the difference with
        // event_bindings_version 1 in its query.
        for (StubServer.Request r : sServer.requests()) {
            assertTrue(r.toString(), !r.path.equals("/api/sdk/decide-event-v3"));
            asked |= r.path.equals("/api/sdk/decide-event-disparity-v3")
                    && "1".equals(r.query.get("event_bindings_version"));
        }
        assertTrue(asked);

        MainActivity activity = VisualBindingsTest.show();
        activity.buyButton.performClick();
        activity.shareButton.performClick();
        // Position 1 is the row that the added binding names through viewPath_position.
        activity.listView.performItemClick(activity.listView.getChildAt(1), 1, 1);

        JSONObject buy = await("Buy now");
        assertEquals("e-buy", buy.getString("event_id"));
        assertEquals("sale", buy.getString("page_category"));
        assertEquals("e-row", await("Banana row").getString("event_id"));
        // The deleted share binding: its tap is a plain auto-tracked one only.
        assertTrue(Await.until(() -> named("自动上报事件").size() >= 2, 20000));
        // Neither old name may be tracked: Share click was deleted and Buy click was renamed.
        assertEquals(0, named("Share click").size() + named("Buy click").size());
        // The version sent back on the next start is the one whose bindings are saved.
        assertEquals(2, new JSONObject(SharedPreferenceHelper.getString(RuntimeEnvironment.getApplication(),
                SugoConfig.SP.KEY_DECIDE_CONFIG)).getLong("latestEventBindingVersion"));
    }
}
