package com.amap.location.collection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CollectionCloudTest {

    @Test
    public void cloudSettingsOverrideOnlyTheKeysGiven() throws Exception {
        CollectionConfig config = new CollectionConfig();
        CollectionCloud.update(new JSONObject("{\"c\":{\"cls\":true,\"cts\":true,\"cnwuss\":1,\"cfup\":true}}"), config);
        assertTrue(config.getFpsCollectorConfig().isEnabled());
        assertTrue(config.getTrackCollectorConfig().isEnabled());
        assertTrue(config.getUploadConfig().isNonWifiUploadEnabled());
        assertTrue(config.getFpsCollectorConfig().isWifiFilterByUpdated());

        CollectionCloud.update(new JSONObject("{\"c\":{\"cts\":false,\"cnwuss\":2}}"), config);
        assertTrue(config.getFpsCollectorConfig().isEnabled());
        assertFalse(config.getTrackCollectorConfig().isEnabled());
        assertFalse(config.getUploadConfig().isNonWifiUploadEnabled());
        assertTrue(config.getFpsCollectorConfig().isWifiFilterByUpdated());
    }

    @Test
    public void withoutTheCloudObjectNothingChanges() throws Exception {
        CollectionConfig config = new CollectionConfig();
        CollectionCloud.update(new JSONObject("{\"cls\":true}"), config);
        CollectionCloud.update(null, config);
        CollectionCloud.update(new JSONObject("{\"c\":{\"cls\":true}}"), null);
        assertFalse(config.getFpsCollectorConfig().isEnabled());
    }
}
