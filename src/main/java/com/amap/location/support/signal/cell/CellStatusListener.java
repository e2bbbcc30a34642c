package com.amap.location.support.signal.cell;

/**
 * Callback for cell signal events; onSignalStrengthsChanged receives the phone type and the new
 * signal strength in dBm.
 */
public interface CellStatusListener {

    /**
     * Called when signal strength changed
     *
     * @param phoneType the phone type, as TelephonyManager.getPhoneType() gives it
     * @param dbm       the current signal strength in dBm
     */
    void onSignalStrengthsChanged(int phoneType, int dbm);

    /**
     * Called when signal cell info changed
     */
    void onCellInfoChanged();
}
