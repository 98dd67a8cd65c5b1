/*
 * Tracks which fragments the user can see, using lifecycle callbacks that SuperFragment wrappers
 * forward to this singleton, and turns those changes into page-view and page-stay events sent
 * through SugoAPI. Every hook ends in dispatchUserVisibleHint, which flips the wrapper's
 * userVisible flag only on a real change, passes the change on to shown child fragments, and calls
 * onVisible or onInvisible. Those two collect calls that arrive within DELAY_Mill ms and send one
 * event per burst from a Handler on the calling thread's Looper. The state kept across calls is
 * the activity-to-fragment map, the current fragment and the start time of the latest page view,
 * all plain fields of the singleton.
 */
package io.pelrinex.android.page;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.data.SugoPageManager;
import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.ClassExistHelper;
import io.pelrinex.android.util.L;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PageProvider {

    private final static String TAG = "PageProvider";

    /**
     * Holder class: the instance is created when get() first loads it.
     */
    private static class SingleInstance {
        private static final PageProvider INSTANCE = new PageProvider();
    }

    public static PageProvider get() {
        return SingleInstance.INSTANCE;
    }

    private PageProvider() {
    }

    /**
     * Milliseconds a visibility change waits, so that changes in one burst give a single event;
     * event_time is also moved back by this much for each fragment in the burst.
     */
    public static final int DELAY_Mill = 180;
    /**
     * Bursts of visible and invisible fragments in the order they were dispatched; each list is
     * emptied by the runnable that sends its event.
     */
    private List<SuperFragment<?>> visibleFragments = new ArrayList<>();
    private List<SuperFragment<?>> inVisibleFragments = new ArrayList<>();
    /**
     * One bound fragment per activity. Binding another fragment to the same activity replaces the
     * first, and onDestroyView removes the entry for that activity whichever fragment it holds.
     */
    private Map<Activity, SuperFragment> activityFragmentMap = new HashMap<>();

    /**
     * Set by sendPageEvent for any fragment it measures, even one that fails the 2/3 test; cleared
     * only when no activity has a bound fragment any more.
     */
    private SuperFragment<?> curSuperFragment;
    /**
     * Zero until the first page view and never reset, so a stay event measures from the latest
     * page view of any fragment.
     */
    private double mBrowserTime;//页面浏览开始的时间(秒)

    /**
     * fragment setUserVisibleHint
     */
    public void setUserVisibleHint(SuperFragment<?> superFragment, boolean isVisibleToUser) {
        if (superFragment == null) {
            return;
        }
        // 如果 view 创建后, 并且 isVisibleToUser 发生改变时, 处理
        if (superFragment.isViewCreated()) {
            if (isVisibleToUser && !superFragment.isUserVisible()) {
                dispatchUserVisibleHint(superFragment, true);
            } else if (!isVisibleToUser && superFragment.isUserVisible()) {
                dispatchUserVisibleHint(superFragment, false);
            }
        }
    }

    /**
     * fragment onCreatedView
     */
    public void onCreateView(SuperFragment<?> superFragment) {
        if (superFragment == null) {
            return;
        }
        superFragment.setViewCreated(true);
    }

    /**
     * @param isVisibleToUser 用户是否可见 (可以显示在屏幕上)
     */
    private void dispatchUserVisibleHint(SuperFragment<?> superFragment, boolean isVisibleToUser) {
        if (superFragment == null) {
            return;
        }
        //处理父可见, 子不可见问题
        if (isVisibleToUser && !isParentVisible(superFragment)) {
            return;
        }
        //防止重复调用, 即如果当前状态与要设置的状态相同, 不做处理
        if (superFragment.isUserVisible() == isVisibleToUser) {
            return;
        }
        // Set before the children are dispatched, so that by then this fragment already reports
        // itself visible to their parent check.
        superFragment.setUserVisible(isVisibleToUser);
        //分发事件
        if (isVisibleToUser) {
            // The first-visible flag is cleared once here and reset only in onDestroyView.
            if (superFragment.isFirstVisible()) {
                superFragment.setFirstVisible(false);
                onVisible(superFragment, true);
            } else {
                onVisible(superFragment, false);
            }
            // On show the parent is queued before its children, so onVisible, which reports the
            // last fragment queued, reports a child.
            dispatchChildVisibleState(superFragment, true);
        } else {
            // On hide the children are queued before the parent, so onInvisible, which reports the
            // first fragment queued, also reports a child.
            dispatchChildVisibleState(superFragment, false);
            onInvisible(superFragment);
        }
    }

    /**
     * 判断父 fragment 对于用户是不是可见的
     */
    private boolean isParentVisible(SuperFragment<?> superFragment) {
        // A null wrapper counts as having a visible parent.
        if (superFragment == null) {
            return true;
        }
        SuperFragment<?> parentFragment = superFragment.getParentFragment();
        //根据 parentFragment 是否可见判断 childFragment 是否真正可见
        if (parentFragment != null) {
            return parentFragment.isUserVisible();
        } else {
            // A fragment in an activity: its parent, the activity, counts as visible. Its own
            // isVisible() is still false at onActivityCreated, before its view is attached.
            return true;
        }
    }

    /**
     * 一个Activity绑定一个Fragment，绑定后不再单独追踪该Activity
     */
    public void onActivityCreated(SuperFragment<?> superFragment) {
        if (superFragment == null) {
            return;
        }
        activityFragmentMap.put(superFragment.getActivity(), superFragment);
        if (activityFragmentMap.size() > 0) {
            SugoAPI.getInstance().disableTraceActivity(superFragment.getActivity());
        }

        //如果 getUserVisibleHint 且没有隐藏, 分发可见事件
        if (!superFragment.isHidden() && superFragment.getUserVisibleHint()) {
            dispatchUserVisibleHint(superFragment, true);
        }
    }

    /**
     * Fragment show/hide
     */
    public void onHiddenChanged(SuperFragment<?> superFragment, boolean hidden) {
        if (superFragment == null) {
            return;
        }
        if (hidden) {
            dispatchUserVisibleHint(superFragment, false);
        } else {
            dispatchUserVisibleHint(superFragment, true);
        }
    }

    /**
     * Fragment onResume
     */
    public void onResume(SuperFragment<?> superFragment) {
        if (superFragment == null) {
            return;
        }
        // 显示中
        if (!superFragment.isFirstVisible()
                && !superFragment.isHidden()
                && !superFragment.isUserVisible()
                && superFragment.getUserVisibleHint()) {
            dispatchUserVisibleHint(superFragment, true);
        }
    }

    /**
     * Fragment onPause
     */
    public void onPause(SuperFragment<?> superFragment) {
        if (superFragment == null) {
            return;
        }
        // Hides only a fragment that is currently visible and hinted visible, mirroring the check
        // in onResume.
        if (superFragment.isUserVisible() && superFragment.getUserVisibleHint()) {
            dispatchUserVisibleHint(superFragment, false);
        }
    }

    /**
     * Fragment destroyView
     */
    public void onDestroyView(SuperFragment<?> superFragment) {
        if (superFragment == null) {
            return;
        }
        // Removes whatever fragment is bound to this activity, even if it is a different one.
        activityFragmentMap.remove(superFragment.getActivity());
        //将 fragment 重置为首次可见以及 view 未创建状态,
        //   否则再次回来时不会再分发事件
        superFragment.setFirstVisible(true);
        superFragment.setViewCreated(false);
        // Once no activity has a bound fragment, the current fragment is cleared and
        // removeTraceActivity is called for this fragment's activity.
        if (activityFragmentMap.size() == 0) {
            //清空当前显示fragment
            curSuperFragment = null;
            SugoAPI.getInstance().removeTraceActivity(superFragment.getActivity());
        }
    }

    public SuperFragment<?> getCurSuperFragment() {
        return curSuperFragment;
    }

    /**
     * 返回该 Activity 绑定的真实 fragment, 没有则返回 null
     */
    public Object getBoundFragment(Activity activity) {
        // An activity with no bound fragment gives null.
        SuperFragment<?> superFragment = activityFragmentMap.get(activity);
        return superFragment == null ? null : superFragment.getRealFragment();
    }

    /**
     * 根据条件分发子 fragment 里面的可见事件
     *
     * @param visible true : 分发可见; false : 分发不可见
     */
    private void dispatchChildVisibleState(SuperFragment<?> superFragment, boolean visible) {
        // Fragment families are tried in this order: platform, AndroidX, support library. Only the
        // first one that matches and is added has its children visited.
        if (superFragment.getRealFragment() instanceof Fragment
                && ((Fragment) superFragment.getRealFragment()).isAdded()) {
            FragmentManager fragmentManager = ((Fragment) superFragment.getRealFragment()).getChildFragmentManager();
            if (fragmentManager != null) {
                List<Fragment> fragments = null;
                // The platform getFragments exists from API 26; below that the list stays null and
                // no child is visited.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    fragments = fragmentManager.getFragments();
                }
                if (fragments == null || fragments.isEmpty()) {
                    return;
                }
                for (Fragment fragment : fragments) {
                    // 显示中的 fragment
                    if (!fragment.isHidden() && fragment.getUserVisibleHint()) {
                        dispatchUserVisibleHint(SuperFragment.make(fragment), visible);
                    }
                }
            }
        } else if (ClassExistHelper.instanceOfAndroidXFragment(superFragment.getRealFragment()) && ((androidx.fragment.app.Fragment) superFragment.getRealFragment()).isAdded()) {
            androidx.fragment.app.FragmentManager fragmentManager = ((androidx.fragment.app.Fragment) superFragment.getRealFragment()).getChildFragmentManager();
            if (fragmentManager != null) {
                List<androidx.fragment.app.Fragment> fragments = fragmentManager.getFragments();
                if (fragments == null || fragments.isEmpty()) {
                    return;
                }
                for (androidx.fragment.app.Fragment fragment : fragments) {
                    if (!fragment.isHidden() && fragment.getUserVisibleHint()) {
                        dispatchUserVisibleHint(SuperFragment.makeX(fragment), visible);
                    }
                }
            }
        } else if (ClassExistHelper.instanceOfSupportFragment(superFragment.getRealFragment()) && ((android.support.v4.app.Fragment) superFragment.getRealFragment()).isAdded()) {
            android.support.v4.app.FragmentManager fragmentManager = ((android.support.v4.app.Fragment) superFragment.getRealFragment()).getChildFragmentManager();
            if (fragmentManager != null) {
                List<android.support.v4.app.Fragment> fragments = fragmentManager.getFragments();
                if (fragments == null || fragments.isEmpty()) {
                    return;
                }
                for (android.support.v4.app.Fragment fragment : fragments) {
                    if (!fragment.isHidden() && fragment.getUserVisibleHint()) {
                        dispatchUserVisibleHint(SuperFragment.make(fragment), visible);
                    }

                }
            }
        }
    }

    /**
     * 可见
     */
    protected void onVisible(final SuperFragment<?> superFragment, final boolean isFirstVisible) {
        // Example: a parent and then its child shown in one burst give [parent, child]. The
        // parent's runnable sees the child last and returns without clearing; the child's runnable
        // sends the child's page view with size 2 and then clears the list.
        visibleFragments.add(superFragment);
        // Bound to the calling thread's Looper, so that thread must have one, and the runnable
        // later runs on it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (visibleFragments.size() > 1) {
                    SuperFragment<?> fragment = visibleFragments.get(visibleFragments.size() - 1);
                    if (superFragment != fragment) {
                        return;
                    }
                    Log.d(TAG, "是否第一次可见 = " + isFirstVisible + " onVisible: " + fragment.getRealFragment().getClass().getName());
                    sendPageEvent(fragment, visibleFragments.size());
                } else {
                    Log.d(TAG, "是否第一次可见 = " + isFirstVisible + " onVisible: " + superFragment.getRealFragment().getClass().getName());
                    sendPageEvent(superFragment, 1);
                }
                // A burst ends here; an early return above leaves the list for the last fragment's
                // runnable to send and clear.
                visibleFragments.clear();
            }
        }, DELAY_Mill);
    }

    /**
     * 不可见
     */
    protected void onInvisible(final SuperFragment<?> superFragment) {
        // Invisible batching reports the first fragment added, from the last one's runnable.
        // Example: child then parent hidden together gives [child, parent]. The child's runnable
        // returns, and the parent's sends the child's stay event with size 2.
        inVisibleFragments.add(superFragment);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inVisibleFragments.size() > 1) {
                    SuperFragment<?> fragment = inVisibleFragments.get(0);
                    if (superFragment != inVisibleFragments.get(inVisibleFragments.size() - 1)) {
                        return;
                    }
                    Log.d(TAG, "onInvisible: " + fragment.getRealFragment().getClass().getName());
                    sendPauseEvent(fragment, inVisibleFragments.size());
                } else {
                    Log.d(TAG, "onInvisible: " + superFragment.getRealFragment().getClass().getName());
                    sendPauseEvent(superFragment, 1);
                }
                inVisibleFragments.clear();
            }
        }, DELAY_Mill);
    }

    /**
     * 发送页面浏览事件,页面当前占据整个屏幕的2/3时才判断为当前该fragment进入页面浏览事件
     */
    private void sendPageEvent(SuperFragment<?> superFragment, int size) {
        try {
            int pageWidth = 0;
            int pageHeight = 0;
            // Without a current activity nothing is sent, and curSuperFragment keeps its value.
            Activity activity = ActivityUtil.getCurrentActivity();
            if (activity == null) {
                return;
            }
            View page = activity.getWindow().getDecorView();
            pageWidth = page.getWidth();
            pageHeight = page.getHeight();
            int width = pageWidth;//默认取页面的宽高
            int height = pageHeight;
            // A fragment without a view is measured as the whole window, so it always passes the
            // 2/3 test.
            if (superFragment.getView() != null) {
                width = superFragment.getView().getWidth();
                height = superFragment.getView().getHeight();
            }
            curSuperFragment = superFragment;
            L.d(TAG, "page的width=" + pageWidth + "  page的height=" + pageHeight + "  fragment的width=" + width + "  fragment的height=" + height);
            // Example: a 1080x1920 window needs 1,382,400 px. A 1080x1300 fragment (1,404,000)
            // passes, and a 1080x1200 one (1,296,000) does not.
            if (width * height >= pageWidth * pageHeight * (2.0 / 3)) {
                JSONObject properties = new JSONObject();
                // For size 2 the time is moved back 2 × 180 = 360 ms.
                properties.put("event_time", System.currentTimeMillis() - size * DELAY_Mill);//减去延迟毫秒数后的系统时间
                // Checked as support, then AndroidX; anything else is cast to the platform
                // Fragment.
                if (ClassExistHelper.instanceOfSupportFragment(superFragment.getRealFragment()) && superFragment.getRealFragment() != null) {
                    android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) superFragment.getRealFragment();
                    SugoAPI.getInstance().traceSupportFragmentResumed(fragment, properties);
                } else if (ClassExistHelper.instanceOfAndroidXFragment(superFragment.getRealFragment()) && superFragment.getRealFragment() != null) {
                    androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) superFragment.getRealFragment();
                    SugoAPI.getInstance().traceAndroidxFragmentResumed(fragment, properties);
                } else if (superFragment.getRealFragment() != null) {
                    android.app.Fragment fragment = (android.app.Fragment) superFragment.getRealFragment();
                    SugoAPI.getInstance().traceSystemFragmentResumed(fragment, properties);
                }
                // Start of the stay, in seconds with their fraction.
                mBrowserTime = System.currentTimeMillis() / 1000.0;
                if (superFragment.getRealFragment() != null) {
                    L.d(TAG, "页面浏览事件" + superFragment.getRealFragment().getClass().getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送页面停留事件,页面当前占据整个屏幕的2/3时才判断为当前该fragment进入页面停留事件
     */
    private void sendPauseEvent(SuperFragment<?> superFragment, int size) {
        try {
            int pageWidth = 0;
            int pageHeight = 0;
            Activity activity = ActivityUtil.getCurrentActivity();
            // Unlike sendPageEvent, a missing activity does not stop the event. The window then
            // counts as 0x0, so the 2/3 test always passes, and fragment_host is left out.
            if (activity != null) {
                View page = activity.getWindow().getDecorView();
                pageWidth = page.getWidth();
                pageHeight = page.getHeight();
            }
            int width = pageWidth;//默认取页面的宽高
            int height = pageHeight;
            if (superFragment.getView() != null) {
                width = superFragment.getView().getWidth();
                height = superFragment.getView().getHeight();
            }
            L.d(TAG, "page的width=" + pageWidth + "  page的height=" + pageHeight + "  fragment的width=" + width + "  fragment的height=" + height);
            if (width * height >= pageWidth * pageHeight * (2.0 / 3)) {
                JSONObject properties = new JSONObject();
                String pagePath = superFragment.getRealFragment().getClass().getCanonicalName();
                String pageName = pagePath;
                String category = "";
                // Page metadata is looked up by canonical class name; page_name falls back to that
                // name and category to an empty string.
                JSONObject pageInfo = SugoPageManager.getInstance().getCurrentPageInfo(pagePath);
                if (pageInfo != null) {
                    pageName = pageInfo.optString("page_name", pagePath);
                    category = pageInfo.optString("category", "");
                }
                properties.put("page_name", pageName);//页面名称
                properties.put("page_category", category);//页面目录
                properties.put("path_name", pagePath);//页面路径
                if (activity != null) {
                    properties.put("fragment_host", activity.getLocalClassName());//所属页面
                }
                properties.put("event_time", System.currentTimeMillis() - size * DELAY_Mill);//减去延迟毫秒数后的系统时间
                double stayTime = 0;
                // Before any page view mBrowserTime is 0, so the duration reported is 0.
                if (mBrowserTime > 0) {
                    // Both times keep their fraction: a view at 100.9 s and a pause at 105.3 s
                    // give 4.40.
                    double currentSystemTime = System.currentTimeMillis() / 1000.0;
                    stayTime = currentSystemTime - mBrowserTime;
                }
                // Built from the double's string form and rounded half up to two places, e.g.
                // 4.405 gives 4.41.
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(stayTime));
                bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
                properties.put("duration", bigDecimal);
                if (ClassExistHelper.instanceOfSupportFragment(superFragment.getRealFragment()) && superFragment.getRealFragment() != null) {
                    android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) superFragment.getRealFragment();
                    SugoAPI.getInstance().traceSupportFragmentPaused(fragment, properties);
                } else if (ClassExistHelper.instanceOfAndroidXFragment(superFragment.getRealFragment()) && superFragment.getRealFragment() != null) {
                    androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) superFragment.getRealFragment();
                    SugoAPI.getInstance().traceAndroidxFragmentPaused(fragment, properties);
                } else if (superFragment.getRealFragment() != null) {
                    android.app.Fragment fragment = (android.app.Fragment) superFragment.getRealFragment();
                    SugoAPI.getInstance().traceSystemFragmentPaused(fragment, properties);
                }
                if (superFragment.getRealFragment() != null) {
                    L.d(TAG, "页面停留事件" + superFragment.getRealFragment().getClass().getName() + "  事件耗时：" + stayTime + "秒");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
