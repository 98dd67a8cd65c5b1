/*
 * Lets callers handle a dialog that is either the platform or the support v7 AlertDialog alike:
 * one method tests for either type, the other casts to the matching one and forwards the button
 * request to its getButton.
 */
package io.pelrinex.android.util;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class AlertDialogUtils {

    /**
     * Null is an instance of neither class, so it gives false.
     */
    public static boolean isAlertDialog(Object object) {
        if(object instanceof AlertDialog) {
            return true;
        }
        if(object instanceof android.support.v7.app.AlertDialog) {
            return true;
        }
        return false;
    }

    /**
     * which is passed unchanged to getButton; any other object, null included, gives null.
     */
    public static Button getAlertDialogButton(Object object, int which) {
        if(object instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) object;
            return alertDialog.getButton(which);
        }

        if(object instanceof android.support.v7.app.AlertDialog) {
            android.support.v7.app.AlertDialog alertDialog = (android.support.v7.app.AlertDialog) object;
            return alertDialog.getButton(which);
        }

        return null;
    }

    public static View getAlertDialogView(ViewGroup decorView) {
        int count = decorView.getChildCount();
        for(int i = 0; i < count; i++) {
            decorView.getChildAt(i);
            Log.e("TbsReaderView", "getAlertDialogView: ");
        }

        return null;
    }
}
