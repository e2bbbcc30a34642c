/*
 * Wraps Android's TelephonyManager and ConnectivityManager to give the coarse network kind, the
 * radio network type, the operator code, a snapshot of the cells in view as AmapCell subclasses,
 * and callbacks on signal and cell changes. getCellList reads the cell-info API first and falls
 * back to the older cell-location API only when that yields no usable cell, stamping every cell
 * with one elapsed-realtime time. Each caller's listener maps to the platform PhoneStateListener
 * built for it, so that object can later be unregistered, and adding the same listener twice
 * replaces the earlier registration.
 */
package com.amap.location.support.signal.cell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.cell.AmapCellCdma;
import com.amap.location.support.bean.cell.AmapCellGsm;
import com.amap.location.support.bean.cell.AmapCellLte;
import com.amap.location.support.bean.cell.AmapCellWcdma;
import com.amap.location.support.log.ALLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The phone's network state and the cells in view on Android.
 */
public class AmapTelephonyManager {
    private final Context mContext;
    private final TelephonyManager mTelephonyManager;
    /**
     * Concurrent so that add and remove on different threads don't corrupt the map; keys match by
     * the listener's equals.
     */
    private final Map<CellStatusListener, PhoneStateListener> mCellListeners = new ConcurrentHashMap<>();

    public AmapTelephonyManager(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The active network: 0 none, 1 mobile, 2 Wi-Fi.
     */
    public int getNetworkCoarseType() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected, such as one still connecting, counts as none
        // (0).
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type other than TYPE_WIFI reads as 1, not only cellular ones.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }

