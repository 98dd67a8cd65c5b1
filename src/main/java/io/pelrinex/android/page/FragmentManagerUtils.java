/*
 * Returns the fragment that PageProvider currently reports, but only when the current activity has
 * a fragment bound in PageProvider; otherwise both methods return null. getFragmentName gives that
 * fragment's canonical class name, and getFragment gives the fragment object itself.
 */
package io.pelrinex.android.page;

import io.pelrinex.android.util.ActivityUtil;

public class FragmentManagerUtils {
    /**
     * 获取fragment名称
     */
    public static String getFragmentName() {
        if (null == PageProvider.get().getBoundFragment(ActivityUtil.getCurrentActivity())) {
            return null;
        }
        // The binding check above and the fragment returned here come from different state.
        // curSuperFragment is the fragment last measured for a page view, which is not necessarily
        // the one bound to this activity.
        SuperFragment<?> curFragment = PageProvider.get().getCurSuperFragment();
        if (null != curFragment && null != curFragment.getRealFragment()) {
            return curFragment.getRealFragment().getClass().getCanonicalName();
        }
        return null;
    }

    /**
     * 获取当前的真实fragment
     */
    public static Object getFragment() {
        if (null == PageProvider.get().getBoundFragment(ActivityUtil.getCurrentActivity())) {
            return null;
        }
        SuperFragment<?> curFragment = PageProvider.get().getCurSuperFragment();
        if (null != curFragment && null != curFragment.getRealFragment()) {
            return curFragment.getRealFragment();
        }
        return null;
    }
}
