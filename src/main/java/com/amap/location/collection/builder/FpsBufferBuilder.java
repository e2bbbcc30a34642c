/*
 * Serializes one GNSS fix, plus optional cell and Wi-Fi scan results, into a FlatBuffers
 * RootTLocator record. createCollectData resets the shared builder and writes the GPS table, the
 * cell table and the Wi-Fi table, then the root table that references them. It returns the
 * finished bytes, or null if any step throws. Before writing, cell ages and Wi-Fi freshness on the
 * passed objects are overwritten with values from RssiManager. A section that is empty or has an
 * unknown cell type yields -1 and is left out of the root. One builder is shared by all calls on
 * an instance, so calls must not overlap.
 */
package com.amap.location.collection.builder;

import android.os.SystemClock;

import com.amap.location.collection.collector.CellCollector;
import com.amap.location.collection.data.flatbuffers.RootTLocator;
import com.amap.location.collection.data.flatbuffers.TCdma;
import com.amap.location.collection.data.flatbuffers.TCell;
import com.amap.location.collection.data.flatbuffers.TCellHistory;
import com.amap.location.collection.data.flatbuffers.TCellInfo;
import com.amap.location.collection.data.flatbuffers.TGps;
import com.amap.location.collection.data.flatbuffers.TGsm;
import com.amap.location.collection.data.flatbuffers.TLte;
import com.amap.location.collection.data.flatbuffers.TMainCellCDMAHistory;
import com.amap.location.collection.data.flatbuffers.TMainCellGSMHistory;
import com.amap.location.collection.data.flatbuffers.TWcdma;
import com.amap.location.collection.data.flatbuffers.TWifi;
import com.amap.location.collection.data.flatbuffers.TWifiInfo;
import com.amap.location.collection.data.flatbuffers.UCellHistoryData;
import com.amap.location.collection.freshness.RssiManager;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.cell.AmapCellCdma;
import com.amap.location.support.bean.cell.AmapCellGsm;
import com.amap.location.support.bean.cell.AmapCellLte;
import com.amap.location.support.bean.cell.AmapCellWcdma;
import com.amap.location.support.bean.location.AmapLocationGnss;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.log.ALLog;

import java.util.List;

public class FpsBufferBuilder extends AbstractBuilder {
    /**
     * This is the initial capacity only, because FlatBufferBuilder grows its buffer when a record
     * is larger.
     */
    private static final int BYTE_BUFFER_SIZE = 2048; //2k

    public FpsBufferBuilder() {
        super(BYTE_BUFFER_SIZE);
    }

