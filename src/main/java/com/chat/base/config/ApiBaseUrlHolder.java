package com.chat.base.config;

import android.content.Context;
import android.text.TextUtils;

import my.vipchat.app.R;

/**
 * The REST server's base URL: the api_base_url setting when one is saved, else the built-in
 * default. It always ends with a slash.
 */
public final class ApiBaseUrlHolder {
    public static String baseUrl;

    public static void init(Context context) {
        String saved = WKSharedPreferencesUtil.getInstance().getString("api_base_url");
        String url = TextUtils.isEmpty(saved) ? context.getString(R.string.api_base_url) : saved;
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    /**
     * A relative file URL is resolved against the base URL; an absolute one is returned as is.
     */
    public static String resolve(String url) {
        if (TextUtils.isEmpty(url) || url.contains("://")) return url;
        return baseUrl + (url.startsWith("/") ? url.substring(1) : url);
    }

    private ApiBaseUrlHolder() {
    }
}
