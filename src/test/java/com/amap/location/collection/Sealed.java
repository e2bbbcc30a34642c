package com.amap.location.collection;

import com.amap.location.collection.collector.CollectorTest;
import com.amap.location.collection.collector.FpsCollector;
import com.amap.location.collection.common.CollectionData;
import com.amap.location.collection.utils.AESUtil;
import com.amap.location.support.header.HeaderConfig;
import com.amap.location.support.storage.IOUtil;
import com.amap.location.support.util.GZipUtil;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: seals records as the library does and opens what it sealed.
 */
public final class Sealed {

    /**
     * An fps record at the given latitude, gzipped and encrypted under the process name.
     */
    public static CollectionData fpsRecord(double latitude) throws Exception {
        FpsCollector.Data data = new FpsCollector.Data();
        data.location = CollectorTest.fix(latitude, 116.0);
        CollectionData record = FpsCollector.getInstance().build(data);
        // Compressed first, then encrypted. open undoes this in reverse order.
        record.setData(AESUtil.encrypt(HeaderConfig.getProcessName(), GZipUtil.compress(record.getData())));
        return record;
    }

    /**
     * AES/CBC under the key from the process name and the IV that the code itself gives at run
     * time.
     */
    public static byte[] decrypt(String processName, byte[] sealed) throws Exception {
        // getIV is private and read by reflection so the IV matches what encrypt used. Renaming it
        // breaks every open.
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

    /**
     * A record sealed under the current process name, opened.
     */
    public static FlatRecord open(byte[] sealed) throws Exception {
        // The key comes from the process name, so this works only while the name matches the one
        // used when sealing.
        return FlatRecord.root(gunzip(decrypt(HeaderConfig.getProcessName(), sealed)));
    }

    /**
     * The latitude, times 1e6, of a sealed record.
     */
    public static int latitudeOf(byte[] sealed) throws Exception {
        // For example, latitude 30.5 reads back as 30500000.
        return open(sealed).table(0).getInt(3);
    }

    /**
     * Opens the RSA-sealed AES key of an upload with the private key kept in the test data.
     */
    public static byte[] rsaDecrypt(byte[] sealed) throws Exception {
        // The key is a Base64 text resource on the test classpath. Flag 0 is the default Base64
        // alphabet.
        byte[] encoded = android.util.Base64.decode(IOUtil.readString(Sealed.class.getResourceAsStream("/rsa_private_key.b64")), 0);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded)));
        return cipher.doFinal(sealed);
    }
}
