/*
 * Produces a device identifier plus a label for how it was obtained, and stores the record in
 * SharedPreferences and, with storage permission, in a file under an external directory so later
 * calls read back the same id. getDeviceId and getDeviceIdType choose between two rules through
 * getReportMap. The default rule returns the stored record, or else makes one from the Android ID,
 * with a random UUID as backup. The old rule tries the live IMEI first, then the stored record,
 * then IMEI, MAC, Android ID and UUID in turn. Each source method builds a two-entry map and also
 * assigns it to the shared static deviceIdMap, and writeDeviceInfoToFile persists whichever map
 * wins.
 */
package io.pelrinex.android.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import io.pelrinex.android.callmethod.custom.CustomBusManager;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注意:
 *   android 10不支持getImei()获取,故考虑永久存储deviceId,
 *   自己能控制的App卸载后，重装，还能获取到上次的deviceId
 *
 *
 * 读取设备id  每次读取都设备id都不同，故将设备id存储于 文件和SharedPreferences中
 * 注意：
 *    5.0以下设备可能会出现，应用卸载后再次安装，读取存储于SharedPreferences中的ueid，
 *    会导致设备ide 发生改变
 */
public class DeviceIdUtil {

    /**
     * Map and JSON key for the id value; KEY_DEVICE_ID_TYPE holds its label, one of IMEI, MAC,
     * ANDROID_ID or AUUID as set by the source methods.
     */
    private static final String KEY_DEVICE_ID = "deviceId";
    /**
     * 设备ID的获取类型
     */
    private static final String KEY_DEVICE_ID_TYPE = "deviceIdType";
    /**
     * 文件存储路径
     */
    private final static String SUGO_SDK_DIR = "sugo_sdk";
    /**
     * 设备信息文件名
     */
    private final static String DEVICE_ID_INFO = "deviceIdInfo";
    /**
     * 设备信息key值
     */
    private static final String KEY_DATA = "DeviceIdUtil.keyData";
    /**
     * 需要上报的设备信息
     * key -> KEY_DEVICE_ID和KEY_DEVICE_ID_TYPE
     */
    private static Map<String, String> deviceIdMap;

    /**
     * 获取设备的唯一ID
     *
     * @return 唯一设备ID
     */
    public static String getDeviceId() {
        // Each call re-reads storage. When nothing is stored yet, it generates and saves an id,
        // so later calls read that saved value back.
        Map<String, String> map = getReportMap();
        if (map != null) {
            return map.get(KEY_DEVICE_ID);
        }
        return "";
    }

    /**
     * 获取设备ID类型
     *
     * @return 设备ID类型
     */
    public static String getDeviceIdType() {
        // Calls getReportMap again, so pairing it with getDeviceId does two separate reads; once a
        // record has been written, both read the same stored values.
        Map<String, String> map = getReportMap();
        if (map != null) {
            return map.get(KEY_DEVICE_ID_TYPE);
        }
        return "";
    }

    /**
     * The old rule when CustomBusManager's device-id hook asks for it, else getDeviceMap.
     */
    private static Map<String, String> getReportMap() {
        // A null iDeviceIdInfo means the default rule; the hook is consulted on every call, so
        // changing its answer changes the path of the next read.
        if (CustomBusManager.iDeviceIdInfo != null && CustomBusManager.iDeviceIdInfo.useOldDeviceIdRule()) {
            return getDeviceIdMapOld();
        }
        return getDeviceMap();
    }


    /**
     * 获取提交到服务平台的上报信息
     *
     * @return 上报的设备信息
     */
    public static Map<String, String> getDeviceMap() {

        // A stored record short-circuits everything, so the id stays the same while storage
        // survives; the static field takes the read result even when that is null.
        DeviceIdUtil.deviceIdMap = readDeviceInfoFromFile();
        if (DeviceIdUtil.deviceIdMap != null) {
            return DeviceIdUtil.deviceIdMap;
        }
        Map<String, String> deviceIdMap = new HashMap<>();

        // The condition and the assignment call getAndroidID separately, so the map kept is the
        // one from the second call. getAndroidID returns null only if reading throws, and getUUID
        // then supplies a random id.
        if (getAndroidID() != null) {
            deviceIdMap = getAndroidID();
        } else if (getUUID() != null) {
            deviceIdMap = getUUID();
        }

        //存储到记录文件和shareFreference中
        writeDeviceInfoToFile(deviceIdMap);

        return deviceIdMap;
    }


