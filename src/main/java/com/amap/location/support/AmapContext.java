package com.amap.location.support;

import com.amap.location.support.log.ILog;

/**
 * Process-wide slots for what the host hands in.
 */
public class AmapContext {
    private static volatile ILog sLog;

    public static void initLog(ILog log) {
        sLog = log;
    }

    public static ILog getLog() {
        return sLog;
    }
}
