/*
 * Runs periodic Wi-Fi scans on a given looper and keeps the latest scan results and the connected
 * access point's MAC for callers. Control calls only post messages to WorkHandler. MSG_START
 * registers the Wi-Fi and connection listeners, triggers a scan and reads the MAC, while MSG_STOP
 * unregisters them and clears stored results and pending scans. Each Wi-Fi info callback stores
 * new results, feeds them to RssiManager and schedules the next scan after the configured
 * interval, so scans chain while allowed. pauseScan and resumeScan drop or queue the next scan
 * message, and mDataLock guards the stored results and their time.
 */
package com.amap.location.collection.wrapper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.location.collection.CollectionConfig;
import com.amap.location.collection.freshness.RssiManager;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.status.StatusChangeListener;
import com.amap.location.support.signal.wifi.WifiStatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WifiScanner {
    private static final String TAG = "WifiScanner";

    /**
     * Snapshot returned to callers: its list is a separate ArrayList, and time stays 0 when
     * nothing is stored.
     */
    static class WifiScanResult {
        long time;
        List<AmapWifi> scanResults = new ArrayList<>();
    }

    private final Object mDataLock = new Object();
    private boolean mIsScanAllowed;
    private int mScanInterval;
    private List<AmapWifi> mLastScanResults = new ArrayList<>();
    private long mLastScanResultsTime = 0L;
    /**
     * Holds -1 until connection info is read. A later null connection info leaves the previous
     * value in place.
     */
    private long mMainMac = -1L;
    private Handler mWorkHandler;
    /**
     * The write lock in startScan and MSG_STOP excludes the read-locked sections that add or
     * remove scan messages, so the removal in MSG_STOP cannot interleave with a reschedule.
     */
    private ReentrantReadWriteLock mLock;

    public WifiScanner(CollectionConfig.FpsCollectorConfig config, Looper looper) {
        mIsScanAllowed = config.isScanWifiAllowed();
        mScanInterval = config.getScanWifiInterval();
        mWorkHandler = new WorkHandler(looper);
        mLock = new ReentrantReadWriteLock();
    }

    private StatusChangeListener mWifiConnectedStatus = new StatusChangeListener() {
        @Override
        public int getAction() {
            return STATUS_ACTION_WIFI_CONNECTION;
        }

        @Override
        public void onChange(int action, boolean state, int arg1, int arg2) {
            if (action == getAction()) {
                // Posted so the MAC is read on the work looper, like the other MAC reads.
                mWorkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMainMac();
                    }
                });
            }
        }
    };

    private void initialize() {
        AmapContext.getWifiManager().addListener(mWifiStatusListener, mWorkHandler.getLooper());
        AmapContext.getSwitchManager().addStatusListener(mWifiConnectedStatus);
    }

    private void release() {
        // The list is cleared in place. Earlier snapshots are unaffected because getLastScanResult
        // copies into its own list.
        synchronized (mDataLock) {
            mLastScanResultsTime = 0;
            if (mLastScanResults != null) {
                mLastScanResults.clear();
            }
        }
        AmapContext.getSwitchManager().removeStatusListener(mWifiConnectedStatus);
        AmapContext.getWifiManager().removeListener(mWifiStatusListener);
    }

    private WifiStatusListener mWifiStatusListener = new WifiStatusListener() {
        @Override
        public void onWifiInfoChanged(boolean isScanResult) {
            try {
                // Any Wi-Fi info change, not only a scan result, restarts the countdown: the
                // pending scan is removed and a new one is queued mScanInterval ms later. For
                // example, an interval of 10000 gives a scan 10 s after the latest event.
                if (isScanResult) {
                    synchronized (mDataLock) {
                        mLastScanResultsTime = System.currentTimeMillis();
                        mLastScanResults = AmapContext.getWifiManager().getScanResults();
                        RssiManager.updateWifiList(mLastScanResults);
                    }
                }
                if (mIsScanAllowed) {
                    mLock.readLock().lock();
                    try {
                        mWorkHandler.removeMessages(WorkHandler.MSG_SCAN_WIFI);
                        mWorkHandler.sendEmptyMessageDelayed(WorkHandler.MSG_SCAN_WIFI, mScanInterval);
                    } finally {
                        mLock.readLock().unlock();
                    }
                }
            } catch (Throwable e) {
                ALLog.d(e);
            }
        }
    };

    private void startScanActive() {
        // Skipped when the config forbids scanning or Wi-Fi is off; scan failures are logged, not
        // thrown.
        if (!mIsScanAllowed || !AmapContext.getWifiManager().isWifiEnabled()) {
            return;
        }
        try {
            AmapContext.getWifiManager().startScan();
        } catch (Exception e) {
            ALLog.d(e);
        }
    }

    private void updateMainMac() {
        AmapWifi connectionInfo = AmapContext.getWifiManager().getConnectionInfo();
        if (connectionInfo != null) {
            mMainMac = connectionInfo.mac;
        }
    }

    WifiScanResult getLastScanResult() {
        WifiScanResult result = new WifiScanResult();
        synchronized (mDataLock) {
            if (mLastScanResults == null) {
                return result;
            }
            result.scanResults.addAll(mLastScanResults);
            result.time = mLastScanResultsTime;
        }
        return result;
    }

    long getMainMac() {
        return mMainMac;
    }

    boolean isWifiEnable() {
        // Counts as enabled when Wi-Fi is on or when scanning stays available while Wi-Fi is off.
        return AmapContext.getWifiManager().isWifiEnabled() || AmapContext.getWifiManager().isScanAlwaysAvailable();
    }

    void pauseScan() {
        mLock.readLock().lock();
        try {
            mWorkHandler.removeMessages(WorkHandler.MSG_SCAN_WIFI);
        } finally {
            mLock.readLock().unlock();
        }
    }

    void resumeScan() {
        mLock.readLock().lock();
        try {
            // Queues an immediate scan only when none is pending, so resuming never doubles up
            // scans.
            if (!mWorkHandler.hasMessages(WorkHandler.MSG_SCAN_WIFI)) {
                mWorkHandler.sendEmptyMessage(WorkHandler.MSG_SCAN_WIFI);
            }
        } finally {
            mLock.readLock().unlock();
        }
    }

    void startScan() {
        mLock.writeLock().lock();
        try {
            mWorkHandler.sendEmptyMessage(WorkHandler.MSG_START);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    void stopScan() {
        mLock.readLock().lock();
        try {
            mWorkHandler.sendEmptyMessage(WorkHandler.MSG_STOP);
        } finally {
            mLock.readLock().unlock();
        }
    }

    private final class WorkHandler extends Handler {
        private static final int MSG_START = 0;
        private static final int MSG_STOP = 1;
        private static final int MSG_SCAN_WIFI = 2;

        WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any exception in handling is caught and logged, so the looper keeps processing later
            // messages.
            try {
                switch (msg.what) {
                    // Listeners are registered before the scan so that its results reach
                    // mWifiStatusListener.
                    case MSG_START: {
                        initialize();
                        startScanActive();
                        updateMainMac();
                        break;
                    }
                    case MSG_STOP: {
                        release();
                        mLock.writeLock().lock();
                        try {
                            mWorkHandler.removeMessages(MSG_SCAN_WIFI);
                        } finally {
                            mLock.writeLock().unlock();
                        }
                        break;
                    }
                    case MSG_SCAN_WIFI: {
                        startScanActive();
                        break;
                    }
                }
            } catch (Throwable e) {
                ALLog.d(e);
            }
        }
    }

}
