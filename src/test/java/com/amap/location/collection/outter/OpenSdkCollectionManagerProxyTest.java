/*
 * Tests the proxy that lets a host collect through its own components. The host passes identifiers
 * and an INetwork; the proxy builds a header flatbuffer, fps records, and an upload flatbuffer
 * that wraps header, uuid and records, then hands the upload to the host's network. The tests also
 * cover the failure paths of uploading, and check that the host's log and wifi updates reach
 * AmapContext and RssiManager.
 */
package com.amap.location.collection.outter;

import com.amap.location.collection.FlatRecord;
import com.amap.location.collection.collector.CollectorTest;
import com.amap.location.collection.collector.FpsCollector;
import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.freshness.RssiManager;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.log.ILog;
import com.amap.location.support.network.INetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenSdkCollectionManagerProxyTest {
    /**
     * Every payload handed to the fake network, in call order.
     */
    private final List<byte[]> mUploads = new ArrayList<>();

    private final INetwork mNetwork = new INetwork() {
        @Override
        public boolean upload(int type, byte[] data) {
            // Uploads are expected to use type 0 only.
            assertEquals(0, type);
            mUploads.add(data);
            return true;
        }
    };

    @Test
    public void hostBuildsHeaderRecordsAndUploadsThroughItsNetwork() {
        OpenSdkCollectionManagerProxy proxy = new OpenSdkCollectionManagerProxy("pv-1", "key-1", "lic-1", "proc", mNetwork)
                .setBrand("brand").setDeviceMacLong(0x112233L).setSystemVersionInt(35).setAdiu("adiu");
        assertEquals("v74", proxy.getVersion());

        FlatRecord header = FlatRecord.root(proxy.getHeader());
        // Header fields as read back: 0 is a byte 4, and 1 and 2 are the version without and with
        // its "v". Fields 3 to 5 are the three constructor ids, 7 the device mac, 8 the brand, 13
        // the system version and 18 the adiu.
        assertEquals(4, header.getByte(0));
        assertEquals("74", header.getString(1));
        assertEquals("v74", header.getString(2));
        assertEquals("pv-1", header.getString(3));
        assertEquals("key-1", header.getString(4));
        assertEquals("lic-1", header.getString(5));
        assertEquals(0x112233L, header.getLong(7));
        assertEquals("brand", header.getString(8));
        assertEquals(35, header.getInt(13));
        assertEquals("adiu", header.getString(18));

        FpsCollector.Data data = new FpsCollector.Data();
        data.location = CollectorTest.fix(22.5, 114.0);
        CollectionData record = proxy.getCollectionData(data);
        assertEquals(1, record.getType());

        byte[] uuid = {9, 8, 7};
        byte[] upload = proxy.getUploadData(proxy.getHeader(), uuid,
                Arrays.asList(record, new CollectionData(2, new byte[]{5})));
        // Upload root: field 0 holds the header bytes, 1 the uuid, and 2 a vector of record
        // entries, each with the type as int 0 and the record data as bytes 1.
        FlatRecord root = FlatRecord.root(upload);
        assertArrayEquals(proxy.getHeader(), root.getBytes(0));
        assertArrayEquals(uuid, root.getBytes(1));
        assertEquals(2, root.length(2));
        assertArrayEquals(record.getData(), root.at(2, 0).getBytes(1));
        assertEquals(2, root.at(2, 1).getInt(0));

        assertTrue(proxy.syncUploadData(upload));
        // The very array passed to syncUploadData reaches the network.
        assertSame(upload, mUploads.get(0));
    }

    @Test
    public void uploadFailsWithoutANetworkOrWhenItThrows() {
        OpenSdkCollectionManagerProxy proxy = new OpenSdkCollectionManagerProxy("pv", "k", "l", "p", null);
        // A null network, and later one that throws, both make syncUploadData return false instead
        // of raising the error.
        assertFalse(proxy.syncUploadData(new byte[1]));
        proxy.setNetworkClient(new INetwork() {
            @Override
            public boolean upload(int type, byte[] data) {
                throw new IllegalStateException("offline");
            }
        });
        assertFalse(proxy.syncUploadData(new byte[1]));
    }

    @Test
    public void hostLogAndFreshnessUpdatesAreUsed() {
        OpenSdkCollectionManagerProxy proxy = new OpenSdkCollectionManagerProxy("pv", "k", "l", "p", mNetwork);
        final List<Object> logged = new ArrayList<>();
        proxy.setLogImpl(new ILog() {
            @Override
            public void i(String tag, String msg) {
                logged.add(msg);
            }

            @Override
            public void d(Throwable e) {
                logged.add(e);
            }
        });
        ALLog.i("t", "hello");
        assertEquals("hello", logged.get(0));
        // Passing null clears the log that AmapContext holds.
        proxy.setLogImpl(null);
        assertEquals(null, AmapContext.getLog());

        RssiManager.clearData();
        // updateWifi feeds RssiManager, so the mac reads -1 right after; a following empty list
        // leaves it at -1.
        proxy.updateWifi(Collections.singletonList(CollectorTest.wifi(77, -40)));
        assertEquals(-1, RssiManager.computeWifiFreshness(77));
        proxy.updateWifi(Collections.<AmapWifi>emptyList());
        assertEquals(-1, RssiManager.computeWifiFreshness(77));
    }
}
