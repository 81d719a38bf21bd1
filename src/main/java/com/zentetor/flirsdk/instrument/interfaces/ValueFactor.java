/*
 * Picks a metric prefix for showing a number, plus the divisor and decimal count used to format
 * it. getValueMagnitude classifies the absolute value against each constant's limit, small
 * prefixes first and then large ones from TERA down. The chosen constant's getValueDivider,
 * getMagnitudeFactor and getPrecisionDigits then scale, label and round the value.
 */
package com.zentetor.flirsdk.instrument.interfaces;

public enum ValueFactor {
    PICO(1.0E-11d, "p", 12),
    NANO(1.0E-8d, "n", 9),
    MICRO(1.0E-5d, "µ", 6),
    MILLI(0.01d, "m", 3),
    NONE(1.0d, "", 0),
    KILO(1000.0d, "k", 0),
    MEGA(1000000.0d, "M", 0),
    GIGA(1.0E9d, "G", 0),
    TERA(1.0E12d, "T", 0);
    
    private static final double PRECISION_LIMIT = 1.0E-14d;
    private final double mLimit;
    private final int mPrecision;
    private final String mUnitPrefix;

    private ValueFactor(double limit, String prefix, int numberOfPrecision) {
        this.mLimit = limit;
        this.mUnitPrefix = prefix;
        this.mPrecision = numberOfPrecision;
    }

    /**
     * Example: 0.005 is not below the PICO, NANO or MICRO limits but is below 0.01, so it gets
     * MILLI. 2500 passes the small checks and is at least 1000, so it gets KILO. 0.5, and anything
     * at or below 1.0E-14, gives NONE.
     */
    public static ValueFactor getValueMagnitude(double value) {
        ValueFactor factor = NONE;
        double testValue = Math.abs(value);
        if (testValue <= PRECISION_LIMIT) {
            return NONE;
        }
        if (testValue < PICO.mLimit) {
            return PICO;
        }
        if (testValue < NANO.mLimit) {
            return NANO;
        }
        if (testValue < MICRO.mLimit) {
            return MICRO;
        }
        if (testValue < MILLI.mLimit) {
            return MILLI;
        }
        if (testValue >= TERA.mLimit) {
            return TERA;
        }
        if (testValue >= GIGA.mLimit) {
            return GIGA;
        }
        if (testValue >= MEGA.mLimit) {
            return MEGA;
        }
        if (testValue >= KILO.mLimit) {
            return KILO;
        }
        return factor;
    }

    public String getMagnitudeFactor() {
        return this.mUnitPrefix;
    }

    public int getPrecisionDigits() {
        return this.mPrecision;
    }

    /**
     * Limits below 1 are one tenth of the prefix step, so dividing by ten restores the step: MILLI
     * gives 0.001, and 0.005 / 0.001 = 5 is then labelled "m".
     */
    public double getValueDivider() {
        return this.mLimit < 1.0d ? this.mLimit / 10.0d : this.mLimit;
    }
}
