/*
 * Sets up a dedicated, maximum-priority background thread for visual event tracking and forwards
 * configuration data and editor-connection requests to it as Handler messages. Each setter wraps
 * its JSONArray in a Message tagged with a SugoConfig.ThreadMsg code, so the data is processed
 * later, in posting order, on the SugoCrawlerHandler thread instead of the caller's thread. The
 * constructor also hands the DataEventHandler an OldDataHandler built on that same handler.
 * Failures are reported through AnalyticsMessages.sendExceptionData instead of being thrown to the
 * caller.
 */
package io.pelrinex.android.initialize;

import android.net.Uri;
import android.os.HandlerThread;
import android.os.Message;

import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.compat.OldDataHandler;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.data.DataEventHandler;

import org.json.JSONArray;

/**
 * 可视化埋点的Handler，和websocket通信
 */

public class SugoCrawler {

    /**
     * Bound to the looper of the thread started in the constructor; every public method posts to
     * it, so all the work runs one message at a time on that thread.
     */
    private SugoCrawlerHandler mSugoCrawlerHandler;
    private OldDataHandler mOldDataHandler;

    public SugoCrawler(DataEventHandler dataEventHandler) {
        HandlerThread thread = new HandlerThread(SugoCrawler.class.getCanonicalName());
        thread.setPriority(Thread.MAX_PRIORITY);
        // The thread must be started before getLooper is called, because HandlerThread creates its
        // looper only once running and getLooper returns null for a thread that is not alive.
        thread.start();
        mSugoCrawlerHandler = new SugoCrawlerHandler(thread.getLooper(), dataEventHandler);
        mOldDataHandler = new OldDataHandler(mSugoCrawlerHandler);
        // The DataEventHandler gets the same OldDataHandler instance that getOldDataHandler
        // returns.
        dataEventHandler.setOldDataHandler(mOldDataHandler);
    }

    public OldDataHandler getOldDataHandler() {
        return mOldDataHandler;
    }

    public void sendTestEvent(JSONArray eventPackage) {
        try {
            // Unlike the setters below, this posts even a null or empty array, and the handler
            // passes it unchanged to handleSendTestEvent.
            final Message m = mSugoCrawlerHandler.obtainMessage(SugoConfig.ThreadMsg.MESSAGE_SEND_TEST_EVENT);
            m.obj = eventPackage;
            mSugoCrawlerHandler.sendMessage(m);
        } catch (Exception e) {
            // Exceptions from the reporting call itself are swallowed here, unlike in the setters
            // below.
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * 初始化事件绑定信息
     *
     * @param eventBindings
     */
    public void setEventBindings(JSONArray eventBindings) {
        try {
            // Null or empty input posts nothing, so for example new JSONArray() returns here
            // without touching the handler thread.
            if (eventBindings == null || eventBindings.length() == 0)
                return;

            final Message m = mSugoCrawlerHandler.obtainMessage(SugoConfig.ThreadMsg.MESSAGE_EVENT_BINDINGS_RECEIVED);
            m.obj = eventBindings;
            mSugoCrawlerHandler.sendMessage(m);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 初始化H5事件绑定信息
     *
     * @param eventBindings
     */
    public void setH5EventBindings(JSONArray eventBindings) {
        try {
            if (eventBindings == null || eventBindings.length() == 0)
                return;

            Message m = mSugoCrawlerHandler.obtainMessage(SugoConfig.ThreadMsg.MESSAGE_H5_EVENT_BINDINGS_RECEIVED);
            m.obj = eventBindings;
            mSugoCrawlerHandler.sendMessage(m);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 设置页面列表与路径对应关系
     */

    public void setPageInfos(JSONArray pageInfos) {
        try {
            if (pageInfos == null || pageInfos.length() == 0)
                return;

            Message m = mSugoCrawlerHandler.obtainMessage(SugoConfig.ThreadMsg.MESSAGE_HANDLE_PAGE_INFO_EVENT);
            m.obj = pageInfos;
            mSugoCrawlerHandler.sendMessage(m);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 设置手动收集的维度列表
     */

    public void setDimensions(JSONArray dimensions) {
        try {
            if (dimensions == null || dimensions.length() == 0)
                return;

            Message m = mSugoCrawlerHandler.obtainMessage(SugoConfig.ThreadMsg.MESSAGE_HANDLE_DIMENSIONS_EVENT);
            m.obj = dimensions;
            mSugoCrawlerHandler.sendMessage(m);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 连接可视化埋点Editor
     *
     * @param aData
     */
    public boolean sendConnectEditor(Uri aData) {

        try {
            if (mSugoCrawlerHandler == null || aData == null) {
                return false;
            }
            int actionType = -1;
            String host = aData.getHost();
            if (host == null) {
                return false;
            } else if (host.equals("sugo")) {
                final String secretKey = aData.getQueryParameter("sKey");
                // The key is stored before the connect message is posted, so it is already set
                // when the handler thread processes the connect.
                mSugoCrawlerHandler.setSecretKey(secretKey);
                aData.getQueryParameter("type");
                actionType = SugoConfig.ThreadMsg.MESSAGE_CONNECT_TO_EDITOR;

                final Message message = mSugoCrawlerHandler.obtainMessage(actionType);
                mSugoCrawlerHandler.sendMessage(message);
                return true;
            }

            // Reached for any host other than "sugo"; a missing or mismatched token falls through
            // to return false.
            try {
                String token = aData.getQueryParameter("token");
                if (token != null) {
                    if (token.equals(SugoConfig.projectConfig.getToken())) {
                        final String secretKey = aData.getQueryParameter("sKey");
                        mSugoCrawlerHandler.setSecretKey(secretKey);
                        actionType = SugoConfig.ThreadMsg.MESSAGE_CONNECT_TO_EDITOR;

                        final Message message = mSugoCrawlerHandler.obtainMessage(actionType);
                        mSugoCrawlerHandler.sendMessage(message);
                        return true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }

        // False covers a null handler or URI, a null host, a missing or wrong token, and any
        // caught exception; exceptions from the token check are only printed, not reported.
        return false;
    }
}
