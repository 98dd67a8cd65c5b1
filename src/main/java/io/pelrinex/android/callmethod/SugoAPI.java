/*
 * Public entry point of the SDK. The static startSugo overloads pass the context, and optionally a
 * configuration and callback, to SugoInitialize. Instance methods, reached through the getInstance
 * singleton, forward tracking, super-property, login, ignore-view and fragment lifecycle calls to
 * the handlers that SugoMethod creates lazily, and forward impression calls to ImpressionProvider.
 * The static sActivityMap holds pending page events, which sendBeforeEvent sends as tracks after a
 * delay on the current activity's main thread. The instance also keeps a set of disabled
 * activities, and two setters rewrite the upload host and path in SugoConfig.netWorkConfig.
 */
package io.pelrinex.android.callmethod;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import io.pelrinex.android.callmethod.interfaceclass.InitSugoCallback;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.common.config.SugoConfiguration;
import io.pelrinex.android.data.entity.DecideConfigEntity;
import io.pelrinex.android.impression.ImpressionProvider;
import io.pelrinex.android.impression.ViewImpression;
import io.pelrinex.android.initialize.SugoInitialize;
import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.SystemInformation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 上层通过该类访问底层，起到一层包装作用
 */
public class SugoAPI {

    /**
     * Log tag used when setEventsHostRelativePath rejects a path.
     */
    private static final String TAG = SugoAPI.class.getSimpleName();

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed object rather than a half-published reference.
     */
    private static volatile SugoAPI instance;

    /**
     * Double-checked locking. The outer null check skips the class lock once the instance exists,
     * and the inner check stops two threads that both saw null from each creating one.
     */
    public static SugoAPI getInstance() {
        if (instance == null) {
            synchronized (SugoAPI.class) {
                if (instance == null) {
                    instance = new SugoAPI();
                }
            }
        }
        return instance;
    }


    /**
     * 初始化启动sugo,并获取配置
     *
     * @param context 上下文
     */
    public static void startSugo(Context context) {
        SugoInitialize.startSugo(context);
    }

    /**
     * 初始化启动sugo,并获取配置(callback)
     *
     * @param context 上下文
     */
    public static void startSugo(Context context, InitSugoCallback callback) {
        SugoInitialize.startSugo(context, callback);
    }

    /**
     * 初始化启动sugo,并获取配置(callback)
     *
     * @param context 上下文
     * @param configuration 用户配置的信息项
     */
    public static void startSugo(Context context, SugoConfiguration configuration, InitSugoCallback callback) {
        SugoInitialize.startSugo(context, configuration, callback);
    }

    /**
     * 初始化启动sugo,并获取配置
     *
     * @param context 上下文
     * @param configuration 用户配置的信息项
     */
    public static void startSugo(Context context, SugoConfiguration configuration) {
        // Passes null as the callback, so this is the same call as the three-argument overload
        // with no callback.
        SugoInitialize.startSugo(context, configuration, null);
    }

    /**
     * @param view View 实例(继承于)
     * @param customMap 自定义属性集合
     */
    public void track(View view, Map<String, Object> customMap) {
        // Every track overload goes through getTrackInstance, which builds TrackMethod from
        // whatever crawler and messages SugoMethod.setup stored before the first call; if setup
        // has not run yet, the handler is built with nulls.
        SugoMethod.getTrackInstance().track(view, customMap);
    }

    /**
     * @param view View 实例(继承于)
     * @param properties 自定义属性对象
     */
    public void track(View view, JSONObject properties) {
        SugoMethod.getTrackInstance().track(view, properties);
    }

    /**
     * @param view View 实例(继承于)
     * @param customMap 自定义属性集合
     * @param overrideProperties 重复定义属性对象
     */
    public void track(View view, Map<String, Object> customMap, JSONObject overrideProperties) {
        SugoMethod.getTrackInstance().track(view, customMap, overrideProperties);
    }

