/*
 * Queues Meterlink instruments whose logs should be saved and takes each one in turn through a
 * save dialog, a filename check, a progress dialog and a background export. addInstrument adds an
 * instrument to the queue and opens the save dialog when no dialog is up. The save button checks
 * or creates the target file, asks whether to override when needed, then shows progress.
 * updateProgress exports on a worker thread and hands back to the UI thread, where onLogProcessed
 * resets the per-instrument state and opens the next queued instrument. The device callbacks feed
 * into the same shared fields: mCurrentInstrument, mAlert, mProgress, mLog and the filename pair.
 */
package com.zentetor.flirsdk.sample.meterlink.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FileExistAlert;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.meterlink.LogExportManager;
import com.zentetor.flirsdk.meterlink.LogFrame;
import com.zentetor.flirsdk.meterlink.MeterlinkDevice;
import com.zentetor.flirsdk.sample.meterlink.OnInstrumentActionListener;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.flirsdk.tools.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * <p>
 * Controller class for all log save operations.
 */
/*package*/
class MeterlinkLogManager {

    private static final String TAG = MeterlinkLogManager.class.getSimpleName();

    private static final String DEFAULT_FILENAME = "FLIR_DM93";
    /**
     * Passed as the progress dialog title; the value is null.
     */
    private static final CharSequence EMPTY_STRING = null;
    private static final char SYMBOL_SPACE = ' ';
    private static final char SYMBOL_UNDERSCORE = '_';
    /**
     * Minimum time, in milliseconds, that the progress dialog stays up, even when the export
     * finishes sooner.
     */
    private static final long SHOW_DELAY = 3000;

    /**
     * Instruments waiting for a save dialog. onLogProcessed takes index 0 next, so the order
     * follows addInstrument calls.
     */
    private final ArrayList<MeterlinkDevice> mInstruments = new ArrayList<MeterlinkDevice>();
    private Activity mContext;
    private MeterlinkDevice mCurrentInstrument;
    private String mFullFileName;
    private String mFilename;
    private EditText mFilenameInput;

    private ArrayList<LogFrame> mLog;
    private LogExportManager.LogSaveMode mMode = LogExportManager.LogSaveMode.LOG;

    private ProgressDialog mProgress;
    private WorkingDirectoryButton mDirButton;
    private AlertDialog mAlert;

    /**
     * True from the save click until the override question is answered. While it is set, closing
     * the save dialog is not treated as a cancel.
     */
    private boolean mIsCheckingName = false;
    /**
     * Set only when checkFilename created the file for this save, so cleanup deletes only a file
     * this class made.
     */
    private boolean mFileCreated = false;

    /**
     * When the instrument being saved disconnects before its log arrives, dialogs are closed, the
     * file made for it is deleted and an interruption notice is shown. Every lost instrument also
     * leaves the queue.
     */
    public void onDeviceLost(final MeterlinkDevice instrument) {
        if (instrument != null && !instrument.isLogReceived() && instrument.equals(mCurrentInstrument)) {
            cleanup();
            showDcDialog();
        }
        mInstruments.remove(instrument);
    }

    /**
     * If the progress dialog is already up, updateProgress starts the export now. Otherwise
     * mProgress is null and nothing happens yet, and onOverrideExistingFile starts it later
     * because mLog is set.
     */
    public void onLogReceived(final MeterlinkDevice instrument) {
        if (instrument != null && instrument.equals(mCurrentInstrument)) {
            mLog = instrument.getLog();
            mInstruments.remove(instrument);
            updateProgress();
        }
    }

    /**
     * A cancel is ignored once the log has arrived. For a queued instrument it only drops it from
     * the queue.
     */
    public void onLoggingCancelled(final MeterlinkDevice instrument) {
        if (instrument != null && !instrument.isLogReceived()) {
            if (instrument.equals(mCurrentInstrument)) {
                cleanup();
                onLogProcessed();
            } else {
                mInstruments.remove(instrument);
            }
        }
    }

    /**
     * Returns true only when a new, empty file was created at the chosen path. An existing file
     * keeps the typed name and returns false. A name that is empty, resolves to the database file,
     * or fails to create falls back to the instrument name or DEFAULT_FILENAME and also returns
     * false. Example: an empty input for instrument "DM 93" becomes "DM_93" from the caller, and
     * the path is rebuilt with it.
     */
    private boolean checkFilename(String instrumentName) {
        mFullFileName = WorkingDirectoryButton.getWorkingDirectory(mContext) + File.separator + mFilename +
                mMode.getTypeExtension();

        // Writing over the database file is refused; the name falls back like an empty one.
        if (mFullFileName.endsWith(FileOperations.FILE_SYSTEM_DATABASE)) {
            mFullFileName = null;
            mFilename = null;
        } else {
            try {
                if (mFilename != null && mFilename.length() > 0) {
                    return new File(mFullFileName).createNewFile();
                } else {
                    mFilename = null;
                }
            } catch (IOException | NullPointerException e) {
                mFilename = null;
            }
        }
        if (mFilename == null || mFilename.length() == 0) {
            mFilename = instrumentName == null || instrumentName.length() == 0 ? DEFAULT_FILENAME : instrumentName;
        }
        // Rebuilt so the path matches any fallback name chosen just above.
        mFullFileName = WorkingDirectoryButton.getWorkingDirectory(mContext) + File.separator + mFilename +
                mMode.getTypeExtension();

        return false;
    }

