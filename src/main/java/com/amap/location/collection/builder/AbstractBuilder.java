/*
 * Base for builders that serialize records with FlatBuffers into a fixed-size little-endian
 * ByteBuffer. init resets the builder onto that same buffer before each record.
 */
package com.amap.location.collection.builder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AbstractBuilder {
    RobustFlatBufferBuilder mFlatBufferBuilder;
    private ByteBuffer mByteBuffer;

    AbstractBuilder(int byteBufferSize) {
        mByteBuffer = ByteBuffer.allocate(byteBufferSize);
        mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mFlatBufferBuilder = new RobustFlatBufferBuilder(mByteBuffer);
    }

    public AbstractBuilder init() {
        mFlatBufferBuilder.init(mByteBuffer);
        return this;
    }
}
