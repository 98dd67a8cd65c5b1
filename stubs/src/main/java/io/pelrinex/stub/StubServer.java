// Stand-in for the SDK's servers, which can't be had: the API host and the events host (one JDK
// HttpServer) and the visual editor host (a Java-WebSocket server), on 127.0.0.1. It answers from
// the files of a data folder the user edits (read again on each request), keeps first-start and
// first-login times in memory, decodes and records posted events, and hands the editor socket to
// its caller (editorSend) while recording the device's replies. Data layout: README.md.
package io.pelrinex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StubServer {

    /** One HTTP request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query;
        }
    }

    private final int mHttpPort;
    private final int mEditorPort;
    private final File mDataDir;
    private final List<Request> mRequests = new ArrayList<>();
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final List<JSONObject> mEditorReplies = new ArrayList<>();
    private final Map<String, Long> mFirstStartTimes = new HashMap<>();
    private final Map<String, Long> mFirstLoginTimes = new HashMap<>();
    private HttpServer mHttp;
    private Editor mEditor;

    public StubServer(int httpPort, int editorPort, File dataDir) {
        mHttpPort = httpPort;
        mEditorPort = editorPort;
        mDataDir = dataDir;
    }

    public void start() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", mHttpPort), 0);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        mHttp.start();
        mEditor = new Editor(mEditorPort);
        mEditor.start();
        try {
            mEditor.mStarted.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mEditor.mFailure != null) {
            mHttp.stop(0);
            throw new IOException("editor port " + mEditorPort, mEditor.mFailure);
        }
        log("listening: http 127.0.0.1:" + getHttpPort() + ", editor ws://127.0.0.1:" + mEditor.getPort()
                + "/connect/, data " + mDataDir.getAbsolutePath());
    }

    public void stop() {
        if (mHttp != null) {
            mHttp.stop(0);
        }
        if (mEditor != null) {
            try {
                mEditor.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log("stopped");
    }

    public int getHttpPort() {
        return mHttp != null ? mHttp.getAddress().getPort() : mHttpPort;
    }

    public List<Request> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public List<JSONObject> events() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    public void editorSend(String json) {
        WebSocket conn = mEditor == null ? null : mEditor.mConn;
        if (conn == null || !conn.isOpen()) {
            throw new IllegalStateException("no device connected to the editor");
        }
        log("editor -> " + json);
        conn.send(json);
    }

    public List<JSONObject> editorReplies() {
        synchronized (mEditorReplies) {
            return new ArrayList<>(mEditorReplies);
        }
    }

    public boolean editorConnected() {
        WebSocket conn = mEditor == null ? null : mEditor.mConn;
        return conn != null && conn.isOpen();
    }

    public void editorClose() {
        WebSocket conn = mEditor == null ? null : mEditor.mConn;
        if (conn != null) {
            conn.close();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), parseQuery(rawQuery),
                new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        synchronized (mRequests) {
            mRequests.add(r);
        }
        log(r.method + " " + r.path + " " + (rawQuery == null ? "" : rawQuery));
        int code = 200;
        String answer;
        try {
            answer = answer(r);
            if (answer == null) {
                code = 404;
                answer = "no such path or data file";
            }
        } catch (Exception e) {
            code = 400;
            answer = String.valueOf(e);
            log("error: " + e);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                answer.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(Request r) throws IOException, JSONException {
        long now = System.currentTimeMillis();
        switch (r.path) {
            case "/api/sdk/decide-config":
                return readData("decide-config.json");
            case "/api/sdk/decide-event-v3":
                return bindings(-1).toString();
            case "/api/sdk/decide-event-disparity-v3":
                return bindings(parseLong(r.query.get("event_bindings_version"))).toString();
            case "/api/sdk/decide-dimesion":
                return readData("dimensions.json");
            case "/api/sdk/get-first-start-time":
                synchronized (mFirstStartTimes) {
                    Long first = mFirstStartTimes.get(r.query.get("device_id"));
                    if (first == null) {
                        mFirstStartTimes.put(r.query.get("device_id"), now);
                    }
                    return new JSONObject().put("isFirstStart", first == null)
                            .put("firstStartTime", first == null ? now : first).toString();
                }
            case "/api/sdk/get-first-login-time":
                synchronized (mFirstLoginTimes) {
                    Long first = mFirstLoginTimes.get(r.query.get("userId"));
                    if (first == null) {
                        first = now;
                        mFirstLoginTimes.put(r.query.get("userId"), first);
                    }
                    return new JSONObject().put("firstLoginTime", first).toString();
                }
            case "/post":
                if (!"POST".equals(r.method)) {
                    return null;
                }
                byte[] json = Base64.getDecoder().decode(r.body.replaceAll("\\s", ""));
                JSONArray events = new JSONArray(new String(json, StandardCharsets.UTF_8));
                synchronized (mEvents) {
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject e = events.getJSONObject(i);
                        mEvents.add(e);
                        log("event " + e);
                    }
                }
                return "ok";
            default:
                return null;
        }
    }

    /**
     * The latest event bindings set (event-bindings/N.json, highest N). From a known version it
     * answers the difference to the latest; from -1, 0 or an unknown version the full set.
     */
    private JSONObject bindings(long from) throws IOException, JSONException {
        File dir = new File(mDataDir, "event-bindings");
        long latest = 0;
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("\\d+\\.json")) {
                    latest = Math.max(latest, Long.parseLong(name.substring(0, name.length() - 5)));
                }
            }
        }
        JSONObject last = latest > 0 ? new JSONObject(readFile(new File(dir, latest + ".json"))) : new JSONObject();
        File old = new File(dir, from + ".json");
        JSONObject base = from > 0 && old.isFile() ? new JSONObject(readFile(old)) : null;
        JSONObject result = new JSONObject();
        result.put("is_difference_data", base != null ? 1 : 0);
        result.put("event_bindings_version", latest);
        result.put("event_bindings", part(base, last, "event_bindings", "event_id"));
        result.put("h5_event_bindings", part(base, last, "h5_event_bindings", "event_id"));
        result.put("page_info", part(base, last, "page_info", "page"));
        result.put("position_config", last.optInt("position_config", 0));
        return result;
    }

    private static JSONArray part(JSONObject base, JSONObject last, String name, String key) throws JSONException {
        JSONArray now = last.optJSONArray(name);
        if (now == null) {
            now = new JSONArray();
        }
        if (base == null) {
            return now;
        }
        Map<String, JSONObject> before = index(base.optJSONArray(name), key);
        JSONArray out = new JSONArray();
        for (JSONObject o : index(now, key).values()) {
            JSONObject b = before.remove(o.optString(key));
            if (b == null || !b.toString().equals(o.toString())) {
                out.put(new JSONObject(o.toString()).put("increment_tag", 1));
            }
        }
        for (JSONObject b : before.values()) {
            out.put(new JSONObject(b.toString()).put("increment_tag", 0));
        }
        return out;
    }

    private static Map<String, JSONObject> index(JSONArray array, String key) throws JSONException {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            map.put(o.optString(key), o);
        }
        return map;
    }

    private String readData(String name) throws IOException {
        File f = new File(mDataDir, name);
        return f.isFile() ? readFile(f) : null;
    }

    private static String readFile(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void log(String line) {
        System.out.println("[stub] " + line);
    }

    private final class Editor extends WebSocketServer {
        final CountDownLatch mStarted = new CountDownLatch(1);
        volatile Exception mFailure;
        volatile WebSocket mConn;

        Editor(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            mStarted.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            log("editor connect " + path);
            if (!path.startsWith("/connect/")) {
                conn.close(1008, "unknown path " + path);
                return;
            }
            mConn = conn;
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            log("editor closed " + code + " " + reason);
            if (conn == mConn) {
                mConn = null;
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            log("editor <- " + (message.length() > 600 ? message.substring(0, 600) + "...("
                    + message.length() + " chars)" : message));
            try {
                JSONObject reply = new JSONObject(message);
                synchronized (mEditorReplies) {
                    mEditorReplies.add(reply);
                }
            } catch (JSONException e) {
                log("editor reply is not a JSON object: " + e);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            log("editor error: " + ex);
            if (conn == null) {
                mFailure = ex;
                mStarted.countDown();
            }
        }
    }

    /**
     * Runs the servers until "quit" or a kill. Args (else system properties stub.port,
     * stub.editor.port, stub.data): httpPort editorPort dataDir. Each line read from stdin that
     * starts with '{' is sent to the connected device; "close" closes its socket.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 18081);
        int editorPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stub.editor.port", 18082);
        File data = new File(args.length > 2 ? args[2] : System.getProperty("stub.data", "stubs/data"));
        StubServer server = new StubServer(port, editorPort, data);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            try {
                if (line.startsWith("{")) {
                    server.editorSend(line);
                } else if (line.equals("close")) {
                    server.editorClose();
                } else if (line.equals("quit")) {
                    System.exit(0);
                }
            } catch (IllegalStateException e) {
                log(e.getMessage());
            }
        }
    }
}
