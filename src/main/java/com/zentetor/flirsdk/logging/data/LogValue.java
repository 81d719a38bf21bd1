package com.zentetor.flirsdk.logging.data;

/**
 * Super class for the log values.
 */
public abstract class LogValue {
    protected double mLastValue;
    protected double mValue;
    /**
     * Until the first sample, subclasses treat mValue as empty and replace it instead of combining
     * with it.
     */
    protected boolean mHasValue = false;

    /**
     * Add a log value.
     * @param logValue The log value to add.
     */
    public abstract void addLogValue(double logValue);

    /**
     * Reset all stats.
     */
    public void clear() {
        mLastValue = 0;
        mValue = 0;
        mHasValue = false;
    }

    /**
     * Get last sample.
     * @return The last sample.
     */
    public double getLastValue() {
        return mLastValue;
    }

    /**
     * Get stats.
     * @return The stats.
     */
    public double getValue() {
        // Reading the stat starts a new window seeded with the last sample. After max 30 and last
        // 12, the next read with no new samples returns 12.
        double temp = mValue;
        mValue = mLastValue;
        return temp;
    }

    /**
     * Check if this object have a stored stat.
     * @return True if there is a stat.
     */
    public boolean hasValue() {
        return mHasValue;
    }
}
