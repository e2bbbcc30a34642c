package com.amap.location.support.bean.wifi;

/**
 * One Wi-Fi access point in view.
 */
public class AmapWifi {

    /**
     * Only mac identifies the access point; several can share one ssid.
     */
    public String ssid;

    /**
     * The BSSID as a long; -1 is invalid.
     */
    public long mac;

    public int rssi;

    public int frequency;

    /**
     * Freshness of the signal, written by the record builder.
     */
    public short freshness;
}
