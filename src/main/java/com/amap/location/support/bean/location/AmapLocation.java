package com.amap.location.support.bean.location;

/**
 * One location fix as the signal sources hand it on.
 */
public class AmapLocation {

    public String provider;

    public double latitude;

    public double longitude;

    public double altitude;

    public float accuracy;

    public float speed;

    public float bearing;

    /**
     * True when the fix came from a mock provider.
     */
    public boolean mock;

    /**
     * Wall-clock time, in milliseconds, when the fix was taken on this device.
     */
    public long systemUtcTime;

    /**
     * UTC time of the fix itself, in milliseconds.
     */
    public long locationUtcTime;

    /**
     * Only the provider is set here; every other field starts at 0 or false.
     */
    public AmapLocation(String provider) {
        this.provider = provider;
    }
}
