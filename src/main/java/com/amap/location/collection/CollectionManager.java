/*
 * Runs passive, location-driven data collection on its own HandlerThread. init starts that thread
 * only when fps or track collection is enabled. Once the looper is ready, the thread creates the
 * UploadSaveManager and the WorkHandler, may register a screen-state listener, and starts passive
 * GPS listening. Each location callback builds fps and/or track records, gzips and encrypts them,
 * and saves them through UploadSaveManager. destroy can arrive before the handler exists, so mLock
 * and mHasDestroyed hold the request until onLooperPrepared creates the handler and replays it.
 */
package com.amap.location.collection;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.amap.location.collection.collector.FpsCollector;
import com.amap.location.collection.collector.TrackCollector;
import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.freshness.RssiManager;
import com.amap.location.collection.uploadsave.UploadSaveManager;
import com.amap.location.collection.utils.AESUtil;
import com.amap.location.collection.wrapper.SignalWrapper;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocationGnss;
import com.amap.location.support.header.HeaderConfig;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.signal.status.StatusChangeListener;
import com.amap.location.support.util.GZipUtil;

import java.util.List;

public class CollectionManager {
    private static final String TAG = "CollectionManager";
    private Context mContext;
    private TrackCollector mTrackCollector;
    private UploadSaveManager mUploadSaveManager;
    private HandlerThread mHandlerThread;
    private CollectionConfig mConfig;
    /**
     * Volatile because it is assigned on the collection thread but read from destroy and the
     * network-locator methods on caller threads.
     */
    private volatile WorkHandler mHandler;
    private Looper mLooper;
    /**
     * Records a destroy request made before mHandler existed. It is read and cleared under mLock
     * when the handler is created.
     */
    private boolean mHasDestroyed = false;
    private final Object mLock = new Object();
    private SignalWrapper.SignalListener mSignalListener = new SignalWrapper.SignalListener() {
        @Override
        public void onGpsSatelliteChanged(int total, int valid, float aveSnr, List<AmapSatellite> satellites) {
            // The track collector is created lazily in onLocation, so satellite updates before the
            // first tracked fix are dropped.
            if (mTrackCollector != null) {
                mTrackCollector.onGpsStatusListener(total, valid, aveSnr, satellites);
            }
        }

        @Override
        public void onLocationChanged(AmapLocationGnss location, FpsCollector.Data data) {
            onLocation(location, data);
        }
    };

    private StatusChangeListener mScreenStateListener = new StatusChangeListener() {
        @Override
        public int getAction() {
            return STATUS_ACTION_SCREEN_ONOFF;
        }

        @Override
        public void onChange(int action, boolean state, int arg1, int arg2) {
            // Only screen-state events are handled; state true (screen on) starts listening and
            // false stops it.
            if (action != getAction()) {
                return;
            }
            if (state) {
                // The listener is registered only when this option is set, and the check here
                // keeps a later config change from toggling listening.
                if (mConfig.isStopCollectionWhenScreenOff()) {
                    startListenLocation();
                }
            } else {
                if (mConfig.isStopCollectionWhenScreenOff()) {
                    stopListenLocation();
                }
            }
        }
    };

    private SignalWrapper mSignalWrapper;


    public CollectionManager(Context context, CollectionConfig config) {
        mContext = context;
        mConfig = config;
    }

    private boolean isCollectionEnabled() {
        ALLog.i(TAG, "fps open:" + mConfig.getFpsCollectorConfig().isEnabled()
                + " track open:" + mConfig.getTrackCollectorConfig().isEnabled());
        // Either collector being enabled is enough to start the collection thread.
        return mConfig.getFpsCollectorConfig().isEnabled() || (mConfig.getTrackCollectorConfig().isEnabled());
    }

    private void onLocation(AmapLocationGnss location, FpsCollector.Data data) {
        try {
            if (mConfig.getFpsCollectorConfig().isEnabled()) {
                CollectionData fpsData = FpsCollector.getInstance().build(data);
                if (fpsData != null && mUploadSaveManager != null) {
                    // The payload is gzipped first and then encrypted, with the process name
                    // passed as the first argument. The order matters because the encrypted output
                    // would not compress.
                    fpsData.setData(AESUtil.encrypt(HeaderConfig.getProcessName(), GZipUtil.compress(fpsData.getData())));
                    mUploadSaveManager.save(fpsData);
                }
            }

            if (mConfig.getTrackCollectorConfig().isEnabled()) {
                // Created on the first fix seen while tracking is enabled, then reused for later
                // fixes and for satellite callbacks.
                if (mTrackCollector == null) {
                    mTrackCollector = new TrackCollector(mConfig.getTrackCollectorConfig());
                }
                CollectionData trackData = mTrackCollector.build(location);
                if (trackData != null && mUploadSaveManager != null) {
                    trackData.setData(AESUtil.encrypt(HeaderConfig.getProcessName(), GZipUtil.compress(trackData.getData())));
                    mUploadSaveManager.save(trackData);
                }
            }
        } catch (Throwable e) {
            // Failures are logged and swallowed so that no exception propagates back into
            // SignalWrapper's callback.
            ALLog.d(e);
        }
    }

