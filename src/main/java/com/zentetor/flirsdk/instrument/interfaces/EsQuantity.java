/*
 * Describes each physical quantity a device can report, indexed by ordinal, so the declaration
 * order is the numeric code table. Each constant holds resource ids for a short name and a full
 * name, plus either a fixed unit string or the class of a Units enum. For constants backed by a
 * Units enum, the user's chosen unit is read from the default shared preferences. The temperature,
 * pressure and humidity constants override getLocalizedUnit and getLocalizedValue to format and
 * convert values through that choice. A static table also maps unit strings to quantities.
 */
package com.zentetor.flirsdk.instrument.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zentetor.flirsdk.instrument.interfaces.Units.DistanceUnit;
import com.zentetor.flirsdk.instrument.interfaces.Units.HumidityUnit;
import com.zentetor.flirsdk.instrument.interfaces.Units.MassUnit;
import com.zentetor.flirsdk.instrument.interfaces.Units.PressureUnit;
import com.zentetor.flirsdk.instrument.interfaces.Units.TemperatureUnit;
import com.zentetor.resources.AppResources;

import java.util.HashMap;

/*
 * Complete list of esQuantity textual presentation.
 * 
 */
public enum EsQuantity {
    ES_QUANTITY_INVALID,
    /**
     * Fixed-unit form: short name, full name and a literal unit that getLocalizedUnit returns as
     * is, with values passed through unconverted.
     */
    ES_QUANTITY_CURRENT( AppResources.StringResources.quantity_short_current, AppResources.StringResources.quantity_current, "A"),
    ES_QUANTITY_VOLTAGE( AppResources.StringResources.quantity_short_voltage, AppResources.StringResources.quantity_voltage, "V"),
    ES_QUANTITY_RESISTANCE( AppResources.StringResources.quantity_short_resistance, AppResources.StringResources.quantity_resistance, "\u2126"),
    /**
     * Names-only form: the unit string is empty and no unit enum is set.
     */
    ES_QUANTITY_REACTANCE( AppResources.StringResources.ESQuantityReactance, AppResources.StringResources.ESQuantityReactance),
    ES_QUANTITY_IMPEDANCE( AppResources.StringResources.ESQuantityImpedance, AppResources.StringResources.ESQuantityImpedance),
    /**
     * No-argument form: both names are the unknown resources, so getShortName and getFullName
     * append the ordinal, 6 for this constant.
     */
    ES_QUANTITY_CONDUCTANCE,
    ES_QUANTITY_CAPACITANCE( AppResources.StringResources.quantity_short_capacitance, AppResources.StringResources.quantity_capacitance, "F"),
    ES_QUANTITY_INDUCTANCE,
    ES_QUANTITY_EL_FIELD,
    ES_QUANTITY_MAG_FIELD,
    ES_QUANTITY_MAG_FLUX,
    ES_QUANTITY_CHARGE,
    /**
     * Enum-backed form: the displayed unit and the converted value follow the TemperatureUnit
     * stored in preferences.
     */
    ES_QUANTITY_TEMPERATURE( AppResources.StringResources.quantity_short_temperature, AppResources.StringResources.quantity_temperature, TemperatureUnit.class) {
        @Override
        public String getLocalizedUnit(Context context) {
            // Starts from the Celsius symbol and replaces it with the stored unit's symbol when a
            // TemperatureUnit comes back.
            Enum<?> unit = getDefaultUnit(context);
            String ret = TemperatureUnit.CELSIUS.getUnit();
            if (unit instanceof TemperatureUnit) {
                ret = ((TemperatureUnit) unit).getUnit();
            }
            return ret;
        }

        // A delta is scaled only, with no offset applied: under FAHRENHEIGHT a delta of 10 becomes
        // 10 * 9 / 5 = 18, and under any other unit it is unchanged. An absolute value is
        // converted through the stored unit's getValue.
        @Override
        public double getLocalizedValue(Context context, double value, boolean delta) {
            double ret = value;
            Enum<?> unit = getDefaultUnit(context);
            
            if (delta) {
                if (TemperatureUnit.FAHRENHEIGHT.equals(unit)) {
                    ret = ret * 9.0 / 5.0;
                }                
            } else {
                if (unit instanceof TemperatureUnit) {
                    ret = ((TemperatureUnit) unit).getValue(value);
                }                
            } 
            
            return ret;
        }
    },
    /**
     * Unused slot that holds ordinal 14. Removing it would shift the codes of every later
     * constant.
     */
    ES_QUANTITY___FREE_SLOT,
    ES_QUANTITY_TIME( AppResources.StringResources.ESQuantityTime, AppResources.StringResources.ESQuantityTime, "s"),
    ES_QUANTITY_FREQUENCY( AppResources.StringResources.quantity_short_frequency, AppResources.StringResources.quantity_frequency, "Hz"),
    /**
     * Carries MassUnit but does not override the localizing methods, so it shows an empty unit and
     * unconverted values. The unit class is read only by getDefaultUnit and getSiUnit.
     */
    ES_QUANTITY_MASS( AppResources.StringResources.ESQuantityMass, AppResources.StringResources.ESQuantityMass, MassUnit.class),
    ES_QUANTITY_FORCE,
    ES_QUANTITY_PRESSURE( AppResources.StringResources.quantity_short_pressure, AppResources.StringResources.quantity_pressure, PressureUnit.class) {
        @Override
        public String getLocalizedUnit(Context context) {
            // Shows the Pascal symbol unless BAR is the stored unit.
            Enum<?> unit = getDefaultUnit(context);
            String ret = PressureUnit.PASCAL.getUnit();
            if (PressureUnit.BAR.equals(unit)) {
                ret = PressureUnit.BAR.getUnit();
            }
            return ret;
        }

        // The delta flag is ignored, so differences and absolute values are converted alike
        // through the stored PressureUnit.
        @Override
        public double getLocalizedValue(Context context, double value, boolean delta) {
            double ret = value;
            Enum<?> unit = getDefaultUnit(context);
            if (unit instanceof PressureUnit) {
                ret = ((PressureUnit) unit).getValue(value);
            }

            return ret;
        }
    },
    ES_QUANTITY_MOMENTUM,
    ES_QUANTITY_TORQUE,
    ES_QUANTITY_SPEED,
    ES_QUANTITY_ACCELERATION,
    ES_QUANTITY_ENERGY( AppResources.StringResources.ESQuantityEnergy, AppResources.StringResources.ESQuantityEnergy),
    ES_QUANTITY_POWER( AppResources.StringResources.quantity_short_power, AppResources.StringResources.quantity_power, "W"),
    ES_QUANTITY_ENTHALPY,
    ES_QUANTITY_RELHUMIDITY( AppResources.StringResources.quantity_short_relative_humidity, AppResources.StringResources.quantity_relative_humidity, "%"),
    ES_QUANTITY_ABSHUMIDITY( AppResources.StringResources.ESQuantityAbsoluteHumidity, AppResources.StringResources.ESQuantityAbsoluteHumidity),
    ES_QUANTITY_RELMOISTURE( AppResources.StringResources.quantity_short_relative_moisture, AppResources.StringResources.quantity_relative_moisture, "%"),
    ES_QUANTITY_DISTANCE( AppResources.StringResources.ESQuantityDistance, AppResources.StringResources.ESQuantityDistance, DistanceUnit.class),
    ES_QUANTITY_ANGLE,
    ES_QUANTITY_RADIOACTIVITY,
    ES_QUANTITY_RAD_EXPOSURE,
    ES_QUANTITY_RAD_ABS_DOSE,
    ES_QUANTITY_RAD_EQ_DOSE,
    /**
     * The mass-per-mass fraction is presented with the humidity names and HumidityUnit.
     */
    ES_QUANTITY_MASS_MASS_FRAC( AppResources.StringResources.quantity_short_humidity, AppResources.StringResources.quantity_humidity, HumidityUnit.class) {
        @Override
        public String getLocalizedUnit(Context context) {
            // Shows grams per kilogram unless GRAINS_PER_POUND is the stored unit.
            Enum<?> unit = getDefaultUnit(context);
            String ret = HumidityUnit.GRAMS_PER_KILOGRAM.getUnit();

            if (HumidityUnit.GRAINS_PER_POUND.equals(unit)) {
                ret = HumidityUnit.GRAINS_PER_POUND.getUnit();
            }
            return ret;
        }

        // As with pressure, the delta flag is ignored and the stored HumidityUnit converts every
        // value.
        @Override
        public double getLocalizedValue(Context context, double value, boolean delta) {
            double ret = value;

            Enum<?> unit = getDefaultUnit(context);
            if (unit instanceof HumidityUnit) {
                ret = ((HumidityUnit) unit).getValue(value);
            } 

            return ret;
        }
    },
    ES_QUANTITY_MASS_VOL_FRAC,
    ES_QUANTITY_VOL_VOL_FRAC,
    ES_QUANTITY_RAD_FLUX,
    ES_QUANTITY_LUM_FLUX,
    ES_QUANTITY_LUM_INTENSITY,
    ES_QUANTITY_ILLUMINANCE,
    ES_QUANTITY_POWER_FACTOR( AppResources.StringResources.quantity_short_power_factor, AppResources.StringResources.quantity_power_factor),
    /**
     * Last constant, at ordinal 44. getQuantity still returns it for 44; only 45 and above become
     * INVALID.
     */
    ES_QUANTITY_LAST;

