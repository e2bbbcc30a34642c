/*
 * Checks the records built by the fps, track and cell collectors. Each record is decoded with
 * FlatRecord or the generated flatbuffer classes and compared against hand-built fixes, wifi and
 * cells. The static builders fix, wifi and gsm are also used by other tests. RssiManager holds
 * static freshness state that the records reflect, so setUp clears it before every test.
 */
package com.amap.location.collection.collector;

import android.os.SystemClock;

import com.amap.location.collection.CollectionConfig;
import com.amap.location.collection.FlatRecord;
import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.data.flatbuffers.TWcdma;
import com.amap.location.collection.data.flatbuffers.TWifi;
import com.amap.location.collection.freshness.RssiManager;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.cell.AmapCellCdma;
import com.amap.location.support.bean.cell.AmapCellGsm;
import com.amap.location.support.bean.cell.AmapCellLte;
import com.amap.location.support.bean.cell.AmapCellWcdma;
import com.amap.location.support.bean.location.AmapLocationGnss;
import com.amap.location.support.bean.wifi.AmapWifi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CollectorTest {

    @Before
    public void setUp() {
        RssiManager.clearData();
    }

    /**
     * A GNSS fix in which only the position varies; altitude, accuracy, bearing, 9 satellites and
     * the UTC time are the same for every fix.
     */
    public static AmapLocationGnss fix(double latitude, double longitude) {
        AmapLocationGnss location = new AmapLocationGnss();
        location.latitude = latitude;
        location.longitude = longitude;
        location.altitude = 43.9;
        location.accuracy = 5.5f;
        location.bearing = 90f;
        location.satelliteCount = 9;
        location.locationUtcTime = 1700000000000L;
        return location;
    }

    public static AmapWifi wifi(long mac, int rssi) {
        AmapWifi wifi = new AmapWifi();
        wifi.mac = mac;
        wifi.rssi = rssi;
        // The ssid comes from the mac's decimal value, so mac 0xB2 gives "ap178".
        wifi.ssid = "ap" + mac;
        wifi.frequency = 2412;
        return wifi;
    }

    public static AmapCellGsm gsm(int lac, int cid, boolean main) {
        AmapCellGsm cell = new AmapCellGsm();
        cell.lac = lac;
        cell.cid = cid;
        cell.main = main;
        cell.newApi = true;
        cell.mcc = "460";
        cell.mnc = "01";
        cell.signalStrength = -80;
        // Stamped with the current elapsed time, so the cell counts as just seen.
        cell.lastUpdateSystemMillis = SystemClock.elapsedRealtime();
        return cell;
    }

    @Test
    public void fpsRecordHoldsFixWifiAndCells() {
        // oldMain goes into a first build on its own, so it is already an earlier main cell when
        // the second build runs.
        AmapCellGsm oldMain = gsm(7, 70, true);
        AmapCellGsm gsm = gsm(1, 10, true);
        AmapCellGsm oldApiGsm = gsm(5, 50, false);
        oldApiGsm.newApi = false;
        AmapCellLte lte = new AmapCellLte();
        lte.tac = 2;
        lte.ci = 20;
        lte.newApi = true;
        AmapCellCdma cdma = new AmapCellCdma();
        cdma.sid = 3;
        cdma.nid = 30;
        cdma.bid = 300;
        cdma.asuLevel = 9;
        cdma.newApi = true;
        AmapCellWcdma wcdma = new AmapCellWcdma();
        wcdma.mcc = "460";
        wcdma.lac = 4;
        wcdma.cid = 40;
        wcdma.psc = 44;
        wcdma.signalStrength = -90;
        List<AmapWifi> wifis = Arrays.asList(wifi(0xA1L, -50), wifi(0xB2L, -60));
        // The same wifi list and main gsm are fed to RssiManager just before building, so they
        // count as just updated.
        RssiManager.updateWifiList(wifis);
        RssiManager.updateCellList(Collections.<AmapCell>singletonList(gsm));

        FpsCollector.Data data = new FpsCollector.Data();
        data.location = fix(39.9, 116.397128);
        data.cells = Collections.<AmapCell>singletonList(oldMain);
        // This first build only serves to record oldMain; its result is discarded.
        FpsCollector.getInstance().build(data);
        data.cells = Arrays.<AmapCell>asList(gsm, oldApiGsm, lte, cdma, wcdma);
        data.wifis = wifis;
        data.mainMac = 0xB2L;
        data.nmeaTime = 1234L;
        data.networkOperator = "46001";
        data.networkType = 13;
        CollectionData record = FpsCollector.getInstance().build(data);

        assertEquals(1, record.getType());
        FlatRecord root = FlatRecord.root(record.getData());
        FlatRecord gps = root.table(0);
        // Field 1 holds nmeaTime 1234, not the UTC time. Coordinates are stored as degrees × 1e6
        // in an int: 116.397128 becomes 116397128 and 39.9 becomes 39900000. Altitude 43.9 is
        // truncated to 43, the bearing fits in a short and the satellite count in a byte.
        assertEquals(1234L, gps.getLong(1));
        assertEquals(116397128, gps.getInt(2));
        assertEquals(39900000, gps.getInt(3));
        assertEquals(43, gps.getInt(4));
        assertEquals(90, gps.getShort(7));
        assertEquals(9, gps.getByte(8));

        TWifi wifi = new TWifi().__assign(root.table(2).position(), root.getByteBuffer());
        assertEquals(2, wifi.wifiInfoLength());
        // Only the wifi whose mac equals mainMac (0xB2) is flagged main.
        assertFalse(wifi.wifiInfo(0).isMain());
        assertTrue(wifi.wifiInfo(1).isMain());
        assertEquals(0xB2L, wifi.wifiInfo(1).mac());
        assertEquals("ap" + 0xB2L, wifi.wifiInfo(1).name());
        assertEquals(-60, wifi.wifiInfo(1).rssi());
        assertEquals(-1, wifi.wifiInfo(1).freshness());

        FlatRecord cell = root.table(1);
        assertEquals("46001", cell.getString(0));
        assertEquals(13, cell.getByte(1));
        assertEquals(5, cell.length(2));
        FlatRecord main = cell.at(2, 0);
        // Cell entries keep their input order. Byte 3 carries the kind: 1 gsm, 3 lte, 2 cdma, 4
        // wcdma. The main gsm, just fed to RssiManager, has byte 0 set to 1 and short 2 set to -1.
        assertEquals(1, main.getByte(0));
        assertEquals(-1, main.getShort(2));
        assertEquals(1, main.getByte(3));
        assertEquals(460, main.table(4).getInt(0));
        assertEquals(10, main.table(4).getInt(3));
        FlatRecord oldApi = cell.at(2, 1);
        assertEquals(0, oldApi.getByte(1));
        // The old-API cell is written with byte 1 as 0 and without its mcc field, but its cid 50
        // is still present.
        assertFalse(oldApi.table(4).has(0));
        assertEquals(50, oldApi.table(4).getInt(3));
        assertEquals(3, cell.at(2, 2).getByte(3));
        assertEquals(20, cell.at(2, 2).table(4).getInt(3));
        FlatRecord cdmaInfo = cell.at(2, 3);
        assertEquals(2, cdmaInfo.getByte(3));
        assertEquals(300, cdmaInfo.table(4).getInt(2));
        assertEquals(9, cdmaInfo.table(4).getInt(6));
        assertEquals(4, cell.at(2, 4).getByte(3));
        TWcdma tWcdma = new TWcdma().__assign(cell.at(2, 4).table(4).position(), root.getByteBuffer());
        assertEquals(460, tWcdma.mcc());
        assertEquals(40, tWcdma.cid());
        assertEquals(44, tWcdma.psc());
        assertEquals(-90, tWcdma.rssi());

        // The first history entry is oldMain from the earlier build, with lac 7 and cid 70.
        FlatRecord history = cell.at(3, 0);
        assertEquals(1, history.getByte(0));
        assertEquals(7, history.table(1).getInt(1));
        assertEquals(70, history.table(1).getInt(2));
    }

    @Test
    public void trackRecordHoldsFixWithSatellitesInUse() {
        // The 7 passed here, not the fix's own satelliteCount of 9, is what ends up in gps byte 8.
        TrackCollector collector = new TrackCollector(new CollectionConfig().getTrackCollectorConfig());
        collector.onGpsStatusListener(12, 7, 31.5f, null);
        CollectionData record = collector.build(fix(30.5, 120.25));

        assertEquals(2, record.getType());
        FlatRecord root = FlatRecord.root(record.getData());
        // A track record carries only the gps table, whose long field 1 is the fix's UTC time.
        assertFalse(root.has(1));
        assertFalse(root.has(2));
        FlatRecord gps = root.table(0);
        assertEquals(1700000000000L, gps.getLong(1));
        assertEquals(120250000, gps.getInt(2));
        assertEquals(7, gps.getByte(8));
        assertNull(collector.build(null));
    }

    @Test
    public void missingPartsGiveNoRecordOrLeaveTheSectionOut() {
        // Null data, or data without a location, gives no record at all.
        assertNull(FpsCollector.getInstance().build(null));
        assertNull(FpsCollector.getInstance().build(new FpsCollector.Data()));

        FpsCollector.Data data = new FpsCollector.Data();
        data.location = fix(1, 2);
        data.wifis = new ArrayList<>();
        AmapCell unknown = new AmapCell();
        data.cells = Arrays.asList(gsm(1, 1, true), unknown);
        FlatRecord root = FlatRecord.root(FpsCollector.getInstance().build(data).getData());
        assertTrue(root.has(0));
        // An empty wifi list leaves out the wifi section. A plain AmapCell of no known kind leaves
        // out the whole cell section, even though a valid gsm comes before it.
        assertFalse(root.has(1));
        assertFalse(root.has(2));
    }

    @Test
    public void mainCellHistoryIsNewestFirstCappedAndDropsTheMainCell() {
        CellCollector collector = new CellCollector();
        for (int cid = 1; cid <= 12; cid++) {
            collector.build(Collections.<AmapCell>singletonList(gsm(1, cid, true)), "", (byte) 0);
        }
        List<AmapCell> history = collector.build(Arrays.<AmapCell>asList(gsm(1, 99, false), gsm(1, 5, true)), "", (byte) 0)
                .historyMainCellList;
        assertEquals(10, history.size());
        assertEquals(12, ((AmapCellGsm) history.get(0)).cid);
        assertEquals(11, ((AmapCellGsm) history.get(1)).cid);
        for (AmapCell cell : history) {
            assertTrue(((AmapCellGsm) cell).cid != 5);
        }
        assertEquals(history, collector.build(Collections.<AmapCell>singletonList(gsm(1, 5, true)), "", (byte) 0)
                .historyMainCellList);
    }
}
