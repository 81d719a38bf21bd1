/*
 * Exports a native log database to a text file through LogWriter, one row per second of
 * measurements. export opens the writer, then loadlog drives a NativeDatabaseLogger whose
 * callbacks land in the anonymous LogReader: jChannel collects channels, jRange chooses the date
 * format, and jMeasurement groups values into a row buffer that is flushed when a later second
 * begins. The fields mValues, mTime, mChannelNames and mDateFormatter carry that state between
 * callbacks, so channels, range and measurements must be requested in that order. The header is
 * appended last, once measurement callbacks have filled in the column names.
 */
package com.zentetor.flirsdk.logging;

import android.content.Context;
import android.util.SparseArray;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentLogger;
import com.zentetor.flirsdk.instrument.interfaces.LogReader;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.tools.Log;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class LogExporter {
    private static final String TAG = "LogExporter";

    private String mOutFilename;
    private String mDBFilename;
    private long mSelectedToRange;
    /**
     * Starts well before any real timestamp so the first measurement always opens a new row;
     * -10000 / 1000 gives second -10.
     */
    private long mTime = -10000L;
    private long mSelectedFromRange;
    private boolean mIsGmt = false;
    private SimpleDateFormat mDateFormatter;
    private LogWriter mWriter;
    /**
     * Current row, one cell per channel in the key order of mLoadedChannels; null until the first
     * measurement arrives, which makes writeValues a no-op.
     */
    private String[] mValues;
    private Context mContext;
    private final SparseArray<LogChannelData> mLoadedChannels = new SparseArray<LogChannelData>();
    /**
     * Column titles, sized to the channel count as channels arrive and filled on a channel's first
     * measurement; a channel with no measurements keeps a null title.
     */
    private String[] mChannelNames = {};

    private final LogReader mReader = new LogReader() {   
        private static final int TIME_MULTIPLIER = 1000;
        
        private static final String DATE_PATTERN_GENERAL = "yyyy-MM-dd HH:mm:ss";
        private static final String DATE_PATTERN_DM93 = "HH:mm:ss";

        private final HashMap<Long, String[]> mData = new HashMap<Long, String[]>();
        
        
        @Override
        public void jAnnotation(int annotationIndex, String type, String source, long timestamp) {
        }

        @Override
        public void jChannel(int id, String channelName, String instrumentType, String instrumentName, String instrumentId,
                int quantityId, String quantity, int functionId, String function) {
            mLoadedChannels.put(id, new LogChannelData(id, channelName, instrumentType, instrumentName, instrumentId, 
                    EsQuantity.getQuantity(quantityId), quantity, EsAuxilaryInfo.getAuxilaryInfo(functionId), function));
            
            // Grows the title array to the channel count, keeping earlier entries; new slots start
            // null.
            mChannelNames = Arrays.copyOf(mChannelNames, mLoadedChannels.size());
        }

        @Override
        public void jDeviceConfiguration(String instrumentId, String version, String serialNumber, long timestamp) {
        }

        @Override
        public void jMeasurement(int infoId, int channelId, int measurementTypeId, String measurementInfo, int level,
                double value, long timestamp) {
            // Timestamps are compared in whole seconds. Example: with mTime 5000, a value at 5500
            // is second 5 and fills the current row, one at 6200 flushes the row and starts second
            // 6, and one at 4900 is second 4 and is dropped.
            final long lastTimestamp = mTime / TIME_MULTIPLIER;
            final long timeStamp = timestamp / TIME_MULTIPLIER;
            if (timeStamp > lastTimestamp) {
                writeValues();
                mData.put(mTime / TIME_MULTIPLIER, mValues);
                mValues = new String[mChannelNames.length];
                mTime = timestamp;
            }
            if (timeStamp < lastTimestamp) {
                // measurements older than the current second are ignored
                return;
            }

            LogChannelData channel = mLoadedChannels.get(channelId);
            EsQuantity quantityId = channel.getQuantityId();

            // Values are converted to the quantity's default unit when that unit implements
            // Units.UnitInterface; otherwise the raw value is kept.
            Enum<?> defaultUnit = quantityId.getDefaultUnit(mContext);
            double translatedValue = value;
            // convert Units
            if (defaultUnit != null && defaultUnit instanceof Units.UnitInterface) {
                translatedValue = ((Units.UnitInterface) defaultUnit).getValue(value);
            }

            // SparseArray keeps keys sorted, so this index is the channel's column position,
            // matching the slots of mValues and mChannelNames.
            final int index = mLoadedChannels.indexOfKey(channelId);
            
            if (mChannelNames[index] == null) {
                final LogMeasurement logMeasurement = new LogMeasurement(infoId, channel,
                        EsMeasurementInfo.getMeasurementInfo(measurementTypeId), measurementInfo, level, translatedValue,
                        timestamp);
                mChannelNames[index] = logMeasurement.getChannelName(mContext) + " ("
                        + quantityId.getLocalizedUnit(mContext) + ")";
            }

            // level fixes the fraction digits exactly; with level 2, 21.456 formats as 21.46 using
            // the default locale's separators.
            final NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMinimumFractionDigits(level);
            formatter.setMaximumFractionDigits(level);
            mValues[index] = formatter.format(translatedValue);
        }

        @Override
        public void jRange(long start, long end) {
            String pattern = DATE_PATTERN_GENERAL;
            // A range starting at 0 is treated as relative time: only hours, minutes and seconds
            // are shown, in GMT so no local offset is added, and export then labels the column in
            // seconds.
            if (start == 0) {
                pattern = DATE_PATTERN_DM93;
                mIsGmt = true;
            }
            mDateFormatter = new SimpleDateFormat(pattern);
            if (mIsGmt) {
                mDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        }

        @Override
        public void jSessionSetup(String description, int firstValue, int secondValue) {
        }
    };

 
    public LogExporter(Context context, String dbFilename, String outFilename, long selectedFromRange, long selectedToRange) {
        mContext = context;
        mDBFilename = dbFilename;
        mOutFilename = outFilename;
        mSelectedFromRange = selectedFromRange;
        mSelectedToRange = selectedToRange;
    }
    
    private void loadlog(String filename) throws IOException {
        mLoadedChannels.clear();
        
        final NativeDatabaseLogger nativeLogger = new NativeDatabaseLogger(filename, mContext);
        try {
        nativeLogger.open(InstrumentLogger.MODE_READ);
        nativeLogger.setLogReader(mReader);
        // Channels are requested first so columns exist, then the range so mDateFormatter is set
        // before writeValues uses it.
        nativeLogger.getChannels();
        nativeLogger.getLoggedRange();
        
        if (mLoadedChannels.size() > 0) {
            // Builds a comma-separated list of distinct instrument names, e.g. channels from A, B,
            // A give "A, B".
            ArrayList<String> instruments = new ArrayList<String>();
            String instrumentName = "";
            for (int i = 0; i < mLoadedChannels.size(); i++) {
                LogChannelData channel = mLoadedChannels.valueAt(i);
                if (instruments.contains(channel.getInstrumentName()) == false) {
                    instruments.add(channel.getInstrumentName());
                    if (instrumentName.length() > 0) {
                        instrumentName += ", ";
                    }
                    instrumentName += channel.getInstrumentName();
                }
            }
            mWriter.describeContent(instrumentName, null, null);

            nativeLogger.getMeasurements(mSelectedFromRange, mSelectedToRange);
            // Flushes the last row, which no later second would otherwise trigger.
            writeValues();
        }
        
        } finally {
            nativeLogger.close();
        }
    }

    /**
     * Write values to file
     */
    private void writeValues() {
        if (mValues != null) {
            try {
                mWriter.appendLine(mDateFormatter.format(new Date(mTime)), mValues);
            } catch (IOException e) {
                Log.w(TAG, "Exception exporting log data: " + "cannot write data" + " : " + e.getMessage());
            }
        }
    }

    public void export() {
        try {
            // The writer must exist before loadlog, which writes the content description and rows
            // through it.
            mWriter = new LogWriter(mOutFilename, mContext);
            
            loadlog(mDBFilename);
            
            final String dateColumn = mContext.getString(AppResources.string.LogExport_ExportColumn_Date);
            String timeColumn = dateColumn;
            if (mIsGmt) {
                // since we're using timestamps for the time column,
                // let's make sure that we have our units on there
                timeColumn = EsQuantity.ES_QUANTITY_TIME.getFullName(mContext) + " (s)";
            }
            mWriter.appendHeader(timeColumn, mChannelNames);
            
        } catch (Exception e) {
            // Any failure is logged and the export stops; the writer is still closed, and an error
            // on close is ignored.
            Log.w(TAG, "Exception exporting log data : " + e.getMessage());
        } finally {
            try {
                if (mWriter != null) {
                    mWriter.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
