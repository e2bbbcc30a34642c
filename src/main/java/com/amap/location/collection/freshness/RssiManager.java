/*
 * Static synchronized front end that turns platform cell and Wi-Fi scan beans into id/RSSI pairs
 * for the RssiInfoManager singleton, and forwards freshness lookups by beacon id. Every
 * synchronized method locks the class, so scan updates, clears and lookups made through here never
 * overlap. Cell ids pack two 32-bit identifiers into one long with getCellKey. Callers asking for
 * cell freshness must build their key the same way, or the lookup finds nothing and returns 0.
 */
package com.amap.location.collection.freshness;

import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.cell.AmapCellCdma;
import com.amap.location.support.bean.cell.AmapCellGsm;
import com.amap.location.support.bean.cell.AmapCellLte;
import com.amap.location.support.bean.cell.AmapCellWcdma;
import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.ArrayList;
import java.util.List;

public class RssiManager {

    public static synchronized void updateCellList(List<AmapCell> cellList) {
        if (cellList == null || cellList.isEmpty()) {
            return;
        }
        List<IRssiInfo> cellRssiInfoList = new ArrayList<IRssiInfo>(cellList.size());
        // Cell types other than these four are skipped. LTE supplies tac/ci and CDMA nid/bid in
        // the two key slots. If nothing matches, the empty list makes the manager's update return
        // without touching its state.
        for (AmapCell cell : cellList) {
            if (cell instanceof AmapCellGsm) {
                AmapCellGsm cellGsm = (AmapCellGsm) cell;
                cellRssiInfoList.add(new CellRssiInfo(cellGsm.lac, cellGsm.cid, cellGsm.signalStrength));
            } else if (cell instanceof AmapCellLte) {
                AmapCellLte cellLte = (AmapCellLte) cell;
                cellRssiInfoList.add(new CellRssiInfo(cellLte.tac, cellLte.ci, cellLte.signalStrength));
            } else if (cell instanceof AmapCellWcdma) {
                AmapCellWcdma cellWcdma = (AmapCellWcdma) cell;
                cellRssiInfoList.add(new CellRssiInfo(cellWcdma.lac, cellWcdma.cid, cellWcdma.signalStrength));
            } else if (cell instanceof AmapCellCdma) {
                AmapCellCdma cellCdma = (AmapCellCdma) cell;
                cellRssiInfoList.add(new CellRssiInfo(cellCdma.nid, cellCdma.bid, cellCdma.signalStrength));
            }
        }
        RssiInfoManager.getInstance().updateCellList(cellRssiInfoList);

    }

    public static synchronized void updateWifiList(List<AmapWifi> wifiList) {
        if (wifiList == null || wifiList.isEmpty()) {
            return;
        }

        List<IRssiInfo> wifiRssiInfoList = new ArrayList<IRssiInfo>(wifiList.size());
        // Each Wi-Fi entry is kept, using its MAC, already held as a long, directly as the beacon
        // id.
        for (AmapWifi wifi : wifiList) {
            wifiRssiInfoList.add(new WiFiRssiInfo(wifi.mac, wifi.rssi));
        }

        RssiInfoManager.getInstance().updateWifiList(wifiRssiInfoList);
    }

    public static synchronized void clearData() {
        RssiInfoManager.getInstance().clear();
    }

    public static synchronized short computeCellFreshness(long beaconId) {
        return RssiInfoManager.getInstance().computeCellFreshness(beaconId);
    }

    public static synchronized short computeWifiFreshness(long beaconId) {
        return RssiInfoManager.getInstance().computeWifiFreshness(beaconId);
    }

    /**
     * The mask stops a negative int from sign-extending. Example: lac 1, cid -1 gives
     * 0x00000001FFFFFFFF; without the mask, cid -1 would fill the upper 32 bits with ones and wipe
     * out lac.
     */
    public static long getCellKey(int lac, int cid) {
        return ((lac & 0xFFFFFFFFL) << 32) | (cid & 0xFFFFFFFFL);
    }

    /**
     * Keeps the raw pair and derives the packed id through getCellKey on each getId call.
     */
    public static class CellRssiInfo implements IRssiInfo {

        private int mLac;
        private int mCid;
        private int mRssi;

        CellRssiInfo(int lac, int cid, int rssi) {
            mLac = lac;
            mCid = cid;
            mRssi = rssi;
        }

        @Override
        public long getId() {
            return getCellKey(mLac, mCid);
        }

        @Override
        public int getRssi() {
            return mRssi;
        }
    }

    public static class WiFiRssiInfo implements IRssiInfo {

        private long mMac;
        private int mRssi;

        WiFiRssiInfo(long mac, int rssi) {
            mMac = mac;
            mRssi = rssi;
        }

        @Override
        public long getId() {
            return mMac;
        }

        @Override
        public int getRssi() {
            return mRssi;
        }
    }
}
