package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.chat.base.config.ApiBaseUrlHolder;
import com.chat.base.config.AppConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.uikit.UIKitConfig;
import com.lorvevan.wukongim.message.WKConnection;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import keystore.AndroidKeyStoreStandIn;
import okhttp3.internal.tls.OkHostnameVerifier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stub.StubServers;

/**
 * Test host setup: one set of stub servers for the test run, the app pointed at them through its
 * api_base_url setting, and a session opened on the stub for a signed-in test.
 */
public final class TestHost {
    private static StubServers servers;

    /**
     * What the Robolectric host lacks of a device: the JVM has no platform hostname verifier (its
     * default refuses every host), so Android's behaviour is put in its place, and the active
     * network gets the internet capability a connected device reports; the AndroidKeyStore provider
     * gets its in-memory stand-in.
     */
    public static void installHost() {
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        AndroidKeyStoreStandIn.install();
    }

    /** Starts the stub servers once and points the app at them. */
    public static synchronized StubServers servers() throws Exception {
        installHost();
        if (servers == null) {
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

    /** Signs the uid in and waits for the app's IM connection. */
    public static void connect(String uid) throws Exception {
        signIn(uid);
        UIKitConfig.getInstance().startConnection();
        await(() -> WKConnection.getInstance().hasAuthenticatedConnection());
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

    /** Calls the view's page bridge as its page does: window.VIPchatWallet.postMessage(payload). */
    public static void postToBridge(WebView view, String payload) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("VIPchatWallet");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, payload);
    }

    /** The arguments (id, result, error) of the last window.vipchatReply the view was asked to evaluate. */
    public static JSONArray lastReply(WebView view) {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith("window.vipchatReply(")) throw new AssertionError("no reply: " + script);
        return JSON.parseArray("[" + script.substring("window.vipchatReply(".length(), script.length() - 1) + "]");
    }

    /** What the view's client answers when its page requests the url with the method. */
    public static WebResourceResponse request(WebView view, String method, String url) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    private TestHost() {
    }
}
