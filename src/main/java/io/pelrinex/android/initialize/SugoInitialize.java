/*
 * Starts the SDK. startSugo checks the context, the INTERNET permission, the token and the project
 * id. It then records a start time and registers the pre-init lifecycle callbacks. Finally it
 * hands off to initSDK, which fetches the decide-config. The singleton is built on the main thread
 * only when that config, fresh or saved, enables it. Its constructor wires DataEventHandler,
 * SugoCrawler and AnalyticsMessages, restores saved state, registers
 * SugoActivityLifecycleCallbacks and, on a first install, tracks install events. SUGO_ENABLE is
 * shared static state. SugoActivityLifecycleCallbacks sets it on each resume, and it is cleared
 * when construction throws. It gates flush and the pre-init recording in
 * BeforeSugoInitLifecycleCallbacks.
 */
package io.pelrinex.android.initialize;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.callmethod.SugoMethod;
import io.pelrinex.android.callmethod.interfaceclass.InitSugoCallback;
import io.pelrinex.android.common.config.ProjectConfig;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.common.config.SugoConfiguration;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.data.DataEventHandler;
import io.pelrinex.android.data.entity.DecideConfigEntity;
import io.pelrinex.android.http.SGCallBack;
import io.pelrinex.android.http.SGHttpUtil;
import io.pelrinex.android.initialize.lifecycle.BeforeSugoInitLifecycleCallbacks;
import io.pelrinex.android.initialize.lifecycle.SugoActivityLifecycleCallbacks;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.NetworkUtil;
import io.pelrinex.android.util.SharedPreferenceHelper;
import io.pelrinex.android.util.SystemMsgUtil;
import io.pelrinex.android.util.ThreadPoolUtil;
import io.pelrinex.android.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class SugoInitialize {

    /**
     * Guards creation of instance; startWithSavedConfig takes the same lock to read instance
     * before deciding to build it.
     */
    private static final Object INSTANCE_OBJ = new Object();
    private static SugoInitialize instance = null;
    private static final String TAG = "SugoInitialize";
    private SugoActivityLifecycleCallbacks mSugoActivityLifecycleCallbacks;
    private AnalyticsMessages mMessages;
    private static boolean isInit;
    /**
     * Read by flush and BeforeSugoInitLifecycleCallbacks; set true by
     * SugoActivityLifecycleCallbacks on resume.
     */
    public static boolean SUGO_ENABLE = false;

    /**
     * The first call runs the whole constructor with its side effects. If ContextUtil has no
     * context yet, the constructor returns early with null fields, and that instance is still
     * cached and returned from then on.
     */
    public static SugoInitialize getInstance() {
        synchronized (INSTANCE_OBJ) {
            if (null != instance) {
                return instance;
            }
            instance = new SugoInitialize();
            return instance;
        }
    }

    /**
     * Null when the constructor returned early or threw before AnalyticsMessages was obtained.
     */
    public AnalyticsMessages getMessages() {
        return mMessages;
    }

    public SugoCrawler getSugoCrawler() {
        return mSugoCrawler;
    }

    SugoCrawler mSugoCrawler = null;
    DataEventHandler mDataEventHandler = null;

    /**
     * Order matters here: the crawler needs the handler, AnalyticsMessages needs the crawler, and
     * SugoMethod.setup needs both before super properties or restores are used.
     */
    SugoInitialize() {

        try {
            if (null == ContextUtil.getContext()) {
                return;
            }

            mDataEventHandler = new DataEventHandler();
            mSugoCrawler = new SugoCrawler(mDataEventHandler);

            mMessages = AnalyticsMessages.getInstance(mSugoCrawler);
            SugoMethod.setup(mSugoCrawler, mMessages);

            // Clearing runs before the install branch below registers first_visit_time, so a
            // clearing config does not erase it on the first run.
            if (SugoConfig.projectConfig.isCleanSuperProperties()) {
                SugoMethod.getSuperPropertiesInstance().clearSuperProperties();
            }

            restorePositionConfig();

            // 启动一次查询
            mMessages.startApiCheck();

            // 自动发送异常日志
            mMessages.sendExceptionData();

            // The binding state comes from the crawler, and the callbacks add each resumed
            // activity to it. The callbacks are created after mMessages exists because their
            // constructor sends buffered events.
            mSugoActivityLifecycleCallbacks = new SugoActivityLifecycleCallbacks(this,
                    mSugoCrawler.getOldDataHandler().getBindingState());
            Application app = (Application) ContextUtil.getContext().getApplicationContext();
            app.registerActivityLifecycleCallbacks(mSugoActivityLifecycleCallbacks);

            // 安装事件
            boolean hasInstallKey = SystemMsgUtil.getInstance().readAppInstallKey();
            // The install key is written last. If anything in between throws, the outer catch
            // skips the write and the install events are tried again on the next start.
            if (!hasInstallKey) {
                long current = System.currentTimeMillis();
                // Stored as a 14-digit local time string in the token-named preference file chosen
                // in startSugo.
                SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.app.install.time", TimeUtils.getLocalTime(current, "yyyyMMddHHmmss"));
                Map<String, Object> firstVisitTimeMap = new HashMap<>();
                firstVisitTimeMap.put("first_visit_time", System.currentTimeMillis());
                // As a super property, first_visit_time is attached to the events tracked after
                // it, including the two below.
                SugoMethod.getSuperPropertiesInstance().registerSuperPropertiesMap(firstVisitTimeMap);
                SugoAPI.getInstance().track("首次访问");
                SugoAPI.getInstance().track("APP安装");
                mMessages.firstInstall();
                // Posts only if SUGO_ENABLE is already true; otherwise the events stay queued in
                // mMessages.
                flush();
                SystemMsgUtil.getInstance().writeAppInstallKey();
            }

            // A connection payload already held in ProjectConfig is handed to the crawler now that
            // the crawler exists.
            if (ProjectConfig.connectSocketData != null) {
                L.d("初始化时进入可视化链接");
                mSugoCrawler.sendConnectEditor(ProjectConfig.connectSocketData);
            }

        } catch (Exception e) {
            // Any failure while wiring leaves the SDK disabled, so flush stops posting.
            SUGO_ENABLE = false;
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 重启后还原注册页面信息
     */
    private void restorePositionConfig() {
        try {
            // The globals are set before the handler restores run.
            ProjectConfig.positionConfig = SharedPreferenceHelper.getInteger(ContextUtil.getContext(), "sugo.position.config");
            ProjectConfig.lastReportLocation = SharedPreferenceHelper.getLong(ContextUtil.getContext(), "sugo_last_report_location");
            mDataEventHandler.restorePageInfo();
            mDataEventHandler.restoreDimensions();
            mDataEventHandler.restoreBindingEvents();
            mDataEventHandler.restoreH5EventBinding();
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }


    public static void startSugo(Context context) {
        startSugo(context, null, null);
    }

    public static void startSugo(Context context, final InitSugoCallback callback) {
        startSugo(context, null, callback);
    }

    /**
     * Returns silently on a null context, a missing INTERNET permission, or an empty token or
     * project id. callback.before runs only once the context is non-null; finish runs only after a
     * usable decide-config (fetched, or the saved one when the fetch fails).
     */
    public static void startSugo(Context context, SugoConfiguration sugoConfiguration,
                                 final InitSugoCallback callback) {

        try {
            if (!isInit) {
                isInit = true;
            }
            if (null == context) {
                L.e(TAG, "startSugo 失败，context 为空");
                return;
            }
            if (null != callback) {
                callback.before();
            }
            // Must precede everything that calls ContextUtil.getContext, including the singleton
            // constructor.
            ContextUtil.init(context);
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            if (null == packageManager || null == packageName) {
                L.w(TAG, "packageManager或者packageName为空，初始化失败");
                return;
            }

            if (PackageManager.PERMISSION_GRANTED != packageManager.checkPermission(
                    "android.permission.INTERNET", packageName)) {
                L.w(TAG, "没有权限:" + "android.permission.INTERNET" + ",初始化失败");
                return;
            }
            // Runs before the token and project id checks, so values it sets are the ones those
            // checks read.
            if (null != sugoConfiguration) {
                sugoConfiguration.init();
            }

            if (TextUtils.isEmpty(SugoConfig.projectConfig.getToken())) {
                L.e(TAG, "未检测到 SugoSDK 的 Token，请正确设置 io.pelrinex.android.SGConfig.token");
                return;
            }
            if (TextUtils.isEmpty(SugoConfig.projectConfig.getProjectId())) {
                L.e(TAG, "未检测到 SugoSDK 的 ProjectId，请正确设置 io.pelrinex.android.SGConfig.ProjectId");
                return;
            }
            // The preference file is named by the token, so this must come before the SharedPreferenceHelper.save below
            // and before any restore reads it.
            SharedPreferenceHelper.setSpName(SugoConfig.projectConfig.getToken());

            long current = System.currentTimeMillis();
            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.app.start.time", TimeUtils.getLocalTime(current, "yyyyMMddHHmmss"));

            Application app = (Application) context.getApplicationContext();
            // Registered before the decide-config request, so activities shown while it is pending
            // still get their launch, browse and stay records buffered.
            app.registerActivityLifecycleCallbacks(BeforeSugoInitLifecycleCallbacks.getInstance());

            initSDK(callback);

        } catch (Exception e) {
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Reaches the singleton along three routes: a successful non-empty response, a failed request,
     * or no network. The last two fall back to the saved config.
     */
    private static void initSDK(final InitSugoCallback callback) {
        try {
            if (!NetworkUtil.isNetworkAvailable()) {
                // SGHttpClient neither sends nor calls back without network.
                startWithSavedConfig(callback);
                return;
            }
            SGHttpUtil.getDecideConfig(new SGCallBack() {
                @Override
                public void onSuccess(final String responseString) {

                    // An empty body saves nothing and triggers no fallback, so neither the
                    // instance nor callback.finish happens on this path.
                    if (!TextUtils.isEmpty(responseString)) {
                        DecideConfigEntity.save(responseString);

                        // Construction registers lifecycle callbacks and runs callback.finish, so
                        // both are posted to the main thread.
                        ThreadPoolUtil.getInstance().mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                // When the saved config disables the SDK, no instance is built and
                                // finish is not called.
                                if (DecideConfigEntity.getDecideConfig().isSugoInitialize) {
                                    SugoInitialize.getInstance();
                                    if (null != callback) {
                                        callback.finish();
                                    }
                                    L.i("SugoSDK 初始化成功！");
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    L.i("初始化decide-config接口访问失败");
                    AnalyticsMessages.sendExceptionData(e);
                    startWithSavedConfig(callback);
                }
            });
        } catch (Exception e) {
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Without the decide-config answer, the config saved by an earlier start decides, so that
     * start's bindings, page info and dimensions are restored. Once: the request retries.
     */
    private static void startWithSavedConfig(final InitSugoCallback callback) {
        ThreadPoolUtil.getInstance().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (INSTANCE_OBJ) {
                    // Returns when a successful response already built the instance or when the
                    // saved config disables the SDK. Reading under the lock keeps the null check
                    // consistent with getInstance.
                    if (null != instance || !DecideConfigEntity.getDecideConfig().isSugoInitialize) {
                        return;
                    }
                }
                SugoInitialize.getInstance();
                if (null != callback) {
                    callback.finish();
                }
            }
        });
    }

    /**
     * Posting needs SUGO_ENABLE, which is only true once an activity has resumed under
     * SugoActivityLifecycleCallbacks.
     */
    public void flush() {
        if (!SUGO_ENABLE) {
            return;
        }
        mMessages.postToServer();
    }

}
