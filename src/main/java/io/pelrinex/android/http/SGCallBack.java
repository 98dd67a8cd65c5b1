/*
 * Callback contract for requests whose response body is delivered as text.
 */
package io.pelrinex.android.http;

public interface SGCallBack {
    void onSuccess(String response);
    void onError(Exception e);
}
