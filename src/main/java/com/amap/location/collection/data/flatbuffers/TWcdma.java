/*
 * Reads, builds and edits a FlatBuffers table of eight 32-bit integer fields for a WCDMA cell, all
 * defaulting to 0. A reader binds an instance to a buffer position through getRootAsTWcdma or
 * __assign, and each accessor then finds its field through the table's vtable. A writer either
 * calls createTWcdma, or calls startTWcdma, the add methods and endTWcdma in that order on one
 * builder. It keeps the returned offset for a parent table. Mutators overwrite a field in place
 * only when it is physically stored.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TWcdma extends Table {
  public static TWcdma getRootAsTWcdma(ByteBuffer _bb) { return getRootAsTWcdma(_bb, new TWcdma()); }
  /**
   * Forces little-endian order, then reads the 32-bit root offset at the buffer's current position
   * and adds that position. For example, position 0 holding 12 puts the table at byte 12. Passing
   * obj lets a caller reuse one instance instead of allocating.
   */
  public static TWcdma getRootAsTWcdma(ByteBuffer _bb, TWcdma obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public TWcdma __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable offset 4 is field 0, and each later field sits two bytes further on. A zero from
   * __offset means the field was not written, so the default 0 is returned.
   */
  public int mcc() { int o = __offset(4); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int mnc() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int lac() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int cid() { int o = __offset(10); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int psc() { int o = __offset(12); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int rssi() { int o = __offset(14); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int uarfcn() { int o = __offset(16); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public int asulevel() { int o = __offset(18); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

  public static int createTWcdma(FlatBufferBuilder builder,
      int mcc,
      int mnc,
      int lac,
      int cid,
      int psc,
      int rssi,
      int uarfcn,
      int asulevel) {
    builder.startObject(8);
    TWcdma.addAsulevel(builder, asulevel);
    TWcdma.addUarfcn(builder, uarfcn);
    TWcdma.addRssi(builder, rssi);
    TWcdma.addPsc(builder, psc);
    TWcdma.addCid(builder, cid);
    TWcdma.addLac(builder, lac);
    TWcdma.addMnc(builder, mnc);
    TWcdma.addMcc(builder, mcc);
    return TWcdma.endTWcdma(builder);
  }

  public static void startTWcdma(FlatBufferBuilder builder) { builder.startObject(8); }
  /**
   * Slot index 0 maps to vtable offset 4, which mcc() reads. addInt leaves the field out when the
   * value equals the default 0, unless the builder forces defaults.
   */
  public static void addMcc(FlatBufferBuilder builder, int mcc) { builder.addInt(0, mcc, 0); }
  public static void addMnc(FlatBufferBuilder builder, int mnc) { builder.addInt(1, mnc, 0); }
  public static void addLac(FlatBufferBuilder builder, int lac) { builder.addInt(2, lac, 0); }
  public static void addCid(FlatBufferBuilder builder, int cid) { builder.addInt(3, cid, 0); }
  public static void addPsc(FlatBufferBuilder builder, int psc) { builder.addInt(4, psc, 0); }
  public static void addRssi(FlatBufferBuilder builder, int rssi) { builder.addInt(5, rssi, 0); }
  public static void addUarfcn(FlatBufferBuilder builder, int uarfcn) { builder.addInt(6, uarfcn, 0); }
  public static void addAsulevel(FlatBufferBuilder builder, int asulevel) { builder.addInt(7, asulevel, 0); }
  public static int endTWcdma(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
  /**
   * Writes nothing and returns false when the field is absent, for example when it was built as 0
   * and left out. The table cannot grow in place.
   */
  public boolean mutateMcc(int mcc) { int o = __offset(4); if (o != 0) { bb.putInt(o + bb_pos, mcc); return true; } else { return false; } }
  public boolean mutateMnc(int mnc) { int o = __offset(6); if (o != 0) { bb.putInt(o + bb_pos, mnc); return true; } else { return false; } }
  public boolean mutateLac(int lac) { int o = __offset(8); if (o != 0) { bb.putInt(o + bb_pos, lac); return true; } else { return false; } }
  public boolean mutateCid(int cid) { int o = __offset(10); if (o != 0) { bb.putInt(o + bb_pos, cid); return true; } else { return false; } }
  public boolean mutatePsc(int psc) { int o = __offset(12); if (o != 0) { bb.putInt(o + bb_pos, psc); return true; } else { return false; } }
  public boolean mutateRssi(int rssi) { int o = __offset(14); if (o != 0) { bb.putInt(o + bb_pos, rssi); return true; } else { return false; } }
  public boolean mutateUarfcn(int uarfcn) { int o = __offset(16); if (o != 0) { bb.putInt(o + bb_pos, uarfcn); return true; } else { return false; } }
  public boolean mutateAsulevel(int asulevel) { int o = __offset(18); if (o != 0) { bb.putInt(o + bb_pos, asulevel); return true; } else { return false; } }
}
