/*
 * Buffers items on one looper thread and hands them to an ISaveBusiness in batches, either when
 * their summed getDataSize reaches the business's limit or when a getStorePeriod timer, armed by
 * the first item after a write, fires. Public calls made off that looper are posted as messages,
 * and calls made on it run directly, so the buffer fields are only touched on the looper thread. A
 * read-write lock guards mHandler and the NONE, INITED, DESTROYED state: init and destroy take the
 * write lock, and the others take the read lock. init must come before saveItem, and destroy
 * cannot be undone.
 */
package com.amap.location.collection.uploadsave.save;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SaveController<Item extends SaveController.DataItem> {

    public interface DataItem {

        long getDataSize();
    }

    public interface ISaveBusiness<Item extends DataItem> {

        void onInit();

        void storeData(ArrayList<Item> list);

        boolean prepareStorageForDataSize(long dataSize);

        void onDestroy();

        long getMaxBufferDataSize();

        long getStorePeriod();
    }

    private static final int MSG_SAVE_ITEM = 1;
    private static final int MSG_WRITE_TO_STORAGE = 2;
    private static final int MSG_DESTROY = 3;
    private static final int MSG_INIT = 4;

    private static final int STATE_NONE = 0;
    private static final int STATE_INITED = 1;
    private static final int STATE_DESTROYED = 2;

    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            try {
                // Any exception is swallowed and the message is reported as handled, so a failing
                // store does not propagate out of the looper.
                return SaveController.this.handleMessageInner(message);
            } catch (Exception e) {
                return true;
            }
        }
    };

    private Handler mHandler;
    private ISaveBusiness<Item> mBusiness;
    private int mState = STATE_NONE;
    private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    private void addToMemoryBuffer(Item item) {
        mBuffer.add(item);
        mCurrBufferDataSize += item.getDataSize();
        // At the limit the pending timer is cancelled and the buffer is written now; below it,
        // only the first item arms the timer.
        if (mCurrBufferDataSize >= mBusiness.getMaxBufferDataSize()) {
            try {
                mLock.readLock().lock();
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_WRITE_TO_STORAGE);
                }
            } finally {
                mLock.readLock().unlock();
            }
            writeToStorage();
        } else {
            setDumpTimerIfHaveNot();
        }
    }

    private void doDestroy() {
        // The buffer is written before onDestroy so that buffered items reach storage before the
        // business closes it; afterwards mBusiness is null.
        writeToStorage();
        mBusiness.onDestroy();
        mBusiness = null;
    }

    private boolean handleMessageInner(Message message) {
        switch (message.what) {
            case MSG_INIT:
                mBusiness.onInit();
                break;
            case MSG_SAVE_ITEM:
                addToMemoryBuffer((Item) message.obj);
                break;
            case MSG_WRITE_TO_STORAGE:
                writeToStorage();
                break;
            case MSG_DESTROY:
                doDestroy();
                break;
        }
        return true;
    }

    private void setDumpTimerIfHaveNot() {
        // Keeps one pending timer per batch, so the period counts from the first buffered item,
        // not the latest.
        if (mIsStoreTimerSet) {
            return;
        }
        try {
            mLock.readLock().lock();
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(MSG_WRITE_TO_STORAGE,
                        mBusiness.getStorePeriod());
            }
        } finally {
            mLock.readLock().unlock();
        }
        mIsStoreTimerSet = true;
    }

    private void writeToStorage() {
        // The flag is reset first so that the next buffered item re-arms the timer.
        mIsStoreTimerSet = false;
        if (mBusiness.prepareStorageForDataSize(mCurrBufferDataSize)) {
            mBusiness.storeData(mBuffer);
        }
        // The buffer is cleared even when prepareStorageForDataSize refuses, so a refused batch is
        // dropped.
        mBuffer.clear();
        mCurrBufferDataSize = 0;
    }

    public void destroy() {
        mLock.writeLock().lock();
        try {
            // Only an inited controller can be destroyed; repeated calls or calls before init do
            // nothing.
            if (mState != STATE_INITED) {
                return;
            }

            mState = STATE_DESTROYED;
            // This drops queued saves and the timer; MSG_DESTROY is sent after the removal, so it
            // survives it.
            mHandler.removeCallbacksAndMessages(null);
            if (mHandler.getLooper() == Looper.myLooper()) {
                doDestroy();
            } else {
                mHandler.sendEmptyMessage(MSG_DESTROY);
            }
            // With mHandler null, later saveItem and flush calls return without doing anything.
            mHandler = null;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void flush() {
        try {
            mLock.readLock().lock();
            if (mHandler == null) {
                return;
            }
            // Either way the pending timer is cancelled, so the write happens now and is not
            // repeated by the timer.
            if (mHandler.getLooper() == Looper.myLooper()) {
                mHandler.removeMessages(MSG_WRITE_TO_STORAGE);
                writeToStorage();
            } else {
                mHandler.removeMessages(MSG_WRITE_TO_STORAGE);
                mHandler.obtainMessage(MSG_WRITE_TO_STORAGE).sendToTarget();
            }
        } finally {
            mLock.readLock().unlock();
        }
    }

    public void init(ISaveBusiness<Item> business, Looper looper) {
        if (business == null || looper == null) {
            throw new RuntimeException("business 和 looper 都不能为 null");
        }

        try {
            mLock.writeLock().lock();
            // Only the first init takes effect; onInit runs directly when called on the target
            // looper and is posted otherwise.
            if (mState != STATE_NONE) {
                return;
            }
            mBusiness = business;
            mHandler = new Handler(looper, mCallback);
            if (Looper.myLooper() == looper) {
                this.mBusiness.onInit();
            } else {
                mHandler.sendEmptyMessage(MSG_INIT);
            }
            mState = STATE_INITED;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public void saveItem(Item item) {
        try {
            mLock.readLock().lock();
            // Items saved before init or after destroy are silently dropped.
            if (mHandler == null) {
                return;
            }
            if (mHandler.getLooper() == Looper.myLooper()) {
                addToMemoryBuffer(item);
            } else {
                mHandler.obtainMessage(MSG_SAVE_ITEM, item).sendToTarget();
            }
        } finally {
            mLock.readLock().unlock();
        }
    }

    private ArrayList<Item> mBuffer = new ArrayList<>();

    /**
     * Sum of getDataSize over mBuffer; it returns to 0 after each write.
     */
    private long mCurrBufferDataSize;

    /**
     * True while a MSG_WRITE_TO_STORAGE timer is pending for the current batch.
     */
    private boolean mIsStoreTimerSet;
}
