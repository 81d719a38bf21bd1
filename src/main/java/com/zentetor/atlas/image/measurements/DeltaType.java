package com.zentetor.atlas.image.measurements;

/**
 * Package-private, so it is not visible outside com.zentetor.atlas.image.measurements.
 */
enum DeltaType
{
    UNKNOWN,
    ANALYSIS,
    IMAGE,
    ISOTHERM;
}
