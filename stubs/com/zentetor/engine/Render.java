package com.zentetor.engine;

import java.util.Arrays;

/**
 * Part of the stand-in for the native image library: turns a temperature matrix into ARGB
 * pixels with a palette and a span, and mixes in the visual photo for the fusion modes.
 */
public class Render {

    /** Gray picture of the matrix over its own min..max, the visible JPEG of a new file. */
    public static int[] gray(RadiometricJpeg image) {
        float[] mm = minMax(image.kelvin);
        return thermal(image.kelvin, mm[0], mm[1], Palettes.gray(), false);
    }

    public static float[] minMax(float[] k) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float v : k) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return new float[] { min, max };
    }

    public static int colorIndex(float kelvin, double min, double max) {
        if (max <= min) {
            return kelvin < min ? 0 : 255;
        }
        int i = (int) Math.round((kelvin - min) / (max - min) * 255);
        return Math.max(0, Math.min(255, i));
    }

    public static int[] thermal(float[] k, double min, double max, int[] palette, boolean reversed) {
        int[] out = new int[k.length];
        for (int i = 0; i < k.length; i++) {
            int c = colorIndex(k[i], min, max);
            out[i] = palette[reversed ? 255 - c : c];
        }
        return out;
    }

    /** The pixels of a decoded picture ({width, height, pixels...}, from RadiometricJpeg.decode) at w x h. */
    public static int[] scale(int[] picture, int w, int h) {
        return scale(Arrays.copyOfRange(picture, 2, picture.length), picture[0], picture[1], w, h);
    }

    /** Nearest-neighbour scaling of ARGB pixels. */
    public static int[] scale(int[] src, int sw, int sh, int w, int h) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = y * sh / h;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = src[sy * sw + x * sw / w];
            }
        }
        return out;
    }

    public static int mix(int a, int b, float alpha) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - alpha) + ((b >> 16) & 0xFF) * alpha);
        int g = (int) (((a >> 8) & 0xFF) * (1 - alpha) + ((b >> 8) & 0xFF) * alpha);
        int bl = (int) ((a & 0xFF) * (1 - alpha) + (b & 0xFF) * alpha);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    private static int luma(int c) {
        return (((c >> 16) & 0xFF) * 3 + ((c >> 8) & 0xFF) * 6 + (c & 0xFF)) / 10;
    }

    /** Adds the edges of the photo (times alpha) to the thermal picture. */
    public static int[] msx(int[] ir, int[] photo, int w, int h, float alpha) {
        int[] out = new int[ir.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int edge = 0;
                if (x > 0 && y > 0 && x < w - 1 && y < h - 1) {
                    edge = 4 * luma(photo[i]) - luma(photo[i - 1]) - luma(photo[i + 1]) - luma(photo[i - w]) - luma(photo[i + w]);
                }
                int add = (int) (edge * alpha / 4);
                int r = clamp(((ir[i] >> 16) & 0xFF) + add);
                int g = clamp(((ir[i] >> 8) & 0xFF) + add);
                int b = clamp((ir[i] & 0xFF) + add);
                out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
