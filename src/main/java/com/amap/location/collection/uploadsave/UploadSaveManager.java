/*
 * Pairs a DataManager that stores collected records with an UploadManager that reads them back,
 * both built on the same Looper. init starts the store before the uploader, and destroy stops them
 * in reverse, so the uploader never runs without its store. A network-locate request can carry a
 * small upload: getNetworkLocatorUploadData packs a batch bounded by the two constants when quota
 * remains. onNetworkLocatorUploadFinish must then get that same CollectionData to charge the quota
 * and, on success, delete the records that were sent.
 */
package com.amap.location.collection.uploadsave;

import android.content.Context;
import android.os.Looper;

import com.amap.location.collection.CollectionConfig;
import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.uploadsave.save.DataManager;
import com.amap.location.collection.uploadsave.upload.UploadData;
import com.amap.location.collection.uploadsave.upload.UploadManager;
import com.amap.location.support.AmapContext;
import com.amap.location.support.log.ALLog;

public class UploadSaveManager {

    private static final int MAX_UPLOAD_SIZE_PER_NETWORK_LOCATE = 1024;
    private static final int MAX_UPLOAD_COUNT_PER_NETWORK_LOCATE = 1;

    private DataManager mDataManager;
    private UploadManager mUploadManager;
    public UploadSaveManager(Context context, Looper looper, CollectionConfig config) {
        mDataManager = new DataManager(context, looper);
        mUploadManager = new UploadManager(looper, mDataManager, config);
    }

    public void init() {
        mDataManager.init();
        mUploadManager.init();
    }

    public void destroy() {
        mUploadManager.destroy();
        mDataManager.destroy();
    }

    public void save(CollectionData data) {
        if (data == null) {
            return;
        }

        mDataManager.add(data.getType(), data.getData());
    }

    /**
     * Yields null when the quota for the current coarse network type is spent, when the batch or
     * wrapped bytes are empty, or on any Throwable.
     */
    public CollectionData getNetworkLocatorUploadData() {
        CollectionData collectionData = null;
        try {
            int networkType = AmapContext.getTelephonyManager().getNetworkCoarseType();
            if(mUploadManager.getUploadQuota(networkType)>0) {
                UploadData uploadData = mUploadManager.getUploadData(true, MAX_UPLOAD_COUNT_PER_NETWORK_LOCATE,
                        MAX_UPLOAD_SIZE_PER_NETWORK_LOCATE);
                byte[] data = UploadManager.wrapFinalUploadData(uploadData);

                if(data!=null && uploadData!=null && uploadData.mDataList.size() > 0) {
                    // The UploadData rides along as private data so the finish callback knows
                    // exactly which records this buffer held.
                    collectionData = new CollectionData(0, data);
                    collectionData.setPrivateData(uploadData);
                    return collectionData;
                }
            }
        } catch (Throwable e) {
            ALLog.d(e);
            return collectionData;
        }

        return null;
    }


    /**
     * Quota is charged whether or not the upload worked, but records are deleted only on success,
     * so failed ones stay stored for a later batch. Null data or private data of another type ends
     * in the catch, logged with no quota change.
     */
    public void onNetworkLocatorUploadFinish(boolean success, CollectionData data) {
        try{
            UploadData uploadData = (UploadData)data.getPrivateData();
            int networkType = AmapContext.getTelephonyManager().getNetworkCoarseType();
            mUploadManager.decreaseUploadQuota(networkType, uploadData);
            if(success) {
                mUploadManager.deleteUploadedData(uploadData);
            }
        }catch (Throwable e) {
            ALLog.d(e);
        }
    }

}
