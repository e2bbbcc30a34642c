package com.amap.location.support.network;

/**
 * The host's transport to its collection server.
 */
public interface INetwork {

    /**
     * Sends one upload of the given record type; true when the server took the bytes.
     */
    boolean upload(int type, byte[] data);
}
