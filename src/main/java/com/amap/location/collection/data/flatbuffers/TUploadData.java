package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * One upload: the two byte arrays that the caller gives (the library's own uploads put the
 * RSA-sealed AES key and the AES-sealed header there), then the records in the order given.
 */
public final class TUploadData extends Table {
  /**
   * All three offsets must be built before this call, because the builder cannot start a table
   * while another table or vector is open.
   */
  public static int createTUploadData(FlatBufferBuilder builder,
      int keyOffset,
      int headerOffset,
      int itemsOffset) {
    builder.startObject(3);
    TUploadData.addItems(builder, itemsOffset);
    TUploadData.addHeader(builder, headerOffset);
    TUploadData.addKey(builder, keyOffset);
    return TUploadData.endTUploadData(builder);
  }

  /**
   * Offset 0 equals the default, so passing 0 leaves the field absent.
   */
  public static void addKey(FlatBufferBuilder builder, int keyOffset) { builder.addOffset(0, keyOffset, 0); }
  public static void addHeader(FlatBufferBuilder builder, int headerOffset) { builder.addOffset(1, headerOffset, 0); }
  public static void addItems(FlatBufferBuilder builder, int itemsOffset) { builder.addOffset(2, itemsOffset, 0); }
  /**
   * Elements are pushed last to first because the builder grows backwards, so data[0] reads first;
   * each entry is a 4-byte offset aligned to 4.
   */
  public static int createItemsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static int endTUploadData(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
