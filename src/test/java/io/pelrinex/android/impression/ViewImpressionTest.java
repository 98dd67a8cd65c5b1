/*
 * Checks impressions tracked for views in the example's ImpressionActivity. A view counts only
 * once enough of it is visible: the banner counts at once, and the item counts only after a
 * scroll. A view whose tracking was stopped never counts, and shown views count again after the
 * activity stops and returns. Marker events mark points in the server's event list, so counts
 * taken after a marker include everything tracked before it.
 */
package io.pelrinex.android.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.pelrinex.android.Await;
import io.pelrinex.android.StubFixture;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.example.ImpressionActivity;

import java.lang.reflect.Method;

import org.json.JSONObject;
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
public class ViewImpressionTest extends StubFixture {

    @Test
    public void impressesShownViewsOnceUntilTheActivityComesBack() throws Exception {
        awaitStart();
        ActivityController<ImpressionActivity> controller =
                Robolectric.buildActivity(ImpressionActivity.class).setup();
        ImpressionActivity activity = controller.get();
        // A view registered and stopped at once; laid out below the item, so it shows with it.
        TextView stopped = new TextView(activity);
        activity.mList.addView(stopped, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        SugoAPI.getInstance().trackViewImpression(stopped, "stopped_shown");
        SugoAPI.getInstance().stopTrackViewImpression(stopped);

        JSONObject banner = await("banner_shown");
        assertEquals(7, banner.getInt("banner_id"));
        assertEquals("spring sale", banner.getString("banner_title"));
        assertEquals("banner-7", banner.getString("global_id"));

        // The item shows a part of itself, less than the default scale 0.5.
        Rect rect = new Rect();
        assertTrue(activity.mItem.getGlobalVisibleRect(rect));
        // Less than half of the item is visible, below the default threshold, so no item_shown is
        // expected yet.
        assertTrue(rect.height() > 0 && rect.height() < activity.mItem.getHeight() / 2);
        sync("marker_1");
        assertEquals(0, named("item_shown").size());

        // Scrolling by the list's full height brings the item, and the stopped view, into sight.
        activity.mScrollView.scrollTo(0, activity.mList.getHeight());
        // ViewRootImpl.draw tells the scroll listeners; Robolectric draws no frames.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        // The dispatch method is not public, so it is called through reflection.
        dispatch.setAccessible(true);
        dispatch.invoke(activity.mScrollView.getViewTreeObserver());
        await("item_shown");
        sync("marker_2");
        assertEquals(1, named("banner_shown").size());
        assertEquals(0, named("stopped_shown").size());

        // Scrolling back to the top while stopped leaves the banner in view and the item out, so
        // the return adds one banner_shown and no item_shown.
        controller.pause().stop();
        activity.mScrollView.scrollTo(0, 0);
        controller.restart().resume().visible();
        // The banner is tracked again on return; allow up to 15 s.
        assertTrue(Await.until(() -> named("banner_shown").size() == 2, 15000));
        sync("marker_3");
        assertEquals(1, named("item_shown").size());
        assertEquals(0, named("stopped_shown").size());
    }
}
