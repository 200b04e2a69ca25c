package com.lorvevan.wukongim.entity;

/**
 * Per-send settings; collectors of the "send_message" event may fill them before the send.
 */
public class WKSendOptions {
    public String robotID;
}
