/*
 * Holds one OkHttpClient, built lazily by the first getInstance call. The volatile field and
 * double-checked lock give threads that race on first use the same instance, and later calls skip
 * the lock.
 */
package app.net;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient of the REST API: HeaderInterceptor on every request, TLS through SslUtils.
 */
public final class HttpClientManager {
    private static volatile HttpClientManager instance;
    private final OkHttpClient client;

    public static HttpClientManager getInstance() {
        if (instance == null) {
            synchronized (HttpClientManager.class) {
                if (instance == null) instance = new HttpClientManager();
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    private HttpClientManager() {
        // Any exception while setting up TLS is rethrown unchecked. The instance then stays null,
        // so the next getInstance call tries to build it again.
        try {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new HeaderInterceptor())
                    .sslSocketFactory(SslUtils.sslSocketFactory(), (X509TrustManager) SslUtils.systemTrustManagers()[0])
                    .hostnameVerifier(SslUtils.hostnameVerifier())
                    .build();
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
    }
}
