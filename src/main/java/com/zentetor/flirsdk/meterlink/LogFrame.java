/*
 * Holds one decoded meter frame: a type taken from its first two bytes, header counters, and
 * sensors that each hold (value, unit) readings. decode needs at least 64 bytes and fills the
 * header and sensors only for RECORDER frames. The other known types keep just their type, and
 * unknown ones throw. Subclasses such as LogAtlasFrame set the same protected fields directly, and
 * LogExportManager reads them back through the getters and getSensors.
 */
package com.zentetor.flirsdk.meterlink;

import android.util.Pair;

import java.util.ArrayList;

public class LogFrame
{
    public static class Sensor
    {
        public final ArrayList<Pair<Double, String>> readings = new ArrayList<Pair<Double, String> >();
        public final String name;

        public Sensor(String aName) {
            name = aName;
        }

        protected void addReading(Double value, String unit) {
            try {
                readings.add(Pair.create(value, unit)); }
            catch (Exception e) {
                readings.add(Pair.create(Double.valueOf(Double.NaN), unit)); }

        }

        /**
         * Double.valueOf throws on text that is not a number, such as "--". The catch stores NaN
         * with the unit, so one bad value does not abort the frame.
         */
        protected void addReading(String valueString, String unit) {
            try {
                readings.add(Pair.create(Double.valueOf(valueString), unit)); }
            catch (Exception e) {
                readings.add(Pair.create(Double.valueOf(Double.NaN), unit)); }

        }

        @Override
        public String toString() {
            String r = "";
            for(int i = 0; i < readings.size(); i++) {
                r += i + ": " + readings.get(i).first + ", " + readings.get(i).second + "; ";
            }

            return getClass().getSimpleName() + "'s data : [ name = " + name
                    + ", readings = [ " + r + "] ]";
        }
    }

    private static final int DEFUALT_BUFFER_LENGTH = 64;
    public static final int ID_FIRST_FRAME = 1;

    private static final String SYMBOL_SPACE = " ";
    private static final String SYMBOL_PIPE = "|";
    private static final String PATTERN_PIPE = "\\|";

    protected final ArrayList<Sensor> mSensors = new ArrayList<Sensor>();

    /**
     * These are boxed, so they stay null until set. The int getters unbox them, which throws
     * NullPointerException on a frame whose header was never filled, such as a decoded
     * non-RECORDER frame.
     */
    protected Integer mReadingId;
    protected Integer mReadingsCount;
    protected Integer mReadingsRate;
    protected int mSensorNumber;

    protected FrameType mType = FrameType.UNKNOWN;

    public LogFrame() {

    }

    public LogFrame(byte[] buffer) throws FrameReadingException {
        decode(buffer);
    }

    /**
     * Turns each byte into two hex digits and back into one char with a code from 0 to 255. The
     * zero padding keeps every byte at two digits (0x0A becomes "0a"), so convertHexToString pairs
     * them correctly.
     */
    private String byteToAsciiConversion(int startIndex, int endIndex, byte[] buffer) {
        StringBuffer byteAsciiSB = new StringBuffer();

        for(int i = startIndex; i <= endIndex; i++) {
            if((buffer[i] & 0xFF) < 16) {
                byteAsciiSB.append("0");
            }
            byteAsciiSB.append(Integer.toHexString(buffer[i] & 0xFF));
        }
        return convertHexToString(byteAsciiSB.toString());
    }

