/*
 * Finds the fragment currently on screen for three fragment APIs: platform android.app fragments,
 * support v4 fragments and AndroidX fragments. Most lookups scan a FragmentManager's fragment list
 * and return the first match, testing isVisible() for containers switched with show or hide, or
 * getUserVisibleHint() for ViewPager pages. Two lookups pick a list entry by index, and one
 * matches a ViewPager's current item. getAppFragments is the shared source of platform fragments
 * for getAppFragment, the ViewPager lookups and getDialogFragment, and before API 26 it reads a
 * private field by reflection.
 */
package io.pelrinex.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FragmentUtil {

    /**
     * Framelayout在V4包下的Fragment中使用时,如果要选取当前可见的Fragment,只能通过FragmentManager的getFragments的是否可见来决定(isVisible()),
     *  而ViewPager中的Fragment调用isVisible则又不能实时的获得是否可见状态,只能通过getUserVisibleHint()来获得,对于fragment嵌套fragment的情况
     *  只能通过FragmentUtil.getSupportVisibleFragment(fragment);  和 FragmentUtil.getSupportViewPagerVisibleFragment(fragment) 来获得对应的值
     *
     */
    public static Fragment getSupportFragment(Activity activity) {
        // Stays null unless the activity is a FragmentActivity whose support manager lists a
        // visible fragment.
        Fragment currentFragment = null;
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fManager = fragmentActivity.getSupportFragmentManager();
            if (fManager == null) {
                return null;
            }
            /**
             * 一个 activity中有多个Fragment容器的情况：fragment中嵌套fragment
             * Framelayout 里放Fragment的实例后布局发生改变：
             *  只有主动调用 FragmentTransaction 的 show 或者 hide方法才会改变
             * viewpager的滚动 不会自动改变isVisible判断
             *  而过去调用isVisible则不能实时的获得是否可见状态
             */
            List<Fragment> list = fManager.getFragments();
            for (int i = 0; i < list.size(); i++) {
                Fragment fragment = list.get(i);
                // The list may hold null entries, which are skipped; the first visible fragment in
                // list order is returned, so when several are visible the later ones are never
                // reached.
                if (fragment != null && fragment.isVisible()) {
                    currentFragment = fragment;
                    break;
                }
            }
        }
        return currentFragment;
    }

    /**
     * fragment嵌套viewpager再嵌套fragment
     */
    public static Fragment getSupportViewPagerVisibleFragment (Fragment fragment) {
        // Only direct children are searched; a null fragment, or no child with the hint set, gives
        // null.
        if ( fragment != null) {
            FragmentManager childFm = fragment.getChildFragmentManager();
            List<Fragment> fragments = childFm.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment childF = fragments.get(i);
                // For example, with pages A, B and C where only C has the hint set, A and B are
                // passed and C is returned.
                if (childF.getUserVisibleHint()) {
                    return childF;
                }
            }
        }
        return null;
    }

    /**
     * fragment中嵌套fragment
     */
    public static Fragment getSupportVisibleFragment(Fragment fragment) {
        // Same scan as the ViewPager variant but by isVisible(), which suits children switched
        // with show or hide in one container; a null fragment or no visible child gives null.
        if (fragment != null) {
            FragmentManager fManager = fragment.getChildFragmentManager();
            List<Fragment> fragments = fManager.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment f = fragments.get(i);
                if (f.isVisible()) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * AndroidX counterpart of getSupportViewPagerVisibleFragment: the first direct child with
     * getUserVisibleHint() true, or null.
     */
    public static androidx.fragment.app.Fragment getXViewPagerVisibleFragment (androidx.fragment.app.Fragment fragment) {
        if ( fragment != null) {
            androidx.fragment.app.FragmentManager childFm = fragment.getChildFragmentManager();
            List<androidx.fragment.app.Fragment> fragments = childFm.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                androidx.fragment.app.Fragment childF = fragments.get(i);
                if (childF.getUserVisibleHint()) {
                    return childF;
                }
            }
        }
        return null;
    }

    /**
     * AndroidX counterpart of getSupportVisibleFragment: by isVisible(), for children switched
     * with show or hide in a container.
     */
    public static androidx.fragment.app.Fragment getVisibleXFragment(androidx.fragment.app.Fragment fragment) {
        if (fragment != null) {
            androidx.fragment.app.FragmentManager fManager = fragment.getChildFragmentManager();
            List<androidx.fragment.app.Fragment> fragments = fManager.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                androidx.fragment.app.Fragment f = fragments.get(i);
                if (f.isVisible()) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-null platform fragment whose isVisible() is true.
     */
    public static android.app.Fragment getAppFragment(Activity activity) {
        List<android.app.Fragment> fragments =  getAppFragments(activity);
        // getAppFragments returns null only when the activity's platform FragmentManager is null;
        // otherwise it returns an empty list at worst, which leaves the result null below.
        if (fragments == null) {
            return null;
        }
        android.app.Fragment currentFragment = null;
        for (int i = 0; i < fragments.size(); i++) {
            android.app.Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isVisible()) {
                currentFragment = fragment;
                break;
            }
        }
        return currentFragment;
    }


    @SuppressLint("NewApi")
    public static List<android.app.Fragment> getAppFragments(Activity activity) {
        // The activity is dereferenced directly, so it must not be null.
        android.app.FragmentManager fManager = activity.getFragmentManager();
        if (fManager == null) {
            return null;
        }
        List<android.app.Fragment> fragments = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before API 26 the added fragments are only reachable through the private "mAdded" field
            Field fieldAdd = null;
            Class clazz = fManager.getClass();
            // Starts at the manager's runtime class and climbs toward Object, since the field may
            // be declared on a superclass; getDeclaredField throws when a class lacks it, and the
            // empty catch lets the loop move on to the superclass.
            for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
                try {
                    fieldAdd = clazz.getDeclaredField("mAdded");
                    if (fieldAdd != null) {
                        break;
                    }
                } catch (Exception e) {
                }
            }

            // If no class up to Object declares the field, fragments stays null and the empty list
            // below is returned.
            if (fieldAdd != null) {
                fieldAdd.setAccessible(true);
                try {
                    // The cast is unchecked; Field.get hands back the field's own object, so this
                    // is the manager's list itself.
                    fragments = (ArrayList<android.app.Fragment>) fieldAdd.get(fManager);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // From API 26 the public getFragments() supplies the list.
            fragments = fManager.getFragments();
        }

        // Turning null into an empty list lets callers such as getDialogFragment loop over the
        // result without a null check.
        if (fragments == null) {
            return new ArrayList<>();
        }

        return fragments;
    }

    /**
     * AndroidX counterpart of getSupportFragment: the first non-null visible fragment of a
     * FragmentActivity's support manager, else null.
     */
    public static androidx.fragment.app.Fragment getAndroidXFragment (Activity activity) {
        androidx.fragment.app.Fragment currentFragment = null;
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            androidx.fragment.app.FragmentActivity fragmentActivity = (androidx.fragment.app.FragmentActivity) activity;
            androidx.fragment.app.FragmentManager fManager = fragmentActivity.getSupportFragmentManager();
            if (fManager == null) {
                return null;
            }

            List<androidx.fragment.app.Fragment> list = fManager.getFragments();
            for (int i = 0; i < list.size(); i++) {
                androidx.fragment.app.Fragment fragment = list.get(i);
                if (fragment != null && fragment.isVisible()) {
                    currentFragment = fragment;
                    break;
                }
            }
        }
        return currentFragment;
    }

    /**
     * Matches the ViewPager's current item against each fragment's private "mIndex" field. The
     * field is looked up on the first fragment's class and its superclasses; with no fragments
     * the result is null.
     */
    public static android.app.Fragment getAppFragmentByViewPagerX (ViewPager viewPager, Activity activity) {
        int index = viewPager.getCurrentItem();
        android.app.Fragment currentFragment = null;
        // The platform list is read only when the activity is a support FragmentActivity; for any
        // other activity the result is null.
        if (activity instanceof FragmentActivity) {
            List<android.app.Fragment> fragments = getAppFragments(activity);
            if (fragments == null || fragments.isEmpty()) {
                return null;
            }
            Field fieldIndex = null;
            Class clazz = fragments.get(0).getClass();
            // A successful lookup breaks out; a failed one throws and the catch moves to the
            // superclass. Reaching Object leaves fieldIndex null, so the result is null.
            while (clazz != Object.class) {
                try {
                    fieldIndex = clazz.getDeclaredField("mIndex");
                    break;
                } catch (Exception e) {
                    clazz = clazz.getSuperclass();
                }
            }

            if (fieldIndex != null) {
                fieldIndex.setAccessible(true);
                try {
                    for (int i = 0; i < fragments.size(); i++) {
                        android.app.Fragment fragment = fragments.get(i);
                        // The field value is unboxed to int and compared with the current item;
                        // for example, with current item 1 and fragments whose values are 0, 1 and
                        // 2, the second fragment is returned.
                        int fIndex =  (int) fieldIndex.get(fragment);
                        if (fIndex == index) {
                            currentFragment = fragment;
                            break;
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return currentFragment;
    }

    public static android.app.Fragment getAppFragmentByViewPager(Activity activity) {
        android.app.Fragment currentFragment = null;
        // Picks the first platform fragment with getUserVisibleHint() true, again only for a
        // support FragmentActivity; no match gives null.
        if (activity instanceof FragmentActivity) {
            List<android.app.Fragment> fragments = getAppFragments(activity);
            if (fragments != null) {
                for (int i = 0; i < fragments.size(); i++) {
                    android.app.Fragment fragment = fragments.get(i);
                    if (fragment.getUserVisibleHint()) {
                        currentFragment = fragment;
                        break;
                    }
                }
            }
        }
        return currentFragment;
    }

    /**
     * index is used directly as a position in the manager's whole fragment list and is not
     * range-checked: outside 0 to size-1, List.get throws IndexOutOfBoundsException instead of
     * returning null.
     */
    public static androidx.fragment.app.Fragment getFragmentByViewPagerX(Activity activity, int index) {
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            androidx.fragment.app.FragmentActivity fragmentActivity = (androidx.fragment.app.FragmentActivity) activity;
            androidx.fragment.app.FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (fragmentManager == null) {
                return null;
            }
            List<androidx.fragment.app.Fragment> fragments = fragmentManager.getFragments();
            return fragments.get(index);
        }

        return null;
    }

    /**
     * Support-library twin of getFragmentByViewPagerX, with the same unchecked index into the
     * manager's list.
     */
    public static Fragment getSupportFragmentByViewPager(Activity activity, int index) {
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (fragmentManager == null) {
                return null;
            }
            List<Fragment> fragments = fragmentManager.getFragments();
            return fragments.get(index);
        }
        return null;
    }

    /**
     * Returns Object because the match can be a support or a platform DialogFragment. Support
     * fragments are searched first and win, and platform ones are searched only when no support
     * DialogFragment is visible; both searches run only for a FragmentActivity.
     */
    @SuppressLint("NewApi")
    public static Object getDialogFragment(Activity activity) {
        DialogFragment dialogFragment = null;
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fManager = fragmentActivity.getSupportFragmentManager();
            if (fManager == null) {
                return null;
            }
            List<Fragment> list = fManager.getFragments();
            for (int i = 0; i < list.size(); i++) {
                Fragment fragment = list.get(i);
                // A support DialogFragment counts only when isVisible() is true, and the first
                // such one is returned.
                if (fragment != null && fragment instanceof DialogFragment) {
                    dialogFragment = (DialogFragment) fragment;
                    if (dialogFragment.isVisible()) {
                        return fragment;
                    }
                }
            }

            List<android.app.Fragment> appFragments = getAppFragments(activity);
            for (int i = 0; i < appFragments.size(); i++) {
                android.app.Fragment fragment = appFragments.get(i);
                if (fragment != null && fragment instanceof android.app.DialogFragment) {
                    android.app.DialogFragment appDialogFragment = (android.app.DialogFragment) fragment;
                    // A platform DialogFragment counts unless isHidden() is true, a looser test
                    // than the isVisible() used for support ones.
                    if (!appDialogFragment.isHidden()) {
                        return fragment;
                    }
                }
            }
        }

        return null;
    }
}
