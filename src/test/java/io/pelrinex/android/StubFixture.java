/*
 * A base class for tests that need the stub server. Its @BeforeClass starts the server on a
 * temporary copy of the stub data, its @AfterClass stops it, and the static helpers read what the
 * server received. Events are found by index in the server's event list. A test therefore records
 * the list size before acting and searches from that index, and sync returns such an index once
 * everything tracked so far has arrived.
 */
package io.pelrinex.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.initialize.SugoInitialize;
import io.pelrinex.example.MainActivity;
import io.pelrinex.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

/**
 * The tests' stub server, started on a copy of stubs/data before Robolectric builds the example
 * Application (whose startSugo asks it for its config), and the waits on what it received.
 * A test class extends it; one that needs the server later calls start() itself.
 */
public abstract class StubFixture {

    protected static StubServer sServer;
    /** The copy of stubs/data; the server reads it per request, so a class's @BeforeClass may edit() it. */
    protected static Path sData;

    @BeforeClass
    public static void startServer() throws Exception {
        start();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    public static StubServer start() throws Exception {
        // The ports and the data directory come from the stub.port, stub.editor.port and stub.data
        // system properties. A missing port property gives null.
        sServer = new StubServer(Integer.getInteger("stub.port"), Integer.getInteger("stub.editor.port"), data().toFile());
        sServer.start();
        return sServer;
    }

    private static Path data() throws IOException {
        // The copy is made once per JVM and kept in a static field, so edits made by one test
        // class persist for every later class in the same run.
        if (sData == null) {
            sData = Files.createTempDirectory("stub-data");
            Path source = new File(System.getProperty("stub.data")).toPath();
            try (Stream<Path> files = Files.walk(source)) {
                // Files.walk returns the source directory first and parents before their children,
                // so each directory exists before any file is copied into it. The source itself
                // relativises to the empty path, which resolves to sData.
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path target = sData.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target);
                    }
                }
            }
        }
        return sData;
    }

    /** Rewrites a data file, e.g. edit("event-bindings/2.json", old -> version2). */
    public static void edit(String name, UnaryOperator<String> change) throws IOException {
        Path file = data().resolve(name);
        // A file that does not exist yet is edited starting from the empty string, so edit can
        // also create files.
        String old = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        Files.write(file, change.apply(old).getBytes(StandardCharsets.UTF_8));
    }

    /** A click binding of the example's MainActivity, by sugo_autotrack_path (key "auto") or by path. */
    public static String binding(String id, String name, String key, String path) throws JSONException {
        JSONObject b = new JSONObject().put("event_id", id).put("event_name", name).put("event_type", "click")
                .put("target_activity", MainActivity.class.getName()).put("attributes", new JSONObject());
        // Any key other than "path" gives an auto-track binding with position -1 and page path
        // MainActivity, the same values the tests assert for a click on a plain MainActivity
        // button.
        if ("path".equals(key)) {
            b.put("path", path);
        } else {
            b.put("sugo_autotrack_path", path).put("sugo_autotrack_position", "-1")
                    .put("sugo_autotrack_page_path", "MainActivity");
        }
        return b.toString();
    }

    /** Requests whose path starts with that prefix. */
    public static List<StubServer.Request> requests(String path) {
        return sServer.requests().stream().filter(r -> r.path.startsWith(path)).collect(Collectors.toList());
    }

    /** Waits until the SDK is built (it asks for its bindings then) or already enabled. */
    public static void awaitStart() {
        // Either signal counts, because a class that enabled the SDK earlier finds SUGO_ENABLE
        // already set. The limit is 15 s of real time.
        assertTrue("the SDK asked for no bindings", Await.until(() -> SugoInitialize.SUGO_ENABLE
                || !requests("/api/sdk/decide-event").isEmpty(), 15000));
    }

    /** Waits until the SDK is built, then enables it: its activity callbacks see MainActivity resume. */
    public static void enable() {
        awaitStart();
        // The assertion right after this runs with no further wait, so the enabling is expected to
        // finish during setup.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("SUGO_ENABLE not set", SugoInitialize.SUGO_ENABLE);
    }

    public static Predicate<JSONObject> name(String eventName) {
        return e -> eventName.equals(e.optString("event_name"));
    }

    public static List<JSONObject> named(String eventName) {
        return sServer.events().stream().filter(name(eventName)).collect(Collectors.toList());
    }

    /** The first event from index from on that matches; null if none. */
    public static JSONObject find(int from, Predicate<JSONObject> p) {
        return sServer.events().stream().skip(from).filter(p).findFirst().orElse(null);
    }

    /** Waits up to 20 s for find(from, p) and fails if it does not come. */
    public static JSONObject await(int from, Predicate<JSONObject> p) {
        // The result of until is ignored and the second find decides, so an event that arrives
        // just after the timeout still passes.
        Await.until(() -> find(from, p) != null, 20000);
        JSONObject event = find(from, p);
        assertNotNull("no such event in " + sServer.events(), event);
        return event;
    }

    public static JSONObject await(String eventName) {
        return await(0, name(eventName));
    }

    /** Tracks a marker and waits for it: what was tracked before it has reached the server. */
    public static int sync(String marker) {
        SugoAPI.getInstance().track(marker);
        await(marker);
        // The size after the marker is a from index for find and await, and it skips everything up
        // to and including the marker.
        return sServer.events().size();
    }
}
