package com.zentetor.flirsdk.meterlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentLogger;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.logging.LogChannelData;
import com.zentetor.flirsdk.logging.LogMeasurement;
import com.zentetor.flirsdk.logging.LogMeasurementData;
import com.zentetor.flirsdk.logging.LogWriter;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.plotting.PlotterView;
import com.zentetor.flirsdk.tools.Log;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class provides with tools for exporting log data. It is able to save any
 * supplied log definition to a supported file format.
 * 
 */
public class LogExportManager
{
    private final String TAG               = LogExportManager.class.getSimpleName();
    public static final String DATE_TIMEZONE = "GMT";

    private final String        mPath;
    private final ArrayList<LogFrame> mLog;
    private final Context       mContext;

    /**
     * Creates an instance of {@link LogExportManager}. This constructor creates
     * an instance of {@link LogExportManager}. It requires a log to be stored,
     * its name and current context.
     * 
     * @param aLogName
     *            name of the log to be stored.
     * @param aContext
     *            application context.
     */
    public LogExportManager(ArrayList<LogFrame> aLog, String aLogName, Context aContext)
            throws FrameReadingException {
        // The checks run in this order: empty log, first frame with no readings, partial log, then
        // missing context.
        if ((aLog == null) || (aLog.size() == 0)) throw new FrameReadingException("Cannot save empty log");
        if ((aLog.get(0).getReadingsCount() == 0)) throw new FrameReadingException("Cannot save log without measurements data");
        mLog = aLog;
        if (!isLogCompleted()) throw new FrameReadingException("Cannot save partial log");
        if (aContext == null) throw new FrameReadingException("Cannot save log within unknown Context");
        mContext = aContext;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The log name is appended to the working directory preference, or to the database path
        // when that preference is unset. The extension is added at save time.
        mPath = sharedPref.getString(mContext.getString(AppResources.key.key_working_directory), NativeDatabaseLogger.DATABASE_PATH) + File.separatorChar + aLogName;
    }

    /**
     * The expected count comes from the first frame's header. The readings of all frames must add
     * up to exactly that, e.g. frames of 10, 10 and 5 readings for 25.
     */
    private boolean isLogCompleted() {
        boolean result = false;

        int expectedResult = 0;
        int readResult = 0;
        
        if(mLog.size()>0)
             expectedResult = mLog.get(0).getReadingsCount();

        for (int i = 0; i < mLog.size(); i++) {
            readResult += mLog.get(i).getSensorReadingsCount();
        }

        Log.d(TAG, "Got " + readResult + " values, expected " + expectedResult);
        result = (readResult == expectedResult);

        return result;
    }

    /**
     * Exports the content of the local log to either local database or
     * comma-separated-value (CSV) file.
     * 
     * @param mode
     *            log saving mode, can be either {@link LogSaveMode#LOG} or
     *            {@link LogSaveMode#CSV}
     * @param instr
     *            specifies the source of the logger data.
     * @throws IOException
     *             exception, thrown in case of any issue during saving process.
     */
    public void export(LogSaveMode mode, MeterlinkDevice instr) throws IOException {
        // Any mode other than CSV, including null, saves to the database.
        if (!LogSaveMode.CSV.equals(mode)) {
            mode = LogSaveMode.LOG;
        }

        // mInstrument is held on the shared enum constant, so it must be set immediately before
        // onSaveLog.
        mode.setInstrument(instr);
        mode.onSaveLog(mLog, mPath, mContext);
    }


