/*
 * A first start: the stub's version 1 defines an auto binding on the buy button, a path binding on
 * the share button with an extra attribute, and a path binding on list row 1, along with page info
 * for MainActivity. The test taps the bound and unbound views and checks the named events, their
 * page and tag properties, and the plain auto-tracked taps. The path constants and page info are
 * shared with the later start tests.
 */
package io.pelrinex.android.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.pelrinex.android.Await;
import io.pelrinex.android.StubFixture;
import io.pelrinex.android.autotrack.AutoEventEntity;
import io.pelrinex.android.util.RNUtil;
import io.pelrinex.example.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * First start: the server defines a binding of each kind and page info for the example's
 * MainActivity; taps on the bound views track the bound events, other taps do not.
 */
@RunWith(RobolectricTestRunner.class)
public class VisualBindingsTest extends StubFixture {

    /**
     * View paths from MainActivity's window root; BUY and SHARE are its first and second buttons,
     * and ROW uses [-] for any list row, with the row chosen separately by viewPath_position.
     */
    static final String ROOT = "/MainWindow/ActionBarOverlayLayout[0]/FrameLayout[0]/LinearLayout[0]";
    static final String BUY = ROOT + "/Button[0]";
    static final String SHARE = ROOT + "/Button[1]";
    static final String ROW = ROOT + "/ListView[2]/TextView[-]";

    /**
     * A fragment of JSON fields, not a whole object, so it can be joined into a binding document;
     * other tests replace shop in it.
     */
    static final String PAGE_INFO = "\"page_info\":[{\"page\":\"MainActivity\",\"page_name\":\"Main page\","
            + "\"category\":\"shop\",\"code\":\"P1\"}],\"position_config\":0";

    @BeforeClass
    public static void writeBindings() throws Exception {
        // The attribute buy_label holds the buy button's path, so Share click carries that view's
        // text, asserted below as Buy.
        JSONObject share = new JSONObject(binding("e-share", "Share click", "path", SHARE))
                .put("attributes", new JSONObject().put("buy_label", BUY));
        // Only row 1 matches, because viewPath_position is the string 1.
        String row = binding("e-row", "Banana row", "path",
                new JSONObject().put("viewPath_px", ROW).put("viewPath_position", "1").toString());
        String version1 = "{\"event_bindings\":[" + binding("e-buy", "Buy click", "auto", BUY) + ","
                + share + "," + row + "]," + PAGE_INFO + "}";
        edit("event-bindings/1.json", old -> version1);
    }

    /** Opens MainActivity and lets its screen show (laid out, layout listeners run) as a user sees it. */
    static MainActivity show() {
        // setup runs the activity through create, start and resume; idling the main looper for a
        // second lets posted layout work and listeners run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /**
     * Builds the tag map: sugo_compatible_eventName names an event, and coupon is the property
     * that should follow it only when that name is bound.
     */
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
        // Taps on row 1, which is bound, and row 0, which is not.
        activity.listView.performItemClick(activity.listView.getChildAt(1), 1, 1);
        activity.listView.performItemClick(activity.listView.getChildAt(0), 0, 0);

        JSONObject buy = await("Buy click");
        assertEquals("e-buy", buy.getString("event_id"));
        assertEquals("Main page", buy.getString("page_name"));
        assertEquals("shop", buy.getString("page_category"));
        assertEquals("c1", buy.getString("coupon"));
        JSONObject share = await("Share click");
        assertEquals("e-share", share.getString("event_id"));
        assertEquals("Buy", share.getString("buy_label"));
        assertEquals("e-row", await("Banana row").getString("event_id"));
        // The page view event carries the same page info as the bound tap.
        JSONObject view = await("浏览");
        assertEquals("Main page", view.getString("page_name"));
        assertEquals("shop", view.getString("page_category"));

        // Unbound: the share button and the rows are tracked only as plain auto-tracked taps.
        assertTrue(Await.until(() -> named("自动上报事件").size() >= 3, 20000));
        List<String> autoPaths = new ArrayList<>();
        for (JSONObject e : named("自动上报事件")) {
            assertTrue(e.toString(), !e.has("coupon"));
            autoPaths.add(e.getString("sugo_autotrack_path") + "#" + e.getString("sugo_autotrack_position"));
        }
        assertEquals(3, autoPaths.size());
        assertTrue(autoPaths.toString(), autoPaths.containsAll(Arrays.asList(SHARE + "#-1", ROW + "#1", ROW + "#0")));
        // Each bound event is tracked exactly once, with no repeats from the plain tap handling.
        for (String name : new String[]{"Buy click", "Share click", "Banana row"}) {
            assertEquals(name, 1, named(name).size());
        }
    }
}
