package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.interfaces.IConnectionStatus;
import com.lorvevan.wukongim.interfaces.IGetSocketAddress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status listeners of the IM connection, by key (the same key replaces the listener), and the
 * source of the IM server's address.
 */
public class ConnectionManager {
    private final Map<String, IConnectionStatus> listeners = new ConcurrentHashMap<>();
    private volatile IGetSocketAddress socketAddressProvider;

    public void addOnConnectionStatusListener(String key, IConnectionStatus listener) {
        listeners.put(key, listener);
    }

    public void removeOnConnectionStatusListener(String key) {
        listeners.remove(key);
    }

    /**
     * Called by WKConnection on its own threads, right after the change; listeners that touch UI
     * post to the main thread themselves.
     */
    public void setConnectionStatus(int status, String reason) {
        for (IConnectionStatus listener : listeners.values()) listener.onStatus(status, reason);
    }

    public void setSocketAddressProvider(IGetSocketAddress provider) {
        socketAddressProvider = provider;
    }

    public IGetSocketAddress getSocketAddressProvider() {
        return socketAddressProvider;
    }
}
