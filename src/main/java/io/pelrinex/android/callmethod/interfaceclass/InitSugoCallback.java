package io.pelrinex.android.callmethod.interfaceclass;

/**
 * Initialisation callback: before runs when startSugo starts, finish once the SDK is initialised.
 * Neither takes arguments, so no result or error is passed back.
 */
public interface InitSugoCallback {
    void before();

    void finish();
}
