/*
 * Wraps a FlatBuffers table whose single field is a vector of TWifiInfo tables, with builder calls
 * to create it and finish it as the buffer root.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TWifi extends Table {
  public static TWifi getRootAsTWifi(ByteBuffer _bb) { return getRootAsTWifi(_bb, new TWifi()); }
  public static TWifi getRootAsTWifi(ByteBuffer _bb, TWifi obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public static void finishTWifiBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public TWifi __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public TWifiInfo wifiInfo(int j) { return wifiInfo(new TWifiInfo(), j); }
  /**
   * Each element is a 4-byte relative offset, so element j lies at the vector start plus j*4, and
   * __indirect follows it to the table. j must be below wifiInfoLength(). Returns null when no
   * vector was written.
   */
  public TWifiInfo wifiInfo(TWifiInfo obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int wifiInfoLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }

  public static int createTWifi(FlatBufferBuilder builder,
      int wifiInfoOffset) {
    builder.startObject(1);
    TWifi.addWifiInfo(builder, wifiInfoOffset);
    return TWifi.endTWifi(builder);
  }

  public static void startTWifi(FlatBufferBuilder builder) { builder.startObject(1); }
  public static void addWifiInfo(FlatBufferBuilder builder, int wifiInfoOffset) { builder.addOffset(0, wifiInfoOffset, 0); }
  /**
   * Adds offsets from last to first because the builder writes back to front, which leaves data[0]
   * first. The TWifiInfo tables must exist before this, and the vector must be built before
   * startTWifi.
   */
  public static int createWifiInfoVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startWifiInfoVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endTWifi(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
