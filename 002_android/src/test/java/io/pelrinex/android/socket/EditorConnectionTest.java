package io.pelrinex.android.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import io.pelrinex.android.Await;
import io.pelrinex.android.CoreStub;
import io.pelrinex.android.common.config.ProjectConfig;
import io.pelrinex.example.MainActivity;
import io.pelrinex.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The visual editor job: a sugo deep link on the example's MainActivity connects to the stub
 * server's editor side, which then asks for device info, a snapshot and applies bindings.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorConnectionTest {

    private static StubServer server;

    // Before Robolectric builds the Application, whose startSugo asks for the decide-config.
    @BeforeClass
    public static void startServer() throws Exception {
        server = CoreStub.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private ActivityController<MainActivity> open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private JSONObject reply(String type, Predicate<JSONObject> p) {
        for (JSONObject r : server.editorReplies()) {
            if (type.equals(r.optString("type")) && p.test(r.optJSONObject("payload"))) {
                return r.optJSONObject("payload");
            }
        }
        return null;
    }

    private JSONObject awaitReply(String type, Predicate<JSONObject> p) {
        Await.until(() -> reply(type, p) != null, 15000);
        JSONObject r = reply(type, p);
        assertNotNull("no " + type, r);
        return r;
    }

    private static JSONObject find(List<JSONObject> events, String name) {
        for (JSONObject e : events) {
            if (name.equals(e.optString("event_name"))) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void deepLinkBeforeInitConnectsAndServesTheEditor() throws Exception {
        ActivityController<MainActivity> controller = open("sugo.example-token://sugo/?sKey=editor-key");
        MainActivity activity = controller.get();
        assertTrue(Await.until(() -> server.editorConnected() && ProjectConfig.editorConnected, 15000));
        // If the SDK was built after this first resume, its callbacks enable it on the next one.
        controller.pause().resume();

        server.editorSend("{\"type\":\"device_info_request\"}");
        JSONObject device = awaitReply("device_info_response", p -> true);
        assertEquals("example-token", device.getString("token"));
        assertEquals("Android", device.getString("system_name"));
        assertTrue(device.has("device_model") && device.has("app_version"));

        server.editorSend("{\"type\":\"snapshot_request\",\"payload\":{}}");
        JSONObject state = awaitReply("snapshot_response", p -> true)
                .getJSONArray("activities").getJSONObject(0);
        assertEquals(MainActivity.class.getCanonicalName(), state.getString("activity"));
        byte[] png = Base64.decode(state.getString("screenshot"), Base64.DEFAULT);
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        JSONArray objects = state.getJSONObject("serialized_objects").getJSONArray("objects");
        JSONObject buy = null;
        JSONObject share = null;
        for (int i = 0; i < objects.length(); i++) {
            JSONObject o = objects.getJSONObject(i);
            if (o.getInt("id") == activity.buyButton.hashCode()) {
                buy = o;
            } else if (o.getInt("id") == activity.shareButton.hashCode()) {
                share = o;
            }
        }
        assertNotNull(buy);
        assertNotNull(share);
        assertEquals(activity.buyButton.getText().toString(), buy.getString("text"));
        assertEquals("android.widget.Button", buy.getJSONArray("classes").getString(0));
        assertTrue(buy.getInt("width") > 0);
        String buyPath = buy.getString("sugo_path");
        assertTrue(buyPath, buyPath.endsWith("/Button[" + ((android.view.ViewGroup) activity.buyButton.getParent())
                .indexOfChild(activity.buyButton) + "]"));
        assertFalse(buyPath.equals(share.getString("sugo_path")));

        // Live bindings from the editor: an auto-track one on the buy button, one with the share
        // button's snapshot path copied as it is, and one whose path finds nothing.
        JSONObject bound = new JSONObject().put("event_id", "e-buy").put("event_name", "EditorBuy")
                .put("event_type", "click").put("sugo_autotrack_path", buyPath)
                .put("sugo_autotrack_position", "-1")
                .put("sugo_autotrack_page_path", activity.getLocalClassName())
                .put("target_activity", MainActivity.class.getCanonicalName())
                .put("attributes", new JSONObject());
        JSONObject shared = new JSONObject().put("event_id", "e-share").put("event_name", "EditorShare")
                .put("event_type", "click").put("path", share.getString("path"))
                .put("target_activity", MainActivity.class.getCanonicalName())
                .put("attributes", new JSONObject());
        JSONObject missing = new JSONObject().put("event_id", "e-none").put("event_name", "EditorNone")
                .put("event_type", "click").put("path", buyPath.replace("Button[", "RatingBar["))
                .put("target_activity", MainActivity.class.getCanonicalName())
                .put("attributes", new JSONObject());
        server.editorSend(new JSONObject().put("type", "event_binding_request").put("payload",
                new JSONObject().put("events", new JSONArray().put(bound).put(shared).put(missing))).toString());
        awaitReply("layout_error", p -> "EditorNone".equals(p.optString("cid")));

        activity.buyButton.performClick();
        activity.shareButton.performClick();
        assertTrue(Await.until(() -> find(server.events(), "EditorBuy") != null
                && find(server.events(), "EditorShare") != null, 15000));
        assertEquals("e-buy", find(server.events(), "EditorBuy").getString("event_id"));
        assertEquals("e-share", find(server.events(), "EditorShare").getString("event_id"));
        awaitReply("track_message", p -> find(toList(p.optJSONArray("events")), "EditorBuy") != null);

        server.editorClose();
        assertTrue(Await.until(() -> !ProjectConfig.editorConnected && ShadowToast.shownToastCount() > 0, 15000));
        assertEquals("WebSocket 连接已断开", ShadowToast.getTextOfLatestToast());

        // A link whose token is not the app's does not connect (the SDK is up by now).
        open("example://open/?token=other-token&sKey=editor-key");
        Await.until(() -> server.editorConnected(), 3000);
        assertFalse(server.editorConnected() || ProjectConfig.editorConnected);
    }

    private static List<JSONObject> toList(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }
}
