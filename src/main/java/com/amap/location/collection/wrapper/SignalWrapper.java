/*
 * Joins GNSS location, satellite status and NMEA callbacks with Wi-Fi and cell scanning, and hands
 * each accepted GPS fix to a SignalListener together with the radio data around it.
 * requestGpsUpdates registers the three listeners on the supplied looper. The first valid,
 * non-mock fix starts WifiScanner and CellScanner. Every accepted fix is bundled into an
 * FpsCollector.Data with the last scan, main MAC, latest NMEA timestamp, network and cell data.
 * Satellite reports pause Wi-Fi scanning while fewer than four satellites are seen, and
 * removeGpsUpdates and stopWifiScan undo the two halves separately.
 */
package com.amap.location.collection.wrapper;

import android.os.Looper;

import com.amap.location.collection.CollectionConfig;
import com.amap.location.collection.collector.FpsCollector;
import com.amap.location.collection.utils.GpsUtil;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationGnss;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.gnss.AmapLocationListener;
import com.amap.location.support.signal.gnss.AmapNmeaListener;
import com.amap.location.support.signal.gnss.AmapSatelliteStatusListener;

import java.util.List;

public class SignalWrapper {
    private static final String TAG = "SignalWrapper";

    public interface SignalListener {
        void onGpsSatelliteChanged(int total, int valid, float aveSnr, List<AmapSatellite> satellites);

        void onLocationChanged(AmapLocationGnss location, FpsCollector.Data data);
    }

    /**
     * Guards only the registration and unregistration paths; the callbacks read mIsRequesting
     * without it.
     */
    private final Object mLock = new Object();
    private boolean mIsRequesting;
    private boolean mIsGpsSignalWeak;
    private WifiScanner mWifiScanner;

    /**
     * Timestamp of the most recent NMEA sentence, copied into each fix's data; it is 0 until one
     * arrives.
     */
    private long mNmeaTime;
    private SignalListener mSignalListener;
    private Looper mLooper;

    /**
     * Set by the first accepted fix and cleared by stopWifiScan. It also decides whether a
     * recovering satellite count may resume scanning.
     */
    private boolean mWifiCellStarted = false;

    public SignalWrapper(CollectionConfig.FpsCollectorConfig config,
                         SignalListener listener,
                         Looper looper) {
        mLooper = looper;
        mSignalListener = listener;
        mWifiScanner = new WifiScanner(config, looper);
        mCellScanner = new CellScanner(looper);
    }

    private CellScanner mCellScanner;

    private AmapLocationListener mLocationListener = new AmapLocationListener() {
        @Override
        public void onStatusChanged(String provider, int status) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(AmapLocation location) {
            if (!(location instanceof AmapLocationGnss)) {
                return;
            }
            // Drops fixes that are still delivered after removeGpsUpdates has cleared the flag.
            if (!mIsRequesting) {
                return;
            }
            AmapLocationGnss gnss = (AmapLocationGnss) location;
            // Any failure while validating or building the data drops only this fix after logging
            // it; later fixes are unaffected.
            try {
                if (!GpsUtil.isValid(gnss)) {
                    return;
                }
                if (gnss.mock) {
                    return;
                }

                // Has no effect after the first call. Starting is posted to the scanner's looper,
                // so results from the scan it triggers arrive later and are not in this fix's
                // data.
                startWifiScan();
                if (mSignalListener != null) {
                    WifiScanner.WifiScanResult scanResult = mWifiScanner.getLastScanResult();

                    FpsCollector.Data locationData = new FpsCollector.Data();
                    locationData.location = gnss;
                    locationData.wifis = scanResult.scanResults;
                    locationData.mainMac = mWifiScanner.getMainMac();
                    locationData.wifiEnable = mWifiScanner.isWifiEnable();
                    locationData.wifiScanResultsTime = scanResult.time;

                    locationData.nmeaTime = mNmeaTime;

                    // The network type is narrowed to a byte, keeping only its low eight bits.
                    locationData.networkType = (byte) AmapContext.getTelephonyManager().getNetworkType();
                    locationData.networkOperator = AmapContext.getTelephonyManager().getNetworkOperator();
                    locationData.cells = mCellScanner.getCellList();

                    locationData.airplaneOn = mCellScanner.isAirplaneOn();

                    mSignalListener.onLocationChanged(gnss, locationData);
                }
            } catch (Throwable e) {
                ALLog.d(e);
            }

        }
    };

    private AmapSatelliteStatusListener mSatelliteStatusListener = new AmapSatelliteStatusListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onFirstFix(int ttffMillis) {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onGpsStatusListener(int total, int valid, float aveSnr, List<AmapSatellite> satellites) {
            onSatelliteChanged(total);
            if (mSignalListener != null) {
                mSignalListener.onGpsSatelliteChanged(total, valid, aveSnr, satellites);
            }
        }
    };

    private AmapNmeaListener mNmeaListener = new AmapNmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            mNmeaTime = timestamp;
        }
    };

    /**
     * Example: starting from not weak, a report of 3 satellites pauses pending Wi-Fi scans. A
     * later report of 5 queues an immediate scan, but only if scanning was started. Repeated
     * reports on the same side of the threshold do nothing.
     */
    private void onSatelliteChanged(int total) {
        boolean weak = total < 4;
        if (mIsGpsSignalWeak != weak) {
            mIsGpsSignalWeak = weak;
            if (mIsGpsSignalWeak) {
                mWifiScanner.pauseScan();
            } else if (mWifiCellStarted) {
                mWifiScanner.resumeScan();
            }
        }
    }

    private void startWifiScan(){
        if (!mWifiCellStarted){
            mWifiScanner.startScan();
            mCellScanner.start();
        }

        mWifiCellStarted = true;
    }
    /**
     * Does not stop Wi-Fi or cell scanning; stopWifiScan does that.
     */
    public void removeGpsUpdates() {
        synchronized (mLock) {
            mIsRequesting = false;

            try {
                AmapContext.getGnssManager().removeNmeaListener(mNmeaListener);
                AmapContext.getGnssManager().unregisterSatelliteStatusCallback(mSatelliteStatusListener);
                AmapContext.getGnssManager().removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                ALLog.d(e);
            } catch (Throwable e) {
                ALLog.d(e);
            }
        }
    }

    public void requestGpsUpdates(final String provider, final long minTime) {
        synchronized (mLock) {
            mIsRequesting = true;

            try {
                // A minimum distance of 0 means updates are limited only by minTime. A failure in
                // any registration is logged, and the registrations after it are skipped.
                AmapContext.getGnssManager().requestLocationUpdates(
                        provider, minTime, 0.0F,
                        mLocationListener, mLooper);

                AmapContext.getGnssManager().registerSatelliteStatusCallback(mSatelliteStatusListener, mLooper);

                AmapContext.getGnssManager().addNmeaListener(mNmeaListener, mLooper);
            } catch (Throwable e) {
                ALLog.d(e);
            }
        }
    }

    /**
     * Stops the cell scanner before the Wi-Fi scanner, and only if they were started. Clearing the
     * flag lets the next accepted fix start both again.
     */
    public void stopWifiScan() {

        if (mWifiCellStarted) {
            mCellScanner.stop();
            mWifiScanner.stopScan();
        }
        mWifiCellStarted = false;

    }
}
