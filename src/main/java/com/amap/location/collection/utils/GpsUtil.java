/*
 * Checks whether a GNSS fix is a usable GPS reading, and copies timing, position and motion fields
 * from one fix onto a target object.
 */
package com.amap.location.collection.utils;

import com.amap.location.support.bean.location.AmapLocationGnss;

public class GpsUtil {
    private static final String TAG = "GpsUtil";

    /**
     * Rejects null and any provider other than "gps", ignoring case. Both coordinate ranges are
     * exclusive, so a latitude of exactly 90 or a longitude of exactly -180 also fails.
     */
    public static boolean isValid(AmapLocationGnss location) {
        if (location == null) {
            return false;
        }

        if (!"gps".equalsIgnoreCase(location.provider)) {
            return false;
        }

        if (!(location.latitude > -90 && location.latitude < 90)) {
            return false;
        }

        if (!(location.longitude > -180 && location.longitude < 180)) {
            return false;
        }

        return true;
    }

    /**
     * Sets the satellite summary fields on gps, then delegates the rest to the four-argument
     * overload. gps is modified in place and nothing is returned.
     */
    public static void transformGps(AmapLocationGnss gps, short aveSnr, byte satelliteCount,
                                    AmapLocationGnss location, long nmeaTime, long utcTime) {
        gps.aveSnr = aveSnr;
        gps.satelliteCount = satelliteCount;
        transformGps(gps, location, nmeaTime, utcTime);
    }

    public static void transformGps(AmapLocationGnss gps, AmapLocationGnss location,
                                    long nmeaTime, long utcTime) {
        gps.nmeaTime = nmeaTime;
        gps.locationUtcTime = nmeaTime;
        gps.systemUtcTime = utcTime;
        gps.longitude = location.longitude;
        gps.latitude = location.latitude;
        gps.altitude = location.altitude;
        gps.accuracy = location.accuracy;
        gps.speed = location.speed;
        gps.bearing = location.bearing;
    }

}
