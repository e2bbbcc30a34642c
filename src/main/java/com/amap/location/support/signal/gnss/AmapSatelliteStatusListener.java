package com.amap.location.support.signal.gnss;

import com.amap.location.support.bean.gnss.AmapSatellite;

import java.util.List;

public interface AmapSatelliteStatusListener {

    void onStarted();

    void onStopped();

    void onFirstFix(int ttffMillis);

    /**
     * One GNSS status: the satellites in view, those used in the fix, and the average C/N0 of
     * those used.
     */
    void onGpsStatusListener(int total, int valid, float aveSnr, List<AmapSatellite> satellites);
}
