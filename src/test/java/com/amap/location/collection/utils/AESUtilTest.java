/*
 * Checks that a gzipped record encrypted under a process-name key opens again with that name, and
 * how names become 16-byte keys.
 */
package com.amap.location.collection.utils;

import com.amap.location.collection.Sealed;
import com.amap.location.support.util.GZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AESUtilTest {

    @Test
    public void gzipThenEncryptOpensWithTheProcessKey() throws Exception {
        byte[] record = "fix,wifi,cells".getBytes("utf-8");
        byte[] sealed = AESUtil.encrypt("com.example.host", GZipUtil.compress(record));
        assertArrayEquals(record, Sealed.gunzip(Sealed.decrypt("com.example.host", sealed)));
    }

    @Test
    public void keysArePaddedOrCutToSixteenCharacters() throws Exception {
        assertEquals(16, AESUtil.createKey(null).length);
        assertArrayEquals(AESUtil.createKey(""), AESUtil.createKey(null));
        assertArrayEquals(AESUtil.createKey("abc0000000000000"), AESUtil.createKey("abc"));
        assertArrayEquals(AESUtil.createKey("0123456789abcdef"), AESUtil.createKey("0123456789abcdefXYZ"));
    }
}
