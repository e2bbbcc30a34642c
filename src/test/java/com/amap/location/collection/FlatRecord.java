/*
 * Reads flatbuffer data by field index instead of through generated accessors. root() starts at
 * the root table, and table() and at() follow offsets into nested tables and vector elements. The
 * scalar getters return 0, and getString returns null, when a field is absent.
 */
package com.amap.location.collection;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test helper: reads any table of a record by field index, field n at vtable slot 4 + 2n.
 */
public final class FlatRecord extends Table {

    public static FlatRecord root(byte[] bytes) {
        // The first little-endian int of a flatbuffer is the root table's offset, and it is used
        // directly as the table position.
        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return new FlatRecord(bb.getInt(0), bb);
    }

    private FlatRecord(int position, ByteBuffer bb) {
        bb_pos = position;
        this.bb = bb;
    }

    private int field(int i) {
        return __offset(4 + 2 * i);
    }

    public int position() {
        return bb_pos;
    }

    public boolean has(int i) {
        return field(i) != 0;
    }

    public long getLong(int i) {
        int o = field(i);
        return o != 0 ? bb.getLong(o + bb_pos) : 0;
    }

    public int getInt(int i) {
        int o = field(i);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public short getShort(int i) {
        int o = field(i);
        return o != 0 ? bb.getShort(o + bb_pos) : 0;
    }

    public byte getByte(int i) {
        int o = field(i);
        return o != 0 ? bb.get(o + bb_pos) : 0;
    }

    public String getString(int i) {
        int o = field(i);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public byte[] getBytes(int i) {
        // Copies a byte vector out; __vector_as_bytebuffer takes the vtable slot itself, so the
        // field index is converted here.
        ByteBuffer v = __vector_as_bytebuffer(4 + 2 * i, 1);
        byte[] out = new byte[v.remaining()];
        v.get(out);
        return out;
    }

    public FlatRecord table(int i) {
        int o = field(i);
        return o != 0 ? new FlatRecord(__indirect(o + bb_pos), bb) : null;
    }

    public int length(int i) {
        int o = field(i);
        return o != 0 ? __vector_len(o) : 0;
    }

    public FlatRecord at(int i, int j) {
        // Table vectors hold 4-byte offsets, so element j sits j × 4 bytes past the vector start
        // and is then followed to its table. The caller must make sure field i is present and j is
        // below length(i).
        return new FlatRecord(__indirect(__vector(field(i)) + j * 4), bb);
    }
}
