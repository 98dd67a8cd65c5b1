/*
 * Callback contract for requests whose response body is delivered as raw bytes.
 */
package io.pelrinex.android.http;

public interface SGCallBack2 {
    void onSuccess(byte[] response);
    void onError(Exception e);
}
