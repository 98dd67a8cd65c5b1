package io.pelrinex.android.http;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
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
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    mDefault = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (Exception e) {
            mDefault = null;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (null == mDefault) {
            throw new CertificateException("no default trust manager");
        }
        mDefault.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (null == mDefault) {
            throw new CertificateException("no default trust manager");
        }
        mDefault.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null == mDefault ? new X509Certificate[0] : mDefault.getAcceptedIssuers();
    }
}