    /**
     * Resource ids that getShortName and getFullName compare against to detect constants that have
     * no name of their own.
     */
    private static final int UNKNOWN_QUANTITY_SHORT = AppResources.StringResources.quantity_short_unknown;
    private static final int UNKNOWN_QUANTITY_FULL = AppResources.StringResources.quantity_unknown;

    /**
     * Maps unit strings to quantities. It is filled once in the static initializer and only read
     * afterwards.
     */
    private static final HashMap<String, EsQuantity> sUnitLookup;

    private final int mShortNameId;
    private final int mFullNameId;
    private final String mUnitName;
    /**
     * Class of the Units enum for quantities with a selectable unit, otherwise null;
     * getDefaultUnit and getSiUnit return null when it is null.
     */
    private final Class<?> mType;
    
    static {
        // Keys are matched exactly and case-sensitively, so "mv" or "Ohm" miss and
        // getQuantityByUnit returns INVALID.
        sUnitLookup = new HashMap<String, EsQuantity>();
        
        sUnitLookup.put("V", EsQuantity.ES_QUANTITY_VOLTAGE);
        sUnitLookup.put("mV", EsQuantity.ES_QUANTITY_VOLTAGE);
        sUnitLookup.put("A", EsQuantity.ES_QUANTITY_CURRENT);
        sUnitLookup.put("mA", EsQuantity.ES_QUANTITY_CURRENT);
        sUnitLookup.put("W", EsQuantity.ES_QUANTITY_POWER);
        sUnitLookup.put("kW", EsQuantity.ES_QUANTITY_POWER);
        sUnitLookup.put("Mohm" ,EsQuantity.ES_QUANTITY_RESISTANCE);
        sUnitLookup.put("kohm", EsQuantity.ES_QUANTITY_RESISTANCE);
        sUnitLookup.put("ohm", EsQuantity.ES_QUANTITY_RESISTANCE);
        sUnitLookup.put("Hz", EsQuantity.ES_QUANTITY_FREQUENCY);
        sUnitLookup.put("nF", EsQuantity.ES_QUANTITY_CAPACITANCE);
        sUnitLookup.put("\"F", EsQuantity.ES_QUANTITY_TEMPERATURE);
    }

