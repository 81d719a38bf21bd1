/*
 * Adapts a channel object from the atlas meterlink library to the SDK's MeterlinkChannel model.
 * The constructor and setNewChannel both end in decode(), which reads the app's temperature unit
 * through the Activity. It then copies the value, the formatted number, the precision, the raw
 * name and the unit in that unit into the inherited fields. It also maps the atlas measure,
 * auxiliary and quantity enums to their Es counterparts. The getters mostly return these cached
 * results until the next channel arrives; getRawValue alone reads the current channel again.
 */
package com.zentetor.flirsdk.meterlink;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.zentetor.atlas.image.TemperatureUnit;
import com.zentetor.atlas.meterlink.model.Channel;
import com.zentetor.atlas.meterlink.model.SensorAuxInfo;
import com.zentetor.atlas.meterlink.model.SensorMeasureInfo;
import com.zentetor.atlas.meterlink.model.SensorQuantity;
import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.tools.Log;

public class MeterlinkAtlasChannel extends MeterlinkChannel {

    /**
     * Tag for Log output, taken from the class name.
     */
    private final String TAG = MeterlinkAtlasChannel.class.getSimpleName();

    /**
     * Reference to the Android Meterlink channel.
     */
    private Channel mChannel;

    /**
     * Last non-null quantity seen; starts as INVALID so the first real quantity counts as a change
     * in setQuantityMeasured.
     */
    private SensorQuantity mSensorQuantity;

    /**
     * Number part of the channel's formatted text, without its unit, as cut by getFormattedValue.
     */
    private String mValueStr;

    /**
     * Name of the device this channel belongs to.
     */
    private String mDeviceName;

    /**
     * Used only to look up the app's default temperature unit on each decode.
     */
    private Activity mActivity;

    /**
     * decode() runs last so every cached field is filled before the object is returned; mParent is
     * inherited from MeterlinkChannel.
     */
    public MeterlinkAtlasChannel(MeterlinkDevice root, Channel channel,String deviceName,Activity activity)
    {
        mParent  = root;
        mChannel = channel;
        mDeviceName = deviceName;
        mSensorQuantity = SensorQuantity.INVALID;
        mActivity = activity;
        decode();
    }

    private void decode() {
        // Read on every decode, so a change to the app's temperature setting shows up with the
        // next channel update.
        TemperatureUnit appTemperatureUnit = getAppTemperatureUnit();
        Log.d(TAG, toString(appTemperatureUnit));
        // Taken before any field below is overwritten, so it reflects the previous decode; when
        // getQuantity() returns null, 0 is used as the old identifier instead.
        int oldChannelID = getQuantity() == null ? 0 : getChannelIdentifier();

        mValueValid = mChannel.isValueValid;
        // The value, the formatted string and the raw unit below are all fetched in the same app
        // unit, so displayed number and unit agree.
        mValue = mChannel.getValue(appTemperatureUnit);
        mValueStr = getFormattedValue(appTemperatureUnit);
        mlPrecision = mChannel.precision;
        // The three set calls map the atlas enums onto the inherited mMeas, mAux and mQuant
        // fields.
        setAdditionalMeasurementInformation(mChannel.measure);
        setAuxiliaryInformation(mChannel.auxInfo);
        setQuantityMeasured(mChannel.quantity);
        // Local receipt time in milliseconds, not the channel's own timestamp fields.
        mTimestamp = System.currentTimeMillis();
        mRawName = mChannel.rawQuantity;
        mRawUnit = mChannel.getUnit(appTemperatureUnit);

        // Reset color when changing to a new type
        int newChannelID = getChannelIdentifier();
        if(newChannelID != oldChannelID) {
            // Any color assigned for the previous identifier is dropped.
            setColor(Color.TRANSPARENT);
        }
    }

    @Override
    public String getDisplayedUnit(Context context) {
        // Temperatures get a degree sign in front, e.g. a raw unit "C" is shown as "°C".
        if (mQuant == EsQuantity.ES_QUANTITY_TEMPERATURE) {
            return "\u00B0" + mRawUnit;
        } else {
            // Removes every occurrence of "AC" and "DC" and then trims, and stores the result back
            // into mRawUnit, so it stays stripped until the next decode. For example, "V ACDC"
            // becomes "V DC", then "V ", then "V".
            mRawUnit = mRawUnit.replace("AC","");
            mRawUnit = mRawUnit.replace("DC","");
            mRawUnit = mRawUnit.trim();
            return mRawUnit;
        }
    }

    @Override
    public String getHumanReadableValue(double value, int precision) {
        // Both arguments are ignored; the string cut during the last decode is returned as it is.
        return mValueStr;
    }
    @Override
    public double getTranslatedValue(Context context) {
        // The context is unused; this returns the value in the app temperature unit from the last
        // decode.
        return mValue;
    }

