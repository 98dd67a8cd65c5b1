/*
 * Turns UI interaction callbacks into analytics calls on SugoAPI. Views go to SugoAPI.autoTrack,
 * while dialogs and menu items are reduced to a name string for SugoAPI.track. Each public entry
 * point except alertDialogOnClick logs and returns when SugoAPI.isSDKInit() is false;
 * alertDialogOnClick gets that check through viewOnClick.
 */
package io.pelrinex.android.autotrack.hook.provider;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.shadow.AlertControllerShadow;
import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.Util;

public class ViewClickProvider {

    private static final String TAG = "ViewClickProvider";

    private ViewClickProvider() {
    }

    public static void alertDialogOnClick(AlertDialog alertDialog, int which) {
        L.d(TAG, "alertDialogOnClick: which = " + which);
        // A negative which is a dialog button constant (BUTTON_POSITIVE -1, BUTTON_NEGATIVE -2,
        // BUTTON_NEUTRAL -3), looked up with getButton; a button the dialog lacks is skipped.
        if (which < 0) {
            Button button = alertDialog.getButton(which);
            if (button != null) {
                viewOnClick(button);
            }
        } else {
            ListView listView = alertDialog.getListView();
            if (listView != null) {
                // which is an adapter position, but getChildAt takes an index among on-screen
                // rows, hence the subtraction: position 12 with first visible position 10 gives
                // child 2. A position off screen makes getChildAt return null, and that null goes
                // to viewOnClick unchanged.
                View view = listView.getChildAt(which - listView.getFirstVisiblePosition());
                viewOnClick(view);
            }
        }
    }

    public static void alertDialogShow(AlertDialog alertDialog) {
        if (!SugoAPI.isSDKInit()) {
            L.d(TAG, "Autotracker do not initialized successfully");
            return;
        }
        if (alertDialog == null) {
            L.d(TAG, "alertDialogShow: dialog is NULL");
            return;
        }
        SugoAPI.getInstance().track(getAlertDialogName(alertDialog));
    }

    /**
     * The name is the class part from Util.getSimpleClassName, plus "/" and the title when the
     * title is non-empty, else "/" and the message when that is non-empty, else the class part
     * alone. For example, with class part AlertDialog, no title and message "Saved", it yields
     * "AlertDialog/Saved". An exception while reading through AlertControllerShadow is logged and
     * the class part is returned.
     */
    private static String getAlertDialogName(AlertDialog alertDialog) {
        String dialogClassName = Util.getSimpleClassName(alertDialog.getClass());
        try {
            AlertControllerShadow alertController = new AlertControllerShadow(alertDialog);
            CharSequence title = alertController.getTitle();
            if (!TextUtils.isEmpty(title)) {
                return dialogClassName + "/" + title;
            } else {
                CharSequence message = alertController.getMessage();
                if (TextUtils.isEmpty(message)) {
                    return dialogClassName;
                } else {
                    return dialogClassName + "/" + message;
                }
            }
        } catch (Exception e) {
            L.d(TAG, e);
        }

        return dialogClassName;
    }

    public static void onNavigationItemSelected(int itemId) {
        if (!SugoAPI.isSDKInit()) {
            L.d(TAG, "Autotracker do not initialized successfully");
            return;
        }
        Activity activity = ActivityUtil.getCurrentActivity();
        if (activity != null) {
            // findViewById searches only the current activity's views, so an id with no match
            // gives null, which is still passed to autoTrack. With no current activity, nothing is
            // tracked.
            View view = activity.findViewById(itemId);
            SugoAPI.getInstance().autoTrack(view);
        }
    }

    public static void onTabSelected(View view) {
        if (!SugoAPI.isSDKInit()) {
            L.d(TAG, "Autotracker do not initialized successfully");
            return;
        }
        SugoAPI.getInstance().autoTrack(view);
    }

    public static void onTouch(View view) {
        if (view == null) {
            return;
        }
        if (!SugoAPI.isSDKInit()) {
            L.d(TAG, "Autotracker do not initialized successfully");
            return;
        }
        // setClickable(true) changes the view itself before tracking, and the change stays after
        // this call returns.
        view.setClickable(true);
        SugoAPI.getInstance().autoTrack(view);
    }

    public static void viewOnClick(View view) {
        if (!SugoAPI.isSDKInit()) {
            L.d(TAG, "Autotracker do not initialized successfully");
            return;
        }
        SugoAPI.getInstance().autoTrack(view);
    }

    public static void onFocusChange(View view, boolean hasFocus) {
        if (!SugoAPI.isSDKInit()) {
            L.d(TAG, "Autotracker do not initialized successfully");
            return;
        }
        // Only gaining focus is tracked; losing focus does nothing beyond the init check.
        if (hasFocus) {
            SugoAPI.getInstance().autoTrack(view);
        }
    }

    public static void menuItemOnClick(Activity activity, MenuItem item) {
        if (!SugoAPI.isSDKInit()) {
            L.d(TAG, "Autotracker do not initialized successfully");
            return;
        }
        if (activity == null || item == null || item.getTitle() == null) {
            L.d(TAG, "menuItemOnClick: activity, menuItem or its title is NULL");
            return;
        }
        // The event name is the title's text; activity is only null-checked and does not go into
        // the event.
        SugoAPI.getInstance().track(item.getTitle().toString());
    }

    public static void menuItemOnClick(MenuItem item) {
        if (!SugoAPI.isSDKInit()) {
            L.d(TAG, "Autotracker do not initialized successfully");
            return;
        }
        // The two-argument overload repeats the init check, and a null current activity makes it
        // log and return.
        Activity activity = ActivityUtil.getCurrentActivity();
        menuItemOnClick(activity, item);
    }
}
