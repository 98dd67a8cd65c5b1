/*
 * Checks auto-tracked clicks end to end. Each test opens an enabled MainActivity, records the
 * server's event count as from, drives clicks or calls the hook entry points directly, and then
 * awaits matching events from that index. Events are matched by their sugo_autotrack_content text
 * and their path. The path starts at the window and has one level per view, written as class and
 * index, with [-] for a list item whose index goes in sugo_autotrack_position. Static settings
 * changed in a test, namely ignored types and the React Native hook, are restored in finally
 * blocks so later tests see the defaults.
 */
package io.pelrinex.android.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import io.pelrinex.android.R;
import io.pelrinex.android.StubFixture;
import io.pelrinex.android.autotrack.hook.provider.ViewClickProvider;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.callmethod.SugoMethod;
import io.pelrinex.android.callmethod.custom.CustomBusManager;
import io.pelrinex.android.callmethod.custom.CustomBusiness;
import io.pelrinex.android.util.RNUtil;
import io.pelrinex.example.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Auto-tracked clicks of the example's MainActivity, through the hooks an app's build injects,
 * as the stub server receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTrackTest extends StubFixture {

    private static MainActivity open() {
        // enable() already builds one MainActivity. This second instance is the one the test
        // drives, so its fields are the views that get clicked.
        enable();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Predicate<JSONObject> content(String content) {
        return e -> content.equals(e.optString("sugo_autotrack_content"));
    }

    @Test
    public void clicksGiveAutoTrackEventsWithPathPositionContentAndItemProperties() throws Exception {
        MainActivity activity = open();
        // Events before this index, such as those produced by opening the activity, are skipped by
        // every later await and find.
        int from = sServer.events().size();
        // The tag's map ends up in the button's click event, which the campaign assertion below
        // checks.
        RNUtil.setTag(activity.buyButton, Collections.singletonMap("campaign", "spring"));
        activity.buyButton.performClick();
        activity.shareButton.performClick();
        // Items 0 and 3 of each list are Apple and Durian, the contents assertItems expects at
        // positions 0 and 3.
        activity.listView.performItemClick(activity.listView.getChildAt(0), 0, 0);
        activity.listView.performItemClick(activity.listView.getChildAt(3), 3, 3);
        activity.recyclerView.getChildAt(0).performClick();
        activity.recyclerView.getChildAt(3).performClick();

        JSONObject buy = await(from, content("Buy"));
        JSONObject share = await(from, content("Share"));
        assertTrue(buy.toString(), buy.getString("sugo_autotrack_path").startsWith("/MainWindow/"));
        // Buy ends in Button[0] and Share in Button[1], the two buttons inside the same
        // LinearLayout[0].
        assertTrue(buy.getString("sugo_autotrack_path").endsWith("/LinearLayout[0]/Button[0]"));
        assertTrue(share.getString("sugo_autotrack_path").endsWith("/LinearLayout[0]/Button[1]"));
        assertEquals("-1", buy.getString("sugo_autotrack_position"));
        assertEquals("MainActivity", buy.getString("sugo_autotrack_page_path"));
        assertEquals("spring", buy.getString("campaign"));
        // Every event carries the project token, which here is example-token.
        assertEquals("example-token", buy.getString("token"));

        assertItems(from, "ListView[2]/TextView[-]");
        assertItems(from, "RecyclerView[3]/TextView[-]");
    }

    private void assertItems(int from, String pathEnd) throws Exception {
        JSONObject first = await(from, content("Apple").and(e -> e.optString("sugo_autotrack_path").endsWith(pathEnd)));
        JSONObject fourth = await(from, content("Durian").and(e -> e.optString("sugo_autotrack_path").endsWith(pathEnd)));
        // Items of one list share a single path with [-] in place of an index. They are told apart
        // only by sugo_autotrack_position and the item_name property.
        assertEquals(first.getString("sugo_autotrack_path"), fourth.getString("sugo_autotrack_path"));
        assertEquals("0", first.getString("sugo_autotrack_position"));
        assertEquals("3", fourth.getString("sugo_autotrack_position"));
        assertEquals("Apple", first.getString("item_name"));
        assertEquals("Durian", fourth.getString("item_name"));
    }

    @Test
    public void ignoredViewsAndTypesGiveNothingAndAMenuItemTracksItsTitle() {
        MainActivity activity = open();
        int from = sServer.events().size();
        // Ignoring the list view also drops its items' clicks, as the ListView assertion at the
        // end shows.
        SugoAPI.getInstance().ignoreView(activity.listView);
        SugoAPI.getInstance().ignoreView(activity.shareButton);
        // Buy is hidden only by this type rule, while Share is hidden by both its tag and its
        // type.
        SugoAPI.getInstance().ignoreViewType(Button.class);
        try {
            activity.buyButton.performClick();
            activity.shareButton.performClick();
            activity.listView.performItemClick(activity.listView.getChildAt(1), 1, 1);
            RoboMenu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onOptionsItemSelected(menu.findItem(MainActivity.MENU_FAVORITE));
            // An icon-only item has no title to track.
            activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_FAVORITE + 1));
            // The recycler view's items are neither ignored nor under an ignored view.
            activity.recyclerView.getChildAt(1).performClick();
        } finally {
            // The ignored-type list is static and shared. Button.class is removed again even if a
            // click throws, or later tests would track no buttons.
            SugoMethod.getIgnoreViewInstance().getIgnoredViewTypeList().remove(Button.class);
        }

        // The menu item is tracked with its title, Favorite, as the event name.
        await(from, e -> "Favorite".equals(e.optString("event_name")));
        await(from, content("Banana"));
        // find returns null when no event from index from matches, so these calls assert that the
        // ignored clicks produced no event.
        assertNull(find(from, content("Buy")));
        assertNull(find(from, content("Share")));
        assertNull(find(from, e -> e.optString("sugo_autotrack_path").contains("ListView")));
    }

    @Test
    public void reactNativeHookNamesTheLevelsItClaims() throws Exception {
        MainActivity activity = open();
        int from = sServer.events().size();
        Map<String, String> element = new HashMap<>();
        // The path ending RCTView[-] and the position 7 asserted below come from viewPath_px and
        // viewPath_position.
        element.put("viewPath_opx", "RCTView[7]");
        element.put("viewPath_px", "RCTView[-]");
        element.put("viewPath_position", "7");
        CustomBusManager.setReactNative(new CustomBusiness.IReactNative() {
            public Map<String, String> getRNValue() {
                return null;
            }

            public Map<String, String> genPathPosition(String pathElementStr, View host) {
                // Only the Button level gets a replacement element. Returning null leaves every
                // other level as it is, so LinearLayout[0] keeps its own name.
                return "Button".equals(pathElementStr) ? element : null;
            }

            public boolean getRNPath(ArrayList<View> path, int index) {
                // The hook claims only the buyButton's level.
                return path.get(index) == activity.buyButton;
            }
        });
        try {
            activity.buyButton.performClick();
        } finally {
            // The React Native hook is static, and clearing it keeps the paths of other tests
            // unchanged.
            CustomBusManager.setReactNative(null);
        }

        JSONObject buy = await(from, content("Buy"));
        assertTrue(buy.getString("sugo_autotrack_path"), buy.getString("sugo_autotrack_path").endsWith("/LinearLayout[0]/RCTView[-]"));
        assertEquals("7", buy.getString("sugo_autotrack_position"));
    }

    @Test
    public void aPathTagNamesItsLevelBelowThePathAboveIt() {
        MainActivity activity = open();
        int from = sServer.events().size();
        // The list's parent is tagged, so the tag's name appears between FrameLayout[0] and
        // ListView[2] in the item's path.
        View content = (View) activity.listView.getParent();
        content.setTag(R.id.sugo_autotrack_view_path, "Shop");
        activity.listView.performItemClick(activity.listView.getChildAt(2), 2, 2);

        String path = await(from, content("Cherry")).optString("sugo_autotrack_path");
        assertTrue(path, path.startsWith("/MainWindow/") && path.endsWith("/FrameLayout[0]/Shop/ListView[2]/TextView[-]"));
    }

    @Test
    public void dialogHooksTrackTheButtonInTheDialogWindowAndTheShownDialogsName() {
        MainActivity activity = open();
        int from = sServer.events().size();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Remove").setPositiveButton("OK", null).show();
        // The hooks are called directly with the dialog, first for the positive button's click and
        // then for the dialog's show.
        ViewClickProvider.alertDialogOnClick(dialog, DialogInterface.BUTTON_POSITIVE);
        ViewClickProvider.alertDialogShow(dialog);
        // A dialog with no title is named by its message, which gives AlertDialog/Saved.
        ViewClickProvider.alertDialogShow(new AlertDialog.Builder(activity).setMessage("Saved").show());

        String path = await(from, content("OK")).optString("sugo_autotrack_path");
        // The dialog button's path starts at the dialog's window rather than MainWindow, and the
        // positive button is Button[3].
        assertTrue(path, path.startsWith("/DialogWindow/") && path.endsWith("/Button[3]"));
        await(from, name("AlertDialog/Remove"));
        await(from, name("AlertDialog/Saved"));
    }
}
