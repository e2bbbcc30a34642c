/*
 * Checks how RssiManager scores the freshness of wifi and cell readings across successive scans,
 * using the Robolectric clock that SystemClock.sleep advances. Its state is static, so setUp
 * clears it before each test.
 */
package com.amap.location.collection.freshness;

import android.os.SystemClock;

import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.cell.AmapCellCdma;
import com.amap.location.support.bean.wifi.AmapWifi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.amap.location.collection.collector.CollectorTest.wifi;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RssiManagerTest {

    @Before
    public void setUp() {
        RssiManager.clearData();
    }

    @Test
    public void wifiFreshnessAgesFromTheLastChange() {
        RssiManager.updateWifiList(Arrays.asList(wifi(1, -50), wifi(2, -60)));
        assertEquals(-1, RssiManager.computeWifiFreshness(1));

        SystemClock.sleep(5000);
        // After 5 s, beacon 1 comes back with the same rssi, beacon 2 changes and beacon 3
        // appears. 2.5 s later the unchanged beacon scores -7, the changed and new ones score 2,
        // and a mac never seen scores 0.
        RssiManager.updateWifiList(Arrays.asList(wifi(1, -50), wifi(2, -61), wifi(3, -70)));
        SystemClock.sleep(2500);
        assertEquals(-7, RssiManager.computeWifiFreshness(1));
        assertEquals(2, RssiManager.computeWifiFreshness(2));
        assertEquals(2, RssiManager.computeWifiFreshness(3));
        assertEquals(0, RssiManager.computeWifiFreshness(4));

        // After 40,000,000 ms the age no longer fits a short, and the score saturates at
        // Short.MAX_VALUE.
        SystemClock.sleep(40000L * 1000);
        assertEquals(Short.MAX_VALUE, RssiManager.computeWifiFreshness(2));
    }

    @Test
    public void beaconsMissingFromAScanAndClearedDataAreUnknown() {
        RssiManager.updateWifiList(Arrays.asList(wifi(1, -50), wifi(2, -60)));
        // A beacon missing from the latest scan reads 0, the same as an unknown one. An empty scan
        // leaves beacon 2 at -1, and clearData makes it unknown again.
        RssiManager.updateWifiList(Collections.singletonList(wifi(2, -60)));
        assertEquals(0, RssiManager.computeWifiFreshness(1));
        RssiManager.updateWifiList(Collections.<AmapWifi>emptyList());
        assertEquals(-1, RssiManager.computeWifiFreshness(2));
        RssiManager.clearData();
        assertEquals(0, RssiManager.computeWifiFreshness(2));
    }

    @Test
    public void cdmaCellsAreKeyedByNidAndBid() {
        AmapCellCdma cdma = new AmapCellCdma();
        cdma.sid = 1;
        cdma.nid = 2;
        cdma.bid = -3;
        RssiManager.updateCellList(Collections.<AmapCell>singletonList(cdma));
        assertEquals(-1, RssiManager.computeCellFreshness(RssiManager.getCellKey(2, -3)));
        // The key puts nid in the high 32 bits and bid in the low 32, so bid -3 fills the low word
        // with 0xFFFFFFFD. The key built from sid 1 and nid 2 therefore finds nothing.
        assertEquals(0x00000002FFFFFFFDL, RssiManager.getCellKey(2, -3));
        assertEquals(0, RssiManager.computeCellFreshness(RssiManager.getCellKey(1, 2)));
    }
}
