/*
 * Wraps a typed byte payload as a buffer item whose counted size adds 17 bytes to the payload
 * length.
 */
package com.amap.location.collection.uploadsave.save;

import com.amap.location.collection.common.CollectionData;

public class CollectDataItem extends CollectionData implements SaveController.DataItem {

    public CollectDataItem(int type, byte[] data) {
        super(type, data);
    }

    @Override
    public long getDataSize() {
        // For example, a 100-byte payload counts as 117 toward the buffer limit.
        return 1 + 16 + getData().length;
    }
}
