/*
 * Registers the "heartbeat" timer task, replacing any earlier one. It fires immediately, then 15
 * seconds after each tick finishes, and passes the connection's current generation to
 * heartbeatTick.
 */
package com.lorvevan.wukongim.message.timer;

import com.lorvevan.wukongim.message.WKConnection;

public class HeartbeatManager {

    //每15秒发送一次心跳
    private static final long HEARTBEAT_INTERVAL_MS = 15000;

    public void startHeartbeat() {
        TimerManager.getInstance().addTask("heartbeat", () -> {
            WKConnection connection = WKConnection.getInstance();
            connection.heartbeatTick(connection.getConnectionGeneration());
        }, 0, HEARTBEAT_INTERVAL_MS);
    }
}