    /**
     * 获取提交到服务平台的上报信息
     *
     * @return 上报的设备信息
     */
    public static Map<String, String> getDeviceIdMapOld() {
        // A readable IMEI wins even over a stored record, so on such devices the id is always the
        // live IMEI; from Android Q on getImei gives null and the stored-record path follows.
        DeviceIdUtil.deviceIdMap = getImei();
        if (DeviceIdUtil.deviceIdMap != null) {
            return DeviceIdUtil.deviceIdMap;
        }

        //获取上次存储在文件和shareFreference中的信息，
        //如果已经获取过了，则直接返回不再调用以下的方法来获取
        DeviceIdUtil.deviceIdMap = readDeviceInfoFromFile();
        if (DeviceIdUtil.deviceIdMap != null) {
            return DeviceIdUtil.deviceIdMap;
        }
        // Fallback order is IMEI, MAC (only below Android M), Android ID, then random UUID; the
        // first non-null map is kept and persisted.
        Map<String, String> deviceIdMap = new HashMap<>();
        if (getImei() != null) {
            deviceIdMap = getImei();
        } else if (getMacAddress() != null) {
            deviceIdMap = getMacAddress();
        } else if (getAndroidID() != null) {
            deviceIdMap = getAndroidID();
        } else if (getUUID() != null) {
            deviceIdMap = getUUID();
        }

        //存储到记录文件和shareFreference中
        writeDeviceInfoToFile(deviceIdMap);

        return deviceIdMap;
    }


