package io.pelrinex.android.initialize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import io.pelrinex.android.compat.ViewVisitor;
import io.pelrinex.android.data.DataEventHandler;
import io.pelrinex.android.socket.sockethandle.SocketEventHandle;
import io.pelrinex.android.util.ContextUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class SugoCrawlerHandler extends Handler {


    private final Lock mStartLock;
    private DataEventHandler mDataEventHandler;
    /**
     * Web Socket
     */
    private final SocketEventHandle mSocketEventHandle;

    public SugoCrawlerHandler(Looper looper, DataEventHandler dataEventHandler) {
        super(looper);
        mStartLock = new ReentrantLock();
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
            switch (message.what) {
                case 1:
                    mSocketEventHandle.connectToEditor();
                    break;
                case 4:
                    mSocketEventHandle.sendDeviceInfo();
                    break;
                case 2:
                    mSocketEventHandle.sendSnapshot((JSONObject) message.obj);
                    break;
                case 6:
                    mSocketEventHandle.handleEditorBindingsReceived((JSONObject) message.obj);
                    break;
                case 8:
                    Toast.makeText(ContextUtil.getContext(), "WebSocket 连接已断开", Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    mSocketEventHandle.sendLayoutError((ViewVisitor.LayoutErrorMessage) message.obj);
                    break;
                case 5:
                    try {
                        JSONArray eventBindings = (JSONArray) message.obj;
                        if (eventBindings != null && eventBindings.length() > 0)
                            mDataEventHandler.initEvents(eventBindings);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 13:
                    mDataEventHandler.handleH5EventBindingsReceived((JSONArray) message.obj);
                    break;
                case 15:
                    mDataEventHandler.handlePageInfoReceived((JSONArray) message.obj);
                    break;
                case 16:
                    mDataEventHandler.handleDimensions((JSONArray) message.obj);
                    break;
                case 14:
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
