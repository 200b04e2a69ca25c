/*
 * Wraps two GET endpoints behind one shared instance. requestLogin fetches a code from the server
 * and hands it to an AuthCodeCallback, and checkStatus asks whether that code has been signed in,
 * saving the returned user through LoginModel before it answers. Both go through the inherited
 * createService and request and reduce each outcome to an int code plus a message, where 200 means
 * success and a failure's own code and message pass through unchanged. A caller needs the code
 * from requestLogin before checkStatus has anything to ask about.
 */
package thirdauth;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.login.entity.UserInfoEntity;
import com.chat.login.service.LoginModel;

import app.net.ISGRequestCallback;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Third-party sign-in: the server hands out an auth code, the provider's page signs it in, and
 * polling its status yields the session.
 */
public final class ThirdPartyAuthManager extends WKBaseModel {
    private static final ThirdPartyAuthManager INSTANCE = new ThirdPartyAuthManager();

    public interface AuthCodeCallback {
        void onResult(int code, String msg, String authCode);
    }

    public interface StatusCallback {
        void onResult(int code, String msg);
    }

    interface AuthService {
        @GET("user/thirdlogin/authcode")
        Observable<JSONObject> authCode();

        @GET("user/thirdlogin/authstatus")
        Observable<JSONObject> authStatus(@Query("authcode") String authCode);
    }

    public static ThirdPartyAuthManager instance() {
        return INSTANCE;
    }

    public void requestLogin(AuthCodeCallback callback) {
        request(createService(AuthService.class).authCode(), new ISGRequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // Success is always reported as 200 with an empty message; if the response has no
                // authcode field, fastjson's getString hands the callback null.
                callback.onResult(200, "", result.getString("authcode"));
            }

            @Override
            public void onFailure(int code, String msg) {
                // On failure the code argument is an empty string, so callers should branch on the
                // int code and not on the string.
                callback.onResult(code, msg, "");
            }
        });
    }

    /**
     * Answers 200 once the code has been signed in, after the session is saved; status 0 (not yet
     * signed in) answers 0.
     */
    public void checkStatus(String authCode, StatusCallback callback) {
        request(createService(AuthService.class).authStatus(authCode), new ISGRequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // getIntValue reads a missing status as 0, so any response other than status 1,
                // including one without the field, answers 0 and leaves the saved session
                // untouched.
                if (result.getIntValue("status") != 1) {
                    callback.onResult(0, "");
                    return;
                }
                // The session is stored before 200 is reported, so a caller reacting to 200 finds
                // it already saved.
                LoginModel.saveLoginInfo(result.getObject("result", UserInfoEntity.class));
                callback.onResult(200, "");
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onResult(code, msg);
            }
        });
    }

    private ThirdPartyAuthManager() {
    }
}
