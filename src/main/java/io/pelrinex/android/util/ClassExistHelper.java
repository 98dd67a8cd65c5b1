/*
 * Lets the SDK test objects against classes of optional libraries without linking to them. Each
 * class is resolved once by name when this helper loads, and every instanceOf check goes through
 * isInstance, which is false when the class is absent. instanceOfRecyclerView adds a fallback that
 * walks the object's superclasses for a class named RecyclerView and caches it with its
 * getChildAdapterPosition method. invokeCRVGetChildAdapterPositionMethod uses that cache, so it
 * returns a position only after such a class has been found.
 */
package io.pelrinex.android.util;

import android.view.View;

import io.pelrinex.android.data.AnalyticsMessages;

import java.lang.reflect.Method;

/**
 * Tells whether an object is of a class from an optional library (X5 and UC web views, the
 * support library, AndroidX). Each class is looked up by its name once and kept, so an app that
 * lacks a library still works: the checks for it are then false.
 */
public class ClassExistHelper {

    /**
     * Resolved during static initialisation; a null here makes the matching instanceOf method
     * always return false.
     */
    private static final Class<?> sX5WebView = find("com.tencent.smtt.sdk.WebView");
    private static final Class<?> sUCWebView = find("com.uc.webview.export.WebView");
    private static final Class<?> sSupportFragment = find("android.support.v4.app.Fragment");
    private static final Class<?> sAndroidXFragment = find("androidx.fragment.app.Fragment");
    private static final Class<?> sSupportViewPager = find("android.support.v4.view.ViewPager");
    private static final Class<?> sAndroidXViewPager = find("androidx.viewpager.widget.ViewPager");
    private static final Class<?> sSupportRecyclerView = find("android.support.v7.widget.RecyclerView");
    private static final Class<?> sAndroidXRecyclerView = find("androidx.recyclerview.widget.RecyclerView");
    private static final Class<?> sSupportFragmentActivity = find("android.support.v4.app.FragmentActivity");
    private static final Class<?> sAndroidXFragmentActivity = find("androidx.fragment.app.FragmentActivity");
    private static final Class<?> sSupportAlertDialog = find("android.support.v7.app.AlertDialog");
    private static final Class<?> sAndroidXAlertDialog = find("androidx.appcompat.app.AlertDialog");
    private static final Class<?> sSupportSwipeRefreshLayout = find("android.support.v4.widget.SwipeRefreshLayout");
    private static final Class<?> sAndroidXSwipeRefreshLayout = find("androidx.swiperefreshlayout.widget.SwipeRefreshLayout");

    /**
     * True once instanceOfRecyclerView has met a RecyclerView of neither library (a class named
     * RecyclerView with a getChildAdapterPosition(View) method, e.g. a copy inside another
     * library); its method is kept for invokeCRVGetChildAdapterPositionMethod.
     */
    public static boolean sHasCustomRecyclerView = false;
    /**
     * Set together with sCRVGetChildAdapterPositionMethod and sHasCustomRecyclerView, and only by
     * instanceOfRecyclerView; a later match of another class replaces the earlier one.
     */
    private static Class<?> sCustomRecyclerView;
    private static Method sCRVGetChildAdapterPositionMethod;

    /**
     * The class of that name, not initialised, or null when the app lacks it.
     */
    public static Class<?> find(String className) {
        try {
            // Passing false loads the class without running its static initialisers; any
            // Throwable, linkage errors included, yields null, so a missing library never stops
            // this helper from loading.
            return Class.forName(className, false, ClassExistHelper.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
    }

    private static boolean isInstance(Class<?> clazz, Object object) {
        // The null check makes absent libraries answer false; isInstance is also false for a null
        // object.
        return clazz != null && clazz.isInstance(object);
    }

    public static boolean instanceOfX5WebView(Object object) {
        return isInstance(sX5WebView, object);
    }

    public static boolean instanceOfUCWebView(Object object) {
        return isInstance(sUCWebView, object);
    }

    public static boolean instanceOfSupportFragment(Object object) {
        return isInstance(sSupportFragment, object);
    }

    public static boolean instanceOfAndroidXFragment(Object object) {
        return isInstance(sAndroidXFragment, object);
    }

    public static boolean instanceOfSupportViewPager(Object object) {
        return isInstance(sSupportViewPager, object);
    }

    public static boolean instanceOfAndroidXViewPager(Object object) {
        return isInstance(sAndroidXViewPager, object);
    }

    public static boolean instanceOfSupportRecyclerView(Object object) {
        return isInstance(sSupportRecyclerView, object);
    }

    public static boolean instanceOfAndroidXRecyclerView(Object object) {
        return isInstance(sAndroidXRecyclerView, object);
    }

    /**
     * A RecyclerView of the support library, of AndroidX, or of another package (see
     * sHasCustomRecyclerView).
     */
    public static boolean instanceOfRecyclerView(Object object) {
        if (instanceOfAndroidXRecyclerView(object) || instanceOfSupportRecyclerView(object)) {
            return true;
        }
        // Checked after the library tests, which already handle null, and before getClass, which
        // would throw on null.
        if (object == null) {
            return false;
        }
        // Reuses the cached class, skipping the superclass walk for later views of the same type.
        if (isInstance(sCustomRecyclerView, object)) {
            return true;
        }
        // Walks from the object's own class upward and stops before View, so View itself is never
        // examined. Example: for MyList extends RecyclerView extends ViewGroup, MyList is checked
        // first, then RecyclerView, where the name matches.
        for (Class<?> clazz = object.getClass(); clazz != null && clazz != View.class; clazz = clazz.getSuperclass()) {
            if ("RecyclerView".equals(clazz.getSimpleName())) {
                try {
                    // getMethod also finds inherited public methods; the first class named
                    // RecyclerView that lacks it ends the search with false rather than going
                    // further up.
                    Method method = clazz.getMethod("getChildAdapterPosition", View.class);
                    sCustomRecyclerView = clazz;
                    sCRVGetChildAdapterPositionMethod = method;
                    sHasCustomRecyclerView = true;
                    return true;
                } catch (NoSuchMethodException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The adapter position of childView in a RecyclerView of another package, or -1.
     */
    public static int invokeCRVGetChildAdapterPositionMethod(View customRecyclerView, View childView) {
        try {
            // Returns -1 when no custom class has been found yet or the view is not an instance of
            // it.
            if (sCRVGetChildAdapterPositionMethod != null && isInstance(sCustomRecyclerView, customRecyclerView)) {
                // Unboxes the Integer result; a null return or a failing invoke lands in the
                // catch, which reports the exception and yields -1.
                return (Integer) sCRVGetChildAdapterPositionMethod.invoke(customRecyclerView, childView);
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
        return -1;
    }

    public static boolean instanceOfSupportFragmentActivity(Object object) {
        return isInstance(sSupportFragmentActivity, object);
    }

    public static boolean instanceOfAndroidXFragmentActivity(Object object) {
        return isInstance(sAndroidXFragmentActivity, object);
    }

    public static boolean instanceOfSupportAlertDialog(Object object) {
        return isInstance(sSupportAlertDialog, object);
    }

    public static boolean instanceOfAndroidXAlertDialog(Object object) {
        return isInstance(sAndroidXAlertDialog, object);
    }

    public static boolean instanceOfSupportSwipeRefreshLayout(Object object) {
        return isInstance(sSupportSwipeRefreshLayout, object);
    }

    public static boolean instanceofAndroidXSwipeRefreshLayout(Object object) {
        return isInstance(sAndroidXSwipeRefreshLayout, object);
    }
}
