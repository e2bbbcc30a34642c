/*
 * Holds the collection and upload settings as three nested groups and a screen-off switch, each a
 * plain mutable field with a default set at construction. The getters return the nested objects
 * themselves, not copies. A setter called on what getFpsCollectorConfig, getTrackCollectorConfig
 * or getUploadConfig returns therefore changes this config for every holder of it. Nothing is
 * synchronized or volatile, so a change made on one thread has no visibility guarantee for readers
 * on another.
 */
package com.amap.location.collection;

/**
 * What the host sets for collection and upload; the cloud settings may change it later.
 */
public class CollectionConfig {
    /**
     * Each group is created once here and never replaced, so references handed out by the getters
     * stay tied to this config for its whole life.
     */
    private FpsCollectorConfig mFpsCollectorConfig = new FpsCollectorConfig();
    private TrackCollectorConfig mTrackCollectorConfig = new TrackCollectorConfig();
    private UploadConfig mUploadConfig = new UploadConfig();
    /**
     * Defaults to true: collection stops while the screen is off unless the host sets this to
     * false.
     */
    private boolean mStopCollectionWhenScreenOff = true;

    public FpsCollectorConfig getFpsCollectorConfig() {
        return mFpsCollectorConfig;
    }

    public TrackCollectorConfig getTrackCollectorConfig() {
        return mTrackCollectorConfig;
    }

    public UploadConfig getUploadConfig() {
        return mUploadConfig;
    }

    public boolean isStopCollectionWhenScreenOff() {
        return mStopCollectionWhenScreenOff;
    }

    public void setStopCollectionWhenScreenOff(boolean stopCollectionWhenScreenOff) {
        mStopCollectionWhenScreenOff = stopCollectionWhenScreenOff;
    }

    public static class FpsCollectorConfig {
        /**
         * Fps collection stays off until setEnabled(true) is called.
         */
        private boolean mEnabled = false;
        private boolean mScanWifiAllowed = true;
        /**
         * 30000 ms gives one active scan every 30 seconds by default; this class offers no setter
         * for it.
         */
        private int mScanWifiInterval = 30000;
        private boolean mWifiFilterByUpdated = false;

        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        public boolean isScanWifiAllowed() {
            return mScanWifiAllowed;
        }

        /**
         * Milliseconds between active Wi-Fi scans.
         */
        public int getScanWifiInterval() {
            return mScanWifiInterval;
        }

        public boolean isWifiFilterByUpdated() {
            return mWifiFilterByUpdated;
        }

        public void setWifiFilterByUpdated(boolean wifiFilterByUpdated) {
            mWifiFilterByUpdated = wifiFilterByUpdated;
        }
    }

    public static class TrackCollectorConfig {
        private boolean mEnabled = false;

        public boolean isEnabled() {
            return mEnabled;
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }
    }

    public static class UploadConfig {
        /**
         * Uploads over networks other than Wi-Fi are off by default.
         */
        private boolean mNonWifiUploadEnabled = false;
        /**
         * Daily byte caps: 5 * 1024 * 1024 = 5,242,880 on Wi-Fi and 1024 * 1024 = 1,048,576 on
         * mobile, both well within int range.
         */
        private int mMaxWifiUploadSizePerDay = 5 * 1024 * 1024;
        private int mMaxMobileUploadSizePerDay = 1024 * 1024;
        /**
         * Defaults to 3 failures in a row.
         */
        private int mMaxUploadFailCount = 3;

        public boolean isNonWifiUploadEnabled() {
            return mNonWifiUploadEnabled;
        }

        public void setNonWifiUploadEnabled(boolean nonWifiUploadEnabled) {
            mNonWifiUploadEnabled = nonWifiUploadEnabled;
        }

        public int getMaxWifiUploadSizePerDay() {
            return mMaxWifiUploadSizePerDay;
        }

        public int getMaxMobileUploadSizePerDay() {
            return mMaxMobileUploadSizePerDay;
        }

        /**
         * Failures in a row after which automatic retries stop until the next outside trigger.
         */
        public int getMaxUploadFailCount() {
            return mMaxUploadFailCount;
        }
    }
}
