/*
 * Callback given one stored message; MsgManager runs it on the main thread.
 */
package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKMsg;

public interface IMessageListener {
    void onMsg(WKMsg msg);
}
