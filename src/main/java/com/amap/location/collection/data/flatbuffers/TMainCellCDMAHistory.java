/*
 * Builds one FlatBuffers table for a former CDMA main cell, holding a GSM flag byte, sid, nid, bid
 * and a short age. createTMainCellCDMAHistory opens a five-slot object, adds each field, closes
 * the object and returns the table's offset, which a parent vector or table then stores. The add
 * methods work only between a builder's startObject and endObject.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * A former CDMA main cell and its age in seconds.
 */
public final class TMainCellCDMAHistory extends Table {
  public static int createTMainCellCDMAHistory(FlatBufferBuilder builder,
      byte isGsm,
      int sid,
      int nid,
      int bid,
      short age) {
    // The fields go in largest first (ints, then the short, then the byte) so the builder needs
    // less alignment padding; the slot numbers, not the call order, fix where a reader finds each
    // field.
    builder.startObject(5);
    TMainCellCDMAHistory.addBid(builder, bid);
    TMainCellCDMAHistory.addNid(builder, nid);
    TMainCellCDMAHistory.addSid(builder, sid);
    TMainCellCDMAHistory.addAge(builder, age);
    TMainCellCDMAHistory.addIsGsm(builder, isGsm);
    return TMainCellCDMAHistory.endTMainCellCDMAHistory(builder);
  }

  /**
   * A value equal to its default of 0 is left out of the buffer unless the builder forces
   * defaults, so a reader gets 0 either way.
   */
  public static void addIsGsm(FlatBufferBuilder builder, byte isGsm) { builder.addByte(0, isGsm, 0); }
  public static void addSid(FlatBufferBuilder builder, int sid) { builder.addInt(1, sid, 0); }
  public static void addNid(FlatBufferBuilder builder, int nid) { builder.addInt(2, nid, 0); }
  public static void addBid(FlatBufferBuilder builder, int bid) { builder.addInt(3, bid, 0); }
  public static void addAge(FlatBufferBuilder builder, short age) { builder.addShort(4, age, 0); }
  public static int endTMainCellCDMAHistory(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
