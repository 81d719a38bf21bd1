package com.zentetor.flirone.sdk.device;

/**
 * Tuning (calibration) state of the camera. The native side sends the position, so the order must
 * match it.
 */
public enum TuningState
{
    TUNING_UNKNOWN,
    TUNING_REQUIRED
}
