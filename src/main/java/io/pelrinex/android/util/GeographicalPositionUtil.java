/*
 * Reports the device's longitude and latitude as a tracked event, at most once per configured
 * interval. sendGeographicalPosition reads the interval in minutes from the decide config, checks
 * the project switch and the location permission, and compares the time since
 * ProjectConfig.lastReportLocation. It then asks getLngAndLat, which prefers the last GPS fix and
 * falls back to the network provider. A successful report updates lastReportLocation in memory and
 * in SharedPreferences.
 */
package io.pelrinex.android.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.common.config.ProjectConfig;
import io.pelrinex.android.data.entity.DecideConfigEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地理位置上报信息
 */
public class GeographicalPositionUtil {

    /**
     * Lazily created singleton; the lock makes the null check and the creation one step, so
     * concurrent callers share one instance.
     */
    private static GeographicalPositionUtil instance;
    private static Object instanceLock = new Object();

    public static GeographicalPositionUtil instance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new GeographicalPositionUtil();
            }
        }
        return instance;
    }

    private GeographicalPositionUtil() {
    }

    public void sendGeographicalPosition() {
        int uploadLocationInterval = 0;
        try {
            // Any failure reading the config ends the call without reporting.
            uploadLocationInterval = DecideConfigEntity.getDecideConfig().uploadLocation;
        } catch (Exception e) {
            Log.e("SUGO", "onActivityResumed: " + e.toString());
            return;
        }
        // A zero or negative value in either setting turns reporting off.
        if (uploadLocationInterval > 0 && ProjectConfig.positionConfig > 0) {
            //获取当前的地理位置类型
            if (PermissionUtil.checkHasPermission(ActivityUtil.getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {

                long currentTime = System.currentTimeMillis();
                // Example: with uploadLocation 30 the threshold is 30 * 60 * 1000 = 1,800,000 ms,
                // so a call 20 minutes after the last report is skipped and one after 31 minutes
                // reports.
                if (currentTime - ProjectConfig.lastReportLocation > uploadLocationInterval * 60 * 1000) { // 大于发送的事件间隔就触发
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // With no known location the position is {0.0, 0.0}: nothing is reported,
                        // and the next resume tries again.
                        double[] position = getLngAndLat(ContextUtil.getContext());
                        if (position[0] == 0.0 && position[1] == 0.0) {
                            return;
                        }
                        jsonObject.put("sugo_longitude", position[0]);
                        jsonObject.put("sugo_latitude", position[1]);
                        jsonObject.put("event_type", "位置");
                        jsonObject.put("page_name", "位置信息收集");
                        SugoAPI.getInstance().track("位置信息收集", jsonObject);
                        ProjectConfig.lastReportLocation = currentTime;
                        // Saving the timestamp keeps it beyond the in-memory ProjectConfig field.
                        SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo_last_report_location", ProjectConfig.lastReportLocation);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * 是否支持GPS
     * 返回的是 经纬度数组 double[0]:经度 double[1]纬度
     */
    @SuppressLint("MissingPermission")
    public double[] getLngAndLat(Context context) {
        double latitude = 0.0;//纬度
        double longitude = 0.0;//经度
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled but no cached GPS fix, the whole answer comes from
        // getLngAndLatWithNetwork; with GPS disabled the network path runs inline. Either way
        // {0.0, 0.0} means no location.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // 从gps获取经纬度
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            } else {
                return getLngAndLatWithNetwork(context);
            }
        } else {
            // 从网络获取经纬度
            //没有获取到经度和纬度的情况可能是第一次。需要先注册监听器，这里传递了一个LocationListener实例变量，以便在地理位置发生变化的时候再进行处理
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }
        // Longitude comes first and latitude second, matching how sendGeographicalPosition reads
        // position[0] and position[1].
        return new double[]{longitude, latitude};
    }

    /**
     * 方法二：通过网络获取地理位置
     */
    @SuppressLint("MissingPermission")
    public double[] getLngAndLatWithNetwork(Context context) {
        double latitude = 0.0;
        double longitude = 0.0;
        // Each call asks for one network fix, after which the request ends. The listener ignores
        // it, so values come only from getLastKnownLocation.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //没有获取到经度和纬度的情况可能是第一次。需要先注册监听器，这里传递了一个LocationListener实例变量，以便在地理位置发生变化的时候再进行处理
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        return new double[]{longitude, latitude};
    }

    /**
     * All callbacks are empty; the listener only gives requestSingleUpdate a target.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {

        }
    };
}
