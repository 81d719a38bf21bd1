package com.zentetor.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.zentetor.engine.Palettes;
import com.zentetor.engine.RadiometricJpeg;
import com.zentetor.engine.Render;
import com.zentetor.flirone.sdk.FlirOne;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the stand-in for the add-on camera's native library (libflirone, loaded by FlirOne):
 * a Robolectric shadow of FlirOne's natives, and the state the library keeps for the connected
 * camera: the last frame's temperatures (decoded by ShadowDeviceConnection from what
 * AddOnCamera sends), the preview palette, the span and the emissivity. Frames and photos are
 * rendered through the image engine's stand-in (Render, Palettes); photos are stand-in
 * radiometric JPEGs (RadiometricJpeg).
 */
@Implements(FlirOne.class)
public class ShadowFlirOne {

    /** the DeviceConnection the SDK started the library with */
    static Object sConnection;
    static volatile float[] sKelvin;
    static int sWidth;
    static int sHeight;
    static String sPaletteName = "iron.pal";
    static int[] sPalette;
    /** the span set by the app, NaN while it adjusts to each frame */
    static double sSpanMin = Double.NaN;
    static double sSpanMax = Double.NaN;
    /** the span of the last frame rendered */
    static double sShownMin;
    static double sShownMax;
    static double sEmissivity = 0.95;

    @Resetter
    public static void reset() {
        sConnection = null;
        sKelvin = null;
        sPaletteName = "iron.pal";
        sPalette = null;
        sSpanMin = Double.NaN;
        sSpanMax = Double.NaN;
        sEmissivity = 0.95;
    }

    @Implementation
    protected static void start(@ClassName("com.zentetor.flirone.sdk.DeviceConnection") Object connection, String extStorageDir, String appVersion) {
        sConnection = connection;
    }

    @Implementation
    protected static void cleanup() {
        sKelvin = null;
    }

    /** @return the palette of the SDK's file name (the app's assets/palettes), gray when none */
    static int[] palette(String fileName) {
        try (InputStream in = ((Context) ReflectionHelpers.getField(sConnection, "mContext")).getAssets().open("palettes/" + fileName.toLowerCase())) {
            File file = File.createTempFile("palette", ".pal");
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            int[] palette = Palettes.read(file);
            file.delete();
            if (palette != null) {
                return palette;
            }
        } catch (IOException | RuntimeException e) {
            // no such palette
        }
        return Palettes.gray();
    }

    static void setPalette(String fileName) {
        sPaletteName = fileName;
        sPalette = palette(fileName);
    }

    static int[] palette() {
        if (sPalette == null) {
            sPalette = palette(sPaletteName);
        }
        return sPalette;
    }

    /** Renders temperatures (w x h) into outW x outH ARGB pixels, over the span set or their own. */
    static int[] render(float[] kelvin, int w, int h, int outW, int outH) {
        double min = sSpanMin;
        double max = sSpanMax;
        if (Double.isNaN(min)) {
            float[] minMax = Render.minMax(kelvin);
            min = minMax[0];
            max = minMax[1];
        }
        sShownMin = min;
        sShownMax = max;
        return Render.scale(Render.thermal(kelvin, min, max, palette(), false), w, h, outW, outH);
    }

    /** @return the temperature at (x, y) of a w-wide matrix, clamped to it */
    static double kelvinAt(float[] kelvin, int w, int h, int x, int y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        return kelvin[y * w + x];
    }

    /** Writes the last frame as a stand-in radiometric JPEG; @return whether it could. */
    static boolean capture(String path, double latitude, double longitude) {
        float[] kelvin = sKelvin;
        if (kelvin == null) {
            return false;
        }
        RadiometricJpeg image = new RadiometricJpeg(sWidth, sHeight, kelvin.clone());
        image.params.setProperty("emissivity", Double.toString(sEmissivity));
        image.params.setProperty("date", Long.toString(System.currentTimeMillis() / 1000));
        image.params.setProperty("camera", "Add-on camera");
        image.params.setProperty("palette", sPaletteName.replaceFirst("(?i)\\.pal$", ""));
        if (latitude != 0 || longitude != 0) {
            image.params.setProperty("gps.lat", Double.toString(latitude));
            image.params.setProperty("gps.lon", Double.toString(longitude));
        }
        image.palette = palette();
        try {
            image.write(new File(path), render(image.kelvin, sWidth, sHeight, sWidth, sHeight));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Fills a 1-pixel-wide bitmap with the palette, hottest at the top. */
    static void spanColors(Bitmap out) {
        int[] palette = palette();
        for (int y = 0; y < out.getHeight(); y++) {
            out.setPixel(0, y, palette[255 - y * 255 / Math.max(1, out.getHeight() - 1)]);
        }
    }
}
