package com.amap.location.collection.collector;

import com.amap.location.collection.builder.FpsBufferBuilder;
import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.utils.GpsUtil;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.location.AmapLocationGnss;
import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.List;

/**
 * Builds fps records (type 1): a GPS fix with the Wi-Fi and cells in view.
 */
public class FpsCollector {
    private static final FpsCollector sInstance = new FpsCollector();

    private final FpsBufferBuilder mBufferBuilder = new FpsBufferBuilder();
    private final CellCollector mCellCollector = new CellCollector();

    /**
     * What the signal sources saw at one fix.
     */
    public static class Data {
        public AmapLocationGnss location;
        public List<AmapWifi> wifis;
        /**
         * MAC of the connected access point; -1 when none.
         */
        public long mainMac = -1;
        public boolean wifiEnable;
        public long wifiScanResultsTime;
        public long nmeaTime;
        public byte networkType;
        public String networkOperator;
        public List<AmapCell> cells;
        public boolean airplaneOn;
    }

    public static FpsCollector getInstance() {
        return sInstance;
    }

    /**
     * Gives null for no data, no location, or a record that could not be built.
     */
    public CollectionData build(Data data) {
        if (data == null || data.location == null) {
            return null;
        }
        // The converted fix goes into a new object, and data.location is only the source.
        AmapLocationGnss gps = new AmapLocationGnss();
        GpsUtil.transformGps(gps, data.location.aveSnr, data.location.satelliteCount, data.location,
                data.nmeaTime, System.currentTimeMillis());
        // The lock covers the cell history as well as the builder. Two threads therefore cannot
        // both move the history or interleave in the buffer.
        synchronized (mBufferBuilder) {
            CellCollector.CellInfo cellInfo = mCellCollector.build(data.cells, data.networkOperator, data.networkType);
            byte[] bytes = mBufferBuilder.createCollectData(gps, cellInfo, data.mainMac, data.wifis);
            // Type 1 marks an fps record.
            return bytes == null ? null : new CollectionData(1, bytes);
        }
    }
}
