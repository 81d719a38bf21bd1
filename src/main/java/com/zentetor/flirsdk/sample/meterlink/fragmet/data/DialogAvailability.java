package com.zentetor.flirsdk.sample.meterlink.fragmet.data;

/**
 * Used as argument by {@link com.zentetor.flirsdk.sample.meterlink.fragmet.data.OnAvailabilityChangedListener}
 * to define field availability changes.
 */
public enum DialogAvailability
{
    /**
     * Each change reports exactly one of these two states.
     */
    UNAVAILABLE,
    AVAILABLE;
}
