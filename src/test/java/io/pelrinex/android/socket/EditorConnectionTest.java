/*
 * Opens MainActivity through a sugo deep link and plays the editor side of the stub server's
 * WebSocket. It waits for the connection, sends device-info, snapshot and binding requests with
 * editorSend, and finds each answer among editorReplies by type and a test on the payload. reply
 * scans the recorded replies in arrival order, and awaitReply polls it for up to 15 seconds. The
 * steps must run in order: the bindings reuse paths taken from the snapshot, and the last check
 * relies on the SDK having started during the first part.
 */
package io.pelrinex.android.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import io.pelrinex.android.Await;
import io.pelrinex.android.StubFixture;
import io.pelrinex.android.common.config.ProjectConfig;
import io.pelrinex.example.MainActivity;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The visual editor: a sugo deep link on the example's MainActivity connects to the stub
 * server's editor side, which then asks for device info, a snapshot and applies bindings.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorConnectionTest extends StubFixture {

    private ActivityController<MainActivity> open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Scans every recorded reply on each call, oldest first, and returns the payload of the first
     * one of that type that passes p, or null. An earlier matching reply therefore wins over a
     * newer one.
     */
    private JSONObject reply(String type, Predicate<JSONObject> p) {
        for (JSONObject r : sServer.editorReplies()) {
            if (type.equals(r.optString("type")) && p.test(r.optJSONObject("payload"))) {
                return r.optJSONObject("payload");
            }
        }
        return null;
    }

    /**
     * The result of Await.until is ignored; the second lookup and assertNotNull report a timeout,
     * with the missing type in the message.
     */
    private JSONObject awaitReply(String type, Predicate<JSONObject> p) {
        Await.until(() -> reply(type, p) != null, 15000);
        JSONObject r = reply(type, p);
        assertNotNull("no " + type, r);
        return r;
    }

    @Test
    public void deepLinkBeforeInitConnectsAndServesTheEditor() throws Exception {
        // The scheme holds example-token, the same token device_info_response must report below.
        ActivityController<MainActivity> controller = open("sugo.example-token://sugo/?sKey=editor-key");
        MainActivity activity = controller.get();
        // Both ends must agree: the stub holds an open socket and ProjectConfig.editorConnected is
        // set on the device side.
        assertTrue(Await.until(() -> sServer.editorConnected() && ProjectConfig.editorConnected, 15000));
        // If the SDK was built after this first resume, its callbacks enable it on the next one.
        controller.pause().resume();

        sServer.editorSend("{\"type\":\"device_info_request\"}");
        // p -> true accepts the first reply of that type.
        JSONObject device = awaitReply("device_info_response", p -> true);
        assertEquals("example-token", device.getString("token"));
        assertEquals("Android", device.getString("system_name"));
        assertTrue(device.has("device_model") && device.has("app_version"));

        sServer.editorSend("{\"type\":\"snapshot_request\",\"payload\":{}}");
        JSONObject state = awaitReply("snapshot_response", p -> true)
                .getJSONArray("activities").getJSONObject(0);
        assertEquals(MainActivity.class.getCanonicalName(), state.getString("activity"));
        byte[] png = Base64.decode(state.getString("screenshot"), Base64.DEFAULT);
        // A PNG file starts with one byte followed by the letters P, N and G, so bytes 1 to 3
        // identify the screenshot. A length over 8 rules out a file cut short inside the 8-byte
        // signature.
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        JSONArray objects = state.getJSONObject("serialized_objects").getJSONArray("objects");
        JSONObject buy = null;
        JSONObject share = null;
        for (int i = 0; i < objects.length(); i++) {
            JSONObject o = objects.getJSONObject(i);
            // Serialized views are matched by id, which must equal the live view's hashCode.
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
        // The path must end with the class and the button's zero-based index among its parent's
        // children, so a button that is the third child ends in /Button[2].
        assertTrue(buyPath, buyPath.endsWith("/Button[" + ((android.view.ViewGroup) activity.buyButton.getParent())
                .indexOfChild(activity.buyButton) + "]"));
        assertFalse(buyPath.equals(share.getString("sugo_path")));

        // Live bindings from the editor: an auto-track one on the buy button, one with the share
        // button's snapshot path copied as it is, and one whose path finds nothing.
        sServer.editorSend("{\"type\":\"event_binding_request\",\"payload\":{\"events\":["
                + binding("e-buy", "EditorBuy", "auto", buyPath) + ","
                + binding("e-share", "EditorShare", "path", share.getString("path")) + ","
                + binding("e-none", "EditorNone", "path", buyPath.replace("Button[", "RatingBar[")) + "]}}");
        // The RatingBar path matches no view, so only EditorNone yields a layout_error. Waiting
        // for it shows the binding request was handled before the clicks.
        awaitReply("layout_error", p -> "EditorNone".equals(p.optString("cid")));

        activity.buyButton.performClick();
        activity.shareButton.performClick();
        // Each click must yield an event named by its binding, carrying that binding's id as
        // event_id.
        assertEquals("e-buy", await("EditorBuy").getString("event_id"));
        assertEquals("e-share", await("EditorShare").getString("event_id"));
        // With the editor connected, the tracked event must also come back to it as a
        // track_message. The check is a substring test on the events array text.
        awaitReply("track_message", p -> String.valueOf(p.optJSONArray("events")).contains("\"event_name\":\"EditorBuy\""));

        sServer.editorClose();
        // A close from the server side must clear the device's flag and show a toast, whose text
        // is checked next.
        assertTrue(Await.until(() -> !ProjectConfig.editorConnected && ShadowToast.shownToastCount() > 0, 15000));
        assertEquals("WebSocket 连接已断开", ShadowToast.getTextOfLatestToast());

        // A link whose token is not the app's does not connect (the SDK is up by now).
        open("example://open/?token=other-token&sKey=editor-key");
        // The result is ignored: the three seconds only leave time for a wrong connection to
        // appear before the assert.
        Await.until(() -> sServer.editorConnected(), 3000);
        assertFalse(sServer.editorConnected() || ProjectConfig.editorConnected);
    }
}
