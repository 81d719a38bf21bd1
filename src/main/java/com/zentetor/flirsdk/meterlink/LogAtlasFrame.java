/*
 * Builds a RECORDER frame from an already parsed DataReading instead of a raw buffer. The
 * constructor copies the recording rate, the log size and the sensor count into the inherited
 * LogFrame fields. It then puts every log entry into one Sensor named after the first listed
 * sensor.
 */
package com.zentetor.flirsdk.meterlink;

import com.zentetor.atlas.meterlink.model.DataReading;
import com.zentetor.atlas.meterlink.model.LogItem;
import com.zentetor.flirsdk.tools.Log;

public class LogAtlasFrame extends LogFrame
{
    private static final String TAG = LogAtlasFrame.class.getSimpleName();

    private DataReading mDataReading;

    public LogAtlasFrame(DataReading aReadings) throws FrameReadingException {
        if(aReadings == null) throw new FrameReadingException("Data reading is null");
        this.mDataReading = aReadings;

        mType = FrameType.RECORDER;
        mReadingsRate = mDataReading.getRecordingRate();
        mReadingsCount = mDataReading.getLog().size();
        // This is marked as the first frame because every log entry goes into this single frame.
        mReadingId = ID_FIRST_FRAME;
        mSensorNumber = mDataReading.getSensors().size();

        addSensor(addReadingsToNewSensor());
    }

    /**
     * Returns null when the reading lists no sensors. addSensor ignores null, so such a frame
     * keeps an empty sensor list while mReadingsCount still reports the log size.
     */
    private Sensor addReadingsToNewSensor() {
        if(mDataReading.getSensors().size() <= 0) {
            Log.d(TAG, "No sensors, error.");
            return null;
        }

        Sensor sensor= new Sensor(mDataReading.getSensors().get(0));
        for(int i = 0; i < mReadingsCount; i++) {
            sensor.addReading(mDataReading.getLog().get(i).getValue(), mDataReading.getLog().get(i).getUnit());
        }
        return sensor;
    }

    @Override
    public String toString() {
        return TAG + "'s data : [ mType = " + mType
                + ", mSensorNumber = " + mSensorNumber
                + ", mReadingId = " + mReadingId
                + ", mReadingsCount = " + mReadingsCount
                + ", mReadingsRate = " + mReadingsRate
                + ", mSensors = " + mSensors
                + " ]";
    }
}
