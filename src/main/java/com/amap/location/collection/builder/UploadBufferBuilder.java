/*
 * Serializes the device header and batches of collected records into FlatBuffers byte arrays for
 * upload. Both public methods run on one process-wide instance and call init(), then write into
 * the inherited mFlatBufferBuilder. They are synchronized on that instance so that two builds
 * never interleave in the shared buffer. The helpers string and bytes turn null into offset 0,
 * which the generated add methods treat as the default and so leave that field out. Any exception
 * or error during a build is logged and becomes a null result instead of propagating.
 */
package com.amap.location.collection.builder;

import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.data.flatbuffers.THeader;
import com.amap.location.collection.data.flatbuffers.TUploadData;
import com.amap.location.collection.data.flatbuffers.TUploadItem;
import com.amap.location.support.header.HeaderConfig;
import com.amap.location.support.log.ALLog;

import java.util.List;

/**
 * Builds upload headers and uploads; one builder for the process, used under its lock.
 */
public class UploadBufferBuilder extends AbstractBuilder {
    /**
     * Initial buffer capacity in bytes, handed to the base constructor.
     */
    private static final int BYTE_BUFFER_SIZE = 10240; //10k
    private static final UploadBufferBuilder sInstance = new UploadBufferBuilder();

    /**
     * Private so that getInstance is the only way in, keeping one shared builder.
     */
    private UploadBufferBuilder() {
        super(BYTE_BUFFER_SIZE);
    }

    public static UploadBufferBuilder getInstance() {
        return sInstance;
    }

    /**
     * A null string or array leaves its field out.
     */
    private int string(String s) {
        return s == null ? 0 : mFlatBufferBuilder.createString(s);
    }

    private int bytes(byte[] data) {
        return data == null ? 0 : mFlatBufferBuilder.createByteVector(data);
    }

    /**
     * Packs every header field but the process name; null on any failure.
     */
    public synchronized byte[] createHeader() {
        init();
        try {
            // Every string() argument is evaluated before createTHeader opens the table.
            // FlatBuffers requires this: strings and other nested objects must be written before
            // startObject and cannot be created while a table is open.
            int offset = THeader.createTHeader(mFlatBufferBuilder,
                    HeaderConfig.getProductId(),
                    string(HeaderConfig.getVersionCode()),
                    string(HeaderConfig.getVersionName()),
                    string(HeaderConfig.getProductVersion()),
                    string(HeaderConfig.getMapkey()),
                    string(HeaderConfig.getLicense()),
                    string(HeaderConfig.getDeviceMacString()),
                    HeaderConfig.getDeviceMacLong(),
                    string(HeaderConfig.getBrand()),
                    string(HeaderConfig.getDeviceMode()),
                    string(HeaderConfig.getSerialNum()),
                    string(HeaderConfig.getTid()),
                    string(HeaderConfig.getSystemVersionString()),
                    HeaderConfig.getSystemVersionInt(),
                    string(HeaderConfig.getImsi()),
                    string(HeaderConfig.getDiu()),
                    string(HeaderConfig.getOaid()),
                    string(HeaderConfig.getManufacturer()),
                    string(HeaderConfig.getAdiu()));
            mFlatBufferBuilder.finish(offset);
            // sizedByteArray copies only the finished part of the buffer into a new array of
            // exactly that size.
            return mFlatBufferBuilder.sizedByteArray();
        } catch (Throwable e) {
            ALLog.d(e);
        }
        return null;
    }

    /**
     * Packs the two arrays and each item's type and data, in the order given; null on any failure.
     */
    public synchronized byte[] createUploadData(byte[] first, byte[] second, List<? extends CollectionData> items) {
        init();
        try {
            // A null items list throws here and comes back as null through the catch; an empty
            // list yields an empty items vector.
            int[] itemOffsets = new int[items.size()];
            for (int i = 0; i < itemOffsets.length; i++) {
                CollectionData item = items.get(i);
                // Each item table is closed before the next one starts; an item whose data is null
                // gets no data field.
                itemOffsets[i] = TUploadItem.createTUploadItem(mFlatBufferBuilder, item.getType(), bytes(item.getData()));
            }
            // The items vector and both byte vectors are all written before createTUploadData
            // opens the root table, since nested objects cannot be built inside an open table.
            int itemsOffset = TUploadData.createItemsVector(mFlatBufferBuilder, itemOffsets);
            int offset = TUploadData.createTUploadData(mFlatBufferBuilder, bytes(first), bytes(second), itemsOffset);
            mFlatBufferBuilder.finish(offset);
            return mFlatBufferBuilder.sizedByteArray();
        } catch (Throwable e) {
            ALLog.d(e);
        }
        return null;
    }
}
