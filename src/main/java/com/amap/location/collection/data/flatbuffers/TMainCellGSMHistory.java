/*
 * Builds one FlatBuffers table for a former GSM-layout main cell, holding a GSM flag byte, lac,
 * cid and a short age. createTMainCellGSMHistory opens a four-slot object, adds the fields largest
 * first and returns the finished table's offset for a parent to store.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * A former GSM-layout main cell (GSM, LTE or WCDMA) and its age in seconds.
 */
public final class TMainCellGSMHistory extends Table {
  public static int createTMainCellGSMHistory(FlatBufferBuilder builder,
      byte isGsm,
      int lac,
      int cid,
      short age) {
    builder.startObject(4);
    TMainCellGSMHistory.addCid(builder, cid);
    TMainCellGSMHistory.addLac(builder, lac);
    TMainCellGSMHistory.addAge(builder, age);
    TMainCellGSMHistory.addIsGsm(builder, isGsm);
    return TMainCellGSMHistory.endTMainCellGSMHistory(builder);
  }

  /**
   * Fields equal to 0 are not written unless the builder forces defaults, and a reader sees 0 for
   * them anyway.
   */
  public static void addIsGsm(FlatBufferBuilder builder, byte isGsm) { builder.addByte(0, isGsm, 0); }
  public static void addLac(FlatBufferBuilder builder, int lac) { builder.addInt(1, lac, 0); }
  public static void addCid(FlatBufferBuilder builder, int cid) { builder.addInt(2, cid, 0); }
  public static void addAge(FlatBufferBuilder builder, short age) { builder.addShort(3, age, 0); }
  public static int endTMainCellGSMHistory(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