    private String convertHexToString(String hex) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
        }

        return sb.toString();
    }

    /**
     * Byte layout: index 2 is the sensor count as one ASCII digit. Indexes 3-4, 5-6 and 7-8 are
     * the reading id, the readings count and the rate as big-endian unsigned 16-bit values.
     * Indexes 9-11 hold the trimmed sensor name, and 12-63 hold pipe-separated readings. Any error
     * is rethrown as FrameReadingException.
     */
    private void parseLogFrame(byte[] aBuffer) throws FrameReadingException {
        try {
            mSensorNumber = Integer.valueOf(byteToAsciiConversion(2, 2, aBuffer));
            mReadingId = valueConversion(3, 4, aBuffer);
            mReadingsCount = valueConversion(5, 6, aBuffer);
            mReadingsRate = valueConversion(7, 8, aBuffer);

            String quanityName = byteToAsciiConversion(9, 11, aBuffer).trim();

            String valueString = byteToAsciiConversion(12, 63, aBuffer);
            String[] valueArray = valueString.split(PATTERN_PIPE);

            // the last chunk is only complete when the values end with a pipe
            int chunkCount = valueArray.length - 1;
            // For example, "12.5 C|13.0 C|13." splits into three chunks and the partial "13." is
            // dropped, while "12.5 C|13.0 C|" keeps both complete chunks.
            if(valueString.endsWith(SYMBOL_PIPE)){
                chunkCount = valueArray.length;
            }

            Sensor sensor = new Sensor(quanityName);
            for (int i = 0; i < chunkCount; i++) {
                String[] temp = valueArray[i].split(SYMBOL_SPACE);
                // "12.5 C" splits at the space into value and unit. Without a space, the last char
                // is taken as the unit, so "12.5C" gives "12.5" and "C". An empty chunk makes
                // substring throw, which ends the parse.
                if(temp.length > 1) {
                    sensor.addReading(temp[0], temp[1]);
                } else {
                    int len = temp[0].length();
                    sensor.addReading(temp[0].substring(0, len - 1), temp[0].substring(len - 1, len));
                }
            }
            mSensors.add(sensor);
        } catch (Exception e) {
            throw new FrameReadingException("This frame cannot be parsed.", e);
        }
    }

    /**
     * Reads the bytes as an unsigned big-endian number, so 0x01 0x2C gives 300.
     */
    private int valueConversion(int startIndex, int endIndex, byte[] buffer) {
        int value = 0;
        for(int i = startIndex; i <= endIndex; i++) {
            value = (value << 8) | (buffer[i] & 0xFF);
        }
        return value;
    }

    public void addSensor(Sensor aSensor) {
        if (aSensor != null)
            mSensors.add(aSensor);
    }

    public void addSensor(LogFrame aTarget) throws FrameReadingException {
        if (aTarget == null) throw new FrameReadingException("Target frame is empty.");

        if (!aTarget.mType.equals(FrameType.SENSOR_READING)) throw new FrameReadingException("Target frame is not of FrameType.SENSOR_READING type.");

        addSensor(aTarget.getSensorData());
    }

    public void decode(byte[] buffer) throws FrameReadingException {
        if(buffer.length < DEFUALT_BUFFER_LENGTH) throw new FrameReadingException("Invalid frame buffer length");

        mType = FrameType.getFrameType(buffer[0], buffer[1]);

        // Only RECORDER frames carry readings parsed here. The other known types pass with their
        // header and sensors left unset.
        switch (mType) {
        case DEVICE_INFORMATION:
        case SENSOR_READING:
        case LOGGER:
            break;
        case RECORDER:
            parseLogFrame(buffer);
            break;
        default:
            // Reports the two type bytes as one unsigned number, so 0x12 0x34 gives 4660.
            throw new FrameReadingException("Invalid frame type: "
                    + (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF)));
        }
    }

    public byte[] encode() {
        return null;
    }

    public FrameType getFrameType() {
        return mType;
    }

    /**
     * Returns the unit of the sensor's first reading. It returns null for an index out of range or
     * for a sensor with no readings.
     */
    public String getQuantityUnit(int sensorIndex) {
        if (sensorIndex >= 0 && sensorIndex < mSensors.size()) {
            ArrayList<Pair<Double, String>> sensor_readings = mSensors.get(sensorIndex).readings;
            if (sensor_readings.size() > 0) {
                return sensor_readings.get(0).second;
            }
        }
        return null;
    }

    public int getReadingId() {
        return mReadingId;
    }

    public int getReadingsCount() {
        return mReadingsCount;
    }

    public int getReadingsRate() {
        return mReadingsRate;
    }

    public Sensor getSensorData() throws FrameReadingException {
        if (!mType.equals(FrameType.SENSOR_READING))
            throw new FrameReadingException("This frame is not of FrameType.SENSOR_READING type.");
        return mSensors.get(0);
    }

    /**
     * Gives the total readings across all sensors. LogExportManager sums this over every frame and
     * compares the result with the first frame's mReadingsCount to reject a partial log.
     */
    public int getSensorReadingsCount() {
        int ret = 0;
        for (int i = 0; i < mSensors.size(); i++) {
            ret += mSensors.get(i).readings.size();
        }
        return ret;
    }

    /**
     * Returns a new list, so callers cannot add or remove this frame's sensors, but the Sensor
     * objects and their readings lists are shared.
     */
    public ArrayList<Sensor> getSensors() {
        return new ArrayList<Sensor>(mSensors);
    }

    public int getSensorsNumber() {
        return mSensorNumber;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "'s data : [ mType = " + mType
                + ", mSensorNumber = " + mSensorNumber
                + ", mReadingId = " + mReadingId
                + ", mReadingsCount = " + mReadingsCount
                + ", mReadingsRate = " + mReadingsRate
                + ", mSensors = " + mSensors
                + " ]";
    }
}
