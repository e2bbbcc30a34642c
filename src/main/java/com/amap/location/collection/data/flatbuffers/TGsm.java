/*
 * Writes one GSM cell as a table of nine int fields in slots 0 to 8. The full create method opens
 * the table, adds each field from the last slot to the first and returns the table's offset. The
 * four-argument overload forwards with mcc, mnc, arfcn, bsic and asulevel all set to 0. Each add
 * uses 0 as its default, so those zeroes are not written at all: an old-API cell takes less space
 * and reads back 0 for the fields it lacks.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * One GSM cell; a cell of the old API carries only lac, cid, rssi and psc.
 */
public final class TGsm extends Table {
  public static int createTGsm(FlatBufferBuilder builder,
      int mcc,
      int mnc,
      int lac,
      int cid,
      int rssi,
      int arfcn,
      int bsic,
      int asulevel,
      int psc) {
    // Nine slots match the indices 0 to 8; a new field needs both a higher count here and its own
    // index.
    builder.startObject(9);
    TGsm.addPsc(builder, psc);
    TGsm.addAsulevel(builder, asulevel);
    TGsm.addBsic(builder, bsic);
    TGsm.addArfcn(builder, arfcn);
    TGsm.addRssi(builder, rssi);
    TGsm.addCid(builder, cid);
    TGsm.addLac(builder, lac);
    TGsm.addMnc(builder, mnc);
    TGsm.addMcc(builder, mcc);
    return TGsm.endTGsm(builder);
  }

  /**
   * Old-API cell: the other fields are left out and read as 0.
   */
  public static int createTGsm(FlatBufferBuilder builder,
      int lac,
      int cid,
      int rssi,
      int psc) {
    // The argument order is mcc, mnc, lac, cid, rssi, arfcn, bsic, asulevel, psc, so lac, cid and
    // rssi sit third to fifth and psc last.
    return createTGsm(builder, 0, 0, lac, cid, rssi, 0, 0, 0, psc);
  }

  public static void addMcc(FlatBufferBuilder builder, int mcc) { builder.addInt(0, mcc, 0); }
  public static void addMnc(FlatBufferBuilder builder, int mnc) { builder.addInt(1, mnc, 0); }
  public static void addLac(FlatBufferBuilder builder, int lac) { builder.addInt(2, lac, 0); }
  public static void addCid(FlatBufferBuilder builder, int cid) { builder.addInt(3, cid, 0); }
  public static void addRssi(FlatBufferBuilder builder, int rssi) { builder.addInt(4, rssi, 0); }
  public static void addArfcn(FlatBufferBuilder builder, int arfcn) { builder.addInt(5, arfcn, 0); }
  public static void addBsic(FlatBufferBuilder builder, int bsic) { builder.addInt(6, bsic, 0); }
  public static void addAsulevel(FlatBufferBuilder builder, int asulevel) { builder.addInt(7, asulevel, 0); }
  /**
   * psc is slot 8, the last; a psc of 0 cannot be told apart from an absent one when read.
   */
  public static void addPsc(FlatBufferBuilder builder, int psc) { builder.addInt(8, psc, 0); }
  public static int endTGsm(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
