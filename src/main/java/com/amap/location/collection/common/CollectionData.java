package com.amap.location.collection.common;

/**
 * One record and its type: 1 fps, 2 track, 0 an already wrapped upload. The private data travels
 * with the record for the code that made it and is never uploaded.
 */
public class CollectionData {
    private int mType;
    private byte[] mData;
    /**
     * This is null until setPrivateData is called. The constructor does not set it.
     */
    private Object mPrivateData;

    /**
     * The array is kept as given, without copying.
     */
    public CollectionData(int type, byte[] data) {
        mType = type;
        mData = data;
    }

    public int getType() {
        return mType;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public Object getPrivateData() {
        return mPrivateData;
    }

    public void setPrivateData(Object privateData) {
        mPrivateData = privateData;
    }
}