    /**
     * 代码手动埋点
     */
    public void track(@NonNull String eventName) {
        SugoMethod.getTrackInstance().track(eventName);
    }

    /**
     * 代码手动埋点 ,并添加自定义属性
     *
     * @param eventName  事件名字（必选）
     * @param properties 事件属性（可选）
     */
    public void track(@NonNull String eventName, JSONObject properties) {
        SugoMethod.getTrackInstance().track(eventName, properties);
    }

    /**
     * 代码手动埋点 ,并添加自定义属性
     *
     * @param eventId    事件id（可选）
     * @param eventName  事件名字（必选）
     * @param properties 事件属性（可选）
     */
    public void track(String eventId, @NonNull String eventName, JSONObject properties) {
        SugoMethod.getTrackInstance().track(eventId, eventName, properties);
    }

    /**
     * 代码手动埋点 ,并添加自定义属性
     *
     * @param eventId            事件id（可选）
     * @param eventName          事件名字（必选）
     * @param properties         事件属性（可选）
     * @param overrideProperties 重复定义属性对象
     */
    public void track(String eventId, @NonNull String eventName, JSONObject properties, JSONObject overrideProperties) {
        SugoMethod.getTrackInstance().track(eventId, eventName, properties, overrideProperties);
    }

    /**
     * 代码手动埋点 ,并添加自定义属性
     *
     * @param eventName          事件名字（必选）
     * @param properties         事件属性（可选）
     * @param overrideProperties 重复定义属性对象
     */
    public void track(@NonNull String eventName, JSONObject properties, JSONObject overrideProperties) {
        // Passes null as the event id, so this is the four-argument overload without an id.
        SugoMethod.getTrackInstance().track(null, eventName, properties, overrideProperties);
    }

    /**
     * 代码手动埋点 ,并添加自定义属性
     *
     * @param eventName  事件名字（必选）
     * @param properties 事件属性（可选）
     */
    public void trackMap(@NonNull String eventName, Map<String, Object> properties) {
        // Properties stay a Map here; TrackMethod.trackMap does the conversion, unlike the
        // JSONObject overloads above.
        SugoMethod.getTrackInstance().trackMap(eventName, properties);
    }

    /**
     * 可视化视图每个元素都点击触发
     *
     * @param view 可视化视图对象
     */
    public void autoTrack(View view) {
        // Same as the two-argument form with a null customMap; both pass true and null for the
        // last two autoTrack arguments.
        SugoMethod.getTrackInstance().autoTrack(view, null, true, null);
    }

    /**
     * 可视化视图每个元素都点击触发
     *
     * @param view       可视化视图对象
     * @param customMap  自定义属性集合
     */
    public void autoTrack(View view, Map<String, Object> customMap) {
        SugoMethod.getTrackInstance().autoTrack(view, customMap, true, null);
    }

    /**
     * 可视化埋点（自定义对象）
     *
     * @param view       可视化视图对象
     * @param eventName  事件名字（必选）
     * @param properties 事件属性（可选）
     */
    public void visualTrack(View view, String eventName, JSONObject properties) {
        SugoMethod.getTrackInstance().visualTrack(view, eventName, properties);
    }

    /**
     * 只注册一次的超级属性，终身生效
     */
    public void registerSuperPropertiesOnce(JSONObject superProperties) {
        SugoMethod.getSuperPropertiesInstance().registerSuperPropertiesOnce(superProperties);
    }

    /**
     * 只注册一次的超级属性，终身生效
     */
    public void registerSuperPropertiesOnceMap(Map<String, ?> superProperties) {
        // Copies into a HashMap<String, Object> because a Map<String, ?> cannot be passed where
        // Map<String, Object> is required; the handler then works on the copy, not the caller's
        // map. A null map throws NullPointerException here, before the handler is reached.
        Map<String, Object> tempMap = new HashMap<>(superProperties);
        SugoMethod.getSuperPropertiesInstance().registerSuperPropertiesOnceMap(tempMap);
    }


