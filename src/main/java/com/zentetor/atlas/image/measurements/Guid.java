package com.zentetor.atlas.image.measurements;

/**
 * class for internal use only.
 */
class Guid
{
    /**
     * Instances are passed as-is to every native method to identify a measurement.
     */
    private int mId;
}
