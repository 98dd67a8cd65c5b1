/*
 * Checks the page events the SDK tracks from the activity lifecycle, a location report, and
 * SugoContentProvider's stored state. The class setup turns location reporting on in the stub's
 * data. The lifecycle test drives a single MainActivity through launch, a background trip, a
 * disabled period and destruction, advancing the main looper by set amounts and comparing the
 * events between sync markers. The provider test writes values and reads each one back through its
 * own URI.
 */
package io.pelrinex.android.initialize.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import io.pelrinex.android.Await;
import io.pelrinex.android.StubFixture;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.example.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The page events that the SDK tracks by itself from the activity lifecycle, as the stub
 * server receives them, and the state provider. The lifecycle test runs first: it needs the
 * Application that started the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivityPageEventsTest extends StubFixture {

    /**
     * The per-page events compared across lifecycle steps; of these, only 停留 carries a duration.
     */
    private static final List<String> PAGE_EVENTS = Arrays.asList("浏览", "停留", "后台", "唤醒");

    @BeforeClass
    public static void reportLocation() throws Exception {
        // Location reporting on: every minute (decide-config) and position_config 1 (bindings).
        edit("decide-config.json", old -> old.replaceAll("\"uploadLocation\"\\s*:\\s*0", "\"uploadLocation\": 1"));
        edit("event-bindings/1.json", old -> old.replaceAll("\"position_config\"\\s*:\\s*0", "\"position_config\": 1"));
    }

    /** The before-init record: named after the activity, not after its title. */
    private static Predicate<JSONObject> record(String eventName) {
        // Matches an event whose path_name and page_name are both the activity's name.
        return name(eventName).and(e -> "MainActivity".equals(e.optString("path_name"))
                && "MainActivity".equals(e.optString("page_name")));
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void a_lifecycleGivesPageEvents() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS has no fix, so the report takes the network's last one.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLongitude(116.4);
        here.setLatitude(39.9);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Only the network provider gets a fix, as a last known location.
        locations.simulateLocation(here);

        // SugoInitialize is built (and asks for its bindings) once the stub answered decide-config,
        // here before the first resume; that resume's records are sent about 3 s later.
        awaitStart();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The launch time is kept so APP停留 can later be checked as longer than 10 s.
        long launched = System.currentTimeMillis();
        // Idles 3.5 s so the records from the first resume, sent about 3 s later, have gone out.
        idle(3500);
        sync("launched");
        assertEquals(1, named("浏览").size());
        assertEquals(1, named("启动").size());
        await(0, record("启动"));

        // In the background for over 1 s, then back.
        int before = sync("before background");
        main.pause().stop();
        idle(1500);
        main.restart().resume();
        int after = sync("after background");
        List<JSONObject> trip = sServer.events().subList(before, after);
        List<String> names = new ArrayList<>();
        for (JSONObject event : trip) {
            String name = event.optString("event_name");
            if (PAGE_EVENTS.contains(name)) {
                names.add(name);
                assertEquals(event.toString(), "停留".equals(name), event.has("duration"));
            }
        }
        // A trip over 1 s gives 停留, 后台, 唤醒 and 浏览 in that order.
        assertEquals(Arrays.asList("停留", "后台", "唤醒", "浏览"), names);

        // A disabled activity tracks no page events until removeTraceActivity.
        before = sync("before disabled");
        SugoAPI.getInstance().disableTraceActivity(main.get());
        main.pause().stop();
        idle(1500);
        main.restart().resume();
        after = sync("after disabled");
        for (JSONObject event : sServer.events().subList(before, after)) {
            assertFalse(event.toString(), PAGE_EVENTS.contains(event.optString("event_name")));
        }
        // Tracing is turned back on before the final destroy.
        SugoAPI.getInstance().removeTraceActivity(main.get());

        // The only activity, the task root, is destroyed: 退出 and APP停留 (over 10 s after launch).
        Await.until(() -> System.currentTimeMillis() - launched > 10500, 15000);
        main.pause().stop().destroy();
        assertEquals("MainActivity", await("退出").optString("path_name"));
        assertTrue(await("APP停留").getDouble("duration") > 10);

        // The location, once per interval over all those resumes.
        sync("end");
        // One location event in all, despite several resumes, with the simulated coordinates.
        assertEquals(1, named("位置信息收集").size());
        JSONObject position = named("位置信息收集").get(0);
        assertEquals(116.4, position.getDouble("sugo_longitude"), 1e-6);
        assertEquals(39.9, position.getDouble("sugo_latitude"), 1e-6);
        // The network was asked for one fix, and asks no more once it came.
        locations.simulateLocation(here);
        idle(100);
        assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void b_providerAnswersWhatWasInserted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String base = "content://" + RuntimeEnvironment.getApplication().getPackageName()
                + ".SugoContentProvider/";
        ContentValues values = new ContentValues();
        // All three keys go into every insert; the URI's last segment picks the one the query
        // returns.
        values.put(SugoContentProvider.APP_STARTED_STR, true);
        values.put(SugoContentProvider.APP_END_STATE_STR, false);
        values.put(SugoContentProvider.APP_PAUSE_TIME_STR, 1234L);
        String[] keys = {SugoContentProvider.APP_STARTED_STR, SugoContentProvider.APP_END_STATE_STR,
                SugoContentProvider.APP_PAUSE_TIME_STR};
        // Booleans come back as 1 and 0 from getLong; the pause time comes back as given.
        long[] expected = {1, 0, 1234};
        for (int i = 0; i < keys.length; i++) {
            Uri uri = Uri.parse(base + keys[i]);
            resolver.insert(uri, values);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            assertNotNull(keys[i], cursor);
            assertTrue(cursor.moveToFirst());
            assertEquals(keys[i], expected[i], cursor.getLong(0));
            cursor.close();
        }
    }
}