    /**
     * 注册超级属性Json对象.
     */
    public void registerSuperProperties(JSONObject superProperties) {
        SugoMethod.getSuperPropertiesInstance().registerSuperProperties(superProperties);
    }

    /**
     * 注册超级属性Map对象.
     */
    public void registerSuperPropertiesMap(Map<String, ?> superProperties) {
        // Same copy as registerSuperPropertiesOnceMap, and the same NullPointerException on a null
        // map.
        Map<String, Object> tempMap = new HashMap<>(superProperties);
        SugoMethod.getSuperPropertiesInstance().registerSuperPropertiesMap(tempMap);
    }

    /**
     * 获取超级属性（先使用内存缓存，没有重新获取）.
     */
    public JSONObject getSuperProperties() {
        // Returns the handler's cache object itself, not a copy, so changes made to it by the
        // caller show up in later tracks until the next save or reload; SharedPreferences is read
        // only when that cache is empty.
        return SugoMethod.getSuperPropertiesInstance().readSuperProperties();
    }

    public void unregisterSuperProperty(String superPropertyName) {
        SugoMethod.getSuperPropertiesInstance().unregisterSuperProperty(superPropertyName);
    }

    public void clearSuperProperties() {
        // The handler replaces the cache with an empty object and saves that, so the stored copy
        // is emptied too.
        SugoMethod.getSuperPropertiesInstance().clearSuperProperties();
    }

    public void login(final String userIdKey, final String userIdValue) {
        // Login state is handled by LoginMethod, which, like TrackMethod, captures the messages
        // object set by SugoMethod.setup when it is first created.
        SugoMethod.getLoginInstance().login(userIdKey, userIdValue);
    }

    public void logout() {
        SugoMethod.getLoginInstance().logout();
    }

    public void ignoreView(View view) {
        SugoMethod.getIgnoreViewInstance().ignoreView(view);
    }

    public void ignoreViewType(Class viewType) {
        SugoMethod.getIgnoreViewInstance().ignoreViewType(viewType);
    }

    /* fragment other methods for  android.app.*/
    public void traceSystemFragmentResumed(Fragment fragment) {
        // Fragment lifecycle hooks come in three families (android.app, support v4, AndroidX),
        // each with resumed, paused, background and wakeup variants, with or without override
        // properties; all forward to the one FragmentMethod instance.
        SugoMethod.getFragmentInstance().traceSystemFragmentResumed(fragment);
    }

    public void traceSystemFragmentPaused(Fragment fragment) {
        SugoMethod.getFragmentInstance().traceSystemFragmentPaused(fragment);
    }

    public void traceSystemFragmentBackground(Fragment fragment) {
        SugoMethod.getFragmentInstance().traceSystemFragmentBackground(fragment);
    }

    public void traceSystemFragmentWakeup(Fragment fragment) {
        SugoMethod.getFragmentInstance().traceSystemFragmentWakeup(fragment);
    }

    public void traceSystemFragmentResumed(final Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceSystemFragmentResumed(fragment, overrideProperties);
    }

    public void traceSystemFragmentPaused(final Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceSystemFragmentPaused(fragment, overrideProperties);
    }

    public void traceSystemFragmentBackground(final Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceSystemFragmentBackground(fragment, overrideProperties);
    }

    public void traceSystemFragmentWakeup(final Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceSystemFragmentWakeup(fragment, overrideProperties);
    }
    /* fragment other methods for  android.app end.*/

    /* fragment other methods for  android.support.v4 start*/
    public void traceSupportFragmentResumed(android.support.v4.app.Fragment fragment) {
        // Support-library family, same four events as the android.app hooks above.
        SugoMethod.getFragmentInstance().traceSupportFragmentResumed(fragment);
    }

    public void traceSupportFragmentPaused(android.support.v4.app.Fragment fragment) {
        SugoMethod.getFragmentInstance().traceSupportFragmentPaused(fragment);
    }

