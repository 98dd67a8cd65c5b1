/*
 * Opens a WebSocket to the editor URL built from the secret key, reads the type of each incoming
 * message and posts it to the crawler handler. The handler then calls back into sendDeviceInfo,
 * sendSnapshot or handleEditorBindingsReceived. Every reply goes out through send as a JSON object
 * with type and payload, and is dropped when no connection is open. sendSnapshot walks the current
 * activity's view tree on the main thread into a flat list of view records plus a PNG screenshot.
 * mEditorClient is replaced on each new connection and read by send.
 */
package io.pelrinex.android.socket.sockethandle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import io.pelrinex.android.common.config.ProjectConfig;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.compat.ViewVisitor;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.data.DataEventHandler;
import io.pelrinex.android.initialize.SugoCrawlerHandler;
import io.pelrinex.android.java_websocket.autotrack.ViewHelper;
import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.SystemInformation;
import io.pelrinex.android.webviewhandle.SugoWebNodeReporter;
import io.pelrinex.android.webviewhandle.WebViewUtil;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The visual editor's WebSocket connection. Runs on the crawler's handler thread: requests from the
 * editor are posted to the handler (messages 2, 4, 6), the handler calls back into this class.
 */
public class SocketEventHandle {

    private static final String TAG = "SocketEventHandle";
    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    private static final int SNAPSHOT_TIMEOUT_SECONDS = 10;

    private final SugoCrawlerHandler mSugoCrawlerHandler;
    private final DataEventHandler mDataEventHandler;
    /**
     * Must be set before connectToEditor, because it is appended to the editor URL.
     */
    private String mSecretKey;
    /**
     * The latest client, open or not. send checks isOpen before every use.
     */
    private EditorClient mEditorClient;

    public SocketEventHandle(SugoCrawlerHandler sugoCrawlerHandler, DataEventHandler dataEventHandler) {
        mSugoCrawlerHandler = sugoCrawlerHandler;
        mDataEventHandler = dataEventHandler;
    }

    public void setSecretKey(String secretKey) {
        mSecretKey = secretKey;
    }

