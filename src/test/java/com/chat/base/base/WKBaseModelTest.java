package com.chat.base.base;

import static org.junit.Assert.*;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import app.net.ISGRequestCallback;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import stub.RestServer;
import stub.StubServers;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class WKBaseModelTest {
    interface ConfigApi {
        @GET("common/appconfig")
        Observable<JSONObject> config();
        @GET("users/10001/im")
        Observable<JSONObject> im();
    }

    static class Model extends WKBaseModel {
    }

    @Test
    public void requestReachesStub() throws Exception {
        StubServers servers = TestHost.servers();
        AtomicReference<Object> result = new AtomicReference<>();
        new Model().request(WKBaseModel.createService(ConfigApi.class).config(), new ISGRequestCallback<JSONObject>() {
            public void onSuccess(JSONObject r) { result.set(r); }
            public void onFailure(int code, String msg) { result.set(code + ":" + msg); }
        });
        for (int i = 0; i < 100 && result.get() == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        System.out.println("RESULT " + result.get());
        RestServer.Request last = servers.rest.received.get(servers.rest.received.size() - 1);
        System.out.println("HEADERS " + last.headers.entrySet());
        result.set(null);
        new Model().request(WKBaseModel.createService(ConfigApi.class).im(), new ISGRequestCallback<JSONObject>() {
            public void onSuccess(JSONObject r) { result.set(r); }
            public void onFailure(int code, String msg) { result.set(code + ":" + msg); }
        });
        for (int i = 0; i < 100 && result.get() == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        System.out.println("RESULT2 " + result.get());
    }
}
