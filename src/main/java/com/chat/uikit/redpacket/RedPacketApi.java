/*
 * Retrofit interface that maps the wallet, red packet, withdrawal, ledger and recharge endpoints
 * to RxJava Observables. Each POST that creates something takes a fastjson JSONObject body built
 * by RedPacketModel, and each read returns the parsed model type or a list of it.
 */
package com.chat.uikit.redpacket;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

// ──────────────────────────────────────────────────────────────────────
// RxJava3 API 定义
// ──────────────────────────────────────────────────────────────────────
public interface RedPacketApi {
    @GET("redpacket/wallet")
    Observable<Wallet> getWallet();


    /**
     * The packet number is placed in the URL path, so the request has no body.
     */
    @POST("redpacket/packets/{redpacketNo}/claim")
    Observable<RedPacketResult> claimRedPacket(@Path("redpacketNo") String redpacketNo);

    @POST("redpacket/packets")
    Observable<RedPacketResult> sendRedPacket(@Body JSONObject body);

    @GET("redpacket/withdrawals")
    Observable<List<Withdrawal>> getWithdrawals();

    @POST("redpacket/withdrawals")
    Observable<Withdrawal> submitWithdrawal(@Body JSONObject body);

    @GET("redpacket/ledger")
    Observable<List<LedgerEntry>> getLedger();

    @GET("redpacket/recharge/channels")
    Observable<List<RechargeChannel>> getRechargeChannels();

    /**
     * Paging is passed as page_index and page_size query parameters.
     */
    @GET("redpacket/recharge/orders")
    Observable<List<RechargeOrder>> getRechargeOrdersPage(@Query("page_index") int page_index, @Query("page_size") int page_size);

    @POST("redpacket/recharge/orders")
    Observable<RechargeOrder> createRechargeOrder(@Body JSONObject body);
}
