package com.amap.location.support.bean.cell;

/**
 * One mobile cell in view; the subclasses add each radio type's identity fields.
 */
public class AmapCell {

    /**
     * True for the serving (registered) cell.
     */
    public boolean main;

    /**
     * True when the cell came from the cell-info API, false from the old cell-location API.
     */
    public boolean newApi;

    /**
     * Freshness of the signal, written by the record builder.
     */
    public int age;

    /**
     * Signal strength in dBm.
     */
    public int signalStrength;

    /**
     * ASU level as the platform's signal strength object reports it.
     */
    public int asuLevel;

    /**
     * Elapsed-realtime milliseconds of the scan that gave this cell.
     */
    public long lastUpdateSystemMillis;

    /**
     * Codes stay strings so leading zeros, as in MNC "01", survive; null when unknown.
     */
    public String mcc;

    public String mnc;

    public int getMccInt() {
        return parseInt(mcc);
    }

    public int getMncInt() {
        return parseInt(mnc);
    }

    /**
     * A missing or malformed code reads as 0, the value a record leaves out.
     */
    private static int parseInt(String value) {
        // " 460" parses to 460; "46A" or null gives 0.
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
