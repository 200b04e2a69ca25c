package com.chat.uikit.redpacket;

/**
 * One row of the wallet's ledger; amount in cents, negative for money going out.
 */
public class LedgerEntry {
    public String title;
    public long amount;
    public String created_at;
}
