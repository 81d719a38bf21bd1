package com.zentetor.flirsdk.logging;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentLogger;
import com.zentetor.flirsdk.instrument.interfaces.LogReader;
import com.zentetor.flirsdk.tools.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Logs instrument measurements to a database. This class is a wrapper for
 * native methods.
 */
public class NativeDatabaseLogger implements InstrumentLogger, Runnable {

	private static final String TAG = NativeDatabaseLogger.class
			.getSimpleName();

	public static final String DATABASE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + File.separator
			+ "FLIR";
	private static final int SIGNAL_COUNT = 1;

	/**
	 * This lock is static, so native calls from every instance are serialized through it.
	 */
	private static final Object SYNC_OBJECT = new Object();
	private static boolean sPreloaded = false;

	/**
	 * These are shared by all instances. startLogger sets the current log, and stopLogger clears
	 * it.
	 */
	private static String sCurrentLog = null;
	private static String sLastSavedLog = null;

	private final Context mContext;
	private String mDatabaseName;
	private boolean mIsOpen = false;
	private int mOpenMode;

	private boolean mStop = false;
	private long mLogStartedAt;
	private long mLogInterval;
	private long mMaxLen;
	private Handler mHandler;

	private long mRowStoreCacheArrayLastFlush;

	/**
	 * The logger thread owns its own Looper. mHandler is created on that thread and is null until
	 * the thread has run. The latch is counted down only after mHandler exists.
	 */
	private final Thread mLogThread = new Thread() {
		@Override
		public void run() {
			Looper.prepare();
			mHandler = new Handler();
			// The latch is null when open() is called without startLogger, and then nothing waits
			// on it.
			if (mLoggingFinishedLatch != null) {
				mLoggingFinishedLatch.countDown();
			}
			Looper.loop();
		}
	};

	private CountDownLatch mLoggingFinishedLatch;
	/**
	 * The default reader only writes to the debug log. setLogReader replaces it for every get*
	 * call.
	 */
	private LogReader mLogReader = new LogReader() {

		@Override
		public void jAnnotation(int grabID, String imagePath,
				String description, long timestamp) {
			Log.d(TAG, "jAnnotation = [ grabID = " + grabID
					+ " ; description = " + description + " ; imagePath = "
					+ imagePath + " ; timestamp = " + timestamp + " ]");
		}

		@Override
		public void jChannel(int id, String channelName, String instrumentType,
				String instrumentName, String instrument, int quantityID,
				String quantity, int functionID, String function) {
			Log.d(TAG,
					"jChannel: got Channel: " + id + "," + channelName + ","
							+ instrumentType + "," + instrumentName + ","
							+ instrument + "," + quantityID + "," + quantity + ","
							+ functionID + "," + function);

		}

		@Override
		public void jDeviceConfiguration(String instrument, String param,
				String value, long timestamp) {
			Log.d(TAG, "jDeviceConfiguration = [ instrumentID = " + instrument
					+ " ; param = " + param + " ; value = " + value
					+ " ; timestamp = " + timestamp + " ]");

		}

		@Override
		public void jMeasurement(int ID, int channelID, int measurementID,
				String description, int precision, double value,
				long timestamp) {
			Log.d(TAG, "jMeasurement: got Measurement: " + ID + "," + channelID
					+ "," + measurementID + "," + description + "," + precision
					+ "," + value + "," + timestamp);
		}

		@Override
		public void jRange(long min, long max) {
			Log.d(TAG, "jRange: got range: " + min + "," + max);
		}

		@Override
		public void jSessionSetup(String plotName, int channelID, int color) {
			Log.d(TAG, "jSessionSetup = [ plotName = " + plotName
					+ " ; channelID = " + channelID + " ; color = " + color
					+ " ]");
		}
	};

	/**
	 * Initializes this class.
	 * 
	 * @param path
	 *            Path to database file to use. If the given file doesn't
	 *            contain extension '.db' it will be added.
	 * @param context
	 *            the current context
	 */
	public NativeDatabaseLogger(String path, Context context) {
		mContext = context;
		mDatabaseName = getFullDataBasePath(path, context);
		// Native preload runs on the first construction in the process.
		if (!sPreloaded) {
			preload();
			sPreloaded = true;
		}
	}

	private native boolean addDeviceConfiguration(String instrument,
			String param, String value, long timestamp);

	private native void closeDB(boolean saveData);

	private native void getAnnotation(LogReader logReader);

	private native void getChannels(LogReader logReader);

