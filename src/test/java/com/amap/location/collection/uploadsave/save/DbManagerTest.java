/*
 * Checks DbManager against its own SQLite tables. It covers inserting records, byte totals for
 * locator (type 1) and other (type 2) records, reading a window of one kind oldest first, deleting
 * what was read, and dropping the oldest rows to make room under the 2 MiB cap.
 */
package com.amap.location.collection.uploadsave.save;

import com.amap.location.collection.uploadsave.upload.UploadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {
    private DbManager mDb;

    /**
     * A record whose stored size is the payload plus 17 bytes.
     */
    private static CollectDataItem item(int type, int payload) {
        // payload must be at least 1. Its first byte tags the record so that a row read back can
        // be identified.
        byte[] data = new byte[payload];
        data[0] = (byte) payload;
        return new CollectDataItem(type, data);
    }

    @Before
    public void setUp() {
        mDb = new DbManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getReadsOneKindOldestFirstWithinTheSizeWindow() {
        mDb.insert(Arrays.asList(item(1, 83), item(2, 33), item(1, 43), item(1, 13)));
        // With 17 bytes added to each, the type-1 records weigh 100, 60 and 30, and the type-2
        // record weighs 50.
        assertEquals(100 + 60 + 30, mDb.getTotalLocatorDataSize());
        assertEquals(50, mDb.getTotalOthersDataSize());

        // Oldest first: 100 + 60 = 160 fits in 170, but adding 30 would make 190, so two rows come
        // back.
        UploadData window = mDb.get(true, 10, 170);
        assertEquals(2, window.mDataList.size());
        assertEquals(160, window.mTotalSize);
        assertEquals(43, window.mDataList.get(1).getData()[0]);
        // A size window smaller than the first row still returns that row.
        assertEquals(1, mDb.get(true, 10, 1).mDataList.size());
        assertEquals(2, mDb.get(true, 2, 1000).mDataList.size());
        assertEquals(2, mDb.get(false, 10, 1000).mDataList.get(0).getType());

        mDb.delete(window);
        assertEquals(30, mDb.getTotalLocatorDataSize());
        assertEquals(50, mDb.getTotalOthersDataSize());
        mDb.delete(mDb.get(false, 10, 1000));
        assertNull(mDb.get(false, 10, 1000));
    }

    @Test
    public void storageDropsTheOldestRowsToStayUnderTheCap() {
        int cap = 2 * 1024 * 1024;
        // A request larger than the cap cannot be met.
        assertFalse(mDb.prepareStorageForDataSize(cap + 1));
        mDb.insert(Arrays.asList(item(1, 1024 * 1024 - 17), item(2, 512 * 1024 - 17), item(1, 512 * 1024 - 17)));
        // The three rows sum exactly to the cap, so asking for 0 more bytes drops nothing.
        assertTrue(mDb.prepareStorageForDataSize(0));
        assertEquals(cap, mDb.getTotalLocatorDataSize() + mDb.getTotalOthersDataSize());

        // Asking for one more byte drops only the oldest row, the 1 MiB locator row, even across
        // both kinds.
        assertTrue(mDb.prepareStorageForDataSize(1));
        assertEquals(512 * 1024, mDb.getTotalLocatorDataSize());
        assertEquals(512 * 1024, mDb.getTotalOthersDataSize());
        mDb.close();
    }
}
