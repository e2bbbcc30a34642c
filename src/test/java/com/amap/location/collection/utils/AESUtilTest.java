package com.amap.location.collection.utils;

import com.amap.location.support.storage.IOUtil;
import com.amap.location.support.util.GZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AESUtilTest {

    /**
     * Opens what the library seals: AES/CBC under the key from the process name and the IV that
     * the code itself gives at run time, then gunzip.
     */
    public static byte[] open(String processName, byte[] sealed) throws Exception {
        Method getIV = AESUtil.class.getDeclaredMethod("getIV");
        getIV.setAccessible(true);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AESUtil.createKey(processName), "AES"),
                new IvParameterSpec((byte[]) getIV.invoke(null)));
        return cipher.doFinal(sealed);
    }

    public static byte[] gunzip(byte[] data) throws Exception {
        return IOUtil.readBytes(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void gzipThenEncryptOpensWithTheProcessKey() throws Exception {
        byte[] record = "fix,wifi,cells".getBytes("utf-8");
        byte[] sealed = AESUtil.encrypt("com.example.host", GZipUtil.compress(record));
        assertArrayEquals(record, gunzip(open("com.example.host", sealed)));
    }

    @Test
    public void keysArePaddedOrCutToSixteenCharacters() throws Exception {
        assertEquals(16, AESUtil.createKey(null).length);
        assertArrayEquals(AESUtil.createKey(""), AESUtil.createKey(null));
        assertArrayEquals(AESUtil.createKey("abc0000000000000"), AESUtil.createKey("abc"));
        assertArrayEquals(AESUtil.createKey("0123456789abcdef"), AESUtil.createKey("0123456789abcdefXYZ"));
    }
}
