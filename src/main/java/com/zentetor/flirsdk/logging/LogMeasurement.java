/*
 * Adapts one logged value to Plotable by pairing a LogChannelData with a LogMeasurementData. Names
 * and quantity come from the channel, while value, precision and timestamp come from the
 * measurement data. There is no parent instrument and plot does nothing.
 */
package com.zentetor.flirsdk.logging;

import android.content.Context;

import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.plotting.Plotable;

public class LogMeasurement extends Plotable {
    private LogChannelData mChannel;
    private LogMeasurementData mMeasurement;
    /**
     * Added to the channel checksum by getChannelIdentifier; setModifier lets measurements of the
     * same channel report different identifiers.
     */
    private int idModifier;
 
    
    /**
     * Public constructor
     */
    public LogMeasurement() {
        idModifier = 0;
    }

    public LogMeasurement(int uniqueId, LogChannelData channelData,
            EsMeasurementInfo measurementId, String alias,
            int level, double value, long measuredAt) {
        
        idModifier = 0;
        mChannel = channelData;
        mMeasurement  = new LogMeasurementData(uniqueId, measurementId, alias, level, value, measuredAt);
        // Takes the color the channel holds at construction; later changes to the channel's color
        // are not picked up.
        setColor(channelData.getColor());
    }
    
    public LogChannelData getChannel() {
        return mChannel;
    }
    
    @Override
    public int getChannelIdentifier() {
        // The channel checksum is computed on demand by LogChannelData, so the first call here
        // also triggers that computation.
        return mChannel.getChecksum() + idModifier;
    }

    @Override
    public String getChannelName(Context context) {
        // Joins quantity, function and measurement alias with spaces, skipping empty parts; e.g.
        // quantity "V" with function "AC" and no alias gives "V AC". The context is not used.
        String name = mChannel.getQuantity();
        
        final String function = mChannel.getFunction();
        if (function != null && function.length() > 0) {
            name += " " + function;
        }
        if (mMeasurement.mMeasurement != null && mMeasurement.mMeasurement.length() > 0) {
            name += " " + mMeasurement.mMeasurement;
        }
        return name;
    }
    
    @Override
    public String getDisplayedUnit(Context context) {
        return getQuantity().getLocalizedUnit(context);
    }
    
    @Override
    public String getFullChannelName(Context context) {
        return getChannelName(context);
    }
    
    public String getMeasurement() {
        return mMeasurement.mMeasurement;
    }

    public LogMeasurementData getMeasurementData() {
        return mMeasurement;
    }

    @Override
    public Instrument getParentInstrument() {
        return null;
    }

    @Override
    public int getPlotableLogChecksum() {
        return getChannelIdentifier();
    }

    @Override
    public int getPrecision() {
        return mMeasurement.mPrecision;
    }
    
    @Override
    public EsQuantity getQuantity() {
        return mChannel.getQuantityId();
    }
    
    @Override
    public double getRawValue() {
        return mMeasurement.mValue;
    }
    
    @Override
    public String getShortChannelName(Context context) {
        return getChannelName(context);
    }
    
    public long getTimeStamp() {
        return mMeasurement.mTimestamp;
    }

    @Override
    public long getTimestamp() {
        return mMeasurement.mTimestamp;
    }
    
    @Override
    public double getTranslatedValue(Context context) {
        // Converts from the stored value on each call; nothing is cached.
        return getQuantity().getLocalizedValue(context, mMeasurement.mValue, false);
    }
    
    @Override
    protected void plot() {
        //Do nothing.
    }
 
    /**
     * Replaces both parts without touching the color or the id modifier.
     */
    public void setMeasurement(LogChannelData channel, LogMeasurementData measurement) {
        mMeasurement = measurement;
        mChannel = channel;
    }

    public void setModifier(int offset) {
        idModifier = offset;
    }

    public void setTimestamp(long value) {
        // Writes through to the held LogMeasurementData object, so anyone else holding it sees the
        // new timestamp.
        mMeasurement.mTimestamp = value;
    }
    
    /**
     * Logging
     */
    @Override
    public String toString() {
        return "LogMeasurement = [ mChannel = " + mChannel + "; mMeasurement = " + mMeasurement + " ]";
    }
}
