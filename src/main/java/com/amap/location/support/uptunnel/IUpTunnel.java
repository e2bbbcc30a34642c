package com.amap.location.support.uptunnel;

/**
 * The host's up-tunnel; this version only keeps it and calls nothing on it.
 */
public interface IUpTunnel {
}
