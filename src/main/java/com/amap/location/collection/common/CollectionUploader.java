package com.amap.location.collection.common;

import com.amap.location.support.AmapContext;
import com.amap.location.support.log.ALLog;
import com.amap.location.support.network.INetwork;

/**
 * Hands uploads on to the host's network.
 */
public class CollectionUploader {

    /**
     * False when the host set no network, or when its upload fails or throws.
     */
    public static boolean doUpload(int type, byte[] data) {
        INetwork network = AmapContext.getNetwork();
        if (network == null) {
            return false;
        }
        try {
            // The host's result passes through unchanged. A throw becomes false, so callers see
            // one failure signal.
            return network.upload(type, data);
        } catch (Throwable e) {
            ALLog.d(e);
            return false;
        }
    }
}
