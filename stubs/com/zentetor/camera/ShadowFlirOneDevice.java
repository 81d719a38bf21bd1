package com.zentetor.camera;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;

import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.DeviceInfo;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the stand-in for the add-on camera's native library: a Robolectric shadow of the
 * natives of the SDK's FlirOneDeviceImpl (the connected camera): palette, span, emissivity, the
 * spot measurement, device information, calibration and photo capture, over the state kept by
 * ShadowFlirOne.
 */
@Implements(className = "com.zentetor.flirone.sdk.FlirOneDeviceImpl")
public class ShadowFlirOneDevice {

    static void setTemperature(Measurement measurement, double kelvin) {
        ReflectionHelpers.callInstanceMethod(Measurement.class, measurement, "setTemperature", from(double.class, kelvin));
    }

    @Implementation
    protected void setConfigParams(double emissivity, boolean autoShutter) {
        ShadowFlirOne.sEmissivity = emissivity;
    }

    @Implementation
    protected void refreshSpotMeasurement(SpotMeasurement spot) {
        float[] kelvin = ShadowFlirOne.sKelvin;
        if (kelvin != null) {
            setTemperature(spot, ShadowFlirOne.kelvinAt(kelvin, ShadowFlirOne.sWidth, ShadowFlirOne.sHeight, spot.getX(), spot.getY()));
        }
    }

    @Implementation
    protected DeviceInfo getDeviceInfoNative() {
        DeviceInfo info = new DeviceInfo();
        info.SERIAL = ShadowDeviceConnection.serial();
        info.VERSION = "1.0";
        info.VERSION_OPERATION_ESW = "1.0";
        return info;
    }

    @Implementation
    protected void capturePhoto(String path, double latitude, double longitude) {
        CaptureStatus status = ShadowFlirOne.capture(path, latitude, longitude) ? CaptureStatus.SUCCEEDED : CaptureStatus.FAILED;
        ShadowDeviceConnection.call("jDidFinishCapturingPhoto", from(int.class, status.ordinal()));
    }

    @Implementation
    protected void capturePhoto2(String path, double latitude, double longitude, int markerSize, int markerColor) {
        capturePhoto(path, latitude, longitude);
    }

    @Implementation
    protected double nativeGetMinTemperature() {
        float[] kelvin = ShadowFlirOne.sKelvin;
        return kelvin == null ? Double.NaN : com.zentetor.engine.Render.minMax(kelvin)[0];
    }

    @Implementation
    protected double nativeGetMaxTemperature() {
        float[] kelvin = ShadowFlirOne.sKelvin;
        return kelvin == null ? Double.NaN : com.zentetor.engine.Render.minMax(kelvin)[1];
    }

    @Implementation
    protected double nativeGetSpanMinTemperature() {
        return ShadowFlirOne.sShownMin;
    }

    @Implementation
    protected double nativeGetSpanMaxTemperature() {
        return ShadowFlirOne.sShownMax;
    }

    @Implementation
    protected void nativeForceFFC() {
        ShadowDeviceConnection.call("jForceFFCCallback", from(boolean.class, true));
    }

    @Implementation
    protected void nativeSetPreviewPalette(String fileName) {
        ShadowFlirOne.setPalette(fileName);
    }

    @Implementation
    protected void nativeSetPaletteTemperatureSpan(double minimum, double maximum) {
        ShadowFlirOne.sSpanMin = minimum;
        ShadowFlirOne.sSpanMax = maximum;
    }

    @Implementation
    protected void nativeSetAutoAdjust(boolean enabled) {
        if (enabled) {
            ShadowFlirOne.sSpanMin = Double.NaN;
            ShadowFlirOne.sSpanMax = Double.NaN;
        }
    }

    @Implementation
    protected int[] nativeGetCurrentPaletteData(String fileName) {
        return ShadowFlirOne.palette(fileName);
    }

    @Implementation
    protected void getSpanColor(Bitmap out) {
        ShadowFlirOne.spanColors(out);
    }
}
