/*
 * Tracks activity events once the SDK singleton exists; the SugoInitialize constructor creates and
 * registers it. Each resume tracks 浏览 and each pause tracks 停留 with a duration. Going to the
 * background and waking up are detected with a one-second timer plus the pause time and end state
 * kept in SugoContentProviderHelper. On the first resume it sets SUGO_ENABLE and sends the records
 * buffered before init. When the task root is destroyed it tracks 退出 and APP停留, then flushes.
 * mIsLaunching is true until that first resume and keeps start and pause events from being tracked
 * before it.
 */
package io.pelrinex.android.initialize.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.compat.BindingState;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.initialize.SugoInitialize;
import io.pelrinex.android.page.PageProvider;
import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.ClassExistHelper;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.GeographicalPositionUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.LastRecord;
import io.pelrinex.android.util.SharedPreferenceHelper;
import io.pelrinex.android.webviewhandle.WebViewUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SugoActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final SugoContentProviderHelper mSugoContentProviderHelper;

    private SugoInitialize mSugoInitialize;
    private final BindingState mBindingState;

    /**
     * Cleared on the first resume. While true, onActivityStarted and onActivityPaused skip page
     * events, and backgroundOrWakeUp reports through the current fragment instead of tracking 后台
     * or 唤醒.
     */
    private boolean mIsLaunching = true;
    private static final String TAG = "SugoActivityLifecycleCallbacks";
    private double mBrowserTime;
    /**
     * Started on each pause and cancelled on each start. A switch between activities finishes
     * within the interval, while a pause with no following start for a full second reports
     * background from onFinish.
     */
    private final CountDownTimer mCountDownTimer;
    // 判定进入后台的间隔，单位毫秒
    private static final int SESSION_INTERVAL_TIME = 1 * 1000;

    public SugoActivityLifecycleCallbacks(SugoInitialize sugoInitialize, BindingState bindingState) {
        this.mSugoInitialize = sugoInitialize;
        this.mBindingState = bindingState;

        SugoAPI.sendBeforeEvent();

        mSugoContentProviderHelper = new SugoContentProviderHelper();
        mCountDownTimer = new CountDownTimer(SESSION_INTERVAL_TIME, SESSION_INTERVAL_TIME) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                backgroundOrWakeUp(true);
            }
        };
    }

    /**
     * Picks where the event goes. If the current activity is disabled or the app is still
     * launching, the current PageProvider fragment gets it as a system, support or AndroidX
     * fragment trace. Otherwise 后台 or 唤醒 is tracked.
     */
    private void backgroundOrWakeUp(boolean isBackground) {
        if (SugoAPI.getInstance().getDisableActivities().contains(ActivityUtil.getCurrentActivity())
                || mIsLaunching) {
            if (PageProvider.get().getCurSuperFragment() != null
                    && PageProvider.get().getCurSuperFragment().getRealFragment() != null) {
                Object realFragment = PageProvider.get().getCurSuperFragment().getRealFragment();
                if (realFragment instanceof Fragment) {
                    Fragment fragment = (Fragment) realFragment;
                    if (isBackground) {
                        SugoAPI.getInstance().traceSystemFragmentBackground(fragment);
                    } else {
                        SugoAPI.getInstance().traceSystemFragmentWakeup(fragment);
                    }

                } else if (ClassExistHelper.instanceOfSupportFragment(realFragment)) {
                    android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) realFragment;
                    if (isBackground) {
                        SugoAPI.getInstance().traceSupportFragmentBackground(fragment);
                    } else {
                        SugoAPI.getInstance().traceSupportFragmentWakeup(fragment);
                    }
                } else if (ClassExistHelper.instanceOfAndroidXFragment(realFragment)) {
                    androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) realFragment;
                    if (isBackground) {
                        SugoAPI.getInstance().traceAndroidxFragmentBackground(fragment);
                    } else {
                        SugoAPI.getInstance().traceAndroidxFragmentWakeup(fragment);
                    }
                }
            }
        } else if (isBackground) {
            SugoAPI.getInstance().track("后台");
        } else {
            SugoAPI.getInstance().track("唤醒");
        }

        // Commits isBackground on every call, so the next start sees true after a background and
        // reports a wake-up.
        mSugoContentProviderHelper.commitAppEndState(isBackground);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Cancelling here is what keeps a quick hand-off from one activity to the next from
        // counting as background.
        mCountDownTimer.cancel();//取消计时器
        mBrowserTime = System.currentTimeMillis() / 1000.0;
        if (!mIsLaunching) {
            if (SugoConfig.projectConfig.isEnablePageEvent()) {
                // Covers the case where the timer did not fire. For a pause followed by a start
                // 1500 ms later with end state false, 1500 > 1000 reports background first.
                // Because that commits true, the check below then reports the wake-up.
                double diffTime = System.currentTimeMillis() - mSugoContentProviderHelper.getAppPauseTime();
                if (diffTime > SESSION_INTERVAL_TIME) {
                    if (!mSugoContentProviderHelper.getAppEndState()) {
                        backgroundOrWakeUp(true);
                    }
                }

                if (mSugoContentProviderHelper.getAppEndState()) {
                    backgroundOrWakeUp(false);
                }

            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        try {
            ActivityUtil.setCurrentActivity(activity);
            //自动化打点触发track
            if (SugoConfig.projectConfig.isEnablePageEvent()
                    && !SugoAPI.getInstance().getDisableActivities().contains(activity)) {
                SugoAPI.getInstance().track("浏览");
            }
            WebViewUtil.webViewOnResumed();

            // Set on every resume. This stops BeforeSugoInitLifecycleCallbacks from buffering and
            // lets flush post.
            SugoInitialize.SUGO_ENABLE = true;
            if (mIsLaunching) {
                mIsLaunching = false;
                // In the foreground now: an end state left from an earlier run (or the provider's
                // default true) must not turn the next start into a wake-up.
                mSugoContentProviderHelper.commitAppEndState(false);
                // Built before any resume, the constructor found no current activity and sent
                // nothing; the records made since are sent from here, but for the 浏览 recorded at
                // this resume of this activity: the live 浏览 above already tracks it.
                JSONObject browse = SugoAPI.sActivityMap.get("浏览");
                if (browse != null && activity.getLocalClassName().equals(browse.optString("path_name"))) {
                    SugoAPI.sActivityMap.remove("浏览");
                }
                SugoAPI.sendBeforeEvent();
            }

            // Adds each activity to the shared BindingState at most once.
            bindComponent(activity);
            GeographicalPositionUtil.instance().sendGeographicalPosition();

        } catch (Exception e) {

            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {

            }
        }
    }

    private void bindComponent(Activity activity) {
        if (!mBindingState.getAll().contains(activity)) {
            mBindingState.add(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            // Runs on every pause, even while launching, so the saved pause time always reflects
            // the latest pause.
            mCountDownTimer.start();//开启计时器
            mSugoContentProviderHelper.commitAppPauseTime(System.currentTimeMillis());
            if (!mIsLaunching) {
                if (SugoConfig.projectConfig.isEnablePageEvent()
                        && !SugoAPI.getInstance().getDisableActivities().contains(activity)) {
                    double duration = 0;
                    // Both times keep their fraction: a start at 100.9 s and a pause at 103.2 s
                    // give 2.30.
                    if (mBrowserTime > 0) {
                        double currentTime = System.currentTimeMillis() / 1000.0;
                        duration = currentTime - mBrowserTime;
                    }
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("duration",
                                new BigDecimal(String.valueOf(duration)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        L.d(TAG, "停留 duration", "事件耗时：" + duration + "秒");
                        // Tracked directly, unlike the map entry BeforeSugoInitLifecycleCallbacks
                        // writes before enablement.
                        SugoAPI.getInstance().track("停留", properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            WebViewUtil.webViewOnPaused();

        } catch (Exception e) {

            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {

            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {

            if (SugoConfig.projectConfig.isEnablePageEvent()
                    && !SugoAPI.getInstance().getDisableActivities().contains(activity)) {
                // Only destroying the task's root activity counts as leaving the app.
                if (activity.isTaskRoot()) {
                    //加入退出事件记录
                    LastRecord.getInstance().clearLastPageReferer();
                    LastRecord.getInstance().clearLastH5PageReferer();
                    JSONObject properties = new JSONObject();
                    properties.put("event_time", System.currentTimeMillis());
                    properties.put("path_name", activity.getLocalClassName());
                    SugoAPI.getInstance().track("退出", new JSONObject(), properties);
                    // 记录此次启动持续时间
                    long startTime = SharedPreferenceHelper.getLong(ContextUtil.getContext(),
                            "sugo.launch.time", 0L);
                    double duration = System.currentTimeMillis() / 1000.0 - startTime;
                    try {
                        if (duration > 10.0) {
                            properties = new JSONObject();
                            properties.put("event_time", System.currentTimeMillis());
                            properties.put("path_name", activity.getLocalClassName());
                            properties.put("duration",
                                    new BigDecimal(String.valueOf(duration)).setScale(2, BigDecimal.ROUND_HALF_UP));
                            L.d(TAG, "APP停留 duration", "事件耗时：" + duration + "秒");
                            SugoAPI.getInstance().track("APP停留", new JSONObject(), properties);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Pushes 退出 and APP停留 out at once; this only posts while SUGO_ENABLE is true.
                    mSugoInitialize.flush();
                }
            }
            // Runs for every destroyed activity, whether or not page events are enabled.
            SugoAPI.getInstance().removeTraceActivity(activity);
        } catch (Exception e) {

            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {

            }
        }
    }

}
