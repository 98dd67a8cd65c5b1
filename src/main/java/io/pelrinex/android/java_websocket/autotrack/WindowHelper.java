/*
 * Classifies a root view in two steps. It first compares the view's class with decor view classes
 * that were looked up once by name through ClassExistHelper, then checks its window layout type.
 * init fills the cached classes on first use, isDecorView calls init, and getWindowPrefix relies
 * on that call so the popup class is already resolved before it is tested.
 */
package io.pelrinex.android.java_websocket.autotrack;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.ClassExistHelper;

/**
 * Names the window a view tree hangs in, as the first segment of an auto-track path:
 * /MainWindow (an activity), /DialogWindow (a dialog or other decor view), /PopupWindow (a popup)
 * or /CustomWindow (a view added to the window manager by hand).
 */
public class WindowHelper {

    private static final String MAIN_WINDOW_PREFIX = "/MainWindow";
    private static final String DIALOG_WINDOW_PREFIX = "/DialogWindow";
    private static final String POPUP_WINDOW_PREFIX = "/PopupWindow";
    private static final String CUSTOM_WINDOW_PREFIX = "/CustomWindow";

    /**
     * The names the phone window's decor view class has had across Android versions.
     */
    private static final String[] DECOR_VIEW_CLASS_NAMES = {
            "com.android.internal.policy.DecorView",
            "com.android.internal.policy.PhoneWindow$DecorView",
            "com.android.internal.policy.impl.PhoneWindow$DecorView",
    };
    private static final String POPUP_DECOR_VIEW_CLASS_NAME = "android.widget.PopupWindow$PopupDecorView";

    /**
     * Null when none of the names resolves, in which case no root counts as a decor view.
     */
    private static Class<?> sDecorViewClass;
    private static Class<?> sPopupDecorViewClass;
    /**
     * Set even when the lookups fail, so a missing class is not searched for again.
     */
    private static boolean sInitialized;

    /**
     * Looks the decor view classes up once.
     */
    public static void init() {
        if (sInitialized) {
            return;
        }
        // The names are tried in order, and the first one that resolves is kept.
        for (String name : DECOR_VIEW_CLASS_NAMES) {
            sDecorViewClass = ClassExistHelper.find(name);
            if (sDecorViewClass != null) {
                break;
            }
        }
        sPopupDecorViewClass = ClassExistHelper.find(POPUP_DECOR_VIEW_CLASS_NAME);
        sInitialized = true;
    }

    public static boolean isDecorView(View rootView) {
        init();
        return sDecorViewClass != null && sDecorViewClass.isInstance(rootView);
    }

    public static String getWindowPrefix(View root) {
        if (isDecorView(root)) {
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (params instanceof WindowManager.LayoutParams) {
                // Only the base application window type counts as the main window. Any other type,
                // such as a dialog's, falls to the dialog prefix.
                return ((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                        ? MAIN_WINDOW_PREFIX : DIALOG_WINDOW_PREFIX;
            }
            // Not attached to the window manager yet: the current activity's own decor view is
            // the main window.
            Activity activity = ActivityUtil.getCurrentActivity();
            return activity != null && activity.getWindow().peekDecorView() == root
                    ? MAIN_WINDOW_PREFIX : DIALOG_WINDOW_PREFIX;
        }
        // Reached only after isDecorView has run init, so the popup class lookup has already been
        // tried.
        if (sPopupDecorViewClass != null && sPopupDecorViewClass.isInstance(root)) {
            return POPUP_WINDOW_PREFIX;
        }
        // Anything not matched above, including a null root, gets the custom prefix, since
        // isInstance of null is false.
        return CUSTOM_WINDOW_PREFIX;
    }
}
