/*
 * Meter kinds picked by position from an index; indices past the end become INVALID.
 */
package com.zentetor.atlas.meterlink.model;

public enum MeterType {
    OTHER, DMM, CLAMP, TEMPERATUREMETER, RHMETER, ANEMOMETER, MANOMETER,
    MOISTURE, GASSENSOR, WATERQUALITY, VIBRATIONMETER, SOUNDMETER,
    WEIGHTSCALE, SPEED, TACHOMETER, PRESSUREMETER, LAST, INVALID
}
