package com.amap.location.collection.collector;

import com.amap.location.collection.CollectionConfig;
import com.amap.location.collection.builder.FpsBufferBuilder;
import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.utils.GpsUtil;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocationGnss;

import java.util.List;

/**
 * Builds track records (type 2): a GPS fix alone, with the satellites in use.
 */
public class TrackCollector {
    /**
     * This builder is separate from FpsCollector's, so track and fps builds never wait on each
     * other.
     */
    private final FpsBufferBuilder mBufferBuilder = new FpsBufferBuilder();
    /**
     * These are written by the status callback and read by build. Each is volatile on its own, so
     * a build can pair values from two callbacks.
     */
    private volatile byte mSatellitesInUse;
    private volatile short mAveSnr;

    /**
     * The track config holds no value that the collector reads beyond its switch, which the
     * caller checks.
     */
    public TrackCollector(CollectionConfig.TrackCollectorConfig config) {
    }

    public void onGpsStatusListener(int total, int valid, float aveSnr, List<AmapSatellite> satellites) {
        // Values wrap past 127, for example 130 becomes -126. The float SNR is truncated toward
        // zero, so 35.7 becomes 35.
        mSatellitesInUse = (byte) valid;
        mAveSnr = (short) aveSnr;
    }

    /**
     * Gives null for a null fix or a record that could not be built.
     */
    public CollectionData build(AmapLocationGnss location) {
        if (location == null) {
            return null;
        }
        AmapLocationGnss gps = new AmapLocationGnss();
        // The fix's own UTC time stands in for the NMEA time.
        GpsUtil.transformGps(gps, mAveSnr, mSatellitesInUse, location, location.locationUtcTime,
                System.currentTimeMillis());
        synchronized (mBufferBuilder) {
            // The record has no cells, no Wi-Fi, and -1 for the main MAC.
            byte[] bytes = mBufferBuilder.createCollectData(gps, null, -1, null);
            return bytes == null ? null : new CollectionData(2, bytes);
        }
    }
}
