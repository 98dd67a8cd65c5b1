/*
 * Wraps the platform's default X509 trust manager and forwards every certificate check and issuer
 * query to it unchanged. The constructor asks a TrustManagerFactory for the default algorithm and
 * initializes it with a null KeyStore, which loads the system trust store. It then keeps the first
 * trust manager the factory returns.
 */
package io.pelrinex.android.http;

import io.pelrinex.android.data.AnalyticsMessages;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of SGHttpClient's https connections: it defers to the platform's default trust
 * store, so certificates are checked as any app's connection would check them.
 */
public class SGX509TrustManager implements X509TrustManager {

    private X509TrustManager mDefault;

    public SGX509TrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            mDefault = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (Exception e) {
            // A failure during setup is reported through AnalyticsMessages rather than thrown to
            // the code that builds this object.
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mDefault.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        mDefault.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mDefault.getAcceptedIssuers();
    }
}
