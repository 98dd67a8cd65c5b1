/*
 * Hostname check for HTTPS connections that defers entirely to the platform's default verifier, so
 * a host passes here exactly when it would pass by default.
 */
package io.pelrinex.android.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Https验证
 */
class SGHostnameVerifier implements HostnameVerifier {

    public SGHostnameVerifier() {
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // 使用系统默认的主机名校验
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
