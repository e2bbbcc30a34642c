package com.amap.location.support.bean.gnss;

/**
 * One satellite of a GNSS status.
 */
public class AmapSatellite {

    /**
     * A svid is unique only together with constellationType.
     */
    public int svid;

    public int constellationType;

    /**
     * Carrier-to-noise density in dB-Hz.
     */
    public float cn0DbHz;

    public float elevation;

    public float azimuth;

    public boolean usedInFix;
}
