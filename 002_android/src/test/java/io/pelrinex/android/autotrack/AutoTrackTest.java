package io.pelrinex.android.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import io.pelrinex.android.Await;
import io.pelrinex.android.CoreStub;
import io.pelrinex.android.autotrack.hook.provider.ViewClickProvider;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.callmethod.SugoMethod;
import io.pelrinex.android.util.RNUtil;
import io.pelrinex.example.MainActivity;
import io.pelrinex.stub.StubServer;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Auto-tracked clicks of the example's MainActivity, through the hooks an app's build injects,
 * as the stub server receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTrackTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = CoreStub.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static MainActivity open() {
        CoreStub.enable(server);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static JSONObject await(StubServer server, int from, Predicate<JSONObject> p) {
        Await.until(() -> find(server, from, p) != null, 15000);
        JSONObject event = find(server, from, p);
        assertNotNull("no such event in " + server.events(), event);
        return event;
    }

    static JSONObject find(StubServer server, int from, Predicate<JSONObject> p) {
        List<JSONObject> events = server.events();
        for (int i = from; i < events.size(); i++) {
            if (p.test(events.get(i))) {
                return events.get(i);
            }
        }
        return null;
    }

    static Predicate<JSONObject> content(String content) {
        return e -> content.equals(e.optString("sugo_autotrack_content"));
    }

    @Test
    public void clicksGiveAutoTrackEventsWithPathPositionContentAndItemProperties() throws Exception {
        MainActivity activity = open();
        int from = server.events().size();
        RNUtil.setTag(activity.buyButton, Collections.singletonMap("campaign", "spring"));
        activity.buyButton.performClick();
        activity.shareButton.performClick();
        activity.listView.performItemClick(activity.listView.getChildAt(0), 0, 0);
        activity.listView.performItemClick(activity.listView.getChildAt(3), 3, 3);
        activity.recyclerView.getChildAt(0).performClick();
        activity.recyclerView.getChildAt(3).performClick();

        JSONObject buy = await(server, from, content("Buy"));
        JSONObject share = await(server, from, content("Share"));
        assertTrue(buy.toString(), buy.getString("sugo_autotrack_path").startsWith("/MainWindow/"));
        assertTrue(buy.getString("sugo_autotrack_path").endsWith("/LinearLayout[0]/Button[0]"));
        assertTrue(share.getString("sugo_autotrack_path").endsWith("/LinearLayout[0]/Button[1]"));
        assertEquals("-1", buy.getString("sugo_autotrack_position"));
        assertEquals("MainActivity", buy.getString("sugo_autotrack_page_path"));
        assertEquals("spring", buy.getString("campaign"));
        assertEquals("example-token", buy.getString("token"));
        // stubs/data binds the buy button's path and page; the share button has no binding.
        assertEquals("Buy button click", buy.getString("event_name"));
        assertEquals("example-buy-click", buy.getString("event_id"));
        assertEquals("自动上报事件", share.getString("event_name"));
        assertFalse(share.has("event_id"));

        assertItems(from, "ListView[2]/TextView[-]");
        assertItems(from, "RecyclerView[3]/TextView[-]");
    }

    private void assertItems(int from, String pathEnd) throws Exception {
        JSONObject first = await(server, from, content("Apple").and(e -> e.optString("sugo_autotrack_path").endsWith(pathEnd)));
        JSONObject fourth = await(server, from, content("Durian").and(e -> e.optString("sugo_autotrack_path").endsWith(pathEnd)));
        assertEquals(first.getString("sugo_autotrack_path"), fourth.getString("sugo_autotrack_path"));
        assertEquals("0", first.getString("sugo_autotrack_position"));
        assertEquals("3", fourth.getString("sugo_autotrack_position"));
        assertEquals("Apple", first.getString("item_name"));
        assertEquals("Durian", fourth.getString("item_name"));
    }

    @Test
    public void ignoredViewsAndTypesGiveNothingAndAMenuItemTracksItsTitle() {
        MainActivity activity = open();
        int from = server.events().size();
        SugoAPI.getInstance().ignoreView(activity.listView);
        SugoAPI.getInstance().ignoreView(activity.shareButton);
        SugoAPI.getInstance().ignoreViewType(Button.class);
        try {
            activity.buyButton.performClick();
            activity.shareButton.performClick();
            activity.listView.performItemClick(activity.listView.getChildAt(1), 1, 1);
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onOptionsItemSelected(menu.findItem(MainActivity.MENU_FAVORITE));
            // The recycler view's items are neither ignored nor under an ignored view.
            activity.recyclerView.getChildAt(1).performClick();
        } finally {
            SugoMethod.getIgnoreViewInstance().getIgnoredViewTypeList().remove(Button.class);
        }

        await(server, from, e -> "Favorite".equals(e.optString("event_name")));
        await(server, from, content("Banana"));
        assertNull(find(server, from, content("Buy")));
        assertNull(find(server, from, content("Share")));
        assertNull(find(server, from, e -> e.optString("sugo_autotrack_path").contains("ListView")));
    }

    @Test
    public void dialogButtonHookTracksTheButtonInTheDialogWindow() {
        MainActivity activity = open();
        int from = server.events().size();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Remove").setPositiveButton("OK", null).show();
        ViewClickProvider.alertDialogOnClick(dialog, DialogInterface.BUTTON_POSITIVE);

        String path = await(server, from, content("OK")).optString("sugo_autotrack_path");
        assertTrue(path, path.startsWith("/DialogWindow/") && path.endsWith("/Button[3]"));
    }
}
