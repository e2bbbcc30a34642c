/*
 * Applies server-pushed settings to a CollectionConfig. It reads the nested "c" object and checks
 * four switches. The config is overwritten only when a value is present and differs from the
 * current one. A missing key falls back to the current value, so it leaves the config unchanged.
 */
package com.amap.location.collection;

import org.json.JSONObject;

public class CollectionCloud {
    private static boolean isEnabled(JSONObject json, String key, boolean def) {
        // Only the integer 1 counts as enabled, so 0, 2 or -1 all give false. A missing key falls
        // back to the default, written as 1 or 0.
        return json.optInt(key, (def ? 1 : 0)) == 1;
    }

    public static void update(JSONObject json, CollectionConfig config) {
        if (json == null || config == null) {
            return;
        }
        JSONObject cloudConfig = json.optJSONObject("c");
        if (cloudConfig == null) {
            return;
        }
        boolean fpsCollectorEnabled = cloudConfig.optBoolean("cls", config.getFpsCollectorConfig().isEnabled());
        if (fpsCollectorEnabled != config.getFpsCollectorConfig().isEnabled()) {
            config.getFpsCollectorConfig().setEnabled(fpsCollectorEnabled);
        }
        boolean trackCollectorEnabled = cloudConfig.optBoolean("cts", config.getTrackCollectorConfig().isEnabled());
        if (trackCollectorEnabled != config.getTrackCollectorConfig().isEnabled()) {
            config.getTrackCollectorConfig().setEnabled(trackCollectorEnabled);
        }
        // Unlike the other switches, this key is read as an integer flag through isEnabled rather
        // than with optBoolean.
        boolean nonWifiUploadEnabled = isEnabled(cloudConfig, "cnwuss", config.getUploadConfig().isNonWifiUploadEnabled());
        if (nonWifiUploadEnabled != config.getUploadConfig().isNonWifiUploadEnabled()) {
            config.getUploadConfig().setNonWifiUploadEnabled(nonWifiUploadEnabled);
        }
        boolean wifiUpdatedEnabled = cloudConfig.optBoolean("cfup", config.getFpsCollectorConfig().isWifiFilterByUpdated());
        if (wifiUpdatedEnabled != config.getFpsCollectorConfig().isWifiFilterByUpdated()) {
            config.getFpsCollectorConfig().setWifiFilterByUpdated(wifiUpdatedEnabled);
        }

    }

}
