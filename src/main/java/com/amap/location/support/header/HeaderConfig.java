/*
 * Static store for product, app, version and device identity fields; the host calls the setters
 * and the rest of the library reads the getters. The fields are neither volatile nor synchronized,
 * so a value written on one thread is only sure to be seen on another when something else orders
 * the two. Until they are set, the strings read null, and productId, the long MAC and the int
 * system version read 0.
 */
package com.amap.location.support.header;

/**
 * Process-wide header fields that the host sets; the process name also seeds the AES key.
 */
public class HeaderConfig {
    /**
     * A byte, so a product id must lie within -128 to 127.
     */
    private static byte sProductId;
    private static String sProcessName;
    private static String sVersionCode;
    private static String sVersionName;
    private static String sProductVersion;
    private static String sMapkey;
    private static String sLicense;
    /**
     * The MAC is kept in two forms with separate setters, and setting one leaves the other as it
     * was.
     */
    private static String sDeviceMacString;
    /**
     * Reads 0 until setDeviceMacLong is called.
     */
    private static long sDeviceMacLong;
    private static String sBrand;
    private static String sDeviceMode;
    private static String sSerialNum;
    private static String sTid;
    /**
     * The system version is likewise kept as a string and an int that are set independently.
     */
    private static String sSystemVersionString;
    /**
     * Reads 0 until setSystemVersionInt is called.
     */
    private static int sSystemVersionInt;
    private static String sImsi;
    private static String sDiu;
    private static String sOaid;
    private static String sManufacturer;
    private static String sAdiu;

    /**
     * Each setter stores its argument as given, null included, with no checks, and a later call
     * overwrites the earlier value.
     */
    public static void setProductId(byte productId) {
        sProductId = productId;
    }

    public static void setProcessName(String processName) {
        sProcessName = processName;
    }

    public static void setVersionCode(String versionCode) {
        sVersionCode = versionCode;
    }

    public static void setVersionName(String versionName) {
        sVersionName = versionName;
    }

    public static void setProductVersion(String productVersion) {
        sProductVersion = productVersion;
    }

    public static void setMapkey(String mapkey) {
        sMapkey = mapkey;
    }

    public static void setLicense(String license) {
        sLicense = license;
    }

    /**
     * Only the string form changes here; getDeviceMacLong still returns whatever was last set
     * through setDeviceMacLong.
     */
    public static void setDeviceMacString(String deviceMacString) {
        sDeviceMacString = deviceMacString;
    }

    public static void setDeviceMacLong(long deviceMacLong) {
        sDeviceMacLong = deviceMacLong;
    }

    public static void setBrand(String brand) {
        sBrand = brand;
    }

    public static void setDeviceMode(String deviceMode) {
        sDeviceMode = deviceMode;
    }

    public static void setSerialNum(String serialNum) {
        sSerialNum = serialNum;
    }

    public static void setTid(String tid) {
        sTid = tid;
    }

    /**
     * Stored as given with no parsing, so it can disagree with the int from setSystemVersionInt.
     */
    public static void setSystemVersionString(String systemVersionString) {
        sSystemVersionString = systemVersionString;
    }

    public static void setSystemVersionInt(int systemVersionInt) {
        sSystemVersionInt = systemVersionInt;
    }

    public static void setImsi(String imsi) {
        sImsi = imsi;
    }

    public static void setDiu(String diu) {
        sDiu = diu;
    }

    public static void setOaid(String oaid) {
        sOaid = oaid;
    }

    public static void setManufacturer(String manufacturer) {
        sManufacturer = manufacturer;
    }

    public static void setAdiu(String adiu) {
        sAdiu = adiu;
    }

    /**
     * Each getter returns the current stored value directly, null for a string never set.
     */
    public static String getProcessName() {
        return sProcessName;
    }

    /**
     * Reads 0 until setProductId is called.
     */
    public static byte getProductId() {
        return sProductId;
    }

    public static String getVersionCode() {
        return sVersionCode;
    }

    public static String getVersionName() {
        return sVersionName;
    }

    public static String getProductVersion() {
        return sProductVersion;
    }

    public static String getMapkey() {
        return sMapkey;
    }

    public static String getLicense() {
        return sLicense;
    }

    public static String getDeviceMacString() {
        return sDeviceMacString;
    }

    public static long getDeviceMacLong() {
        return sDeviceMacLong;
    }

    public static String getBrand() {
        return sBrand;
    }

    public static String getDeviceMode() {
        return sDeviceMode;
    }

    public static String getSerialNum() {
        return sSerialNum;
    }

    public static String getTid() {
        return sTid;
    }

    public static String getSystemVersionString() {
        return sSystemVersionString;
    }

    public static int getSystemVersionInt() {
        return sSystemVersionInt;
    }

    public static String getImsi() {
        return sImsi;
    }

    public static String getDiu() {
        return sDiu;
    }

    public static String getOaid() {
        return sOaid;
    }

    public static String getManufacturer() {
        return sManufacturer;
    }

    public static String getAdiu() {
        return sAdiu;
    }
}
