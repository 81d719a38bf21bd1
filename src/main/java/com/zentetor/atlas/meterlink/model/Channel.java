/*
 * Holds one sensor channel's latest reading as public fields and turns it into text through a
 * native formatter. Every getFormatted overload ends in the two-argument one, which passes the
 * locale's decimal separator, the temperature unit's ordinal and all fields to the native call.
 * getUnit and getValue format first, split the text at spaces, and fall back to rawUnit or
 * rawValue when it does not split into exactly two parts or the number will not parse. equals and
 * hashCode cover the same set of fields.
 */
package com.zentetor.atlas.meterlink.model;

import com.zentetor.atlas.image.TemperatureUnit;
import com.zentetor.atlas.log.AtlasLog;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * <p>Instances of this class contain all information associated with a particular sensor channel
 * and its last measurement. The raw members {@link #rawValue} and {@link #rawUnit} are
 * deprecated.</p>
 * <p>Use {@link #getFormatted()} to obtain the channel value and unit, or {@link #getValue()}
 * and {@link #getUnit()} to obtain them separately.</p>
 */
public class Channel {
    /* --- Private ----------------------------------------------------------- */
    private static final String TAG = Channel.class.getSimpleName();

    /* --- Public ------------------------------------------------------------ */
    public SensorQuantity quantity;
    public SensorAuxInfo auxInfo;
    public SensorMeasureInfo measure;
    /**
     * Value as received; getValue returns it whenever the formatted text cannot be read back.
     */
    @Deprecated public double rawValue;
    @Deprecated public String rawUnit;
    public long timestamp;
    public int timestampMillis;
    public int precision;
    public boolean isDifference;
    public boolean isValueValid;
    public boolean isActive;
    public String rawQuantity;
    /**
     * Boxed so null can be stored; equals and hashCode treat null as a value of its own.
     */
    public Integer index;
    public Integer unitPrefix;

    /* --- Constructors  ----------------------------------------------------- */
    Channel() {
    }

    /* --- Methods ----------------------------------------------------------- */
    private native String getFormattedNative(char decimalSeparator, int unitIdx, int quantityIdx,
                                             int auxIdx, int measureIdx, double rawValue,
                                             long timestamp, int timestampMillis, int precision,
                                             boolean isDifference, boolean isValueValid,
                                             boolean isActive, String rawQuantity, String rawUnit,
                                             Integer index, Integer unitPrefix);

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Channel channel = (Channel) o;

        // Double.compare rather than == so two NaN values count as equal and 0.0 differs from
        // -0.0.
        if (Double.compare(channel.rawValue, rawValue) != 0) return false;
        if (timestamp != channel.timestamp) return false;
        if (timestampMillis != channel.timestampMillis) return false;
        if (precision != channel.precision) return false;
        if (isDifference != channel.isDifference) return false;
        if (isValueValid != channel.isValueValid) return false;
        if (isActive != channel.isActive) return false;
        // Enum constants are compared by identity, which is equality for enums.
        if (quantity != channel.quantity) return false;
        if (auxInfo != channel.auxInfo) return false;
        if (measure != channel.measure) return false;
        if (rawQuantity != null
                ? !rawQuantity.equals(channel.rawQuantity)
                : channel.rawQuantity != null) return false;
        if (rawUnit != null ? !rawUnit.equals(channel.rawUnit) : channel.rawUnit != null)
            return false;
        if (index != null ? !index.equals(channel.index) : channel.index != null) return false;
        return unitPrefix != null
                ? unitPrefix.equals(channel.unitPrefix)
                : channel.unitPrefix == null;

    }

    /**
     * @return the formatted value based on the default Locale and the default temperature
     * unit.
     */
    public String getFormatted() {
        return getFormatted(Locale.getDefault());
    }

    /**
     * @return the formatted value based on the default Locale and the provided temperature
     * unit.
     */
    public String getFormatted(final TemperatureUnit temperatureUnit) {
        return getFormatted(Locale.getDefault(), temperatureUnit);
    }

    /**
     * @return the formatted value based on the provided Locale and the default temperature
     * unit.
     */
    public String getFormatted(final Locale locale) {
        // KELVIN is the temperature unit for every overload that is not given one.
        return getFormatted(locale, TemperatureUnit.KELVIN);
    }

    /**
     * @return the formatted value based on the provided Locale and the provided temperature
     * unit.
     */
    public String getFormatted(final Locale locale, final TemperatureUnit temperatureUnit) {
        // Only the decimal separator is taken from the locale, for example ',' for a German locale
        // and '.' for an English one.
        final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        final char decimalSeparator = decimalFormatSymbols.getDecimalSeparator();

        // The enums go over by ordinal, so quantity, auxInfo and measure must be set before
        // formatting, and the order of their constants must not change.
        return getFormattedNative(decimalSeparator, temperatureUnit.ordinal(), quantity.ordinal(),
                auxInfo.ordinal(), measure.ordinal(), rawValue, timestamp, timestampMillis,
                precision, isDifference, isValueValid, isActive, rawQuantity, rawUnit, index,
                unitPrefix);
    }

    /**
     * @return the unit value based on the default temperature unit.
     */
    public String getUnit() {
        return getUnit(TemperatureUnit.KELVIN);
    }

    /**
     * @return the unit value based on the provided temperature unit.
     */
    public String getUnit(final TemperatureUnit temperatureUnit) {
        final String formatted = getFormatted(temperatureUnit);
        // Expects a value, one space, then a unit; a unit containing a space, or an empty string,
        // gives a part count other than 2.
        final String[] split = formatted.split(" ");

        if (split.length != 2) {
            AtlasLog.e(TAG, "getValue(): returning rawUnit, because can't split input: " + formatted);
            return rawUnit;
        }

        return split[1];
    }

    /**
     * @return the value based on the default temperature unit.
     */
    public double getValue() {
        return getValue(TemperatureUnit.KELVIN);
    }

    /**
     * @return the value based on the provided temperature unit.
     */
    public double getValue(final TemperatureUnit temperatureUnit) {
        final String formatted = getFormatted(temperatureUnit);
        // For example "21,5 V" splits into "21,5" and "V", and the comma becomes a dot so
        // parseDouble reads 21.5.
        final String[] split = formatted.split(" ");
        double result;

        if (split.length != 2) {
            AtlasLog.e(TAG, "getValue(): returning rawValue, because can't split input: " + formatted);
            return rawValue;
        }

        // A number that still fails to parse falls back to rawValue instead of throwing.
        try {
            result = Double.parseDouble(split[0].replace(',', '.'));
        } catch (final NumberFormatException e) {
            AtlasLog.e(TAG, "getValue(): NumberFormatException parsing value: " + split[0]);
            result = rawValue;
        }

        return result;
    }

    @SuppressWarnings("PointlessBitwiseExpression")
    @Override
    public int hashCode() {
        // Folds the same fields as equals with the 31 multiplier, so equal channels hash alike;
        // rawValue goes through doubleToLongBits and its two 32-bit halves are XORed.
        int result;
        long temp;
        result = quantity != null ? quantity.hashCode() : 0;
        result = 31 * result + (auxInfo != null ? auxInfo.hashCode() : 0);
        result = 31 * result + (measure != null ? measure.hashCode() : 0);
        temp = Double.doubleToLongBits(rawValue);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (timestampMillis ^ (timestampMillis >>> 32));
        result = 31 * result + (precision ^ (precision >>> 32));
        result = 31 * result + (isDifference ? 1 : 0);
        result = 31 * result + (isValueValid ? 1 : 0);
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (rawQuantity != null ? rawQuantity.hashCode() : 0);
        result = 31 * result + (rawUnit != null ? rawUnit.hashCode() : 0);
        result = 31 * result + (index != null ? index.hashCode() : 0);
        result = 31 * result + (unitPrefix != null ? unitPrefix.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows rawValue under the name value rather than the formatted text, so no native call is
        // needed.
        return "Channel{" +
                "quantity=" + quantity +
                ", auxInfo=" + auxInfo +
                ", measure=" + measure +
                ", value=" + rawValue +
                ", timestamp=" + timestamp +
                ", timestampMillis=" + timestampMillis +
                ", precision=" + precision +
                ", isDifference=" + isDifference +
                ", isValueValid=" + isValueValid +
                ", isActive=" + isActive +
                ", rawQuantity='" + rawQuantity + '\'' +
                ", rawUnit='" + rawUnit + '\'' +
                ", index='" + index + '\'' +
                ", unitPrefix='" + unitPrefix + '\'' +
                '}';
    }
}
