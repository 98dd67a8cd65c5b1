/*
 * Builds the SDK's server URLs from host values in the manifest meta-data and holds them for the
 * rest of the SDK to read or override. The constructor joins an API host, an editor host and an
 * events host with fixed paths. The setters let SugoConfiguration.init replace single endpoints
 * afterwards. The events endpoint also embeds the project id read from SugoConfig.projectConfig,
 * so that object must exist before this one is built.
 */
package io.pelrinex.android.common.config;

import android.os.Bundle;
import android.text.TextUtils;

import io.pelrinex.android.util.PackageUtil;

/**
 * network configuration
 */

public class NetworkConfig {
    private  String mSugoInitializeEndpoint;
    private  String mAutoEventDecideEndpoint;
    private String mAutoEventDecideEndpoint_delta;
    private  String mDimDecideEndpoint;
    private  String mEditorUrl;
    private String mFirstLoginEndpoint;
    private String mFirstInstallEndpoint;
    private String mEventsHost;
    private String mEventsHostRelativePath;
    private String mEventsEndpoint;

    /**
     * Package-private, so only classes in this package, such as SugoConfig, can create it. A
     * missing host key becomes an empty string, so an absent APIHost gives the bare relative path
     * "/api/sdk/decide-config" rather than null. A missing bundle leaves every field null.
     */
    NetworkConfig() {
        Bundle bundle = PackageUtil.getMetaBundle();
        if (null != bundle) {
            String editor = bundle.getString("io.pelrinex.android.SGConfig.EditorHost", "");

            String apiHost = bundle.getString("io.pelrinex.android.SGConfig.APIHost", "");
            mEventsHost = bundle.getString("io.pelrinex.android.SGConfig.EventsHost", "");

            mEditorUrl = editor + "/connect/";
            mDimDecideEndpoint = apiHost + "/api/sdk/decide-dimesion";
            mAutoEventDecideEndpoint = apiHost + "/api/sdk/decide-event-v3";
            mAutoEventDecideEndpoint_delta = apiHost + "/api/sdk/decide-event-disparity-v3";
            mSugoInitializeEndpoint = apiHost + "/api/sdk/decide-config";
            mFirstLoginEndpoint = apiHost + "/api/sdk/get-first-login-time";
            mFirstInstallEndpoint = apiHost + "/api/sdk/get-first-start-time";
            // Relies on SugoConfig.projectConfig being initialized before netWorkConfig. With no
            // project id the query reads locate=null. Example: host "h" and id "7" give
            // "h/post?locate=7".
            mEventsEndpoint = mEventsHost + "/post?locate=" + SugoConfig.projectConfig.getProjectId();
        }
    }

    public void setInitializeEndpoint(String mSugoInitializeEndpoint) {
        this.mSugoInitializeEndpoint = mSugoInitializeEndpoint;
    }

    public String getEditorUrl() {
        return mEditorUrl;
    }

    public String getDimDecideEndpoint() {
        return mDimDecideEndpoint;
    }

    public String getAutoEventDecideEndpoint() {
        return  mAutoEventDecideEndpoint;
    }

    public void setAutoEventDecideEndpoint_delta(String autoEventDecideEndpoint_delta) {
        this.mAutoEventDecideEndpoint_delta = autoEventDecideEndpoint_delta;
    }
    public String getAutoEventDecideEndpoint_delta() {
        return  mAutoEventDecideEndpoint_delta;
    }

    public String getSugoInitializeEndpoint() {
        return mSugoInitializeEndpoint;
    }

    public String getFirstLoginEndpoint() {
        return mFirstLoginEndpoint;
    }

    public String getFirstInstallEndpoint() {
        return mFirstInstallEndpoint;
    }

    public String getEventsHost() {
        return mEventsHost;
    }

    public void setEventsHost(String eventsHost) {
        mEventsHost = eventsHost;
    }

    public String getEventsHostRelativePath() {
        return mEventsHostRelativePath;
    }

    public void setEventsHostRelativePath(String eventsHostRelativePath) {
        mEventsHostRelativePath = eventsHostRelativePath;
    }

    /**
     * With a relative path set, events go to the events host under that path instead of /post.
     */
    public String getEventsEndpoint() {
        // Example: host "h", relative path "/collect" and id "7" give "h/collect?locate=7". An
        // empty or null path falls back to the stored endpoint, which keeps the /post form unless
        // setEventsEndpoint replaced it. The project id is read on each call here, so later id
        // changes show up in this branch but not in the stored endpoint.
        if (!TextUtils.isEmpty(mEventsHostRelativePath)) {
            return mEventsHost + mEventsHostRelativePath + "?locate=" + SugoConfig.projectConfig.getProjectId();
        }
        return mEventsEndpoint;
    }

    public void setEventsEndpoint(String eventsEndpoint) {
        mEventsEndpoint = eventsEndpoint;
    }

    public void setEditorUrl(String editorUrl) {
        mEditorUrl = editorUrl;
    }

    public void setDimDecideEndpoint(String dimDecideEndpoint) {
        mDimDecideEndpoint = dimDecideEndpoint;
    }

    public void setAutoEventDecideEndpoint(String autoEventDecideEndpoint) {
        mAutoEventDecideEndpoint = autoEventDecideEndpoint;
    }
}
