/*
 * Exports a logged database to CSV over a time range the user picks. When the dialog is built, it
 * opens the database through NativeDatabaseLogger with itself as the LogReader. The jRange
 * callback fills in the loaded range, which sets the bounds of a RangeSeekBar and the default
 * ".csv" name. Save asks FileExistAlert before exporting into the working directory. Email exports
 * the file and then sends it with an ACTION_SEND intent. The arguments must contain
 * EXTRA_FILENAME.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FileExistAlert;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentLogger;
import com.zentetor.flirsdk.instrument.interfaces.LogReader;
import com.zentetor.flirsdk.logging.LogChannelData;
import com.zentetor.flirsdk.logging.LogExporter;
import com.zentetor.flirsdk.logging.LogMeasurement;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.plotting.Plotter;
import com.zentetor.flirsdk.sample.meterlink.OnMainActionListener;
import com.zentetor.flirsdk.sample.meterlink.view.RangeSeekBar;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.flirsdk.tools.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.FormatFlagsConversionMismatchException;
import java.util.TimeZone;

/**
 * Dialog that is used to manage file export.
 *
 */
public class LogViewFragment extends DialogFragment implements LogReader {
    // Extras
	/** Path to the database file. */
	public static final String EXTRA_FILENAME = LogViewFragment.TAG + ".extra.filename";
	/**
	 * TAG is a compile-time constant, so the forward reference in EXTRA_FILENAME is inlined and
	 * yields "LogViewFragment.extra.filename".
	 */
	private static final String TAG = "LogViewFragment";

	/**
	 * MIME type of the share intent built by the email listener.
	 */
	private static final String INTENT_TYPE = "text/plain";

	/* References */
	private Activity mContext;
	/**
	 * Path of the source database, read from the arguments and passed to every export.
	 */
	private String mFilename;
	private Dialog mDialog;

	// GUI References
	private TextView mRangeDisplay;
	private WorkingDirectoryButton mDirButton;
	private EditText mFilenameInput;
	@SuppressWarnings("PMD.UnusedPrivateField")
	private Plotter mPlotter;


	/* Loaded variables */
	@SuppressWarnings("MagicNumber")
	private long mLoadedRangeFrom = 0;
	/**
	 * When both loaded bounds are zero, no log has been read yet, and onCreateDialog uses this to
	 * decide whether to call loadlog.
	 */
	@SuppressWarnings("MagicNumber")
	private long mLoadedRangeTo = 0;
	/**
	 * The selected subrange starts as the full loaded range and is updated by the seek bar.
	 * LogExporter receives it as the export bounds.
	 */
	private long mSelectedRangeFrom;
	private long mSelectedRangeTo;
	// Flag indicates if loaded log is a DM93 log, i.e. time spec starts at zero
	private boolean mIsDm93Log = false;

	/**
	 * Channel descriptions keyed by channel id. jChannel fills this map, loadlog clears it, and
	 * jMeasurement looks channels up here.
	 */
	private final SparseArray<LogChannelData> mLoadedChannels = new SparseArray<>();

