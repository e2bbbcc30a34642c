package com.amap.location.collection.freshness;

/**
 * One beacon of a scan: its key and its signal strength.
 */
public interface IRssiInfo {

    long getId();

    int getRssi();
}
