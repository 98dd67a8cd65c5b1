/*
 * Reads and writes three values in the SharedPreferenceHelper store through
 * ContextUtil.getContext: a per-user login-time map kept as one serialized string, a user-id key
 * string, and an app-install flag. getInstance lazily creates one shared instance under a lock.
 * Every method catches exceptions and prints them, returning 0, null or false instead of throwing.
 */
package io.pelrinex.android.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SystemMsgUtil {

    private static SystemMsgUtil instance = null;
    private static final Object syncLock = new Object();

    public static SystemMsgUtil getInstance() {
        synchronized (syncLock) {
            if (null == instance) {
                instance = new SystemMsgUtil();
            }
            return instance;
        }
    }

    public void writeUserLoginTime(String userId, long time) {
        try {
            // The stored map is decoded with TpyeConversionUtil, the user's entry is set, and the
            // whole map is re-encoded and saved, so an existing time for the same userId is
            // overwritten.
            String mapStr = SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.first.login.time", null);
            Map<String, Long> hashMap = new HashMap<>();
            if (TextUtils.isEmpty(mapStr)) {
                hashMap.put(userId, time);
            } else {
                Map<String, Long> map = TpyeConversionUtil.transStringToMap(mapStr);
                map.put(userId, time);
                hashMap.putAll(map);
            }
            mapStr = TpyeConversionUtil.transMapToString(hashMap);
            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.first.login.time", mapStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long readUserLoginTime(String userId) {
        try {
            String mapStr = SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.first.login.time", null);
            if (TextUtils.isEmpty(mapStr)) {
                return 0;
            } else {
                Map<String, Long> map = TpyeConversionUtil.transStringToMap(mapStr);
                // For a userId not in the map, get returns null and unboxing it to long throws
                // NullPointerException, which the catch turns into 0.
                return map.get(userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void writeUserIdKey(String userIdKey) {
        try {
            // save ignores a null value, so passing null leaves any stored key unchanged.
            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.user.id.key", userIdKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String readUserIdKey() {
        try {
            return SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.user.id.key", null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void writeAppInstallKey() {
        try {
            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.app.install", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean readAppInstallKey() {
        try {
            // Stays false until writeAppInstallKey has stored true.
            return SharedPreferenceHelper.getBoolean(ContextUtil.getContext(), "sugo.app.install", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
