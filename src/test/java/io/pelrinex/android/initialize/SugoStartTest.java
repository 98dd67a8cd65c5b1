/*
 * Starts the SDK with an init callback against the stub server and checks the decide-config query,
 * the install events, and that a restart tracks no second install. It also checks that an empty
 * token makes no requests, and that events can be sent to another host and path. Tests run in name
 * order and share the SDK singleton and SugoConfig state.
 */
package io.pelrinex.android.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.pelrinex.android.Await;
import io.pelrinex.android.StubFixture;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.callmethod.interfaceclass.InitSugoCallback;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.stub.StubServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SugoAPI.startSugo against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SugoStartTest extends StubFixture {

    /**
     * An array holds the flags so the anonymous callback can set them: index 0 for before, index 1
     * for finish.
     */
    private static boolean[] startSugo() {
        final boolean[] calls = new boolean[2];
        SugoAPI.startSugo(RuntimeEnvironment.getApplication(), new InitSugoCallback() {
            @Override
            public void before() {
                calls[0] = true;
            }

            @Override
            public void finish() {
                calls[1] = true;
            }
        });
        return calls;
    }

    /** As a new process would: SugoInitialize is built again from a new start. */
    private static void restart() throws Exception {
        // The private static instance is cleared by reflection so the next startSugo builds
        // SugoInitialize afresh, as a new process would.
        Field instance = SugoInitialize.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        boolean[] calls = startSugo();
        assertTrue(Await.until(() -> calls[1], 10000));
    }

    @Test
    public void a_startInitialisesAndInstallsOnce() throws Exception {
        boolean[] calls = startSugo();
        // before is checked with no waiting, so it must run inside startSugo; finish is awaited
        // for up to 10 s.
        assertTrue(calls[0]);
        assertTrue(Await.until(() -> calls[1], 10000));
        assertTrue(SugoAPI.isSDKInit());
        // The first decide-config request carries the project, token and app version in its query.
        StubServer.Request decide = requests("/api/sdk/decide-config").get(0);
        assertEquals("example-project", decide.query.get("projectId"));
        assertEquals("example-token", decide.query.get("tokenId"));
        assertEquals("1.0.0", decide.query.get("appVersion"));

        enable();
        JSONObject install = await("APP安装");
        await("首次访问");
        assertTrue(install.has("first_visit_time"));
        StubServer.Request firstStart = requests("/api/sdk/get-first-start-time").get(0);
        assertEquals("example-project", firstStart.query.get("project_id"));
        // The first start time was asked for with the same device id that the install event
        // carries.
        assertEquals(install.getString("device_id"), firstStart.query.get("device_id"));

        // A restart: a new process finds the install key and tracks no install events.
        restart();
        SugoAPI.getInstance().track("after restart");
        await("after restart");
        // Still one install event and one first start request after the restart.
        assertEquals(1, named("APP安装").size());
        assertEquals(1, requests("/api/sdk/get-first-start-time").size());
    }

    @Test
    public void b_emptyTokenMakesNoRequest() {
        // Let the app's own start of this test finish first.
        Await.until(() -> false, 1000);
        long requests = sServer.requests().stream().filter(r -> r.method.equals("GET")).count();
        String token = SugoConfig.projectConfig.getToken();
        // An empty token is set on the shared projectConfig and restored in finally so later tests
        // start normally.
        SugoConfig.projectConfig.setToken("");
        try {
            boolean[] calls = startSugo();
            Await.until(() -> false, 1500);
            // With an empty token, finish is never called and no GET request is made.
            assertFalse(calls[1]);
            assertEquals(requests, sServer.requests().stream().filter(r -> r.method.equals("GET")).count());
        } finally {
            SugoConfig.projectConfig.setToken(token);
        }
    }

    @Test
    public void c_setEventsHostMovesThePosts() throws Exception {
        enable();
        // A second stub server on the same data directory, so it can answer the way the first
        // does.
        StubServer second = new StubServer(0, 0, sData.toFile());
        second.start();
        try {
            SugoAPI.getInstance().setEventsHost("http://127.0.0.1:" + second.getHttpPort());
            SugoAPI.getInstance().track("to the second host");
            assertTrue(Await.until(() -> second.events().stream().anyMatch(name("to the second host")), 20000));
            // The event reached the second host and never the first.
            assertNull(find(0, name("to the second host")));

            // A relative path replaces /post on that host.
            SugoAPI.getInstance().setEventsHostRelativePath("/gateway/post");
            SugoAPI.getInstance().track("through the gateway path");
            // The gateway post carries the project id as its locate query parameter.
            assertTrue(Await.until(() -> second.requests().stream().anyMatch(r -> r.path.equals("/gateway/post")
                    && "example-project".equals(r.query.get("locate"))), 10000));
        } finally {
            second.stop();
        }
    }
}
