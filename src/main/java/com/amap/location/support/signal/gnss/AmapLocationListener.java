package com.amap.location.support.signal.gnss;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Location updates of one provider; a GPS fix arrives as an
 * {@link com.amap.location.support.bean.location.AmapLocationGnss}.
 */
public interface AmapLocationListener {

    void onLocationChanged(AmapLocation location);

    void onStatusChanged(String provider, int status);

    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);
}
