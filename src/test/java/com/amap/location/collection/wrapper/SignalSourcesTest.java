/*
 * Sets platform state through Robolectric shadows and checks what the wrapper managers report: the
 * coarse network type, WiFi scan results and connection info with BSSIDs parsed into MAC numbers,
 * and cells built from the old cell-location API when no cell info is available. The last test
 * runs CellScanner on the main looper. Its signal-strength callback and the airplane-mode
 * broadcast reach it only when that looper is idled.
 */
package com.amap.location.collection.wrapper;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.amap.location.collection.uploadsave.UploadSaveManagerTest;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.cell.AmapCellCdma;
import com.amap.location.support.bean.cell.AmapCellGsm;
import com.amap.location.support.bean.wifi.AmapWifi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignalSourcesTest {
    private Context mApp;
    private TelephonyManager mTelephony;

    /**
     * Public so other tests can build scan results. The SSID is derived from the BSSID, which may
     * be null.
     */
    public static ScanResult scanResult(String bssid, int level) {
        return ShadowScanResult.newInstance("ssid-" + bssid, bssid, "", level, 2437);
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        AmapContext.init(mApp);
        mTelephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty cell-info list leaves the old cell-location API as the only source of cells.
        shadowOf(mTelephony).setAllCellInfo(Collections.<CellInfo>emptyList());
        // The operator string supplies the cells' country and network codes, which read back as
        // 460 and 11.
        shadowOf(mTelephony).setNetworkOperator("46011");
    }

    @Test
    public void coarseTypeFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        UploadSaveManagerTest.setNetwork(ConnectivityManager.TYPE_WIFI);
        // WiFi reports 2, mobile reports 1, and no active network reports 0.
        assertEquals(2, AmapContext.getTelephonyManager().getNetworkCoarseType());
        UploadSaveManagerTest.setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, AmapContext.getTelephonyManager().getNetworkCoarseType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, AmapContext.getTelephonyManager().getNetworkCoarseType());
    }

    @Test
    public void macsParseFromBssidsAndMalformedOnesAreInvalid() {
        WifiManager wm = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Arrays.asList(scanResult("00:1A:2b:3c:4D:5e", -40), scanResult("zz:1a:2b:3c:4d:5e", -41),
                scanResult(null, -42)));
        List<AmapWifi> wifis = AmapContext.getWifiManager().getScanResults();
        // The BSSID's hex digits, in either case, become a 48-bit number. A non-hex pair or a null
        // BSSID gives -1.
        assertEquals(0x001a2b3c4d5eL, wifis.get(0).mac);
        assertEquals(-40, wifis.get(0).rssi);
        assertEquals(-1, wifis.get(1).mac);
        assertEquals(-1, wifis.get(2).mac);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("ff:ff:ff:ff:ff:fe");
        shadowOf(wm).setConnectionInfo(info);
        // A BSSID alone yields no connection info. Once a network id is set, the connected
        // network's MAC is reported.
        assertNull(AmapContext.getWifiManager().getConnectionInfo());
        shadowOf(info).setNetworkId(3);
        assertEquals(0xfffffffffffeL, AmapContext.getWifiManager().getConnectionInfo().mac);
    }

    @Test
    public void withoutCellInfoTheOldApiServingCellIsTheMainCell() {
        GsmCellLocation gsm = new GsmCellLocation();
        gsm.setLacAndCid(31, 3101);
        shadowOf(mTelephony).setCellLocation(gsm);
        List<AmapCell> cells = AmapContext.getTelephonyManager().getCellList();
        // The GSM location becomes the only cell, flagged as the main cell and as not coming from
        // the new API.
        assertEquals(1, cells.size());
        AmapCellGsm cell = (AmapCellGsm) cells.get(0);
        assertTrue(cell.main);
        assertFalse(cell.newApi);
        assertEquals(3101, cell.cid);
        assertEquals(460, cell.getMccInt());
        assertEquals(11, cell.getMncInt());

        CdmaCellLocation cdma = new CdmaCellLocation();
        // The platform's argument order is base station id, latitude, longitude, system id,
        // network id. The assertions map these values to bid, sid and nid.
        cdma.setCellLocationData(7, 100, 200, 13824, 5);
        shadowOf(mTelephony).setCellLocation(cdma);
        AmapCellCdma cdmaCell = (AmapCellCdma) AmapContext.getTelephonyManager().getCellList().get(0);
        assertEquals(13824, cdmaCell.sid);
        assertEquals(5, cdmaCell.nid);
        assertEquals(7, cdmaCell.bid);
    }

    @Test
    public void signalCallbackReplacesTheOldApiMainCellStrengthAndAirplaneModeIsTracked() {
        GsmCellLocation gsm = new GsmCellLocation();
        gsm.setLacAndCid(31, 3101);
        shadowOf(mTelephony).setCellLocation(gsm);
        shadowOf(mTelephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The scanner is bound to the main looper, so its callbacks run only when that looper is
        // idled.
        CellScanner scanner = new CellScanner(Looper.getMainLooper());
        scanner.start();
        // Setting the signal strength on the shadow notifies registered listeners, and idling the
        // looper delivers the notification.
        shadowOf(mTelephony).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(-67).build()))
                .build());
        ShadowLooper.idleMainLooper();
        // The old-API main cell now reports the callback's strength of -67 instead of its own.
        assertEquals(-67, scanner.getCellList().get(0).signalStrength);

        assertFalse(scanner.isAirplaneOn());
        // The intent carries no state extra, so the setting is written first for the scanner to
        // read when it handles the broadcast.
        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        mApp.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertTrue(scanner.isAirplaneOn());
        scanner.stop();
    }
}
