/*
 * Runs each Retrofit Observable on the io scheduler and posts its outcome through the main looper,
 * so callbacks may touch views. The SimpleCallback overload only adapts to the typed
 * ISGRequestCallback path. On failure, an HttpException's status and JSON error body decide the
 * code and message passed on. A rejected session token is also logged as an event.
 */
package com.chat.base.base;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.AppConfig;

import app.net.AuthUtils;
import app.net.ConnectionEventLog;
import app.net.ISGRequestCallback;
import app.net.RetrofitClient;
import app.net.SimpleCallback;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import retrofit2.HttpException;

/**
 * Base of the REST models: runs a Retrofit call off the main thread and hands its result, or the
 * server's code and message, to the callback on the main thread.
 */
public class WKBaseModel {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static <T> T createService(Class<T> service) {
        return service.cast(RetrofitClient.getInstance().createService(service));
    }

    protected <T> void request(Observable<T> observable, SimpleCallback callback) {
        request(observable, new ISGRequestCallback<T>() {
            @Override
            public void onSuccess(T result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }

    protected <T> void request(Observable<T> observable, ISGRequestCallback<T> callback) {
        // subscribeOn(io) moves the network call off the caller's thread. Both branches post to
        // MAIN rather than calling back directly.
        observable.subscribeOn(Schedulers.io()).subscribe(
                result -> MAIN.post(() -> callback.onSuccess(result)),
                error -> {
                    // Errors that are not HttpException, such as a network failure, reach the
                    // callback with -1 and the exception's message.
                    int code = -1;
                    String msg = error.getMessage();
                    if (error instanceof HttpException) {
                        HttpException http = (HttpException) error;
                        code = http.code();
                        // AuthUtils decides from the status, the token header the request carried,
                        // and the token currently saved. Only a rejection records the session
                        // event, and the failure is passed on either way.
                        if (AuthUtils.isAuthRejected(code, http.response().raw().request().header("token"),
                                AppConfig.getInstance().getToken())) {
                            ConnectionEventLog.recordEvent("session", "http_current_401", 0L);
                        }
                        try {
                            JSONObject body = JSONObject.parseObject(http.response().errorBody().string());
                            // A body status of 0 keeps the HTTP code. For example, HTTP 400 with
                            // {"status":0,"msg":"x"} gives 400 and "x", while {"status":1001,...}
                            // gives 1001.
                            code = body.getIntValue("status") == 0 ? code : body.getIntValue("status");
                            msg = body.getString("msg");
                        } catch (Exception ignored) {
                            // A body that is not the server's JSON keeps the HTTP code and message.
                        }
                    }
                    // Copies the values into effectively final locals so the posted lambda can
                    // capture them.
                    int failureCode = code;
                    String failureMsg = msg;
                    MAIN.post(() -> callback.onFailure(failureCode, failureMsg));
                });
    }
}