    /**
     * Five constructors cover the combinations of names, fixed unit string and unit enum class.
     * Any part that is not supplied falls back to the unknown names, an empty unit or a null
     * class.
     */
    private EsQuantity() {
        mShortNameId = AppResources.StringResources.quantity_short_unknown;
        mFullNameId = AppResources.StringResources.quantity_unknown;
        mUnitName = "";
        mType = null;
    }

    private EsQuantity(int shortName, int fullName) {
        mShortNameId = shortName;
        mFullNameId = fullName;
        mUnitName = "";
        mType = null;
    }

    private EsQuantity(int shortName, int fullName, String unitName) {
        mShortNameId = shortName;
        mFullNameId = fullName;
        mUnitName = unitName;
        mType = null;
    }

    private EsQuantity(Class<?> enumClass) {
        mShortNameId = AppResources.StringResources.quantity_short_unknown;
        mFullNameId = AppResources.StringResources.quantity_unknown;
        mUnitName = "";
        mType = enumClass;
    }

    private EsQuantity(int shortName, int fullName, Class<?> enumClass) {
        mShortNameId = shortName;
        mFullNameId = fullName;
        mUnitName = "";
        mType = enumClass;
    }    
        
    /**
     * Zero, negatives and values of 45 or more give ES_QUANTITY_INVALID. For example, 13 gives
     * ES_QUANTITY_TEMPERATURE.
     */
    public static EsQuantity getQuantity(int value) {
        EsQuantity[] vals = EsQuantity.values();
        
        if (value <= 0 || value >= vals.length) {
            return ES_QUANTITY_INVALID;
        } else {
            return vals[value];
        }
    }

