package io.pelrinex.android.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import io.pelrinex.android.Await;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.example.AndroidxFragmentsActivity;
import io.pelrinex.example.FragmentsActivity;
import io.pelrinex.example.MainActivity;
import io.pelrinex.example.SupportFragmentsActivity;
import io.pelrinex.stub.StubServer;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Issue 7: page events of platform, support and AndroidX fragments through the PageProvider hooks
 * that the example's fragments call, as the stub server receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPageEventsTest {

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

    private static JSONObject find(String eventName, String pageName) {
        for (JSONObject event : sServer.events()) {
            if (eventName.equals(event.optString("event_name"))
                    && (pageName == null || pageName.equals(event.optString("page_name")))) {
                return event;
            }
        }
        return null;
    }

    /** Waits for the event of that page and checks the fragment's page properties. */
    private static JSONObject await(String eventName, Class<?> fragment, Class<?> host) {
        Await.until(() -> find(eventName, fragment.getSimpleName()) != null, 20000);
        JSONObject event = find(eventName, fragment.getSimpleName());
        assertTrue(eventName + " " + fragment, event != null);
        assertEquals(fragment.getCanonicalName(), event.optString("path_name"));
        assertEquals(host.getSimpleName(), event.optString("fragment_host"));
        return event;
    }

    /** Tracks a marker and waits for it: what was tracked before it has reached the server. */
    private static int sync(String marker) {
        SugoAPI.getInstance().track(marker);
        assertTrue(marker, Await.until(() -> find(marker, null) != null, 20000));
        return sServer.events().size();
    }

    @Test
    public void fragmentsTrackTheirPages() {
        // Fragment events need the SDK enabled: init done and one resume seen.
        assertTrue(Await.until(() -> sServer.requests().stream()
                .anyMatch(r -> r.path.startsWith("/api/sdk/decide-event")), 15000));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Await.until(() -> find("启动", null) != null, 20000));
        int start = sync("start");
        main.pause();

        // Platform: shown at start, then hidden; a child added to the hidden parent stays unseen.
        ActivityController<FragmentsActivity> platform = Robolectric.buildActivity(FragmentsActivity.class).setup();
        await("浏览", FragmentsActivity.PlatformFragment.class, FragmentsActivity.class);
        Fragment page = platform.get().getFragmentManager().findFragmentByTag("page");
        assertSame(SuperFragment.make(page), PageProvider.get().getCurSuperFragment());
        // Events tracked while it is shown carry its page name and the page before it as referrer.
        sync("shown");
        assertEquals(page.getClass().getCanonicalName(), find("shown", null).optString("page_name"));
        assertEquals("MainActivity", find("shown", null).optString("referrer"));
        page.getFragmentManager().beginTransaction().hide(page).commitNow();
        assertTrue(await("停留", FragmentsActivity.PlatformFragment.class, FragmentsActivity.class).has("duration"));
        page.getChildFragmentManager().beginTransaction()
                .add(FragmentsActivity.CONTAINER_ID + 1, new FragmentsActivity.ChildFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int end = sync("platform done");
        assertNull(find("浏览", "ChildFragment"));
        assertEquals(1, count("浏览", "PlatformFragment"));
        assertEquals(1, count("停留", "PlatformFragment"));
        // While its fragment is bound the activity sends no 浏览 of its own.
        for (JSONObject event : sServer.events().subList(start, end)) {
            assertTrue(event.toString(), !"浏览".equals(event.optString("event_name")) || event.has("fragment_host"));
        }
        platform.pause().stop().destroy();

        // Support: shown, then the activity goes to the background and comes back.
        ActivityController<SupportFragmentsActivity> support = Robolectric.buildActivity(SupportFragmentsActivity.class).setup();
        Class<?> supportFragment = SupportFragmentsActivity.SupportFragment.class;
        await("浏览", supportFragment, SupportFragmentsActivity.class);
        support.pause().stop();
        assertTrue(await("停留", supportFragment, SupportFragmentsActivity.class).has("duration"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        support.restart().resume();
        await("后台", supportFragment, SupportFragmentsActivity.class);
        await("唤醒", supportFragment, SupportFragmentsActivity.class);
        support.pause().stop().destroy();

        // AndroidX: shown, then removed; once it is gone the activity's own events come back.
        ActivityController<AndroidxFragmentsActivity> androidx = Robolectric.buildActivity(AndroidxFragmentsActivity.class).setup();
        Class<?> androidxFragment = AndroidxFragmentsActivity.AndroidxFragment.class;
        await("浏览", androidxFragment, AndroidxFragmentsActivity.class);
        androidx.get().getSupportFragmentManager().beginTransaction()
                .remove(androidx.get().getSupportFragmentManager().findFragmentByTag("page")).commitNow();
        assertTrue(await("停留", androidxFragment, AndroidxFragmentsActivity.class).has("duration"));
        start = sync("removed");
        androidx.pause();
        end = sync("paused");
        boolean activityStay = false;
        for (JSONObject event : sServer.events().subList(start, end)) {
            activityStay |= "停留".equals(event.optString("event_name")) && !event.has("fragment_host");
        }
        assertTrue(activityStay);
    }

    private static int count(String eventName, String pageName) {
        int n = 0;
        for (JSONObject event : sServer.events()) {
            if (eventName.equals(event.optString("event_name")) && pageName.equals(event.optString("page_name"))) {
                n++;
            }
        }
        return n;
    }
}
