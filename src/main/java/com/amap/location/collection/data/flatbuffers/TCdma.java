/*
 * Writes one CDMA cell as a FlatBuffers table of seven int fields in slots 0 to 6: sid, nid, bid,
 * latitude, longitude, rssi and asulevel. The full create method opens the table, adds each field,
 * closes it and returns the table's offset for a parent table to reference. The shorter overload
 * forwards with asulevel 0. Every add passes 0 as the default, so a field equal to 0 is not stored
 * and reads back as 0.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * One CDMA cell; a cell of the old API has no asulevel.
 */
public final class TCdma extends Table {
  public static int createTCdma(FlatBufferBuilder builder,
      int sid,
      int nid,
      int bid,
      int latitude,
      int longitude,
      int rssi,
      int asulevel) {
    // The count of 7 must equal the highest slot index, 6, plus one; a new field needs both a
    // higher count and the next index.
    builder.startObject(7);
    // Fields go in from the last slot to the first; the vtable records each field by slot, so the
    // add order does not change what readers see.
    TCdma.addAsulevel(builder, asulevel);
    TCdma.addRssi(builder, rssi);
    TCdma.addLongitude(builder, longitude);
    TCdma.addLatitude(builder, latitude);
    TCdma.addBid(builder, bid);
    TCdma.addNid(builder, nid);
    TCdma.addSid(builder, sid);
    return TCdma.endTCdma(builder);
  }

  /**
   * Old-API cell: asulevel is left out and reads as 0.
   */
  public static int createTCdma(FlatBufferBuilder builder,
      int sid,
      int nid,
      int bid,
      int latitude,
      int longitude,
      int rssi) {
    return createTCdma(builder, sid, nid, bid, latitude, longitude, rssi, 0);
  }

  public static void addSid(FlatBufferBuilder builder, int sid) { builder.addInt(0, sid, 0); }
  public static void addNid(FlatBufferBuilder builder, int nid) { builder.addInt(1, nid, 0); }
  public static void addBid(FlatBufferBuilder builder, int bid) { builder.addInt(2, bid, 0); }
  public static void addLatitude(FlatBufferBuilder builder, int latitude) { builder.addInt(3, latitude, 0); }
  public static void addLongitude(FlatBufferBuilder builder, int longitude) { builder.addInt(4, longitude, 0); }
  public static void addRssi(FlatBufferBuilder builder, int rssi) { builder.addInt(5, rssi, 0); }
  /**
   * Slot 6 is the last; latitude and longitude in slots 3 and 4 are stored as given, with no
   * scaling here.
   */
  public static void addAsulevel(FlatBufferBuilder builder, int asulevel) { builder.addInt(6, asulevel, 0); }
  public static int endTCdma(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
