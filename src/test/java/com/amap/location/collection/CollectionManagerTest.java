/*
 * Drives a CollectionManager end to end under Robolectric. Each test sets up a config, starts the
 * manager, and feeds it simulated location fixes, wifi scan broadcasts and screen changes. It then
 * advances the worker looper's clock and reads back what reached the database. The manager's work
 * runs on a HandlerThread named "collection", so the helpers find that looper after init and idle
 * both it and the main looper; this lets broadcasts and posted work finish before any assertion.
 * Stored records are decrypted and gunzipped through Sealed, then read field by field with
 * FlatRecord.
 */
package com.amap.location.collection;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.uploadsave.UploadSaveManagerTest;
import com.amap.location.collection.wrapper.SignalSourcesTest;
import com.amap.location.collection.uploadsave.save.DbManager;
import com.amap.location.collection.uploadsave.upload.UploadData;
import com.amap.location.support.AmapContext;
import com.amap.location.support.header.HeaderConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollectionManagerTest {
    private Application mApp;
    private CollectionConfig mConfig;
    private CollectionManager mManager;
    /**
     * Looper of the manager's collection thread, found after init. It is null before start() and
     * after a test that has already joined the thread, so tearDown skips it then.
     */
    private Looper mLooper;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before any test calls start(), so the manager is
        // allowed to register for fixes.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // AmapContext is set up and a process name is given before anything is sealed, because
        // Sealed.open decrypts under HeaderConfig.getProcessName() and must read back this same
        // name.
        AmapContext.init(mApp);
        HeaderConfig.setProcessName("com.example.host");
        UploadSaveManagerTest.setNetwork(ConnectivityManager.TYPE_MOBILE);
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // A single registered GSM cell under this operator, with cid 2101, is what the first test
        // later finds in the cell table of a stored record.
        shadowOf(tm).setNetworkOperator("46001");
        shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoGsmBuilder.newBuilder()
                .setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("01").setLac(21).setCid(2101).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-71).build())
                .build()));
        mConfig = new CollectionConfig();
        // Only the fps collector is switched on here; tests that need other collectors change
        // mConfig before calling start().
        mConfig.getFpsCollectorConfig().setEnabled(true);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (mLooper != null) {
            // Quits the collection thread after its pending messages and waits for it, so no
            // worker thread outlives the test.
            mLooper.quitSafely();
            mLooper.getThread().join();
        }
    }

    private void start() {
        // init must have started the worker thread before collectionLooper() can find it, and the
        // idle() that follows lets the work posted during setup run.
        mManager = new CollectionManager(mApp, mConfig);
        mManager.init();
        mLooper = collectionLooper();
        idle();
    }

    /**
     * The looper of the worker thread that CollectionManager.init starts.
     */
    public static Looper collectionLooper() {
        // Scans every live thread for a running HandlerThread named "collection"; the result is
        // null if init has not started it or the thread has ended.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "collection".equals(thread.getName()) && thread.isAlive()) {
                return ((HandlerThread) thread).getLooper();
            }
        }
        return null;
    }

    private void idle() {
        // The main looper goes first because broadcasts are delivered there, then the collection
        // looper runs the work they posted; neither call moves the clock forward.
        ShadowLooper.idleMainLooper();
        shadowOf(mLooper).idle();
    }

    /**
     * One fix a second after the last, as the 1 s update interval asks.
     */
    private void fix(String provider, double latitude, boolean mock) {
        shadowOf(mLooper).idleFor(1, TimeUnit.SECONDS);
        simulateFix(provider, latitude, mock);
        // Idling after the fix lets the location callback, and anything it queues on the
        // collection thread, run before the caller continues.
        idle();
    }

    /**
     * Delivers a fix without idling, so a caller can leave it queued. Only latitude varies:
     * longitude is always 116.5, and the "satellites" extra of 8 reappears as byte field 8 of the
     * stored gps table.
     */
    private void simulateFix(String provider, double latitude, boolean mock) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(116.5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        location.setExtras(extras);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Turns the screen on or off and delivers the broadcast on the main looper.
     */
    private void setScreen(boolean on) {
        // The PowerManager state is set before the broadcast, so a receiver that checks
        // isInteractive sees the new value.
        shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        mApp.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Moves the clock past the buffer's 60 s flush delay.
     */
    private void flush() {
        // Only the collection looper is advanced; main-looper work does not run here.
        shadowOf(mLooper).idleFor(61, TimeUnit.SECONDS);
    }

    /**
     * Reads up to 100 records of one kind directly from the database. In these tests, true returns
     * the fps records and false the track records, and a null result means nothing was stored. The
     * DbManager is closed in finally, so each call opens and releases its own connection.
     */
    private UploadData stored(boolean locator) {
        DbManager db = new DbManager(mApp);
        try {
            return db.get(locator, 100, Long.MAX_VALUE);
        } finally {
            db.close();
        }
    }

    @Test
    public void gpsFixesBecomeStoredFpsRecordsWithCellsAndWifi() throws Exception {
        WifiManager wm = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Collections.singletonList(SignalSourcesTest.scanResult("a1:b2:c3:d4:e5:f6", -55)));
        start();
        fix(LocationManager.GPS_PROVIDER, 30.0, false);
        // The scan result arrives between the two fixes, so only the second record is checked for
        // the wifi.
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        fix(LocationManager.GPS_PROVIDER, 30.5, false);
        flush();

        UploadData data = stored(true);
        assertEquals(2, data.mDataList.size());
        assertNull(stored(false));
        // Record 1 comes from the second fix. Its latitude 30.5 is stored as 30.5 × 1e6 = 30500000
        // in gps field 3, and the 8 satellites from the extras appear in gps byte 8. The cell
        // table holds the operator string and cid 2101 in its first entry, and the first wifi
        // entry holds the BSSID a1:b2:c3:d4:e5:f6 read as the hex long 0xa1b2c3d4e5f6.
        FlatRecord record = Sealed.open(data.mDataList.get(1).getData());
        assertEquals(30500000, record.table(0).getInt(3));
        assertEquals(8, record.table(0).getByte(8));
        assertEquals("46001", record.table(1).getString(0));
        assertEquals(2101, record.table(1).at(2, 0).table(4).getInt(3));
        assertEquals(0xa1b2c3d4e5f6L, record.table(2).at(0, 0).getLong(1));
    }

    @Test
    public void trackRecordsAreStoredWhenTheTrackCollectorIsOn() throws Exception {
        // With fps switched off, every stored record must come from the track collector.
        mConfig.getFpsCollectorConfig().setEnabled(false);
        mConfig.getTrackCollectorConfig().setEnabled(true);
        start();
        fix(LocationManager.GPS_PROVIDER, 31.0, false);
        // Three GPS satellites, of which only the first two are flagged as used in fix. The stored
        // track record must therefore show 2 satellites, not the 8 from the fix extras.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(
                new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 45, 90, true, true, true, false, 0, false, 0)
                        .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 20, 45, 90, true, true, true, false, 0, false, 0)
                        .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 10, 45, 90, true, true, false, false, 0, false, 0)
                        .build());
        // Track alone asks for fixes 2 s apart.
        shadowOf(mLooper).idleFor(1, TimeUnit.SECONDS);
        // The extra second above plus fix()'s own second put this fix 2 s after the first one.
        fix(LocationManager.GPS_PROVIDER, 31.5, false);
        flush();
        // Track records are stored on the non-locator side, and the locator side stays empty.
        assertNull(stored(true));
        UploadData track = stored(false);
        assertEquals(2, track.mDataList.size());
        assertEquals(2, track.mDataList.get(1).getType());
        FlatRecord gps = Sealed.open(track.mDataList.get(1).getData()).table(0);
        assertEquals(31500000, gps.getInt(3));
        assertEquals(2, gps.getByte(8));
    }

    @Test
    public void mockNonGpsAndInvalidFixesStoreNothing() {
        start();
        // A mock GPS fix, a fix from the network provider and a GPS fix at latitude 95 (outside
        // ±90) must all be rejected.
        fix(LocationManager.GPS_PROVIDER, 30.0, true);
        fix(LocationManager.NETWORK_PROVIDER, 30.0, false);
        fix(LocationManager.GPS_PROVIDER, 95.0, false);
        flush();
        assertNull(stored(true));
    }

    @Test
    public void screenOffStopsAndScreenOnResumesCollection() {
        start();
        // The 30.0 fix arrives while the screen is off and must not be stored; after the screen
        // comes back on, the 32.0 fix is the only record.
        setScreen(false);
        idle();
        fix(LocationManager.GPS_PROVIDER, 30.0, false);
        setScreen(true);
        idle();
        fix(LocationManager.GPS_PROVIDER, 32.0, false);
        flush();
        assertEquals(1, stored(true).mDataList.size());
    }

    @Test
    public void screenOffAndOnBeforeTheStopIsHandledKeepsWifiScanning() throws Exception {
        WifiManager wm = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        start();
        fix(LocationManager.GPS_PROVIDER, 30.0, false);
        // A fix waits on the collection thread while the screen goes off and on again.
        shadowOf(mLooper).idleFor(1, TimeUnit.SECONDS);
        // The pause keeps the 30.5 fix queued on the worker while the screen-off and screen-on
        // broadcasts are delivered on the main looper; unPause then lets the queued work run in
        // the order it arrived.
        shadowOf(mLooper).pause();
        simulateFix(LocationManager.GPS_PROVIDER, 30.5, false);
        setScreen(false);
        setScreen(true);
        shadowOf(mLooper).unPause();
        idle();
        shadowOf(wm).setScanResults(Collections.singletonList(SignalSourcesTest.scanResult("a1:b2:c3:d4:e5:f6", -55)));
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        fix(LocationManager.GPS_PROVIDER, 31.0, false);
        flush();
        // Only the last record, built from the 31.0 fix after the scan, is checked for the BSSID;
        // this shows that the quick off/on left wifi scanning running.
        UploadData data = stored(true);
        FlatRecord record = Sealed.open(data.mDataList.get(data.mDataList.size() - 1).getData());
        assertEquals(0xa1b2c3d4e5f6L, record.table(2).at(0, 0).getLong(1));
    }

    @Test
    public void destroyFlushesTheBufferAndStopsListening() throws Exception {
        start();
        fix(LocationManager.GPS_PROVIDER, 30.0, false);
        // destroy() must end the collection thread by itself: the join waits up to 2 s, and the
        // one buffered fix must be in storage without the flush delay passing. No passive location
        // request may remain afterwards.
        mManager.destroy();
        mLooper.getThread().join(2000);
        assertFalse(mLooper.getThread().isAlive());
        assertEquals(1, stored(true).mDataList.size());
        assertTrue(shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty());
        // The thread has already ended, so tearDown must not quit and join it again.
        mLooper = null;
    }

    @Test
    public void networkLocateTakesOneStoredBatch() throws Exception {
        start();
        fix(LocationManager.GPS_PROVIDER, 30.0, false);
        fix(LocationManager.GPS_PROVIDER, 30.1, false);
        flush();
        // Two fps records are stored before this call. The batch is type 0, and its gzipped
        // payload lists one record in field 2, so it carries only one of them. Reporting the
        // upload as successful then leaves exactly one record in the database.
        CollectionData batch = mManager.getNetworkLocatorUploadData();
        assertEquals(0, batch.getType());
        assertEquals(1, FlatRecord.root(Sealed.gunzip(batch.getData())).length(2));
        mManager.onNetworkLocatorUploadFinish(true, batch);
        assertEquals(1, stored(true).mDataList.size());
    }
}
