/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package com.chat.uikit.web3;

public abstract class WalletStateBase {}
