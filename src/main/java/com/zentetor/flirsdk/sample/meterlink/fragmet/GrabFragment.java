package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.resources.AppResources.DrawableIds;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.resources.AppResources.LayoutResources;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentLogger;
import com.zentetor.flirsdk.instrument.interfaces.LogReader;
import com.zentetor.flirsdk.instrument.interfaces.LoggingActionInterface;
import com.zentetor.flirsdk.logging.LogChannelData;
import com.zentetor.flirsdk.logging.LogMeasurement;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.sample.meterlink.OnKeyBackEventDispatchedListener;
import com.zentetor.flirsdk.sample.meterlink.OnMainActionListener;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.DialogAvailability;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.GrabDisplayMode;
import com.zentetor.flirsdk.sample.meterlink.handler.RemoteImageHandler;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.manager.ImageRenderer;
import com.zentetor.viewer.manager.PermissionManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Instances of this class displaying meta data (silent IR snapshot) and
 * additional notes (annotations) of snapshot.
 */
@SuppressLint("DefaultLocale")
public class GrabFragment extends Fragment {

	private static final char PATH_PART_EXT_SEPARTATOR = '.';

	// Log tag
	private static final String TAG = GrabFragment.class.getSimpleName();

	/**
	 * First number tried for the database name; createGrabDbName raises it until the name is free.
	 */
	private static final int DEFAULT_SNAPSHOT_ID = 1;
	/** Key for the path of the snapshot database to edit */
    public static final String EXTRA_GRAB_DIR = "com.zentetor.flirsdk.sample.meterlink.GrabFragment.GRAB_DIR";

    private static final String PATH_PART_DB_EXT = PATH_PART_EXT_SEPARTATOR + "db";

    /** Snapshot database name format with two-digit counter */
    private static final String PATH_PART_GRAB = "Snapshot%02d" + PATH_PART_DB_EXT;

    private static final String PATH_PART_PHOTO_EXT = PATH_PART_EXT_SEPARTATOR + "jpg";

    /**
     * Typed length against the maximum, e.g. "12 / max".
     */
    public static final String PATTERN_COUNTER = "%d / %d";
    /**
     * A three-digit counter, e.g. /Voice007; startRecording adds the extension.
     */
    private static final String PATH_PART_VOICE = File.separator + "Voice%03d";
    /**
     * A three-digit counter, e.g. /Photo001.jpg.
     */
    private static final String PATH_PART_PHOTO = File.separator + "Photo%03d" + PATH_PART_PHOTO_EXT;
    private static final int REQUEST_CAMERA_CAPTURE = 1;

	/**
	 * Listener for data read from the snapshot database: channels,
	 * measurements and annotations displayed at GrabFragment.
	 */
    private final LogReader mLogReader = new LogReader(){

    	@Override
    	public void jMeasurement(int id, int channelId, int e_measurementInfo, String measurement, int precision, double value, long timestamp) {
    		// Measurements whose channel was not reported earlier by jChannel are dropped, so
    		// channels must be read before measurements, as setEditContent does.
    		LogChannelData channel = mLoadedChannels.get(channelId);
    		if (channel != null){
				LogMeasurement m;
				m = new LogMeasurement(id, channel,
					EsMeasurementInfo.getMeasurementInfo(e_measurementInfo), measurement,
					precision, value, timestamp);
				mMeasurements.add(m);
    		}
    	}

    	@Override
    	public void jRange(long min, long max) {
    		// A single snapshot logs every value under one timestamp, so an equal minimum and
    		// maximum marks the database as a grab; setupGrabFragment rejects any file where this
    		// left mIsGrab false.
    		mIsGrab = min == max;
    	}

    	@Override
    	public void jAnnotation(int id, final String mediaPath, final String annotation, long timestamp) {
    		// Annotations create and change views, which Android allows only on the UI thread, so
    		// the work is posted to the parent activity.
    		Runnable runnable = new Runnable(){

    			@Override
    			public void run() {
    				EditText note;
    				// The database returns the literal text "(null)" for an empty field; a missing
    				// media path marks the general note, and a missing annotation leaves the
    				// default text in place.
    				if ("(null)".equals(mediaPath)){
    					note = (EditText)mContent.findViewById(IdResources.generalNote);
    					if ("(null)".equals(annotation))
    						return;
    				}else{
    					// Only the ".jpg" suffix separates photos from voice notes; a photo also
    					// reloads its measurements into mReadings.
    					if (mediaPath.endsWith(".jpg")){
    						loadImageMeasurements(mediaPath);
    						addPhotoAnnotation(mediaPath);
    					}else{
    						addSoundAnnotation(mediaPath, 0);
    					}
    					if ("(null)".equals(annotation))
    						return;
    					// The media container added just above is always the last child of
    					// mContent, so its description field is the one to fill.
    					note = (EditText)mContent.getChildAt(mContent.getChildCount() - 1).findViewById(IdResources.grabImageDescription);
    				}
    				note.setText(annotation);
    			}
    		};
    		mParent.runOnUiThread(runnable);
    	}

    	@Override
		public void jDeviceConfiguration(String sensorName, String measurementName,
				String unit, long timestamp) {
			// Device configuration is not needed here
		}

    	@Override
    	public void jSessionSetup(String appVersion, int temperatureUnit, int date) {
            // Do nothing
    	}

    	@Override
    	public void jChannel(int id, String channelName, String instrumentType, String instrumentName,
    		String instrumentId, int e_quantity, String quantity, int e_auxilaryInfo, String function) {
    		mLoadedChannels.put(id, new LogChannelData(id, channelName, instrumentType, instrumentName,
    			instrumentId, EsQuantity.getQuantity(e_quantity), quantity, EsAuxilaryInfo.getAuxilaryInfo(e_auxilaryInfo), function));
    	}

    };

    /**
     * View which holding measurements
     */
    private LinearLayout mContent;

	/**
	 * Database that being used for saving grab data
	 */
	private NativeDatabaseLogger mGrabSession;

