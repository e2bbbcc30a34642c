package com.amap.location.collection;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.outter.OpenSdkCollectionManagerProxy;
import com.amap.location.collection.uploadsave.UploadSaveManagerTest;
import com.amap.location.collection.uploadsave.save.DbManager;
import com.amap.location.collection.uploadsave.upload.UploadData;
import com.amap.location.support.AmapContext;
import com.amap.location.support.network.INetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.amap.location.collection.wrapper.SignalSourcesTest.scanResult;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example: a host starts collection on a device that Robolectric plays, and the
 * records are stored, handed to a network locate and uploaded. Run it with
 * {@code mvn -q test -Dtest=CollectionExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionExample {

    @Test
    public void run() throws Exception {
        // The host's part: its context, its transport, its header fields and its config.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AmapContext.init(app);
        new OpenSdkCollectionManagerProxy("1.0.0", "example-map-key", "example-licence", "com.example.host",
                new INetwork() {
                    @Override
                    public boolean upload(int type, byte[] data) {
                        System.out.println("upload sent: type " + type + ", " + data.length + " bytes, accepted");
                        return true;
                    }
                })
                .setBrand("ExampleBrand").setDeviceMode("Example-1").setSystemVersionInt(35);
        CollectionConfig config = new CollectionConfig();
        config.getFpsCollectorConfig().setEnabled(true);
        config.getTrackCollectorConfig().setEnabled(true);

        // The device: Wi-Fi on and connected, three access points, two cells.
        UploadSaveManagerTest.setNetwork(ConnectivityManager.TYPE_WIFI);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("a0:00:00:00:00:01", -48),
                scanResult("a0:00:00:00:00:02", -63), scanResult("a0:00:00:00:00:03", -77)));
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setBSSID("a0:00:00:00:00:01");
        shadowOf(connected).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(connected);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperator("46000");
        shadowOf(phone).setAllCellInfo(Arrays.<CellInfo>asList(
                CellInfoGsmBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("00").setLac(4100).setCid(9001).build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build()).build(),
                CellInfoLteBuilder.newBuilder()
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00").setTac(4200).setCi(77001).build())
                        .build()));

        CollectionManager manager = new CollectionManager(app, config);
        manager.init();
        Looper looper = CollectionManagerTest.collectionLooper();
        shadowOf(looper).idle();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 38, 60, 120, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 33, 40, 210, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 7, 29, 25, 300, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 20, 18, 10, 20, true, true, false, false, 0, false, 0)
                .build());
        for (int i = 0; i < 6; i++) {
            shadowOf(looper).idleFor(1, TimeUnit.SECONDS);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(39.9087 + i * 0.0001);
            fix.setLongitude(116.3975);
            fix.setAccuracy(4);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Bundle extras = new Bundle();
            extras.putInt("satellites", 3);
            fix.setExtras(extras);
            shadowOf(locationManager).simulateLocation(fix);
            shadowOf(looper).idle();
            if (i == 0) {
                // The Wi-Fi scan that the first fix started delivers its results.
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                shadowOf(Looper.getMainLooper()).idle();
                shadowOf(looper).idle();
            }
        }
        System.out.println("6 GPS fixes given, 1 s apart");

        // The buffer is written to SQLite a minute after its first record.
        shadowOf(looper).idleFor(61, TimeUnit.SECONDS);
        DbManager db = new DbManager(app);
        printStored(db);
        byte[] last = db.get(true, 1000, Long.MAX_VALUE).mDataList.get(5).getData();
        FlatRecord record = Sealed.open(last);
        System.out.println("last fps record: " + record.table(2).length(0) + " access points, "
                + record.table(1).length(2) + " cells");

        CollectionData batch = manager.getNetworkLocatorUploadData();
        System.out.println("network locate: batch of " + batch.getData().length + " bytes handed over");
        manager.onNetworkLocatorUploadFinish(true, batch);
        printStored(db);

        // Uploads run on Wi-Fi once the automatic upload interval has passed, one per record type.
        UploadSaveManagerTest.runAutoUpload(looper);
        UploadSaveManagerTest.runAutoUpload(looper);
        printStored(db);
        db.close();

        manager.destroy();
        looper.getThread().join();
        System.out.println("destroyed: collection thread stopped");
    }

    private static void printStored(DbManager db) {
        System.out.println("stored: " + count(db, true) + " fps records, " + count(db, false) + " track records");
    }

    private static int count(DbManager db, boolean locator) {
        UploadData stored = db.get(locator, 1000, Long.MAX_VALUE);
        return stored == null ? 0 : stored.mDataList.size();
    }
}
