package com.zentetor.atlas.image.measurements;

/**
 * Type of scale for the histogram.
 */
enum HistogramScaleType
{
    /**
     * FIXED keeps the scale the caller set; AUTO is the alternative.
     */
    FIXED, AUTO
}
