/*
 * One shared instance asks common/appconfig for the server's config. On success the config is
 * stored through AppConfig, then the listener gets code 200, an empty message and the config. On
 * failure the listener gets the code and message with a null config. addConfigListener stores
 * nothing: each call makes one request and answers once.
 */
package com.chat.base.common;

import com.chat.base.base.WKBaseModel;
import com.chat.base.config.AppConfig;
import com.chat.base.entity.AppConfigEntity;

import app.net.ISGRequestCallback;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.GET;

/**
 * Fetches the server's app config, keeps it in AppConfig and hands it to the listener.
 */
public final class AppCommonManager extends WKBaseModel {
    private static final AppCommonManager INSTANCE = new AppCommonManager();

    public interface IConfigListener {
        void onResult(int code, String msg, AppConfigEntity config);
    }

    interface CommonService {
        @GET("common/appconfig")
        Observable<AppConfigEntity> appConfig();
    }

    public static AppCommonManager instance() {
        return INSTANCE;
    }

    public void addConfigListener(IConfigListener listener) {
        request(createService(CommonService.class).appConfig(), new ISGRequestCallback<AppConfigEntity>() {
            @Override
            public void onSuccess(AppConfigEntity result) {
                // Stored before the listener runs, so a listener reading AppConfig.getConfig sees
                // the new config.
                AppConfig.getInstance().setConfig(result);
                listener.onResult(200, "", result);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    private AppCommonManager() {
    }
}