    private int addCell(CellCollector.CellInfo cellInfo) {
        // The age field of each caller's cell is overwritten in place, so the age serialized below
        // is the RssiManager freshness.
        updateCellFreshness(cellInfo.cells);
        int[] list = new int[cellInfo.cells.size()];
        for (int i = 0; i < list.length; i++) {
            // -1 marks a cell whose type matches none of the four branches.
            int offset = -1;
            AmapCell cell = cellInfo.cells.get(i);
            // cell info type: 0 none, 1 gsm, 2 cdma, 3 lte, 4 wcdma
            byte type = 0;
            if (cell instanceof AmapCellGsm) {
                AmapCellGsm cellGsm = (AmapCellGsm) cell;
                // Cells from the older API carry fewer fields, so the shorter create overload is
                // used.
                if (!cellGsm.newApi) {
                    offset = TGsm.createTGsm(mFlatBufferBuilder, cellGsm.lac, cellGsm.cid, cellGsm.signalStrength, cellGsm.psc);
                } else {
                    offset = TGsm.createTGsm(mFlatBufferBuilder, cellGsm.getMccInt(), cellGsm.getMncInt(), cellGsm.lac, cellGsm.cid, cellGsm.signalStrength, cellGsm.arfcn, cellGsm.bsic, cellGsm.asuLevel, cellGsm.psc);
                }
                type = 1;
            } else if (cell instanceof AmapCellLte) {
                AmapCellLte cellLte = (AmapCellLte) cell;
                offset = TLte.createTLte(mFlatBufferBuilder, cellLte.getMccInt(), cellLte.getMncInt(),
                        cellLte.tac, cellLte.ci, cellLte.pci, cellLte.signalStrength, cellLte.earfcn, cellLte.asuLevel);
                type = 3;
            } else if (cell instanceof AmapCellCdma) {
                AmapCellCdma cellCdma = (AmapCellCdma) cell;
                if (!cellCdma.newApi) {
                    offset = TCdma.createTCdma(mFlatBufferBuilder, cellCdma.sid, cellCdma.nid, cellCdma.bid, cellCdma.latitude, cellCdma.longitude, cellCdma.signalStrength);
                } else {
                    offset = TCdma.createTCdma(mFlatBufferBuilder, cellCdma.sid, cellCdma.nid, cellCdma.bid, cellCdma.latitude, cellCdma.longitude, cellCdma.signalStrength, cellCdma.asuLevel);
                }
                type = 2;
            } else if (cell instanceof AmapCellWcdma) {
                AmapCellWcdma cellWcdma = (AmapCellWcdma) cell;
                offset = TWcdma.createTWcdma(mFlatBufferBuilder, cellWcdma.getMccInt(), cellWcdma.getMncInt(),
                        cellWcdma.lac, cellWcdma.cid, cellWcdma.psc, cellWcdma.signalStrength, cellWcdma.uarfcn, cellWcdma.asuLevel);
                type = 4;
            }

            // A single unrecognized cell aborts the whole cell table; the caller then leaves cell
            // data out of the root.
            if (offset == -1) {
                return -1;
            }

            // Flags are encoded as bytes 1/0, and the age is truncated to a short.
            list[i] = TCellInfo.createTCellInfo(mFlatBufferBuilder,
                    (byte) (cell.main ? 1 : 0),
                    (byte) (cell.newApi ? 1 : 0),
                    (short) cell.age,
                    type,
                    offset);
        }

        // FlatBuffers needs strings and vectors to be finished before the table that references
        // them is started, so both are written here ahead of createTCell.
        int operatorOffset = mFlatBufferBuilder.createString(cellInfo.operator);
        int infoVectorOffset = TCell.createCellInfoVector(mFlatBufferBuilder, list);

        list = new int[cellInfo.historyMainCellList.size()];
        for (int i = 0; i < list.length; i++) {
            // An unrecognized history cell is still written, with type NONE and offset 0.
            int offset = 0;
            byte type = UCellHistoryData.NONE;
            AmapCell cell = cellInfo.historyMainCellList.get(i);
            // Worked example: elapsedRealtime minus lastUpdateSystemMillis of 90500 ms gives 90 s.
            // A value above 32767 s, or a negative one from a timestamp in the future, is clamped
            // to Short.MAX_VALUE.
            long cellAgeMillis = SystemClock.elapsedRealtime() - cell.lastUpdateSystemMillis;
            long cellAgeSeconds = cellAgeMillis / 1000;
            if (cellAgeSeconds > Short.MAX_VALUE || cellAgeSeconds < 0) {
                cellAgeSeconds = Short.MAX_VALUE;
            }

            if (cell instanceof AmapCellGsm) {
                AmapCellGsm cellGsm = (AmapCellGsm) cell;
                // The flag is 1 for GSM, LTE and WCDMA and 2 for CDMA. LTE tac/ci fill the same
                // lac/cid slots as GSM.
                byte isGsm = 1;
                offset = TMainCellGSMHistory.createTMainCellGSMHistory(mFlatBufferBuilder, isGsm, cellGsm.lac, cellGsm.cid, (short) cellAgeSeconds);
                type = UCellHistoryData.TMainCellGSMHistory;
            } else if (cell instanceof AmapCellLte) {
                AmapCellLte cellLte = (AmapCellLte) cell;
                byte isGsm = 1;
                offset = TMainCellGSMHistory.createTMainCellGSMHistory(mFlatBufferBuilder, isGsm, cellLte.tac, cellLte.ci, (short) cellAgeSeconds);
                type = UCellHistoryData.TMainCellGSMHistory;
            } else if (cell instanceof AmapCellCdma) {
                AmapCellCdma cellCdma = (AmapCellCdma) cell;
                byte isGsm = 2;
                offset = TMainCellCDMAHistory.createTMainCellCDMAHistory(mFlatBufferBuilder, isGsm,
                        cellCdma.sid, cellCdma.nid, cellCdma.bid, (short) cellAgeSeconds);
                type = UCellHistoryData.TMainCellCDMAHistory;
            } else if (cell instanceof AmapCellWcdma) {
                AmapCellWcdma cellWcdma = (AmapCellWcdma) cell;
                byte isGsm = 1;
                offset = TMainCellGSMHistory.createTMainCellGSMHistory(mFlatBufferBuilder, isGsm, cellWcdma.lac, cellWcdma.cid, (short) cellAgeSeconds);
                type = UCellHistoryData.TMainCellGSMHistory;
            }

            list[i] = TCellHistory.createTCellHistory(mFlatBufferBuilder, type, offset);
        }
        int historyOffset = TCell.createCellHistoryVector(mFlatBufferBuilder, list);

        return TCell.createTCell(mFlatBufferBuilder,
                operatorOffset,
                cellInfo.radio,
                infoVectorOffset,
                historyOffset);
    }

    private int addGps(AmapLocationGnss location) {
        long sysUtc = location.systemUtcTime;
        long nmeaUtc = location.nmeaTime;
        // Degrees are scaled by 1e6 and truncated, so 116.397128 becomes 116397128.
        int longitude = (int) (location.longitude * 1E6);
        int latitude = (int) (location.latitude * 1E6);

        // Altitude, accuracy, speed and bearing lose their fractional parts through these casts.
        int altitude = (int) location.altitude;
        int accuracy = (int) location.accuracy;
        int speed = (int) location.speed;
        short heading = (short) location.bearing;
        byte satellites = location.satelliteCount;

        return TGps.createTGps(mFlatBufferBuilder, sysUtc, nmeaUtc, longitude, latitude, altitude, accuracy, speed, heading, satellites);
    }

