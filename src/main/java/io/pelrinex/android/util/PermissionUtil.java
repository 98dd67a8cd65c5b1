/*
 * Reports whether a runtime permission is granted, using whichever ContextCompat class exists at
 * runtime. The support-library class is tried first, then the AndroidX one. The answer is granted
 * when neither class exists or no context is given.
 */
package io.pelrinex.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    /**
     * Any Throwable, including linkage errors, counts as the class being absent.
     */
    private static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 判断是否有权限
     */
    public static boolean checkHasPermission(Context context, String permission) {
        // A null context is reported as granted rather than denied.
        if (context == null) {
            return true;
        }
        String androidXContextCompatClass = "androidx.core.content.ContextCompat";
        String supportContextCompatClass = "android.support.v4.content.ContextCompat";
        boolean hasContextCompatV4 = PermissionUtil.hasClass(supportContextCompatClass);
        if (hasContextCompatV4) {
            return ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED;
        }
        boolean hasContextCompatX = PermissionUtil.hasClass(androidXContextCompatClass);
        if (hasContextCompatX) {
            return androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }
}
