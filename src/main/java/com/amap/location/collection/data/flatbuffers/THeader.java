/*
 * Writes the upload header as one FlatBuffers table of nineteen fields: a product id byte, a MAC
 * as a long, a system version int and sixteen string offsets. Callers such as
 * UploadBufferBuilder.createHeader create every string first and pass the resulting offsets.
 * createTHeader then opens the table, adds all fields, closes it and returns the root offset to
 * hand to finish. An offset of 0 is the default and leaves that string out, which is how a null
 * value is dropped.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * The header of an upload: every header field but the process name, which seeds the AES key and
 * is never sent.
 */
public final class THeader extends Table {
  public static int createTHeader(FlatBufferBuilder builder,
      byte productId,
      int versionCodeOffset,
      int versionNameOffset,
      int productVersionOffset,
      int mapkeyOffset,
      int licenseOffset,
      int deviceMacStringOffset,
      long deviceMacLong,
      int brandOffset,
      int deviceModeOffset,
      int serialNumOffset,
      int tidOffset,
      int systemVersionStringOffset,
      int systemVersionInt,
      int imsiOffset,
      int diuOffset,
      int oaidOffset,
      int manufacturerOffset,
      int adiuOffset) {
    // Nineteen slots cover indices 0 to 18; the count and the highest index must stay in step when
    // a field is added.
    builder.startObject(19);
    // The 8-byte MAC long goes in first, then the 4-byte offsets and int, and the product id byte
    // last, so the table is laid out largest first with little padding.
    THeader.addDeviceMacLong(builder, deviceMacLong);
    THeader.addAdiu(builder, adiuOffset);
    THeader.addManufacturer(builder, manufacturerOffset);
    THeader.addOaid(builder, oaidOffset);
    THeader.addDiu(builder, diuOffset);
    THeader.addImsi(builder, imsiOffset);
    // systemVersionInt sits at slot 13 among the string offsets; it is 4 bytes like them, so its
    // place in the add order costs no padding.
    THeader.addSystemVersionInt(builder, systemVersionInt);
    THeader.addSystemVersionString(builder, systemVersionStringOffset);
    THeader.addTid(builder, tidOffset);
    THeader.addSerialNum(builder, serialNumOffset);
    THeader.addDeviceMode(builder, deviceModeOffset);
    THeader.addBrand(builder, brandOffset);
    THeader.addDeviceMacString(builder, deviceMacStringOffset);
    THeader.addLicense(builder, licenseOffset);
    THeader.addMapkey(builder, mapkeyOffset);
    THeader.addProductVersion(builder, productVersionOffset);
    THeader.addVersionName(builder, versionNameOffset);
    THeader.addVersionCode(builder, versionCodeOffset);
    // Product id is a byte; an id of 0 equals the default and is not written, so a reader cannot
    // tell it from a missing one.
    THeader.addProductId(builder, productId);
    return THeader.endTHeader(builder);
  }

  /**
   * Slots run from 0 to 18 in the order of createTHeader's parameters, not in the order that
   * method adds them.
   */
  public static void addProductId(FlatBufferBuilder builder, byte productId) { builder.addByte(0, productId, 0); }
  public static void addVersionCode(FlatBufferBuilder builder, int versionCodeOffset) { builder.addOffset(1, versionCodeOffset, 0); }
  public static void addVersionName(FlatBufferBuilder builder, int versionNameOffset) { builder.addOffset(2, versionNameOffset, 0); }
  public static void addProductVersion(FlatBufferBuilder builder, int productVersionOffset) { builder.addOffset(3, productVersionOffset, 0); }
  public static void addMapkey(FlatBufferBuilder builder, int mapkeyOffset) { builder.addOffset(4, mapkeyOffset, 0); }
  public static void addLicense(FlatBufferBuilder builder, int licenseOffset) { builder.addOffset(5, licenseOffset, 0); }
  public static void addDeviceMacString(FlatBufferBuilder builder, int deviceMacStringOffset) { builder.addOffset(6, deviceMacStringOffset, 0); }
  /**
   * Slot 7 holds the MAC as a number beside its string form in slot 6; a MAC value of 0 is not
   * stored.
   */
  public static void addDeviceMacLong(FlatBufferBuilder builder, long deviceMacLong) { builder.addLong(7, deviceMacLong, 0L); }
  public static void addBrand(FlatBufferBuilder builder, int brandOffset) { builder.addOffset(8, brandOffset, 0); }
  public static void addDeviceMode(FlatBufferBuilder builder, int deviceModeOffset) { builder.addOffset(9, deviceModeOffset, 0); }
  public static void addSerialNum(FlatBufferBuilder builder, int serialNumOffset) { builder.addOffset(10, serialNumOffset, 0); }
  public static void addTid(FlatBufferBuilder builder, int tidOffset) { builder.addOffset(11, tidOffset, 0); }
  public static void addSystemVersionString(FlatBufferBuilder builder, int systemVersionStringOffset) { builder.addOffset(12, systemVersionStringOffset, 0); }
  /**
   * A plain int; a value of 0 is dropped like any other default.
   */
  public static void addSystemVersionInt(FlatBufferBuilder builder, int systemVersionInt) { builder.addInt(13, systemVersionInt, 0); }
  public static void addImsi(FlatBufferBuilder builder, int imsiOffset) { builder.addOffset(14, imsiOffset, 0); }
  public static void addDiu(FlatBufferBuilder builder, int diuOffset) { builder.addOffset(15, diuOffset, 0); }
  public static void addOaid(FlatBufferBuilder builder, int oaidOffset) { builder.addOffset(16, oaidOffset, 0); }
  public static void addManufacturer(FlatBufferBuilder builder, int manufacturerOffset) { builder.addOffset(17, manufacturerOffset, 0); }
  public static void addAdiu(FlatBufferBuilder builder, int adiuOffset) { builder.addOffset(18, adiuOffset, 0); }
  public static int endTHeader(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