    private int addWifi(long connectedMac, List<AmapWifi> wifiList) {
        // Freshness is written back onto the caller's Wi-Fi objects before serialization.
        updateWifiFreshness(wifiList);
        int[] list = null;
        int wifiListSize = wifiList.size();
        if (wifiListSize > 0) {
            list = new int[wifiListSize];
            for (int i = 0; i < list.length; i++) {
                AmapWifi wifi = wifiList.get(i);
                int ssidOffset = mFlatBufferBuilder.createString(wifi.ssid);
                /**
                 * mac addr -1 is invalid!!!
                 */
                boolean isConnect = (connectedMac != -1 && wifi.mac == connectedMac);

                list[i] = TWifiInfo.createTWifiInfo(mFlatBufferBuilder,
                        isConnect,
                        wifi.mac,
                        (short) wifi.rssi,
                        ssidOffset,
                        wifi.freshness, (short) wifi.frequency);
            }
            int wifiInfoListOffset = TWifi.createWifiInfoVector(mFlatBufferBuilder, list);
            return TWifi.createTWifi(mFlatBufferBuilder, wifiInfoListOffset);
        } else {
            // An empty list yields -1, which createCollectData treats as no Wi-Fi section.
            return -1;
        }
    }

    private void updateCellFreshness(List<AmapCell> cellInfoList) {
        // Null or empty input leaves every age untouched.
        if (cellInfoList == null || cellInfoList.size() == 0) {
            return;
        }

        for (AmapCell cellInfo : cellInfoList) {
            if (cellInfo instanceof AmapCellGsm) {
                AmapCellGsm cellGsm = (AmapCellGsm) cellInfo;
                cellInfo.age = RssiManager.computeCellFreshness(RssiManager.getCellKey(cellGsm.lac, cellGsm.cid));
            } else if (cellInfo instanceof AmapCellLte) {
                AmapCellLte cellLte = (AmapCellLte) cellInfo;
                cellInfo.age = RssiManager.computeCellFreshness(RssiManager.getCellKey(cellLte.tac, cellLte.ci));
            } else if (cellInfo instanceof AmapCellWcdma) {
                AmapCellWcdma cellWcdma = (AmapCellWcdma) cellInfo;
                cellInfo.age = RssiManager.computeCellFreshness(RssiManager.getCellKey(cellWcdma.lac, cellWcdma.cid));
            } else if (cellInfo instanceof AmapCellCdma) {
                AmapCellCdma cellCdma = (AmapCellCdma) cellInfo;
                // The CDMA key is built from nid and bid, leaving sid out.
                cellInfo.age = RssiManager.computeCellFreshness(RssiManager.getCellKey(cellCdma.nid, cellCdma.bid));
            }
        }
    }

    private void updateWifiFreshness(List<AmapWifi> wifiList) {
        for (AmapWifi wifi : wifiList) {
            wifi.freshness = RssiManager.computeWifiFreshness(wifi.mac);
        }
    }


    public byte[] createCollectData(
            AmapLocationGnss location,
            CellCollector.CellInfo cellInfo,
            long connectedMac,
            List<AmapWifi> wifiList) {
        // Resets the shared builder so that no bytes from the previous record remain in this one.
        init();

        try {
            int locationOffset = addGps(location);
            int cellLocationOffset = -1;
            if (cellInfo != null && cellInfo.cells != null && cellInfo.cells.size() > 0) {
                cellLocationOffset = addCell(cellInfo);
            }

            int wifiLocationOffset = -1;
            if (wifiList != null && wifiList.size() > 0) {
                wifiLocationOffset = addWifi(connectedMac, wifiList);
            }

            // The root table is started only after all child objects are complete, because
            // FlatBuffers cannot build objects while a table is open.
            RootTLocator.startRootTLocator(mFlatBufferBuilder);
            RootTLocator.addGps(mFlatBufferBuilder, locationOffset);
            // Real object offsets are positive, so the -1 from a skipped or failed section keeps
            // it out of the root.
            if (cellLocationOffset > 0) {
                RootTLocator.addCell(mFlatBufferBuilder, cellLocationOffset);
            }
            if (wifiLocationOffset > 0) {
                RootTLocator.addWifi(mFlatBufferBuilder, wifiLocationOffset);
            }
            int offset = RootTLocator.endRootTLocator(mFlatBufferBuilder);
            mFlatBufferBuilder.finish(offset);

            // Copies out only the bytes of the finished record, not the whole backing buffer.
            return mFlatBufferBuilder.sizedByteArray();
        } catch (Throwable e) {
            // Any failure, such as a null location reaching addGps, makes the method return null.
            ALLog.d(e);
        }
        return null;
    }
}
