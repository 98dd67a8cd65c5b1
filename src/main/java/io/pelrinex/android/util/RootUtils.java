/*
 * Guesses root from two signs: a build tagged with test-keys, or an su binary or Superuser package
 * at one of several common paths; the first sign found returns true.
 */
package io.pelrinex.android.util;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted.
 */
public class RootUtils {

    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
            "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su"};

    public static boolean isDeviceRooted() {
        try {
            String tags = Build.TAGS;
            if (null != tags && tags.contains("test-keys")) {
                return true;
            }
            for (String path : SU_PATHS) {
                if (new File(path).exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            // A failing check, such as a file access the system refuses, counts as not rooted.
            return false;
        }
        return false;
    }
}
