package com.amap.location.support.util;

import com.amap.location.support.security.Base64;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 提供一些基础数据类型的转换??
 */
public class DataTypeUtil {

    private static SimpleDateFormat sdf;
    private static String sLastSdfPattern;

    /*
    数据类型转换??
     */

    /**
     * 将 short 转化为 byte[]<br/>
     * 长度固定为 2 字节<br/>
     * 例如 1 转化为 {0,1}<br/>
     * 1234 转化为 {4,210}
     *
     * @param value : short 数值
     * @return : {@link byte[]}
     */
    public static byte[] short2Bytes(short value) {
        // Big-endian: index 0 holds the high byte, e.g. 1234 (0x04D2) gives {0x04, 0xD2} = {4,
        // -46} as signed Java bytes.
        final byte[] temp = new byte[2];
        for (int i = 0; i < temp.length; i++) {
            final int offset = (temp.length - 1 - i) * 8;
            temp[i] = (byte) ((value >> offset) & 0xff);
        }
        return temp;
    }


    /**
     * 将 {@link byte[]} 中，从 startIndex 开始的 2 个字节(short)，转换成 short<br/>
     * 例如参数为 {1,2,3,4,5} ,startIndex = 0, 返回结果为 (1 << 8) + (2 << 0);<br/>
     *
     * @param bytes      : {@link byte[]}
     * @param startIndex : index start index, 起始下标
     */
    public static short bytes2Short(byte[] bytes, int startIndex) {
        // Needs bytes.length >= startIndex + 2, otherwise ArrayIndexOutOfBoundsException.
        short result = 0;
        for (int i = 0; i < 2; i++) {
            // Shift before OR so the first byte ends up as the high byte; the mask stops sign
            // extension of negative bytes.
            result = (short) (result << 8);
            result = (short) (result | (bytes[startIndex + i] & 0xff));
        }
        return result;
    }


    /**
     * 获取 byte 变量低 8 位，转换到 int<br/>
     *
     * @param data
     * @return
     */
    public static int oneByte2Int(byte data) {
        return data & 0xff;
    }

    /**
     * 获取 int 变量低 8 位，并转化为 byte<br/>
     *
     * @param data
     * @return
     */
    public static byte int2OneByte(int data) {
        return (byte) (data & 0xff);
    }

    /**
     * 将 int 转化为 byte[]<br/>
     * 长度固定为 4 字节<br/>
     * 例如 1 转化为 {0,0,0,1}<br/>
     * 1234 转化为 {0,0,4,210}
     *
     * @param value : int 数值
     * @return : {@link byte[]}
     */
    public static byte[] int2Bytes(int value) {
        final byte[] temp = new byte[4];
        for (int i = 0; i < temp.length; i++) {
            final int offset = (temp.length - 1 - i) * 8;
            temp[i] = (byte) ((value >> offset) & 0xff);
        }
        return temp;
    }


