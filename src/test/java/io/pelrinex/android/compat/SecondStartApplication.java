/*
 * Stands in for the app on a later start. Before starting the SDK it writes a saved decide config
 * and version 1 of the bindings through the SDK's own savers, then starts the SDK with incremental
 * updates on. DeltaStartTest and OfflineRestartTest both run under it.
 */
package io.pelrinex.android.compat;

import static io.pelrinex.android.StubFixture.binding;

import android.app.Application;

import io.pelrinex.android.bean.SaveBindEvent;
import io.pelrinex.android.callmethod.SugoAPI;
import io.pelrinex.android.common.config.SugoConfiguration;
import io.pelrinex.android.data.entity.DecideConfigEntity;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.SharedPreferenceHelper;

import org.json.JSONObject;

/**
 * The example app on a later start: an earlier start saved version 1 of the bindings (with the
 * SDK's own savers, as AnalyticsMessages does after a full answer); this start asks for the
 * difference (SugoConfiguration.setIncrementUpdate).
 */
public class SecondStartApplication extends Application {

    /**
     * Version 1 document: Buy click as an auto binding on the buy button, Share click as a path
     * binding on the share button, followed by the shared page info fragment.
     */
    static String version1() throws Exception {
        return "{\"event_bindings\":[" + binding("e-buy", "Buy click", "auto", VisualBindingsTest.BUY)
                + "," + binding("e-share", "Share click", "path", VisualBindingsTest.SHARE) + "],"
                + VisualBindingsTest.PAGE_INFO + "}";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // ContextUtil and the preference name are set up before saving, because the savers
            // below write into storage under that name.
            ContextUtil.init(this);
            SharedPreferenceHelper.setSpName("example-token");
            DecideConfigEntity.save("{\"isSugoInitialize\":true,\"isUpdateConfig\":false,\"uploadLocation\":0}");
            JSONObject saved = new JSONObject(version1());
            // The bindings and page info go in as JSON array strings, with an empty array for the
            // third list and version number 1.
            new SaveBindEvent().saveEventBinding(saved.getJSONArray("event_bindings").toString(),
                    saved.getJSONArray("page_info").toString(), "[]", 1);
        } catch (Exception e) {
            // A failed save stops the app from starting, instead of starting with nothing saved.
            throw new IllegalStateException(e);
        }
        SugoAPI.startSugo(this, new SugoConfiguration().setIncrementUpdate(true).setFlushInterval(0));
    }
}
