/*
 * Drives the upload-and-save manager under Robolectric on the main looper, with a stub network
 * whose upload callback records each payload and its type and answers with a switchable result.
 * Records go in through save and reach SQLite once the looper has idled through the flush delay.
 * They leave through either the timed automatic upload or the network-locate pair
 * getNetworkLocatorUploadData and onNetworkLocatorUploadFinish. runAutoUpload moves simulated time
 * until an upload task starts, then pumps the looper until its answer is handled, so tests can
 * assert on the recorded uploads and on what stored() still finds in the database.
 */
package com.amap.location.collection.uploadsave;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.amap.location.collection.CollectionConfig;
import com.amap.location.collection.FlatRecord;
import com.amap.location.collection.Sealed;
import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.uploadsave.save.DbManager;
import com.amap.location.collection.utils.AESUtil;
import com.amap.location.support.AmapContext;
import com.amap.location.support.header.HeaderConfig;
import com.amap.location.support.network.INetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadSaveManagerTest {
    private static final String PROCESS = "com.example.host";

    /**
     * The upload task's own thread fills these lists while the test thread reads them, which is
     * why they are copy-on-write lists.
     */
    private final List<byte[]> mUploads = new CopyOnWriteArrayList<>();
    private final List<Integer> mTypes = new CopyOnWriteArrayList<>();
    /**
     * Every call to the stub network returns this value. It is volatile because the upload thread
     * reads it after the test thread has changed it.
     */
    private volatile boolean mAccept = true;
    private final CollectionConfig mConfig = new CollectionConfig();
    private Context mContext;
    private UploadSaveManager mManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        AmapContext.init(mContext);
        HeaderConfig.setProcessName(PROCESS);
        HeaderConfig.setBrand("brand-x");
        // Each upload is recorded before the switchable answer is returned, so a refused upload
        // still appears in mUploads and mTypes.
        AmapContext.initNetwork(new INetwork() {
            @Override
            public boolean upload(int type, byte[] data) {
                mTypes.add(type);
                mUploads.add(data);
                return mAccept;
            }
        });
        // Tests start on WiFi, the network under which the stored records are uploaded.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        if (mManager != null) {
            mManager.destroy();
        }
    }

    /**
     * Public and static so the signal-source tests can switch networks the same way. It replaces
     * the active network info with a connected one of the given ConnectivityManager type.
     */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void setUploadedToday(int dayOfYear, int wifiBytes) {
        // commit writes synchronously, so the day number and byte count are in place before the
        // test goes on to create a manager.
        mContext.getSharedPreferences("AMAP_LOCATION_COLLECTOR", Context.MODE_PRIVATE).edit()
                .putInt("today_value", dayOfYear).putInt("uploaded_wifi_size", wifiBytes).commit();
    }

    /**
     * Starts the manager on the main looper and saves records of the given types, which the
     * buffer writes to SQLite after its 60 s flush delay.
     */
    private void startAndSave(int... types) throws Exception {
        mManager = new UploadSaveManager(mContext, Looper.getMainLooper(), mConfig);
        mManager.init();
        save(types);
    }

    private void save(int... types) throws Exception {
        for (int i = 0; i < types.length; i++) {
            // The i-th record is built from 10 + i, which the assertions read back as a latitude
            // of (10 + i) million; for example, the second record gives 11000000. Only its data is
            // kept, under the requested type.
            CollectionData record = Sealed.fpsRecord(10 + i);
            mManager.save(new CollectionData(types[i], record.getData()));
        }
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    }

    /**
     * True while UploadController's timeout (message 102) is armed on the looper, that is while an
     * upload task runs on its own thread.
     */
    private static boolean uploadInFlight(Looper looper) throws Exception {
        MessageQueue queue = looper.getQueue();
        // mMessages (the queue head) and next are private framework fields, so they are read by
        // reflection to walk the pending messages.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        // The walk holds the queue's monitor, so a message posted from the upload thread cannot
        // relink the list partway through the walk.
        synchronized (queue) {
            for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                if (m.what == 102) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the clock a second at a time through the automatic upload interval; once a task is
     * in flight the clock stands still until its answer is handled.
     */
    public static void runAutoUpload(Looper looper) throws Exception {
        ShadowLooper shadow = shadowOf(looper);
        // This loop advances at most 300 simulated seconds. If no task starts in that time (quota
        // spent, or a mobile network), the loop ends, the next loop is skipped and mUploads stays
        // empty.
        for (int s = 0; s < 300 && !uploadInFlight(looper); s++) {
            shadow.idleFor(1, TimeUnit.SECONDS);
        }
        // Real sleeps give the upload thread time to finish and post its answer, which idle then
        // runs. This waits at most about 1000 × 10 ms of wall time.
        for (int i = 0; i < 1000 && uploadInFlight(looper); i++) {
            Thread.sleep(10);
            shadow.idle();
        }
        // Runs whatever is still due after the answer has been handled.
        shadow.idle();
    }

    private void runAutoUpload() throws Exception {
        runAutoUpload(Looper.getMainLooper());
    }

    private int stored() {
        // A second DbManager on the same context sees the manager's rows. It is closed in finally,
        // so each call leaves no handle open.
        DbManager db = new DbManager(mContext);
        try {
            return db.getTotalLocatorDataSize() + db.getTotalOthersDataSize();
        } finally {
            db.close();
        }
    }

    @Test
    public void storedRecordsUploadOnWifiAndAreDeleted() throws Exception {
        startAndSave(1, 1);
        assertTrue(stored() > 0);
        runAutoUpload();

        assertEquals(1, mUploads.size());
        assertEquals(1, (int) mTypes.get(0));
        // The payload is gzipped. Field 0 holds the RSA-wrapped AES key derived from the process
        // name, field 1 the header encrypted with that key (its field 8 is the brand), and field 2
        // the list of records.
        FlatRecord upload = FlatRecord.root(Sealed.gunzip(mUploads.get(0)));
        assertArrayEquals(AESUtil.createKey(PROCESS), Sealed.rsaDecrypt(upload.getBytes(0)));
        assertEquals("brand-x", FlatRecord.root(Sealed.decrypt(PROCESS, upload.getBytes(1))).getString(8));
        // Both type-1 records go in one batch, oldest first, as the latitudes 10000000 then
        // 11000000 show.
        assertEquals(2, upload.length(2));
        assertEquals(1, upload.at(2, 0).getInt(0));
        assertEquals(10000000, Sealed.latitudeOf(upload.at(2, 0).getBytes(1)));
        assertEquals(11000000, Sealed.latitudeOf(upload.at(2, 1).getBytes(1)));
        // A successful upload deletes the rows it carried.
        assertEquals(0, stored());
    }

    @Test
    public void failedUploadKeepsTheRecords() throws Exception {
        mAccept = false;
        startAndSave(2);
        runAutoUpload();
        // The refused upload was still attempted once, and its record stays in the database for a
        // later try.
        assertEquals(1, mUploads.size());
        assertEquals(2, (int) mTypes.get(0));
        assertTrue(stored() > 0);
    }

    @Test
    public void failuresBetweenSuccessesNeverReachTheMaxFailCount() throws Exception {
        // The default max is three consecutive failures; here each failure follows a success.
        startAndSave(1);
        for (int i = 0; i < 6; i++) {
            // Even rounds fail and odd rounds succeed (fail, succeed, fail, succeed, fail,
            // succeed), so no two failures are consecutive and all six rounds attempt an upload.
            mAccept = i % 2 == 1;
            runAutoUpload();
            // A success empties the database, so one record is saved again to give the next round
            // something to send.
            if (stored() == 0) {
                save(1);
            }
        }
        assertEquals(6, mUploads.size());
    }

    @Test
    public void spentDailyQuotaStopsUploadsUntilTheDayRollsOver() throws Exception {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Marks today's WiFi quota as fully spent.
        setUploadedToday(today, mConfig.getUploadConfig().getMaxWifiUploadSizePerDay());
        startAndSave(1);
        runAutoUpload();
        assertTrue(mUploads.isEmpty());
        // A spent quota also stops network-locate batches from being handed out.
        assertNull(mManager.getNetworkLocatorUploadData());
        mManager.destroy();

        // Yesterday's day number makes the new manager see a new day; on day 1 the value 2 is used
        // so that it still differs. The record saved earlier is still in the database, so it
        // uploads without being saved again.
        setUploadedToday(today == 1 ? 2 : today - 1, mConfig.getUploadConfig().getMaxWifiUploadSizePerDay());
        mManager = new UploadSaveManager(mContext, Looper.getMainLooper(), mConfig);
        mManager.init();
        runAutoUpload();
        assertEquals(1, mUploads.size());
    }

    @Test
    public void mobileNetworkUploadsNothingWhileMobileUploadIsOff() throws Exception {
        // Under the default config, mobile upload is off.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        startAndSave(1);
        runAutoUpload();
        assertTrue(mUploads.isEmpty());
    }

    @Test
    public void networkLocateTakesOneLocatorRecordAndDeletesItOnSuccess() throws Exception {
        // Types 2, 1 and 1 give records built from 10, 11 and 12. Only the last two are locator
        // records.
        startAndSave(2, 1, 1);
        CollectionData batch = mManager.getNetworkLocatorUploadData();
        // The batch has type 0 and holds a single record with latitude 11000000. That is the
        // oldest type-1 record; the type-2 record is skipped.
        assertEquals(0, batch.getType());
        FlatRecord upload = FlatRecord.root(Sealed.gunzip(batch.getData()));
        assertEquals(1, upload.length(2));
        assertEquals(11000000, Sealed.latitudeOf(upload.at(2, 0).getBytes(1)));

        // A failed finish keeps the record, so the next batch repeats it. A successful finish
        // deletes it, so the next batch moves on to 12000000.
        mManager.onNetworkLocatorUploadFinish(false, batch);
        assertEquals(11000000, latitudeOfBatch(mManager.getNetworkLocatorUploadData()));
        mManager.onNetworkLocatorUploadFinish(true, batch);
        assertEquals(12000000, latitudeOfBatch(mManager.getNetworkLocatorUploadData()));
    }

    /**
     * Reads the latitude of the first record in a gzipped batch's record list (field 2).
     */
    private static int latitudeOfBatch(CollectionData batch) throws Exception {
        return Sealed.latitudeOf(FlatRecord.root(Sealed.gunzip(batch.getData())).at(2, 0).getBytes(1));
    }
}
