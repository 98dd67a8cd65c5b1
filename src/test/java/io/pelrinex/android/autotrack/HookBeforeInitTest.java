/*
 * Not a StubFixture subclass, so no server is running when Robolectric starts the example app, and
 * its startSugo cannot reach one. The test clicks through both hooks in that state. It then starts
 * the server, starts the SDK again and enables it, and checks that only the later Share click
 * arrives.
 */
package io.pelrinex.android.autotrack;

import static io.pelrinex.android.StubFixture.await;
import static io.pelrinex.android.StubFixture.enable;
import static io.pelrinex.android.StubFixture.find;
import static io.pelrinex.android.StubFixture.start;
import static io.pelrinex.android.autotrack.AutoTrackTest.content;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import io.pelrinex.android.autotrack.hook.provider.ViewClickProvider;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.example.MainActivity;
import io.pelrinex.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A click hook called while the SDK is not initialised (its config server not reached yet) tracks
 * nothing, not even later; once the SDK starts against the server, the hooks track.
 */
@RunWith(RobolectricTestRunner.class)
public class HookBeforeInitTest {

    @Test
    public void hookBeforeInitialisationTracksNothing() throws Exception {
        // The app started while no server listened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(SugoAPI.isSDKInit());
        activity.buyButton.performClick();
        ViewClickProvider.onTouch(activity.buyButton);

        // start() also sets StubFixture's static server, which enable, await and find all read.
        StubServer server = start();
        try {
            SugoAPI.startSugo(RuntimeEnvironment.getApplication());
            enable();
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.shareButton.performClick();
            // Index 0 works because this server is new. Buy is checked only after Share has
            // arrived.
            await(0, content("Share"));
            assertNull(find(0, content("Buy")));
        } finally {
            // Without the fixture's @AfterClass, the test must stop its own server.
            server.stop();
        }
    }
}
