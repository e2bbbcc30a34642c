package com.amap.location.support.signal.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.log.ALLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wi-Fi scans and the connected access point from {@link WifiManager}, as {@link AmapWifi}s.
 */
public class AmapWifiManager {
    private final Context mContext;
    private final WifiManager mWifiManager;
    private final Map<WifiStatusListener, BroadcastReceiver> mReceivers = new ConcurrentHashMap<>();

    public AmapWifiManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A BSSID such as "a1:b2:c3:d4:e5:f6" as a long; -1 when it is missing or malformed.
     */
    static long parseMac(String bssid) {
        if (bssid == null || bssid.length() != 17) {
            return -1;
        }
        try {
            return Long.parseLong(bssid.replace(":", ""), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Scan results available gives onWifiInfoChanged(true), a Wi-Fi state change false; both on
     * the given looper.
     */
    public void addListener(final WifiStatusListener listener, Looper looper) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onWifiInfoChanged(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()));
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        removeListener(listener);
        mReceivers.put(listener, receiver);
        mContext.registerReceiver(receiver, filter, null, new Handler(looper));
    }

    public void removeListener(WifiStatusListener listener) {
        BroadcastReceiver receiver = mReceivers.remove(listener);
        if (receiver != null) {
            try {
                mContext.unregisterReceiver(receiver);
            } catch (Throwable e) {
                ALLog.d(e);
            }
        }
    }

    public List<AmapWifi> getScanResults() {
        List<AmapWifi> wifis = new ArrayList<>();
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                AmapWifi wifi = new AmapWifi();
                wifi.ssid = result.SSID;
                wifi.mac = parseMac(result.BSSID);
                wifi.rssi = result.level;
                wifi.frequency = result.frequency;
                wifis.add(wifi);
            }
        }
        return wifis;
    }

    /**
     * The connected access point, or null when not connected.
     */
    public AmapWifi getConnectionInfo() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        long mac = info == null ? -1 : parseMac(info.getBSSID());
        if (mac == -1 || info.getNetworkId() == -1) {
            return null;
        }
        AmapWifi wifi = new AmapWifi();
        wifi.ssid = info.getSSID();
        wifi.mac = mac;
        wifi.rssi = info.getRssi();
        wifi.frequency = info.getFrequency();
        return wifi;
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean isScanAlwaysAvailable() {
        return mWifiManager.isScanAlwaysAvailable();
    }

    public boolean startScan() {
        return mWifiManager.startScan();
    }
}