	/**
	 * {@link GrabDisplayMode#CREATE} for creating controller UI
	 * {@link GrabDisplayMode#EDIT} for edit existing grab
	 */
	private GrabDisplayMode mDialogMode = GrabDisplayMode.CREATE;
	/** Click for recording audio annotation */
	private final View.OnClickListener mRecordingListener = new View.OnClickListener() {

		private static final int TIME_DIVIDER = 1000;
		private Drawable mBackground;
		private long mStartTime;
		private boolean mIsRecording = false;
		private String mLastNoteFile;

		@Override
		public void onClick(View v) {
            if (!PermissionManager.getInstance().isPermissionGranted(PermissionManager.PermissionType.MICROPHONE, getActivity())) {
                Toast.makeText(getActivity(), getString(AppResources.StringResources.permissions_error_microphone), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // Toggles between starting and stopping a recording.
            mIsRecording ^= true;
            if (mIsRecording) {
                mLastNoteFile = startRecording();
                // A failed start clears the flag so the next click tries to start again.
                mIsRecording = mLastNoteFile != null;
                if (mIsRecording){
                    mStartTime = SystemClock.elapsedRealtime();
                    // v is null when onSave or onDismiss ends a recording, so there is no button
                    // to recolor.
                    if (v != null) {
                        mBackground = v.getBackground();
                        v.setBackgroundColor(Color.RED);
                    }
                }
            }else{
                try{
                    stopRecording();
                    // Whole seconds, truncated: 2500 ms gives 2.
                    long duration = (SystemClock.elapsedRealtime() - mStartTime) / TIME_DIVIDER;
                    addSoundAnnotation(mLastNoteFile, duration);
                }catch(RuntimeException e){
                    // Recording failed, remove the incomplete file
                    new File(mLastNoteFile).delete();
                }finally{
                    if (v != null) {
                        v.setBackgroundDrawable(mBackground);
                    }
                }
            }
        }
    };

    /** Click for playing audio annotation */
    private final View.OnClickListener mPlayListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mMediaPlayer == null) {
                try {
                    mMediaPlayer = new MediaPlayer();
                    ((ImageView)v).setImageResource(DrawableIds.sc_playvoice_stop);
                    mMediaPlayer.setDataSource((String)v.getTag());
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mMediaPlayer.release();
                            ((ImageView)v).setImageResource(DrawableIds.sc_playvoice_play);
                            mMediaPlayer = null;
                        }
                    });
                } catch (Exception e) {
                    ((ImageView)v).setImageResource(DrawableIds.sc_playvoice_play);
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    Log.e(TAG, "Cannot play recorded sound : " + e.getMessage());
                }
            }else{
                stopPlaying();
                ((ImageView)v).setImageResource(DrawableIds.sc_playvoice_play);
            }
        }
    };

    /** Click for attaching a photo taken with the camera */
    private final View.OnClickListener mPictureListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!PermissionManager.getInstance().isPermissionGranted(PermissionManager.PermissionType.CAMERA, getActivity())) {
                Toast.makeText(getActivity(), getString(StringResources.permissions_error_camera), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            String name = mGrabDataDir + PATH_PART_PHOTO;
            // Skips existing files, e.g. with Photo001.jpg present the camera is asked for
            // Photo002.jpg.
            String fileName = String.format(name, ++mPhotosCount);
            while (new File(fileName).exists()) {
                name = mGrabDataDir + PATH_PART_PHOTO;
                fileName = String.format(name, ++mPhotosCount);
            }
            Uri uri = Uri.fromFile(new File(fileName));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The capture intent is sent only if some activity can handle it.
            if (intent.resolveActivity(mParent.getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_CAMERA_CAPTURE);
            }
        }
    };

    /**
     * Registered handlers for remote images which may still be sending
     * pictures; they are checked before saving.
     */
    private final ArrayList<RemoteImageHandler> mImageHandlers = new ArrayList<RemoteImageHandler>();

    /** @see #mImageHandlers */
    private final ArrayList<RemoteImageHandler> mPendingHandlers = new ArrayList<RemoteImageHandler>();

    /**
     * Stored loaded channels for measurements description parsing during
     * loading
     */
    private final SparseArray<LogChannelData> mLoadedChannels = new SparseArray<LogChannelData>();
    /** Stored loaded measurements */
    private final ArrayList<LogMeasurement> mMeasurements = new ArrayList<LogMeasurement>();

    /**
     * Stored all loaded measurements from all pictures which should be stored
     * in DB and into GrabDialog for presenting
     */
    private final ArrayList<LogMeasurement> mReadings = new ArrayList<LogMeasurement>();

    /** Click for editing grab */
    private final View.OnClickListener mEditImageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Finish action mode without closing the session
            if (mActionMode != null) {
                // Setting mIsSubMenu makes onDestroyActionMode skip both save and cancel, and
                // makes onResume start the edit action mode again after the image editor returns.
                mIsSubMenu = true;
                mActionMode.finish();
            }
            if (mParent.getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mParent.getCurrentFocus().getWindowToken(), 0);
            }
            ((OnMainActionListener)mParent).onEditImage((String)v.getTag());
        }
    };

	/**
	 * Click for deleting grab
	 */
    private final View.OnLongClickListener mDeleteImageListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(final View v) {
            FlirBuilder builder = new FlirBuilder(mParent);
            builder.setTitle(StringResources.grab_subdialog_title);
            builder.setMessage(StringResources.grab_subdialog_message);
            builder.setNegativeButton(StringResources.no, null);
            builder.setPositiveButton(StringResources.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removes the whole media container, the parent of the tapped view. Only in
                    // create mode is the file deleted; in edit mode the annotation is just left
                    // out of the next save.
                    mContent.removeView((View)v.getParent());
                    if (mDialogMode == GrabDisplayMode.CREATE) {
                        new File((String)v.getTag()).delete();
                    }
                }
            });
            builder.show();
            return true;
        }
    };

    /** Action mode shown while the fragment is active */
	private ActionMode mActionMode;
    /** Directory where annotation files are stored */
    private String mGrabDataDir;
    /** Full path to the snapshot database */
    private String mGrabName;

    /** Time when snapshot was taken */
    private long mSnapshotTime;
    /** Count is used as number for new photo attached to annotation */
    private int mPhotosCount;
    /** Count is used for new voice annotation */
	private int mNotesCount;

    /** TRUE if the opened database contains a single snapshot */
    private boolean mIsGrab = true;
    /** Set when the fragment has been dismissed */
    private boolean mIsDismissed = false;
    /** Number of fixed views in content placed before annotation views */
    private int mMeasurementsViewsCount = 5;

    /**
     * Optional second database that mirrors everything saveGrabData writes, set through
     * setDatabaseLogger.
     */
    private NativeDatabaseLogger mDb;

    /** For audio recording */
    private MediaRecorder mRecorder;

    /** Media player instance used for voice playing */
    private MediaPlayer mMediaPlayer;

	/**
	 * Parent activity to store while fragment not attached to UI and prevent
	 * null pointer exception
	 */
    private Activity mParent;

    private TextView mCharCounterView;
    /** Double tapping will be consumed by listener by this flag */
    private View.OnTouchListener mDoubleTapConsumer;
	private ViewGroup mRootView;
	/** This flag to indicate that do not check for image missing */
	private boolean mIgnorePendingImages = false;
	/** Used for prevent session close (saving). This flag will be reset. */
	private boolean mIsSubMenu = false;
	/** Set to finish the action mode when the options menu is created */
	private boolean mIsActionMode = false;
	/** Snapshot number used in database name and annotations */
	private int mSnapshotId = DEFAULT_SNAPSHOT_ID;

	private final ActionMode.Callback mEditGrabCallback = new ActionMode.Callback() {

        /** Flag used for detecting that used back option during closing dialog */
        private boolean mIsBackPressed = false;

        /** Listener that notifies if back pressed */
        private final OnKeyBackEventDispatchedListener mBackListener = new OnKeyBackEventDispatchedListener() {

            @Override
            public void onKeyBackEvent() {
                mIsBackPressed = true;
            }
        };

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            ((OnMainActionListener)mParent).setOnKeyBackEventListener(mBackListener);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            return true;
        }

        /**
         * Cancels editing if back key was pressed, otherwise saves the
         * edited snapshot.
         */
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            ((OnMainActionListener)mParent).setOnKeyBackEventListener(null);
            if (!mIsSubMenu) {
                if (mIsBackPressed) {
                    onCancel();
                }else{
                    onEditCompleted();
                }
            }
            mActionMode = null;
        }

        // Keeps the previous database as a numbered backup before writing a new one at the same
        // path, e.g. Snapshot01.db becomes Snapshot01.db.1, or Snapshot01.db.2 if ".1" already
        // exists.
        private void onEditCompleted() {
            mGrabSession.close();
            File session = new File(mGrabName);
            File newSession = new File(mGrabName + PATH_PART_EXT_SEPARTATOR + 1);
            int iterator = 1;
            while (newSession.exists()) {
                newSession = new File(mGrabName + PATH_PART_EXT_SEPARTATOR + ++iterator);
            }
            // If the old file can be neither renamed nor deleted, onSave would write into it, so
            // the edit is cancelled instead.
            if (session.renameTo(newSession) || session.delete()) {
                onSave();
            }else{
                // Should not delete data, so cancel operation
                onCancel();
            }
            if (mParent.getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mParent.getCurrentFocus().getWindowToken(), 0);
            }
        }
    };

	/** Listener for user actions with create-grab mode */
	private final ActionMode.Callback mCreateGrabCallback = new ActionMode.Callback() {

        /**
         * Set when user pressed "Save" to avoid double save when leaving
         * action mode
         */
        private boolean mWasSaved = false;
        /**
         * Flag used for detecting that used back option during closing dialog
         */
        private boolean mIsBackPressed = false;

        /**
         * For distinguishing between cancel button press and incorrect back key
         * press during back key press emulation menu destroyed
         */
        private boolean mCancelPressed = false;

        /** Listener that notifies if back pressed */
        private final OnKeyBackEventDispatchedListener mBackListener = new OnKeyBackEventDispatchedListener() {

            @Override
            public void onKeyBackEvent() {
                mIsBackPressed = true;
            }
        };

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(LayoutResources.grab_menu, menu);
            ((OnMainActionListener)mParent).setOnKeyBackEventListener(mBackListener);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            // Hide keyboard if opened
            if (mParent != null && mParent.getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mParent.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            if (item.getItemId() == IdResources.grab_saveButton) {
                // onSave returns false when the directory is not writeable or images are still
                // arriving; the action mode then stays open.
                mWasSaved = onSave();
                if (mWasSaved) {
                    actionMode.finish();
                }
                return true;
            }else if (item.getItemId() == IdResources.grab_cancelButton) {
                mCancelPressed = true;
                actionMode.finish();
                return true;
            }
            return false;
        }

        /**
         * Cancels if back key or cancel button was pressed, otherwise saves
         * the snapshot unless it was already saved.
         */
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Pressing Save finishes the action mode, which calls this again; mWasSaved stops the
            // second save.
            if (!mWasSaved) {
                if (mIsBackPressed || mCancelPressed) {
                    // Save wasn't pressed, so cancel operation
                    Log.v(TAG, "Save wasn't pressed");
                    onCancel();
                }else{
                    // Leaving the action mode any way other than Back or Cancel counts as Save.
                    onSave();
                }
            }
            if (mParent != null && mParent.getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mParent.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            mActionMode = null;
        }
    };

    /**
     * Returning true consumes long presses on the note fields, so their default long-press
     * handling never starts.
     */
    private final View.OnLongClickListener mConsumer = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    };


	/**
	 * Add snapshot readings while displaying captured image in snapshot
	 * controller
	 */
	private void addDataAnnotation() {
		mSnapshotTime = System.currentTimeMillis();
		InstrumentManager im = ((InstrumentManagingApplication)mParent.getApplication()).getInstrumentManager();
		if (im != null){
			// Camera readings are kept separately from meter measurements
			for (Instrument instrument : im.getConnectedInstruments()) {
				// Camera readings go to mReadings and meter values to mMeasurements; only
				// mMeasurements is written by saveGrabData.
				instrument.getLogMeasurements(instrument instanceof CameraInstrument ? mReadings : mMeasurements, true);
			}
			displayMeasurements();
		}
	}

    /**
     * Create sound log entry and attach it into scroll view. Must called from
     * UI thread
     */
    private void addSoundAnnotation(String fileName, long duration) {
        // Inflating with mContent as root attaches the container as the last child.
        LayoutInflater.from(mParent).inflate(LayoutIds.grab_media_container, mContent);
        RelativeLayout containter = (RelativeLayout)mContent.getChildAt(mContent.getChildCount() - 1);

        ImageView view = (ImageView)containter.findViewById(IdResources.grabImage);
        view.setImageResource(DrawableIds.sc_playvoice_play);
        view.setTag(fileName);
        view.setOnClickListener(mPlayListener);
        view.setOnLongClickListener(mDeleteImageListener);

        EditText note = (EditText)containter.findViewById(IdResources.grabImageDescription);
        // The recording length in seconds goes into the default comment.
        note.setText(String.format(mParent.getString(StringResources.grab_audio_default_comment), Long.valueOf(duration)));
        note.setOnLongClickListener(mConsumer);
        note.setOnTouchListener(mDoubleTapConsumer);
    }

	/**
	 * If the database path differs from the generated name, moves all
	 * annotation data to the folder next to the actual database.
	 */
    private void checkGrabData() {
		String path = NativeDatabaseLogger.getFullDataBasePath(mGrabName, mParent);
        // The logger may place the database somewhere other than mGrabName. In that case the data
        // folder and every attached file are moved next to the real database so the snapshot stays
        // self-contained.
        if (!mGrabName.equals(path)) {
            // Data path changed, need create new path to make session be
			// portable.
			File oldFolder = new File(mGrabDataDir);

			// Create new structure
            mGrabDataDir = path.substring(0, path.lastIndexOf(File.separator));
            // Picks an unused SnapshotNN.db name in the new folder and points mGrabDataDir at its
            // Snapshots_Data subfolder; oldFolder was captured before this changes.
            createGrabDbName(mGrabDataDir);

            File newFolder = new File(mGrabDataDir);
            // Children before mMeasurementsViewsCount are the fixed measurement views; only the
            // later children are annotation containers.
            for (int i = mMeasurementsViewsCount; i < mContent.getChildCount(); i++) {
                View view = mContent.getChildAt(i).findViewById(IdResources.grabImage);
                String file = (String)view.getTag();
                if (file != null) {
                    String name = new File(file).getName();
                    FileOperations.moveFileOrDir(new File(oldFolder.getAbsolutePath() + File.separator + name), new File(newFolder.getAbsolutePath() + File.separator + name));
                }
            }
        }
    }

    /**
     * Checks if not all pictures sent before saving/leaving. If not appears
     * warning dialog if user want leave application
     *
     * @return TRUE if there was image that wasn't saved yet
     */
	private boolean checkPendingImages() {
		// Only create mode waits for remote images, and the check is skipped once the user has
		// chosen to save anyway.
		if (mDialogMode != GrabDisplayMode.CREATE || mIgnorePendingImages) {
            return false;
        }
        int pendingImagesCount = 0;
        for (RemoteImageHandler remoteImageHandler : mImageHandlers) {
            // Counts the images still expected across all handlers; a single outstanding
            // placeholder is enough to show the warning.
            pendingImagesCount += remoteImageHandler.getPlaceholdersCount();
        }

        if (pendingImagesCount > 0) {
            // Display warning about dialog will be closed
            final ActionMode mode = mActionMode;
            FlirBuilder builder = new FlirBuilder(mParent);
            builder.setTitle(mParent.getString(StringResources.grab_saveConfirm_title));
            builder.setIcon(null);
            builder.setMessage(mParent.getString(StringResources.grab_saveConfirm_message));
            builder.setCancelable(false);
            builder.setNegativeButton(mParent.getString(StringResources.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restores the action mode when it has been finished, so the user can keep
                    // waiting for images.
                    onResume();
                }
            });
            builder.setPositiveButton(mParent.getString(StringResources.grab_button_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					mIgnorePendingImages = true;
                    dialog.dismiss();
                    // Saves through the same callback path as the Save button so the action mode
                    // is finished on success; mIgnorePendingImages lets checkPendingImages pass
                    // this time.
                    mCreateGrabCallback.onActionItemClicked(mode, mode.getMenu().findItem(IdResources.grab_saveButton));
                }
            });
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * Creates consumer for double tap event for views which should prevent that
     * event from passing to containing ScrollView
     */
    private void createDoubleTapConsumer() {
        mDoubleTapConsumer = new View.OnTouchListener() {

            // Only double taps are reported as handled, so the surrounding ScrollView never
            // receives them; all other touches pass through.
            private final GestureDetector mDoubleTapDetector = new GestureDetector(mParent, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return true;
                }
            });

            @SuppressLint("ClickableViewAccessibility") @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDoubleTapDetector.onTouchEvent(event);
            }
        };
    }

    /**
     * Creates and setup names for data that will be logged into database.
     *
     * @param dataPath
     *            Folder where will be created database
     */
    private void createGrabDbName(String dataPath) {
        // Create path for snapshot db
        File f = new File(new File(dataPath).getAbsolutePath() + File.separator + String.format(PATH_PART_GRAB, mSnapshotId));
        // Finds the first unused number, e.g. with Snapshot01.db present the new name is
        // Snapshot02.db. Because the format is "%02d", numbers from 100 up have three digits.
        while (f.exists()) {
        	++mSnapshotId;
            f = new File(f.getParent() + File.separator + String.format(PATH_PART_GRAB, mSnapshotId));
        }
        mGrabName = f.getAbsolutePath();

        // Folder for additional data
        mGrabDataDir = dataPath + File.separator + "Snapshots_Data";
        // Created in advance for photos and recordings; onDismiss deletes it again if it is still
        // empty.
        new File(mGrabDataDir).mkdirs();
    }

    /**
     * Fills container with measurements.
     */
    private void displayMeasurements() {
        ArrayList<LogMeasurement> entries = new ArrayList<LogMeasurement>();
        entries.addAll(mMeasurements);
        entries.addAll(mReadings);
        LinearLayout container = (LinearLayout)mContent.findViewById(IdResources.grabEntries);
        if (entries.size() > 0) {
            container.setVisibility(View.VISIBLE);
            // Show measurement labels
            mContent.getChildAt(0).setVisibility(View.VISIBLE);
            mContent.getChildAt(1).setVisibility(View.VISIBLE);
        }

        // This method might be called many times, so need clean old data
        // before
        container.removeAllViews();

        // Iterate all measurements from log
        for (LogMeasurement measurement : entries) {
            // Every displayed entry takes the snapshot time, so measurements and readings share
            // one timestamp in the database.
            measurement.setTimestamp(mSnapshotTime);

            // Create label
            LayoutInflater.from(mParent).inflate(LayoutIds.grab_entry_container, container);
            RelativeLayout entryView = (RelativeLayout)container.getChildAt(container.getChildCount() - 1);
            ((TextView)entryView.findViewById(IdResources.grab_entry_description)).setText(measurement.getChannelName(mParent));
            ((TextView)entryView.findViewById(IdResources.grab_entry_value)).setText(measurement.getHumanReadableValue(mParent));
            entryView.setTag(measurement);
        }
    }

	/**
	 * Loads measurements of the image through the parent activity and
	 * displays them.
	 *
	 * @param fileName
	 *            Path to the image that need get measurements from
	 */
    private void loadImageMeasurements(String fileName) {
		if (mParent instanceof LoggingActionInterface) {
			((LoggingActionInterface)mParent).loadMeasurementsFromImage(fileName, mReadings);
		}
		displayMeasurements();
	}

    /**
     * Deletes all pictures that were sent to remote recipients before and those
     * pictures could not be in use by helper services after cancel.
     */
	private void onCancel() {
        // lock handlers to prevent accidental image sending during cancellation
        for (RemoteImageHandler handler : mImageHandlers) {
            // Handlers are told the dialog is unavailable before any files are removed.
            handler.availibilityChanged(DialogAvailability.UNAVAILABLE);
        }
        if (mDialogMode == GrabDisplayMode.CREATE) {
            // Cancel snapshot capturing on the connected camera
			InstrumentManager im = ((InstrumentManagingApplication)mParent.getApplication()).getInstrumentManager();
			if (im != null){
				CameraInstrument ci = im.getConnectedCamera();
				if (ci != null) {
					// Unlock capturing
					new Thread() {

						@Override
						public void run() {
							// Cancelling the capture runs on a background thread so the UI thread
							// is not held up by the camera.
							ci.snapshotCancel();
						}
					}.start();
				}
			}
			// Wasn't saved so remove snapshot files
			for (int i = mMeasurementsViewsCount; i < mContent.getChildCount(); i++) {
				View image = mContent.getChildAt(i).findViewById(IdResources.grabImage);
				String fileName = (String)image.getTag();
				if (fileName != null) {
					FileOperations.deleteRecursive(new File(fileName));
				}
			}
		}else {
			// In edit mode the saved snapshot stays, but its cached entry is dropped.
			removeFromCache();
		}		
		((OnMainActionListener)mParent).onRefreshDirectoryListing();
        ((OnMainActionListener)mParent).onGoBack();
        onDismiss();
    }

    /**
     * Stops recording and playing, closes the database and removes the data
     * folder if it is empty.
     */
    private void onDismiss() {
        mIsDismissed = true;
        mPendingHandlers.clear();
        mImageHandlers.clear();
        if (mRecorder != null) {
            // Save recording
            mRecordingListener.onClick(null);
        }
        if (mMediaPlayer != null) {
            stopPlaying();
        }
		if (mGrabSession != null) {
			mGrabSession.close();
		}
        // Remove folder if no annotations was made
        File dataFolder = new File(mGrabDataDir);
        File[] files = dataFolder.listFiles();
        // listFiles returns null when the path is not a readable directory; the folder is removed
        // only when it exists and is empty.
        if (files != null && files.length == 0) {
            dataFolder.delete();
        }
    }

    /**
     * Will try to grab resulting data into compound file and notify about
     * successful saving.
     *
     * @return <b>TRUE</b> if snapshot grab was successful
     */
    private boolean onSave() {
        WorkingDirectoryButton wd = new WorkingDirectoryButton(mParent);
        if (wd.notifyIfNonWriteable()) {
            return false;
        }
        if (checkPendingImages()) {
            return false;
        }
        // Finishes a running recording first so its container exists when saveGrabData walks the
        // annotations.
        if (mRecorder != null) {
            // Save recording
            mRecordingListener.onClick(null);
        }
        for (RemoteImageHandler handler : mImageHandlers) {
            handler.availibilityChanged(DialogAvailability.UNAVAILABLE);
        }
		// Must run before saveGrabData because it can change mGrabName and mGrabDataDir.
		checkGrabData();
		// Save changes or create Grab folder
		saveGrabData();
		Log.i(TAG, "GrabDisplayMode.CREATE; leaving the dailog");
        // Closes the session before the cache entry for mGrabName is dropped and the listing
        // refreshed.
        onDismiss();
        removeFromCache();
		((OnMainActionListener)mParent).onRefreshDirectoryListing();
        ((OnMainActionListener)mParent).onGoBack();
		return true;
    }

    /**
     * Remove {@link #mGrabName} from LazyLoader cache (if have)
     */
    private void removeFromCache() {
        try {
            // Cache is cleared using reflection
            Class<?> loader = Class.forName("com.zentetor.viewer.LazyLoader");
            Method m = loader.getMethod("removeFromCache", String.class);
            // A static method is invoked with a null receiver. Any failure, including the class
            // not being present, is only logged.
            m.invoke(null, mGrabName);
        } catch (Exception e) {
            Log.w(TAG, "FLIR: Exception clearing cache using reflection : " + e.getMessage());
        }
    }

    /**
     * Writes measurements and annotations into the snapshot database and
     * stores descriptions in IR images.
     */
	private void saveGrabData() {
		mGrabSession = new NativeDatabaseLogger(mGrabName, mParent);
		mGrabSession.setLogReader(mLogReader);
        mGrabSession.open(InstrumentLogger.MODE_WRITE);
		// mDb, when set, receives the same measurements and annotations as the snapshot database.
		if (mDb != null){
			mDb.logState(mMeasurements);
		}
		mGrabSession.logState(mMeasurements);

        // Note must be in the first for capture dialogs for proper anotation
        // indexes
        EditText noteValue = (EditText)mRootView.findViewById(IdResources.generalNote);
        String text = noteValue.getText().toString();
        if (mDb != null){
        	// The general note is written first with a null path; jAnnotation relies on that null
        	// path to tell it apart from media annotations.
        	mDb.addAnnotation(mSnapshotId, null, text, mSnapshotTime);
        }
        mGrabSession.addAnnotation(mSnapshotId, null, text, mSnapshotTime);
        for (int i = mMeasurementsViewsCount; i < mContent.getChildCount(); i++) {
            RelativeLayout contener = (RelativeLayout)mContent.getChildAt(i);
            View image = contener.findViewById(IdResources.grabImage);
            // Moves files outside the data folder into it, so the stored path always points inside
            // Snapshots_Data.
            String fileName = updateAnnotationPath((String)image.getTag());
            if (fileName == null) {
                Log.w(TAG, "Skipping annotation due to path being null");
                continue;
            }
            EditText value = (EditText)contener.findViewById(IdResources.grabImageDescription);
            text = value.getText().toString();
            if (mDb != null){
            	mDb.addAnnotation(mSnapshotId, fileName, text, mSnapshotTime);
            }
            mGrabSession.addAnnotation(mSnapshotId, fileName, text, mSnapshotTime);

            // Store the description in the IR image
            SystemImage session = SystemImage.getInstance(mParent);
            // SystemImage is one shared instance, so loading, setting the description, rendering
            // and saving are done as one locked sequence.
            synchronized(session){
                if (session.isImageIR(fileName)) {
                    session.loadImage(fileName);
                    session.setDescription(text);
                    ImageRenderer renderer = new ImageRenderer(mParent, fileName, false);
                    renderer.render();
                    renderer.save();
                }
            }
        }
	}

    /**
     * Inflates with content corresponding to
     * {@link GrabDisplayMode#CREATE} mode and starts required services
     */
    private void setCreateContent() {
    	
        mRootView.findViewById(IdResources.addAnnotationPicture).setOnClickListener(mPictureListener);
        mRootView.findViewById(IdResources.addAnnotationVoice).setOnClickListener(mRecordingListener);

		addDataAnnotation();

        // Update image senders data. Copy without cloning
        synchronized (mImageHandlers) {
            // Handlers registered before the view existed are moved to the active list and then
            // told that images can be received.
            mImageHandlers.addAll(mPendingHandlers);
            mPendingHandlers.clear();

            // Declare that activity is ready for handling images
            for (RemoteImageHandler remoteImageHandler : mImageHandlers) {
                remoteImageHandler.availibilityChanged(DialogAvailability.AVAILABLE);
            }
        }
    }

    /**
     * Fill form with data loaded from the selected snapshot database
     */
    private void setEditContent() {

        // Update grab content & title
        ((LinearLayout)mContent.findViewById(IdResources.grabEntries)).removeAllViews();

        // Remove old data
        mMeasurements.clear();
        mReadings.clear();
        mContent.removeViews(mMeasurementsViewsCount, mContent.getChildCount() - mMeasurementsViewsCount);

        // The order matters. Channels must come before measurements so that jMeasurement can find
        // them, and annotations come after displayMeasurements because photo annotations reload
        // and redisplay image readings.
        mGrabSession.getChannels();
		mGrabSession.getMeasurements(0, 0);
        mSnapshotTime = 0;
        if (mMeasurements.size() > 0) {
            // The snapshot time is taken from the first measurement, or 0 when there are none.
            mSnapshotTime = mMeasurements.get(0).getTimestamp();

        }
        displayMeasurements();
		mGrabSession.getAnnotation();
    }

    /**
     * @param fileName
     *            Full path to the database from {@link NativeDatabaseLogger}
     */
	private void setupGrabFragment(String fileName) {
        // Only ".db" files are accepted; a null name is rejected too.
        if (fileName == null || !fileName.endsWith(PATH_PART_DB_EXT))
            throw new IllegalArgumentException("Selected item isn't correct session file: " + fileName);

        mDialogMode = GrabDisplayMode.EDIT;
		// Derives the data folder by dropping the extension, e.g. /x/Snapshot01.db gives
		// /x/Snapshot01/Snapshots_Data.
		mGrabDataDir = fileName.substring(0, fileName.lastIndexOf(PATH_PART_EXT_SEPARTATOR)) + File.separator + "Snapshots_Data";
		mGrabName = fileName;
		// Load data from previously saved session
		mGrabSession = new NativeDatabaseLogger(mGrabName, mParent);
		mGrabSession.setLogReader(mLogReader);
		mGrabSession.open(InstrumentLogger.MODE_READ);
		mGrabSession.getLoggedRange();
		// Relies on getLoggedRange having reported through jRange, which sets mIsGrab.
		if (!mIsGrab){
            throw new IllegalArgumentException("Selected file doesn't contain grab data");
		}
    }

    /**
     * Starts recording and creates directory where notes will be stored.
     * Assumed that in case of fails parent will show the error message.
     *
     * @return path to the file where will be stored recording
     */
    private String startRecording() {
        // The counter skips existing files, e.g. with Voice001.mp3 present the next note is
        // Voice002.mp3.
        String name = mGrabDataDir + PATH_PART_VOICE + ".mp3";
        String note = String.format(name, ++mNotesCount);
        while (new File(note).exists()) {
            name = mGrabDataDir + PATH_PART_VOICE + ".mp3";
            note = String.format(name, ++mNotesCount);
        }

        mRecorder = new MediaRecorder();
        // MediaRecorder needs the source set before the output format, and the format before the
        // encoder; prepare comes after the output file.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Some constants for high quality records
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioEncodingBitRate(96000);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(note);
        try {
            mRecorder.prepare();
            mRecorder.start();
			return note;
        } catch (Exception e) {
            Log.e(TAG, "Recorder preparation failed : " + e.getMessage());
            // The number is given back after a failure so the next attempt reuses it.
            mNotesCount--;
            mRecorder.release();
            mRecorder = null;
			return null;
        }
    }

    private void stopPlaying() {
        // stop is called only while playing; release always runs and the field is cleared so the
        // play listener creates a new player.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    private void stopRecording() {
        try {
            mRecorder.stop();
        } finally {
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Update path relatively new session place
     *
     * @param fileName
     *            Absolute path to the file that's using somewhere in current
     *            session
     * @return new absolute path to the file in the data folder, NULL if
     *         {@code fileName} is NULL
     */
    private String updateAnnotationPath(String fileName) {
        if (fileName != null) {
            File file = new File(fileName);
            if (!file.exists()) {
				// Missing file is expected in the data folder
				return mGrabDataDir + File.separator + file.getName();
            }
			if (!file.getAbsolutePath().startsWith(mGrabDataDir)) {
				// Image finally should be in Snapshots_Data folder
				String targetFile = mGrabDataDir + File.separator + file.getName();
				FileOperations.moveFileOrDir(file, new File(targetFile));
				return targetFile;
            }
			return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Creates new {@link ImageView} with specified {@code fileName}
     * converting to attach and place into special {@link RelativeLayout}
     * container for photo-annotation without analysing that.
     *
     * @param fileName
     *            Loaded photo for the attachment after conversion
     * @return newly created container, never NULL.
     */
    public RelativeLayout addPhotoAnnotation(String fileName) {
		Log.entry(TAG, "addPhotoAnnotation()");
		LayoutInflater.from(mParent).inflate(LayoutIds.grab_media_container, mContent);
        RelativeLayout containter = (RelativeLayout)mContent.getChildAt(mContent.getChildCount() - 1);
        ImageView view = (ImageView)containter.findViewById(IdResources.grabImage);
        if (fileName != null) {
			view.setImageBitmap(FileOperations.getThumbnail(fileName));
            view.setTag(fileName);
            view.setOnLongClickListener(mDeleteImageListener);
            if (mDialogMode == GrabDisplayMode.EDIT) {
                view.setOnClickListener(mEditImageListener);
            }
        }
        TextView note = (TextView)containter.findViewById(IdResources.grabImageDescription);
        note.setOnLongClickListener(mConsumer);
        note.setOnTouchListener(mDoubleTapConsumer);

        // IR images and empty containers get a length limit and a visible counter; the limit comes
        // from SystemImage.
        if (SystemImage.getInstance(mParent).isImageIR(fileName) || fileName == null) {
            final int max = SystemImage.getInstance(mParent).getMaxSystemImageDescriptionLength();
            final TextView counter = (TextView)containter.findViewById(IdResources.grabCharCounter);
            note.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Ignore
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Ignore
                }

                @Override
                public void afterTextChanged(Editable s) {
                    counter.setText(String.format(PATTERN_COUNTER, s.toString().length(), max));
                }
            });
            note.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(max)
            });
            // mCharCounterView always refers to the counter of the most recently added container;
            // each note updates its own counter.
            mCharCounterView = (TextView)containter.findViewById(IdResources.grabCharCounter);
            mCharCounterView.setVisibility(View.VISIBLE);
            mCharCounterView.setText(String.format(PATTERN_COUNTER, note.getText().toString().length(), max));
        }
        return containter;
    }

    /**
     * Listener which provides possibility to delete some log frame in EDITING
     * mode
     *
     * @return {@link View.OnLongClickListener}
     */
    public View.OnLongClickListener getDeleteImageListener() {
        return mDeleteImageListener;
    }

    public LinearLayout getMeasurementContentView() {
        return mContent;
    }

    /**
     * Photo should be numbered in order they were attached, so for that
     * purposes uses this method
     *
     * @return new photo number
     */
    public int getNextPhotoId() {
        // Shares mPhotosCount with the camera listener, so both number photos from the same
        // sequence.
        return ++mPhotosCount;
    }

    /**
     * Informs that some parts planning to use some handles and do not allow
     * close them while using
     *
     * @param handler
     *            Handler which will be used for images sending
     * @return current status, {@link DialogAvailability#UNAVAILABLE} for
     *         dialogs on pause
     */
    public DialogAvailability initializeImageHandler(RemoteImageHandler handler){
        DialogAvailability status = DialogAvailability.UNAVAILABLE;
        ArrayList<RemoteImageHandler> destination;
        // Before onCreateView mContent is null. The handler is parked in mPendingHandlers and
        // answered UNAVAILABLE until setCreateContent activates it.
        if (mContent == null) {
            // Hiding dialog, while image still sending
            destination = mPendingHandlers;
        }else{
            status = DialogAvailability.AVAILABLE;
            destination = mImageHandlers;
        }
        destination.add(handler);
        return status;
    }

    public boolean isDismissed() {
        return mIsDismissed;
    }

    /**
     * Readings are saved only after they are moved here, since saveGrabData logs mMeasurements
     * alone.
     */
    public void moveMeasurementsData() {
		// Move results from image to measurements container
		mMeasurements.addAll(mReadings);
		mReadings.clear();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA_CAPTURE) {
            if (data != null && data.getData() != null) {
                String fileName = null;
                // Result may be a file URI or a content URI
                String uriString = data.getDataString();
                if (uriString != null && uriString.startsWith("file://")) {
                    fileName = URLDecoder.decode(uriString.substring(7));
                }else{
                    String[] filePathColumn = {
                        MediaStore.Images.Media.DATA
                    };

                    // Get the cursor
                    Cursor cursor = getActivity().getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                    if (cursor != null) {
                        // Move to first row
                        if (cursor.moveToFirst()) {
                            // Column 0 is the only column requested, the file path.
                            fileName = cursor.getString(0);
                        }
                        cursor.close();
                    }
                }
                if (fileName != null) {
                    addPhotoAnnotation(fileName);
                }
            }else{
                // No result data, look for the file that was requested
                String fileName = String.format(mGrabDataDir + PATH_PART_PHOTO, mPhotosCount);
                if (new File(fileName).exists()) {
                    addPhotoAnnotation(fileName);
                }else{
                    Log.w(TAG, "Photo was not taken or saved correctly.");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParent = getActivity();
        mPhotosCount = 0;
        mNotesCount = 0;
        createDoubleTapConsumer();
        // The mode is already EDIT when setArguments loaded a database, so only create mode picks
        // a new name.
        if (mDialogMode == GrabDisplayMode.CREATE) {
            mGrabDataDir = WorkingDirectoryButton.getWorkingDirectory(mParent);
			if (mGrabDataDir == null) {
				// Falls back to the logger's default path and stores it as the working directory.
				mGrabDataDir = NativeDatabaseLogger.DATABASE_PATH;
                WorkingDirectoryButton.setWorkingDirectory(mParent, mGrabDataDir);
            }
            createGrabDbName(mGrabDataDir);
        }
        // The instance is kept across configuration changes, so onCreate does not run again and
        // the counters and names survive.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

	private boolean mInOnCreateOptionsMenu = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Finishing the action mode can call back into this method; the flag stops re-entry.
        if (mInOnCreateOptionsMenu)
			return;
		mInOnCreateOptionsMenu = true;
		if (mActionMode != null) {
            // Finish the action mode if requested
            if (mIsActionMode) {
                mActionMode.finish();
            }
			mIsActionMode = false;
        }
		mInOnCreateOptionsMenu = false;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(LayoutIds.snap_dialog, container, false);

        // Content would be filled with measurements and photo
        // attachments
        mContent = (LinearLayout)mRootView.findViewById(IdResources.content);
        // Everything defined in the layout counts as fixed content; annotations are appended after
        // it.
        mMeasurementsViewsCount = mContent.getChildCount();

        // Consume long click and double tap on the general note
        View finalNoteView = mContent.findViewById(IdResources.generalNote);
        finalNoteView.setOnLongClickListener(mConsumer);
        finalNoteView.setOnTouchListener(mDoubleTapConsumer);

        if (mDialogMode != GrabDisplayMode.EDIT) {
            setCreateContent();
        } else {
            mRootView.removeViewAt(0);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDialogMode == GrabDisplayMode.EDIT) {
            setEditContent();
            // Edit mode restarts the action mode after returning from image editing or when none
            // is running.
            if (mIsSubMenu || mActionMode == null) {
                mActionMode = mParent.startActionMode(mEditGrabCallback);
                // The title shows the database name without folder and extension, e.g. Snapshot01.
                mActionMode.setTitle(mParent.getString(StringResources.grab_editMode_titlePart) + " " + mGrabName.substring(mGrabName.lastIndexOf(File.separator) + 1, mGrabName.lastIndexOf(PATH_PART_EXT_SEPARTATOR)));
            }
        }else if (mDialogMode == GrabDisplayMode.CREATE) {
            if (mActionMode == null) {
                mActionMode = mParent.startActionMode(mCreateGrabCallback);
                // Create mode shows the full file name, e.g. Snapshot01.db.
                mActionMode.setTitle(mGrabName.substring(mGrabName.lastIndexOf(File.separator) + 1, mGrabName.length()));
            }
        }
        // Both flags apply to a single resume only.
        mIsSubMenu = false;
        mIsActionMode = false;
    }

    /**
     * While some of the remote items wants to use Activity until data is sent,
     * those items locking and unlocking itself using this method and unique
     * handlers.
     *
     * @return real-time handler
     */
    public RemoteImageHandler registerRemoteImageHandler() {
        synchronized (mImageHandlers) {
            return new RemoteImageHandler(GrabFragment.this);
        }
    }

    @Override
    public void setArguments(Bundle args) {
		// If loading fails, the arguments are not passed to super.
		if (args != null) {
			String file = args.getString(EXTRA_GRAB_DIR);
			if (file != null) {
				try {
					setupGrabFragment(file);
				} catch (Exception e) {
					// The rejected file's session is closed again; without arguments the caller
					// shows no fragment.
					if (mGrabSession != null) {
						mGrabSession.close();
					}
					return;
				}
			}
		}
		super.setArguments(args);
    }

    /**
     * Used only to display measurement in simple LogReview mode
     *
     * @param database
     *            Must be open and initialised with data {@code != NULL}
     */
    public void setDatabaseLogger(NativeDatabaseLogger database) {
        // Only an open database is accepted; otherwise the previous mDb stays in place.
        if (database != null && database.isOpen()) {
            mDb = database;
        }
    }

    /**
     * This will stop listen any notifications from parent Activity
     *
     * @param imageHandler
     *            Reference to the handler that were returned
     *            {@link #registerRemoteImageHandler()}
     * @return TRUE if unregistered successfully
     */
    public boolean unregisterRemoteImageHandler(RemoteImageHandler imageHandler) {
        synchronized (mImageHandlers) {
            if (imageHandler != null) {
                imageHandler.availibilityChanged(DialogAvailability.UNAVAILABLE);
            }
            // Returns false when the handler was not in the active list.
            return mImageHandlers.remove(imageHandler);
        }
    }
}
