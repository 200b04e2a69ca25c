/*
 * Supplies the platform's default hostname verifier and an SSL socket factory whose trust
 * decisions come from the system trust store.
 */
package app.net;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public abstract class SslUtils {
    public static HostnameVerifier hostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public static SSLSocketFactory sslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // A null key manager array means no client certificate is offered, and trust is
            // delegated to the system trust managers.
            sslContext.init(null, systemTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception err) {
            // Any setup failure is rethrown unchecked, so callers need no checked exception
            // handling.
            throw new RuntimeException(err);
        }
    }

    // Trust managers backed by the platform's default trust store
    static TrustManager[] systemTrustManagers() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }
}
