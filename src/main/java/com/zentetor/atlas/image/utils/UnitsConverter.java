/*
 * Converts between units by going through a base unit. Each nested enum covers one quantity.
 * getSiValue turns a value into the base unit, and getValue turns a base value back, so converting
 * is target.getValue(source.getSiValue(x)). The static getSiValue instead scales a value by the SI
 * prefix that starts a unit string.
 */
package com.zentetor.atlas.image.utils;

public class UnitsConverter {

    /**
     * Contract shared by the unit enums; each enum's built-in ordinal satisfies ordinal().
     */
    public static interface UnitInterface {
        public int ordinal();

        public double getSiValue(double value);

        public double getValue(double siValue);

        public String getUnit();

        public UnitInterface getUnitByName(String name);
    }

    /**
     * Meters are the base; FEET uses 3.28084 feet per meter.
     */
    public static enum DistanceUnit implements UnitInterface {
        METERS("m") {
            public double getSiValue(double value) {return value;}
            public double getValue(double siValue) {return siValue;}
        },
        FEET("ft") {
            // 10 ft becomes 10 / 3.28084, about 3.048 m, and getValue multiplies it back.
            @Override
            public double getSiValue(double value) {return value/3.28084;}

            @Override
            public double getValue(double siValue) {return siValue*3.28084;}
        };

        /**
         * The unit symbol given by getUnit and matched by getUnitByName; each enum below repeats
         * this field and lookup.
         */
        private final String mUnit;

        private DistanceUnit(String name) {
            this.mUnit = name;
        }

        public String getUnit() {return mUnit;}

        /**
         * Scans values() in order and returns the first constant whose symbol matches name
         * ignoring case, so "FT" gives FEET. An unknown or null name gives null, and the result
         * does not depend on which constant it is called on.
         */
        @Override
        public UnitInterface getUnitByName(String name) {
            for(DistanceUnit unit:DistanceUnit.values()) {
                if (compareUnits(unit.mUnit, name)) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * Kilograms are the base; 5 lbs becomes 5 / 2.20462, about 2.268 kg.
     */
    public static enum MassUnit implements UnitInterface {
        KILOGRAMS("kg") {
            public double getSiValue(double value) {return value;}
            public double getValue(double siValue) {return siValue;}
        },
        POUNDS("lbs") {
            @Override
            public double getSiValue(double value) {return value/2.20462;}

            @Override
            public double getValue(double siValue) {return siValue*2.20462;}
        };

        private final String mUnit;

        private MassUnit(String name) {
            this.mUnit = name;
        }

        public String getUnit() {return mUnit;}

        @Override
        public UnitInterface getUnitByName(String name) {
            for(MassUnit unit:MassUnit.values()) {
                if (compareUnits(unit.mUnit, name)) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * Pascals are the base. Dividing by 0.00001 multiplies by 100000, so 2 Bar becomes 200000 Pa,
     * and 150000 Pa reads back as 1.5 Bar.
     */
    public static enum PressureUnit implements UnitInterface {
        PASCAL("Pa") {
            public double getSiValue(double value) {return value;}
            public double getValue(double siValue) {return siValue;}
        },
        BAR("Bar") {
            @Override
            public double getSiValue(double value) {return value/0.00001;}

            @Override
            public double getValue(double siValue) {return siValue*0.00001;}
        };

        private final String mUnit;

        private PressureUnit(String name) {
            this.mUnit = name;
        }

        public String getUnit() {return mUnit;}

        @Override
        public UnitInterface getUnitByName(String name) {
            for(PressureUnit unit:PressureUnit.values()) {
                if (compareUnits(unit.mUnit, name)) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * Kelvin is the base; this nested type is separate from the TemperatureUnit that
     * ThermalCalculator imports.
     */
    public static enum TemperatureUnit implements UnitInterface {
        KELVIN("K") {
            public double getSiValue(double value) {return value;}
            public double getValue(double siValue) {return siValue;}
        },
        CELSIUS("C") {
            @Override
            public double getSiValue(double value) {return value + 273.15;}

            @Override
            public double getValue(double siValue) {return siValue - 273.15;}
        },
        /**
         * 212 F becomes 5 * 180 / 9 + 273.15 = 373.15 K, and getValue maps 373.15 K back to 671.67
         * - 459.67 = 212 F.
         */
        FAHRENHEIGHT("F") {
            @Override
            public double getSiValue(double value) {return 5.0*(value - 32.0)/9.0 + 273.15;}

            @Override
            public double getValue(double siValue) {return 9*siValue/5 - 459.67;}
        };

        private final String mUnit;

        private TemperatureUnit(String name) {
            this.mUnit = name;
        }

        public String getUnit() {return mUnit;}

        @Override
        public UnitInterface getUnitByName(String name) {
            for(TemperatureUnit unit:TemperatureUnit.values()) {
                if (compareUnits(unit.mUnit, name)) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * The base is a mass ratio: 14 g/kg becomes 0.014, which GRAINS_PER_POUND.getValue turns into
     * 98 GPP at 7000 grains per pound.
     */
    public static enum HumidityUnit implements UnitInterface {
        GRAMS_PER_KILOGRAM("g/kg") {
            public double getSiValue(double value) {return value/1000;}
            public double getValue(double siValue) {return siValue*1000;}
        },
        GRAINS_PER_POUND("GPP") {
            @Override
            public double getSiValue(double value) {return value/7000;}

            @Override
            public double getValue(double siValue) {return siValue*7000;}
        };

        private final String mUnit;

        private HumidityUnit(String name) {
            this.mUnit = name;
        }

        public String getUnit() {return mUnit;}

        @Override
        public UnitInterface getUnitByName(String name) {
            for(HumidityUnit unit:HumidityUnit.values()) {
                if (compareUnits(unit.mUnit, name)) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * True only when both symbols are non-null and equal ignoring case.
     */
    private static boolean compareUnits(String a, String b){
        return a!=null && b!=null && a.equalsIgnoreCase(b);
    }

    /**
     * Reads the prefix from the first character only, with exact case. "kPa" with 3 gives 3000,
     * while "K" or "Pa" leave the value unchanged. A null unit throws NullPointerException from
     * startsWith.
     */
    public static double getSiValue(double value, String unit) {
        if (unit.startsWith("T")) { return value*1e12;}
        if (unit.startsWith("G")) { return value*1e9;}
        if (unit.startsWith("M")) { return value*1e6;}
        if (unit.startsWith("k")) { return value*1e3;}
        if (unit.startsWith("p")) { return value/1e12;}
        if (unit.startsWith("n")) { return value/1e9;}
        if (unit.startsWith("\u00B5")) { return value/1e6;}
        // A bare "m" matches too, so 5 with "m" gives 0.005.
        if (unit.startsWith("m")) { return value/1e3;}
        return value;
    }
}
