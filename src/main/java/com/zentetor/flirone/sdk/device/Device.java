/*
 * Declares the camera device contract: photo capture to a Uri with a location, calibration,
 * battery level and state with change listeners, focus, temperature range and span, measurements,
 * palette preview, and a preview stream begun with startPreview and ended with stopPreview. The
 * nested DeviceConfig holds the emissivity and auto-shutter settings, read and written as a whole
 * through getDeviceConfig and setDeviceConfig. Constants give the focus range and a preview frame
 * size of 640 by 480.
 */
package com.zentetor.flirone.sdk.device;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager;

import java.util.List;

public interface Device
{
    static final float MIN_FOCUS = 0.1F;
    static final float MAX_FOCUS = 1.0F;
    static final int PREVIEW_HEIGHT = 480;
    static final int PREVIEW_WIDTH = 640;

    void capturePhoto(PhotoListener listener, Uri uri, Location location);

    void capturePhoto2(PhotoListener listener, Uri uri, Location location, int width, int height);

    void forceCalibrate(CalibrationCallback calibrationCallback);

    int getBatteryLevel();

    BatteryState getBatteryState();

    Device.DeviceConfig getDeviceConfig();

    DeviceInfo getDeviceInfo();

    float getFocusDistance();

    double getMaxTemperature();

    List<Measurement> getMeasurements();

    double getMinTemperature();

    double getSpanMaxTemperature();

    double getSpanMinTemperature();

    TuningState getTuningState();

    void refreshMeasurements();

    void registerBatteryChangeListener(BatteryChangeListener listener);

    void renderIRScale(Bitmap bitmap);

    void setAutoAdjustEnabled(boolean enabled);

    void setDeviceConfig(Device.DeviceConfig config);

    void setFocusDistance(float distance);

    void setPalettePreviewEnabled(boolean enabled);

    void setPaletteTemperatureSpan(double minTemperature, double maxTemperature);

    void setPreviewPalette(PaletteManager.Palette palette);

    void setTuningStateListener(TuningStateListener listener);

    void startPreview(PreviewCallback callback);

    void stopPreview();

    void unregisterBatteryChangeListener(BatteryChangeListener listener);

    /**
     * Mutable settings holder; a new instance starts with auto-shutter on and the default
     * emissivity.
     */
    public class DeviceConfig
    {
        private boolean mAutoShutter;
        private double mEmissivity;

        public DeviceConfig()
        {
            // The default goes through the setter rather than the field, so it passes the same
            // 0..1 range check as any later value.
            setEmissivity(0.8299999833106995D);
            setAutoShutter(true);
        }

        public double getEmissivity()
        {
            return this.mEmissivity;
        }

        public boolean isAutoShutter()
        {
            return this.mAutoShutter;
        }

        public void setAutoShutter(boolean autoShutter)
        {
            this.mAutoShutter = autoShutter;
        }

        public void setEmissivity(double emissivity)
        {
            // Both ends are inclusive, so 0.0 and 1.0 are accepted, while -0.1 or 1.01 throw and
            // leave the previous value in place.
            if ((emissivity < 0.0D) || (emissivity > 1.0D))
            {
                throw new IllegalArgumentException("Emissivity not in range: "+ emissivity);
            }
            this.mEmissivity = emissivity;
        }
    }
}
