/*
 * Recognizes an alert dialog from the platform, the v7 support library or AndroidX, and fetches
 * its buttons, so callers holding a plain Object can work with any of the three. Each method tests
 * the platform class first. It then tests the support and AndroidX classes, each only after
 * ClassExistHelper confirms that check, and returns at the first match.
 */
package io.pelrinex.android.util;

import android.app.AlertDialog;
import android.widget.Button;

public class AlertDialogUtils {

    /**
     * 判断对象是否为 AlertDialog
     * @param object 对象
     * @return 是否为 AlertDialog
     */
    public static boolean isAlertDialog(Object object) {
        if (object instanceof AlertDialog) {
            return true;
        }

        // The support instanceof runs only after ClassExistHelper.instanceOfSupportAlertDialog
        // returns true, and the AndroidX branch below follows the same guard.
        if (ClassExistHelper.instanceOfSupportAlertDialog(object)) {
            if (object instanceof android.support.v7.app.AlertDialog) {
                return true;
            }
        }

        if (ClassExistHelper.instanceOfAndroidXAlertDialog(object)) {
            if (object instanceof androidx.appcompat.app.AlertDialog) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取 AlertDialog 的按钮
     * @param object AlertDialog 对象
     * @param whichButton 取得按钮的类型 DialogInterface.BUTTON_POSITIVE / DialogInterface.BUTTON_NEGATIVE / DialogInterface.BUTTON_NEUTRAL
     * @return 按钮
     */
    public static Button getAlertDialogButton(Object object, int whichButton) {
        if (object instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) object;
            return alertDialog.getButton(whichButton);
        }

        if (ClassExistHelper.instanceOfSupportAlertDialog(object)) {
            if (object instanceof android.support.v7.app.AlertDialog) {
                android.support.v7.app.AlertDialog alertDialog = (android.support.v7.app.AlertDialog) object;
                return alertDialog.getButton(whichButton);
            }
        }

        if (ClassExistHelper.instanceOfAndroidXAlertDialog(object)) {
            if (object instanceof androidx.appcompat.app.AlertDialog) {
                androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) object;
                return alertDialog.getButton(whichButton);
            }
        }
        // An object of none of the three dialog types gives null, as does a null argument, since
        // instanceof is false for null.
        return null;
    }
}
