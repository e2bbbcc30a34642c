package com.amap.location.support.signal.wifi;

public interface WifiStatusListener {

    /**
     * @param isScanResult true when new scan results are available, false for a Wi-Fi state change
     */
    void onWifiInfoChanged(boolean isScanResult);
}
