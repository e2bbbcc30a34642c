/*
 * A FlatBufferBuilder whose createString writes an empty string whenever the normal string write
 * throws. This way one bad field does not abort the whole record.
 */
package com.amap.location.collection.builder;

import com.amap.location.support.log.ALLog;
import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

public class RobustFlatBufferBuilder extends FlatBufferBuilder {
    RobustFlatBufferBuilder(ByteBuffer bb) {
        super(bb);
    }

    @Override
    public int createString(CharSequence s) {
        try {
            return super.createString(s);
        } catch (Throwable e) {
            /**
             * 创建字符串失败时改为写入空字符串。
             */
            ALLog.d(e);
        }
        return super.createString("");
    }
}
