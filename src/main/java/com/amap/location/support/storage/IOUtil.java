/*
 * Static stream helpers: copy, readBytes and readString read to end of stream through a
 * 1024-element buffer, writeString encodes text as UTF-8, and closeQuietly closes while ignoring
 * errors. None of them closes the streams passed in.
 */
package com.amap.location.support.storage;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class IOUtil {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Catches Throwable, not just IOException, so even runtime errors from close are
                // dropped.
                closeable.close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }


    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buf = new byte[1024];
        int len = 0;
        // Stops only when read returns -1; a zero-length read writes nothing and loops again.
        while ((len = inputStream.read(buf)) >= 0) {
            outputStream.write(buf, 0, len);
        }
        outputStream.flush();
    }


    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteStream.write(buffer, 0, len);
            }
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray after the finally
            // block still returns every byte collected.
            closeQuietly(byteStream);
        }
        return byteStream.toByteArray();
    }


    public static String readString(InputStream inputStream) throws IOException {
        InputStreamReader reader = new InputStreamReader(inputStream, "utf-8");
        StringBuilder stringBuilder = new StringBuilder();
        char[] buf = new char[1024];
        int len = 0;
        while ((len = reader.read(buf)) >= 0) {
            stringBuilder.append(buf, 0, len);
        }
        return stringBuilder.toString();
    }


    public static void writeString(OutputStream outputStream, String content) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, "utf-8");
        writer.write(content);
        // Flush pushes the writer's buffered bytes into outputStream without closing it.
        writer.flush();
    }
}