    /**
     * Units missing from the table, including null, give ES_QUANTITY_INVALID; "kW" gives
     * ES_QUANTITY_POWER.
     */
    public static EsQuantity getQuantityByUnit(String unit) {
        EsQuantity ret = sUnitLookup.get(unit);

        if (ret == null) {
            ret = ES_QUANTITY_INVALID;
        }

        return ret;
    }

    /**
     * The check compares resource ids, not text. Unnamed quantities get their ordinal appended to
     * the generic name, so two of them, such as ordinals 6 and 8, still read differently.
     */
    public final String getShortName(Context context) {
        String ret = context.getString(mShortNameId);

        if (mShortNameId == UNKNOWN_QUANTITY_SHORT) {
            ret += this.ordinal();
        }
        
        return ret;
    }

    public final String getFullName(Context context) {
        String ret = context.getString(mFullNameId);
        
        if (mFullNameId == UNKNOWN_QUANTITY_FULL) {
            ret += this.ordinal();
        }
        
        return ret;
    }

    /**
     * Base version: returns the fixed unit string, which is empty when none was given.
     */
    public String getLocalizedUnit(Context context) {
        return mUnitName;
    }

    /**
     * Base version: returns the value unconverted, whatever the delta flag.
     */
    public double getLocalizedValue(Context context, double value, boolean delta) {
        return value;
    }
    
    /**
     * Reads the stored ordinal of the chosen unit and returns that constant of the unit enum. A
     * missing key yields -1, and any ordinal outside the enum is reset to 0, so the first constant
     * is the default.
     */
    public Enum<?> getDefaultUnit(Context context) {
        Enum<?> ret = null;

        if (mType != null) {
            int defaultValue = -1;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The key is the binary class name, e.g.
            // com.zentetor.flirsdk.instrument.interfaces.Units$TemperatureUnit.
            defaultValue = preferences.getInt(mType.getName(), defaultValue);

            // For example, a stored 7 for an enum of three constants, or the missing-key -1, both
            // become ordinal 0.
            if ((defaultValue < 0) || (defaultValue >= mType.getEnumConstants().length)) {
                defaultValue = 0;
            }
            ret = (Enum<?>) mType.getEnumConstants()[defaultValue];
        }

        return ret;
    }

    /**
     * Takes ordinal 1 of the unit enum as the SI unit. Every unit enum used here therefore needs
     * at least two constants, and they must implement Units.UnitInterface, or the cast fails.
     */
    public Units.UnitInterface getSiUnit() {
        Units.UnitInterface ret = null;

        if (mType != null) {
            ret = (Units.UnitInterface) mType.getEnumConstants()[1];
        }

        return ret;
    }
}
