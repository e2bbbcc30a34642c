/*
 * Records, for each cell and Wi-Fi beacon id, the moment its signal strength last changed, so a
 * later query can report how many seconds ago that was. Each update builds a new map from the
 * incoming scan, reusing the current entries and restamping only beacons that are new or whose
 * RSSI differs. The two maps are then swapped, so beacons missing from the scan drop out. Cell and
 * Wi-Fi state are kept apart, each with its own map pair and lock. Freshness is signed: negative
 * means the stored time is only when the beacon was first seen after an empty map, not an observed
 * change.
 */
package com.amap.location.collection.freshness;

import android.os.SystemClock;
import android.util.LongSparseArray;

import java.util.List;

public class RssiInfoManager {

    /**
     * Zero is returned only for ids absent from the live map; real ages are clamped to
     * 1..Short.MAX_VALUE seconds, so they can never be confused with it.
     */
    private static final short UNKNOWN_FRESHNESS = 0;
    private static final short MIN_VALID_FRESHNESS = 1;
    private static final short MAX_VALID_FRESHNESS = Short.MAX_VALUE;

    /**
     * Last RSSI seen, elapsedRealtime milliseconds when that RSSI was first recorded, and whether
     * that time marks an observed change (true) or just the first scan into an empty map (false).
     */
    private static class RssiInfo {
        int rssi;
        long timeSinceBoot;
        boolean isConfident;
    }

    /**
     * volatile lets the double-checked locking in getInstance see a fully constructed instance
     * without always taking sLock.
     */
    private static volatile RssiInfoManager sInstance;

    private static Object sLock = new Object();

    private Object mCellLocked = new Object();
    private Object mWifiLocked = new Object();

    /**
     * The live map, read by freshness queries; the swap map is empty between updates and receives
     * the next generation.
     */
    private LongSparseArray<RssiInfo> mCellRssiMap = new LongSparseArray<RssiInfo>();
    private LongSparseArray<RssiInfo> mCellRssiSwapMap = new LongSparseArray<RssiInfo>();

    private LongSparseArray<RssiInfo> mWifiRssiMap = new LongSparseArray<RssiInfo>();
    private LongSparseArray<RssiInfo> mWifiRssiSwapMap = new LongSparseArray<RssiInfo>();

    private RssiInfoManager() {
    }

    public static RssiInfoManager getInstance() {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new RssiInfoManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so stored
     * ages only grow.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Only the live maps need clearing because the swap maps are emptied at the end of every
     * update; afterwards the next scan is treated as a first scan.
     */
    void clear() {
        synchronized (mCellLocked) {
            mCellRssiMap.clear();
        }

        synchronized (mWifiLocked) {
            mWifiRssiMap.clear();
        }
    }

    short computeCellFreshness(long key) {
        return computeFreshness(mCellRssiMap, key);
    }

    short computeWifiFreshness(long key) {
        return computeFreshness(mWifiRssiMap, key);
    }

    void updateCellList(List<IRssiInfo> cellRssiInfoList) {
        if (cellRssiInfoList == null || cellRssiInfoList.isEmpty()) {
            return;
        }
        synchronized (mCellLocked) {
            // Carried-over entries are the same RssiInfo objects, so clearing the old map after
            // the swap does not lose them from the new one.
            computeNewRssiMapLocked(cellRssiInfoList, mCellRssiMap, mCellRssiSwapMap);
            LongSparseArray<RssiInfo> swapMap = mCellRssiMap;
            mCellRssiMap = mCellRssiSwapMap;
            mCellRssiSwapMap = swapMap;
            swapMap.clear();
        }
    }

    void updateWifiList(List<IRssiInfo> wifiRssiInfoList) {
        if (wifiRssiInfoList == null || wifiRssiInfoList.isEmpty()) {
            return;
        }
        synchronized (mWifiLocked) {
            computeNewRssiMapLocked(wifiRssiInfoList, mWifiRssiMap, mWifiRssiSwapMap);
            LongSparseArray<RssiInfo> swapMap = mWifiRssiMap;
            mWifiRssiMap = mWifiRssiSwapMap;
            mWifiRssiSwapMap = swapMap;
            swapMap.clear();
        }

    }

    private short computeFreshness(LongSparseArray<RssiInfo> rssiMap, long beaconId) {
        synchronized (rssiMap) {
            RssiInfo info = rssiMap.get(beaconId);
            if (info == null) {
                return UNKNOWN_FRESHNESS;
            }
            // Example: stamped at 10,000 ms and now 75,500 ms gives 65,500 / 1000 = 65 seconds; a
            // stamp 300 ms old gives 0, raised to 1; ages past 32,767 seconds are capped.
            short freshness = (short) Math.max(MIN_VALID_FRESHNESS,
                    (Math.min(MAX_VALID_FRESHNESS, (now() - info.timeSinceBoot) / 1000L)));
            if (!info.isConfident) {
                freshness = (short) -freshness;
            }
            return freshness;
        }
    }

    private void computeNewRssiMapLocked(List<IRssiInfo> rssiInfoList,
                                         LongSparseArray<RssiInfo> rssiMap, LongSparseArray<RssiInfo> newRssiMap) {
        long currTime = now();
        // With no earlier reading there is no way to tell whether a beacon's RSSI just changed, so
        // every beacon gets the current time and isConfident false.
        if (rssiMap.size() == 0) {
            for (IRssiInfo info : rssiInfoList) {
                RssiInfo result = new RssiInfo();
                result.rssi = info.getRssi();
                result.timeSinceBoot = currTime;
                result.isConfident = false;
                newRssiMap.put(info.getId(), result);
            }
            return;
        }
        for (IRssiInfo info : rssiInfoList) {
            long id = info.getId();
            RssiInfo result = rssiMap.get(id);
            // A beacon new to a non-empty map counts as having just appeared, which is a real
            // change.
            if (result == null) {
                result = new RssiInfo();
                result.rssi = info.getRssi();
                result.timeSinceBoot = currTime;
                result.isConfident = true;
            } else if (result.rssi != info.getRssi()) {
                result.rssi = info.getRssi();
                result.timeSinceBoot = currTime;
                result.isConfident = true;
            }
            // If an id repeats within one list, the later put replaces the earlier entry.
            newRssiMap.put(id, result);
        }
    }
}