    /**
     * Closes both dialogs and removes the output file only if this save created it. With
     * mFullFileName null, the File constructor throws, and that is caught and logged.
     */
    @SuppressWarnings("ConstantConditions")
    private void cleanup() {
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        try {
            File fileName = new File(mFullFileName);
            if (mFileCreated && fileName.exists()) {
                fileName.delete();
            }
        } catch (NullPointerException e) {
            if (Log.WARN) {
                Log.w(TAG, "Cannot open file : " + mFullFileName);
            }
        }
    }

    private Spinner createFiletypeSelector() {
        // Restores the last file type chosen, defaulting to LOG. The stored index must line up
        // with the order of both LogSaveMode.values() and the LogExport_SaveAs array.
        int selection = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(mContext.getString(AppResources.StringResources.key_log_filetype),
                LogExportManager.LogSaveMode.LOG.ordinal());
        mMode = LogExportManager.LogSaveMode.values()[selection];

        Spinner filetypeSelector = new Spinner(mContext);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext,
                AppResources.ArrayResources.LogExport_SaveAs, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filetypeSelector.setAdapter(adapter);
        filetypeSelector.setSelection(selection);
        filetypeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Each pick is saved for the next dialog and changes mMode, which
                        // checkFilename and the export read.
                        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                                .putInt(mContext.getString(AppResources.StringResources.key_log_filetype), pos).commit();
                        mMode = LogExportManager.LogSaveMode.values()[pos];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
        return filetypeSelector;
    }

