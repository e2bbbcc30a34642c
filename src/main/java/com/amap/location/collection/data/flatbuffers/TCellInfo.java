/*
 * Writes one cell in view as a table holding main and newApi flag bytes, an age short, a union
 * type byte and the offset of the cell table itself. The cell table must be finished before
 * createTCellInfo opens this one.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * One cell in view with its flags and freshness; the cell is a union whose type is 1 TGsm,
 * 2 TCdma, 3 TLte or 4 TWcdma.
 */
public final class TCellInfo extends Table {
  public static int createTCellInfo(FlatBufferBuilder builder,
      byte main,
      byte newApi,
      short age,
      byte cellType,
      int cellOffset) {
    builder.startObject(5);
    // Fields are added largest first: the 4-byte offset, then the 2-byte age, then the three
    // bytes, which keeps padding low.
    TCellInfo.addCell(builder, cellOffset);
    TCellInfo.addAge(builder, age);
    TCellInfo.addCellType(builder, cellType);
    TCellInfo.addNewApi(builder, newApi);
    TCellInfo.addMain(builder, main);
    return TCellInfo.endTCellInfo(builder);
  }

  /**
   * A flag of 0 equals the default and is not written; a reader gets 0 either way.
   */
  public static void addMain(FlatBufferBuilder builder, byte main) { builder.addByte(0, main, 0); }
  public static void addNewApi(FlatBufferBuilder builder, byte newApi) { builder.addByte(1, newApi, 0); }
  /**
   * Age is a 16-bit short, so callers must narrow it; a value above 32767 would wrap negative when
   * cast.
   */
  public static void addAge(FlatBufferBuilder builder, short age) { builder.addShort(2, age, 0); }
  public static void addCellType(FlatBufferBuilder builder, byte cellType) { builder.addByte(3, cellType, 0); }
  public static void addCell(FlatBufferBuilder builder, int cellOffset) { builder.addOffset(4, cellOffset, 0); }
  public static int endTCellInfo(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
