/*
 * Drives the example's three fragment activities under Robolectric and checks the page events the
 * stub server records for each fragment. page() builds an event filter from an event name and a
 * page name, and the three-argument await adds checks that the event names the fragment's class as
 * path_name and its host activity as fragment_host. The single test runs in a fixed order, since
 * MainActivity must be resumed once before any fragment event appears. The ints returned by sync
 * mark spans of sServer.events() that later loops and counts inspect.
 */
package io.pelrinex.android.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import io.pelrinex.android.StubFixture;
import io.pelrinex.example.AndroidxFragmentsActivity;
import io.pelrinex.example.FragmentsActivity;
import io.pelrinex.example.MainActivity;
import io.pelrinex.example.SupportFragmentsActivity;

import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Page events of platform, support and AndroidX fragments through the PageProvider hooks
 * that the example's fragments call, as the stub server receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentPageEventsTest extends StubFixture {

    /**
     * Filters on event name and the page_name field; optString turns a missing page_name into an
     * empty string, so such an event never matches a non-empty page name.
     */
    private static Predicate<JSONObject> page(String eventName, String pageName) {
        return name(eventName).and(e -> pageName.equals(e.optString("page_name")));
    }

    /** Waits for the event of that page and checks the fragment's page properties. */
    private static JSONObject await(String eventName, Class<?> fragment, Class<?> host) {
        // page_name is matched against the fragment's simple class name, while path_name must
        // equal the canonical one: PlatformFragment against
        // io.pelrinex.example.FragmentsActivity.PlatformFragment. fragment_host must be the host
        // activity's simple name.
        JSONObject event = await(0, page(eventName, fragment.getSimpleName()));
        assertEquals(fragment.getCanonicalName(), event.optString("path_name"));
        assertEquals(host.getSimpleName(), event.optString("fragment_host"));
        return event;
    }

    @Test
    public void fragmentsTrackTheirPages() {
        // Fragment events need the SDK enabled: init done and one resume seen.
        awaitStart();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the main-looper tasks due within the next three seconds, so delayed work posted
        // during setup has run before 启动 is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("启动");
        // The int from sync is used below as the start index of a span of sServer.events().
        int start = sync("start");
        main.pause();

        // Platform: shown at start, then hidden; a child added to the hidden parent stays unseen.
        ActivityController<FragmentsActivity> platform = Robolectric.buildActivity(FragmentsActivity.class).setup();
        // setup() creates, starts and resumes the activity, so its page fragment is already
        // showing when 浏览 is awaited.
        await("浏览", FragmentsActivity.PlatformFragment.class, FragmentsActivity.class);
        Fragment page = platform.get().getFragmentManager().findFragmentByTag("page");
        // assertSame needs identity, so SuperFragment.make must give back the very wrapper
        // PageProvider holds as current for this fragment.
        assertSame(SuperFragment.make(page), PageProvider.get().getCurSuperFragment());
        // Events tracked while it is shown carry its page name and the page before it as referrer.
        sync("shown");
        JSONObject shown = await("shown");
        // For this event page_name is the canonical class name, while the 浏览 awaited above matched
        // on the simple name.
        assertEquals(page.getClass().getCanonicalName(), shown.optString("page_name"));
        assertEquals("MainActivity", shown.optString("referrer"));
        // commitNow runs the hide synchronously rather than queueing it on the looper, so the 停留
        // await follows the hide directly.
        page.getFragmentManager().beginTransaction().hide(page).commitNow();
        assertTrue(await("停留", FragmentsActivity.PlatformFragment.class, FragmentsActivity.class).has("duration"));
        page.getChildFragmentManager().beginTransaction()
                .add(FragmentsActivity.CONTAINER_ID + 1, new FragmentsActivity.ChildFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // end closes the span opened at start, which covers everything from after MainActivity's
        // 启动 through the hidden parent's child being added.
        int end = sync("platform done");
        assertNull(find(0, page("浏览", "ChildFragment")));
        // Counted over the whole event list, not only the span: exactly one 浏览 and one 停留 for
        // PlatformFragment. Adding the child to the hidden parent must not produce a second one.
        assertEquals(1, sServer.events().stream().filter(page("浏览", "PlatformFragment")).count());
        assertEquals(1, sServer.events().stream().filter(page("停留", "PlatformFragment")).count());
        // While its fragment is bound the activity sends no 浏览 of its own.
        for (JSONObject event : sServer.events().subList(start, end)) {
            // Any 浏览 in the span must carry fragment_host. The event's JSON is the failure
            // message, so a bare activity 浏览 shows up in the report.
            assertTrue(event.toString(), !"浏览".equals(event.optString("event_name")) || event.has("fragment_host"));
        }
        // Shown again with two children, then hidden: the three pages leave together, one 停留.
        page.getFragmentManager().beginTransaction().show(page).commitNow();
        page.getChildFragmentManager().beginTransaction()
                .add(FragmentsActivity.CONTAINER_ID + 1, new FragmentsActivity.ChildFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The span starts once the parent and both children are showing, so only the events of the
        // hide below fall inside it.
        start = sync("shown again");
        page.getFragmentManager().beginTransaction().hide(page).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        end = sync("hidden again");
        // Counted by name alone, a separate 停留 for either child would make this 2 or 3 instead of
        // 1.
        assertEquals(1, sServer.events().subList(start, end).stream().filter(name("停留")).count());
        platform.pause().stop().destroy();

        // Support: shown, then the activity goes to the background and comes back.
        ActivityController<SupportFragmentsActivity> support = Robolectric.buildActivity(SupportFragmentsActivity.class).setup();
        Class<?> supportFragment = SupportFragmentsActivity.SupportFragment.class;
        await("浏览", supportFragment, SupportFragmentsActivity.class);
        support.pause().stop();
        assertTrue(await("停留", supportFragment, SupportFragmentsActivity.class).has("duration"));
        // 1500 ms of looper time pass while the activity is stopped, before the restart that the
        // 后台 and 唤醒 awaits look for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        support.restart().resume();
        await("后台", supportFragment, SupportFragmentsActivity.class);
        await("唤醒", supportFragment, SupportFragmentsActivity.class);
        support.pause().stop().destroy();

        // AndroidX: shown, then removed; once it is gone the activity's own events come back.
        ActivityController<AndroidxFragmentsActivity> androidx = Robolectric.buildActivity(AndroidxFragmentsActivity.class).setup();
        Class<?> androidxFragment = AndroidxFragmentsActivity.AndroidxFragment.class;
        await("浏览", androidxFragment, AndroidxFragmentsActivity.class);
        // The fragment is found by the tag "page", as in the platform activity. commitNow removes
        // it before its 停留 is awaited.
        androidx.get().getSupportFragmentManager().beginTransaction()
                .remove(androidx.get().getSupportFragmentManager().findFragmentByTag("page")).commitNow();
        assertTrue(await("停留", androidxFragment, AndroidxFragmentsActivity.class).has("duration"));
        start = sync("removed");
        // The pause after the fragment is gone must yield an activity-level 停留, one without
        // fragment_host, inside the removed to paused span.
        androidx.pause();
        end = sync("paused");
        boolean activityStay = false;
        for (JSONObject event : sServer.events().subList(start, end)) {
            // With |= the flag stays set once any such event is seen, so where it falls in the
            // span does not matter.
            activityStay |= "停留".equals(event.optString("event_name")) && !event.has("fragment_host");
        }
        assertTrue(activityStay);
    }
}