	/**
	 * The LogSaveMode enumeration defined save types of the logged data. By
	 * default {@link NativeDatabaseLogger} and {@link LogWriter} saving modes
	 * are supported.
	 */
	public enum LogSaveMode {
		LOG(".db") {
            private static final int  RATE_MULTIPLIER = 1000;

            @Override
            void onSaveLog(ArrayList<LogFrame> aLog, String aPath, Context aContext) {
                // The quantity comes from the unit of the first reading in the first frame, and
                // every frame is written under that one channel.
                String path = (!aPath.endsWith(getTypeExtension())) ? aPath + getTypeExtension() : aPath;
                ArrayList<LogMeasurement> data = new ArrayList<LogMeasurement>();
                LogFrame localLog;

                EsQuantity quantity = EsQuantity.getQuantityByUnit(aLog.get(0).getQuantityUnit(0));
                EsAuxilaryInfo auxInfo = EsAuxilaryInfo.ES_AUX_INFO_INVALID;
                EsMeasurementInfo measInfo = EsMeasurementInfo.ES_MEAS_INFO_INVALID;

                String channelFuntionName = quantity.getFullName(aContext);

                LogChannelData channelData = new LogChannelData();
                channelData.setInstrumentData(mInstrument.getDefaultName(), mInstrument.getName(), String.valueOf(mInstrument.getInstrumentIdentifier()));
                channelData.setFunctionData(channelFuntionName, quantity, channelFuntionName, auxInfo, auxInfo.getName());

                LogMeasurement measurement;
                LogFrame.Sensor sensor;
                int sampleNumber;
                int log = 0;
                int readingIndex = 0;
                // readingIndex keeps counting across frames, so sample numbers and timestamps
                // continue from one frame into the next.
                for(; log < aLog.size(); log++) {
                    localLog = aLog.get(log);
                    sensor = localLog.getSensors().get(0);
                    for (int i = 0; i < sensor.readings.size(); i++, readingIndex++) {
                        measurement = new LogMeasurement();

                        double value = sensor.readings.get(i).first;
                        String unitString = sensor.readings.get(i).second;
                        // An unchanged value is treated as an unrecognised unit, so the quantity's
                        // SI unit table is tried by the unit name.
                        double siValue = Units.getSiValue(value, unitString);
                        if (siValue == value) {
                            Units.UnitInterface sv = quantity.getSiUnit();
                            if (sv != null) {
                                siValue = sv.getUnitByName(unitString).getSiValue(value);
                            }
                        }

                        // Sample numbers start at 1.
                        sampleNumber = readingIndex + 1;
                        int precision = getPrecision(value, siValue);
                        // The timestamp is rate * readingIndex * 1000 in int arithmetic, e.g. rate 2
                        // and readingIndex 5 give 10000.
                        measurement.setMeasurement(channelData, new LogMeasurementData(sampleNumber, measInfo, measInfo.getName(aContext), precision, siValue, localLog.getReadingsRate() * readingIndex * RATE_MULTIPLIER));
                        data.add(measurement);
                    }
                }

                // The logger is opened, filled, given its session setup and then closed, in that
                // order.
                NativeDatabaseLogger logger = new NativeDatabaseLogger(path, aContext);
                logger.open(InstrumentLogger.MODE_WRITE);
                logger.logState(data);

                logger.addSessionSetup(mInstrument.getName() + ": " + channelFuntionName, channelData.getChecksum(), PlotterView.getNextPlotColor());
                logger.close();
            }
		},
		CSV(".csv") {
			private static final String DATE_PATTERN    = "HH:mm:ss";
			private static final int    DATE_MULTIPLIER = 1000;

			@Override
			void onSaveLog(ArrayList<LogFrame> aLog, String aPath,
			Context aContext) throws IOException {
				LogFrame localLog;
				String path = (!aPath.endsWith(getTypeExtension())) ? aPath + getTypeExtension() : aPath;

				// local log is dedicated for a single instrument
				LogWriter writer = new LogWriter(path, aContext);
				writer.describeContent(mInstrument.getName(), null, null);
				int readingIndex = 0;
				// The time column is elapsed time, formatted in GMT so the local zone adds no
				// offset. With rate taken as seconds, readingIndex 75 and rate 2 give 150000 ms,
				// printed as 00:02:30.
				SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN);
				formatter.setTimeZone(TimeZone.getTimeZone(DATE_TIMEZONE));
				LogFrame.Sensor sensor;
				EsQuantity quantity;
				for(int log = 0; log < aLog.size(); log++) {
					localLog = aLog.get(log);
					sensor = localLog.getSensors().get(0);
					quantity = EsQuantity.getQuantityByUnit(localLog.getQuantityUnit(0));

					// The header row is written once, from the first frame. It shows the SI unit
					// when the quantity has one.
					if (log == 0) {
						String qUnit = quantity.getLocalizedUnit(aContext);
						Units.UnitInterface sv = quantity.getSiUnit();
						if (sv != null) {
							qUnit = sv.getUnit();
						}

						writer.appendLine(
						        EsQuantity.ES_QUANTITY_TIME.getFullName(aContext) + " (" + EsQuantity.ES_QUANTITY_TIME.getLocalizedUnit(aContext) + ")",
								quantity.getFullName(aContext) + " (" + qUnit + ")"
								);
					}
					for (int i = 0; i < sensor.readings.size(); i++, readingIndex++) {
						NumberFormat valueFormatter = NumberFormat.getInstance();
						double value = sensor.readings.get(i).first;
						String unitString = sensor.readings.get(i).second;
						double siValue = Units.getSiValue(value, unitString);
						if (siValue == value) {
							Units.UnitInterface sv = quantity.getSiUnit();
							if (sv != null) {
								siValue = sv.getUnitByName(unitString).getSiValue(value);
							}
						}
						int precision = getPrecision(value, siValue);
						// Setting the minimum and maximum fraction digits to the same value fixes
						// the number of decimals, e.g. 3 prints 1.5 as 1.500.
						valueFormatter.setMaximumFractionDigits(precision);
						valueFormatter.setMinimumFractionDigits(precision);
						writer.appendLine(formatter.format(new Date(readingIndex * localLog.getReadingsRate() * DATE_MULTIPLIER)), valueFormatter.format(siValue));
					}
				}
				writer.close();
			}
		};

		private static final int DEFAULT_PRECISION = 3;
		final String TAG = LogSaveMode.class.getSimpleName();
		MeterlinkDevice mInstrument;

		/**
		 * The extra digits are log10(value / siValue) rounded, floored at 0, plus 3. For example,
		 * 1500 mV as 1.5 V gives a ratio of 1000, so 6 digits. A ratio of 1 or less, or a value of
		 * 0 (NaN rounds to 0), gives 3.
		 */
		protected int getPrecision(double value, double siValue) {
			int precision = (int)Math.round(Math.log10(value / siValue));
			if (precision < 1) {
				precision = 0;
			}

			return precision + DEFAULT_PRECISION;
		}

		/**
		 * The base does nothing; each constant supplies its own save.
		 */
		void onSaveLog(ArrayList<LogFrame> aLog,
		        String aPath, Context aContext) throws IOException {
		}

		private final String mExtension;

		LogSaveMode(String aExtension) {
			mExtension = aExtension;
		}

		public String getTypeExtension() {
			return mExtension;
		}

		public void setInstrument(MeterlinkDevice aDeviceOrNull) {
			mInstrument = aDeviceOrNull;
		}
	}
}