    public void traceSupportFragmentBackground(android.support.v4.app.Fragment fragment) {
        SugoMethod.getFragmentInstance().traceSupportFragmentBackground(fragment);
    }

    public void traceSupportFragmentWakeup(android.support.v4.app.Fragment fragment) {
        SugoMethod.getFragmentInstance().traceSupportFragmentWakeup(fragment);
    }

    public void traceSupportFragmentResumed(final android.support.v4.app.Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceSupportFragmentResumed(fragment, overrideProperties);
    }

    public void traceSupportFragmentPaused(final android.support.v4.app.Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceSupportFragmentPaused(fragment, overrideProperties);
    }

    public void traceSupportFragmentBackground(final android.support.v4.app.Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceSupportFragmentBackground(fragment, overrideProperties);
    }

    public void traceSupportFragmentWakeup(final android.support.v4.app.Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceSupportFragmentWakeup(fragment, overrideProperties);
    }
    /* fragment other methods for  android.support.v4 end*/

    /* fragment other methods for  android.androidX start*/
    public void traceAndroidxFragmentResumed(androidx.fragment.app.Fragment fragment) {
        // AndroidX family, same four events as the other two families.
        SugoMethod.getFragmentInstance().traceAndroidxFragmentResumed(fragment);
    }

    public void traceAndroidxFragmentPaused(androidx.fragment.app.Fragment fragment) {
        SugoMethod.getFragmentInstance().traceAndroidxFragmentPaused(fragment);
    }

    public void traceAndroidxFragmentBackground(androidx.fragment.app.Fragment fragment) {
        SugoMethod.getFragmentInstance().traceAndroidxFragmentBackground(fragment);
    }

    public void traceAndroidxFragmentWakeup(androidx.fragment.app.Fragment fragment) {
        SugoMethod.getFragmentInstance().traceAndroidxFragmentWakeup(fragment);
    }

    public void traceAndroidxFragmentResumed(final androidx.fragment.app.Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceAndroidxFragmentResumed(fragment, overrideProperties);
    }

    public void traceAndroidxFragmentPaused(final androidx.fragment.app.Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceAndroidxFragmentPaused(fragment, overrideProperties);
    }

    public void traceAndroidxFragmentBackground(final androidx.fragment.app.Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceAndroidxFragmentBackground(fragment, overrideProperties);
    }

    public void traceAndroidxFragmentWakeup(final androidx.fragment.app.Fragment fragment, final JSONObject overrideProperties) {
        SugoMethod.getFragmentInstance().traceAndroidxFragmentWakeup(fragment, overrideProperties);
    }
    /* fragment other methods for  android.androidX end*/

    public static int SUGO_EXTRA_TAG = 91109102;

    /**
     * 页面停留的map
     */
    public static Map<String, JSONObject> sActivityMap = new LinkedHashMap<>();

