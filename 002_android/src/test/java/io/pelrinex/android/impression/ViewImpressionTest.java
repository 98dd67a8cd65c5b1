package io.pelrinex.android.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.pelrinex.android.Await;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.example.ImpressionActivity;
import io.pelrinex.stub.StubServer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Impressions of the example's ImpressionActivity as the stub server receives them: the banner on
 * screen at once, the item (a quarter of it on screen) only once scrolled into sight, a view
 * stopped after registration never, and the banner again after the activity stops and comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewImpressionTest {

    private static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new StubServer(Integer.getInteger("stub.port"), Integer.getInteger("stub.editor.port"),
                new File(System.getProperty("stub.data")));
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private static boolean requested(String path) {
        for (StubServer.Request request : sServer.requests()) {
            if (path.equals(request.path)) {
                return true;
            }
        }
        return false;
    }

    private static int count(String eventName) {
        int n = 0;
        for (JSONObject event : sServer.events()) {
            if (eventName.equals(event.optString("event_name"))) {
                n++;
            }
        }
        return n;
    }

    private static JSONObject find(String eventName) {
        for (JSONObject event : sServer.events()) {
            if (eventName.equals(event.optString("event_name"))) {
                return event;
            }
        }
        return null;
    }

    /** Tracks a marker and waits for it: events tracked before it have reached the server by then. */
    private static void sync(String marker) {
        SugoAPI.getInstance().track(marker);
        assertTrue(marker, Await.until(() -> find(marker) != null, 15000));
    }

    @Test
    public void impressesShownViewsOnceUntilTheActivityComesBack() throws Exception {
        // The SDK has started (on the main thread) when it asks for its event bindings.
        assertTrue(Await.until(() -> requested("/api/sdk/decide-event-v3"), 15000));
        ActivityController<ImpressionActivity> controller =
                Robolectric.buildActivity(ImpressionActivity.class).setup();
        ImpressionActivity activity = controller.get();
        // A view registered and stopped at once; laid out below the item, so it shows with it.
        TextView stopped = new TextView(activity);
        activity.mList.addView(stopped, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        SugoAPI.getInstance().trackViewImpression(stopped, "stopped_shown");
        SugoAPI.getInstance().stopTrackViewImpression(stopped);

        assertTrue(Await.until(() -> find("banner_shown") != null, 15000));
        JSONObject banner = find("banner_shown");
        assertEquals(7, banner.getInt("banner_id"));
        assertEquals("spring sale", banner.getString("banner_title"));
        assertEquals("banner-7", banner.getString("global_id"));

        // The item shows a part of itself, less than the default scale 0.5.
        Rect rect = new Rect();
        assertTrue(activity.mItem.getGlobalVisibleRect(rect));
        assertTrue(rect.height() > 0 && rect.height() < activity.mItem.getHeight() / 2);
        sync("marker_1");
        assertEquals(0, count("item_shown"));

        activity.mScrollView.scrollTo(0, activity.mList.getHeight());
        // ViewRootImpl.draw tells the scroll listeners; Robolectric draws no frames.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(activity.mScrollView.getViewTreeObserver());
        assertTrue(Await.until(() -> find("item_shown") != null, 15000));
        sync("marker_2");
        assertEquals(1, count("banner_shown"));
        assertEquals(0, count("stopped_shown"));

        controller.pause().stop();
        activity.mScrollView.scrollTo(0, 0);
        controller.restart().resume().visible();
        assertTrue(Await.until(() -> count("banner_shown") == 2, 15000));
        sync("marker_3");
        assertEquals(1, count("item_shown"));
        assertEquals(0, count("stopped_shown"));
    }
}
