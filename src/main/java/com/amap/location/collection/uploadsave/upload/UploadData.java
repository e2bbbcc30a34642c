/*
 * One upload batch: the collected items plus a size that UploadManager adds to the daily uploaded
 * totals; mMaxId starts at INVALID_ID.
 */
package com.amap.location.collection.uploadsave.upload;

import com.amap.location.collection.uploadsave.save.CollectDataItem;

import java.util.ArrayList;
import java.util.List;

public class UploadData {
    public static final long INVALID_ID = -1;

    public long mMaxId = INVALID_ID;
    public int mTotalSize;
    public List<CollectDataItem> mDataList = new ArrayList<CollectDataItem>();
}
