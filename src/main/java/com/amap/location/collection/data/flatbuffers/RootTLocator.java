package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * Root of an fps or track record: the fix, and the cells and Wi-Fi when there are any.
 */
public final class RootTLocator extends Table {
  /**
   * Field indices 0 to 2 are the wire layout. A 0 offset equals the default and leaves that field
   * out.
   */
  public static void startRootTLocator(FlatBufferBuilder builder) { builder.startObject(3); }
  public static void addGps(FlatBufferBuilder builder, int gpsOffset) { builder.addOffset(0, gpsOffset, 0); }
  public static void addCell(FlatBufferBuilder builder, int cellOffset) { builder.addOffset(1, cellOffset, 0); }
  public static void addWifi(FlatBufferBuilder builder, int wifiOffset) { builder.addOffset(2, wifiOffset, 0); }
  public static int endRootTLocator(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
