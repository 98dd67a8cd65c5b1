package io.pelrinex.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device.
 */
public class NetworkUtil {

    /**
     * False only when the state can be read (ACCESS_NETWORK_STATE) and no network is connected.
     */
    public static boolean isNetworkAvailable() {
        Context context = ContextUtil.getContext();
        if (null == context) {
            return true;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == cm) {
                return true;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return null != info && info.isConnected();
        } catch (Exception e) {
            return true;
        }
    }
}
