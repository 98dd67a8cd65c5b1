package io.pelrinex.android.callmethod;

import android.net.Uri;

import io.pelrinex.android.common.config.ProjectConfig;
import io.pelrinex.android.initialize.SugoInitialize;

/**
 * 连接 socket
 */
public class ConnectSocketMethod {

    public void connectSocket(Uri data) {
        // The Uri is stored even when no crawler exists yet; the editor connection is sent only
        // when one does. Before initialisation getInstance would build the SDK early, so the
        // stored Uri is left to SugoInitialize's constructor.
        if (data != null) {
            ProjectConfig.connectSocketData = data;

            if (SugoAPI.isSDKInit() && SugoInitialize.getInstance().getSugoCrawler() != null) {
                SugoInitialize.getInstance().getSugoCrawler().sendConnectEditor(data);
            }
        }
    }

}
