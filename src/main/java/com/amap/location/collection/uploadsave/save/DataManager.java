/*
 * Routes collected records into a SaveController, which buffers them on the given looper and
 * writes batches to the database through DbManager. Reads, deletes and size totals go straight to
 * DbManager. init must run before add has any effect, because saveItem drops items until the
 * controller has a handler. destroy writes out what is buffered and then closes the database.
 */
package com.amap.location.collection.uploadsave.save;

import android.content.Context;
import android.os.Looper;

import com.amap.location.collection.uploadsave.upload.UploadData;
import com.amap.location.support.log.ALLog;

import java.util.ArrayList;

public class DataManager {

    /**
     * A batch is written at most one minute after the first item buffered since the last write,
     * unless the size limit fires earlier.
     */
    private static final long FLUSH_BUFFER_DELAY = 60000;
    /**
     * Buffered sizes reaching 10240 force an immediate write; with 100-byte payloads (117 each)
     * the 88th item triggers it, since 88 × 117 = 10296.
     */
    private static final int MAX_BUFFER_SIZE = 10240;

    private Looper mLooper;
    private DbManager mDbManager;
    private SaveController<CollectDataItem> mSaveController;
    private SaveBusiness mSaveBusiness;

    public DataManager(Context context, Looper looper) {
        mLooper = looper;
        mDbManager = new DbManager(context);
        mSaveController = new SaveController<>();
        mSaveBusiness = new SaveBusiness();
    }

    public void add(int type, byte[] data) {
        mSaveController.saveItem(new CollectDataItem(type, data));
    }

    public void delete(UploadData data) {
        mDbManager.delete(data);
    }

    public void destroy() {
        try {
            mSaveController.destroy();
        } catch (Throwable e) {
            // On the looper thread destroy runs the final write and the database close directly,
            // so failures there are logged rather than thrown to the caller.
            ALLog.d(e);
        }
    }

    public UploadData get(boolean isLocator, int maxCount, long maxSize) {
        return mDbManager.get(isLocator, maxCount, maxSize);
    }

    public int getTotalLocatorDataSize() {
        return mDbManager.getTotalLocatorDataSize();
    }

    public int getTotalOthersDataSize() {
        return mDbManager.getTotalOthersDataSize();
    }

    public void init() {
        mSaveController.init(mSaveBusiness, mLooper);
    }

    private class SaveBusiness implements SaveController.ISaveBusiness<CollectDataItem> {

        @Override
        public void onDestroy() {
            mDbManager.close();
        }

        @Override
        public void onInit() {
        }

        @Override
        public boolean prepareStorageForDataSize(long dataSize) {
            // Returning false makes the controller discard the batch instead of storing it.
            return mDbManager.prepareStorageForDataSize(dataSize);
        }

        @Override
        public void storeData(ArrayList<CollectDataItem> list) {
            // Flush or destroy with nothing buffered passes an empty list here; skipping avoids an
            // empty insert.
            if (list == null || list.size() == 0) {
                return;
            }
            mDbManager.insert(list);
        }

        @Override
        public long getMaxBufferDataSize() {
            return MAX_BUFFER_SIZE;
        }

        @Override
        public long getStorePeriod() {
            return FLUSH_BUFFER_DELAY;
        }
    }
}
