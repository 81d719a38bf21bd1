/*
 * Takes a TemperatureUnit with temperature, emissivity or signal values, and returns 0 for any
 * input.
 */
package com.zentetor.atlas.image.utils;

import com.zentetor.atlas.image.TemperatureUnit;

/**
 * @hide
 */

class ThermalCalculator {

    public static double getEmissivityFromValue(TemperatureUnit unit, double objectTemp, double environmentTemp) {
        return 0;
    }

    public static double getValueFromEmissivity(TemperatureUnit unit, double emissivity, double environmentTemp) {
        return 0;
    }

    public static double getValueFromSignal(int signal) {
        return 0;
    }

    /**
     * Unlike the static methods, this one needs a ThermalCalculator instance to call.
     */
    public double calculateEmissivity(TemperatureUnit unit, double reflectedTemp, double objectTemp,double atmosphericTransmission,
        double backgroundTemp)
    {
        return 0;
    }
}
