package com.zentetor.engine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the native library's radiometric sequence (.csq) container. Layout
 * (DataOutputStream, big-endian):
 * <pre>
 *   4 bytes  "ZCSQ"
 *   int      frame count
 *   int      frequency in Hz (frames per second)
 *   per frame: int n, then n bytes of a stand-in radiometric JPEG (see RadiometricJpeg);
 *              its parameters date and dateOffsetMs give the frame's time
 * </pre>
 */
public class Sequence {

    private static final int MAGIC = 0x5A435351;

    /** @return {frame count, frequency}, or null when the file is no stand-in sequence */
    public static int[] header(String path) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (in.readInt() != MAGIC) {
                return null;
            }
            return new int[] { in.readInt(), in.readInt() };
        } catch (IOException e) {
            return null;
        }
    }

    /** @return the bytes of frame n (from 0), or null */
    public static byte[] frame(String path, int n) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (in.readInt() != MAGIC) {
                return null;
            }
            int count = in.readInt();
            in.readInt();
            if (n < 0 || n >= count) {
                return null;
            }
            for (int i = 0; i < n; i++) {
                in.skipNBytes(in.readInt());
            }
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return b;
        } catch (IOException e) {
            return null;
        }
    }
}
