/*
 * Posts the username and password as a JSON body to user/login through WKBaseModel's request. On
 * success, saveLoginInfo runs before the caller's callback. By the time the screen moves on, the
 * token and uid are stored and connection work has started. saveLoginInfo is public and static, so
 * other sign-in paths can finish the same way.
 */
package com.chat.login.service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.config.AppConfig;
import com.chat.login.entity.UserInfoEntity;
import com.test.demo2.MessageConnectionCoordinator;
import com.test.demo2.MessageKeepAliveService;
import com.test.demo2.RecoveryJobScheduler;

import app.net.ISGRequestCallback;
import appcontext.AppContextHolder;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Password sign-in, and what every sign-in does on success: the session is saved and the IM
 * connection starts.
 */
public class LoginModel extends WKBaseModel {
    interface LoginService {
        @POST("user/login")
        Observable<UserInfoEntity> login(@Body JSONObject body);
    }

    public void login(String username, String password, ISGRequestCallback<UserInfoEntity> callback) {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        // The inner callback wraps the caller's callback so that saving happens on every
        // successful response. Failures pass the code and message through unchanged.
        request(createService(LoginService.class).login(body), new ISGRequestCallback<UserInfoEntity>() {
            @Override
            public void onSuccess(UserInfoEntity result) {
                saveLoginInfo(result);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * info must be non-null, since its fields are read directly.
     */
    public static void saveLoginInfo(UserInfoEntity info) {
        AppConfig.getInstance().setToken(info.token);
        AppConfig.getInstance().setUid(info.uid);
        // Runs after the token and uid are written, so anything these three starters read from
        // AppConfig already sees the new session. "login" is passed as the reason tag.
        MessageConnectionCoordinator.initialize(AppContextHolder.getInstance().context, "login");
        RecoveryJobScheduler.schedulePeriodic(AppContextHolder.getInstance().context);
        MessageKeepAliveService.KeepAliveController.startKeepAliveService(AppContextHolder.getInstance().context, "login");
    }
}
