/*
 * Restarts the app with no server listening, then checks that the bindings and page info saved by
 * SecondStartApplication are used, and that the events tracked offline are sent once a server
 * starts. The class does not extend the fixture, so no server runs until start() is called.
 */
package io.pelrinex.android.compat;

import static io.pelrinex.android.StubFixture.await;
import static io.pelrinex.android.StubFixture.edit;
import static io.pelrinex.android.StubFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.pelrinex.android.Await;
import io.pelrinex.android.autotrack.AutoEventEntity;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.example.MainActivity;
import io.pelrinex.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A restart without network (no server answers): the saved bindings and page info are
 * restored and tracked; the events go out once the server is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SecondStartApplication.class)
public class OfflineRestartTest {

    @Test
    public void restartWithoutNetworkRestoresTheSavedBindings() throws Exception {
        // The bound name is checked with no server running, so it can only have come from the
        // bindings saved in storage.
        assertTrue(Await.until(() -> SugoAPI.isSDKInit() && AutoEventEntity.matchEventName("Buy click"), 20000));
        MainActivity activity = VisualBindingsTest.show();
        // Both taps happen while offline; the events must wait in the SDK until a server answers.
        activity.buyButton.performClick();
        activity.shareButton.performClick();

        String version1 = SecondStartApplication.version1();
        // The stub's data gets the same version 1 so that, once it is up, it agrees with what was
        // saved.
        edit("event-bindings/1.json", old -> version1);
        StubServer server = start();
        try {
            // Buy click carries page_name Main page from the saved page info, which shows that
            // page info was restored along with the bindings.
            JSONObject buy = await("Buy click");
            assertEquals("e-buy", buy.getString("event_id"));
            assertEquals("Main page", buy.getString("page_name"));
            assertEquals("e-share", await("Share click").getString("event_id"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
