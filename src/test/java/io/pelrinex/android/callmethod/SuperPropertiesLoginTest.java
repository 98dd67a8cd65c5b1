/*
 * Checks that registered super properties are added to tracked events, and that login adds a user
 * id and first login time which logout takes away, by reading the events back from the stub
 * server. Each test enables the SDK first, and name order makes the super property test run before
 * the login test. Both go through the SDK singleton, so later steps depend on the state that
 * earlier calls stored.
 */
package io.pelrinex.android.callmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.pelrinex.android.Await;
import io.pelrinex.android.StubFixture;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * Super properties, login and logout, as the events at the stub server show them.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SuperPropertiesLoginTest extends StubFixture {

    @Before
    public void enableSdk() {
        enable();
    }

    /**
     * Tracks a bare event on the singleton and returns that event as the server received it, so
     * assertions see what was actually sent and not what was queued.
     */
    private static JSONObject track(String eventName) {
        SugoAPI.getInstance().track(eventName);
        return await(eventName);
    }

    @Test
    public void a_superPropertiesGoOnEvents() throws Exception {
        SugoAPI api = SugoAPI.getInstance();
        // temp is registered only so it can be unregistered below; its absence from the event
        // after the cache reset shows that unregistering also reaches storage.
        api.registerSuperProperties(new JSONObject().put("plan", "gold").put("temp", 1));
        api.registerSuperPropertiesMap(Collections.singletonMap("level", 2));
        // The once variants keep an existing value: source is first set to ad, so the later search
        // is dropped and events carry ad.
        api.registerSuperPropertiesOnce(new JSONObject().put("source", "ad"));
        api.registerSuperPropertiesOnceMap(Collections.singletonMap("source", "search"));
        api.unregisterSuperProperty("temp");
        // As in a new process: the cache starts empty and is read back from storage.
        SuperPropertiesMethod.mSuperPropertiesCache = new JSONObject();

        JSONObject event = track("with supers");
        assertEquals("gold", event.getString("plan"));
        assertEquals(2, event.getInt("level"));
        assertEquals("ad", event.getString("source"));
        assertFalse(event.has("temp"));

        // After clear, none of the remaining supers may reach an event, even though they were read
        // back from storage earlier.
        api.clearSuperProperties();
        event = track("after clear");
        assertFalse(event.has("plan") || event.has("level") || event.has("source"));
    }

    @Test
    public void b_loginAsksOnceAndLogoutRemoves() throws Exception {
        SugoAPI api = SugoAPI.getInstance();
        // The first login time arrives asynchronously, so the test polls the super properties for
        // up to 10 s before tracking.
        api.login("user_id", "u-1");
        assertTrue(Await.until(() -> api.getSuperProperties().has("first_login_time"), 10000));
        JSONObject event = track("logged in");
        assertEquals("u-1", event.getString("user_id"));
        long firstLogin = event.getLong("first_login_time");
        // Exactly one request for the first login time so far; the repeat login below must not add
        // a second one.
        assertEquals(1, requests("/api/sdk/get-first-login-time").size());

        api.logout();
        // Logout removes first_login_time at once, with no waiting.
        assertFalse(api.getSuperProperties().has("first_login_time"));
        api.login("user_id", "u-1");
        // A user seen before takes the recorded time at once, without a request.
        assertEquals(firstLogin, api.getSuperProperties().getLong("first_login_time"));
        assertEquals(1, requests("/api/sdk/get-first-login-time").size());

        api.logout();
        // Once logged out, neither login property may reach the next event.
        event = track("logged out");
        assertFalse(event.has("user_id") || event.has("first_login_time"));
    }
}
