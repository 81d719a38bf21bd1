/*
 * Converts measurement values between display units and SI base units, and stores the preferred
 * unit per quantity in default SharedPreferences. Each nested enum implements UnitInterface:
 * getSiValue maps a value in that unit to SI, getValue maps an SI value back, and getUnitByName
 * finds a constant by symbol. The static helpers scale by a metric prefix, read a metric flag, and
 * write preferred units keyed by enum class name with the constant's ordinal as value.
 */
package com.zentetor.flirsdk.instrument.interfaces;

import android.content.Context;
import android.preference.PreferenceManager;

public class Units {
    public static final String TAG = "Units";

    /**
     * Scales by the leading prefix of unit, checked in the order T, G, M, k, p, n, µ, m, so only
     * the first match counts and a unit starting with none of them leaves value unchanged. unit
     * must not be null. Example: 2.5 with "kPa" matches KILO and returns 2500.0; 3.0 with "mV"
     * matches MILLI and returns 0.003.
     */
    public static double getSiValue(double value, String unit) {
        double newValue = value;
        if (unit.startsWith(ValueFactor.TERA.getMagnitudeFactor())) {
            newValue = value * 1.0E12d;
        } else if (unit.startsWith(ValueFactor.GIGA.getMagnitudeFactor())) {
            newValue = value * 1.0E9d;
        } else if (unit.startsWith(ValueFactor.MEGA.getMagnitudeFactor())) {
            newValue = value * 1000000.0d;
        } else if (unit.startsWith(ValueFactor.KILO.getMagnitudeFactor())) {
            newValue = value * 1000.0d;
        } else if (unit.startsWith(ValueFactor.PICO.getMagnitudeFactor())) {
            newValue = value / 1.0E12d;
        } else if (unit.startsWith(ValueFactor.NANO.getMagnitudeFactor())) {
            newValue = value / 1.0E9d;
        } else if (unit.startsWith(ValueFactor.MICRO.getMagnitudeFactor())) {
            newValue = value / 1000000.0d;
        } else if (unit.startsWith(ValueFactor.MILLI.getMagnitudeFactor())) {
            newValue = value / 1000.0d;
        }
        return newValue;
    }

