/*
 * Describes one logged channel: which instrument produced it, which quantity and function it
 * measures, and how it is plotted. Its checksum is computed lazily from the identity fields and
 * cached, with 0 meaning not yet computed; the instrument and function setters reset it to 0 so
 * the next getChecksum recomputes it. LogExporter builds one per channel read from a log database,
 * passing the channel id as the checksum, and LogMeasurement uses the checksum as its plot
 * identifier.
 */
package com.zentetor.flirsdk.logging;

import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.measurement.MeasurementTypes;

public class LogChannelData {
    private static final String TAG = "LogChannelData";
    /**
     * Returned by getFuncionId when neither a function id nor a measurement id is set.
     */
    private static final int NO_ID = -1;

    /**
     * 0 is reserved for "not computed"; getChecksum never stores 0 after computing.
     */
    private int mChecksum;
    private int mColor;
    // Instrument data
    private String mInstrumentType;
    private String mInstrumentName;
    private String mInstrumentID;
    // Function data
    private String mChannelName;
    private EsQuantity mQuantityID;
    private String mQuantity;
    private EsAuxilaryInfo mFunctionID = null;
    /**
     * Set only by the MeasurementTypes overload of setFunctionData, and not part of the checksum.
     */
    private MeasurementTypes mMeasurementId = null;
    private String mFunction;
    // Plot data
    private String mPlotName;


    /**
     * Public constructor
     */
    public LogChannelData() {
    }

    /**
     * Parameterized constructor.
     */
    public LogChannelData(int checksum, String channelName, String instrumentType, String instrumentName, String instrumentID, EsQuantity quantityID, String quantity, EsAuxilaryInfo functionID, String function) {
        // A nonzero checksum here is kept as is by getChecksum; passing 0 makes it computed from
        // the other arguments.
        this.mChecksum = checksum;
        this.mChannelName = channelName;
        this.mInstrumentType = instrumentType;
        this.mInstrumentName = instrumentName;
        this.mInstrumentID = instrumentID;
        this.mQuantityID = quantityID;
        this.mQuantity = quantity;
        this.mFunctionID = functionID;
        this.mFunction = function;
    }

    /**
     * Creates a copy of this channel object
     */
    @Override
    public LogChannelData clone() {
        // Copies fields one by one into a fresh instance instead of calling Object.clone; object
        // references are shared with the original.
        LogChannelData clone = new LogChannelData();

        clone.mChecksum = this.mChecksum;
        clone.mChannelName = this.mChannelName;
        clone.mInstrumentType = this.mInstrumentType;
        clone.mInstrumentName = this.mInstrumentName;
        clone.mInstrumentID = this.mInstrumentID;
        clone.mQuantityID = this.mQuantityID;
        clone.mQuantity = this.mQuantity;
        clone.mFunctionID = this.mFunctionID;
        clone.mFunction = this.mFunction;
        clone.mMeasurementId = mMeasurementId;

        return clone;
    }

    public String getChannelName() {
        return mChannelName;
    }

    /**
     * @return The checksum, computed from the channel data when not yet set
     */
    public int getChecksum() {
        if ( this.mChecksum != 0 ) {
            return this.mChecksum;
        } else {
            // Each present field adds to the sum and nulls are skipped. Strings contribute their
            // hashCode, while the quantity and function enums add their ordinals shifted into bits
            // 8 and 16, e.g. quantity ordinal 3 adds 768 and function ordinal 2 adds 131072. The
            // int sum wraps silently on overflow.
            if (mInstrumentType != null) {
                mChecksum += mInstrumentType.hashCode();
            }
            if (mChannelName != null) {
                mChecksum += mChannelName.hashCode();
            }
            if (mInstrumentName != null) {
                mChecksum += mInstrumentName.hashCode();
            }
            if (mInstrumentID != null) {
                mChecksum += mInstrumentID.hashCode();
            }
            if (mQuantityID != null) {
                mChecksum += (mQuantityID.ordinal() << 8);
            }
            if (mQuantity != null) {
                mChecksum += mQuantity.hashCode();
            }
            if (mFunctionID != null) {
                mChecksum += (mFunctionID.ordinal() << 16);
            }
            if (mFunction != null) {
                mChecksum += mFunction.hashCode();
            }
            // A sum that happens to be 0 is stored as 1 so the cache is not taken as unset and
            // recomputed on every call.
            if ( this.mChecksum == 0 ) {
                this.mChecksum = 1;
            }
        }

        return this.mChecksum;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * @return The id of the function or measurement
     */
    public int getFuncionId() {
        // The function id wins when both are set, since neither setFunctionData overload clears
        // the other id.
        if (mFunctionID != null) {
            return mFunctionID.ordinal();
        } else if (mMeasurementId != null){
            return mMeasurementId.ordinal();
        } else {
            return NO_ID;
        }
    }

    public String getFunction() {
        return mFunction;
    }

    public String getInstrumentId() {
        return mInstrumentID;
    }

    public String getInstrumentName() {
        return mInstrumentName;
    }

    public String getInstrumentType() {
        return mInstrumentType;
    }

    public String getPlotName() {
        return mPlotName;
    }

    public String getQuantity() {
        return mQuantity;
    }

    public EsQuantity getQuantityId() {
        return mQuantityID;
    }

    public void setChecksum(int checksum) {
        mChecksum = checksum;
    }

    public void setFunctionData(String name, EsQuantity quantityId, String quantity, EsAuxilaryInfo functionId, String alias) {
        mChannelName = name;
        mQuantityID = quantityId;
        mQuantity = quantity;
        mFunctionID = functionId;
        mFunction = alias;

        // Forces getChecksum to recompute from the new function data.
        mChecksum = 0;
    }

    public void setFunctionData(String channelName, EsQuantity quantityId, String quantity, MeasurementTypes measurementInfoID, String alias) {
        mChannelName = channelName;
        mQuantityID = quantityId;
        mQuantity = quantity;
        mMeasurementId = measurementInfoID;
        mFunction = alias;

        mChecksum = 0;
    }

    public void setInstrumentData(String type, String name, String id) {
        mInstrumentType = type;
        mInstrumentName = name;
        mInstrumentID = id;

        mChecksum = 0;
    }

    /**
     * Plot name and color do not feed the checksum, so the cached value is left alone.
     */
    public void setPlotData(String name, int color) {
        mPlotName = name;
        mColor = color;
    }

    /**
     * Logging
     */
    @Override
    public String toString() {
        return TAG + " = [ mChecksum = " + mChecksum + ", mChannelName = " + mChannelName + ", mInstrumentType = " + mInstrumentType + ", mInstrumentName = " + mInstrumentName + ", mQuantity = " + mQuantity + ", mFunction = " + mFunction + " ]";
    }
}