    /**
     * 将 {@link byte[]} 中，从 startIndex 开始的 4 个字节(int)，转换成 int<br/>
     * 例如参数为 {1,2,3,4,5} ,startIndex = 0, 返回结果为 (1 << 24) + (2 << 16) + (3 << 8) + 4<br/>
     * 返回计算后的(int)结果<br/>
     *
     * @param bytes      : {@link byte[]}
     * @param startIndex : index 起始下标
     */
    public static int bytes2Int(byte[] bytes, int startIndex) {
        // Needs four bytes from startIndex; {0,0,4,210} decodes back to 1234.
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) | (bytes[startIndex + i] & 0xff);
        }
        return result;
    }

    /**
     * 将 long 转化为 byte[]<br/>
     * 长度固定为 8 字节<br/>
     * 例如 1 转化为 {0,0,0,0,0,0,0,1}<br/>
     * 1234 转化为 {0,0,0,0,0,0,4,210}
     *
     * @param value : long 数值
     * @return : {@link byte[]}
     */
    public static byte[] long2Bytes(long value) {
        final byte[] temp = new byte[8];
        for (int i = 0; i < temp.length; i++) {
            final int offset = (temp.length - 1 - i) * 8;
            temp[i] = (byte) ((value >> offset) & 0xff);
        }
        return temp;
    }


    /**
     * 将 {@link byte[]} 中，从 startIndex 开始的 8 个字节(long)，转换成 long<br/>
     * 返回计算后的(long)结果<br/>
     *
     * @param bytes      : {@link byte[]}
     * @param startIndex : index 起始下标
     */
    public static long bytes2Long(byte[] bytes, int startIndex) {
        // Needs eight bytes from startIndex; big-endian like long2Bytes.
        long result = 0;
        for (int i = 0; i < 8; i++) {
            result = (result << 8) | (bytes[startIndex + i] & 0xff);
        }
        return result;
    }

    /**
     * 进行 16 进制字符串和字节数组之间的转??<br/>
     * 每个字节转换为两位 16 进制字符<br/>
     *
     * @param bArray     : 字节数组
     * @param type       : 每个字节前的前缀, null 为无前缀
     * @param groupRegex : 每组之间的分隔符, null 为不分隔
     * @return 16 进制字符串
     */
    public static String bytes2HexString(byte[] bArray, String type, String groupRegex) {
        final StringBuilder sb = new StringBuilder();

        // Null or empty input yields null, not an empty string.
        if (bArray == null || bArray.length <= 0) {
            return null;
        }

        for (int i = 0; i < bArray.length; ++i) {
            // Masking with 0xff turns a negative byte like -1 into "ff" instead of "ffffffff".
            final String tempStr = Integer.toHexString(bArray[i] & 0xff);
            if (type != null && type.length() > 0) {
                sb.append(type);
            }
            if (tempStr.length() < 2) {
                sb.append("0");
            }
            sb.append(tempStr);
            // The separator is only placed between groups, so the output has no trailing
            // separator.
            if (groupRegex != null && groupRegex.length() > 0 && i < bArray.length - 1) {
                sb.append(groupRegex);
            }
        }
        return sb.toString();
    }

    /**
     * 将??16 进制字符串反转成字节数??<br/>
     * 16 进制字符串必须是满足规则的<br/>
     *
     * @param str        : 16 进制字符串
     * @param type       : 每个字节前的前缀, null 为无前缀
     * @param groupRegex : 每组之间的分隔符, null 为不分隔
     */
    public static byte[] hexString2bytes(String str, String type, String groupRegex) {
        int typeLen = 0;
        int spaceLen = 0;
        // Each group is prefix + 2 hex digits + separator, e.g. prefix "0x" and separator " " give
        // len 5.
        int len = 2;
        if (type != null && type.length() > 0) {
            typeLen = type.length();
            len += typeLen;
        }
        if (groupRegex != null && groupRegex.length() > 0) {
            spaceLen = groupRegex.length();
            len += spaceLen;
        }

        // The last group lacks a separator, so spaceLen is added back: "0x01 0x02" is 9 chars,
        // (9+1)/5 = 2 bytes.
        if (((str.length() + spaceLen) % len) != 0) {
            throw new IllegalArgumentException("str 是不满足在规则的");
        }
        final int resultLen = (str.length() + spaceLen) / len;
        final byte[] temp = new byte[resultLen];
        int i = 0;
        // 每组从前缀之后开始取两位 16 进制字符
        for (int j = typeLen; j < str.length(); j += len, i++) {
            // Only the prefix length is skipped; prefix and separator text are never checked
            // against the arguments.
            final String subStr = str.substring(j, j + 2);
            // parseInt accepts values up to "ff"; casting to byte wraps 0x80..0xff to negative
            // values.
            temp[i] = (byte) Integer.parseInt(subStr, 16);
        }
        if (i < resultLen) {
            throw new IllegalArgumentException("str 是不满足在规则的, 这是不可能的");
        }
        return temp;
    }

    /**
     * 将 数字 转化为 byte[]<br/>
     *
     * @param digital:  数字
     * @param width:    byte 数组长度
     * @param bigEndian 大端序
     * @return : {@link byte[]}
     */
    public static byte[] digital2bytes(int digital, int width, boolean bigEndian) {
        // Width 0 returns an empty array; widths above the type size are rejected.
        if (width < 0 || width > 4) {
            throw new IllegalArgumentException("width 应该在 0-4 之间");
        }

        final byte[] temp = new byte[width];
        for (int i = 0; i < temp.length; i++) {
            // Little-endian by default: index 0 holds the lowest byte, so 1234 with width 2 gives
            // {210, 4}.
            int offset = 8 * i;
            if (bigEndian) {
                // Big-endian keeps the low width bytes, most significant first; higher bytes are
                // dropped when width is smaller than the type.
                offset = (temp.length - 1 - i) * 8;
            }
            temp[i] = (byte) ((digital >> offset) & 0xff);
        }
        return temp;
    }

    /**
     * 将 数字 转化为 byte[]<br/>
     *
     * @param digital:  数字
     * @param width:    byte 数组长度
     * @param bigEndian 大端序
     * @return : {@link byte[]}
     */
    public static byte[] digital2bytes(long digital, int width, boolean bigEndian) {
        if (width < 0 || width > 8) {
            throw new IllegalArgumentException("width 应该在 0-8 之间");
        }

        final byte[] temp = new byte[width];
        for (int i = 0; i < temp.length; i++) {
            int offset = 8 * i;
            if (bigEndian) {
                offset = (temp.length - 1 - i) * 8;
            }

            temp[i] = (byte) ((digital >> offset) & 0xff);
        }
        return temp;
    }

    /**
     * 将 数字 转化为 byte[]<br/>
     *
     * @param digital:  数字
     * @param width:    byte 数组长度
     * @param bigEndian 大端序
     * @return : {@link byte[]}
     */
    public static byte[] digital2bytes(short digital, int width, boolean bigEndian) {
        if (width < 0 || width > 2) {
            throw new IllegalArgumentException("width 应该在 0-2 之间");
        }

        final byte[] temp = new byte[width];

        for (int i = 0; i < temp.length; i++) {
            int offset = 8 * i;
            if (bigEndian) {
                offset = (temp.length - 1 - i) * 8;
            }
            temp[i] = (byte) ((digital >> offset) & 0xff);
        }
        return temp;
    }

    /*
    边界保护
     */

    /**
     * 边界保护<br/>
     *
     * @param value : double 值
     */
    public static double boundaryProtect(double value, double min, double max) {
        // Assumes min <= max; otherwise a value below min still returns min even though it exceeds
        // max.
        double result = value;
        if (value < min) {
            result = min;
        } else if (value > max) {
            result = max;
        }
        return result;
    }

    /**
     * 边界保护<br/>
     *
     * @param value : int 值
     */
    public static int boundaryProtect(int value, int min, int max) {
        int result = value;
        if (value < min) {
            result = min;
        } else if (value > max) {
            result = max;
        }
        return result;
    }


    /**
     * 边界保护<br/>
     *
     * @param value : long 值
     */
    public static long boundaryProtect(long value, long min, long max) {
        long result = value;
        if (value < min) {
            result = min;
        } else if (value > max) {
            result = max;
        }
        return result;
    }

    /**
     * 边界保护<br/>
     *
     * @param value : float 值
     */
    public static float boundaryProtect(float value, float min, float max) {
        // NaN fails both comparisons and is returned unchanged.
        float result = value;
        if (value < min) {
            result = min;
        } else if (value > max) {
            result = max;
        }
        return result;
    }

    /**
     * 格式化日??
     *
     * @param millis
     * @param pattern
     * @return
     */
    public synchronized static String formatTime(long millis, String pattern) {
        // Null or empty pattern falls back to millisecond precision.
        if (pattern == null || pattern.length() == 0) {
            pattern = "yyyy-MM-dd HH:mm:ss:SSS";
        }
        if (sdf == null) {
            //初始化时
            try {
                // An invalid first pattern leaves sdf null, so later calls keep retrying creation
                // and return "NULL" until one succeeds.
                sdf = new SimpleDateFormat(pattern, Locale.CHINA);
                sLastSdfPattern = pattern;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (!pattern.equals(sLastSdfPattern)) {
                // applyPattern may throw for an invalid pattern; that exception reaches the
                // caller, and sLastSdfPattern is left unchanged.
                sdf.applyPattern(pattern);
                sLastSdfPattern = pattern;
            }
        }

        // Zero or negative millis mean "now".
        if (millis <= 0) {
            millis = System.currentTimeMillis();
        }

        return sdf == null ? "NULL" : sdf.format(millis);
    }


    public static String strToBase64(String str) {
        if (str == null || str.length() == 0) return str;
        // Uses the platform default charset both here and in base64ToStr; the two only round-trip
        // when the default is the same on both sides.
        return Base64.encodeToString(str.getBytes(), 0);
    }

    public static String base64ToStr(String content) {
        if (content == null || content.length() == 0) return content;
        try {
            byte[] data = Base64.decode(content, 0);
            return new String(data);
        } catch (Exception e) {
            // Malformed Base64 returns null instead of throwing.
            return null;
        }

    }
}