    /**
     * Does nothing when no current activity exists. Otherwise it posts to the UI thread, and there
     * schedules a flush 3000 ms later that tracks each entry of sActivityMap in insertion order
     * and then empties the map.
     */
    public static void sendBeforeEvent() {
        try {
            Activity activity = ActivityUtil.getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // new Handler() binds to the Looper of the thread that creates it, which
                        // is why it is built inside runOnUiThread rather than on the calling
                        // thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The map is read when the delay ends, not when sendBeforeEvent is
                                // called, so entries added during those 3 seconds are sent as
                                // well.
                                if (!sActivityMap.isEmpty()) {
                                    for (String key : sActivityMap.keySet()) {
                                        JSONObject overrideProperties = sActivityMap.get(key);
                                        // The key becomes the event name, with empty properties
                                        // and the stored JSON as overrides; this goes through the
                                        // three-argument track, which passes a null event id.
                                        SugoAPI.getInstance().track(key, new JSONObject(), overrideProperties);
                                    }
                                    // Cleared after the loop so each entry is sent once per flush;
                                    // removing entries inside the for-each would throw
                                    // ConcurrentModificationException.
                                    sActivityMap.clear();
                                }
                            }
                        }, 3000);
                    }
                });
            }
        }catch (Exception e){
            // Only exceptions raised while scheduling land here; code inside the delayed Runnable
            // runs later, outside this try.
            e.printStackTrace();
        }
    }

    public static boolean isSDKInit() {

        // Both conditions are required: a context must have been set and the decide config must
        // report initialization, so a context alone gives false.
        return ContextUtil.getContext() != null && DecideConfigEntity.getDecideConfig().isSugoInitialize;
    }


    /**
     * Each trackViewImpression overload builds a ViewImpression from its arguments and registers
     * it with ImpressionProvider under the view; the overload taking a ready ViewImpression skips
     * the building step.
     */
    public void trackViewImpression(View view, String eventName, Map<String, Object> eventAttributes) {
        ViewImpression viewImpression = new ViewImpression(view, eventName, eventAttributes);
        ImpressionProvider.get().trackViewImpression(view, viewImpression);
    }

    public void trackViewImpression(View view, String eventName, Map<String, Object> eventAttributes, String globalId) {
        ViewImpression viewImpression = new ViewImpression(view, eventName, eventAttributes, globalId);
        ImpressionProvider.get().trackViewImpression(view, viewImpression);
    }

    public void trackViewImpression(View view, String eventName) {
        ViewImpression viewImpression = new ViewImpression(view, eventName);
        ImpressionProvider.get().trackViewImpression(view, viewImpression);
    }


    public void trackViewImpression(View view, String eventName, String globalId) {
        ViewImpression viewImpression = new ViewImpression(view, eventName, globalId);
        ImpressionProvider.get().trackViewImpression(view, viewImpression);
    }

    public void trackViewImpression(View view, ViewImpression viewImpression) {
        ImpressionProvider.get().trackViewImpression(view, viewImpression);
    }

    public void stopTrackViewImpression(View trackedView) {
        // Stops tracking by view, so it applies to whatever impression was registered for that
        // view by any overload.
        ImpressionProvider.get().stopTrackViewImpression(trackedView);
    }

    /**
     * Activities stay in this set until removeTraceActivity is called; adding the same activity
     * twice keeps a single entry.
     */
    private Set<Activity> mDisableActivities = new HashSet<>();

    public void disableTraceActivity(Activity activity){
        mDisableActivities.add(activity);
    }

    public void removeTraceActivity(Activity activity){
        mDisableActivities.remove(activity);
    }

    /**
     * Returns the live set, not a copy, so callers see later changes and can change it themselves.
     */
    public Set<Activity> getDisableActivities(){
        return mDisableActivities;
    }

    public void updateSessionId(){
        SystemInformation.getInstance().updateSessionId();
    }

    /**
     * 设置数据上报/track 接口 地址
     * @param host 上报地址
     */
    public void setEventsHost(String host){
        // A null or empty host is ignored and the old values are kept. The endpoint is the host
        // plus "/post?locate=" plus the project id read now; for example, host h and project id p1
        // give h/post?locate=p1. A later change of the project id does not update it.
        if(!TextUtils.isEmpty(host)){
            SugoConfig.netWorkConfig.setEventsHost(host);
            SugoConfig.netWorkConfig.setEventsEndpoint(host + "/post?locate=" + SugoConfig.projectConfig.getProjectId());
        }
    }


    /**
     * 设置数据上报路径
     * @param relativePath 路径地址必须以/开头
     */
    public void setEventsHostRelativePath(String relativePath){
        // Accepts only a non-empty path starting with "/": for example "/v2" is stored, while "v2"
        // is rejected with an error log and the previous path is kept.
        if(!TextUtils.isEmpty(relativePath)&&relativePath.startsWith("/")){
            SugoConfig.netWorkConfig.setEventsHostRelativePath(relativePath);
        }else{
            L.e(TAG,"网关相对路径不能为空或需要/开头，初始化失败");
        }
    }
}
