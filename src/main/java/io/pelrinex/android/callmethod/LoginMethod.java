/*
 * Manages user identity for tracking. login stores the user-id key and then takes one of two
 * routes: when a first-login time is already stored for the user, it registers the id and that
 * time directly as super properties; otherwise it hands the login to AnalyticsMessages. logout
 * removes the stored key and first_login_time from the super properties. Both methods do nothing
 * when tracking is disabled and report errors through AnalyticsMessages.sendExceptionData.
 */
package io.pelrinex.android.callmethod;

import android.text.TextUtils;
import android.util.Log;

import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.initialize.SugoInitialize;
import io.pelrinex.android.util.SystemMsgUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户相关的方法
 */
public class LoginMethod {

    private final static String TAG = "LoginMethod";

    private AnalyticsMessages mMessages;

    public LoginMethod(AnalyticsMessages analyticsMessages) {
        this.mMessages = analyticsMessages;
    }

    /**
     * 登录
     *
     * @param userPropertyKey   用户属性中的 userId key
     * @param userId            用户ID（或者别的）
     */
    public void login(String userPropertyKey, String userId) {
        try {
            if (!SugoInitialize.SUGO_ENABLE) {
                return;
            }

            Map<String, Object> loginProperties = new HashMap<>();

            // With a null or empty key nothing is written and no id property is added, so the
            // known-time route below registers only first_login_time.
            if (!TextUtils.isEmpty(userPropertyKey)) {
                // 把 userIDKey 写进配置里
                SystemMsgUtil.getInstance().writeUserIdKey(userPropertyKey);

                loginProperties.put(userPropertyKey, userId);
            }

            long firstLoginTime = SystemMsgUtil.getInstance().readUserLoginTime(userId);
            // Only a stored time above zero counts as known; zero or a negative value sends the
            // login to AnalyticsMessages instead.
            if (firstLoginTime > 0) {
                loginProperties.put("first_login_time", firstLoginTime);
                SugoMethod.getSuperPropertiesInstance().registerSuperPropertiesMap(loginProperties);
            } else {
                // The instance given to the constructor may be null; the one from SugoInitialize
                // is then cached in the field for later calls.
                if (mMessages == null && SugoInitialize.getInstance().getMessages() != null) {
                    mMessages = SugoInitialize.getInstance().getMessages();
                    Log.d(TAG, "SugoInitialize message obj " + mMessages);
                }
                // If no AnalyticsMessages is available from either source, the login is dropped
                // silently.
                if (mMessages != null) {
                    mMessages.login(userPropertyKey, userId);
                }
            }
        } catch (Exception e) {
            // Reporting is wrapped again so that a failure while sending the exception cannot
            // escape login.
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * 登出，同时 userId 等信息去掉
     */
    public void logout() {
        try {
            if (!SugoInitialize.SUGO_ENABLE) {
                return;
            }

            String userIdKey = SystemMsgUtil.getInstance().readUserIdKey();
            // first_login_time below is removed even when no user-id key was ever stored.
            if (userIdKey != null) {
                SugoMethod.getSuperPropertiesInstance().unregisterSuperProperty(userIdKey);
            }

            SugoMethod.getSuperPropertiesInstance().unregisterSuperProperty("first_login_time");
        } catch (Exception e) {
            try {
                AnalyticsMessages.sendExceptionData(e);
            } catch (Exception ex) {
            }
        }
    }

}
