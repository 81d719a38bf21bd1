/*
 * Tracks the largest sample; the first sample seeds the maximum, so negative values need no
 * sentinel.
 */
package com.zentetor.flirsdk.logging.data;

/**
 * Store the max sample.
 */
public class LogValueMax extends LogValue {

    @Override
    public void addLogValue(double logValue) {
        mValue = (mHasValue) ? Math.max(mValue, logValue) : logValue;
        mLastValue = logValue;
        mHasValue = true;
    }
}
