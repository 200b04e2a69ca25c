package com.chat.uikit.redpacket;

/**
 * Abstract with no members. It serves only as the record type in API and callback signatures.
 */
public abstract class Withdrawal {
}
