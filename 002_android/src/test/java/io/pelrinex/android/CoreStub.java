package io.pelrinex.android;

import io.pelrinex.android.initialize.SugoInitialize;
import io.pelrinex.example.MainActivity;
import io.pelrinex.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The core tests' stub server (a copy of stubs/data) and their waits on what it received.
 */
public final class CoreStub {

    /** The data folder of the server started last. */
    public static Path sData;

    private CoreStub() {
    }

    public static StubServer start(int httpPort, int editorPort) throws Exception {
        Path data = Files.createTempDirectory("core-stub");
        Path source = new File(System.getProperty("stub.data")).toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        sData = data;
        StubServer server = new StubServer(httpPort, editorPort, data.toFile());
        server.start();
        return server;
    }

    public static StubServer start() throws Exception {
        return start(Integer.getInteger("stub.port"), Integer.getInteger("stub.editor.port"));
    }

    /** Waits until the SDK is built and enabled (its activity callbacks saw MainActivity resume). */
    public static void enable(StubServer server) {
        if (!Await.until(() -> SugoInitialize.SUGO_ENABLE
                || server.requests().stream().anyMatch(r -> r.path.startsWith("/api/sdk/decide-event")), 15000)) {
            throw new AssertionError("the SDK asked for no bindings");
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        if (!SugoInitialize.SUGO_ENABLE) {
            throw new AssertionError("SUGO_ENABLE not set");
        }
    }

    /** The last event of that name that the server received, waiting up to 10 s; null if none. */
    public static JSONObject await(StubServer server, String eventName) {
        JSONObject[] found = new JSONObject[1];
        Await.until(() -> (found[0] = last(server, eventName)) != null, 10000);
        return found[0];
    }

    public static JSONObject last(StubServer server, String eventName) {
        JSONObject found = null;
        for (JSONObject event : server.events()) {
            if (eventName.equals(event.optString("event_name"))) {
                found = event;
            }
        }
        return found;
    }

    public static long count(StubServer server, String path) {
        return server.requests().stream().filter(r -> r.path.equals(path)).count();
    }
}
