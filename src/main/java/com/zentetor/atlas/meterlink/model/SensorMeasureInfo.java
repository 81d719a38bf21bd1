/*
 * Measurement kinds picked by position; indices past the end become LAST.
 */
package com.zentetor.atlas.meterlink.model;

public enum SensorMeasureInfo {
    INVALID, MIN, MAX, PEAKMIN, PEAKMAX, PEAKTOPEAK, MEAN, RMS, MEDIAN, ALARM, HOLD, ERROR, LAST,
}
