/*
 * Keeps the session id and the per-install distinct id in a lazily created singleton, and fills an
 * event's JSON with device, app, screen, network and carrier fields. The session id lives only in
 * memory: generateSessionId makes one on first use and updateSessionId replaces it. The distinct
 * id is read from shared preferences and created only when none is stored. Everything reads the
 * context from ContextUtil, so init must run before these methods are used.
 */
package io.pelrinex.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import io.pelrinex.android.common.config.SugoConfig;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session, user and device facts that every event carries.
 */
public class SystemInformation {

    /**
     * Created by getInstance under the class lock, so concurrent first calls share one object.
     */
    private static SystemInformation instance;
    private String mSessionId;
    private String mDistinctId;

    public static synchronized SystemInformation getInstance() {
        if (null == instance) {
            instance = new SystemInformation();
        }
        return instance;
    }

    /**
     * The id of the current session, made on first use.
     */
    public synchronized String generateSessionId() {
        if (null == mSessionId) {
            mSessionId = UUID.randomUUID().toString();
        }
        return mSessionId;
    }

    /**
     * Starts a new session: later events carry a new session id.
     */
    public synchronized void updateSessionId() {
        mSessionId = UUID.randomUUID().toString();
    }

    /**
     * The id of this app install, made once and kept under SHARED_PREF_DISTINCTID_KEY.
     */
    public synchronized String getDistinctIdKey() {
        // The cached value skips preferences after the first call; an empty stored string counts
        // as missing and is replaced.
        if (TextUtils.isEmpty(mDistinctId)) {
            mDistinctId = SharedPreferenceHelper.getString(ContextUtil.getContext(), SugoConfig.SP.SHARED_PREF_DISTINCTID_KEY, null);
            if (TextUtils.isEmpty(mDistinctId)) {
                mDistinctId = UUID.randomUUID().toString();
                // Saved at once, so the same id comes back after a restart as long as the app's
                // preferences are kept.
                SharedPreferenceHelper.save(ContextUtil.getContext(), SugoConfig.SP.SHARED_PREF_DISTINCTID_KEY, mDistinctId);
            }
        }
        return mDistinctId;
    }

    public String getAppVersionName() {
        return PackageUtil.getVersionName(ContextUtil.getContext());
    }

    /**
     * Puts the device and app fields (SugoConfig.Dimension names) into properties.
     */
    public void addDeviceProperties(JSONObject properties) throws JSONException {
        Context context = ContextUtil.getContext();
        // Each put replaces any earlier value under the same key, so fields already in properties
        // are overwritten.
        properties.put(SugoConfig.Dimension.FIELD_DEVICE_ID, DeviceIdUtil.getDeviceId());
        properties.put(SugoConfig.Dimension.FIELD_DEVICE_ID_TYPE, DeviceIdUtil.getDeviceIdType());
        properties.put(SugoConfig.Dimension.FIELD_MP_LIB, "android");
        properties.put(SugoConfig.Dimension.FIELD_LIB_VERSION, SugoConfig.Dimension.VERSION);
        properties.put(SugoConfig.Dimension.FIELD_OS, "Android");
        properties.put(SugoConfig.Dimension.FIELD_OS_VERSION, Build.VERSION.RELEASE);
        properties.put(SugoConfig.Dimension.FIELD_MANUFACTURER, Build.MANUFACTURER);
        properties.put(SugoConfig.Dimension.FIELD_BRAND, Build.BRAND);
        properties.put(SugoConfig.Dimension.FIELD_MODEL, Build.MODEL);
        properties.put(SugoConfig.Dimension.FIELD_TIMEZONE, TimeZone.getDefault().getID());
        properties.put(SugoConfig.Dimension.FIELD_LANGUAGE, Locale.getDefault().getLanguage());
        properties.put(SugoConfig.Dimension.FIELD_COUNTRY, Locale.getDefault().getCountry());
        // Package data has its own try, so a failure here drops only the app fields while the
        // screen, network and carrier fields are still added.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            properties.put(SugoConfig.Dimension.FIELD_APP_VERSION_STRING, info.versionName);
            properties.put(SugoConfig.Dimension.FIELD_APP_BUILD_NUMBER, info.versionCode);
            properties.put(SugoConfig.Dimension.FIELD_APP_NAME,
                    String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())));
        } catch (Exception e) {
            L.e("SystemInformation", "package info: " + e.getMessage());
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        properties.put(SugoConfig.Dimension.FIELD_SCREEN_DPI, metrics.densityDpi);
        // Width and height are joined with "*", e.g. 1080*1920.
        properties.put(SugoConfig.Dimension.FIELD_SCREEN_PIXEL, metrics.widthPixels + "*" + metrics.heightPixels);
        properties.put(SugoConfig.Dimension.FIELD_CLIENT_NETWORK, getNetworkType(context));
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A failure here, such as a null service on a device without telephony, leaves the
            // carrier field out.
            properties.put(SugoConfig.Dimension.FIELD_CARRIER, tm.getNetworkOperatorName());
        } catch (Exception e) {
            L.e("SystemInformation", "carrier: " + e.getMessage());
        }
    }

    private static String getNetworkType(Context context) {
        // Without ACCESS_NETWORK_STATE the platform throws, and the field stays empty.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (null == info || !info.isConnected()) {
                return "";
            }
            // Wi-Fi is reported as "wifi"; other connections use the subtype name (e.g. "LTE")
            // when present, otherwise the type name.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            String name = TextUtils.isEmpty(info.getSubtypeName()) ? info.getTypeName() : info.getSubtypeName();
            // A mobile connection with neither name falls back to "mobile"; other types may return
            // an empty or null name.
            if (TextUtils.isEmpty(name) && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }
            return name;
        } catch (Exception e) {
            return "";
        }
    }
}