    /**
     * Runs on the save button. AlertDialog closes itself after this, so the dismiss listener in
     * showSaveDialog sees the state left here.
     */
    private final DialogInterface.OnClickListener mSaveListener = new DialogInterface.OnClickListener() {

        // Called once the name is settled. Override goes on to the progress dialog; cancel brings
        // the save dialog back.
        private final FileExistAlert.OverrideFileInterface mFileOverrideInterface = new FileExistAlert.OverrideFileInterface() {

            @Override
            public void onOverrideExistingFile() {
                // The flag is cleared and mProgress set together, so the save dialog's dismissal
                // is still not taken as a cancel.
                mIsCheckingName = false;
                mProgress = ProgressDialog.show(mContext, EMPTY_STRING,
                        String.format(mContext.getString(AppResources.StringResources.LogExport_WaitingforData),
                                mCurrentInstrument.getName()));
                // If the log is not here yet, onLogReceived calls updateProgress when it arrives.
                if (mCurrentInstrument.isLogReceived() || mLog != null) {
                    updateProgress();
                }
            }

            @Override
            public void onCancelOverride() {
                mIsCheckingName = false;
                // Shows the same dialog again, keeping the name and type the user had entered.
                if (mAlert != null) {
                    mAlert.show();
                } else {
                    showSaveDialog();
                }
            }
        };

        @Override
        public void onClick(DialogInterface dialog, int which) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mFilenameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            mIsCheckingName = true;
            // A non-writable directory ends this instrument's save without writing.
            if (mDirButton.notifyIfNonWriteable()) {
                onLogProcessed();
            } else {
                mFilename = mFilenameInput.getText().toString();
                boolean createdFile = checkFilename(mCurrentInstrument.getName().replace(SYMBOL_SPACE, SYMBOL_UNDERSCORE));
                mFileCreated = createdFile;
                // Puts any fallback name in the field, so a reshown dialog shows the name actually
                // used.
                mFilenameInput.setText(mFilename);
                if (!createdFile) {
                    // False means the path exists or a fallback was chosen, so the user is asked
                    // before writing over it. A fresh file goes straight on.
                    new FileExistAlert(mFullFileName, mContext, mFileOverrideInterface);
                } else {
                    mFileOverrideInterface.onOverrideExistingFile();
                }
            }
        }
    };

    /**
     * Initialize an instrument for logging. Only initialize an instrument this way. Do not alter the
     * list directly unless it is within this class.
     */
    public void addInstrument(final MeterlinkDevice instrument, Activity context) {
        if (instrument != null && context != null) {
            // With no working directory stored yet, the database path becomes the default.
            if (WorkingDirectoryButton.getWorkingDirectory(context) == null) {
                WorkingDirectoryButton.setWorkingDirectory(context, NativeDatabaseLogger.DATABASE_PATH);
            }
            // An instrument currently being saved or already queued is not queued again.
            if (!instrument.equals(mCurrentInstrument) && !mInstruments.contains(instrument)) {
                mInstruments.add(instrument);
                mContext = context;
                // Opens the dialog only if none is showing. Otherwise the instrument waits in the
                // queue.
                saveNextLog(instrument);
            }
        }
    }

    /**
     * Ends the current instrument's save, whether it was saved, cancelled or interrupted. It
     * clears the state and refreshes the activity's file index if the activity listens. Then it
     * starts the head of the queue.
     */
    private void onLogProcessed() {
        mInstruments.remove(mCurrentInstrument);
        if (mCurrentInstrument != null) {
            mCurrentInstrument.clearLog();
        }
        mCurrentInstrument = null;
        mFileCreated = false;
        mLog = null;
        // Setting this to null is what lets saveNextLog open the next dialog.
        mAlert = null;
        mProgress = null;
        if (mContext instanceof OnInstrumentActionListener) {
            ((OnInstrumentActionListener) mContext).refreshIndex(WorkingDirectoryButton
                    .getWorkingDirectory(mContext), true, null);
        }
        if (mInstruments.size() > 0) {
            saveNextLog(mInstruments.get(0));
        }
    }

    private void saveNextLog(MeterlinkDevice instrument) {
        // A non-null mAlert means a save dialog is in progress, so the instrument stays queued.
        if (mAlert == null) {
            mCurrentInstrument = instrument;
            showSaveDialog();
        }
    }

    private void showDcDialog() {
        if (mContext != null && mCurrentInstrument != null) {
            AlertDialog alert = new FlirBuilder(mContext)
                    .setTitle(AppResources.StringResources.LogExport_OperationInterrupted_Title)
                    .setMessage(
                            String.format(mContext.getString(AppResources.StringResources.LogExport_OperationInterrupted_Message),
                                    mCurrentInstrument.getName())).setCancelable(false)
                    .setPositiveButton(AppResources.StringResources.ok, null).show();
            // Cleared at once so later callbacks for this instrument no longer match. When
            // dismissed, onLogProcessed then skips clearLog.
            mCurrentInstrument = null;
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    onLogProcessed();
                }
            });
        }
    }

    @SuppressLint("InflateParams")
    private void showSaveDialog() {
        ViewGroup saveLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.save_dialog, null);
        String name = mCurrentInstrument.getName();
        mFilenameInput = (EditText) saveLayout.findViewById(AppResources.IdResources.filename);
        // Relies on the working directory button being the first child of the save layout.
        mDirButton = (WorkingDirectoryButton) saveLayout.getChildAt(0);
        mFilenameInput.setText(name.replace(SYMBOL_SPACE, SYMBOL_UNDERSCORE));
        saveLayout.addView(createFiletypeSelector());
        mAlert = new FlirBuilder(mContext).setTitle(
                String.format(mContext.getString(AppResources.StringResources.LogExport_SaveLogAs), name)).setIcon(null).setView(saveLayout)
                .setPositiveButton(AppResources.StringResources.save, mSaveListener)
                .setNegativeButton(AppResources.StringResources.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onLogProcessed();
                    }
                }).setCancelable(false).show();
        mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mFilenameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Dismissal counts as a cancel only when no name check or progress is under way.
                // The dialog must also still be mAlert, not one already replaced or cleared.
                if (!mIsCheckingName && mProgress == null && dialog == mAlert) {
                    onLogProcessed();
                }
            }
        });
    }

    /**
     * Does nothing until the progress dialog exists. Otherwise it renames the message to the
     * target file and exports on a worker thread.
     */
    private void updateProgress() {
        if (mProgress != null) {
            mProgress.setMessage(String.format(mContext.getString(AppResources.StringResources.LogExport_SavingLog),
                    new File(mFullFileName).getName()));
            // The worker waits on this latch, so the progress dialog stays up for at least
            // SHOW_DELAY. The Handler posts to the looper of the thread calling this method.
            final CountDownLatch latch = new CountDownLatch(1);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    latch.countDown();
                }
            }, SHOW_DELAY);
            if (mLog == null) {
                // Covers a log already held by the instrument when onLogReceived did not store it
                // here.
                mLog = mCurrentInstrument.getLog();
            }
            (new Thread() {

                @Override
                public void run() {
                    try {
                        // A failed export is only logged. The flow still reaches onLogProcessed,
                        // so the queue keeps moving.
                        new LogExportManager(mLog, mFilename, mContext).export(mMode, mCurrentInstrument);
                    } catch (Exception e) {
                        Log.w(TAG, "Cannot export log", e);
                    }
                    try {
                        latch.await();
                    } catch (InterruptedException exc) {}
                    // Dialogs and onLogProcessed touch views, so they run back on the UI thread.
                    mContext.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                            onLogProcessed();
                        }
                    });
                }
            }).start();
        }
    }
}
