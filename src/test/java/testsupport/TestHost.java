package testsupport;

import com.chat.base.config.ApiBaseUrlHolder;
import com.chat.base.config.AppConfig;
import com.chat.base.config.WKSharedPreferencesUtil;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.internal.tls.OkHostnameVerifier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stub.StubServers;

/**
 * Test host setup: one set of stub servers for the test run, the app pointed at them through its
 * api_base_url setting, and a session opened on the stub for a signed-in test.
 */
public final class TestHost {
    private static StubServers servers;

    /**
     * Starts the stub servers once and points the app at them. The JVM under Robolectric has no
     * platform hostname verifier (its default refuses every host), so Android's behaviour is put in
     * its place here.
     */
    public static synchronized StubServers servers() throws Exception {
        if (servers == null) {
            HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
            servers = new StubServers(0, 0);
            servers.state.addUser("10001", "Alice", "alice123");
            servers.state.addUser("10002", "Bob", "bob123");
        }
        WKSharedPreferencesUtil.getInstance().putString("api_base_url", servers.rest.baseUrl());
        ApiBaseUrlHolder.init(RuntimeEnvironment.getApplication());
        return servers;
    }

    /** Opens a session for the uid on the stub and saves it as the app's signed-in session. */
    public static String signIn(String uid) throws Exception {
        String token = servers().state.openSession(uid);
        AppConfig.getInstance().setToken(token);
        AppConfig.getInstance().setUid(uid);
        return token;
    }

    /** Runs the main looper's due posts until the condition holds; fails after 10 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 10 s");
    }

    private TestHost() {
    }
}
