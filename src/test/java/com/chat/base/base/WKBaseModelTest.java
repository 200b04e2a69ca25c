/*
 * Tests the shared request path of WKBaseModel against the stub REST server. A config request
 * carries the session token and fixed app headers; a 401 is logged as a session event only if the
 * token that drew it is still the current one; and a failure's code and message reach the callback
 * unchanged. The second test hooks RxJava's observable subscription to swap the token between the
 * error and its handling, and resets the hook afterwards so later tests run unhooked.
 */
package com.chat.base.base;

import static org.junit.Assert.assertEquals;
import static testsupport.TestHost.await;

import com.chat.base.common.AppCommonManager;
import com.chat.base.config.AppConfig;
import com.chat.base.entity.AppConfigEntity;
import com.chat.login.entity.UserInfoEntity;
import com.chat.login.service.LoginModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.net.ConnectionEventLog;
import app.net.ISGRequestCallback;
import com.chat.uikit.redpacket.RedPacketModel;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import org.json.JSONArray;
import stub.RestServer;
import stub.StubServers;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class WKBaseModelTest {
    @Test
    public void requestReachesTheConfiguredServerWithTheAppHeaders() throws Exception {
        StubServers servers = TestHost.servers();
        String token = TestHost.signIn("10001");
        AtomicReference<AppConfigEntity> config = new AtomicReference<>();
        // The listener's result is awaited, and the same value must also be stored in AppConfig.
        AppCommonManager.instance().addConfigListener((code, msg, result) -> config.set(result));
        await(() -> config.get() != null);
        assertEquals(1, config.get().can_modify_api_url);
        assertEquals(1, AppConfig.getInstance().getConfig().can_modify_api_url);

        // The newest recorded request has to be the config fetch for the header checks that
        // follow.
        RestServer.Request request = servers.rest.received.get(servers.rest.received.size() - 1);
        assertEquals("common/appconfig", request.path);
        assertEquals(token, request.headers.getFirst("token"));
        assertEquals("Android", request.headers.getFirst("os"));
        assertEquals("vipchat", request.headers.getFirst("appid"));
        assertEquals("my.vipchat.app", request.headers.getFirst("package"));
        assertEquals("1.0", request.headers.getFirst("version"));
        assertEquals("1", request.headers.getFirst("X-VIPchat-Protocol-Version"));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void a401IsASessionEventOnlyWhileItsTokenIsStillTheCurrentOne() throws Exception {
        StubServers servers = TestHost.servers();
        // The fresh token is revoked on the server, so the wallet request draws a 401.
        servers.state.revoke(TestHost.signIn("10002"));
        AtomicInteger failures = new AtomicInteger();
        RedPacketModel.getInstance().getWallet((code, msg, wallet) -> failures.addAndGet(code));
        // failures sums the codes, so exactly 401 means one failure has arrived.
        await(() -> failures.get() == 401);
        assertEquals(1, sessionEvents("10002"));

        // The app signs in anew while the request of the older token is out.
        servers.state.revoke(TestHost.signIn("10002"));
        // Every observer is wrapped so the token becomes newer just before an error is delivered,
        // which makes the 401 arrive for a token that is no longer current.
        RxJavaPlugins.setOnObservableSubscribe((source, observer) -> new Observer() {
            public void onSubscribe(Disposable d) { observer.onSubscribe(d); }
            public void onNext(Object value) { observer.onNext(value); }
            public void onError(Throwable e) {
                AppConfig.getInstance().setToken("newer");
                observer.onError(e);
            }
            public void onComplete() { observer.onComplete(); }
        });
        try {
            RedPacketModel.getInstance().getWallet((code, msg, wallet) -> failures.addAndGet(code));
            // 802 is 401 + 401: the second request also failed with 401.
            await(() -> failures.get() == 802);
        } finally {
            // Resetting in finally keeps the hook from leaking into other tests, even when the
            // wait fails.
            RxJavaPlugins.reset();
        }
        // Still one event, so the 401 for the stale token was not logged as a session event.
        assertEquals(1, sessionEvents("10002"));
    }

    private static int sessionEvents(String uid) throws Exception {
        JSONArray events = ConnectionEventLog.getPendingEvents(uid);
        int count = 0;
        for (int i = 0; i < events.length(); i++) {
            // An event matches when its kind and code, joined by a slash, give
            // session/http_current_401.
            if ("session/http_current_401".equals(events.getJSONObject(i).getString("kind") + "/" + events.getJSONObject(i).getString("code"))) count++;
        }
        return count;
    }

    @Test
    public void failureCodeAndMessageReachTheCallback() throws Exception {
        TestHost.servers();
        AtomicReference<String> failure = new AtomicReference<>();
        new LoginModel().login("10001", "wrong", new ISGRequestCallback<UserInfoEntity>() {
            @Override
            public void onSuccess(UserInfoEntity result) {
                failure.set("success");
            }

            @Override
            public void onFailure(int code, String msg) {
                failure.set(code + " " + msg);
            }
        });
        await(() -> failure.get() != null);
        // Wrong credentials come back as code 400 with the server's message; the callback joins
        // them with a space.
        assertEquals("400 账号或密码错误", failure.get());
    }
}
