/*
 * Configuration and delegation point for an external SDK. The constructor writes a fixed product
 * id and version, plus caller values, into the static HeaderConfig and installs the network client
 * in AmapContext. Chained setters add further device header fields. The rest delegate: getHeader
 * and getUploadData build upload buffers through UploadBufferBuilder, syncUploadData passes a
 * buffer to CollectionUploader, getCollectionData converts FpsCollector.Data, and updateWifi and
 * updateCell feed RssiManager. All of this state is static, so every proxy instance shares one
 * configuration and the last value written wins.
 */
package com.amap.location.collection.outter;

import com.amap.location.collection.builder.UploadBufferBuilder;
import com.amap.location.collection.collector.FpsCollector;
import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.common.CollectionUploader;
import com.amap.location.collection.freshness.RssiManager;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.amap.location.support.header.HeaderConfig;
import com.amap.location.support.log.ILog;
import com.amap.location.support.network.INetwork;
import com.amap.location.support.uptunnel.IUpTunnel;

import java.util.List;

public class OpenSdkCollectionManagerProxy {

    private static final String TAG = "OpenSdkCollectionManagerProxy";

    /**
     * Product id, version code and version name are fixed here rather than taken from the caller;
     * the version name must match the string getVersion returns.
     */
    public OpenSdkCollectionManagerProxy(String pv, String mapkey, String license, String processName, final INetwork network) {
        HeaderConfig.setProductId((byte) 4);
        HeaderConfig.setProcessName(processName);
        HeaderConfig.setVersionCode(String.valueOf(74));
        HeaderConfig.setVersionName("v74");
        HeaderConfig.setProductVersion(pv);
        HeaderConfig.setMapkey(mapkey);
        HeaderConfig.setLicense(license);

        AmapContext.initNetwork(network);
    }

    /**
     * Same literal as the version name set in the constructor; keep the two equal.
     */
    public String getVersion() {
        return "v74";
    }

    /**
     * Each setter writes straight into static HeaderConfig and returns this, so calls can be
     * chained after construction.
     */
    public OpenSdkCollectionManagerProxy setDeviceMacString(String deviceMacString) {
        HeaderConfig.setDeviceMacString(deviceMacString);
        return this;
    }

    public OpenSdkCollectionManagerProxy setDeviceMacLong(long deviceMacLong) {
        HeaderConfig.setDeviceMacLong(deviceMacLong);
        return this;
    }

    public OpenSdkCollectionManagerProxy setBrand(String brand) {
        HeaderConfig.setBrand(brand);
        return this;
    }

    public OpenSdkCollectionManagerProxy setDeviceMode(String deviceMode) {
        HeaderConfig.setDeviceMode(deviceMode);
        return this;
    }

    public OpenSdkCollectionManagerProxy setSerialNum(String serialNum) {
        HeaderConfig.setSerialNum(serialNum);
        return this;
    }

    public OpenSdkCollectionManagerProxy setTid(String tid) {
        HeaderConfig.setTid(tid);
        return this;
    }

    public OpenSdkCollectionManagerProxy setSystemVersioString(String systemVersioString) {
        HeaderConfig.setSystemVersionString(systemVersioString);
        return this;
    }

    public OpenSdkCollectionManagerProxy setSystemVersionInt(int systemVersionInt) {
        HeaderConfig.setSystemVersionInt(systemVersionInt);
        return this;
    }

    public OpenSdkCollectionManagerProxy setImsi(String imsi) {
        HeaderConfig.setImsi(imsi);
        return this;
    }

    public OpenSdkCollectionManagerProxy setDiu(String diu) {
        HeaderConfig.setDiu(diu);
        return this;
    }

    public OpenSdkCollectionManagerProxy setOaid(String oaid) {
        HeaderConfig.setOaid(oaid);
        return this;
    }

    public OpenSdkCollectionManagerProxy setManufacturer(String manufacturer) {
        HeaderConfig.setManufacturer(manufacturer);
        return this;
    }

    public OpenSdkCollectionManagerProxy setAdiu(String adiu) {
        HeaderConfig.setAdiu(adiu);
        return this;
    }

    /**
     * These replace whatever AmapContext held before; setNetworkClient overrides the client given
     * to the constructor.
     */
    public void setUptunnelImpl(IUpTunnel uptunnel) {
        AmapContext.initUptunnel(uptunnel);
    }

    public void setNetworkClient(INetwork networkClient) {
        AmapContext.initNetwork(networkClient);
    }

    public void setLogImpl(ILog log) {
        AmapContext.initLog(log);
    }

    /**
     * Calls doUpload with a fixed first argument of 0 and returns its boolean unchanged.
     */
    public boolean syncUploadData(byte[] uploadData) {
        return CollectionUploader.doUpload(0, uploadData);
    }

    /**
     * Assembles one buffer from a header, such as getHeader returns, a uuid and collected items,
     * all through the shared UploadBufferBuilder singleton.
     */
    public byte[] getUploadData(byte[] header, byte[] uuid, List<CollectionData> items) {
        return UploadBufferBuilder.getInstance().createUploadData(header, uuid, items);
    }

    public byte[] getHeader() {
        return UploadBufferBuilder.getInstance().createHeader();
    }

    public CollectionData getCollectionData(FpsCollector.Data data) {
        return FpsCollector.getInstance().build(data);
    }

    /**
     * Null or empty lists are ignored by RssiManager, so earlier freshness data stays in place.
     */
    public void updateWifi(List<AmapWifi> wifis) {
        RssiManager.updateWifiList(wifis);
    }

    public void updateCell(List<AmapCell> cells) {
        RssiManager.updateCellList(cells);
    }
}
