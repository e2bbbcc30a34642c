/*
 * Checks the stream helpers: copying bytes, reading to the end of a stream, writing a string and
 * reading it back, and closing without ever throwing.
 */
package com.amap.location.support.storage;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class IOUtilTest {

    @Test
    public void streamsCopyAndReadToTheEnd() throws IOException {
        // 3000 bytes filled with (byte) i, cycling through every byte value several times.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtil.copy(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
        assertArrayEquals(data, IOUtil.readBytes(new ByteArrayInputStream(data)));

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Non-ASCII characters check that writeString and readString agree on the text encoding.
        IOUtil.writeString(text, "位置 fix");
        assertEquals("位置 fix", IOUtil.readString(new ByteArrayInputStream(text.toByteArray())));
    }

    @Test
    public void closeQuietlySwallowsFailures() {
        // Both a null argument and a close that throws must return without an exception.
        IOUtil.closeQuietly(null);
        IOUtil.closeQuietly(new Closeable() {
            @Override
            public void close() throws IOException {
                throw new IOException("closed");
            }
        });
    }
}
