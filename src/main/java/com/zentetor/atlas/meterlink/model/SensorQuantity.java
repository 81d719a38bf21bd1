/*
 * Enumerates the physical quantities a sensor reading can stand for, with INVALID first and LAST
 * at the end, and maps each constant to a unit symbol through a private switch over this. The
 * symbols are plain ASCII strings, so exponents and special signs are spelled out as text.
 */
package com.zentetor.atlas.meterlink.model;

public enum SensorQuantity {
    /**
     * INVALID and LAST have no physical unit; getUnit returns their own constant names for them,
     * as it does for FREESLOT, so those strings are not unit symbols.
     */
    INVALID,
    CURRENT,
    VOLTAGE,
    RESISTANCE,
    REACTANCE,
    IMPEDANCE,
    CONDUCTANCE,
    CAPACITANCE,
    INDUCTANCE,
    ELFIELD,
    MAGFIELD,
    MAGFLUX,
    CHARGE,
    TEMPERATURE,
    FREESLOT,
    TIME,
    FREQUENCY,
    MASS,
    FORCE,
    PRESSURE,
    MOMENTUM,
    TORQUE,
    SPEED,
    ACCELERATION,
    ENERGY,
    POWER,
    ENTHALPY,
    RELHUMIDITY,
    ABSHUMIDITY,
    RELMOISTURE,
    DISTANCE,
    ANGLE,
    RADIOACTIVITY,
    RADEXPOSURE,
    RADABSDOSE,
    RADEQDOSE,
    MASSMASSFRAC,
    MASSVOLFRAC,
    VOLVOLFRAC,
    RADFLUX,
    LUMFLUX,
    LUMINTENSITY,
    ILLUMINANCE,
    POWERFACTOR,
    LAST;

    /**
     * Several quantities share a symbol: RESISTANCE, REACTANCE and IMPEDANCE all give "Ohm". So a
     * unit string alone cannot identify the
     * quantity.
     */
    private String getUnit() {
        // Every declared constant has its own case, so the default branch is reached only by a
        // constant added later without one, and that constant then reports its own name as its
        // unit.
        switch (this) {
            case FREESLOT:
                return "FREESLOT";
            case CURRENT:
                return "A";
            case VOLTAGE:
                return "V";
            case RESISTANCE:
                return "Ohm";
            case REACTANCE:
                return "Ohm";
            case IMPEDANCE:
                return "Ohm";
            case CONDUCTANCE:
                return "S";
            case CAPACITANCE:
                return "F";
            case INDUCTANCE:
                return "H";
            case ELFIELD:
                return "V/m";
            case MAGFIELD:
                return "T";
            case MAGFLUX:
                return "Wb";
            case CHARGE:
                return "C";
            case TEMPERATURE:
                return "K";
            case TIME:
                return "s";
            case FREQUENCY:
                return "Hz";
            case MASS:
                return "kg";
            case FORCE:
                return "N";
            case PRESSURE:
                return "Pa";
            case MOMENTUM:
                return "kg m/s";
            case TORQUE:
                return "N m";
            case SPEED:
                return "m/s";
            case ACCELERATION:
                // Exponents are written as trailing digits (m/s2, g/m3, W m2) rather than
                // superscripts, which keeps every symbol plain ASCII text.
                return "m/s2";
            case ENERGY:
                return "J";
            case POWER:
                return "W";
            case ENTHALPY:
                return "J/kg";
            // Fall-through labels: all three share the single percent return, the same sharing the
            // three Ohm cases reach with separate returns.
            case RELHUMIDITY:
            case RELMOISTURE:
            case POWERFACTOR:
                return "%";
            case ABSHUMIDITY:
                return "g/m3";
            case DISTANCE:
                return "m";
            case ANGLE:
                return "deg";
            case RADIOACTIVITY:
                return "Bq";
            case RADEXPOSURE:
                return "R";
            case RADABSDOSE:
                return "Gy";
            case RADEQDOSE:
                return "Sv";
            case RADFLUX:
                return "W m2";
            case LUMFLUX:
                return "lm";
            case LUMINTENSITY:
                return "cd";
            case ILLUMINANCE:
                return "lx";
            case MASSMASSFRAC:
                return "kg/kg";
            case MASSVOLFRAC:
                // The letter V here is also the whole unit string of VOLTAGE, so finding V inside
                // a unit does not by itself single out voltage.
                return "kg/V";
            case VOLVOLFRAC:
                return "V/V";
            case INVALID:
                return "INVALID";
            case LAST:
                return "LAST";
            default:
                return name();
        }
    }
}
