package com.amap.location.support.signal.gnss;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationGnss;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Location, GNSS status and NMEA updates from {@link LocationManager}, handed on as the library's
 * own types.
 */
public class AmapGnssManager {
    private final LocationManager mLocationManager;
    private final Map<AmapLocationListener, LocationListener> mLocationListeners = new ConcurrentHashMap<>();
    private final Map<AmapSatelliteStatusListener, GnssStatus.Callback> mStatusCallbacks = new ConcurrentHashMap<>();
    private final Map<AmapNmeaListener, OnNmeaMessageListener> mNmeaListeners = new ConcurrentHashMap<>();

    public AmapGnssManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A fix of the "gps" provider becomes an {@link AmapLocationGnss}, with the satellites from its
     * extras (-1 when absent); any other becomes an {@link AmapLocation}.
     */
    static AmapLocation toAmapLocation(Location location) {
        AmapLocation result;
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            AmapLocationGnss gnss = new AmapLocationGnss();
            Bundle extras = location.getExtras();
            gnss.satelliteCount = (byte) (extras == null ? -1 : extras.getInt("satellites", -1));
            result = gnss;
        } else {
            result = new AmapLocation(location.getProvider());
        }
        result.latitude = location.getLatitude();
        result.longitude = location.getLongitude();
        result.altitude = location.getAltitude();
        result.accuracy = location.getAccuracy();
        result.speed = location.getSpeed();
        result.bearing = location.getBearing();
        result.mock = location.isFromMockProvider();
        result.locationUtcTime = location.getTime();
        result.systemUtcTime = System.currentTimeMillis();
        return result;
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
                                       final AmapLocationListener listener, Looper looper) {
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(toAmapLocation(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status);
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }
        };
        removeUpdates(listener);
        mLocationListeners.put(listener, locationListener);
        mLocationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener, looper);
    }

    public void removeUpdates(AmapLocationListener listener) {
        LocationListener locationListener = mLocationListeners.remove(listener);
        if (locationListener != null) {
            mLocationManager.removeUpdates(locationListener);
        }
    }

    public void registerSatelliteStatusCallback(final AmapSatelliteStatusListener listener, Looper looper) {
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onStarted();
            }

            @Override
            public void onStopped() {
                listener.onStopped();
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                listener.onFirstFix(ttffMillis);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                List<AmapSatellite> satellites = new ArrayList<>(status.getSatelliteCount());
                int used = 0;
                float usedCn0 = 0;
                for (int i = 0; i < status.getSatelliteCount(); i++) {
                    AmapSatellite satellite = new AmapSatellite();
                    satellite.svid = status.getSvid(i);
                    satellite.constellationType = status.getConstellationType(i);
                    satellite.cn0DbHz = status.getCn0DbHz(i);
                    satellite.elevation = status.getElevationDegrees(i);
                    satellite.azimuth = status.getAzimuthDegrees(i);
                    satellite.usedInFix = status.usedInFix(i);
                    if (satellite.usedInFix) {
                        used++;
                        usedCn0 += satellite.cn0DbHz;
                    }
                    satellites.add(satellite);
                }
                listener.onGpsStatusListener(satellites.size(), used, used == 0 ? 0 : usedCn0 / used, satellites);
            }
        };
        unregisterSatelliteStatusCallback(listener);
        mStatusCallbacks.put(listener, callback);
        mLocationManager.registerGnssStatusCallback(callback, new Handler(looper));
    }

    public void unregisterSatelliteStatusCallback(AmapSatelliteStatusListener listener) {
        GnssStatus.Callback callback = mStatusCallbacks.remove(listener);
        if (callback != null) {
            mLocationManager.unregisterGnssStatusCallback(callback);
        }
    }

    public void addNmeaListener(final AmapNmeaListener listener, Looper looper) {
        OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener() {
            @Override
            public void onNmeaMessage(String message, long timestamp) {
                listener.onNmeaReceived(timestamp, message);
            }
        };
        removeNmeaListener(listener);
        mNmeaListeners.put(listener, nmeaListener);
        mLocationManager.addNmeaListener(nmeaListener, new Handler(looper));
    }

    public void removeNmeaListener(AmapNmeaListener listener) {
        OnNmeaMessageListener nmeaListener = mNmeaListeners.remove(listener);
        if (nmeaListener != null) {
            mLocationManager.removeNmeaListener(nmeaListener);
        }
    }
}
