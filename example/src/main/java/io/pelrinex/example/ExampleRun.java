/*
 * Drives the example app end to end in one Robolectric test against a local stub server. The
 * server starts before the Application, and the test waits for the SDK to initialise and ask for
 * its event bindings. It then clicks through MainActivity, tracks one event and waits until the
 * server holds it. The class-wide StubServer is shared by every step and by find, which scans its
 * recorded requests. Both waits return false on timeout rather than failing, so the printed
 * requests and events show what arrived before the final assertions.
 */
package io.pelrinex.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.pelrinex.android.Await;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.stub.StubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The example's start (README): runs the stub servers and the example app under Robolectric, opens
 * MainActivity, taps its buttons, a list item and a recycler item, tracks one event, waits for the
 * flush and prints what the stub servers received. Run with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Shared by the static setup, the teardown and find; it is null until startServer runs.
     */
    private static StubServer sServer;

    // Runs before Robolectric creates the Application, whose onCreate starts the SDK.
    @BeforeClass
    public static void startServer() throws Exception {
        // The ports come from the system properties stub.port and stub.editor.port and are null
        // when unset; the data folder defaults to stubs/data.
        sServer = new StubServer(Integer.getInteger("stub.port"), Integer.getInteger("stub.editor.port"),
                new File(System.getProperty("stub.data", "stubs/data")));
        sServer.start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void run() throws Exception {
        // SugoInitialize, built on the main thread once decide-config says so, asks for the bindings.
        boolean ready = Await.until(() -> SugoAPI.isSDKInit() && (find("/api/sdk/decide-event-v3") != null
                || find("/api/sdk/decide-event-disparity-v3") != null), 15000);
        System.out.println("[example] SDK initialised: " + ready);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-looper tasks queued while the activity was set up, so the lists have laid
        // out their children before they are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.buyButton.performClick();
        activity.shareButton.performClick();
        // A list with no laid-out children is skipped rather than failing the run.
        if (activity.listView.getChildCount() > 0) {
            activity.listView.performItemClick(activity.listView.getChildAt(0), 0, 0);
        }
        if (activity.recyclerView.getChildCount() > 0) {
            activity.recyclerView.getChildAt(0).performClick();
        }

        JSONObject props = new JSONObject().put("source", "ExampleRun");
        SugoAPI.getInstance().track("ExampleRun event", props);
        boolean flushed = Await.until(() -> sServer.events().stream()
                .anyMatch(e -> "ExampleRun event".equals(e.optString("event_name"))), 20000);

        System.out.println("[example] requests received by the stub server:");
        for (StubServer.Request r : sServer.requests()) {
            System.out.println("[example]   " + r);
        }
        System.out.println("[example] events received by the stub server:");
        for (JSONObject e : sServer.events()) {
            System.out.println("[example]   " + e);
        }
        assertNotNull("no decide-config request", find("/api/sdk/decide-config"));
        assertTrue("the tracked event was not posted", flushed);
    }

    private static StubServer.Request find(String path) {
        for (StubServer.Request r : sServer.requests()) {
            if (r.path.equals(path)) {
                return r;
            }
        }
        return null;
    }
}
