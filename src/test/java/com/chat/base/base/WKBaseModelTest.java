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

import java.util.concurrent.atomic.AtomicReference;

import app.net.ISGRequestCallback;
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
        AppCommonManager.instance().addConfigListener((code, msg, result) -> config.set(result));
        await(() -> config.get() != null);
        assertEquals(1, config.get().can_modify_api_url);
        assertEquals(1, AppConfig.getInstance().getConfig().can_modify_api_url);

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
        assertEquals("400 账号或密码错误", failure.get());
    }
}