    /**
     * 获取IMEI
     *
     * @return IMEI
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private static Map<String, String> getImei() {
        // Any exception is printed and yields null, so callers move on to the next source.
        try {
            // Q开始 获取imei需要root权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return null;
            }
            String imei = null;
            String type = null;

            //判断是否获取了权限
            if (PermissionUtil.checkHasPermission(ContextUtil.getContext(), Manifest.permission.READ_PHONE_STATE)) {
                //获取TelephonyManager
                TelephonyManager telephonyManager = (TelephonyManager) ContextUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                //高版本使用getImei, 低版本使用getDeviceId
                if (null != telephonyManager) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        imei = telephonyManager.getImei();
                    } else {
                        imei = telephonyManager.getDeviceId();
                    }
                    // type is set only together with a non-empty IMEI, so a returned map always
                    // carries the IMEI label.
                    if (!TextUtils.isEmpty(imei)) type = "IMEI";
                }
            }
            // Without READ_PHONE_STATE, imei stays null and this returns null.
            if (TextUtils.isEmpty(imei)) {
                return null;
            }
            // Also replaces the shared static field, which getDeviceIdMapOld returns directly at
            // its first check.
            deviceIdMap = new HashMap<>();
            deviceIdMap.put(KEY_DEVICE_ID, imei);
            deviceIdMap.put(KEY_DEVICE_ID_TYPE, type);
            return deviceIdMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取Mac地址
     */
    private static Map<String, String> getMacAddress() {
        // From Android M on the MAC is not read at all and null is returned, so the old rule moves
        // on to the Android ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                WifiManager wifi = (WifiManager) ContextUtil.getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (null != wifi) {
                    //获取当前连接的wifi信息
                    WifiInfo wifiInfo = wifi.getConnectionInfo();
                    if (null != wifiInfo) {
                        // 获取到的Mac可能为默认Mac 02:00:00:00:00:00,无效
                        String mac = wifiInfo.getMacAddress();
                        //获取到的Mac可能为空
                        if (TextUtils.isEmpty(mac)) {
                            return null;
                        }
                        deviceIdMap = new HashMap<>();
                        deviceIdMap.put(KEY_DEVICE_ID, mac);
                        deviceIdMap.put(KEY_DEVICE_ID_TYPE, "MAC");
                        return deviceIdMap;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    /**
     * 获取Android ID
     * 获取设备初次启动时的Android ID，
     * 无效时改用 64 位随机数生成
     * android存在碰撞问题
     */
    private static Map<String, String> getAndroidID() {
        try {
            ContentResolver contentResolver = ContextUtil.getContext().getContentResolver();
            String androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            //解决androidid为null的问题
            if (TextUtils.isEmpty(androidId) || androidId.length() < 15 ||
                    TextUtils.equals("9774d56d682e549c", androidId)) {
                SecureRandom random = new SecureRandom();
                androidId = new BigInteger(64, random).toString(16) + "sr";
            }

            deviceIdMap = new HashMap<>();
            deviceIdMap.put(KEY_DEVICE_ID, androidId);
            deviceIdMap.put(KEY_DEVICE_ID_TYPE, "ANDROID_ID");
            return deviceIdMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取UUID
     *
     * @return UUID
     */
    private static Map<String, String> getUUID() {
        // randomUUID().toString() always yields 36 characters, so the empty check passes and a map
        // is always returned; the AUUID label sets it apart from an Android ID.
        String uuid = UUID.randomUUID().toString();
        if (!TextUtils.isEmpty(uuid)) {
            deviceIdMap = new HashMap<>();
            deviceIdMap.put(KEY_DEVICE_ID, uuid);
            deviceIdMap.put(KEY_DEVICE_ID_TYPE, "AUUID");
            return deviceIdMap;
        }
        return null;
    }

    /**
     * 从ueid文件和SharePreference中读取设备信息
     *
     * @return 设备区分信息，无设备信息时返回null
     */

    private static Map<String, String> readDeviceInfoFromFile() {
        // SharedPreferences is read first; the external file is consulted only when that value is
        // empty and READ_EXTERNAL_STORAGE is granted.
        String readDeviceInfo =
                SharedPreferenceHelper.getString(ContextUtil.getContext(), KEY_DATA);
        if (TextUtils.isEmpty(readDeviceInfo)) {
            //如果没有写，路径为 /sdcard/sugo_sdk/deviceIdInfo
            if (PermissionUtil.checkHasPermission(ContextUtil.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                File file = new File(FileUtils.getExternalDir(SUGO_SDK_DIR), DEVICE_ID_INFO);
                readDeviceInfo = FileUtils.readFile2String(file);
            }
        }

        if (TextUtils.isEmpty(readDeviceInfo)) {
            return null;
        }
        //判断有没有SD卡读写权限
        if (PermissionUtil.checkHasPermission(ContextUtil.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            File file = new File(FileUtils.getExternalDir(SUGO_SDK_DIR), DEVICE_ID_INFO);
            if (!file.exists()) {
                FileUtils.writeFileFromString(file, readDeviceInfo);
            }
        }

        // Malformed JSON is printed and treated as no record. optString gives an empty string for
        // a missing key, so a record without deviceId returns null and a new id gets made, while a
        // missing type becomes an empty string.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(readDeviceInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            String deviceId = jsonObject.optString(KEY_DEVICE_ID);
            String deviceType = jsonObject.optString(KEY_DEVICE_ID_TYPE);
            if (!TextUtils.isEmpty(deviceId)) {
                deviceIdMap = new HashMap<>();
                deviceIdMap.put(KEY_DEVICE_ID, deviceId);
                deviceIdMap.put(KEY_DEVICE_ID_TYPE, deviceType);
                return deviceIdMap;
            }
        }


        return null;
    }


    /**
     * 将设备信息写入文件或SharePreference中
     *
     * @param deviceInfo 设备信息
     */
    private static void writeDeviceInfoToFile(Map<String, String> deviceInfo) {
        // The map is written as a JSON object keyed by deviceId and deviceIdType, the same form
        // readDeviceInfoFromFile parses. Preferences are always written; the file only when the
        // storage permission check passes, and it replaces any earlier content.
        JSONObject jsonObject = new JSONObject(deviceInfo);
        //SharePreference不需要权限
        SharedPreferenceHelper.save(ContextUtil.getContext(), KEY_DATA, jsonObject.toString());

        //判断有没有sd读写的权限
        //路径为 /sdcard/sugo_sdk/deviceIdInfo
        if (PermissionUtil.checkHasPermission(ContextUtil.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            File file = new File(FileUtils.getExternalDir(SUGO_SDK_DIR), DEVICE_ID_INFO);
            FileUtils.writeFileFromString(file, jsonObject.toString());
        }
    }
}
