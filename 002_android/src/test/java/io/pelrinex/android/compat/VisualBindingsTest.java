package io.pelrinex.android.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.pelrinex.android.Await;
import io.pelrinex.android.autotrack.AutoEventEntity;
import io.pelrinex.android.util.RNUtil;
import io.pelrinex.example.MainActivity;
import io.pelrinex.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 9, first start: the server defines a binding of each kind and page info for the example's
 * MainActivity; taps on the bound views track the bound events, other taps do not.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualBindingsTest {

    static final String ROOT = "/MainWindow/ActionBarOverlayLayout[0]/FrameLayout[0]/LinearLayout[0]";
    static final String BUY = ROOT + "/Button[0]";
    static final String SHARE = ROOT + "/Button[1]";
    static final String ROW = ROOT + "/ListView[2]/TextView[-]";

    private static StubServer sServer;

    /** Binding sets 1.json (and 2.json) of a copy of the stub data. */
    static StubServer server(String... versions) throws Exception {
        File data = Files.createTempDirectory("stub-data").toFile();
        File bindings = new File(data, "event-bindings");
        bindings.mkdirs();
        for (String name : new String[]{"decide-config.json", "dimensions.json"}) {
            Files.copy(new File(System.getProperty("stub.data"), name).toPath(), new File(data, name).toPath());
        }
        for (int i = 0; i < versions.length; i++) {
            Files.write(new File(bindings, (i + 1) + ".json").toPath(), versions[i].getBytes("UTF-8"));
        }
        return new StubServer(Integer.getInteger("stub.port"), Integer.getInteger("stub.editor.port"), data);
    }

    static String binding(String id, String name, String key, String path) throws Exception {
        JSONObject b = new JSONObject().put("event_id", id).put("event_name", name).put("event_type", "click")
                .put("target_activity", MainActivity.class.getName()).put("attributes", new JSONObject());
        if ("path".equals(key)) {
            b.put("path", path);
        } else {
            b.put("sugo_autotrack_path", path).put("sugo_autotrack_position", "-1")
                    .put("sugo_autotrack_page_path", "MainActivity");
        }
        return b.toString();
    }

    static final String PAGE_INFO = "\"page_info\":[{\"page\":\"MainActivity\",\"page_name\":\"Main page\","
            + "\"category\":\"shop\",\"code\":\"P1\"}],\"position_config\":0";

    @BeforeClass
    public static void startServer() throws Exception {
        JSONObject share = new JSONObject(binding("e-share", "Share click", "path", SHARE))
                .put("attributes", new JSONObject().put("buy_label", BUY));
        String row = binding("e-row", "Banana row", "path",
                new JSONObject().put("viewPath_px", ROW).put("viewPath_position", "1").toString());
        sServer = server("{\"event_bindings\":[" + binding("e-buy", "Buy click", "auto", BUY) + ","
                + share + "," + row + "]," + PAGE_INFO + "}");
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    static List<JSONObject> named(StubServer server, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject e : server.events()) {
            if (name.equals(e.optString("event_name"))) {
                found.add(e);
            }
        }
        return found;
    }

    static JSONObject await(StubServer server, String name) {
        assertTrue(name, Await.until(() -> !named(server, name).isEmpty(), 20000));
        return named(server, name).get(0);
    }

    /** Opens MainActivity and lets its screen show (laid out, layout listeners run) as a user sees it. */
    static MainActivity show() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static Map<String, String> tags(String compatibleEventName, String coupon) {
        Map<String, String> tags = new HashMap<>();
        tags.put("sugo_compatible_eventName", compatibleEventName);
        tags.put("coupon", coupon);
        return tags;
    }

    @Test
    public void tapsOnBoundViewsTrackTheBoundEvents() throws Exception {
        assertTrue(Await.until(() -> AutoEventEntity.matchEventName("Buy click"), 20000));
        MainActivity activity = show();

        // Tag properties go with a tagged sugo_compatible_eventName only when that name is bound.
        RNUtil.setTag(activity.buyButton, tags("Buy click", "c1"));
        RNUtil.setTag(activity.shareButton, tags("Not bound", "c2"));
        activity.buyButton.performClick();
        activity.shareButton.performClick();
        activity.listView.performItemClick(activity.listView.getChildAt(1), 1, 1);
        activity.listView.performItemClick(activity.listView.getChildAt(0), 0, 0);

        JSONObject buy = await(sServer, "Buy click");
        assertEquals("e-buy", buy.getString("event_id"));
        assertEquals("Main page", buy.getString("page_name"));
        assertEquals("shop", buy.getString("page_category"));
        assertEquals("c1", buy.getString("coupon"));
        JSONObject share = await(sServer, "Share click");
        assertEquals("e-share", share.getString("event_id"));
        assertEquals("Buy", share.getString("buy_label"));
        assertEquals("e-row", await(sServer, "Banana row").getString("event_id"));
        JSONObject view = await(sServer, "浏览");
        assertEquals("Main page", view.getString("page_name"));
        assertEquals("shop", view.getString("page_category"));

        // Unbound: the share button and the rows are tracked only as plain auto-tracked taps.
        assertTrue(Await.until(() -> named(sServer, "自动上报事件").size() >= 3, 20000));
        List<String> autoPaths = new ArrayList<>();
        for (JSONObject e : named(sServer, "自动上报事件")) {
            assertTrue(e.toString(), !e.has("coupon"));
            autoPaths.add(e.getString("sugo_autotrack_path") + "#" + e.getString("sugo_autotrack_position"));
        }
        assertEquals(3, autoPaths.size());
        assertTrue(autoPaths.toString(), autoPaths.containsAll(Arrays.asList(SHARE + "#-1", ROW + "#1", ROW + "#0")));
        for (String name : new String[]{"Buy click", "Share click", "Banana row"}) {
            assertEquals(name, 1, named(sServer, name).size());
        }
    }
}
