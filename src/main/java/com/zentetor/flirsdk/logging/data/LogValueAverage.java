/*
 * Keeps a time-weighted average: each sample counts for the milliseconds it stayed current, and
 * getValue closes the open span, divides, then starts a new window.
 */
package com.zentetor.flirsdk.logging.data;

import android.os.SystemClock;

/**
 * Store average of time the value is sampled.
 */
public class LogValueAverage extends LogValue {
    private double mValueSumXTime;
    private long mLastTime;
    private double mTimeSum;

    /**
     * @return time span since last call.
     */
    private long getTimeSpan() {
        return SystemClock.elapsedRealtime() - mLastTime;
    }

    @Override
    public void addLogValue(double logValue) {
        long now = SystemClock.elapsedRealtime();
        if (mLastTime == 0)
            mLastTime = now;
        long timespan = getTimeSpan();
        // The previous sample is weighted by how long it held; for example, 10 held for 2000 ms
        // adds 20000.
        mValueSumXTime += (mLastValue * timespan);
        mLastValue = logValue;
        mLastTime = now;
        mTimeSum += timespan;
        mHasValue = true;
    }

    @Override
    public void clear() {
        super.clear();
        mLastTime = 0;
        mTimeSum = 0;
        mValueSumXTime = 0;
    }

    @Override
    public double getValue() {
        // Re-adding the last sample closes its open span so that its time counts; the sums reset
        // afterwards.
        addLogValue(mLastValue);
        double temp;
        if (mTimeSum == 0)
            temp = mLastValue;
        else
            temp = mValueSumXTime / mTimeSum;
        mValueSumXTime = 0;
        mTimeSum = 0;
        return temp;
    }
}