	/**
	 * Gets a default name for a logfile.
	 * 
	 * @return log_yyyy-MM-dd_HH.mm.ss
	 */
	public static String getDefaultLogName() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		return "log_" + df.format(new Date());
	}

	private native void getDeviceConfiguration(LogReader logReader,
			String instrument);

	/**
	 * Gets the full path to the database based on given path and context.
	 * 
	 * @param path
	 *            Path to the database or just the name of the database to find
	 *            in default database folder. The filename needs to have
	 *            extension '.db' included, otherwise it will be added.
	 * @param context
	 *            Context of the application.
	 * @return The full path to the database (in default database folder) by the
	 *         given path or name.
	 */
	public static String getFullDataBasePath(String path, Context context) {
		File dbPath;

		// If filename is not supplied, generate name.
		if (path == null || path.isEmpty()) {
			path = getDefaultLogName();
		}

		File possibleAbsolutePath = new File(path);
		// An existing path is returned as it is, with no ".db" added and no directory created.
		if (possibleAbsolutePath.exists()) {
			// The user has supplied us with a path that exists.
			return possibleAbsolutePath.getAbsolutePath();
		} else {
			// Try to get the name of the database file.
			String filename = possibleAbsolutePath.getName();
			filename = filename.isEmpty() ? path : filename;

			// For a path that does not exist, only the file name is kept and placed in the
			// working-directory preference, which defaults to DATABASE_PATH. For example, "x/run1"
			// becomes <working dir>/run1.db.
			String filePath = PreferenceManager
					.getDefaultSharedPreferences(context)
					.getString(
							context.getString(AppResources.StringResources.key_working_directory),
							DATABASE_PATH) + File.separator + filename;

			if (!filePath.endsWith(".db")) {
				// Ensure that the database file path always ends with ".db".
				filePath = filePath + ".db";
			}

			dbPath = new File(filePath);

			if (!dbPath.getParentFile().exists()) {
				// Ensure that the directory exists.
				dbPath.getParentFile().mkdirs();
			}
		}

		return dbPath.getAbsolutePath();
	}

	private InstrumentManager getInstrumentManager() {
		// The manager can be reached only through an Activity context. Its application is cast to
		// InstrumentManagingApplication, and the cast throws if the application is of another
		// type.
		if (mContext instanceof Activity) {
			InstrumentManagingApplication application = (InstrumentManagingApplication) ((Activity) mContext)
					.getApplication();
			if (application.isManagingInstruments()) {
				return application.getInstrumentManager();
			}
		}

		Log.w(TAG, "Cannot obtain instrument manager!");

		return null;
	}

	/**
	 * Gets the path of the last logfile that was saved. If no logfile was
	 * saved returns null.
	 * 
	 * @return The last saved logfile path.
	 */
	public static String getLastSavedLog() {
		return sLastSavedLog;
	}

	private native void getLoggedRange(LogReader logReader);

	private native void getMeasurements(LogReader logReader, long min, long max);

	private native boolean getMeasurements();

	private native void getSessionSetup(LogReader logReader);

	private native boolean log(int ID, String channelName,
			String instrumentType, String instrumentName, String instrument,
			int quantityID, String quantity, int functionID, String function,
			int measurementID, String measurement, int precision, double value,
			long timestamp);

	private native boolean openDB(String path, boolean isEditable);

	private native void preload();

	private void stopLogger() {
		mStop = true;
		sCurrentLog = null;
	}

	/**
	 * Adds annotation.
	 * 
	 * @param image
	 *            The path to image.
	 * @param text
	 *            The text.
	 * @return True if successfully added, false otherwise.
	 */
	public native boolean addAnnotation(int grabId, String image, String text,
			long timestamp);

	/**
	 * Adds session setup.
	 * 
	 * @return True if successfully added, false otherwise.
	 */
	public native boolean addSessionSetup(String plotName, int channelId,
			int color);

	/**
	 * Closes the logger.
	 */
	@Override
	public void close() {
		// Clearing the flag before taking the lock turns a repeated close into a no-op.
		if (mIsOpen) {
			mIsOpen = false;
			synchronized (SYNC_OBJECT) {
				if (!mStop) {
					stopLogger();
				}
				if (mHandler != null) {
					// Stop the posting of the messages.
					mHandler.removeCallbacksAndMessages(null);

					// Quitting is posted so that the Looper quits on its own thread. Pending log
					// ticks were removed just above.
					mHandler.post(new Runnable() {
						public void run() {
							Looper.myLooper().quit();
							mHandler = null;
						}
					});
				}
				// Data is saved only when the database was opened in write mode (mode 0).
				closeDB(mOpenMode == MODE_WRITE);
			}
			// Only a database opened for writing is recorded as the last saved log.
			if (mOpenMode == MODE_WRITE) {
				// Set the last saved log file if we were saving it
				sLastSavedLog = mDatabaseName;
			}
		}
	}

	public void getAnnotation() {
		synchronized (SYNC_OBJECT) {
			getAnnotation(mLogReader);
		}
	}

	public void getChannels() {
		synchronized (SYNC_OBJECT) {
			getChannels(mLogReader);
		}
	}

	public void getDeviceConfiguration(String instrument) {
		synchronized (SYNC_OBJECT) {
			getDeviceConfiguration(mLogReader, instrument);
		}
	}

	/**
	 * Gets the full path to the logfile.
	 * 
	 * @return The full path to the logfile.
	 */
	@Override
	public String getFullPath() {
		return getFullDataBasePath(mDatabaseName, mContext);
	}

	public void getLoggedRange() {
		synchronized (SYNC_OBJECT) {
			getLoggedRange(mLogReader);
		}
	}

	/**
	 * Gets the time elapsed since logging was started.
	 */
	@Override
	public long getLoggingTime() {
		// elapsedRealtime includes time spent in sleep. Before startLogger, mLogStartedAt is 0, so
		// the result is the time since boot.
		return SystemClock.elapsedRealtime() - mLogStartedAt;
	}

	public void getMeasurements(long min, long max) {
		synchronized (SYNC_OBJECT) {
			getMeasurements(mLogReader, min, max);
		}
	}

	public void getSessionSetup() {
		synchronized (SYNC_OBJECT) {
			getSessionSetup(mLogReader);
		}
	}

	public boolean isLoggingToFile(String path) {
		return path != null && path.equals(sCurrentLog);
	}

	@Override
	public boolean isOpen() {
		return mIsOpen;
	}

	/**
	 * Adds each of the given measurements to the log.
	 */
	@Override
	public void logState(ArrayList<LogMeasurement> data) {
		if (data != null) {
			for (LogMeasurement d : data) {
				LogChannelData c = d.getChannel();
				LogMeasurementData m = d.getMeasurementData();
				// The lock is taken once per measurement, so close or readers can run between two
				// measurements.
				synchronized (SYNC_OBJECT) {
					// The channel checksum serves as the channel ID, and the quantity enum ordinal
					// as the quantity ID.
					log(c.getChecksum(), c.getChannelName(),
							c.getInstrumentType(), c.getInstrumentName(),
							c.getInstrumentId(), c.getQuantityId().ordinal(),
							c.getQuantity(), c.getFuncionId(),
							c.getFunction(), m.getMeasurementId(), 
							m.mMeasurement, m.mPrecision,
							m.mValue, m.mTimestamp);
				}
			}
		}
	}

	/**
	 * Initializes logs and opens database to work with.
	 * 
	 * @param mode
	 *            Open mode; 0 opens the database for writing.
	 * @return True if opened successfully, false otherwise.
	 */
	@Override
	public boolean open(int mode) {
		// If we don't have looper, create one
		if (mHandler == null) {
			// open() does not wait for the thread to create mHandler. startLogger waits on the
			// latch for that.
			if (mLogThread.getState() == Thread.State.NEW) {
				mLogThread.start();
			} else {
				// A Thread object starts only once, so its run body goes on a new thread.
				new Thread(mLogThread).start();
			}
		}
		synchronized (SYNC_OBJECT) {
			// Mode 0 opens the database as editable. Any other value opens it read-only.
			mIsOpen = openDB(mDatabaseName, mode == MODE_WRITE);
			if (mIsOpen) {
				mOpenMode = mode;
			}
			return mIsOpen;
		}
	}

	@Override
	public void run() {
		synchronized (SYNC_OBJECT) {
			// Clearing pending posts before rescheduling keeps one tick in the queue. Scheduling
			// before logging measures the interval from the start of each tick.
			mHandler.removeCallbacksAndMessages(null);
			if (!mStop) {
				mHandler.postDelayed(this, mLogInterval);
				InstrumentManager im = getInstrumentManager();
				if (im != null) {
					for (Instrument instrument : im.getConnectedInstruments()) {
						logState(instrument.getLogMeasurements(false));
					}
				}
			}
		}
	}

	/** Sets custom LogReader object to receive measurements. */
	public void setLogReader(LogReader logReader) {
		mLogReader = logReader;
	}

	@Override
	public void show() {
	}

	/**
	 * Starts logging with specified rate.
	 * 
	 * @param rate
	 *            Interval between log writes, in milliseconds.
	 */
	public void startLogger(int rate) {
		// The latch of one is released by the logger thread once mHandler exists. await blocks the
		// caller until then.
		mLoggingFinishedLatch = new CountDownLatch(SIGNAL_COUNT);
		if (!open(MODE_WRITE)) {
			return;
		}
		mLogStartedAt = SystemClock.elapsedRealtime();
		mLogInterval = rate;
		mStop = false;
		sCurrentLog = mDatabaseName;

		try {
			if (mHandler == null) {
				mLoggingFinishedLatch.await();
			}
		} catch (InterruptedException e) {
		}

		// The first tick runs at once on the logger thread. Later ticks repeat every mLogInterval
		// ms until stopLogger sets mStop.
		mHandler.post(this);
	}
}
