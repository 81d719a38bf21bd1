package com.zentetor.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the stand-in for the native image library: reads the palette files shipped in
 * assets/palettes/ (text, '#' starts a comment, then 256 lines "red green blue", coldest first).
 */
public class Palettes {

    public static int[] gray() {
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) {
            p[i] = 0xFF000000 | (i << 16) | (i << 8) | i;
        }
        return p;
    }

    /** @return 256 ARGB colours, or null when the file holds no palette */
    public static int[] read(File file) {
        try {
            int[] p = new int[256];
            int n = 0;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || n == 256) {
                    continue;
                }
                String[] rgb = line.split("\\s+");
                p[n++] = 0xFF000000 | (Integer.parseInt(rgb[0]) << 16) | (Integer.parseInt(rgb[1]) << 8) | Integer.parseInt(rgb[2]);
            }
            return n == 256 ? p : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
