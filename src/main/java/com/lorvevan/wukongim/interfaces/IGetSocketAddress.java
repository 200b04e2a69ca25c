package com.lorvevan.wukongim.interfaces;

/**
 * Where the IM server listens, as "host:port"; called on the connection's own thread before each
 * connect attempt, so it may block.
 */
public interface IGetSocketAddress {
    String getSocketAddress() throws Exception;
}
