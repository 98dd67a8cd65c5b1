/*
 * Runs on the crawler thread's looper and turns each posted message into one call, choosing the
 * target by message.what. Editor and websocket work goes to SocketEventHandle, while
 * event-binding, H5, page and dimension data goes to DataEventHandler. The message obj is cast to
 * the type each case expects, so a sender must pair each code with the matching payload. Every
 * message is handled while holding mStartLock.
 */
package io.pelrinex.android.initialize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.compat.ViewVisitor;
import io.pelrinex.android.data.DataEventHandler;
import io.pelrinex.android.socket.sockethandle.SocketEventHandle;
import io.pelrinex.android.util.ContextUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class SugoCrawlerHandler extends Handler {


    /**
     * Held for the whole of each handleMessage call and released in finally even if a case throws;
     * it is private and taken nowhere else in this class.
     */
    private final Lock mStartLock;
    private DataEventHandler mDataEventHandler;
    /**
     * Web Socket
     */
    private final SocketEventHandle mSocketEventHandle;

    public SugoCrawlerHandler(Looper looper, DataEventHandler dataEventHandler) {
        super(looper);
        mStartLock = new ReentrantLock();
        // The socket handler receives this handler and the same DataEventHandler that the data
        // messages use.
        mSocketEventHandle = new SocketEventHandle(this, dataEventHandler);
        mDataEventHandler = dataEventHandler;
    }

    public void setSecretKey(String secretKey) {
        mSocketEventHandle.setSecretKey(secretKey);
    }

    @Override
    public void handleMessage(Message message) {

        mStartLock.lock();
        try {
            // SugoCrawler does not post codes such as device info, snapshot, layout error and
            // editor closed, so they come from other code holding this handler; unknown codes are
            // ignored.
            switch (message.what) {
                case SugoConfig.ThreadMsg.MESSAGE_CONNECT_TO_EDITOR:
                    mSocketEventHandle.connectToEditor();
                    break;
                case SugoConfig.ThreadMsg.MESSAGE_SEND_DEVICE_INFO:
                    mSocketEventHandle.sendDeviceInfo();
                    break;
                case SugoConfig.ThreadMsg.MESSAGE_SEND_STATE_FOR_EDITING:
                    // A payload of the wrong type throws ClassCastException out of handleMessage;
                    // only the event-bindings case below catches its own exceptions.
                    mSocketEventHandle.sendSnapshot((JSONObject) message.obj);
                    break;
                case SugoConfig.ThreadMsg.MESSAGE_HANDLE_EDITOR_BINDINGS_RECEIVED:
                    mSocketEventHandle.handleEditorBindingsReceived((JSONObject) message.obj);
                    break;
                case SugoConfig.ThreadMsg.MESSAGE_HANDLE_EDITOR_CLOSED:
                    Toast.makeText(ContextUtil.getContext(), "WebSocket 连接已断开", Toast.LENGTH_SHORT).show();
                    break;
                case SugoConfig.ThreadMsg.MESSAGE_SEND_LAYOUT_ERROR:
                    mSocketEventHandle.sendLayoutError((ViewVisitor.LayoutErrorMessage) message.obj);
                    break;
                case SugoConfig.ThreadMsg.MESSAGE_EVENT_BINDINGS_RECEIVED:
                    // Failures here are printed and swallowed, so a bad binding list does not
                    // escape the handler. Null or empty arrays are skipped again even though
                    // SugoCrawler already filters them.
                    try {
                        JSONArray eventBindings = (JSONArray) message.obj;
                        if (eventBindings != null && eventBindings.length() > 0)
                            mDataEventHandler.initEvents(eventBindings);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SugoConfig.ThreadMsg.MESSAGE_H5_EVENT_BINDINGS_RECEIVED:
                    mDataEventHandler.handleH5EventBindingsReceived((JSONArray) message.obj);
                    break;
                case SugoConfig.ThreadMsg.MESSAGE_HANDLE_PAGE_INFO_EVENT:
                    mDataEventHandler.handlePageInfoReceived((JSONArray) message.obj);
                    break;
                case SugoConfig.ThreadMsg.MESSAGE_HANDLE_DIMENSIONS_EVENT:
                    mDataEventHandler.handleDimensions((JSONArray) message.obj);
                    break;
                case SugoConfig.ThreadMsg.MESSAGE_SEND_TEST_EVENT:
                    mSocketEventHandle.handleSendTestEvent((JSONArray) message.obj);
                    break;
                default:
                    break;
            }
        } finally {
            mStartLock.unlock();
        }

    }
}