    @SuppressWarnings("resource")
	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedState) {
        mContext = getActivity();
		Bundle args = getArguments();
		// This throws when the fragment was created without arguments.
		mFilename = args.getString(EXTRA_FILENAME);

		/* Inflate layouts, retrieve GUI components */
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View dialogLayout = inflater.inflate(AppResources.LayoutIds.export_dialog, null);
		ViewGroup rangeBar = (ViewGroup) dialogLayout.findViewById(AppResources.IdResources.range);
		mFilenameInput = (EditText) dialogLayout.findViewById(AppResources.IdResources.filename);
		mDirButton = new WorkingDirectoryButton(mContext);
		mRangeDisplay = (TextView) dialogLayout.findViewById(AppResources.IdResources.rangeDisplay);
		/* Create default name for export file */
		String sessionName = new File(mFilename).getName();
		if (sessionName == null) {
			return null;
		}
		// For example, "session.db" becomes "session.csv", and "session" becomes "session.csv".
		if (sessionName.endsWith(".db")) {
			sessionName = sessionName.substring(0, sessionName.length() - ".db".length());
			sessionName += ".csv";
		} else {
			sessionName += ".csv";
		}
		mFilenameInput.setText(sessionName);

		if (mLoadedRangeFrom == 0 && mLoadedRangeTo == 0) {
			// The lines that follow rely on jRange having set the loaded range by the time loadlog
			// returns.
			loadlog(mFilename);
		}
		mSelectedRangeFrom = mLoadedRangeFrom;
		mSelectedRangeTo = mLoadedRangeTo;

		updateRangeLabel();
		// The bar spans the whole loaded range and starts fully selected. Dragging updates the
		// selection and the label continuously.
		RangeSeekBar<Long> seekBar = new RangeSeekBar<>(mSelectedRangeFrom, mSelectedRangeTo, mContext);
		seekBar.setNotifyWhileDragging(true);
		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
				mSelectedRangeFrom = minValue;
				mSelectedRangeTo = maxValue;
				updateRangeLabel();
			}

		});
		rangeBar.addView(seekBar);

        // Save gets a null listener here and a Button listener in onShow. This replaces
        // AlertDialog's automatic dismiss, so the dialog stays open until the overwrite decision
        // is made.
        mDialog = new FlirBuilder(mContext).setTitle(AppResources.StringResources.dialog_title_export_log_data).setIcon(null)
                .setView(dialogLayout)
                .setPositiveButton(AppResources.StringResources.dialog_button_email, mEmailListener)
                .setNeutralButton(AppResources.StringResources.save, null)
                .setNegativeButton(AppResources.StringResources.cancel, null)
                .create();

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button saveButton = (((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL));
                saveButton.setOnClickListener(mSaveListener);
            }
        });
		return mDialog;
	}

    /**
     * destFile is a bare name that is joined to the working directory. The full path is returned,
     * and a host implementing OnMainActionListener has its directory listing refreshed.
     */
    private String exportLog(String srcFile, String destFile) {
		String fullPath = WorkingDirectoryButton.getWorkingDirectory(mContext) + File.separatorChar + destFile;
        LogExporter exporter = new LogExporter(mContext, srcFile, fullPath, mSelectedRangeFrom, mSelectedRangeTo);
        exporter.export();
        if (mContext instanceof OnMainActionListener) {
			((OnMainActionListener) mContext).onRefreshDirectoryListing();
		}
		return fullPath;
	}

	/**
	 * loadlog opens the database read-only with this object as the reader and requests the logged
	 * range, which arrives through jRange. It then closes the database.
	 */
	private void loadlog(String dbPath) {
		if (mPlotter != null) {
			mPlotter.reset();
		}
		mLoadedChannels.clear();

		NativeDatabaseLogger logger = new NativeDatabaseLogger(dbPath, mContext);
		logger.open(InstrumentLogger.MODE_READ);
		logger.setLogReader(this);
		logger.getLoggedRange();
		logger.close();
	}

	private void updateRangeLabel() {
		Date startDate = new Date(mSelectedRangeFrom);
		Date endDate = new Date(mSelectedRangeTo);
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();
		startCal.setTime(startDate);
		endCal.setTime(endDate);

		SimpleDateFormat fmt;
		// Only the day of the year is compared. A range from 23:00 to 01:00 the next day shows
		// month and day, while a range within one day shows only times.
		if (startCal.get(Calendar.DAY_OF_YEAR) != endCal.get(Calendar.DAY_OF_YEAR)) {
			fmt = new SimpleDateFormat("MMM dd, HH:mm:ss");
		} else {
			fmt = new SimpleDateFormat("HH:mm:ss");
		}
		// DM93 timestamps count from zero, so GMT formatting makes 0 show as 00:00:00 with no
		// local offset.
		if (mIsDm93Log) {
			fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		String startStr = fmt.format(new Date(mSelectedRangeFrom));
		String endStr = fmt.format(new Date(mSelectedRangeTo));
		String dateRange = "";
		// If the localized template does not match its arguments, the label falls back to "start -
		// end".
		try {
			dateRange = String.format(mContext.getString(AppResources.StringResources.displayed_range_start_to_end), startStr, endStr);
			mRangeDisplay.setText(dateRange);
		} catch (FormatFlagsConversionMismatchException e) {
			if (Log.WARN) {
				Log.w(TAG, "Cannot set proper date range: " + e.getMessage());
			}
			dateRange = startStr + " - " + endStr;
			mRangeDisplay.setText(dateRange);
		}
	}

	/* ================================ LOG-READER ================================ */

	@SuppressWarnings("boxing")
	@Override
	public void jChannel(int channelId, String name, String instrumentType, String instrumentName,
			String instrumentId, int quantityId, String quantity, int auxilaryInfo, String function) {
		// A channel delivered again under the same id replaces the earlier entry.
		mLoadedChannels.put(
				channelId,
				new LogChannelData(channelId, name, instrumentType, instrumentName, instrumentId,
						EsQuantity.getQuantity(quantityId), quantity,
						EsAuxilaryInfo.getAuxilaryInfo(auxilaryInfo), function));
	}

	@Override
	public void jMeasurement(int id, int channelId, int measurementInfo, String measurementText,
			int precision, double value, long timestamp) {
		// Measurements are ignored whenever no plotter is present.
		if (mPlotter == null) {
			return;
		}

		// SparseArray.get returns null for an id that jChannel has not delivered.
		LogChannelData channel = mLoadedChannels.get(channelId);
		LogMeasurement measurement = new LogMeasurement(id, channel, EsMeasurementInfo.getMeasurementInfo(measurementInfo),
				measurementText, precision, value, timestamp);
		mPlotter.plot(measurement);
	}

	@SuppressWarnings("boxing")
	@Override
	public void jRange(long from, long to) {
		Log.entry(TAG, "jRange( from = " + from + ", to = " + to + " )");
		mLoadedRangeFrom = from;
		mLoadedRangeTo = to;
		// A range starting at zero marks the log as DM93, which switches the label to GMT
		// formatting.
		if (from == 0) {
			// Dataminder93 log
			mIsDm93Log = true;
		}
	}

	/**
	 * These callbacks are required by LogReader, but export does not need them.
	 */
	@Override
	public void jSessionSetup(String sessionName, int loggingInterval, int version) {
	}

	@Override
	public void jAnnotation(int logItemRef, String rollingAverage, String annotation,
			long millisAbsolute) {
	}

	@Override
	public void jDeviceConfiguration(String deviceConfigName, String deviceConfigValue,
			String rollingAverage, long millisAbsolute) {
	}

	/* ================================ CLICK-LISTENER ===================== */
    final View.OnClickListener mSaveListener = new View.OnClickListener() {
        private String mOutputName;
        @Override
        public void onClick(View v) {
            if ((null == mDirButton) || mDirButton.notifyIfNonWriteable()) {
                return;
            }
            // The full path is built only for the existence check. Names that do not end in ".csv"
            // get that suffix added.
            mOutputName = WorkingDirectoryButton.getWorkingDirectory(mContext) + File.separatorChar
                    + mFilenameInput.getText().toString();
            if (!mOutputName.endsWith(".csv"))
                mOutputName += ".csv";
            new FileExistAlert(mOutputName, mContext, mOverrideInterface);
        }

        private final FileExistAlert.OverrideFileInterface mOverrideInterface = new FileExistAlert.OverrideFileInterface() {
            @Override
            public void onOverrideExistingFile() {
                // Only the file name part is passed on, and exportLog joins it to the working
                // directory again.
                exportLog(mFilename, new File(mOutputName).getName());
                mDialog.dismiss();
            }

            @Override
            public void onCancelOverride() {
            }
        };
    };

    final DialogInterface.OnClickListener mEmailListener = new DialogInterface.OnClickListener() {

		@SuppressWarnings("boxing")
		@Override
		public void onClick(DialogInterface v, int buttonId) {
			// The email path does not check for overwriting, and it uses the typed name as-is
			// without adding ".csv".
			if (mDirButton.notifyIfNonWriteable()) return;
			String sessionName = mFilenameInput.getText().toString();
			File exportFile = new File(exportLog(mFilename, sessionName));

			int bodyId = AppResources.StringResources.email_body_attached_is_the_log_file;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, sessionName);
            intent.putExtra(Intent.EXTRA_TEXT, String.format(mContext.getString(bodyId), sessionName));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exportFile));
			intent.setType(INTENT_TYPE);
			// startActivity throws when no app can handle the intent, and a toast is shown
			// instead.
			try {
				startActivity(intent);
			} catch (Exception exc) {
				Toast.makeText(
						mContext,
						AppResources.StringResources.toast_no_email_client_found_to_handle_this_request,
						Toast.LENGTH_LONG).show();
			}
		}
	};
}
