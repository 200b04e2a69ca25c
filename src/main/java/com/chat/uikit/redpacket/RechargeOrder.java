package com.chat.uikit.redpacket;

/**
 * A recharge order; amount in cents.
 */
public class RechargeOrder {
    public String order_no;
    public long amount;
    public String channel_name;
    public String status;
    public String created_at;
}
