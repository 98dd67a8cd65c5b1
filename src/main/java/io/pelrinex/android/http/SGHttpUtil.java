/*
 * Static entry points that fetch remote configuration, report first start and first login, upload
 * tracked events and download files. Each one checks its endpoint from SugoConfig with
 * URLUtil.isNetworkUrl, logs and returns on a bad URL, builds an SGRequest and sends it through a
 * new SGHttpClient. Every exception inside these methods is swallowed, so callers learn of
 * failures only through the callback, and a failure before sending means no callback at all.
 */
package io.pelrinex.android.http;

import android.text.TextUtils;
import android.webkit.URLUtil;

import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.entity.DecideConfigEntity;
import io.pelrinex.android.util.Base64Coder;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.DeviceIdUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.PackageUtil;

import java.util.HashMap;
import java.util.Map;

public class SGHttpUtil {
    private static final String TAG = "SGHttpUtil";
    /**
     * These constants are read once, when the class is first initialized, so SugoConfig and the
     * app context must be set up before any method here runs; later config changes are not seen.
     */
    private static final String PROJECT_ID = SugoConfig.projectConfig.getProjectId();// 项目id
    private static final String TOKEN_ID = SugoConfig.projectConfig.getToken();// token
    private static final String APP_VERSION = PackageUtil.getVersionName(ContextUtil.getContext());// 当前app版本号

    /**
     * 获取初始化接口数据（服务端自定义配置）
     */
    public static void getDecideConfig(SGCallBack callBack) {
        try {
            String url = SugoConfig.netWorkConfig.getSugoInitializeEndpoint();
            boolean isUrl = URLUtil.isNetworkUrl(url);// 验证下url是否合法
            if (!isUrl) {
                L.e("初始化接口配置错误->" + url);
                return;
            }

            // This endpoint is sent tokenId and appVersion, unlike the token and app_version keys
            // used by the other calls.
            Map<String, Object> params = new HashMap<>();
            params.put("projectId", PROJECT_ID);
            params.put("tokenId", TOKEN_ID);
            params.put("appVersion", APP_VERSION);

            SGHttpClient httpClient = new SGHttpClient();

            SGRequest request = new SGRequest.Builder()
                    .url(url)
                    .params(params)
                    .build();
            // Passing a Map makes this a GET with the three values in the query string, sent on
            // the pool thread.
            httpClient.newCall(request).enqueue(callBack);
        } catch (Exception e) {
        }
    }

