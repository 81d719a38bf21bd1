/*
 * Holds one logged value with its alias, precision and timestamp, identified either by an
 * EsMeasurementInfo or by a MeasurementFunctionMask. LogMeasurement reads the public fields
 * directly; the two setMeasurementData overloads each fill one kind of id plus the shared value
 * fields.
 */
package com.zentetor.flirsdk.logging;

import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.measurement.MeasurementFunctionMask;

public class LogMeasurementData {
    public int mUniqueID;
    public String mMeasurement;
    /**
     * Number of fraction digits; LogMeasurement reports it as its precision.
     */
    public int mPrecision;
    public double mValue;
    public long mTimestamp;

    /**
     * Returned by getMeasurementId when neither id kind is set.
     */
    private static final int NO_ID = -1;

    private EsMeasurementInfo mMeasurementID = null;
    private MeasurementFunctionMask mMeasurementMask = null;


    /**
     * Public constructor.
     */
    public LogMeasurementData() {
    }

    /**
     * Parameterized constructor.
     */
    public LogMeasurementData(int uniqueID, EsMeasurementInfo measurementInfo, String measurement, int precision, double value, long timestamp) {
        // mMeasurementMask stays null here, so getMeasurementId reflects only the given info.
        this.mUniqueID = uniqueID;
        this.mMeasurementID = measurementInfo;
        this.mMeasurement = measurement;
        this.mPrecision = precision;
        this.mValue = value;
        this.mTimestamp = timestamp;
    }
 
    /**
     * @return The id of the measurement info or the measurement mask
     */
    public int getMeasurementId() {
        // The info ordinal takes precedence over the mask, and neither setter clears the other
        // field, so setting a mask after an info still returns the info ordinal.
        if (mMeasurementID != null) {
            return mMeasurementID.ordinal();
        } else if (mMeasurementMask != null) {
            return mMeasurementMask.getMask();
        } else {
            return NO_ID;
        }
    }
    
    public void setMeasurementData(EsMeasurementInfo measurementInfo, String measurement, int precision, double value, long timestamp) {
        mMeasurementID = measurementInfo;
        mMeasurement = measurement;
        mPrecision = precision;
        mValue = value;
        mTimestamp = timestamp;
    }

    public void setMeasurementData(MeasurementFunctionMask measurementInfo, String measurement, int precision, double value, long timestamp) {
        mMeasurementMask = measurementInfo;
        mMeasurement = measurement;
        mPrecision = precision;
        mValue = value;
        mTimestamp = timestamp;
    }
    
    /**
     * Logging
     */
    @Override
    public String toString() {
        return "LogMeasurementData = [ mUniqueID = " + mUniqueID + ", mMeasurementID = " + mMeasurementID + ", mMeasurement = " + mMeasurement + ", mPrecision = " + mPrecision + ", mValue = " + mValue + ", mTimestamp = " + mTimestamp + " ]";
    }
}