    /**
     * Reads tag as a string preference and treats only the parsed integer 1 as metric. A missing
     * key defaults to "1", and any exception while reading or parsing also yields true, so only a
     * stored number other than 1 returns false.
     */
    public static boolean isMetric(Context context, String tag) {
        try {
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(tag, "1")) == 1;
        } catch (Exception e) {
        }
        // Unparseable preference falls back to metric
        return true;
    }

    /**
     * Stores the ordinal under the enum's class name. getDeclaringClass returns the enum type even
     * for constants with bodies such as POUNDS, so all constants of one enum share a key and the
     * last write wins. Reordering constants changes what a stored ordinal refers to.
     */
    public static void setDefaultUnit(Context context, Enum<?> unit) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(unit.getDeclaringClass().getName(), unit.ordinal()).apply();
    }

    /**
     * Overwrites only the mass, pressure and humidity keys; distance and temperature preferences
     * are left as they were.
     */
    public static void setImperial(Context context) {
        setDefaultUnit(context, MassUnit.POUNDS);
        setDefaultUnit(context, PressureUnit.BAR);
        setDefaultUnit(context, HumidityUnit.GRAINS_PER_POUND);
    }

    public static void setMetric(Context context) {
        setDefaultUnit(context, MassUnit.KILOGRAMS);
        setDefaultUnit(context, PressureUnit.PASCAL);
        setDefaultUnit(context, HumidityUnit.GRAMS_PER_KILOGRAM);
    }

    /**
     * Base constants convert as identity because metres are the SI unit. FEET uses 3.28084 ft per
     * metre, so 10 ft gives about 3.048 m. getUnitByName compares the whole symbol exactly and
     * returns UNKNOWN when nothing matches, null included.
     */
    public enum DistanceUnit implements UnitInterface {
        UNKNOWN(EMPTY_STRING),
        METERS("m"),
        FEET("ft") {
            @Override
            public double getSiValue(double value) {
                return value / 3.28084;
            }

            @Override
            public double getValue(double value) {
                return 3.28084 * value;
            }
        };

        private final String mUnit;

        private DistanceUnit(String str) {
            this.mUnit = str;
        }

        @Override
        public double getSiValue(double value) {
            return value;
        }

        @Override
        public String getUnit() {
            return this.mUnit;
        }

        @Override
        public UnitInterface getUnitByName(String unitSymbol) {
            for (DistanceUnit unit : values()) {
                if (unit.getUnit().equals(unitSymbol)) {
                    return unit;
                }
            }
            return UNKNOWN;
        }

        @Override
        public double getValue(double value) {
            return value;
        }
    }

    /**
     * getSiValue turns the displayed ratio into a plain mass ratio: 14 g/kg gives 0.014, and 70
     * GPP gives 0.01 because a pound holds 7000 grains. getValue multiplies back.
     */
    public enum HumidityUnit implements UnitInterface {
        UNKNOWN(EMPTY_STRING),
        GRAMS_PER_KILOGRAM("g/kg") {
            @Override
            public double getSiValue(double value) {
                return value / 1000.0d;
            }

            @Override
            public double getValue(double value) {
                return value * 1000.0d;
            }
        },
        GRAINS_PER_POUND("GPP") {
            @Override
            public double getSiValue(double value) {
                return value / 7000.0d;
            }

            @Override
            public double getValue(double value) {
                return value * 7000.0d;
            }
        };

        private final String mUnit;

        private HumidityUnit(String str) {
            this.mUnit = str;
        }

        @Override
        public double getSiValue(double value) {
            return value;
        }

        @Override
        public String getUnit() {
            return this.mUnit;
        }

        /**
         * Drops the first character of unitSymbol and returns the first constant whose symbol ends
         * with the rest, so "g/kg" reduces to "/kg" and finds GRAMS_PER_KILOGRAM. A one-character
         * symbol leaves an empty suffix, which every symbol ends with, so UNKNOWN, declared first,
         * is returned. Null or empty input also gives UNKNOWN.
         */
        @Override
        public UnitInterface getUnitByName(String unitSymbol) {
            for (HumidityUnit unit : values()) {
                if (unitSymbol != null && !unitSymbol.isEmpty() && unit.getUnit().endsWith(unitSymbol.substring(1))) {
                    return unit;
                }
            }
            return UNKNOWN;
        }

        @Override
        public double getValue(double value) {
            return value;
        }
    }

    /**
     * KILOGRAMS is the SI base and converts as identity. POUNDS uses 2.20462 lb per kg, so
     * getValue(5) gives 11.0231 and getSiValue(11.0231) gives 5.
     */
    public enum MassUnit implements UnitInterface {
        UNKNOWN(EMPTY_STRING),
        KILOGRAMS("kg"),
        POUNDS("lbs") {
            @Override
            public double getSiValue(double value) {
                return value / 2.20462;
            }

            @Override
            public double getValue(double value) {
                return 2.20462 * value;
            }
        };

        private final String mUnit;

        private MassUnit(String str) {
            this.mUnit = str;
        }

        @Override
        public double getSiValue(double value) {
            return value;
        }

        @Override
        public String getUnit() {
            return this.mUnit;
        }

        /**
         * Same suffix match as HumidityUnit: "lbs" becomes "bs" and matches POUNDS, while "kg"
         * becomes "g" and matches KILOGRAMS.
         */
        @Override
        public UnitInterface getUnitByName(String unitSymbol) {
            for (MassUnit unit : values()) {
                if (unitSymbol != null && !unitSymbol.isEmpty() && unit.getUnit().endsWith(unitSymbol.substring(1))) {
                    return unit;
                }
            }
            return UNKNOWN;
        }

        @Override
        public double getValue(double value) {
            return value;
        }
    }

    /**
     * PASCAL is the SI base. BAR divides by 1.0E-5, which multiplies by 100000, so 1.5 Bar gives
     * 150000 Pa and getValue(150000) gives 1.5.
     */
    public enum PressureUnit implements UnitInterface {
        UNKNOWN(EMPTY_STRING),
        PASCAL("Pa"),
        BAR("Bar") {
            @Override
            public double getSiValue(double value) {
                return value / 1.0E-5d;
            }

            @Override
            public double getValue(double value) {
                return value * 1.0E-5d;
            }
        };

        private final String mUnit;

        private PressureUnit(String str) {
            this.mUnit = str;
        }

        @Override
        public double getSiValue(double value) {
            return value;
        }

        @Override
        public String getUnit() {
            return this.mUnit;
        }

        /**
         * Suffix match on all but the first character, so "Pa" and "pa" both reduce to "a" and
         * reach PASCAL, while "bar" reduces to "ar" and reaches BAR.
         */
        @Override
        public UnitInterface getUnitByName(String unitSymbol) {
            for (PressureUnit unit : values()) {
                if (unitSymbol != null && !unitSymbol.isEmpty() && unit.getUnit().endsWith(unitSymbol.substring(1))) {
                    return unit;
                }
            }
            return UNKNOWN;
        }

        @Override
        public double getValue(double value) {
            return value;
        }
    }

    /**
     * KELVIN is the SI base. CELSIUS adds 273.15, so 25 °C gives 298.15 K. FAHRENHEIGHT maps 212
     * °F to 373.15 K, and getValue(273.15) gives back 32 °F.
     */
    public enum TemperatureUnit implements UnitInterface {
        UNKNOWN(EMPTY_STRING),
        KELVIN("°K"),
        CELSIUS("°C") {
            @Override
            public double getSiValue(double value) {
                return value + 273.15d;
            }

            @Override
            public double getValue(double value) {
                return value - 273.15d;
            }
        },
        FAHRENHEIGHT("°F") {
            @Override
            public double getSiValue(double value) {
                return (((value - 32.0d) * 5.0d) / 9.0d) + 273.15d;
            }

            @Override
            public double getValue(double value) {
                return ((value * 9.0d) / 5.0d) - 459.67d;
            }
        };

        private final String mUnit;

        private TemperatureUnit(String str) {
            this.mUnit = str;
        }

        @Override
        public double getSiValue(double value) {
            return value;
        }

        @Override
        public String getUnit() {
            return this.mUnit;
        }

        /**
         * Any first character is ignored, so "°F" and "xF" both reduce to "F" and return
         * FAHRENHEIGHT.
         */
        @Override
        public UnitInterface getUnitByName(String unitSymbol) {
            for (TemperatureUnit unit : values()) {
                if (unitSymbol != null && !unitSymbol.isEmpty() && unit.getUnit().endsWith(unitSymbol.substring(1))) {
                    return unit;
                }
            }
            return UNKNOWN;
        }

        @Override
        public double getValue(double siValue) {
            return siValue;
        }
    }

    /**
     * Contract of the unit enums: in each constant shown, getSiValue and getValue are inverses,
     * and constants without their own body return the value unchanged.
     */
    public interface UnitInterface {
        public static final String EMPTY_STRING = "";

        double getSiValue(double value);

        String getUnit();

        UnitInterface getUnitByName(String unitSymbol);

        double getValue(double siValue);

        /**
         * Lets callers read the ordinal through the interface; each implementing enum satisfies it
         * with Enum.ordinal.
         */
        int ordinal();
    }
}
