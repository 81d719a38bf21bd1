/*
 * Callbacks for the manual calibration lifecycle: required, started and finished.
 */
package com.zentetor.viewer.manager;

public interface CalibrationCallback {

    void onManualCalibrationRequired();

    void onManualCalibrationFinished();

    void onManualCalibrationStarted();
}
