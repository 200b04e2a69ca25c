/*
 * Process-wide singleton that turns each wallet and red packet operation into a RedPacketApi call,
 * through the base model's createService and request. POST methods first build a fastjson body
 * under snake_case keys. The generic SimpleCallback is then adapted into a typed callback. On
 * success every callback gets code 200, an empty message and the cast result. On failure it gets
 * the passed-through code and message with a null result. The operations that move money take an
 * idempotency key from the caller and only forward it.
 */
package com.chat.uikit.redpacket;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;

import app.net.SimpleCallback;

import java.util.List;

public class RedPacketModel extends WKBaseModel {
    /**
     * The holder class is initialised on first access to getInstance. JVM class initialisation
     * makes that creation lazy and happen once.
     */
    private static final class SingletonHolder {
        private static final RedPacketModel INSTANCE = new RedPacketModel();
    }

    public static RedPacketModel getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // ── 领取红包 ────────────────────────────────────────────
    public void claimRedPacket(String redpacketNo, RedPacketResultCallback callback) {
        request(createService(RedPacketApi.class).claimRedPacket(redpacketNo), wrapCallback(callback));
    }

    /**
     * On success the callback gets code 200, an empty message and the server's result.
     */
    private SimpleCallback wrapCallback(RedPacketResultCallback callback) {
        // Shared by claim and send, because both endpoints return a RedPacketResult.
        return new SimpleCallback() {
            @Override
            public void onSuccess(Object data) {
                // The cast assumes the request layer delivers the Observable's RedPacketResult as
                // data. Any other type would throw here, inside the callback.
                callback.onResult(200, "", (RedPacketResult) data);

            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        };
    }

    // ── 发送红包 ────────────────────────────────────────────
    public void sendRedPacket(String channelId, byte channelType,
                              int packetType, long totalAmount, int totalCount,
                              String greeting, String requestKey, RedPacketResultCallback callback) {
        // Amount and count go to the server as given. The method does not check that they are
        // positive, or that the amount is large enough to split into the requested count.
        JSONObject body = new JSONObject();
        body.put("channel_id",      channelId);
        body.put("channel_type",    channelType);
        body.put("packet_type",     packetType);
        body.put("total_amount",    totalAmount);
        body.put("total_count",     totalCount);
        body.put("greeting",        greeting);
        // The caller supplies the key, so a retry of the same send can carry the same value.
        body.put("idempotency_key", requestKey);
        request(createService(RedPacketApi.class).sendRedPacket(body), wrapCallback(callback));
    }

    // ── 提现 ────────────────────────────────────────────────
    public void submitWithdrawal(long amount, String realName, String bankCardNo,
                                 String idNumber, String bankName, String bankBranch,
                                 String requestKey,
                                 WithdrawCallback callback) {
        JSONObject body = new JSONObject();
        body.put("amount", amount);
        // Method and privacy_consent are fixed values. WithdrawalActivity checks its agreement box
        // before it calls this method.
        body.put("method", "bank_card");
        body.put("real_name", realName);
        body.put("bank_card_no", bankCardNo);
        body.put("id_number", idNumber);
        body.put("bank_name", bankName);
        body.put("bank_branch", bankBranch);
        body.put("privacy_consent", 1);
        body.put("idempotency_key", requestKey);
        // Same success and failure mapping as wrapCallback, typed for a Withdrawal record.
        request(createService(RedPacketApi.class).submitWithdrawal(body), new SimpleCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onResult(200, "", (Withdrawal) data);

            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }

    // ── 流水 ────────────────────────────────────────────────
    public void getLedger(LedgerCallback callback) {
        request(createService(RedPacketApi.class).getLedger(), new SimpleCallback() {
            @Override
            public void onSuccess(Object data) {
                // Unchecked cast. The elements are not inspected here, and
                // WithdrawalHistoryActivity casts each one to Withdrawal.
                List<Object> records = (List<Object>) data;
                callback.onResult(200, "", records);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }

    // ── 提现记录 ─────────────────────────
    public void getWithdrawals(WithdrawalsCallback callback) {
        request(createService(RedPacketApi.class).getWithdrawals(), new SimpleCallback() {
            @Override
            public void onSuccess(Object data) {
                List<Object> records = (List<Object>) data;
                callback.onResult(200, "", records);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }

    public void getWallet(WalletCallback callback) {
        // On failure the wallet argument is null. WithdrawalActivity uses that to keep its earlier
        // balance.
        request(createService(RedPacketApi.class).getWallet(), new SimpleCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onResult(200, "", (Wallet) data);

            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }

    public void getRechargeChannels(ChannelsCallback callback) {
        request(createService(RedPacketApi.class).getRechargeChannels(), new SimpleCallback() {
            @Override
            public void onSuccess(Object data) {
                List<Object> records = (List<Object>) data;
                callback.onResult(200, "", records);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }

    public void getRechargeOrders(OrdersCallback callback) {
        // Always asks for page 1 with size 100, so at most the first 100 orders the server returns
        // on that page reach the callback.
        request(createService(RedPacketApi.class).getRechargeOrdersPage(1, 100), new SimpleCallback() {
            @Override
            public void onSuccess(Object data) {
                List<Object> records = (List<Object>) data;
                callback.onResult(200, "", records);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }

    public void createRechargeOrder(long amount, String channel, String requestKey, OrderCallback callback) {
        // The recharge body carries only amount, channel and the caller's idempotency key.
        JSONObject body = new JSONObject();
        body.put("amount", amount);
        body.put("channel", channel);
        body.put("idempotency_key", requestKey);
        request(createService(RedPacketApi.class).createRechargeOrder(body), new SimpleCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onResult(200, "", (RechargeOrder) data);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private RedPacketModel() {
    }

    // ── 回调接口 ────────────────────────────────────────────
    public interface RedPacketResultCallback {
        /**
         * A code of 200 means success; for any other code, result is null and msg holds the
         * failure text.
         */
        void onResult(int code, String msg, RedPacketResult result);
    }

    public interface WithdrawCallback {
        void onResult(int code, String msg, Withdrawal record);
    }

    public interface LedgerCallback {
        /**
         * The list callbacks use List<?> because the elements arrive as untyped objects. Each
         * consumer casts them to the model type it expects.
         */
        void onResult(int code, String msg, List<?> records);
    }

    public interface WithdrawalsCallback {
        void onResult(int code, String msg, List<?> records);
    }

    public interface WalletCallback {
        void onResult(int code, String msg, Wallet wallet);
    }

    public interface ChannelsCallback {
        void onResult(int code, String msg, List<?> channels);
    }

    public interface OrderCallback {
        void onResult(int code, String msg, RechargeOrder order);
    }

    public interface OrdersCallback {
        void onResult(int code, String msg, List<?> orders);
    }
}
