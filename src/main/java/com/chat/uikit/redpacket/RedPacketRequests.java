/*
 * Keeps a pending financial request's idempotency key and data fingerprint in private
 * SharedPreferences, so a retry after the process restarts can reuse the same key for the same
 * data. A fingerprint is a hex SHA-256 over length-prefixed values. Storage key names are
 * themselves a fingerprint of the current user's uid and a scope string, which gives each user and
 * scope its own slot. Callers load on start, save before sending and clear after success.
 */
package com.chat.uikit.redpacket;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.chat.base.config.AppConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

abstract class RedPacketRequests {
    private static final String PREFS_NAME = "vipchat_financial_requests";

    /**
     * Immutable pair of a stored key and the fingerprint of the data it was issued for.
     */
    static final class SavedRequest {
        final String key;
        final String fingerprint;

        SavedRequest(String key, String fingerprint) {
            this.key = key;
            this.fingerprint = fingerprint;
        }
    }

    // Each value is hashed with a 4-byte length prefix so value boundaries stay unambiguous.
    static String fingerprint(Object... values) {
        try {
            // The four length bytes make value boundaries unambiguous. For example, ("ab","c")
            // hashes 00 00 00 02 a b 00 00 00 01 c, while ("a","bc") hashes 00 00 00 01 a 00 00 00
            // 02 b c.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Object value : values) {
                byte[] bytes = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
                digest.update((byte) (bytes.length >>> 24));
                digest.update((byte) (bytes.length >>> 16));
                digest.update((byte) (bytes.length >>> 8));
                digest.update((byte) bytes.length);
                digest.update(bytes);
            }
            // A 32-byte digest gives exactly 64 lowercase hex characters.
            StringBuilder builder = new StringBuilder(64);
            for (byte value : digest.digest()) {
                builder.append(String.format("%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            // The Java platform requires every implementation to provide SHA-256, so this is
            // wrapped as an unchecked exception.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    static SavedRequest loadRequest(Context context, String scope) {
        SharedPreferences preferences = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prefix = storagePrefix(scope);
        String key = preferences.getString(prefix + ".key", null);
        String fingerprint = preferences.getString(prefix + ".fingerprint", null);
        // A half-written entry, with only one of the two values present, is treated as no saved
        // request.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(fingerprint)) {
            return null;
        }
        return new SavedRequest(key, fingerprint);
    }

    static String newRequestKey() {
        return UUID.randomUUID().toString();
    }

    static boolean saveRequest(Context context, String scope, String key, String fingerprint) {
        String prefix = storagePrefix(scope);
        // commit writes synchronously and returns false if the write fails. WithdrawalActivity
        // stops the submit in that case.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(prefix + ".key", key)
                .putString(prefix + ".fingerprint", fingerprint)
                .commit();
    }

    static void clearRequest(Context context, String scope) {
        String prefix = storagePrefix(scope);
        // The result of commit is ignored here. If the removal fails, the stale entry is only
        // reused for identical data.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(prefix + ".key")
                .remove(prefix + ".fingerprint")
                .commit();
    }

    // Stored entries are namespaced per user and scope.
    private static String storagePrefix(String scope) {
        // The uid is read on every call, so after the signed-in user changes, the same scope maps
        // to a different prefix.
        return fingerprint(AppConfig.getInstance().getUid(), scope);
    }
}
