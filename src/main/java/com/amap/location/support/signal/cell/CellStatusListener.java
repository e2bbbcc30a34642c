package com.amap.location.support.signal.cell;

/**
 * Callback for cell signal events; onSignalStrengthsChanged receives both the previous and the new
 * strength so listeners can compare them.
 */
public interface CellStatusListener {

    /**
     * Called when signal strength changed
     *
     * @param oldSignal    old signal strength
     * @param currentSignal current signal strength
     */
    void onSignalStrengthsChanged(int oldSignal, int currentSignal);

    /**
     * Called when signal cell info changed
     */
    void onCellInfoChanged();
}
