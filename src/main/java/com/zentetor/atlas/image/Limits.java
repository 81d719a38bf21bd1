/*
 * Holds one shared Range<Double> per capture parameter, such as distance, relative humidity,
 * emissivity, transmission and several temperatures, in static fields. Each field is exposed
 * through its own static getter.
 */
package com.zentetor.atlas.image;

class Limits {

    private static Range<Double> mDistance;
    private static Range<Double> mRelativeHumidity;
    private static Range<Double> mAtmosphericTemperature;
    private static Range<Double> mEmissivity;
    private static Range<Double> mTransmission;
    private static Range<Double> mExternalOpticsTransmission;
    private static Range<Double> mReferenceTemperature;
    private static Range<Double> mReflectedTemperature;
    private static Range<Double> mExternalOpticsTemperature;

    /**
     * Each getter returns the stored Range object itself, not a copy, so changing its minimum or
     * maximum through Range setters changes the limit every caller sees.
     */
    public static Range<Double> getAtmosphericTemperature() {
        return mAtmosphericTemperature;
    }

    public static Range<Double> getDistance() {
        return mDistance;
    }

    public static Range<Double> getEmissivity() {
        return mEmissivity;
    }

    public static Range<Double> getExternalOpticsTemperature() {
        return mExternalOpticsTemperature;
    }

    public static Range<Double> getExternalOpticsTransmission() {
        return mExternalOpticsTransmission;
    }

    public static Range<Double> getReferenceTemperature() {
        return mReferenceTemperature;
    }

    public static Range<Double> getReflectedTemperature() {
        return mReflectedTemperature;
    }

    public static Range<Double> getRelativeHumidity() {
        return mRelativeHumidity;
    }

    public static Range<Double> getTransmission() {
        return mTransmission;
    }

}
