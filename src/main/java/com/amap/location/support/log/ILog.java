package com.amap.location.support.log;

/**
 * The host's log, handed in through {@link com.amap.location.support.AmapContext#initLog(ILog)}.
 */
public interface ILog {

    void i(String tag, String msg);

    /**
     * ALLog.d hands throwables here unchanged when a host log is set.
     */
    void d(Throwable e);
}
