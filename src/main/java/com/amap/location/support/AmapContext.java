/*
 * Holds process-wide static references that the rest of the library reads through getters. The
 * host sets the log, network and up-tunnel, and init builds the key-value storage, switch,
 * telephony, GNSS and Wi-Fi objects on the application context. The fields are volatile, so a
 * value set on one thread is visible to others, but nothing makes init run before the getters; a
 * getter called before its setter or init returns null, and ALLog then falls back to
 * android.util.Log.
 */
package com.amap.location.support;

import android.content.Context;

import com.amap.location.support.log.ILog;
import com.amap.location.support.network.INetwork;
import com.amap.location.support.signal.cell.AmapTelephonyManager;
import com.amap.location.support.signal.gnss.AmapGnssManager;
import com.amap.location.support.signal.status.ISwitchManager;
import com.amap.location.support.signal.status.SwitchManager;
import com.amap.location.support.signal.wifi.AmapWifiManager;
import com.amap.location.support.storage.KeyValueStorerManager;
import com.amap.location.support.uptunnel.IUpTunnel;

/**
 * Process-wide slots for what the host hands in, and the Android implementations that
 * {@link #init(Context)} creates on its context.
 */
public class AmapContext {
    /**
     * volatile makes a reference written by init or a setter visible to every thread that reads it
     * afterwards.
     */
    private static volatile ILog sLog;
    private static volatile INetwork sNetwork;
    private static volatile IUpTunnel sUpTunnel;
    private static volatile KeyValueStorerManager sKeyValueStorerManager;
    private static volatile ISwitchManager sSwitchManager;
    private static volatile AmapTelephonyManager sTelephonyManager;
    private static volatile AmapGnssManager sGnssManager;
    private static volatile AmapWifiManager sWifiManager;

    /**
     * Called once by the host before anything else.
     */
    public static void init(Context context) {
        // Using the application context means the managers keep no shorter-lived context alive;
        // when getApplicationContext returns null, the given context is used as it is.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A second init replaces every manager with a new instance; listeners registered on the
        // old telephony manager stay with that old instance.
        sKeyValueStorerManager = new KeyValueStorerManager(appContext);
        sSwitchManager = new SwitchManager(appContext);
        sTelephonyManager = new AmapTelephonyManager(appContext);
        sGnssManager = new AmapGnssManager(appContext);
        sWifiManager = new AmapWifiManager(appContext);
    }

    /**
     * Passing null puts ALLog back on android.util.Log.
     */
    public static void initLog(ILog log) {
        sLog = log;
    }

    public static ILog getLog() {
        return sLog;
    }

    public static void initNetwork(INetwork network) {
        sNetwork = network;
    }

    public static INetwork getNetwork() {
        return sNetwork;
    }

    public static void initUptunnel(IUpTunnel upTunnel) {
        sUpTunnel = upTunnel;
    }

    public static KeyValueStorerManager getKeyValueStorerManager() {
        return sKeyValueStorerManager;
    }

    public static ISwitchManager getSwitchManager() {
        return sSwitchManager;
    }

    public static AmapTelephonyManager getTelephonyManager() {
        return sTelephonyManager;
    }

    public static AmapGnssManager getGnssManager() {
        return sGnssManager;
    }

    public static AmapWifiManager getWifiManager() {
        return sWifiManager;
    }
}
