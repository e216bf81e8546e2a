/*
 * Supplies TLS pieces built from platform defaults. The trust manager is the first
 * X509TrustManager from a TrustManagerFactory initialized with a null KeyStore, which selects the
 * default trust store; the hostname verifier is the default one from HttpsURLConnection. Each call
 * creates a new factory, and the socket-factory method also creates a new SSLContext.
 */
package app.image;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllSsl {

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Reached when the factory yields no X509TrustManager; setup failures above are also
        // rethrown, as IllegalStateException.
        throw new IllegalStateException("No X509TrustManager available");
    }

    public static X509TrustManager getTrustAllManager() {
        return platformTrustManager();
    }

    public static HostnameVerifier getAllowAllHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public static SSLSocketFactory getTrustAllSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // Any failure here, including an IllegalStateException from the trust manager lookup,
            // comes out wrapped in a RuntimeException.
            sslContext.init(null, getTrustAllManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static TrustManager[] getTrustAllManagers() {
        return new TrustManager[]{
                platformTrustManager()
        };
    }
}
