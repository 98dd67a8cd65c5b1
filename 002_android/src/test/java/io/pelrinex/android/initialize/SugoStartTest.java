package io.pelrinex.android.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.pelrinex.android.Await;
import io.pelrinex.android.CoreStub;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.callmethod.interfaceclass.InitSugoCallback;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.stub.StubServer;

import io.pelrinex.android.data.SugoPageManager;
import io.pelrinex.android.util.SharedPreferenceHelper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 3: SugoAPI.startSugo against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SugoStartTest {

    private static StubServer sServer;
    private static Path sData;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = CoreStub.start();
        sData = CoreStub.sData;
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private static boolean[] start() {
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

    private static StubServer.Request request(String path) {
        return sServer.requests().stream().filter(r -> r.path.equals(path)).findFirst().orElse(null);
    }

    /** As a new process would: SugoInitialize is built again from a new start. */
    private static void restart() throws Exception {
        Field instance = SugoInitialize.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        boolean[] calls = start();
        assertTrue(Await.until(() -> calls[1], 10000));
    }

    @Test
    public void a_startInitialisesAndInstallsOnce() throws Exception {
        boolean[] calls = start();
        assertTrue(calls[0]);
        assertTrue(Await.until(() -> calls[1], 10000));
        assertTrue(SugoAPI.isSDKInit());
        StubServer.Request decide = request("/api/sdk/decide-config");
        assertEquals("example-project", decide.query.get("projectId"));
        assertEquals("example-token", decide.query.get("tokenId"));
        assertEquals("1.0.0", decide.query.get("appVersion"));

        CoreStub.enable(sServer);
        JSONObject install = CoreStub.await(sServer, "APP安装");
        assertNotNull(CoreStub.await(sServer, "首次访问"));
        assertTrue(install.has("first_visit_time"));
        StubServer.Request firstStart = request("/api/sdk/get-first-start-time");
        assertEquals("example-project", firstStart.query.get("project_id"));
        assertEquals(install.getString("device_id"), firstStart.query.get("device_id"));

        // A restart: a new process finds the install key and tracks no install events.
        restart();
        SugoAPI.getInstance().track("after restart");
        assertNotNull(CoreStub.await(sServer, "after restart"));
        assertEquals(1, sServer.events().stream().filter(e -> e.optString("event_name").equals("APP安装")).count());
        assertEquals(1, CoreStub.count(sServer, "/api/sdk/get-first-start-time"));
    }

    @Test
    public void b_emptyTokenMakesNoRequest() {
        // Let the app's own start of this test finish first.
        Await.until(() -> false, 1000);
        long requests = sServer.requests().stream().filter(r -> r.method.equals("GET")).count();
        String token = SugoConfig.projectConfig.getToken();
        SugoConfig.projectConfig.setToken("");
        try {
            boolean[] calls = start();
            Await.until(() -> false, 1500);
            assertFalse(calls[1]);
            assertEquals(requests, sServer.requests().stream().filter(r -> r.method.equals("GET")).count());
        } finally {
            SugoConfig.projectConfig.setToken(token);
        }
    }

    @Test
    public void c_setEventsHostMovesThePosts() throws Exception {
        CoreStub.enable(sServer);
        StubServer second = CoreStub.start(0, 0);
        try {
            SugoAPI.getInstance().setEventsHost("http://127.0.0.1:" + second.getHttpPort());
            SugoAPI.getInstance().track("to the second host");
            assertNotNull(CoreStub.await(second, "to the second host"));
            assertEquals(null, CoreStub.last(sServer, "to the second host"));

            // A relative path replaces /post on that host.
            SugoAPI.getInstance().setEventsHostRelativePath("/gateway/post");
            SugoAPI.getInstance().track("through the gateway path");
            assertTrue(Await.until(() -> second.requests().stream().anyMatch(r -> r.path.equals("/gateway/post")
                    && "example-project".equals(r.query.get("locate"))), 10000));
        } finally {
            second.stop();
        }
    }

    @Test
    public void d_restartMergesTheBindingsDelta() throws Exception {
        SugoConfig.projectConfig.setDifferenceData(true);
        Path v1 = sData.resolve("event-bindings/1.json");
        JSONObject v1Data = new JSONObject(new String(Files.readAllBytes(v1), "UTF-8")).put("page_info", new JSONArray()
                .put(new JSONObject().put("page", "MainActivity").put("page_name", "Main").put("code", "P1")));
        Files.write(v1, v1Data.toString().getBytes("UTF-8"));
        String v1Id = v1Data.getJSONArray("event_bindings").getJSONObject(0).getString("event_id");
        restart();
        assertTrue(Await.until(() -> savedBindings().contains(v1Id), 10000));

        // Version 2: the binding goes, another comes, the page is renamed.
        JSONObject v2 = new JSONObject(v1Data.toString());
        v2.put("event_bindings", new JSONArray().put(new JSONObject().put("event_id", "share-click")
                .put("event_name", "Share click").put("event_type", "click").put("path", "/x")));
        v2.getJSONArray("page_info").getJSONObject(0).put("page_name", "Main v2");
        Files.write(sData.resolve("event-bindings/2.json"), v2.toString().getBytes("UTF-8"));
        restart();
        assertTrue(Await.until(() -> savedBindings().contains("share-click"), 10000));
        assertEquals("1", sServer.requests().stream().filter(r -> r.path.equals("/api/sdk/decide-event-disparity-v3"))
                .reduce((a, b) -> b).get().query.get("event_bindings_version"));
        assertFalse(savedBindings().contains(v1Id));
        assertTrue(Await.until(() -> "Main v2".equals(SugoPageManager.getInstance().getPageName("MainActivity")), 5000));
        // The version sent back on the next start is the one whose bindings are saved.
        assertEquals(2, new JSONObject(SharedPreferenceHelper.getString(RuntimeEnvironment.getApplication(),
                SugoConfig.SP.KEY_DECIDE_CONFIG)).getLong("latestEventBindingVersion"));
    }

    private static String savedBindings() {
        return SharedPreferenceHelper.getString(RuntimeEnvironment.getApplication(), SugoConfig.SP.SHARED_PREF_BINDINGS_KEY, "");
    }
}
