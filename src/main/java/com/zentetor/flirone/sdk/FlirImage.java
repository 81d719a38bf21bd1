package com.zentetor.flirone.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.text.format.DateFormat;

import com.zentetor.resources.AppResources;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class FlirImage {
    /**
     * Count per measurement type, not in total; loadMeasurements creates 8 of each of 4 types, so
     * 32 entries.
     */
    public static final int MAX_MEASUREMENTS = 8;
    /**
     * These values go unchanged to setFusionMode; 1 and 2 are not defined here.
     */
    public static final int FUSION_MODE_THERMAL = 0;
    public static final int FUSION_MODE_MSX = 3;
    public static final int FUSION_MODE_DC = 4;

    private String mLoadedPath;

    private List<Measurement> mMeasurements;

    private Context mContext;

    FlirImage(Context context) {
        mContext = context;
    }

    public String getLoadedFile() {
        return mLoadedPath;
    }

    public String getLoadedFilename() {
        // Returns the file name part of the loaded path
        int index = mLoadedPath.lastIndexOf(String.valueOf(System.getProperty("file.separator", "/").charAt(0)));
        // No separator means the path is a bare name and is returned whole; "/sdcard/a/b.jpg"
        // gives "b.jpg". load must have been called first.
        if (index < 0) {
            return mLoadedPath;
        }
        return mLoadedPath.substring(index + 1, mLoadedPath.length());
    }

    public void load(String path) {
        // The path is stored before loading so getLoadedFile and getLocation see it as soon as
        // loading runs.
        mLoadedPath = path;
        loadImage(path);
        // Must follow loadImage: measurements, and the raw IR size used for line measurements, are
        // read from the loaded image.
        loadMeasurements();
    }

    /**
     * Set the fusion mode. Should be one of FUSION_MODE_THERMAL, FUSION_MODE_MSX or FUSION_MODE_DC.
     *
     * @param mode Fusion mode integer.
     *
     * @see com.zentetor.flirone.sdk.FlirImage#FUSION_MODE_DC
     * @see com.zentetor.flirone.sdk.FlirImage#FUSION_MODE_MSX
     * @see com.zentetor.flirone.sdk.FlirImage#FUSION_MODE_THERMAL
     */
    public native void setFusionMode(int mode);

    /**
     * Return the fusion mode currently set for the loaded image.
     *
     * Will be one of FUSION_MODE_THERMAL, FUSION_MODE_MSX or FUSION_MODE_DC.
     *
     * @return The fusion mode.
     *
     * @see com.zentetor.flirone.sdk.FlirImage#FUSION_MODE_DC
     * @see com.zentetor.flirone.sdk.FlirImage#FUSION_MODE_MSX
     * @see com.zentetor.flirone.sdk.FlirImage#FUSION_MODE_THERMAL
     */
    public native int getFusionMode();

    /**
     * Return the palette name that is currently set for the loaded image.
     *
     * @return The palette name.
     */
    public native String getPaletteName();


    public void setPalette(PaletteManager.Palette palette) {
        // palette must not be null; only its file name reaches the native side.
        setPalette(palette.getFileName());
    }

    /**
     * Set the palette of the loaded image.
     *
     * @param paletteFileName The filename of the palette.
     */
    public native void setPalette(String paletteFileName);

    /**
     * Get the currently used palette.
     * @return the currently used palette, the default palette if no palette matches the current name
     */
    public PaletteManager.Palette getPalette() {
        // A name with no matching Palette falls back to the default instead of returning null.
        PaletteManager.Palette p = PaletteManager.getPaletteForName(getPaletteName());
        return p == null ? PaletteManager.Palette.getDefault() : p;
    }

    /**
     * Reverse the current palette.
     */
    public native void reversePalette();

    /**
     * Set the temperature-span to color for the palette.
     *
     * @param minimum Minimum temperature for palette.
     * @param maximum Maximum temperature for palette.
     */
    public native void setPaletteTemperatureSpan(double minimum, double maximum);

    /**
     * Get the minimum temperature in the loaded image.
     *
     * @return The minimum temperature.
     */
    public native double getMinTemperature();

    /**
     * Get the maximum temperature in the loaded image.
     *
     * @return The maximum temperature.
     */
    public native double getMaxTemperature();

    /**
     * Get the minimum temperature in the span of the loaded image.
     *
     * @return The minimum temperature.
     */
    public native double getSpanMinTemperature();

    /**
     * Get the maximum temperature in the span of the loaded image.
     *
     * @return The maximum temperature.
     */
    public native double getSpanMaxTemperature();

    /**
     * Get the list of measurements currently in the image.
     *
     * The list holds 8 measurements of each type and can't be modified.
     *
     * @return List of measurements.
     */
    public List<Measurement> getMeasurements() {
        // Null until load has run; afterwards the same unmodifiable 32-entry list until the next
        // load.
        return mMeasurements;
    }

    /**
     * Calculates the values for all measurements.
     */
    public void refreshMeasurements() {
        // Requires a prior load. Entries of any other Measurement subtype are skipped.
        for (Measurement m : mMeasurements) {
            if (m instanceof SpotMeasurement) {
                refreshSpotMeasurement((SpotMeasurement)m);
            }
            else if (m instanceof RectMeasurement) {
                refreshRectMeasurement((RectMeasurement)m);
            }
            else if (m instanceof CircleMeasurement) {
                refreshCircleMeasurement((CircleMeasurement)m);
            }
            else if (m instanceof LineMeasurement) {
                refreshLineMeasurement((LineMeasurement)m);
            }
        }
    }

    public Location getLocation() {
        float lat = 0;
        float lon = 0;

        // Latitude and longitude stay at Location's default 0,0 when the file has no GPS tags or
        // its EXIF can't be read.
        Location loc = new Location("FLIR");
        try {
            ExifInterface exifInterface = new ExifInterface(getLoadedFile());
            float[] latLong = new float[2];
            boolean hasLatLong = exifInterface.getLatLong(latLong);

            if (hasLatLong) {
                lat = latLong[0];
                lon = latLong[1];
                loc.setLatitude(lat);
                loc.setLongitude(lon);
            }
        }
        catch (IOException ie) {
            // A read failure is only logged, so the caller gets the same result as for a file
            // without GPS tags.
            System.err.println("Failed to load exif data, " + ie.getMessage());
        }

        return loc;
    }

    /**
     * Get the date this image was created at.
     *
     * @return The date in a user friendly format.
     */
    public String getImageCreationDate() {
        // The native int is widened to long here, so the multiply below can't overflow int;
        // 1,500,000,000 s becomes 1,500,000,000,000 ms.
        long data = getImageCreationDateInfo();
        Date d = new Date(data * 1000);
        // The pattern comes from a string resource, so the output format follows the app's
        // resources and locale.
        return (String) DateFormat.format(mContext.getString(AppResources.StringResources.flir_image_date_format), d);
    }

    /**
     * Check if the image at the given path is thermal (IR).
     *
     * @param path To check.
     * @return True if the image is an IR photo.
     */
    public static native boolean isImageIR(String path);

    /**
     * Check if there are any issues with the image (or rather, the camera data).
     *
     * @return True if the image is unstable.
     */
    public native boolean isImageUnstable();

    /**
     * Rotate the image in given direction.
     *
     * @param degrees Must be 90 or -90.
     */
    public void rotate(int degrees) {
        // Only +90 or -90 pass; 180 takes two calls. Math.abs(Integer.MIN_VALUE) stays negative,
        // so it is rejected too.
        if (Math.abs(degrees) != 90)
            throw new IllegalArgumentException("Can only rotate in 90 degree steps");

        rotateImage(degrees);
    }

    public native void save(String path, Bitmap snapshot);

    public static FlirImage getInstance(Context context) {
        if (mInstance != null)
            return mInstance;

        // Only the first caller's context is kept, and as its application context, so the static
        // instance holds no Activity.
        mInstance = new FlirImage(context.getApplicationContext());
        return mInstance;
    }

    /**
     * Render the loaded image and return it as a Bitmap.
     *
     * @return The loaded image.
     */
    public Bitmap render() {
        // The bitmap is sized from the rendered dimensions of the loaded image, and the native
        // render fills it in place.
        Bitmap b = Bitmap.createBitmap(getRenderedWidth(), getRenderedHeight(), Bitmap.Config.ARGB_8888);
        render(b);
        return b;
    }

    /**
     * Fill the given bitmap, which must be 1px wide, with the IR color bar.
     *
     * @param out Bitmap to fill.
     */
    public final void renderIRScale(Bitmap out) {
        // Any width but exactly 1 is rejected before the native fill.
        if (out.getWidth() != 1)
            throw new IllegalArgumentException("Bitmap must be 1px wide");

        getSpanColor(out);
    }

    /**
     * Get the creation date. Internal use only!
     *
     * @return Creation date of the image in seconds since the epoch.
     */
    protected native int getImageCreationDateInfo();

    protected native void render(Bitmap out);

    /**
     * Get the colors for the span-bar. Internal use only!
     */
    protected native void getSpanColor(Bitmap out);

    /**
     * Get the VisualWidth for the source image.
     *
     * @return The width.
     */
    public native int getVisualWidth();

    /**
     * Get the VisualHeight for the source image.
     *
     * @return The height.
     */
    public native int getVisualHeight();

    /**
     * Get the emissivity of the current loaded file.
     *
     * @return The emissivity, a double-value.
     */
    public native double getEmissivity();

    /**
     *
     * @return The width.
     */
    public native int getRawIRWidth();

    /**
     *
     * @return The height.
     */
    public native int getRawIRHeight();

    /**
     *
     * @return The width.
     */
    public native int getRenderedWidth();

    /**
     *
     * @return The height.
     */
    public native int getRenderedHeight();

    /**
     * Load image at given path into memory as primary image. Internal use only!
     *
     * @param path Path of source image.
     */
    protected native void loadImage(String path);

    /**
     * Load given measurement from image.
     *
     * @param spot Measurement to load.
     */
    protected native void loadSpotMeasurement(SpotMeasurement spot);

    /**
     * Load given measurement from image.
     *
     * @param rect Measurement to load.
     */
    protected native void loadRectMeasurement(RectMeasurement rect);

    /**
     * Load given measurement from image.
     *
     * @param ellipse Measurement to load.
     */
    protected native void loadCircleMeasurement(CircleMeasurement ellipse);

    /**
     * Load given measurement from image.
     *
     * @param line Measurement to load.
     */
    protected native void loadLineMeasurement(LineMeasurement line);

    /**
     * Refresh given measurement from image.
     *
     * @param spot Measurement to refresh.
     */
    protected native void refreshSpotMeasurement(SpotMeasurement spot);

    /**
     * Refresh given measurement from image.
     *
     * @param rect Measurement to refresh.
     */
    protected native void refreshRectMeasurement(RectMeasurement rect);

    /**
     * Refresh given measurement from image.
     *
     * @param ellipse Measurement to refresh.
     */
    protected native void refreshCircleMeasurement(CircleMeasurement ellipse);

    /**
     * Refresh given measurement from image.
     *
     * @param line Measurement to refresh.
     */
    protected native void refreshLineMeasurement(LineMeasurement line);

    /**
     * Rotate the image in given direction. Internal use only.
     *
     * @param degrees Must be 90 or -90.
     */
    protected native void rotateImage(int degrees);

    /**
     * Fill current object with the existing measurements, 8 of each type.
     */
    protected final void loadMeasurements() {
        List<Measurement> m = new ArrayList<Measurement>();

        for (int i = 0; i < FlirImage.MAX_MEASUREMENTS; ++i) {
            // Measurement numbers run 1 to 8, not 0 to 7.
            SpotMeasurement spot = new SpotMeasurement(i + 1);
            loadSpotMeasurement(spot);
            m.add(spot);

            CircleMeasurement circle = new CircleMeasurement(i + 1);
            loadCircleMeasurement(circle);
            m.add(circle);

            RectMeasurement rect = new RectMeasurement(i + 1);
            loadRectMeasurement(rect);
            m.add(rect);

            // Line measurements also get the raw IR bounds of the loaded image.
            LineMeasurement line = new LineMeasurement(i + 1, getRawIRWidth(), getRawIRHeight());
            loadLineMeasurement(line);
            m.add(line);
        }

        // Callers can't add or remove entries, but the measurement objects stay mutable so
        // refreshMeasurements can update them in place.
        mMeasurements = Collections.unmodifiableList(m);
    }

    /**
     * Set once by getInstance and then shared by every caller.
     */
    private static FlirImage mInstance;

    // Creates a bitmap; format 8888 gives ARGB_8888, anything else RGB_565
    private static final Bitmap jCreateBitmap(int width, int height, int colorFormat) {
        final Bitmap.Config cfg = colorFormat == 8888 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return Bitmap.createBitmap(width, height, cfg);
    }
    
}
