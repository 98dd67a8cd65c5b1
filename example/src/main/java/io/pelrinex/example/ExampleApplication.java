/*
 * Starts the SDK from the Application's onCreate, before any activity of the app is created.
 */
package io.pelrinex.example;

import android.app.Application;

import io.pelrinex.android.callmethod.SugoAPI;

/**
 * The host app: starts the SDK with the settings of its manifest meta-data.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SugoAPI.startSugo(this);
    }
}
