/*
 * Writes one GNSS fix as a nine-field table: two long times, five int position and motion values,
 * a short heading and a byte satellite count. createTGps opens the table, adds every field, closes
 * it and returns the offset that RootTLocator.addGps can reference. Any value equal to its default
 * of zero is left out of the buffer and reads back as zero.
 */
package com.amap.location.collection.data.flatbuffers;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * One GNSS fix: the system and NMEA UTC times in milliseconds, the position in degrees times
 * 1e6, and the satellites in use.
 */
public final class TGps extends Table {
  public static int createTGps(FlatBufferBuilder builder,
      long systemUtc,
      long nmeaUtc,
      int longitude,
      int latitude,
      int altitude,
      int accuracy,
      int speed,
      short heading,
      byte satellites) {
    builder.startObject(9);
    // The two 8-byte longs come first, then the 4-byte ints, then the short and the byte, so the
    // table is laid out largest first with little padding.
    TGps.addNmeaUtc(builder, nmeaUtc);
    TGps.addSystemUtc(builder, systemUtc);
    TGps.addSpeed(builder, speed);
    TGps.addAccuracy(builder, accuracy);
    TGps.addAltitude(builder, altitude);
    TGps.addLatitude(builder, latitude);
    TGps.addLongitude(builder, longitude);
    TGps.addHeading(builder, heading);
    TGps.addSatellites(builder, satellites);
    return TGps.endTGps(builder);
  }

  /**
   * systemUtc is slot 0 and nmeaUtc slot 1 even though nmeaUtc is added first; the slot, not the
   * add order, decides where readers find a field.
   */
  public static void addSystemUtc(FlatBufferBuilder builder, long systemUtc) { builder.addLong(0, systemUtc, 0L); }
  public static void addNmeaUtc(FlatBufferBuilder builder, long nmeaUtc) { builder.addLong(1, nmeaUtc, 0L); }
  /**
   * At degrees times 1e6, a longitude of 180 degrees becomes 180,000,000, well within int range.
   */
  public static void addLongitude(FlatBufferBuilder builder, int longitude) { builder.addInt(2, longitude, 0); }
  public static void addLatitude(FlatBufferBuilder builder, int latitude) { builder.addInt(3, latitude, 0); }
  public static void addAltitude(FlatBufferBuilder builder, int altitude) { builder.addInt(4, altitude, 0); }
  public static void addAccuracy(FlatBufferBuilder builder, int accuracy) { builder.addInt(5, accuracy, 0); }
  public static void addSpeed(FlatBufferBuilder builder, int speed) { builder.addInt(6, speed, 0); }
  /**
   * Heading is a 16-bit short and satellites an 8-bit byte, so callers narrow their values; a
   * satellite count above 127 would wrap negative.
   */
  public static void addHeading(FlatBufferBuilder builder, short heading) { builder.addShort(7, heading, 0); }
  public static void addSatellites(FlatBufferBuilder builder, byte satellites) { builder.addByte(8, satellites, 0); }
  public static int endTGps(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
