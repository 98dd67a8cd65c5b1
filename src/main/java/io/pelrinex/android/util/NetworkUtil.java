/*
 * Reports whether the device has a connected network, and answers true when the state cannot be
 * read.
 */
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
        try {
            ConnectivityManager cm = (ConnectivityManager) ContextUtil.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return null != info && info.isConnected();
        } catch (Exception e) {
            // Any failure, such as a missing permission or a null context before init, counts as
            // online.
            return true;
        }
    }
}
