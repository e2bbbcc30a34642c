/*
 * Encrypts a short byte array with RSA under a public key embedded as Base64-encoded X.509 text.
 * The one static call decodes the key, sets up a PKCS#1-padded cipher in encrypt mode and returns
 * the ciphertext, passing any parsing or cipher failure on as an exception.
 */
package com.amap.location.collection.utils;

import com.amap.location.support.security.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Seals the AES key of an upload for the collection server: RSA with PKCS#1 padding under the
 * server's 2048-bit public key.
 */
public class RSAUtil {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String ALGORITHM = "RSA";
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyZYkZLS5tMlG02Gsm4a5AQB0zOkKuW59pdyF"
            + "00phukXemAUCj0LGeX4DzgLuxsOUlze4umtNw1/n1Mue70K4u0lioVYUKdSa3/mqDU8qLZOzxwmBz88o"
            + "PQRsV8bYWQp7BQW4ZF9ZxBQwLrga4ZbgBfjVyKZKYwPfh9z25fatSG9eAG6p6kF4KNC0lyM1h8eLHJ9u"
            + "zc225aC8Rtxoe4a3IAvP4MJOcAnRuoljbfpZXi4Yb+OvGC8v9r5Z5wDQssQO6GLlEObCRQvaxCmyfRdI"
            + "eqKd3QWatCKWhnEM5+VaoIqQiKeZek2BA8aMuryCnJrOHUdpVUOFxYNIrIUndqDvHQIDAQAB";

    public static byte[] encrypt(byte[] data) throws Exception {
        // The key is decoded and parsed again on every call; flag 0 is
        // android.util.Base64.DEFAULT.
        PublicKey key = KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, 0)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // With PKCS#1 v1.5 padding the input may be at most the modulus length in bytes minus 11,
        // or doFinal throws; the output is always one block of the modulus length.
        return cipher.doFinal(data);
    }
}
