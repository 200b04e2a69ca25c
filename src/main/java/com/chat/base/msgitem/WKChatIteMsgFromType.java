package com.chat.base.msgitem;

/**
 * Whose message a chat row shows: one this user sent or one received.
 */
public enum WKChatIteMsgFromType {
    SEND, RECEIVED
}
