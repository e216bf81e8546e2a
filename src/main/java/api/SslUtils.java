/*
 * Supplies the TLS socket factory and trust manager for the HTTP client, both built on
 * PlatformTrustManager. For a server chain, that manager checks the leaf certificate's validity
 * dates and then hands the chain to the platform's default X509 trust manager. Failures while
 * building the factory are printed and yield null, which callers must handle.
 */
package api;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Util to create SSLSocketFactory.
 */
public class SslUtils {

    public static class PlatformTrustManager implements X509TrustManager {
        // System trust store that decides whether a server chain is trusted
        private final X509TrustManager systemTrustManager = loadSystemTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            chain[0].checkValidity();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Expired or not-yet-valid leaf certificates are rejected before the system store is
            // consulted.
            chain[0].checkValidity();
            // Without a system manager, no server chain can pass.
            if (systemTrustManager == null) {
                throw new CertificateException("No system trust manager available");
            }
            systemTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        /**
         * Initialising with a null KeyStore selects the platform's default trust store; the first
         * X509 manager found is used, and null is returned if none exists or setup throws.
         */
        private static X509TrustManager loadSystemTrustManager() {
            try {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static SSLSocketFactory createSslSocketFactory() {

        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            final TrustManager tm[] = { new PlatformTrustManager() };
            // A null key manager array means no client certificate is offered.
            sslContext.init(null, tm, new SecureRandom());

            ssfFactory = sslContext.getSocketFactory();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return ssfFactory;
    }

    /**
     * Returns a fresh manager instance, separate from the one inside the socket factory.
     */
    public static X509TrustManager createTrustManager() {
        return new PlatformTrustManager();
    }
}
