package com.zentetor.atlas.image;

/**
 * Describes the supported temperature units used in the temperature calculation
 * and display.
 * 
 */
public enum TemperatureUnit {
    /**
     * Temperature in degrees Celsius.
     */
    CELSIUS, /**
             * Temperature in degrees Fahrenheit.
             */
    FAHRENHEIT, /**
                 * Temperature in Kelvin.
                 */
    KELVIN, /**
             * Unprocessed uncalibrated value.
             */
    SIGNAL
}
