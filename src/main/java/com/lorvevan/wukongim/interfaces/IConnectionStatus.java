package com.lorvevan.wukongim.interfaces;

/**
 * Connection status: 1 connected, 0 disconnected, 5 no network, 2 session ended by the server.
 */
public interface IConnectionStatus {
    void onStatus(int status, String reason);
}
