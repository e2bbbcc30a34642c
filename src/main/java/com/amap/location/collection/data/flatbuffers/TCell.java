/*
 * Writes the cell section of a record: a table holding an operator string offset, a radio byte,
 * and two vectors of table offsets for the cells in view and the former main cells. Callers must
 * create the operator string, every cell-info and history table, and both vectors before calling
 * createTCell. FlatBuffers cannot build nested objects inside an open table. An offset of 0 or a
 * radio of 0 leaves that field out.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * The cells of one record: the operator, the radio (network type), the cells in view and the
 * former main cells, newest first.
 */
public final class TCell extends Table {
  public static int createTCell(FlatBufferBuilder builder,
      int operatorOffset,
      byte radio,
      int cellInfoOffset,
      int cellHistoryOffset) {
    builder.startObject(4);
    // The three 4-byte offsets are added before the 1-byte radio, largest first, which keeps
    // padding low.
    TCell.addCellHistory(builder, cellHistoryOffset);
    TCell.addCellInfo(builder, cellInfoOffset);
    TCell.addOperator(builder, operatorOffset);
    TCell.addRadio(builder, radio);
    return TCell.endTCell(builder);
  }

  public static void addOperator(FlatBufferBuilder builder, int operatorOffset) { builder.addOffset(0, operatorOffset, 0); }
  public static void addRadio(FlatBufferBuilder builder, byte radio) { builder.addByte(1, radio, 0); }
  public static void addCellInfo(FlatBufferBuilder builder, int cellInfoOffset) { builder.addOffset(2, cellInfoOffset, 0); }
  public static void addCellHistory(FlatBufferBuilder builder, int cellHistoryOffset) { builder.addOffset(3, cellHistoryOffset, 0); }
  /**
   * FlatBuffers builds back to front, so offsets are pushed from last to first and readers see the
   * array's order: {a, b, c} reads back as a, b, c. startVector takes element size 4, the count
   * and alignment 4.
   */
  public static int createCellInfoVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * Same layout for the history, so a newest-first array stays newest first in the buffer.
   */
  public static int createCellHistoryVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static int endTCell(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
