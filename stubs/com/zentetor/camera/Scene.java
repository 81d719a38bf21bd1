package com.zentetor.camera;

/**
 * Part of the stand-in cameras (Wi-Fi camera, USB camera, add-on camera, borescope): the one scene
 * they all look at, so that frames, measurements and snapshots agree. A wall at about 20 °C, a little
 * warmer towards the bottom, with a warm spot of about 60 °C that goes round once in 20 seconds.
 */
public class Scene {

    /** @return the scene's temperatures in Kelvin, row by row, at the given time */
    public static float[] kelvin(int width, int height, long millis) {
        double angle = 2 * Math.PI * (millis % 20000) / 20000.0;
        double cx = width * (0.5 + 0.3 * Math.cos(angle));
        double cy = height * (0.5 + 0.3 * Math.sin(angle));
        double radius = Math.max(1, Math.min(width, height) / 8.0);
        float[] k = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double d2 = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / (radius * radius);
                k[y * width + x] = (float) (293.15 + 2.0 * y / height + 40 * Math.exp(-d2));
            }
        }
        return k;
    }
}
