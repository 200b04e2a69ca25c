/*
 * Plain holder with public fields, returned on success by both the claim and send calls in
 * RedPacketModel.
 */
package com.chat.uikit.redpacket;

// ──────────────────────────────────────────────────────────────────────
// 数据模型
// ──────────────────────────────────────────────────────────────────────
public class RedPacketResult {
    /** The claimed share, in cents. */
    public long amount;
    public String sender_name;
    public String greeting;
    public String status;
}