    /**
     * 获取维度列表数据
     */
    public static void getDecideDimension(SGCallBack callBack) {
        try {
            String url = SugoConfig.netWorkConfig.getDimDecideEndpoint();
            boolean isUrl = URLUtil.isNetworkUrl(url);// 验证下url是否合法
            if (!isUrl) {
                L.e("维度列表接口配置错误->" + url);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("projectId", PROJECT_ID);
            params.put("token", TOKEN_ID);
            params.put("app_version", APP_VERSION);
            // The version comes from the stored decide config; if getLastDecideConfig returns
            // null, the NullPointerException is swallowed and nothing is sent.
            params.put("dimension_version", DecideConfigEntity.getLastDecideConfig().lastDimensionVersion);

            SGHttpClient httpClient = new SGHttpClient();

            SGRequest request = new SGRequest.Builder()
                    .url(url)
                    .params(params)
                    .build();
            httpClient.newCall(request).enqueue(callBack);
        } catch (Exception e) {
        }
    }


    /**
     * 获取v3埋点配置信息
     */
    public static void getDecideEventV3(SGCallBack callBack) {
        try {
            // 当前是否需要拉取全量更新
            boolean isUpdate = DecideConfigEntity.getDecideConfig().isUpdateConfig;

            String url;
            // The delta endpoint is used only when difference data is on and no full update is
            // pending. Example: isDifferenceData true and isUpdateConfig false picks the delta URL
            // with the stored binding version; isUpdateConfig true picks the full URL and sends
            // version 0.
            if (SugoConfig.projectConfig.isDifferenceData() && !isUpdate) {
                url = SugoConfig.netWorkConfig.getAutoEventDecideEndpoint_delta();
            } else {
                url = SugoConfig.netWorkConfig.getAutoEventDecideEndpoint();
            }

            boolean isUrl = URLUtil.isNetworkUrl(url);// 验证下url是否合法
            if (!isUrl) {
                L.e("埋点列表接口配置错误->" + url);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("projectId", PROJECT_ID);
            params.put("token", TOKEN_ID);
            params.put("app_version", APP_VERSION);
            params.put("event_bindings_version", isUpdate ? 0L : DecideConfigEntity.getLastDecideConfig().latestEventBindingVersion);

            SGHttpClient httpClient = new SGHttpClient();

            SGRequest request = new SGRequest.Builder()
                    .url(url)
                    .params(params)
                    .build();
            httpClient.newCall(request).enqueue(callBack);
        } catch (Exception e) {
        }
    }

    /**
     * 首次激活接口
     */
    public static void getFirstStartTime(SGCallBack callBack) {
        try {
            String url = SugoConfig.netWorkConfig.getFirstInstallEndpoint();
            boolean isUrl = URLUtil.isNetworkUrl(url);// 验证下url是否合法
            if (!isUrl) {
                L.e("首次启动接口配置错误->" + url);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("project_id", PROJECT_ID);
            params.put("app_version", APP_VERSION);
            params.put("app_type", "1");
            // Every parameter value must be non-null, because newCall calls toString() on each
            // one; a null device id ends the call in the swallowed catch without a callback.
            params.put("device_id", DeviceIdUtil.getDeviceId());

            SGHttpClient httpClient = new SGHttpClient();

            SGRequest request = new SGRequest.Builder()
                    .url(url)
                    .params(params)
                    .build();
            httpClient.newCall(request).enqueue(callBack);
        } catch (Exception e) {
        }
    }

    /**
     * 通过post方式上报数据
     */
    public static void postTrackData(String message, SGCallBack callBack) {
        // Empty or null messages are dropped before any network work, and the callback is not
        // called.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        try {
            String url = SugoConfig.netWorkConfig.getEventsEndpoint();
            boolean isUrl = URLUtil.isNetworkUrl(url);// 验证下url是否合法
            if (!isUrl) {
                L.e("数据上报接口配置错误->" + url);
                return;
            }
            SGHttpClient httpClient = new SGHttpClient();

            // The body is the Base64 form of the message, passed as a String so the builder stores
            // it as the POST body rather than as query parameters.
            message = Base64Coder.encodeString(message);
            SGRequest request = new SGRequest.Builder()
                    .url(url)
                    .method("post")
                    .params(message)
                    .build();
            // false keeps the send, its retries and the callback on the caller's thread, so this
            // method blocks until the upload finishes or fails three times.
            httpClient.newCall(request).enqueue(callBack, false);
        } catch (Exception e) {
        }
    }

    /**
     * 首次登录事件
     */
    public static void getFirstLoginTime(String userId, SGCallBack callBack) {
        try {
            String url = SugoConfig.netWorkConfig.getFirstLoginEndpoint();
            boolean isUrl = URLUtil.isNetworkUrl(url);// 验证下url是否合法
            if (!isUrl) {
                L.e("首次登录接口配置错误->" + url);
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("projectId", PROJECT_ID);
            params.put("token", TOKEN_ID);
            // 如果userId为空，传默认参数
            params.put("userId", TextUtils.isEmpty(userId) ? "userIdValue" : userId);

            SGHttpClient httpClient = new SGHttpClient();
            SGRequest request = new SGRequest.Builder()
                    .url(url)
                    .params(params)
                    .build();
            httpClient.newCall(request).enqueue(callBack);
        } catch (Exception e) {
        }
    }

    /**
     * Downloads raw bytes with a GET that has no parameters or headers, on the caller's thread; a
     * bad URL returns without a log, and only a 200 response reaches onSuccess.
     */
    public static void getImageFileUrl(String url, SGCallBack2 sgCallBack2) {
        try {
            boolean isUrl = URLUtil.isNetworkUrl(url);
            if (!isUrl) {
                return;
            }
            SGHttpClient sgHttpClient = new SGHttpClient();
            SGRequest request = new SGRequest.Builder()
                    .url(url)
                    .build();
            sgHttpClient.newCall(request).enqueue(sgCallBack2);
        } catch (Exception e) {

        }
    }
}
