/*
 * Reads, builds and edits a FlatBuffers table for one Wi-Fi access point: a connection flag, a
 * 64-bit mac value, signal, name string, freshness and frequency. The name string must be created
 * on the builder first and its offset passed in, since no other object may be built while this
 * table is open. When absent, scalars read as 0 or false and the name as null.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TWifiInfo extends Table {
  public static TWifiInfo getRootAsTWifiInfo(ByteBuffer _bb) { return getRootAsTWifiInfo(_bb, new TWifiInfo()); }
  public static TWifiInfo getRootAsTWifiInfo(ByteBuffer _bb, TWifiInfo obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public TWifiInfo __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * 表示是否为当前连接wifi
   */
  public boolean isMain() { int o = __offset(4); return o != 0 ? 0!=bb.get(o + bb_pos) : false; }
  public long mac() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0; }
  /**
   * 信号强度
   */
  public short rssi() { int o = __offset(8); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  /**
   * 名称
   */
  public String name() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns the name's UTF-8 bytes as a buffer view with element size 1, without decoding them
   * into a String. Returns null when the name is absent.
   */
  public ByteBuffer nameAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  /**
   * 上次更新时间
   */
  public short freshness() { int o = __offset(12); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  /**
   * 频率
   */
  public short frequency() { int o = __offset(14); return o != 0 ? bb.getShort(o + bb_pos) : 0; }

  public static int createTWifiInfo(FlatBufferBuilder builder,
      boolean is_main,
      long mac,
      short rssi,
      int nameOffset,
      short freshness,
      short frequency) {
    builder.startObject(6);
    // Fields are added in descending size: the 8-byte long, the 4-byte offset, the 2-byte shorts,
    // then the 1-byte boolean. This keeps alignment padding between them small.
    TWifiInfo.addMac(builder, mac);
    TWifiInfo.addName(builder, nameOffset);
    TWifiInfo.addFrequency(builder, frequency);
    TWifiInfo.addFreshness(builder, freshness);
    TWifiInfo.addRssi(builder, rssi);
    TWifiInfo.addIsMain(builder, is_main);
    return TWifiInfo.endTWifiInfo(builder);
  }

  public static void startTWifiInfo(FlatBufferBuilder builder) { builder.startObject(6); }
  /**
   * Stored as a single byte. Like the other add calls, it is skipped when it equals its default,
   * so false is stored only if the builder forces defaults.
   */
  public static void addIsMain(FlatBufferBuilder builder, boolean isMain) { builder.addBoolean(0, isMain, false); }
  public static void addMac(FlatBufferBuilder builder, long mac) { builder.addLong(1, mac, 0); }
  public static void addRssi(FlatBufferBuilder builder, short rssi) { builder.addShort(2, rssi, 0); }
  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(3, nameOffset, 0); }
  public static void addFreshness(FlatBufferBuilder builder, short freshness) { builder.addShort(4, freshness, 0); }
  public static void addFrequency(FlatBufferBuilder builder, short frequency) { builder.addShort(5, frequency, 0); }
  public static int endTWifiInfo(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
  /**
   * Only fields that are actually stored can be rewritten; each mutator returns false for an
   * omitted field. The name has no mutator.
   */
  public boolean mutateIsMain(boolean isMain) { int o = __offset(4); if (o != 0) { bb.put(o + bb_pos, (byte)(isMain?1:0)); return true; } else { return false; } }
  public boolean mutateMac(long mac) { int o = __offset(6); if (o != 0) { bb.putLong(o + bb_pos, mac); return true; } else { return false; } }
  public boolean mutateRssi(short rssi) { int o = __offset(8); if (o != 0) { bb.putShort(o + bb_pos, rssi); return true; } else { return false; } }
  public boolean mutateFreshness(short freshness) { int o = __offset(12); if (o != 0) { bb.putShort(o + bb_pos, freshness); return true; } else { return false; } }
  public boolean mutateFrequency(short frequency) { int o = __offset(14); if (o != 0) { bb.putShort(o + bb_pos, frequency); return true; } else { return false; } }
}
