/*
 * Finds the fragment or dialog fragment the user currently sees in an activity, across the support
 * library, AndroidX and platform android.app fragment APIs. Activity-level lookups take the
 * fragment manager's list and return the first entry that passes a visibility test, isVisible or
 * getUserVisibleHint, the latter for pages hosted in a ViewPager. Child lookups do the same with a
 * given fragment's child manager. Platform fragments are listed through getAppFragments, which
 * uses getFragments from API 26 and reads the hidden mAdded field below it, and
 * getAppFragmentByViewPagerX matches pages by the hidden mIndex field.
 */
package io.pelrinex.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FragmentUtil {

    /**
     * Returns the first visible top-level support fragment in list order, or null when the
     * activity is not a support FragmentActivity or none is visible; child fragments are not
     * searched.
     */
    public static Fragment getSupportFragment(Activity activity) {

        Fragment currentFragment = null;
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (fragmentManager == null) {
                return null;
            }
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment != null && fragment.isVisible()) {
                        currentFragment = fragment;
                        break;
                    }
                }
            }
        }
        return currentFragment;
    }


    /**
     * Below API 26 this returns null outright, since the platform FragmentManager.getFragments
     * exists only from O; getAppFragments reaches older versions by reflection. Only support
     * FragmentActivity hosts are checked, through their platform fragment manager.
     */
    public static android.app.Fragment getAppFragment(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.Fragment currentFragment = null;
            if (activity instanceof FragmentActivity) {
                FragmentActivity fragmentActivity = (FragmentActivity) activity;

                android.app.FragmentManager fragmentManager = fragmentActivity.getFragmentManager();
                if (fragmentManager == null) {
                    return null;
                }
                List<android.app.Fragment> fragments = fragmentManager.getFragments();
                if (fragments != null) {
                    for (int i = 0; i < fragments.size(); i++) {
                        android.app.Fragment fragment = fragments.get(i);
                        if (fragment != null && fragment.isVisible()) {
                            currentFragment = fragment;
                            break;
                        }
                    }
                }
            }
            return currentFragment;
        }

        return null;
    }

    /**
     * 获取Fragment中的对象
     */
    public static Fragment getSupportViewPagerVisibleFragment(Fragment fragment) {
        // Picks the first child whose user-visible hint is true. Pager adapters set that hint on
        // the current page, while neighbouring pages stay added and so cannot be told apart by
        // isVisible. A null fragment gives null.
        if (fragment != null) {
            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            if (fragmentList != null) {
                for (int i = 0; i < fragmentList.size(); i++) {
                    if (fragmentList.get(i) != null && fragmentList.get(i).getUserVisibleHint()) {
                        return fragmentList.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取Fragment中的对象
     */
    public static Fragment getSupportVisibleFragment(Fragment fragment) {
        // Uses isVisible instead, so when several children are visible the first in the child
        // manager's list wins.
        if (fragment != null) {
            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            if (fragmentList != null) {
                for (int i = 0; i < fragmentList.size(); i++) {
                    if (fragmentList.get(i) != null && fragmentList.get(i).isVisible()) {
                        return fragmentList.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * AndroidX form of getSupportViewPagerVisibleFragment: returns the first child whose
     * user-visible hint is true, or null.
     */
    public static androidx.fragment.app.Fragment getXViewPagerVisibleFragment(androidx.fragment.app.Fragment fragment) {
        if (fragment != null) {
            androidx.fragment.app.FragmentManager fragmentManager = fragment.getChildFragmentManager();
            List<androidx.fragment.app.Fragment> fragmentList = fragmentManager.getFragments();
            if (fragmentList != null) {
                for (int i = 0; i < fragmentList.size(); i++) {
                    if (fragmentList.get(i).getUserVisibleHint()) {
                        return fragmentList.get(i);
                    }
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
            androidx.fragment.app.FragmentManager fragmentManager = fragment.getChildFragmentManager();
            List<androidx.fragment.app.Fragment> fragmentList = fragmentManager.getFragments();
            if (fragmentList != null) {
                for (int i = 0; i < fragmentList.size(); i++) {
                    if (fragmentList.get(i).isVisible()) {
                        return fragmentList.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 这里会通过反射读取隐藏字段 mAdded
     */
    @SuppressLint("NewApi")
    public static List<android.app.Fragment> getAppFragments(Activity activity) {

        // The cast needs a FragmentActivity; each caller in this class checks for one before
        // calling.
        FragmentActivity fragmentActivity = (FragmentActivity) activity;

        android.app.FragmentManager fragmentManager = fragmentActivity.getFragmentManager();
        if (fragmentManager == null) {
            return null;
        }

        List<android.app.Fragment> fragments = null;
        // API 26 以下没有 getFragments()，通过反射读取 mAdded
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Field field = null;
            // Walks up from the manager's runtime class to just below Object, since mAdded may be
            // declared on a superclass. getDeclaredField throws for a missing name, the empty
            // catch moves on, and field stays null if no class declares it.
            for (Class<?> clazz = fragmentManager.getClass();
                 clazz != Object.class;
                 clazz = clazz.getSuperclass()) {
                try {
                    field = clazz.getDeclaredField("mAdded");
                    if (field != null) {
                        break;
                    }
                } catch (Exception e) {
                }
            }

            if (field != null) {
                field.setAccessible(true);
                try {
                    // Reflection hands back the list object held by the manager itself, not a
                    // copy.
                    fragments = (ArrayList<android.app.Fragment>) field.get(fragmentManager);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } else {
            fragments = fragmentManager.getFragments();
        }


        // Past the manager check, a missing field or a failed read gives an empty list, so callers
        // can loop over the result without a null check.
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        return fragments;

    }

    /**
     * 判断获取可视的androidx fragment
     *
     * @param activity 当前界面
     * @return 可视的androidx fragment
     */
    public static androidx.fragment.app.Fragment getAndroidXFragment(Activity activity) {
        // Same first-visible rule as getSupportFragment, applied to the AndroidX support fragment
        // manager.
        androidx.fragment.app.Fragment currentFragment = null;
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            androidx.fragment.app.FragmentActivity fragmentActivity = (androidx.fragment.app.FragmentActivity) activity;

            androidx.fragment.app.FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (fragmentManager == null) {
                return null;
            }
            List<androidx.fragment.app.Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (int i = 0; i < fragments.size(); i++) {
                    androidx.fragment.app.Fragment fragment = fragments.get(i);
                    if (fragment != null && fragment.isVisible()) {
                        currentFragment = fragment;
                        break;
                    }
                }
            }
        }
        return currentFragment;
    }

    /**
     * 获取 android.app 的 fragment, 通过反射读取 mIndex，返回与 currentItem 相同的 fragment
     *
     * @param currentItem 当前fragment mIndex
     * @param activity    当前界面
     * @return viewpager下的fragment对象
     */
    public static android.app.Fragment getAppFragmentByViewPagerX(int currentItem, Activity activity) {
        // mIndex is looked up once on the first fragment's class hierarchy and then read from
        // every fragment in the list. Example: with currentItem 2 and fragments whose mIndex
        // values are 0, 1, 2, the third is returned; with no match the result is null.
        if (activity instanceof FragmentActivity) {
            List<android.app.Fragment> fragments = FragmentUtil.getAppFragments(activity);
            if (fragments != null && !fragments.isEmpty()) {
                android.app.Fragment queryFragment = fragments.get(0);
                Field field = null;
                for (Class<?> clazz = queryFragment.getClass();
                     clazz != Object.class;
                     clazz = clazz.getSuperclass()) {
                    try {
                        field = clazz.getDeclaredField("mIndex");
                        if (field != null) {
                            break;
                        }
                    } catch (Exception e) {
                    }
                }

                if (field != null) {
                    {
                        field.setAccessible(true);
                        try {
                            for (int j = 0; j < fragments.size(); j++) {
                                android.app.Fragment fragment = fragments.get(j);
                                // field.get returns the int boxed, and the cast unboxes it for the
                                // comparison with currentItem.
                                int index = (int) field.get(fragment);
                                if (index == currentItem) {
                                    return fragment;
                                }
                            }
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
        return null;
    }

    /**
     * 获取 android.app 的 fragment, viewpager下面的fragment的获取方式
     *
     * @param activity 当前界面
     * @return viewpager下的fragment对象
     */
    public static android.app.Fragment getAppFragmentByViewPager(Activity activity) {
        // Returns the first platform fragment whose user-visible hint is set, from the list
        // getAppFragments builds for this API level.
        android.app.Fragment currentFragment = null;
        if (activity instanceof FragmentActivity) {
            List<android.app.Fragment> fragments = FragmentUtil.getAppFragments(activity);
            if (fragments != null) {
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i).getUserVisibleHint()) {
                        currentFragment = fragments.get(i);
                        break;
                    }
                }
            }
        }
        return currentFragment;
    }

    /**
     * 获取androidx的fragment, viewpager下面的fragment的获取方式
     *
     * @param currentItem 当前页索引（未使用）
     * @param activity    当前界面
     * @return viewpager下的fragment对象
     */
    public static androidx.fragment.app.Fragment getFragmentByViewPagerX(Activity activity, int currentItem) {
        // Loops over the top-level AndroidX fragments and returns the first whose user-visible
        // hint is set.
        if (activity instanceof androidx.fragment.app.FragmentActivity) {
            androidx.fragment.app.FragmentActivity fragmentActivity = (androidx.fragment.app.FragmentActivity) activity;
            androidx.fragment.app.FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (fragmentManager == null) {
                return null;
            }
            List<androidx.fragment.app.Fragment> fragments = fragmentManager.getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i).getUserVisibleHint()) {
                    return fragments.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 获取support包的fragment, viewpager下面的fragment的获取方式
     *
     * @param currentItem 当前页索引（未使用）
     * @param activity    当前界面
     * @return viewpager下的fragment对象
     */
    public static Fragment getSupportFragmentByViewPager(Activity activity, int currentItem) {
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (fragmentManager == null) {
                return null;
            }
            List<Fragment> fragments = fragmentManager.getFragments();
            // The null test is part of the loop condition, so a null list just ends the loop and
            // the method returns null.
            for (int i = 0; fragments != null && i < fragments.size(); i++) {
                if (fragments.get(i).getUserVisibleHint()) {
                    return fragments.get(i);
                }
            }
        }
        return null;
    }

    /**
     * 获取 弹出dialog
     *
     * @param activity 当前界面
     * @return Object
     */
    @SuppressLint("NewApi")
    public static Object getDialogFragment(Activity activity) {
        // Support dialog fragments are checked first and must pass isVisible; only when none does
        // are platform dialog fragments checked, and those count when not hidden. The return type
        // is Object because the result may be of either kind.
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (fragmentManager == null) {
                return null;
            }
            List<Fragment> fragments = fragmentManager.getFragments();
            for (int i = 0; fragments != null && i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                if (fragment != null && fragment instanceof DialogFragment) {
                    DialogFragment dialogFragment = (DialogFragment) fragment;
                    if (dialogFragment.isVisible()) {
                        return fragment;
                    }
                }
            }
            // Reached only for a support FragmentActivity, which the cast inside getAppFragments
            // requires.
            List<android.app.Fragment> appFragments = FragmentUtil.getAppFragments(activity);
            if (appFragments != null) {
                for (int i = 0; i < appFragments.size(); i++) {
                    android.app.Fragment fragment = appFragments.get(i);
                    if (fragment instanceof android.app.DialogFragment) {
                        android.app.DialogFragment dialogFragment = (android.app.DialogFragment) fragment;
                        if (!dialogFragment.isHidden()) {
                            return fragment;
                        }
                    }
                }
            }
        }
        return null;
    }
}