    /**
     * The value in SI units, a temperature in Kelvin, as the other channels keep it for logs.
     */
    @Override
    public double getRawValue() {
        // Unlike getTranslatedValue, this asks the current channel again instead of using the
        // cached mValue. So for temperatures it differs from getTranslatedValue whenever the app
        // unit is not Kelvin.
        return mChannel.getValue(TemperatureUnit.KELVIN);
    }

    /**
     * Update the channel with the new Meterlink channel
     * @param newChannel the new Meterlink channel; ignored if null
     */
    public void setNewChannel(Channel newChannel) {
        // A null leaves the previous channel and every cached value untouched.
        if (newChannel != null) {
            mChannel = newChannel;
            decode();
        }
    }

    private TemperatureUnit getAppTemperatureUnit() {
        // The cast assumes getDefaultUnit yields a Units.TemperatureUnit for the temperature
        // quantity; a null result would throw NullPointerException at the switch.
        Units.TemperatureUnit temperatureUnit = (Units.TemperatureUnit) EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(mActivity);
        switch (temperatureUnit) {
            case KELVIN:
                return TemperatureUnit.KELVIN;
            case CELSIUS:
                return TemperatureUnit.CELSIUS;
            case FAHRENHEIGHT:
                return TemperatureUnit.FAHRENHEIT;
            // Any other unit falls back to SIGNAL.
            default:
                return TemperatureUnit.SIGNAL;
        }
    }

    private String getFormattedValue(TemperatureUnit appTemperatureUnit) {
        // Asks the channel for number and unit in one string, then keeps only the text before the
        // first space. For example, "23.5 °C" gives "23.5".
        String valueWithUnit = mChannel.getFormatted(appTemperatureUnit);
        String[] results = valueWithUnit.split(" ");
        // The split returns no tokens only when the string holds nothing but spaces; only then is
        // "----" returned.
        if (results.length > 0) {
            return results[0];
        }
        return "----";
    }

    /**
     * One-to-one translation between the two auxiliary-info enums; constants not listed map to
     * ES_AUX_INFO_INVALID.
     */
    private EsAuxilaryInfo mapToEsAuxilaryInfo(SensorAuxInfo sensorAuxInfo) {
        switch (sensorAuxInfo) {
            case DC:
                return EsAuxilaryInfo.ES_AUX_INFO_DC;
            case AC:
                return EsAuxilaryInfo.ES_AUX_INFO_AC;
            case ACDC:
                return EsAuxilaryInfo.ES_AUX_INFO_AC_DC;
            case AIR:
                return EsAuxilaryInfo.ES_AUX_INFO_AIR;
            case COND:
                return EsAuxilaryInfo.ES_AUX_INFO_COND;
            case DB:
                return EsAuxilaryInfo.ES_AUX_INFO_DB;
            case DEW:
                return EsAuxilaryInfo.ES_AUX_INFO_DEW;
            case EXTERNAL:
                return EsAuxilaryInfo.ES_AUX_INFO_EXT;
            case INTERNAL:
                return EsAuxilaryInfo.ES_AUX_INFO_INT;
            case INVALID:
                return EsAuxilaryInfo.ES_AUX_INFO_INVALID;
            case IR:
                return EsAuxilaryInfo.ES_AUX_INFO_IR;
            case K:
                return EsAuxilaryInfo.ES_AUX_INFO_K;
            case LAST:
                return EsAuxilaryInfo.ES_AUX_INFO_LAST;
            case MAXDEPR:
                return EsAuxilaryInfo.ES_AUX_INFO_MAX__DEPR;
            case MINDEPR:
                return EsAuxilaryInfo.ES_AUX_INFO_MIN__DEPR;
            case PF:
                return EsAuxilaryInfo.ES_AUX_INFO_PF;
            case THD:
                return EsAuxilaryInfo.ES_AUX_INFO_THD;
            case VFD:
                return EsAuxilaryInfo.ES_AUX_INFO_VFD;
            case WB:
                return EsAuxilaryInfo.ES_AUX_INFO_WB;
            case WME:
                return EsAuxilaryInfo.ES_AUX_INFO_WME;
            default:
                return EsAuxilaryInfo.ES_AUX_INFO_INVALID;
        }
    }

