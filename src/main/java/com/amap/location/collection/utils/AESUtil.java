/*
 * Derives a 16-byte AES key from a text key and encrypts data with AES in CBC mode with PKCS5
 * padding. encrypt calls createKey, which pads or truncates the text to 16 characters and hands it
 * to getSHA1. getSHA1 hashes the text and keeps the first 16 hex digits as the key bytes, while
 * getIV rebuilds the same IV on every call from an embedded encoded string.
 */
package com.amap.location.collection.utils;

import com.amap.location.support.security.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";
    private static final int KEY_LENGTH = 16;


    /**
     * Example: "abc" becomes "abc" followed by thirteen "0" characters, and a 20-character key
     * keeps only its first 16 characters. A null key is treated as empty and padded the same way.
     */
    public static byte[] createKey(String key) throws Exception {
        key = key == null ? "" : key;
        StringBuilder sb = new StringBuilder(KEY_LENGTH);
        sb.append(key);
        while (sb.length() < KEY_LENGTH) {
            sb.append("0");
        }
        if (sb.length() > KEY_LENGTH) {
            sb.setLength(KEY_LENGTH);
        }
        return getSHA1(sb.toString());
    }

    public static byte[] encrypt(String key, byte[] cleartext) throws Exception {
        byte[] rawKey = createKey(key);
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, ALGORITHM);
        IvParameterSpec iv = new IvParameterSpec(getIV());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        return cipher.doFinal(cleartext);
    }

    private static byte[] getIV() {
        String b64Data = "16,16,18,77,15,911,121,77,121,911,38,77,911,99,86,67,611,96," +
                "48,77,84,911,38,67,021,301,86,67,611,98,48,77,511,77,48,97,511,58,48,97," +
                "511,84,501,87,511,96,48,77,221,911,38,77,121,37,86,67,25,301,86,67,021,96," +
                "86,67,021,701,86,67,35,56,86,67,611,37,221,87";
        // Decodes in two rounds: reverse the comma list, parse each entry as a signed byte, and
        // Base64-decode those bytes with flag 2. The decoded text is then reversed and its
        // comma-separated entries are parsed as the IV bytes.
        String b64 = new StringBuffer(b64Data).reverse().toString();
        String[] b64Codes = b64.split(",");

        byte[] data = new byte[b64Codes.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = Byte.parseByte(b64Codes[i]);
        }
        data = Base64.decode(data, 2);
        String reverse = new StringBuffer(new String(data)).reverse().toString();

        String[] ivCodes = reverse.split(",");
        byte[] bytes = new byte[ivCodes.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Byte.parseByte(ivCodes[i]);
        }
        return bytes;
    }

    private static byte[] getSHA1(String input) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
        // getBytes uses the platform default charset, so a key with non-ASCII characters can hash
        // differently on devices with other defaults.
        messageDigest.update(input.getBytes());
        byte[] digestdata = messageDigest.digest();

        StringBuilder sha1StrBuff = new StringBuilder();
        for (int i = 0; i < digestdata.length; i++) {
            int intValue = digestdata[i];
            // Maps the signed byte into 0..255, so -1 becomes 255 and prints as ff. Values below
            // 16 get a leading zero, so every byte yields exactly two hex digits.
            if (intValue < 0) {
                intValue += 256;
            }
            if (intValue < 16) {
                sha1StrBuff.append("0");
            }
            sha1StrBuff.append(Integer.toHexString(intValue));
        }
        // SHA-1 yields 20 bytes, or 40 hex digits. Only the first 16 digits are kept, and their
        // ASCII bytes form a 128-bit AES key.
        if (sha1StrBuff.length() > KEY_LENGTH) {
            sha1StrBuff.setLength(KEY_LENGTH);
        }
        return sha1StrBuff.toString().getBytes();
    }

}