    public void connectToEditor() {
        try {
            // Every resume of a deep-linked activity asks again; an open connection is kept.
            if (mEditorClient != null && mEditorClient.isOpen()) {
                return;
            }
            String url = SugoConfig.netWorkConfig.getEditorUrl() + mSecretKey;
            L.i(TAG, "connecting to editor " + url);
            EditorClient client = new EditorClient(new URI(url));
            // Stored before connecting, so a failed or timed-out attempt leaves a closed client
            // that the next call replaces.
            mEditorClient = client;
            // Blocks this thread for up to ten seconds. A false return is only logged, and no
            // retry is scheduled.
            if (!client.connectBlocking(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                L.w(TAG, "editor connection failed: " + url);
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    public void sendDeviceInfo() {
        try {
            JSONObject payload = new JSONObject();
            SystemInformation.getInstance().addDeviceProperties(payload);
            // The device properties are added first, so these three keys override any property of
            // the same name.
            payload.put(SugoConfig.Dimension.FIELD_TOKEN, SugoConfig.projectConfig.getToken());
            payload.put("project_id", SugoConfig.projectConfig.getProjectId());
            payload.put("app_package", ContextUtil.getContext().getPackageName());
            send("device_info_response", payload);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    public void sendSnapshot(JSONObject message) {
        try {
            // Views are read and drawn on the main thread; this handler thread waits for the result.
            FutureTask<JSONObject> task = new FutureTask<>(this::snapshotCurrentActivity);
            new Handler(Looper.getMainLooper()).post(task);
            // Waits at most ten seconds. A timeout or an exception inside the task throws here, is
            // reported, and no snapshot response is sent.
            JSONObject activityState = task.get(SNAPSHOT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            JSONArray activities = new JSONArray();
            // Null when there is no current activity or window, in which case the editor receives
            // an empty activities array.
            if (activityState != null) {
                activities.put(activityState);
            }
            JSONObject payload = new JSONObject();
            payload.put("activities", activities);
            send("snapshot_response", payload);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    private JSONObject snapshotCurrentActivity() throws Exception {
        Activity activity = ActivityUtil.getCurrentActivity();
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        View rootView = activity.getWindow().getDecorView().getRootView();
        JSONArray objects = new JSONArray();
        addView(rootView, objects);
        JSONObject serialized = new JSONObject();
        serialized.put("objects", objects);
        JSONObject state = new JSONObject();
        state.put("activity", activity.getClass().getCanonicalName());
        state.put("serialized_objects", serialized);
        // The tree walk and the drawing run in the same main-thread task, so no layout pass falls
        // between them.
        state.put("screenshot", screenshot(rootView));
        return state;
    }

    private void addView(View view, JSONArray objects) throws Exception {
        // Ignored views (and everything below them) are left out, as the paths skip them too.
        Map<String, String> pathMap = ViewHelper.getViewPath(view);
        if (pathMap == null) {
            return;
        }
        JSONObject object = new JSONObject();
        // hashCode serves as the id, and a parent lists its children by the same value in
        // subviews, which lets the editor rebuild the tree from the flat list.
        object.put("id", view.hashCode());
        JSONArray classes = new JSONArray();
        Class<?> klass = view.getClass();
        // Walks up the class chain from the most specific class and stops after View. Example: a
        // Button gives android.widget.Button, android.widget.TextView, android.view.View.
        while (klass != null && klass != Object.class) {
            classes.put(klass.getCanonicalName());
            if (klass == View.class) {
                break;
            }
            klass = klass.getSuperclass();
        }
        object.put("classes", classes);
        String px = pathMap.get(SugoConfig.Dimension.FIELD_AUTOTRACKPATH);
        String position = pathMap.get(SugoConfig.Dimension.FIELD_AUTOWIDGETPOSITON);
        object.put("sugo_path", px);
        // The form a binding's "path" takes, so the editor can copy it as it is.
        object.put(SugoConfig.Dimension.FIELD_PATH, new JSONObject()
                .put(SugoConfig.Sign.VIEWPATHPX, px).put(SugoConfig.Sign.VIEWPATHPOSTION, position).toString());
        object.put("text", pathMap.get(SugoConfig.Dimension.FIELD_AUTOWIDGETCONTENT));
        // A web view carries the nodes that its page reported through SugoWebNodeReporter.
        SugoWebNodeReporter reporter = WebViewUtil.getSugoWebNodeReporter(view);
        if (reporter != null && reporter.getNodes() != null) {
            object.put("h5", new JSONObject().put("url", reporter.getUrl()).put("nodes", new JSONArray(reporter.getNodes())));
        }
        object.put("left", view.getLeft());
        object.put("top", view.getTop());
        object.put("width", view.getWidth());
        object.put("height", view.getHeight());
        JSONArray subviews = new JSONArray();
        object.put("subviews", subviews);
        // The record is added before its children, so the list is in pre-order and every parent
        // comes before its subviews.
        objects.put(object);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                subviews.put(group.getChildAt(i).hashCode());
                addView(group.getChildAt(i), objects);
            }
        }
    }

    private String screenshot(View rootView) {
        int width = rootView.getWidth();
        int height = rootView.getHeight();
        if (width <= 0 || height <= 0) {
            // A view that is not laid out yet gives an empty string, because createBitmap rejects
            // a zero width or height.
            return "";
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        rootView.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument. NO_WRAP keeps the Base64 text free of
        // line breaks, so it stays a single JSON string.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public void handleEditorBindingsReceived(JSONObject message) {
        try {
            // getJSONArray throws when events is missing, so such a message changes nothing. The
            // H5 bindings are optional.
            mDataEventHandler.initEvents(message.getJSONArray("events"));
            JSONArray h5Events = message.optJSONArray(SugoConfig.EventConfig.H5EVENTBINDINGS);
            if (h5Events != null) {
                mDataEventHandler.handleH5EventBindingsReceived(h5Events);
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    public void sendLayoutError(ViewVisitor.LayoutErrorMessage error) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("exception_type", error.getErrorType());
            payload.put("cid", error.getName());
            send("layout_error", payload);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    public void handleSendTestEvent(JSONArray events) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("events", events);
            send("track_message", payload);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    private void send(String type, JSONObject payload) throws Exception {
        EditorClient client = mEditorClient;
        // Without an open connection the message is logged and dropped, not queued.
        if (client == null || !client.isOpen()) {
            L.w(TAG, "editor not connected, dropped " + type);
            return;
        }
        JSONObject message = new JSONObject();
        message.put("type", type);
        message.put("payload", payload);
        client.send(message.toString());
    }

    private void postToHandler(int what, Object obj) {
        // obtainMessage takes a Message from the pool, and the payload travels in obj.
        Message message = mSugoCrawlerHandler.obtainMessage(what);
        message.obj = obj;
        mSugoCrawlerHandler.sendMessage(message);
    }

    private class EditorClient extends WebSocketClient {

        /**
         * Separates a session that opened from an attempt that failed. Only an opened session is
         * undone in onClose.
         */
        private boolean mOpened;

        EditorClient(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            L.i(TAG, "editor connected");
            mOpened = true;
            // Shared flag that code outside this class reads. onClose clears it again.
            ProjectConfig.editorConnected = true;
        }

        @Override
        public void onMessage(String text) {
            // Runs on the socket library's own thread, so each request is handed to the crawler
            // handler rather than handled here.
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                // A message without a payload object passes null on to the handler.
                JSONObject payload = message.optJSONObject("payload");
                if ("device_info_request".equals(type)) {
                    // Each known type maps to exactly one handler message, and an unknown type is
                    // only logged.
                    postToHandler(SugoConfig.ThreadMsg.MESSAGE_SEND_DEVICE_INFO, null);
                } else if ("snapshot_request".equals(type)) {
                    postToHandler(SugoConfig.ThreadMsg.MESSAGE_SEND_STATE_FOR_EDITING, payload);
                } else if ("event_binding_request".equals(type)) {
                    postToHandler(SugoConfig.ThreadMsg.MESSAGE_HANDLE_EDITOR_BINDINGS_RECEIVED, payload);
                } else {
                    L.w(TAG, "unknown editor message " + type);
                }
            } catch (Exception e) {
                AnalyticsMessages.sendExceptionData(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            L.i(TAG, "editor closed: " + code + " " + reason);
            // A connection that never opened changes nothing and shows no toast.
            if (mOpened) {
                ProjectConfig.editorConnected = false;
                postToHandler(SugoConfig.ThreadMsg.MESSAGE_HANDLE_EDITOR_CLOSED, null);
            }
        }

        @Override
        public void onError(Exception ex) {
            // Errors are only logged here, and the connection flags are left to onClose.
            L.e(TAG, "editor socket error: " + ex);
        }
    }
}
