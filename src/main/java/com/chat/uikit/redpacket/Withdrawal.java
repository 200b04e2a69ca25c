package com.chat.uikit.redpacket;

/**
 * A withdrawal request as the server records it; amount in cents.
 */
public class Withdrawal {
    public long amount;
    public String bank_name;
    public String status;
    public String created_at;
}
