package com.chat.uikit.redpacket;

/**
 * A way to pay for a recharge: its code, sent with an order, and the name shown.
 */
public class RechargeChannel {
    public String channel;
    public String name;
}
