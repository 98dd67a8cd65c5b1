/*
 * Collects SDK settings through chained setters, each returning this. When init is called, it
 * copies the values actually given onto the shared SugoConfig.projectConfig and
 * SugoConfig.netWorkConfig objects, overriding what they read from manifest meta-data. Nothing
 * takes effect until init runs. Inside init, the project id is applied before the events endpoint
 * is built, so that endpoint uses the newly given id.
 */
package io.pelrinex.android.common.config;

import android.text.TextUtils;

import io.pelrinex.android.util.L;

/**
 * SDK configuration class
 */

public class SugoConfiguration {
    private static final String TAG = "SugoConfiguration";

    private String channel;
    private boolean isDebug;

    private String projectId;
    private String token;
    private boolean isDifferenceData;
    private String aPIHost;
    private String editorHost;
    private String eventsHost;

    /**
     * The nonzero default means init overwrites the meta-data flush interval unless a caller
     * passes 0.
     */
    private int flushInterval = 15 * 1000; // default 15s

    private boolean isTrackAllFragments;

    // 控件在屏幕可见比例，如果小于这个值不会触发曝光事件
    private float impressionScale = 0.5f;

    public SugoConfiguration() {

    }

    public SugoConfiguration trackAllFragments() {
        isTrackAllFragments = true;
        return this;
    }

    public SugoConfiguration setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public SugoConfiguration setDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    public SugoConfiguration setProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public SugoConfiguration setToken(String token) {
        this.token = token;
        return this;
    }

    public SugoConfiguration setIncrementUpdate(boolean differenceData) {
        this.isDifferenceData = differenceData;
        return this;
    }
    public SugoConfiguration setAPIHost(String aPIHost) {
        this.aPIHost = aPIHost;
        return this;
    }

    public SugoConfiguration setEditorHost(String editorHost) {
        this.editorHost = editorHost;
        return this;
    }

    public SugoConfiguration setEventsHost(String eventsHost) {
        this.eventsHost = eventsHost;
        return this;
    }

    public SugoConfiguration setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
        return this;
    }

    public SugoConfiguration setImpressionScale(float scale) {
        // Clamps to 0..1: for example 1.5 is stored as 1 and -0.2 as 0, while 0.3 stays 0.3. NaN
        // fails both comparisons and is stored unchanged.
        if (scale < 0f) {
            scale = 0f;
        } else if (scale > 1f) {
            scale = 1f;
        }
        this.impressionScale = scale;
        return this;
    }

    /**
     * Each call reapplies only the non-empty or true values, so an unset field leaves the earlier
     * value on the shared objects in place.
     */
    public void init() {
        if (isTrackAllFragments) {
            SugoConfig.projectConfig.setTrackAllFragments();
        }

        if (!TextUtils.isEmpty(channel)) {
            SugoConfig.projectConfig.setChannel(channel);
        }

        // L.debug is assigned on every call, so the default false overrides any earlier true.
        L.debug = isDebug;

        if (!TextUtils.isEmpty(projectId)) {
            SugoConfig.projectConfig.setProjectId(projectId);
        }

        if (!TextUtils.isEmpty(token)) {
            SugoConfig.projectConfig.setToken(token);
        }

        if (flushInterval != 0) {
            SugoConfig.projectConfig.setFlushInterval(flushInterval);
        }

        // Only a true value is forwarded; false never resets a true read from meta-data.
        if (isDifferenceData) {
            SugoConfig.projectConfig.setDifferenceData(true);
        }

        // Written unconditionally, so the 0.5 default replaces any scale set earlier directly on
        // projectConfig.
        SugoConfig.projectConfig.setImpressionScale(impressionScale);

        // Only these four endpoints are rebuilt from the API host; the first-login and
        // first-install endpoints keep the values built from meta-data.
        if (!TextUtils.isEmpty(aPIHost)) {
            SugoConfig.netWorkConfig.setInitializeEndpoint(aPIHost + "/api/sdk/decide-config");
            SugoConfig.netWorkConfig.setAutoEventDecideEndpoint(aPIHost + "/api/sdk/decide-event-v3");
            SugoConfig.netWorkConfig.setDimDecideEndpoint(aPIHost + "/api/sdk/decide-dimesion");
            SugoConfig.netWorkConfig.setAutoEventDecideEndpoint_delta(aPIHost + "/api/sdk/decide-event-disparity-v3");
        }

        if (!TextUtils.isEmpty(eventsHost)) {
            SugoConfig.netWorkConfig.setEventsHost(eventsHost);
            // Must follow the setProjectId step above so the query uses the id from this
            // configuration. The stored events endpoint is replaced, but a relative path already
            // set on netWorkConfig still takes precedence in getEventsEndpoint.
            SugoConfig.netWorkConfig.setEventsEndpoint(eventsHost + "/post?locate=" + SugoConfig.projectConfig.getProjectId());
        }

        if (!TextUtils.isEmpty(editorHost)) {
            SugoConfig.netWorkConfig.setEditorUrl(editorHost + "/connect/");
        }
        L.d(TAG, toString());
    }

    @Override
    public String toString() {
        return "SugoConfiguration{" +
                "channel='" + channel + '\'' +
                ", isDebug=" + isDebug +
                ", projectId='" + projectId + '\'' +
                ", token='" + token + '\'' +
                ", isDifferenceData=" + isDifferenceData +
                ", aPIHost='" + aPIHost + '\'' +
                ", editorHost='" + editorHost + '\'' +
                ", eventsHost='" + eventsHost + '\'' +
                ", flushInterval=" + flushInterval +
                ", isTrackAllFragments=" + isTrackAllFragments +
                ", impressionScale=" + impressionScale +
                '}';
    }
}
