/*
 * Temperature units with display symbols and conversions through Kelvin: convert takes a value in
 * a given unit to Kelvin, and valueOf takes Kelvin to this unit. UNKNOWN leaves values unchanged
 * in both directions.
 */
package com.zentetor.flirone.sdk.measurements;

public enum TempUnit
{
    UNKNOWN(""), KELVIN("\u00b0K"),
    CELSIUS("\u00b0C"), FAHRENHEIT("\u00b0F");

    private final String mPostFix;

    private TempUnit(String postFix)
    {
        this.mPostFix = postFix;
    }

    // Converts a value in the given unit to Kelvin
    public static double convert(TempUnit tempFrom, double val)
    {
        switch (tempFrom)
        {
            // The default branch covers UNKNOWN and returns the value as given.
            default:
                return val;
            case KELVIN:
                return val;
            case CELSIUS:
                return val + 273.15D;
            // FAHRENHEIT has no return here and leaves the switch for the formula below, so 212
            // becomes (180 * 5 / 9) + 273.15 = 373.15.
            case FAHRENHEIT:
        }
        val = (val - 32.0D) * 5.0D / 9.0D;

        return val + 273.15D;
    }

    public String getSymbol()
    {
        return this.mPostFix;
    }

    // Converts a Kelvin value to this unit
    public double valueOf(double value)
    {
        switch (this)
        {
            default:
                return value;
            case KELVIN:
                return value;
            case CELSIUS:
                return value - 273.15D;
            // This case also leaves the switch for the formula below, so 373.15 K gives 671.67 -
            // 459.67 = 212.
            case FAHRENHEIT:
        }
        return value * 9.0D / 5.0D - 459.67D;
    }
}
