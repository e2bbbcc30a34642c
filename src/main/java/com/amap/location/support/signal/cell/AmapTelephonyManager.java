package com.amap.location.support.signal.cell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The phone's network state on Android.
 */
public class AmapTelephonyManager {
    private final Context mContext;

    public AmapTelephonyManager(Context context) {
        mContext = context;
    }

    /**
     * The active network: 0 none, 1 mobile, 2 Wi-Fi.
     */
    public int getNetworkCoarseType() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }
}
