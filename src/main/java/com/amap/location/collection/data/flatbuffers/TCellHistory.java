/*
 * Writes one former main cell as a two-field table: a union type byte in slot 0 and the offset of
 * the cell table in slot 1. The cell table must be built before createTCellHistory is called. A
 * type of 0 is the default and is not stored, and a union of type 0 reads as empty.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * One former main cell, a {@link UCellHistoryData} union.
 */
public final class TCellHistory extends Table {
  public static int createTCellHistory(FlatBufferBuilder builder,
      byte dataType,
      int dataOffset) {
    builder.startObject(2);
    TCellHistory.addData(builder, dataOffset);
    TCellHistory.addDataType(builder, dataType);
    return TCellHistory.endTCellHistory(builder);
  }

  public static void addDataType(FlatBufferBuilder builder, byte dataType) { builder.addByte(0, dataType, 0); }
  public static void addData(FlatBufferBuilder builder, int dataOffset) { builder.addOffset(1, dataOffset, 0); }
  public static int endTCellHistory(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
