package com.amap.location.support.signal.status;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import com.amap.location.support.AmapContext;
import com.amap.location.support.log.ALLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link ISwitchManager} on Android: switches are read from the system services, and changes come
 * from system broadcasts, each told only to the listeners of its own action.
 */
public class SwitchManager implements ISwitchManager {
    private final Context mContext;
    private final CopyOnWriteArrayList<StatusChangeListener> mListeners = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                notifyListeners(StatusChangeListener.STATUS_ACTION_AIRPLANE_MODE, isAirplaneModeOn());
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                notifyListeners(StatusChangeListener.STATUS_ACTION_NETWORK_CHANGE,
                        AmapContext.getTelephonyManager().getNetworkCoarseType() != 0);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                notifyListeners(StatusChangeListener.STATUS_ACTION_WIFI_CONNECTION, info != null && info.isConnected());
            } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
                notifyListeners(StatusChangeListener.STATUS_ACTION_SCREEN_ONOFF, Intent.ACTION_SCREEN_ON.equals(action));
            }
        }
    };

    public SwitchManager(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        try {
            context.registerReceiver(mReceiver, filter);
        } catch (Throwable e) {
            ALLog.d(e);
        }
    }

    private void notifyListeners(int action, boolean state) {
        for (StatusChangeListener listener : mListeners) {
            if (listener.getAction() == action) {
                listener.onChange(action, state, 0, 0);
            }
        }
    }

    @Override
    public boolean isLocationOn() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @Override
    public boolean isAirplaneModeOn() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Override
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    @Override
    public void addStatusListener(StatusChangeListener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void removeStatusListener(StatusChangeListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean isLocationFinePermissionAllowed() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean isLocationCoarsePermissionAllowed() {
        return isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean isGranted(String permission) {
        return mContext.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
