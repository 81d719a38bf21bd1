package com.zentetor.flirsdk.logging.data;

/**
 * Allowed polling intervals.
 */
public enum IntervalOptions {
    SEC_1(1),
    SEC_2(2),
    SEC_5(5),
    SEC_10(10),
    SEC_30(30),
    MIN_1(60),
    MIN_2(120),
    MIN_5(300),
    MIN_10(600);

    /** Seconds to milliseconds. */
    private static final int MULTIPLIER = 1000;

    private final int mInterval;

    /**
     * @param interval The interval in seconds.
     */
    IntervalOptions(int interval) {
        // Stored in milliseconds. For example, MIN_10 gives 600 * 1000 = 600000.
        mInterval = interval * MULTIPLIER;
    }

    /**
     * Get the interval length in milliseconds.
     * @return The interval in milliseconds.
     */
    public int getInterval() {
        return mInterval;
    }
}
