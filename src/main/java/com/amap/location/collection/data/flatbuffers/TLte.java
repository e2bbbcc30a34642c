/*
 * Writes one LTE cell as a table of eight int fields in slots 0 to 7: mcc, mnc, tac, ci, pci,
 * rssi, earfcn and asulevel. createTLte opens the table, adds the fields from the last slot to the
 * first and returns the table's offset. A cell-info entry, whose union type 3 marks it as LTE, can
 * then reference that offset. Zeros equal the defaults and are not stored, so readers see 0 for
 * them.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * One LTE cell; all fields are 32-bit ints.
 */
public final class TLte extends Table {
  public static int createTLte(FlatBufferBuilder builder,
      int mcc,
      int mnc,
      int tac,
      int ci,
      int pci,
      int rssi,
      int earfcn,
      int asulevel) {
    // Eight slots for indices 0 to 7; a new field needs a higher count and the next index.
    builder.startObject(8);
    TLte.addAsulevel(builder, asulevel);
    TLte.addEarfcn(builder, earfcn);
    TLte.addRssi(builder, rssi);
    TLte.addPci(builder, pci);
    TLte.addCi(builder, ci);
    TLte.addTac(builder, tac);
    TLte.addMnc(builder, mnc);
    TLte.addMcc(builder, mcc);
    return TLte.endTLte(builder);
  }

  public static void addMcc(FlatBufferBuilder builder, int mcc) { builder.addInt(0, mcc, 0); }
  public static void addMnc(FlatBufferBuilder builder, int mnc) { builder.addInt(1, mnc, 0); }
  public static void addTac(FlatBufferBuilder builder, int tac) { builder.addInt(2, tac, 0); }
  /**
   * Unlike TGsm there is no shorter overload, so every caller supplies all eight values, passing 0
   * for any it lacks.
   */
  public static void addCi(FlatBufferBuilder builder, int ci) { builder.addInt(3, ci, 0); }
  public static void addPci(FlatBufferBuilder builder, int pci) { builder.addInt(4, pci, 0); }
  public static void addRssi(FlatBufferBuilder builder, int rssi) { builder.addInt(5, rssi, 0); }
  public static void addEarfcn(FlatBufferBuilder builder, int earfcn) { builder.addInt(6, earfcn, 0); }
  public static void addAsulevel(FlatBufferBuilder builder, int asulevel) { builder.addInt(7, asulevel, 0); }
  public static int endTLte(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