    private void startListenLocation() {
        if (mSignalListener != null) {
            boolean fpsEnable = mConfig.getFpsCollectorConfig().isEnabled();
            boolean trackEnable = mConfig.getTrackCollectorConfig().isEnabled();

            // Worked cases: fps alone gives 1000 ms, track alone gives 2000 ms, and both give
            // min(1000, 2000) = 1000 ms. If neither is enabled, the interval stays 0.
            long interval = 0L;
            if (fpsEnable) {
                interval = 1000L;
            }
            if (trackEnable) {
                interval = fpsEnable ? Math.min(interval, 2000L) : 2000L;
            }
            try {
                // One SignalWrapper is bound to the collection looper and reused across screen
                // on/off cycles.
                if (mSignalWrapper == null) {
                    mSignalWrapper = new SignalWrapper(mConfig.getFpsCollectorConfig(), mSignalListener, mLooper);
                }
                // The passive provider only delivers fixes that other clients request, so
                // collection adds no GPS requests of its own.
                mSignalWrapper.requestGpsUpdates(LocationManager.PASSIVE_PROVIDER, interval);
            } catch (Throwable e) {
                ALLog.d(e);
            }
        }
    }

    private void stopListenLocation() {
        try {
            // Clearing RSSI data on stop keeps freshness from carrying over into a later session,
            // such as the one that the next screen-on starts.
            if (mSignalListener != null && mSignalWrapper != null) {
                mSignalWrapper.stopWifiScan();
                mSignalWrapper.removeGpsUpdates();
                RssiManager.clearData();
            }
        } catch (Throwable e) {
            ALLog.d(e);
        }
    }

    void destroy() {
        synchronized (mLock) {
            // Under mLock, either the destroy is queued to the collection thread or it is flagged
            // for onLooperPrepared to replay.
            if (mHandler != null) {
                mHandler.obtainMessage(WorkHandler.MSG_DESTROY).sendToTarget();
            } else {
                mHasDestroyed = true;
            }
        }
    }

    /**
     * Returns null until the collection thread has created both the handler and the
     * UploadSaveManager.
     */
    CollectionData getNetworkLocatorUploadData() {
        if (mHandler != null && mUploadSaveManager != null) {
            return mUploadSaveManager.getNetworkLocatorUploadData();
        }
        return null;
    }

    void onNetworkLocatorUploadFinish(boolean success, CollectionData data) {
        if (data != null && mHandler != null && mUploadSaveManager != null) {
            mUploadSaveManager.onNetworkLocatorUploadFinish(success, data);
        }
    }

    public void init() {
        if (!isCollectionEnabled()) {
            return;
        }

        // onLooperPrepared runs on the new thread before its loop starts, so everything created
        // here belongs to that looper.
        mHandlerThread = new HandlerThread("collection") {
            @Override
            protected void onLooperPrepared() {
                try {
                    mLooper = getLooper();
                    if (mUploadSaveManager == null) {
                        mUploadSaveManager = new UploadSaveManager(mContext, mLooper, mConfig);
                    }
                    mUploadSaveManager.init();


                    // Holding mLock while creating the handler and checking the flag keeps a
                    // concurrent destroy from being lost between the two steps.
                    synchronized (mLock) {
                        mHandler = new WorkHandler(mLooper);
                        if (mHasDestroyed) {
                            mHasDestroyed = false;
                            mHandler.obtainMessage(WorkHandler.MSG_DESTROY).sendToTarget();
                        }
                    }

                    if (mConfig.isStopCollectionWhenScreenOff()) {
                        AmapContext.getSwitchManager().addStatusListener(mScreenStateListener);
                        // If the screen is off at startup, listening is skipped; the screen
                        // listener starts it on the next screen-on.
                        if (!AmapContext.getSwitchManager().isScreenOn()) {
                            return;
                        }
                    }
                    startListenLocation();
                } catch (Throwable e) {
                    ALLog.d(e);
                }
            }
        };
        mHandlerThread.start();
    }

    /**
     * Handles only MSG_DESTROY; any other message is ignored.
     */
    class WorkHandler extends Handler {
        static final int MSG_DESTROY = 0X01;

        WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DESTROY:
                    // The screen listener is removed first so it cannot restart listening during
                    // teardown.
                    AmapContext.getSwitchManager().removeStatusListener(mScreenStateListener);
                    stopListenLocation();
                    // Clears pending work before the quit runnable is posted, so that runnable is
                    // not itself discarded.
                    removeCallbacksAndMessages(null);
                    if (mUploadSaveManager != null) {
                        mUploadSaveManager.destroy();
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Quitting from a posted runnable lets the rest of this message's
                                // teardown finish on the looper first.
                                mHandlerThread.quit();
                            } catch (Throwable e) {
                                ALLog.d(e);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
