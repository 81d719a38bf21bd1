/*
 * Wraps a native camera-device layer behind the Device interface and also acts as the delegate
 * that receives visual camera frames. Most setters and getters forward straight to native methods,
 * while battery, tuning, photo, frame and calibration updates arrive through the package-private
 * on* methods, which cache state and pass it to whichever listener or callback is currently
 * registered. Photo and calibration callbacks are one-shot and are cleared after they fire.
 * Measurements are loaded lazily on the first getMeasurements call, so refreshMeasurements has
 * nothing to update before then.
 */
package com.zentetor.flirone.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.zentetor.flirone.sdk.device.BatteryChangeListener;
import com.zentetor.flirone.sdk.device.BatteryState;
import com.zentetor.flirone.sdk.device.CalibrationCallback;
import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.DeviceInfo;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.PhotoListener;
import com.zentetor.flirone.sdk.device.PreviewCallback;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.device.TuningStateListener;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class FlirOneDeviceImpl implements VisualCameraModule.Delegate, Device {

    static final int PREVIEW_TARGET_FPS = 10; // number of frames per second for device

    // Maximum number of area measurements handled by this app.
    static final int MAX_AREA_MEASUREMENTS = 0;

    // Maximum number of spot measurements handled by this app.
    static final int MAX_SPOT_MEASUREMENTS = 1;

    /**
     * The copy-on-write list lets listeners be added or removed while notifyBatteryListeners is
     * iterating. There is no duplicate check, so a listener registered twice is notified twice.
     */
    private List<BatteryChangeListener> mBatteryListeners = new CopyOnWriteArrayList<BatteryChangeListener>();
    /**
     * These defaults are reported until the first onBatteryStateReceived or
     * onBatteryPercentageReceived call replaces them.
     */
    private BatteryState mBatteryState = BatteryState.DISCHARGING;
    private int mBatteryLevelPercentage = 100;
    /**
     * This stays TUNING_UNKNOWN until onTuningStateChanged first stores a reported state.
     */
    private TuningState mTuningState = TuningState.TUNING_UNKNOWN;

    /**
     * Holds the value after clamping to MIN_FOCUS..MAX_FOCUS, so getFocusDistance returns what was
     * actually sent to native code rather than what the caller asked for.
     */
    private float mFocus;

    /**
     * Callers receive this same list, not a copy. Being final, it keeps the entries that
     * refreshMeasurements updates in place.
     */
    private final List<Measurement> mMeasurements = new ArrayList<Measurement>();

    /**
     * setDeviceConfig is the only method here that passes emissivity and auto-shutter on to native
     * code. Editing the object returned by getDeviceConfig does not call setConfigParams.
     */
    private Device.DeviceConfig mConfig = new Device.DeviceConfig();

    // Callbacks set by the caller
    private CalibrationCallback mCalibrationCallback;
    private PreviewCallback mPreviewCallback;
    private TuningStateListener mTuningCallback;
    private PhotoListener mPhotoListener;
    /**
     * Kept so that onPhotoCaptured can hand the destination back to the listener together with the
     * capture status.
     */
    private Uri mPhotoUri;


    public FlirOneDeviceImpl(Context context) {
        // Pushes an initial focus through the clamping path, so native code starts with 1.0
        // limited to the allowed range.
        setFocusDistance(1.0f);
    }

    @Override
    public DeviceConfig getDeviceConfig() {
        return mConfig;
    }

    @Override
    public void setDeviceConfig(DeviceConfig config) {
        mConfig = config;
        setConfigParams(mConfig.getEmissivity(), mConfig.isAutoShutter());
    }

    @Override
    public void setAutoAdjustEnabled(final boolean enabled) {
        nativeSetAutoAdjust(enabled);
    }

    @Override
    public TuningState getTuningState() {
        return mTuningState;
    }

    @Override
    public void setTuningStateListener(TuningStateListener listener) {
        mTuningCallback = listener;
    }

    @Override
    public void registerBatteryChangeListener(
            BatteryChangeListener batteryStatusUpdateListener) {
        mBatteryListeners.add(batteryStatusUpdateListener);
    }

    @Override
    public void unregisterBatteryChangeListener(
            BatteryChangeListener batteryStatusUpdateListener) {
        mBatteryListeners.remove(batteryStatusUpdateListener);
    }

    @Override
    public BatteryState getBatteryState() {
        return mBatteryState;
    }

    @Override
    public int getBatteryLevel() {
        return mBatteryLevelPercentage;
    }

    @Override
    public float getFocusDistance() {
        return mFocus;
    }

    @Override
    public void setFocusDistance(float focusRangeFactor) {
        // The requested value is first capped at MAX_FOCUS and then raised to at least MIN_FOCUS,
        // so any out-of-range request lands on the nearer bound.
        mFocus = Math.max(MIN_FOCUS, Math.min(MAX_FOCUS, focusRangeFactor));
        setFocus(mFocus);
    }

    @Override
    public void startPreview(PreviewCallback callback) {
        // A new call replaces the previous preview callback and resumes the native side again,
        // even if a preview is already running.
        mPreviewCallback = callback;
        FlirOne.resume();
    }

    @Override
    public void stopPreview() {
        // FlirOne.pause runs only when a callback was set, so a second stopPreview in a row does
        // nothing.
        if (mPreviewCallback != null) {
            mPreviewCallback = null;
            FlirOne.pause();
        }
    }

    @Override
    public void setPreviewPalette(PaletteManager.Palette palette) {
        nativeSetPreviewPalette(palette.getFileName());
    }

    @Override
    public void setPalettePreviewEnabled(boolean enable) {
        nativePalettePreviewEnabled(enable);
    }

    @Override
    public void setPaletteTemperatureSpan(double minimum, double maximum) {
        nativeSetPaletteTemperatureSpan(minimum, maximum);
    }

    @Override public void renderIRScale(Bitmap bitmap) {
        // The span colours are written down the height of a single pixel column, so any wider
        // bitmap is rejected before native code touches it.
        if (bitmap.getWidth() != 1) {
            throw new IllegalArgumentException("Bitmap must be 1px wide");
        }
        getSpanColor(bitmap);
    }

    @Override
    public void capturePhoto(PhotoListener listener, Uri destination, Location location) {
        // Only one capture is tracked at a time. Starting another before onPhotoCaptured fires
        // overwrites the listener and URI, so only the latest listener is told.
        mPhotoListener = listener;
        mPhotoUri = destination;

        // Without a location, the coordinates 0, 0 are passed to native code instead of failing.
        final double latitude = location != null ? location.getLatitude() : 0;
        final double longitude = location != null ? location.getLongitude() : 0;
        // Native code receives only the path part of the URI.
        capturePhoto(destination.getPath(), latitude, longitude);
    }

    @Override
    public void capturePhoto2(PhotoListener listener, Uri destination, Location location, int markerSize, int markerColor) {
        mPhotoListener = listener;
        mPhotoUri = destination;

        final double latitude = location != null ? location.getLatitude() : 0;
        final double longitude = location != null ? location.getLongitude() : 0;
        capturePhoto2(destination.getPath(), latitude, longitude, markerSize, markerColor);
    }

    @Override
    public void forceCalibrate(CalibrationCallback calibrationCallback) {
        // The callback is stored before the native call starts, so it is in place when
        // onCalibrationPerformed fires. It is dropped after it has fired once.
        mCalibrationCallback = calibrationCallback;
        nativeForceFFC();
    }

    @Override
    public void receivedVisualFrameWithTimestamp(byte[] currentFrame, boolean isUsingOverrides,
                                                 long overrideAge) {
        nativeReceivedVisualFrame(currentFrame, isUsingOverrides, overrideAge);
    }

    @Override
    public List<Measurement> getMeasurements() {
        // If loadMeasurements adds nothing, for example because the shutter is reported broken,
        // the list stays empty and every later call tries the load again.
        if (mMeasurements.isEmpty()) {
          loadMeasurements();
        }
        return mMeasurements;
    }

    @Override
    public double getMinTemperature() {
        return nativeGetMinTemperature();
    }

    @Override
    public double getMaxTemperature() {
        return nativeGetMaxTemperature();
    }

    @Override
    public double getSpanMinTemperature() {
        return nativeGetSpanMinTemperature();
    }

    @Override
    public double getSpanMaxTemperature() {
        return nativeGetSpanMaxTemperature();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return getDeviceInfoNative();
    }

    /**
     * Calculates the values for all measurements.
     */
    @Override
    public void refreshMeasurements() {
        // Only entries already in the list are refreshed. loadMeasurements here adds only
        // SpotMeasurement objects; the other branches matter only for types present in the list.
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

    /*
     * NATIVE CALLS
     */

    /**
     * Get the colors for the span-bar. Internal use only!
     */
    native void getSpanColor(Bitmap out);

    /**
     * Set the focus range. Internal use only!
     *
     * @param focus Float representing the distance the camera will focus towards.
     */
    native void setFocus(float focus);

    /**
     * Updates the configuration parameters such as the emissivity. Internal use only!
     * @param emissivity value for the measurements in the image between 0 and 1
     */
    native void setConfigParams(double emissivity, boolean autoShutter);

    /**
     * Clears the preview, tuning and photo receivers so that later events are dropped. The
     * calibration callback and battery listeners are left in place.
     */
    void release() {
        mTuningCallback = null;
        mPreviewCallback = null;
        mPhotoListener = null;
    }


    /**
     * Fill current object with the spot measurements, unless the shutter is broken.
     */
    private void loadMeasurements() {
        // With the shutter reported broken, no spots are created and the list is left empty.
        if (isTShutterBroken())
            return;

        // With MAX_SPOT_MEASUREMENTS at 1 this creates a single spot with id 1. Ids are 1-based,
        // so i = 0 becomes 1.
        for (int i = 0; i < MAX_SPOT_MEASUREMENTS; ++i) { // spot
            SpotMeasurement spot = new SpotMeasurement(i + 1);
            loadSpotMeasurement(spot);
            mMeasurements.add(spot);
        }
    }

    /**
     * Load given measurement from image.
     *
     * @param spot Measurement to load.
     */
    native void loadSpotMeasurement(SpotMeasurement spot);

    /**
     * Load given measurement from image.
     *
     * @param rect Measurement to load.
     */
    native void loadRectMeasurement(RectMeasurement rect);

    /**
     * Load given measurement from image.
     *
     * @param ellipse Measurement to load.
     */
    native void loadCircleMeasurement(CircleMeasurement ellipse);

    /**
     * Load given measurement from image.
     *
     * @param line Measurement to load.
     */
    native void loadLineMeasurement(LineMeasurement line);

    /**
     * Refresh given measurement from image.
     *
     * @param spot Measurement to refresh.
     */
    native void refreshSpotMeasurement(SpotMeasurement spot);

    /**
     * Refresh given measurement from image.
     *
     * @param rect Measurement to refresh.
     */
    native void refreshRectMeasurement(RectMeasurement rect);

    /**
     * Refresh given measurement from image.
     *
     * @param ellipse Measurement to refresh.
     */
    native void refreshCircleMeasurement(CircleMeasurement ellipse);

    /**
     * Refresh given measurement from image.
     *
     * @param line Measurement to refresh.
     */
    native void refreshLineMeasurement(LineMeasurement line);

    native boolean isTShutterBroken();

    native DeviceInfo getDeviceInfoNative();

    native void capturePhoto(String path, double lat, double lon);

    native void capturePhoto2(String path, double lat, double lon, int markerSize, int markerColor);

    native double nativeGetMinTemperature();

    native double nativeGetMaxTemperature();

    native double nativeGetSpanMinTemperature();

    native double nativeGetSpanMaxTemperature();

    /**
     * The state is cached before the listener runs, so a listener that calls getTuningState sees
     * the new value.
     */
    void onTuningStateChanged(TuningState state) {
        mTuningState = state;
        if (mTuningCallback != null) {
            mTuningCallback.onTuningStateChanged(state);
        }
    }

    void onBatteryStateReceived(BatteryState batteryState) {
        // Each battery update re-sends both the state and the level, so listeners always get the
        // full pair.
        mBatteryState = batteryState;
        notifyBatteryListeners();
    }

    void onBatteryPercentageReceived(int percentage) {
        mBatteryLevelPercentage = percentage;
        notifyBatteryListeners();
    }

    /**
     * The listener and URI are cleared even when no listener was set, so a stale URI cannot reach
     * the next capture.
     */
    void onPhotoCaptured(CaptureStatus status) {
        if (mPhotoListener != null) {
            mPhotoListener.onPhotoCaptured(status, mPhotoUri);
        }
        mPhotoListener = null;
        mPhotoUri = null;
    }

    void onFrameReceived(Frame f) {
        // Frames that arrive while no preview callback is set are dropped.
        if (mPreviewCallback != null) {
            mPreviewCallback.onReceivedFrame(f);
        }
    }

    /**
     * The callback is cleared after reporting, so a later calibration not started through
     * forceCalibrate is reported to no one.
     */
    void onCalibrationPerformed(boolean calibrated) {
        if (mCalibrationCallback != null) {
            mCalibrationCallback.onCalibrationPerformed(calibrated);
        }
        mCalibrationCallback = null;
    }

    private void notifyBatteryListeners() {
        // Locking the list lets only one notification loop run at a time, so state and percentage
        // updates do not interleave their listener calls.
        synchronized (mBatteryListeners){
            for (BatteryChangeListener listener : mBatteryListeners) {
                listener.onBatteryStatusChanged(mBatteryState, mBatteryLevelPercentage);
            }
        }
    }

    /**
     * Receives the byte frames that receivedVisualFrameWithTimestamp forwards unchanged, together
     * with the override flag and age.
     */
    native void nativeReceivedVisualFrame(byte[] currentFrame, boolean isUsingOverrides, long overrideAge);

    native void nativeForceFFC();
    native void nativeSetPreviewPalette(String filePath);
    native void nativePalettePreviewEnabled(boolean enable);
    native void nativeSetPaletteTemperatureSpan(double minimum, double maximum);
    native int[] nativeGetCurrentPaletteData(String paletteFileName);
    native void nativeSetAutoAdjust(boolean enabled);

}
