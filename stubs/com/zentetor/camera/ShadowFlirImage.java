package com.zentetor.camera;

import android.graphics.Bitmap;

import com.zentetor.engine.RadiometricJpeg;
import com.zentetor.engine.Render;
import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for the add-on camera's native library: a Robolectric shadow of the
 * natives of the SDK's FlirImage, which reopens a photo (a stand-in radiometric JPEG, see
 * RadiometricJpeg), turns it, renders it (its palette over its temperatures, twice the size of
 * the matrix) and saves it with the picture given as its visible image.
 */
@Implements(FlirImage.class)
public class ShadowFlirImage {

    private RadiometricJpeg mImage;

    @Implementation
    protected void loadImage(String path) {
        mImage = RadiometricJpeg.read(new File(path));
    }

    @Implementation
    protected static boolean isImageIR(String path) {
        return RadiometricJpeg.isRadiometric(new File(path));
    }

    @Implementation
    protected int getRawIRWidth() {
        return mImage == null ? 0 : mImage.width;
    }

    @Implementation
    protected int getRawIRHeight() {
        return mImage == null ? 0 : mImage.height;
    }

    @Implementation
    protected int getRenderedWidth() {
        return 2 * getRawIRWidth();
    }

    @Implementation
    protected int getRenderedHeight() {
        return 2 * getRawIRHeight();
    }

    @Implementation
    protected int getVisualWidth() {
        return getRenderedWidth();
    }

    @Implementation
    protected int getVisualHeight() {
        return getRenderedHeight();
    }

    @Implementation
    protected double getEmissivity() {
        return mImage == null ? Double.NaN : mImage.number("emissivity", Double.NaN);
    }

    @Implementation
    protected int getImageCreationDateInfo() {
        return mImage == null ? 0 : (int) mImage.number("date", 0);
    }

    @Implementation
    protected double getMinTemperature() {
        return mImage == null ? Double.NaN : Render.minMax(mImage.kelvin)[0];
    }

    @Implementation
    protected double getMaxTemperature() {
        return mImage == null ? Double.NaN : Render.minMax(mImage.kelvin)[1];
    }

    @Implementation
    protected String getPaletteName() {
        return mImage == null ? null : mImage.params.getProperty("palette");
    }

    /** Turns the matrix a quarter: 90 clockwise, -90 counter-clockwise. */
    @Implementation
    protected void rotateImage(int degrees) {
        if (mImage == null) {
            return;
        }
        int w = mImage.width;
        int h = mImage.height;
        float[] turned = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int tx = degrees > 0 ? h - 1 - y : y;
                int ty = degrees > 0 ? x : w - 1 - x;
                turned[ty * h + tx] = mImage.kelvin[y * w + x];
            }
        }
        mImage.kelvin = turned;
        mImage.width = h;
        mImage.height = w;
    }

    @Implementation
    protected void render(Bitmap out) {
        if (mImage != null) {
            float[] minMax = Render.minMax(mImage.kelvin);
            int[] argb = Render.scale(Render.thermal(mImage.kelvin, minMax[0], minMax[1], mImage.palette, false),
                    mImage.width, mImage.height, out.getWidth(), out.getHeight());
            out.setPixels(argb, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        }
    }

    @Implementation
    protected void save(String path, Bitmap snapshot) {
        if (mImage == null) {
            return;
        }
        int w = snapshot.getWidth();
        int h = snapshot.getHeight();
        int[] argb = new int[w * h];
        snapshot.getPixels(argb, 0, w, 0, 0, w, h);
        try {
            mImage.write(new File(path), argb, w, h);
        } catch (IOException e) {
            // the file stays as it was
        }
    }

    @Implementation
    protected void refreshSpotMeasurement(SpotMeasurement spot) {
        if (mImage != null) {
            ShadowFlirOneDevice.setTemperature(spot, ShadowFlirOne.kelvinAt(mImage.kelvin, mImage.width, mImage.height, spot.getX(), spot.getY()));
        }
    }
}
