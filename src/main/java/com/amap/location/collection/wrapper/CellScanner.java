/*
 * Tracks airplane mode and the last main-cell signal strength reported by telephony callbacks. It
 * supplies a cell list in which that strength replaces the value read for the main GSM or CDMA
 * cell. Whenever cell info or signal strength changes and airplane mode is off, the adjusted list
 * is pushed to RssiManager. start reads the current airplane state, registers the airplane
 * listener, and registers the cell listener on the handler's looper. stop unregisters both and
 * clears the handler queue.
 */
package com.amap.location.collection.wrapper;

import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.amap.location.collection.freshness.RssiManager;
import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.cell.AmapCellCdma;
import com.amap.location.support.bean.cell.AmapCellGsm;
import com.amap.location.support.signal.cell.CellStatusListener;
import com.amap.location.support.signal.status.StatusChangeListener;

import java.util.List;

public class CellScanner {

    private static final String TAG = "cellcl";
    private Handler mHandler;
    private boolean mAirplaneOn;
    /**
     * Stays PHONE_TYPE_NONE until the first signal-strength callback, so getCellList changes
     * nothing before then.
     */
    private int mCurrentMainType = TelephonyManager.PHONE_TYPE_NONE;
    private int mCurrentMainStrength = 0;

    CellScanner(Looper looper) {
        mHandler = new Handler(looper);
    }

    private StatusChangeListener mAirPlaneStatusListener = new StatusChangeListener() {
        @Override
        public int getAction() {
            return STATUS_ACTION_AIRPLANE_MODE;
        }

        @Override
        public void onChange(int action, boolean state, int arg1, int arg2) {
            if (action == getAction()) {
                mAirplaneOn = state;
            }
        }
    };

    List<AmapCell> getCellList() {
        List<AmapCell> cellInfos = AmapContext.getTelephonyManager().getCellList();

        // 用信号变化回调的值替换主小区信号强度
        if (cellInfos != null && (mCurrentMainType == TelephonyManager.PHONE_TYPE_GSM ||
                mCurrentMainType == TelephonyManager.PHONE_TYPE_CDMA)) {
            // Only the first main cell read through the old API is considered, and the loop stops
            // there even when its type does not match. Example: with type GSM and dBm -85, a main
            // AmapCellGsm gets signalStrength -85, while a main AmapCellCdma is left unchanged.
            for (AmapCell amapCell : cellInfos) {
                if (amapCell != null && amapCell.main && !amapCell.newApi) {
                    if (amapCell instanceof AmapCellGsm && mCurrentMainType == TelephonyManager.PHONE_TYPE_GSM
                            ||
                            amapCell instanceof AmapCellCdma && mCurrentMainType == TelephonyManager.PHONE_TYPE_CDMA) {
                        amapCell.signalStrength = mCurrentMainStrength;
                    }
                    break;
                }
            }
        }
        return cellInfos;
    }

    boolean isAirplaneOn() {
        return mAirplaneOn;
    }

    private CellStatusListener mCellListener = new CellStatusListener() {

        private void updateCellRssi() {
            if(mAirplaneOn){
                return;
            }
            RssiManager.updateCellList(getCellList());
        }

        @Override
        public void onCellInfoChanged() {
            updateCellRssi();
        }

        @Override
        public void onSignalStrengthsChanged(int phoneType, int dbm) {
            // Stored before refreshing so that the getCellList call inside updateCellRssi applies
            // this reading.
            mCurrentMainType = phoneType;
            mCurrentMainStrength = dbm;

            updateCellRssi();
        }
    };

    void start() {
        // Seeds the flag so updateCellRssi sees the current state before any airplane callback
        // arrives.
        mAirplaneOn = AmapContext.getSwitchManager().isAirplaneModeOn();
        AmapContext.getSwitchManager().addStatusListener(mAirPlaneStatusListener);
        AmapContext.getTelephonyManager().addCellStatusListener(mCellListener, mHandler.getLooper());
    }

    void stop() {
        AmapContext.getTelephonyManager().removeCellStatusListener(mCellListener);
        AmapContext.getSwitchManager().removeStatusListener(mAirPlaneStatusListener);
        mHandler.removeCallbacksAndMessages(null);
    }
}
