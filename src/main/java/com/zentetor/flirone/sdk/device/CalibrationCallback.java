package com.zentetor.flirone.sdk.device;

/**
 * Told once when a forced calibration has been performed.
 */
public interface CalibrationCallback
{
    void onCalibrationPerformed(boolean calibrated);
}
