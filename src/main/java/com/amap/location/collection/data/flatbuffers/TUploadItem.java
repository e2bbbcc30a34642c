/*
 * Builds one upload record table of an int type and an offset to its data, and returns the table's
 * offset for the items vector of an upload.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * One record of an upload: its type and its sealed bytes.
 */
public final class TUploadItem extends Table {
  public static int createTUploadItem(FlatBufferBuilder builder,
      int type,
      int dataOffset) {
    builder.startObject(2);
    TUploadItem.addData(builder, dataOffset);
    TUploadItem.addType(builder, type);
    return TUploadItem.endTUploadItem(builder);
  }

  public static void addType(FlatBufferBuilder builder, int type) { builder.addInt(0, type, 0); }
  /**
   * dataOffset must point to a byte vector finished before startObject, because FlatBuffers cannot
   * build a vector while a table is open.
   */
  public static void addData(FlatBufferBuilder builder, int dataOffset) { builder.addOffset(1, dataOffset, 0); }
  public static int endTUploadItem(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
