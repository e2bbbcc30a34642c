package com.amap.location.support.bean.location;

/**
 * GNSS-specific location fixed to the "gps" provider; adds satellite count, average SNR and NMEA
 * time to the base fields.
 */
public class AmapLocationGnss extends AmapLocation {

    /**
     * 卫星数量<br/>
     * 使用 byte 保存，节约空间<br/>
     * -1 表示无效<br/>
     */
    public byte satelliteCount;

    /**
     * 卫星平均信噪比,SNR,用户判断是否可能存在多路径，错误的数据<br/>
     * 使用 short 保存，节约空间<br/>.
     */
    public short aveSnr;

    /**
     * NMEA时间<br/>
     */
    public long nmeaTime;

    public AmapLocationGnss() {
        super("gps");
    }

}
