/*
 * Reads the host app's manifest meta-data and version name through the package manager, returning
 * null or "" instead of throwing.
 */
package io.pelrinex.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the host app's package data.
 */
public class PackageUtil {

    /**
     * The application meta-data of ContextUtil's context, or null when there is none.
     */
    public static Bundle getMetaBundle() {
        // Relies on ContextUtil.init having run; a null context throws inside the try below and
        // yields null.
        Context context = ContextUtil.getContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (Exception e) {
            L.e("PackageUtil", "getMetaBundle: " + e.getMessage());
            return null;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing versionName becomes "", so this method always returns a non-null string.
            return null == info.versionName ? "" : info.versionName;
        } catch (Exception e) {
            L.e("PackageUtil", "getVersionName: " + e.getMessage());
            return "";
        }
    }
}
