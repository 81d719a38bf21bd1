/*
 * Tracks the smallest sample; the first sample seeds the minimum, so no starting value can hide
 * it.
 */
package com.zentetor.flirsdk.logging.data;

/**
 * Store the min sample.
 */
public class LogValueMin extends LogValue {

	@Override
	public void addLogValue(double logValue) {
        mValue = (mHasValue) ? Math.min(mValue, logValue) : logValue;
        mLastValue = logValue;
        mHasValue = true;
	}
}
