/*
 * Holds the project-level tracking settings: token, project id, upload and expiry limits, page and
 * fragment tracking flags, channel and the exposure threshold. The constructor seeds instance
 * fields from manifest meta-data and checks whether the device is rooted. SugoConfiguration.init
 * and other callers then override single values through setters on the shared
 * SugoConfig.projectConfig instance. A few static fields hold process-wide runtime state, such as
 * the editor connection and location-report settings, independent of any instance.
 */
package io.pelrinex.android.common.config;

import android.net.Uri;
import android.os.Bundle;

import io.pelrinex.android.util.PackageUtil;
import io.pelrinex.android.util.RootUtils;

/**
 * project configuration
 */

public class ProjectConfig {

    private String mToken;

    private String mProjectId;

    private boolean isCleanSuperProperties;

    private boolean mEnablePageEvent;

    private boolean isRoot;

    private  boolean isDifferenceData = false; //默认取全量数据

    private  boolean isAutoTrackWebView = true;

    private int mFlushInterval;

    private int mDataExpiration;

    private int mBulkUploadLimit;

    private String webRoot;

    /**
     * The static fields below are shared by every instance and the constructor does not touch
     * them, so their values persist for the whole process.
     */
    public static boolean editorConnected = false;

    public static Uri connectSocketData = null;
    /**
     * -1：初始状态
     */
    public static int positionConfig = -1;
    public static int positionConfigInterval = -1;

    public static long lastReportLocation = 0;

    public static boolean XPATH_USE_ID = false;

    private String mResourcePackageName;

    private int mImageCacheMaxMemoryFactor;

    private boolean mStartExtraAttrFunction;

    private String mChannel;


    private boolean isTrackAllFragments;

    // 控件在屏幕可见比例，如果小于这个值不会触发曝光事件
    private float impressionScale = 0.5f;

    /**
     * Without a meta-data bundle the fields keep Java defaults: booleans such as mEnablePageEvent
     * read false instead of the true meta-data fallback, and ints read 0. Only isDifferenceData,
     * isAutoTrackWebView and impressionScale keep their declared initial values.
     */
    public ProjectConfig() {
        Bundle bundle = PackageUtil.getMetaBundle();
        if (null != bundle) {
            // getString without a default returns null for an absent key, so token, project id,
            // webRoot, resource package name and channel may be null.
            mToken = bundle.getString("io.pelrinex.android.SGConfig.token");
            mProjectId = bundle.getString("io.pelrinex.android.SGConfig.ProjectId");
            isCleanSuperProperties = bundle.getBoolean("io.pelrinex.android.SGConfig.isCleanSuperProperties", true);
            mEnablePageEvent = bundle.getBoolean("io.pelrinex.android.SGConfig.EnablePageEvent", true);
            isDifferenceData = bundle.getBoolean("io.pelrinex.android.SGConfig.isDifferenceData", false);
            mFlushInterval = bundle.getInt("io.pelrinex.android.SGConfig.FlushInterval", 15 * 1000); // 15 seconds
            mDataExpiration = bundle.getInt("io.pelrinex.android.SGConfig.DataExpiration", 432000000); // 5 days
            mBulkUploadLimit = bundle.getInt("io.pelrinex.android.SGConfig.BulkUploadLimit", 40); // 40 records default
            webRoot = bundle.getString("io.pelrinex.android.SGConfig.webRoot");
            mResourcePackageName =  bundle.getString("io.pelrinex.android.SGConfig.ResourcePackageName");
            mStartExtraAttrFunction = bundle.getBoolean("io.pelrinex.android.SGConfig.StartExtraAttrFunction", true);
            mImageCacheMaxMemoryFactor=bundle.getInt("io.pelrinex.android.SGConfig.ImageCacheMaxMemoryFactor",10);
            mChannel = bundle.getString("io.pelrinex.android.SGConfig.Channel");
        }
        // Runs whether or not meta-data exists, so isRoot is evaluated on every construction.
        isRoot = RootUtils.isDeviceRooted();

    }

    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    public String getToken() {
        return mToken;
    }

    public void setProjectId(String mProjectId) {
        this.mProjectId = mProjectId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setDifferenceData(boolean differenceData) {
        isDifferenceData = differenceData;
    }

    public boolean isDifferenceData() {
        return isDifferenceData;
    }

    public boolean isCleanSuperProperties() {
        return isCleanSuperProperties;
    }

    public void setEnablePageEvent(boolean mEnablePageEvent) {
        this.mEnablePageEvent = mEnablePageEvent;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public boolean isEnablePageEvent() {
        return mEnablePageEvent;
    }

    public void setFlushInterval(int mFlushInterval) {
        this.mFlushInterval = mFlushInterval;
    }

    public int getFlushInterval() {
        return mFlushInterval;
    }

    public void setDataExpiration(int dataExpiration) {
        this.mDataExpiration = dataExpiration;
    }

    public int getDataExpiration() {
        return mDataExpiration;
    }

    public void setBulkUploadLimit(int bulkUploadLimit) {
        this.mBulkUploadLimit = bulkUploadLimit;
    }

    public int getBulkUploadLimit() {
        return mBulkUploadLimit;
    }


    public String getResourcePackageName(){
        return mResourcePackageName;
    }

    public int getImageCacheMaxMemoryFactor() {
        return mImageCacheMaxMemoryFactor;
    }

    public boolean isStartExtraAttrFunction() {
        return mStartExtraAttrFunction;
    }

    public String getWebRoot() {
        // A null or empty webRoot is replaced by one space and stored back, so the first such call
        // changes the field and every later call returns that space.
        if (webRoot==null ||webRoot.equals("")){
            webRoot=" ";
        }
        return webRoot;
    }

    public boolean isTrackWebView() {
        return  isAutoTrackWebView;
    }

    public void setIsAutoTrackWebView(boolean autoTrackWebView) {
        isAutoTrackWebView = autoTrackWebView;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String mChannel) {
        this.mChannel = mChannel;
    }

    /**
     * Both this and setTrackAllFragments only switch fragment tracking on; no member sets it back
     * to false.
     */
    public void trackAllFragments() {
        isTrackAllFragments = true;
    }

    /**
     * No range check here. SugoConfiguration.setImpressionScale clamps to 0..1 before passing the
     * value on, but a direct caller can store any float.
     */
    public void setImpressionScale(float scale) {
        impressionScale = scale;
    }

    public float getImpressionScale() {
        return impressionScale;
    }

    public boolean isTrackAllFragments() {
        return isTrackAllFragments;
    }

    public void setTrackAllFragments() {
        isTrackAllFragments = true;
    }

}
