/*
 * Checks the byte and number conversions, hex and Base64 text, clamping and time formatting. The
 * worked values pin down byte order, truncation and the results for empty or malformed input.
 */
package com.amap.location.support.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DataTypeUtilTest {

    @Test
    public void numbersRoundTripBigEndian() {
        // 1234 is 0x04D2, so the big-endian bytes are 4 then 210.
        assertArrayEquals(new byte[]{4, (byte) 210}, DataTypeUtil.short2Bytes((short) 1234));
        // Reading starts at offset 1, so the bytes 0xff 0xfe give the short -2.
        assertEquals((short) -2, DataTypeUtil.bytes2Short(new byte[]{9, (byte) 0xff, (byte) 0xfe}, 1));
        assertArrayEquals(new byte[]{0, 0, 4, (byte) 210}, DataTypeUtil.int2Bytes(1234));
        assertEquals(-123456789, DataTypeUtil.bytes2Int(DataTypeUtil.int2Bytes(-123456789), 0));
        assertEquals(Long.MIN_VALUE + 7, DataTypeUtil.bytes2Long(DataTypeUtil.long2Bytes(Long.MIN_VALUE + 7), 0));
        // The byte is read unsigned, and int2OneByte keeps only the low byte 0x34 of 0x1234.
        assertEquals(200, DataTypeUtil.oneByte2Int((byte) 200));
        assertEquals((byte) 0x34, DataTypeUtil.int2OneByte(0x1234));
    }

    @Test
    public void digitalBytesTakeTheLowBytesInEitherOrder() {
        // false puts the low byte first and true puts the high byte first. Longer lengths pad with
        // zeros, as 256 over five bytes shows.
        assertArrayEquals(new byte[]{(byte) 210, 4}, DataTypeUtil.digital2bytes(1234, 2, false));
        assertArrayEquals(new byte[]{4, (byte) 210}, DataTypeUtil.digital2bytes(1234, 2, true));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0}, DataTypeUtil.digital2bytes(256L, 5, true));
        assertArrayEquals(new byte[]{(byte) 0xff}, DataTypeUtil.digital2bytes((short) -1, 1, false));
        try {
            // Five bytes exceed the four that an int holds, so the call is refused.
            DataTypeUtil.digital2bytes(1, 5, true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void hexStringsWithPrefixAndSeparator() {
        byte[] bytes = {1, (byte) 0xab, (byte) 0xff};
        assertEquals("0x01 0xab 0xff", DataTypeUtil.bytes2HexString(bytes, "0x", " "));
        // A null prefix or separator adds nothing to the output.
        assertEquals("01abff", DataTypeUtil.bytes2HexString(bytes, null, null));
        assertArrayEquals(bytes, DataTypeUtil.hexString2bytes("0x01 0xab 0xff", "0x", " "));
        assertArrayEquals(bytes, DataTypeUtil.hexString2bytes("01:ab:ff", null, ":"));
        // An empty array yields null rather than an empty string.
        assertNull(DataTypeUtil.bytes2HexString(new byte[0], null, null));
        try {
            // Three hex digits cannot form whole bytes.
            DataTypeUtil.hexString2bytes("01a", null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void boundaryProtectClampsEachType() {
        assertEquals(5, DataTypeUtil.boundaryProtect(9, 1, 5));
        assertEquals(1L, DataTypeUtil.boundaryProtect(-9L, 1L, 5L));
        assertEquals(2.5, DataTypeUtil.boundaryProtect(2.5, 1.0, 5.0), 0);
        assertEquals(1f, DataTypeUtil.boundaryProtect(0.5f, 1f, 5f), 0);
    }

    @Test
    public void formatTimeSwitchesPatterns() {
        // Setting the default time zone to UTC makes the epoch-based strings fixed. A null pattern
        // gives the yyyy-MM-dd HH:mm:ss:SSS form.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("1970-01-01 00:00:01:500", DataTypeUtil.formatTime(1500, null));
        // 86400000 ms is exactly one day after the epoch.
        assertEquals("1970/01/02", DataTypeUtil.formatTime(86400000L, "yyyy/MM/dd"));
    }

    @Test
    public void base64RoundTripAndMalformedInput() {
        // The encoding ends with a newline. Empty input decodes to an empty string, and the
        // malformed "a" gives null.
        assertEquals("aGVsbG8=\n", DataTypeUtil.strToBase64("hello"));
        assertEquals("hello", DataTypeUtil.base64ToStr(DataTypeUtil.strToBase64("hello")));
        assertEquals("", DataTypeUtil.base64ToStr(""));
        assertNull(DataTypeUtil.base64ToStr("a"));
    }
}
