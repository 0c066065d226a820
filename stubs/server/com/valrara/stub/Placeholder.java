// Part of the backend stand-in (see StubServer): plain one-colour placeholder pictures for the
// picture addresses the seed names, written as PNG without any imaging library.
package com.valrara.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * 纯色占位图（PNG）。颜色由名字决定，同一个名字总是同一种颜色。
 */
final class Placeholder {
    private Placeholder() {
    }

    static byte[] png(String name, int width, int height) throws IOException {
        int hash = name.hashCode();
        // 偏浅的颜色
        int r = 160 + ((hash >> 16) & 0x5f);
        int g = 160 + ((hash >> 8) & 0x5f);
        int b = 160 + (hash & 0x5f);

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // 过滤方式：无
            for (int x = 0; x < width; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
        deflater.write(raw.toByteArray());
        deflater.close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.writeByte(8);  // 每通道 8 位
        h.writeByte(2);  // RGB
        h.writeByte(0);
        h.writeByte(0);
        h.writeByte(0);
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        out.flush();
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
