package com.amap.location.support.log;

import android.util.Log;

import com.amap.location.support.AmapContext;

/**
 * Writes to the host's log when one is set, else to {@link android.util.Log}.
 */
public class ALLog {
    private static final String TAG = "ALLog";

    public static void i(String tag, String msg) {
        // The log is read once into a local, so an initLog(null) between the check and the call
        // cannot cause a NullPointerException.
        ILog log = AmapContext.getLog();
        if (log != null) {
            log.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void d(Throwable e) {
        ILog log = AmapContext.getLog();
        if (log != null) {
            log.d(e);
        } else {
            // String.valueOf turns a null throwable into the text "null".
            Log.d(TAG, String.valueOf(e), e);
        }
    }
}