    public int getNetworkType() {
        // Without the phone-state permission the platform throws SecurityException, which is
        // logged and reported as NETWORK_TYPE_UNKNOWN (0).
        try {
            return mTelephonyManager.getNetworkType();
        } catch (SecurityException e) {
            ALLog.d(e);
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public String getNetworkOperator() {
        // The MCC digits followed by the MNC digits as one string, possibly empty when the phone
        // is not registered.
        return mTelephonyManager.getNetworkOperator();
    }

    /**
     * All cells of the cell-info API, main when registered; when that gives none, the serving cell
     * of the old cell-location API as the one main cell.
     */
    public List<AmapCell> getCellList() {
        // One timestamp for the whole snapshot; elapsed realtime does not jump when the wall clock
        // changes.
        long now = SystemClock.elapsedRealtime();
        List<AmapCell> cells = new ArrayList<>();
        try {
            // A SecurityException here or in the fallback skips everything after it, so the method
            // returns the cells gathered so far, possibly none.
            List<CellInfo> infos = mTelephonyManager.getAllCellInfo();
            if (infos != null) {
                for (CellInfo info : infos) {
                    AmapCell cell = toAmapCell(info);
                    // Radio kinds other than the four handled, such as NR, give null and are
                    // dropped.
                    if (cell != null) {
                        // Every registered cell is marked main, so more than one cell can be main.
                        cell.main = info.isRegistered();
                        cell.newApi = true;
                        cell.lastUpdateSystemMillis = now;
                        cells.add(cell);
                    }
                }
            }
            // The fallback runs only when cell-info gave null, an empty list, or only unhandled
            // kinds.
            if (cells.isEmpty()) {
                // A null location fails both instanceof tests, so no cell is added.
                AmapCell cell = toAmapCell(mTelephonyManager.getCellLocation(), getNetworkOperator());
                if (cell != null) {
                    // newApi stays false to mark a cell from the old API.
                    cell.main = true;
                    cell.lastUpdateSystemMillis = now;
                    cells.add(cell);
                }
            }
        } catch (SecurityException e) {
            ALLog.d(e);
        }
        return cells;
    }

    private static AmapCell toAmapCell(CellInfo info) {
        AmapCell result;
        CellSignalStrength strength;
        // Unknown identity values arrive as the platform's own markers, such as Integer.MAX_VALUE,
        // and are copied unchanged; null MCC or MNC strings read as 0 through AmapCell.
        if (info instanceof CellInfoGsm) {
            CellIdentityGsm identity = ((CellInfoGsm) info).getCellIdentity();
            AmapCellGsm cell = new AmapCellGsm();
            cell.mcc = identity.getMccString();
            cell.mnc = identity.getMncString();
            cell.lac = identity.getLac();
            cell.cid = identity.getCid();
            cell.arfcn = identity.getArfcn();
            cell.bsic = identity.getBsic();
            strength = ((CellInfoGsm) info).getCellSignalStrength();
            result = cell;
        } else if (info instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
            AmapCellLte cell = new AmapCellLte();
            cell.mcc = identity.getMccString();
            cell.mnc = identity.getMncString();
            cell.tac = identity.getTac();
            cell.ci = identity.getCi();
            cell.pci = identity.getPci();
            cell.earfcn = identity.getEarfcn();
            strength = ((CellInfoLte) info).getCellSignalStrength();
            result = cell;
        } else if (info instanceof CellInfoWcdma) {
            CellIdentityWcdma identity = ((CellInfoWcdma) info).getCellIdentity();
            AmapCellWcdma cell = new AmapCellWcdma();
            cell.mcc = identity.getMccString();
            cell.mnc = identity.getMncString();
            cell.lac = identity.getLac();
            cell.cid = identity.getCid();
            cell.psc = identity.getPsc();
            cell.uarfcn = identity.getUarfcn();
            strength = ((CellInfoWcdma) info).getCellSignalStrength();
            result = cell;
        } else if (info instanceof CellInfoCdma) {
            // The CDMA identity carries no MCC or MNC, so both stay null here.
            CellIdentityCdma identity = ((CellInfoCdma) info).getCellIdentity();
            AmapCellCdma cell = new AmapCellCdma();
            cell.sid = identity.getSystemId();
            cell.nid = identity.getNetworkId();
            cell.bid = identity.getBasestationId();
            cell.latitude = identity.getLatitude();
            cell.longitude = identity.getLongitude();
            strength = ((CellInfoCdma) info).getCellSignalStrength();
            result = cell;
        } else {
            return null;
        }
        // These two values are read after the branches because every CellSignalStrength subclass
        // provides getDbm and getAsuLevel.
        result.signalStrength = strength.getDbm();
        result.asuLevel = strength.getAsuLevel();
        return result;
    }

    /**
     * The serving cell of the old API, with mcc and mnc from the network operator.
     */
    private static AmapCell toAmapCell(CellLocation location, String operator) {
        AmapCell result;
        if (location instanceof GsmCellLocation) {
            // The old API gives no channel numbers or signal strength, so those fields stay 0.
            GsmCellLocation gsmLocation = (GsmCellLocation) location;
            AmapCellGsm cell = new AmapCellGsm();
            cell.lac = gsmLocation.getLac();
            cell.cid = gsmLocation.getCid();
            // The platform returns -1 when the scrambling code is unknown.
            cell.psc = gsmLocation.getPsc();
            result = cell;
        } else if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
            AmapCellCdma cell = new AmapCellCdma();
            cell.sid = cdmaLocation.getSystemId();
            cell.nid = cdmaLocation.getNetworkId();
            cell.bid = cdmaLocation.getBaseStationId();
            cell.latitude = cdmaLocation.getBaseStationLatitude();
            cell.longitude = cdmaLocation.getBaseStationLongitude();
            result = cell;
        } else {
            return null;
        }
        // Only a string longer than 3 characters is split; e.g. a five-digit string gives a
        // 3-digit MCC and a 2-digit MNC, while a null or shorter string leaves both null.
        if (operator != null && operator.length() > 3) {
            result.mcc = operator.substring(0, 3);
            result.mnc = operator.substring(3);
        }
        return result;
    }

    /**
     * Signal strength changes call onSignalStrengthsChanged(phone type, dBm of the first signal
     * given), cell-info changes onCellInfoChanged(); both on the given looper.
     */
    public void addCellStatusListener(final CellStatusListener listener, Looper looper) {
        final Handler handler = new Handler(looper);
        PhoneStateListener phoneStateListener = new PhoneStateListener(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Every platform callback is posted to the looper's handler, so the listener runs
                // on that looper's thread; if the looper has quit, post fails and the callback is
                // dropped.
                handler.post(command);
            }
        }) {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // A SignalStrength with no per-radio entries, e.g. when there is no service,
                // produces no call.
                List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
                if (!strengths.isEmpty()) {
                    // The phone type is read when each callback fires, not when the listener was
                    // registered.
                    listener.onSignalStrengthsChanged(mTelephonyManager.getPhoneType(), strengths.get(0).getDbm());
                }
            }

            @Override
            public void onCellInfoChanged(List<CellInfo> cellInfo) {
                // The new cell list is not passed on; the listener only learns that it changed and
                // can call getCellList.
                listener.onCellInfoChanged();
            }
        };
        // Unregistering first stops any earlier PhoneStateListener for this caller, so the
        // platform never keeps two live for one listener.
        removeCellStatusListener(listener);
        mCellListeners.put(listener, phoneStateListener);
        // Both events share one registration, so a single LISTEN_NONE call stops both.
        mTelephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO);
    }

    public void removeCellStatusListener(CellStatusListener listener) {
        // An unknown listener returns null from the map, making the call a no-op.
        PhoneStateListener phoneStateListener = mCellListeners.remove(listener);
        if (phoneStateListener != null) {
            mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
