package com.amap.location.support.security;

/**
 * Base64 with the flags of {@link android.util.Base64}, to which every call is handed on.
 */
public class Base64 {

    /**
     * Flags are android.util.Base64 flags; 0 is DEFAULT, which wraps encoded lines and pads.
     */
    public static byte[] decode(byte[] input, int flags) {
        return android.util.Base64.decode(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
