package com.zentetor.meter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the native formatting of a Meterlink channel (Channel.getFormattedNative), as a
 * Robolectric shadow: "value unit" with one space, the value with the channel's precision and the
 * given decimal separator. A temperature (sent in the unit rawUnit: C, F or K) is converted to the
 * asked temperature unit (the ordinal of atlas TemperatureUnit: CELSIUS, FAHRENHEIT, KELVIN,
 * SIGNAL) and shown with its letter; other quantities keep their unit.
 */
@Implements(className = "com.zentetor.atlas.meterlink.model.Channel")
public class ShadowChannel {

    private static final int TEMPERATURE = 13; // SensorQuantity.TEMPERATURE
    private static final String UNITS = "CFK";

    @Implementation
    protected String getFormattedNative(char decimalSeparator, int unitIdx, int quantityIdx, int auxIdx, int measureIdx,
            double rawValue, long timestamp, int timestampMillis, int precision, boolean isDifference,
            boolean isValueValid, boolean isActive, String rawQuantity, String rawUnit, Integer index, Integer unitPrefix) {
        double value = rawValue;
        String unit = rawUnit;
        if (quantityIdx == TEMPERATURE && UNITS.indexOf(rawUnit) >= 0 && unitIdx < UNITS.length()) {
            double kelvin = rawUnit.equals("K") ? value : rawUnit.equals("F") ? (value - 32) / 1.8 + 273.15 : value + 273.15;
            unit = UNITS.substring(unitIdx, unitIdx + 1);
            value = unit.equals("K") ? kelvin : unit.equals("F") ? (kelvin - 273.15) * 1.8 + 32 : kelvin - 273.15;
        }
        String text = new BigDecimal(value).setScale(Math.max(0, precision), RoundingMode.HALF_UP).toPlainString();
        return text.replace('.', decimalSeparator) + " " + unit;
    }
}
