package com.zentetor.flirsdk.measurement;

/**
 * This interface defines an enumeration for all actions for creating a measurement, i.e. {@code AVERAGE},
 * {@code MIN}, {@code MAX}, ..., {@code UNKNOW}.
 */
public enum MeasureMode {
    /**
     * Declaration order fixes each constant's ordinal().
     */
    UNKNOW,
    AVERAGE,
    MIN,
    MAX,
    MARKERS,
    GRAPH,
    FLIP,
    DELETE,
    SKETCH_TOGGLE,
    AREA
}