    /**
     * Translates the atlas measurement kind to the SDK enum; constants not listed map to
     * ES_MEAS_INFO_INVALID.
     */
    private EsMeasurementInfo mapToEsMeasurementInfo(SensorMeasureInfo sensorMeasureInfo) {
        switch (sensorMeasureInfo) {
            case ALARM:
                return EsMeasurementInfo.ES_MEAS_INFO_ALARM;
            case ERROR:
                return EsMeasurementInfo.ES_MEAS_INFO_ERROR;
            case HOLD:
                return EsMeasurementInfo.ES_MEAS_INFO_HOLD;
            case INVALID:
                return EsMeasurementInfo.ES_MEAS_INFO_INVALID;
            case LAST:
                return EsMeasurementInfo.ES_MEAS_INFO_LAST;
            case MAX:
                return EsMeasurementInfo.ES_MEAS_INFO_MAX;
            case MEAN:
                return EsMeasurementInfo.ES_MEAS_INFO_MEAN;
            case MEDIAN:
                return EsMeasurementInfo.ES_MEAS_INFO_MEDIAN;
            case MIN:
                return EsMeasurementInfo.ES_MEAS_INFO_MIN;
            case PEAKMAX:
                return EsMeasurementInfo.ES_MEAS_INFO_PEAKMAX;
            case PEAKMIN:
                return EsMeasurementInfo.ES_MEAS_INFO_PEAKMIN;
            case PEAKTOPEAK:
                return EsMeasurementInfo.ES_MEAS_INFO_PEAKTOPEAK;
            case RMS:
                return EsMeasurementInfo.ES_MEAS_INFO_RMS;
            default:
                return EsMeasurementInfo.ES_MEAS_INFO_INVALID;
        }
    }

    /**
     * Translates the atlas quantity to the SDK quantity; constants not listed map to
     * ES_QUANTITY_INVALID.
     */
    private EsQuantity mapToEsQuantity(SensorQuantity sensorQuantity) {
        switch (sensorQuantity) {
            case CURRENT:
                return EsQuantity.ES_QUANTITY_CURRENT;
            case VOLTAGE:
                return EsQuantity.ES_QUANTITY_VOLTAGE;
            case RELHUMIDITY:
                return EsQuantity.ES_QUANTITY_RELHUMIDITY;
            case TEMPERATURE:
                return EsQuantity.ES_QUANTITY_TEMPERATURE;
            case ABSHUMIDITY:
                return EsQuantity.ES_QUANTITY_ABSHUMIDITY;
            case ACCELERATION:
                return EsQuantity.ES_QUANTITY_ACCELERATION;
            case ANGLE:
                return EsQuantity.ES_QUANTITY_ANGLE;
            case CAPACITANCE:
                return EsQuantity.ES_QUANTITY_CAPACITANCE;
            case CHARGE:
                return EsQuantity.ES_QUANTITY_CHARGE;
            case CONDUCTANCE:
                return EsQuantity.ES_QUANTITY_CONDUCTANCE;
            case DISTANCE:
                return EsQuantity.ES_QUANTITY_DISTANCE;
            case ELFIELD:
                return EsQuantity.ES_QUANTITY_EL_FIELD;
            case ENERGY:
                return EsQuantity.ES_QUANTITY_ENERGY;
            case ENTHALPY:
                return EsQuantity.ES_QUANTITY_ENTHALPY;
            case FORCE:
                return EsQuantity.ES_QUANTITY_FORCE;
            case FREESLOT:
                return EsQuantity.ES_QUANTITY___FREE_SLOT;
            case FREQUENCY:
                return EsQuantity.ES_QUANTITY_FREQUENCY;
            case ILLUMINANCE:
                return EsQuantity.ES_QUANTITY_ILLUMINANCE;
            case IMPEDANCE:
                return EsQuantity.ES_QUANTITY_IMPEDANCE;
            case INDUCTANCE:
                return EsQuantity.ES_QUANTITY_INDUCTANCE;
            case INVALID:
                return EsQuantity.ES_QUANTITY_INVALID;
            case LAST:
                return EsQuantity.ES_QUANTITY_LAST;
            case LUMFLUX:
                return EsQuantity.ES_QUANTITY_LUM_FLUX;
            case LUMINTENSITY:
                return EsQuantity.ES_QUANTITY_LUM_INTENSITY;
            case MAGFIELD:
                return EsQuantity.ES_QUANTITY_MAG_FIELD;
            case MAGFLUX:
                return EsQuantity.ES_QUANTITY_MAG_FIELD;
            case MASS:
                return EsQuantity.ES_QUANTITY_MASS;
            case MASSMASSFRAC:
                return EsQuantity.ES_QUANTITY_MASS_MASS_FRAC;
            case MASSVOLFRAC:
                return EsQuantity.ES_QUANTITY_MASS_VOL_FRAC;
            case MOMENTUM:
                return EsQuantity.ES_QUANTITY_MOMENTUM;
            case POWER:
                return EsQuantity.ES_QUANTITY_POWER;
            case POWERFACTOR:
                return EsQuantity.ES_QUANTITY_POWER_FACTOR;
            case PRESSURE:
                return EsQuantity.ES_QUANTITY_PRESSURE;
            case RADABSDOSE:
                return EsQuantity.ES_QUANTITY_RAD_ABS_DOSE;
            case RADEQDOSE:
                return EsQuantity.ES_QUANTITY_RAD_EQ_DOSE;
            case RADEXPOSURE:
                return EsQuantity.ES_QUANTITY_RAD_EXPOSURE;
            case RADFLUX:
                return EsQuantity.ES_QUANTITY_RAD_FLUX;
            case RADIOACTIVITY:
                return EsQuantity.ES_QUANTITY_RADIOACTIVITY;
            case REACTANCE:
                return EsQuantity.ES_QUANTITY_REACTANCE;
            case RELMOISTURE:
                return EsQuantity.ES_QUANTITY_RELMOISTURE;
            case RESISTANCE:
                return EsQuantity.ES_QUANTITY_RESISTANCE;
            case SPEED:
                return EsQuantity.ES_QUANTITY_SPEED;
            case TIME:
                return EsQuantity.ES_QUANTITY_TIME;
            case TORQUE:
                return EsQuantity.ES_QUANTITY_TORQUE;
            case VOLVOLFRAC:
                return EsQuantity.ES_QUANTITY_VOL_VOL_FRAC;
            default:
                return EsQuantity.ES_QUANTITY_INVALID;
        }
    }

