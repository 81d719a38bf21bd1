package com.zentetor.atlas.live.device;

/**
 * Information about lost frames from device to application due to buffering between
 * thread responsible for grabbing frames and rendering frames.
 * 
 */
class Diagnostics {

    /** Number of images overwritten before showing them. */
    private int mOverwrittenImages;
    /** Connection status related to streaming errors. */
    private final ConnectionStatus mStreamingErrors;

    /**
     * Creates <code>Diagnostics</code> with given number of
     * <code>overwrittenImages</code> and given <code>streamingErrors</code>.
     * 
     * @param overwrittenImages
     *            number of images overwritten before showing them.
     * @param streamingErrors
     *            connection status related to streaming errors.
     */
    public Diagnostics(final int overwrittenImages, final ConnectionStatus streamingErrors) {
        mOverwrittenImages = overwrittenImages;
        mStreamingErrors = streamingErrors;
    }

    /**
     * Creates <code>Diagnostics</code> with given <code>streamingErrors</code>.
     * 
     * @param streamingErrors
     *            connection status related to streaming errors.
     */
    public Diagnostics(final ConnectionStatus streamingErrors) {
        // The overwritten image count starts at 0 with this constructor.
        mStreamingErrors = streamingErrors;
    }

    /**
     * Compares overwritten image count and streaming error status.
     * 
     * @param obj to check for equality.
     * @return true if if obj equals {@link Diagnostics}, false otherwise.
     */
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance is never equal to a
        // Diagnostics.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final Diagnostics other = (Diagnostics) obj;
        if (mOverwrittenImages != other.mOverwrittenImages) {
            return false;
        }
        // Enum constants are compared by reference, which is their identity.
        if (mStreamingErrors != other.mStreamingErrors) {
            return false;
        }

        return true;
    }

    /**
     * Returns number of lost frames due to slow rendering or slow processing of
     * images.
     * 
     * @return the number of overwritten images.
     */
    public int getOverwrittenImages() {
        return mOverwrittenImages;
    }

    /**
     * Connection status.
     * 
     * @return connection status related to streaming errors.
     */
    public ConnectionStatus getStreamingErrors() {
        return mStreamingErrors;
    }

    @Override
    public int hashCode() {
        // mStreamingErrors must be non-null, or ordinal() throws. Example: 3 overwritten images
        // with STREAMING (ordinal 3) gives (31*1+3)*31+3 = 1057.
        final int prime = 31;
        int result = 1;
        result = prime * result + mOverwrittenImages;
        result = prime * result + mStreamingErrors.ordinal();
        return result;
    }

    /**
     * Set count of overwritten images.
     * 
     * @param overwrittenImages
     *            the mOverwrittenImages to set
     */
    public void setOverwrittenImages(final int overwrittenImages) {
        // This is the only mutable field in equals and hashCode. Changing it while the object is
        // in a hash set or map breaks lookups.
        mOverwrittenImages = overwrittenImages;
    }

    /**
     * Returns a textual representation of the state of this object.
     * @return Information about this object in textual form - useful when debugging.
     */
    @Override
    public String toString() {
        return "Diagnostics [mOverwrittenImages=" + mOverwrittenImages + ", mStreamingErrors="
                + mStreamingErrors + "]";
    }
}
