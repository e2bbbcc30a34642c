/*
 * Holds the byte tags of a FlatBuffers union and their names. name(e) indexes names directly, so e
 * must be 0 to 2.
 */
package com.amap.location.collection.data.flatbuffers;

/**
 * union类型
 */
public final class UCellHistoryData {
  private UCellHistoryData() { }
  public static final byte NONE = 0;
  public static final byte TMainCellGSMHistory = 1;
  public static final byte TMainCellCDMAHistory = 2;

  public static final String[] names = { "NONE", "TMainCellGSMHistory", "TMainCellCDMAHistory", };

  public static String name(int e) { return names[e]; }
}