    private void setAdditionalMeasurementInformation(SensorMeasureInfo sensorMeasureInfo) {
        mMeas = mapToEsMeasurementInfo(sensorMeasureInfo);
    }

    private void setAuxiliaryInformation(SensorAuxInfo sensorAuxInfo) {
        mAux = mapToEsAuxilaryInfo(sensorAuxInfo);
    }

    private void setQuantityMeasured(SensorQuantity sensorQuantity) {
        // setNotConfigured runs only when a non-null quantity differs from the last one stored. A
        // repeated quantity or a null one leaves both the configuration and mSensorQuantity as
        // they were.
        if (sensorQuantity != null && !sensorQuantity.equals(mSensorQuantity)) {
            setNotConfigured();
            mSensorQuantity = sensorQuantity;
        }
        // The mapping runs on every call, whether or not the quantity changed.
        mQuant = mapToEsQuantity(sensorQuantity);
    }

    /**
     * Builds the multi-line dump that decode logs, formatted with the default locale. Every field
     * is read straight from the current channel in the given unit, so it shows the incoming data
     * rather than the cached values. The formatted string is included whole, unit and all.
     */
    public String toString(TemperatureUnit unit) {
        return new StringBuilder(256)
                .append(" \n")
                .append("**************************************************************").append("\n")
                .append("******** Channel info ********").append("\n")
                .append(String.format("%-20s = %15s\n", "DeviceName", mDeviceName))
                .append(String.format("%-20s = %15f\n", "Value", mChannel.getValue(unit)))
                .append(String.format("%-20s = %15s\n", "Unit", mChannel.getUnit(unit)))
                .append(String.format("%-20s = %15b\n", "isActive", mChannel.isActive))
                .append(String.format("%-20s = %15b\n", "isDifference", mChannel.isDifference))
                .append(String.format("%-20s = %15b\n", "isValueValid", mChannel.isValueValid))
                .append(String.format("%-20s = %15d\n", "precision", mChannel.precision))
                .append(String.format("%-20s = %15s\n", "rawQuantity", mChannel.rawQuantity))
                .append(String.format("%-20s = %15d\n", "timestamp", mChannel.timestamp))
                .append(String.format("%-20s = %15d\n", "timestampMillis", mChannel.timestampMillis))
                .append(String.format("%-20s = %15s\n", "SensorAuxInfo", mChannel.auxInfo.name()))
                .append(String.format("%-20s = %15s\n", "SensorMeasureInfo", mChannel.measure.name()))
                .append(String.format("%-20s = %15s\n", "SensorQuantity", mChannel.quantity.name()))
                .append(String.format("%-20s = %15d\n", "hashCode", mChannel.hashCode()))
                .append(String.format("%-20s = %15d\n", "unitPrefix", mChannel.unitPrefix))
                .append(String.format("%-20s = %15d\n", "index", mChannel.index))
                .append(String.format("%-20s = %15s\n", "getFormatted()", mChannel.getFormatted(unit)))
                .append("**************************************************************").append("\n")
                .append("\n")
                .toString();
    }
}
