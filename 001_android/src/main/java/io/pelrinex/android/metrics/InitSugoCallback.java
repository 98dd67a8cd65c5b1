package io.pelrinex.android.metrics;

/**
 * Single-method callback. finish takes no arguments, so no result or error is passed back.
 */
public interface InitSugoCallback {
    void finish();
}
