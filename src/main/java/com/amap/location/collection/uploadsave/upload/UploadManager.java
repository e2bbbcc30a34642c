/*
 * Connects the collected-data store to UploadController: the inner UploadBusiness answers the
 * controller's questions from CollectionConfig, DataManager and a key-value store of per-day
 * uploaded byte counts. init creates the handler, starts the controller on the given Looper,
 * registers for network changes and requests a first upload; each change to an available network
 * requests another with a 500 ms delay. Batches are packed with an RSA-wrapped AES key and an
 * AES-encrypted header by UploadBufferBuilder, then gzipped. The daily counters are zeroed
 * whenever the stored day-of-year differs from the current one.
 */
package com.amap.location.collection.uploadsave.upload;

import android.os.Handler;
import android.os.Looper;

import com.amap.location.collection.CollectionConfig;
import com.amap.location.collection.builder.UploadBufferBuilder;
import com.amap.location.collection.common.CollectionUploader;
import com.amap.location.collection.uploadsave.save.DataManager;
import com.amap.location.collection.utils.AESUtil;
import com.amap.location.collection.utils.RSAUtil;
import com.amap.location.support.AmapContext;
import com.amap.location.support.header.HeaderConfig;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.status.StatusChangeListener;
import com.amap.location.support.storage.IKeyValueStorer;
import com.amap.location.support.util.GZipUtil;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class UploadManager {

    // 静默上传间隔
    private static final int AUTO_UPLOAD_INTERVAL = 5 * 60 * 1000;

    // 单次上传非Wifi数据默认大小(50K)
    private static final int MAX_MOBILE_UPLOAD_SIZE_PER_REQUEST = 50 * 1024;
    // 单次上传数据默认大小(500K)
    private static final int MAX_WIFI_UPLOAD_SIZE_PER_REQUEST = 500 * 1024;

    /**
     * Passed to the controller as the delay of the timeout message armed for each upload.
     */
    private static final int NETWORK_TIMEOUT = 20000; // 20秒网络超时

    private static final String TAG = "UploadManager";

    private IKeyValueStorer mSp;

    /**
     * Key-value store keys for the bytes uploaded today on WIFI and on mobile networks, and for
     * the day-of-year those counts belong to.
     */
    private static final String UPLOADED_WIFI_SIZE = "uploaded_wifi_size";

    private static final String UPLOADED_GPRS_SIZE = "uploaded_gprs_size";

    private static final String TODAY_VALUE = "today_value";
    private static final String AMAP_LOCATION_COLLECTOR = "AMAP_LOCATION_COLLECTOR";
    private UploadController mUploadController;
    private UploadBusiness mUploadBusiness;
    private DataManager mDataManager;
    private Looper mLooper;
    private CollectionConfig mConfig;
    /**
     * Item count limit passed to DataManager for each batch, alongside the byte limit.
     */
    private static final int GET_DB_ITEMS_ONCE_MAX_COUNT = 10000;
    private Handler mHandler;

    /**
     * Ignores changes to no network; otherwise posts onto mHandler so tryUpload runs on the Looper
     * thread. After destroy mHandler is null and changes are ignored.
     */
    private StatusChangeListener mNetworkChangeListener = new StatusChangeListener() {
        @Override
        public int getAction() {
            return STATUS_ACTION_NETWORK_CHANGE;
        }

        @Override
        public void onChange(int action, boolean state, int arg1, int arg2) {
            if (action != getAction() || AmapContext.getTelephonyManager().getNetworkCoarseType() == 0) {
                return;
            }
            if(mHandler != null){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tryUpload();
                        } catch (Throwable e) {
                            ALLog.d(e);
                        }

                    }
                });
            }
        }
    };

    public UploadManager(Looper looper, DataManager dataManager, CollectionConfig config) {
        mLooper = looper;
        mDataManager = dataManager;
        mConfig = config;
        mUploadController = new UploadController();
        mUploadBusiness = new UploadBusiness();
        mSp = AmapContext.getKeyValueStorerManager().create(AMAP_LOCATION_COLLECTOR);

        // Counters left from an earlier day are zeroed at construction, and again lazily in the
        // quota methods.
        if (!isToday()) {
            resetTodayUploadedInfo();
        }
    }

    /**
     * Coarse type 2 is WIFI, as in decreaseUploadQuota; other types pass only if non-WIFI upload
     * is enabled. No-network is not excluded here; tryUploadInner handles type 0.
     */
    private boolean checkAllowUpload() {
        /**
         * 1，网络为WIFI；
         * 2，网络为2G/3G，且配置开启了上传。
         */
        return AmapContext.getTelephonyManager().getNetworkCoarseType() == 2 ||
                mConfig.getUploadConfig().isNonWifiUploadEnabled();
    }

    private int getIntValue(String key, int defaultValue) {
        if (null != mSp) {
            return mSp.getInt(key, defaultValue);
        }

        return defaultValue;
    }

    private boolean isToday() {
        int todayValue = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // Calendar.DAY_OF_YEAR starts at 1, so the default 0 never matches and an empty store
        // counts as a new day.
        return todayValue == getIntValue(TODAY_VALUE, 0);
    }

    private void putIntValue(String key, int value) {
        if (null != mSp) {
            mSp.putInt(key, value);
            mSp.save();
        }
    }

    private void resetTodayUploadedInfo() {
        int todayValue = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        putIntValue(TODAY_VALUE, todayValue);
        putIntValue(UPLOADED_WIFI_SIZE, 0);
        putIntValue(UPLOADED_GPRS_SIZE, 0);
    }

    private void tryUpload() {
        try {
            if (checkAllowUpload()) {
                mUploadController.tryUpload(500);
            }
        } catch (Throwable e) {
            ALLog.d(e);
        }
    }

    /**
     * Returns null if key or header encryption fails, the batch is null or empty, or any step
     * throws; otherwise the assembled buffer is gzipped.
     */
    public static byte[] wrapFinalUploadData(UploadData uploadData) {

        try {
            byte[] keyEncrypt = RSAUtil.encrypt(AESUtil.createKey(HeaderConfig
                    .getProcessName()));
            byte[] headerEncrypt = AESUtil.encrypt(HeaderConfig.getProcessName(),
                    UploadBufferBuilder.getInstance().createHeader());

            if (keyEncrypt == null || headerEncrypt == null || uploadData == null || uploadData.mDataList.size() <= 0) {
                return null;
            }
            byte[] dataEncrypt = UploadBufferBuilder.getInstance().createUploadData(keyEncrypt, headerEncrypt, uploadData.mDataList);

            return GZipUtil.compress(dataEncrypt);
        } catch (Exception e) {
            ALLog.d(e);
        }

        return null;
    }

    /**
     * Adds the batch size to today's counter for its network; types other than 1 and 2 are not
     * counted. Example: WIFI counter 100000 plus a 40000-byte batch stores 140000.
     */
    public synchronized void decreaseUploadQuota(int netType,
                                                 Object uploadData) {
        if(uploadData == null){
            return;
        }
        if (!isToday()) {
            resetTodayUploadedInfo();
        }

        UploadData data = (UploadData)uploadData;

        // 2: WIFI, 1: 移动网络
        if (netType == 2) {
            int value = getIntValue(UPLOADED_WIFI_SIZE, 0);
            value += data.mTotalSize;
            putIntValue(UPLOADED_WIFI_SIZE, value);
        } else if (netType == 1) {
            int value = getIntValue(UPLOADED_GPRS_SIZE, 0);
            value += data.mTotalSize;
            putIntValue(UPLOADED_GPRS_SIZE, value);
        }
    }

    public synchronized void deleteUploadedData(UploadData uploadData) {
        if (uploadData != null) {

            mDataManager.delete(uploadData);
        }
    }

    /**
     * 销毁
     */
    public void destroy() {
        // Stops the controller and unregisters the listener, then drops any posts still queued on
        // mHandler.
        try {
            mUploadController.destroy();

            AmapContext.getSwitchManager().removeStatusListener(mNetworkChangeListener);
        } catch (Throwable ex) {
            ALLog.d(ex);
        }
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    public synchronized UploadData getUploadData(boolean isLocator, int maxItemCount, long maxSize) {

        return mDataManager.get(isLocator, maxItemCount, maxSize);

    }

    public synchronized long getUploadQuota(int netType) {
        long uploadQuota = 0;
        // WIFI
        if (netType == 2) {
            // Remaining bytes for today. Example: a 5000000 WIFI limit with 4800000 uploaded
            // leaves 200000. The result can be negative, which tryUploadInner treats as no quota;
            // unknown types get 0.
            if (!isToday()) {
                resetTodayUploadedInfo();
            }
            int maxDailyUpload = mConfig.getUploadConfig().getMaxWifiUploadSizePerDay();
            uploadQuota = maxDailyUpload - getIntValue(UPLOADED_WIFI_SIZE, 0);
        } else if (netType == 1) {
            // 2G/3G
            if (!isToday()) {
                resetTodayUploadedInfo();
            }
            int maxMobileDailyUpload = mConfig.getUploadConfig().getMaxMobileUploadSizePerDay();
            uploadQuota = maxMobileDailyUpload - getIntValue(UPLOADED_GPRS_SIZE, 0);
        }
        return uploadQuota;
    }

    public void init() {
        // The handler is created before the listener is registered, since the listener posts onto
        // it.
        mHandler = new Handler(mLooper);
        mUploadController.init(mUploadBusiness, mLooper);
        // 注册网络变化的监听
        AmapContext.getSwitchManager().addStatusListener(mNetworkChangeListener);
        //初始化后尝试上传
        tryUpload();
    }

    /**
     * Alternates between locator data and other data: the type flips after each successful
     * deletion and is also switched by getTotalSizeToUpload.
     */
    private class UploadBusiness implements UploadController.IUploadBusiness {
        private boolean mIsLocatorType = true;

        @Override
        public void decreaseUploadQuota(int netType, Object uploadData) {
            UploadManager.this.decreaseUploadQuota(netType, uploadData);
        }

        @Override
        public void deleteUploadedData(Object uploadData) {
            UploadManager.this.deleteUploadedData((UploadData) uploadData);
            // Flipping here makes the next batch come from the other source after each successful
            // upload.
            mIsLocatorType = !mIsLocatorType;
        }

        @Override
        public boolean doUpload(Object uploadData) {
            // The upload type is taken from the first item, so a batch is expected to hold one
            // type of data.
            UploadData data = (UploadData) uploadData;
            byte[] uploadContent = wrapFinalUploadData(data);

            if (uploadContent != null && data != null && data.mDataList.size() > 0) {
                return CollectionUploader.doUpload(data.mDataList.get(0).getType(), uploadContent);
            } else {
                return false;
            }

        }

        @Override
        public boolean enableUpload(int netType) {
            if (netType == 2) {
                return true;
            } else if (netType == 1) {
                return mConfig.getUploadConfig().isNonWifiUploadEnabled();
            }

            return false;
        }

        @Override
        public long getTotalSizeToUpload() {
            int totalDataSize = 0;
            if (mIsLocatorType) {
                if ((totalDataSize =mDataManager.getTotalLocatorDataSize()) <= 0) {
                    mIsLocatorType = false;
                } else if (totalDataSize < MAX_WIFI_UPLOAD_SIZE_PER_REQUEST && mDataManager.getTotalOthersDataSize() > MAX_WIFI_UPLOAD_SIZE_PER_REQUEST) {
                    mIsLocatorType = false;
                }
            } else {
                if ((totalDataSize = mDataManager.getTotalOthersDataSize()) <= 0) {
                    mIsLocatorType = true;
                } else if (totalDataSize < MAX_WIFI_UPLOAD_SIZE_PER_REQUEST && mDataManager.getTotalLocatorDataSize() > MAX_WIFI_UPLOAD_SIZE_PER_REQUEST) {
                    mIsLocatorType = true;
                }
            }

            // Sizes up to 4000 are returned as is, larger ones as 500K. With 50K or 500K
            // per-request limits, more than 4000 pending bytes passes the small-batch check at
            // once, while 4000 or less waits for the interval, unless quota lowers the limit.
            totalDataSize = mIsLocatorType ? mDataManager.getTotalLocatorDataSize() : mDataManager.getTotalOthersDataSize();
            // 数据量超过4000时按单次上传上限返回
            return totalDataSize <= 4000 ? totalDataSize : MAX_WIFI_UPLOAD_SIZE_PER_REQUEST;
        }

        @Override
        public Object getUploadData(long sizePerRequest) {
            // Reads from the source chosen by the last getTotalSizeToUpload call, which
            // tryUploadInner makes just before.
            return mIsLocatorType ? UploadManager.this.getUploadData(true, GET_DB_ITEMS_ONCE_MAX_COUNT, sizePerRequest) : UploadManager.this.getUploadData(false, GET_DB_ITEMS_ONCE_MAX_COUNT, sizePerRequest);
        }

        @Override
        public void onInit() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onUploadCancelByNetworkChanged() {
        }

        @Override
        public long getUploadQuota(int netType) {
            return UploadManager.this.getUploadQuota(netType);
        }

        @Override
        public int getMaxFailCount() {
            return mConfig.getUploadConfig().getMaxUploadFailCount();
        }

        @Override
        public long getUploadSizePerRequest(int netType) {
            if (netType == 2) {
                return MAX_WIFI_UPLOAD_SIZE_PER_REQUEST;
            } else {
                return MAX_MOBILE_UPLOAD_SIZE_PER_REQUEST;
            }
        }

        @Override
        public void onUploadFinish(int result) {

        }

        @Override
        public int getUploadTimeout() {
            return NETWORK_TIMEOUT;
        }

        @Override
        public long getIntervalOfAutoUpload() {
            return AUTO_UPLOAD_INTERVAL;
        }

        @Override
        public Executor getExecutor() {
            return null;
        }
    }
}
