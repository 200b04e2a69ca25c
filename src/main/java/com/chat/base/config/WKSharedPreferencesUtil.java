/*
 * One shared accessor over the private wkSharedPreferences file. The file is opened on every call
 * from AppContextHolder's context, so that context must be set before any read or write. A missing
 * string key reads as an empty string. Writes use apply, which updates memory at once and writes
 * to disk in the background.
 */
package com.chat.base.config;

import android.content.Context;
import android.content.SharedPreferences;

import appcontext.AppContextHolder;

/**
 * The app's settings file, wkSharedPreferences, read and written by key.
 */
public final class WKSharedPreferencesUtil {
    private static final WKSharedPreferencesUtil INSTANCE = new WKSharedPreferencesUtil();

    public static WKSharedPreferencesUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return AppContextHolder.getInstance().context.getSharedPreferences("wkSharedPreferences", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs().getString(key, "");
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    private WKSharedPreferencesUtil() {
    }
}
