/*
 * Buffers page events before the SDK is enabled and does per-activity housekeeping throughout.
 * startSugo registers this singleton. While SUGO_ENABLE is false, it writes 启动, 浏览 and 停留 records
 * into SugoAPI.sActivityMap, which SugoActivityLifecycleCallbacks later passes through
 * SugoAPI.sendBeforeEvent. Regardless of that flag, it keeps the current activity and a
 * started-minus-stopped activity count. It also triggers impression checks and connects deep-link
 * sockets. It attaches the shared view-tree observer while an activity is in the foreground and
 * destroys WebViews when an activity is destroyed.
 */
package io.pelrinex.android.initialize.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.callmethod.SugoMethod;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.impression.ImpressionProvider;
import io.pelrinex.android.initialize.SugoInitialize;
import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.ClassExistHelper;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.SharedPreferenceHelper;
import io.pelrinex.android.webviewhandle.WebViewUtil;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BeforeSugoInitLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built singleton.
     */
    private static volatile BeforeSugoInitLifecycleCallbacks mSingleton = null;
    /**
     * Raised on each start and lowered on each stop; isInBackground reports true at zero or below.
     */
    private int mActivityCount;
    /**
     * Seconds since epoch with the fraction kept, taken at the last start; 停留 durations are
     * measured from it.
     */
    private double mBrowserTime;
    private static final String TAG = "BeforeSugoInitLifecycle";

    private BeforeSugoInitLifecycleCallbacks() {

    }

    public static BeforeSugoInitLifecycleCallbacks getInstance() {
        if (mSingleton == null) {
            synchronized (BeforeSugoInitLifecycleCallbacks.class) {
                if (mSingleton == null) {
                    mSingleton = new BeforeSugoInitLifecycleCallbacks();
                }
            }
        }
        return mSingleton;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Deep-link data is checked both on create and on resume.
        connectSocket(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mActivityCount += 1;
        mBrowserTime = System.currentTimeMillis() / 1000.0;
    }

    /**
     * Static, so only the first qualifying resume in the process records 启动 and 浏览.
     */
    private static boolean isFirst = true;

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityUtil.setCurrentActivity(activity);
        ImpressionProvider.get().delayCheckImpression();

        // 启动时间
        if (SugoConfig.projectConfig.isEnablePageEvent()
                && !SugoAPI.getInstance().getDisableActivities().contains(activity)) {
            if (!SugoInitialize.SUGO_ENABLE) {
                if (isFirst) {
                    // 加入启动事件记录
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("event_time", System.currentTimeMillis());
                        properties.put("path_name", activity.getLocalClassName());
                        properties.put("page_name", activity.getLocalClassName());
                        // put replaces any earlier record under the same key, so the map holds at
                        // most one record per event name.
                        SugoAPI.sActivityMap.put("启动", properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Saved in whole seconds; SugoActivityLifecycleCallbacks.onActivityDestroyed
                    // subtracts it to get the APP停留 duration.
                    long current = System.currentTimeMillis() / 1000;
                    SharedPreferenceHelper.save(ContextUtil.getContext(),
                            "sugo.launch.time", current);
                    // 加入浏览事件记录
                    try {
                        JSONObject properties = new JSONObject();
                        properties.put("event_time", System.currentTimeMillis());
                        properties.put("path_name", activity.getLocalClassName());
                        properties.put("page_name", activity.getLocalClassName());
                        SugoAPI.sActivityMap.put("浏览", properties);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    isFirst = false;
                }
            }
        }

        connectSocket(activity);
        registerViewTreeObserver(activity);
    }

    private void connectSocket(Activity activity) {
        Uri uri = activity.getIntent().getData();
        if (uri != null) {
            SugoMethod.getConnectSocketInstance().connectSocket(uri);
        }
    }

    public boolean isInBackground() {
        return mActivityCount <= 0;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!SugoInitialize.SUGO_ENABLE) {
            if (SugoConfig.projectConfig.isEnablePageEvent()
                    && !SugoAPI.getInstance().getDisableActivities().contains(activity)) {
                // Stays 0 when no start was recorded. A start at 50.25 s and a pause at 53.0 s
                // give 2.75.
                double duration = 0;
                if (mBrowserTime > 0) {
                    double currentTime = System.currentTimeMillis() / 1000.0;
                    duration = currentTime - mBrowserTime;
                }
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("duration",
                            new BigDecimal(String.valueOf(duration)).setScale(2, BigDecimal.ROUND_HALF_UP));
                    properties.put("event_time", System.currentTimeMillis());
                    properties.put("path_name", activity.getLocalClassName());
                    properties.put("page_name", activity.getLocalClassName());
                    L.d(TAG, "停留 duration", "事件耗时：" + duration + "秒");
                    // Replaces any earlier 停留, so only the last pause before the SDK is enabled is
                    // buffered.
                    SugoAPI.sActivityMap.put("停留", properties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs on every pause, enabled or not, pairing with the registration in onActivityResumed.
        unRegisterViewTreeObserver(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mActivityCount -= 1;
        ImpressionProvider.get().resetViewImpression(false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        try {
            // Destroys each plain, X5 or UC WebView found, then empties the decor view. The helper
            // checks guard the casts to the X5 and UC types.
            WebViewUtil.traverseWebView(activity, new WebViewUtil.Callback() {
                @Override
                public void callback(List<View> webViewList) {
                    for (int i = 0; i < webViewList.size(); i++) {
                        if (webViewList.get(i) instanceof WebView) {
                            WebView webView = (WebView) webViewList.get(i);
                            webView.destroy();
                        } else if (ClassExistHelper.instanceOfX5WebView(webViewList.get(i))) {
                            com.tencent.smtt.sdk.WebView x5WebView = (com.tencent.smtt.sdk.WebView) webViewList.get(i);
                            x5WebView.destroy();
                        } else if (ClassExistHelper.instanceOfUCWebView(webViewList.get(i))) {
                            com.uc.webview.export.WebView ucWebView = (com.uc.webview.export.WebView) webViewList.get(i);
                            ucWebView.destroy();
                        }
                    }
                    webViewList.clear();
                    if (activity.getWindow() != null) {
                        View rootView = activity.getWindow().getDecorView();
                        if (rootView != null && rootView instanceof ViewGroup) {
                            ((ViewGroup) rootView).removeAllViews();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same AppViewTreeObserver singleton is added on each resume and removed on each pause, so
     * only the foreground window feeds it.
     */
    private void registerViewTreeObserver(Activity activity) {
        ViewTreeObserver viewTreeObserver = activity.getWindow().getDecorView()
                .getViewTreeObserver();
        viewTreeObserver
                .addOnGlobalLayoutListener(AppViewTreeObserver.getInstance());
        viewTreeObserver
                .addOnScrollChangedListener(AppViewTreeObserver.getInstance());
    }

    private void unRegisterViewTreeObserver(Activity activity) {
        ViewTreeObserver viewTreeObserver = activity.getWindow().getDecorView()
                .getViewTreeObserver();
        viewTreeObserver
                .removeOnGlobalLayoutListener(AppViewTreeObserver.getInstance());
        viewTreeObserver
                .removeOnScrollChangedListener(AppViewTreeObserver.getInstance());
    }

}
