/*
 * Collects a session name, logging interval and video-recording choice for a new logging session,
 * starting from values stored in shared preferences. On save it checks that the working directory
 * is writeable, builds a ".db" path and lets FileExistAlert ask whether to overwrite. Confirming
 * deletes any existing file, asks the parent LivePagerFragment to start logging, may start a video
 * recorder on the connected camera or borescope, and stores the choices. setParentLiveFragment
 * must be called before a save is confirmed. An orientation change rebuilds the layout and carries
 * the entered values over.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FileExistAlert;
import com.zentetor.flirsdk.instrument.BorescopeCamera;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.FlirOneCamera;
import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.NetworkCamera;
import com.zentetor.flirsdk.instrument.VideoRecorder;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.logging.data.IntervalOptions;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.flirsdk.tools.RotationCorrector;

import java.io.File;

/**
 * Dialog to Setup a session for logging.
 */
@SuppressWarnings("boxing")
public class LogSetupFragment extends DialogFragment {
    /* Default values used when nothing is stored in Preferences */
    private static final String VALUE_PREFERRED_SIZE = "2";
    /**
     * Initial state of the record-video checkbox when no preference has been stored yet.
     */
    private static final boolean VALUE_DEFAULT_RECORDING = false;

    /* Reference to parent fragment */
    private LivePagerFragment mParentFragment;
    /* Reference to Activity that created the Dialog */
    private FragmentActivity mActivity;
    /**
     * These widget fields are reassigned each time onCreateView runs, so they always refer to the
     * layout currently shown.
     */
    private EditText mText;
    private Spinner mSpinner;
    private CheckBox mRecordVideo;
    /* Last handled orientation; configuration changes keeping it are ignored */
    private int mOldOrientation = -1;

    /* Called when the Dialog is attached to some activity. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a FragmentActivity or this cast throws. onCreateView reads preferences
        // through mActivity, so attach has to happen first.
        mActivity = (FragmentActivity) activity;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // The starting value of -1 means the first orientation reported is always handled. Later
        // changes that keep the same orientation leave the dialog alone.
        if (newConfig.orientation != mOldOrientation) {
            mOldOrientation = newConfig.orientation;
            // The entered values are read before rebuilding because onCreateView replaces mText,
            // mSpinner and mRecordVideo with fresh widgets reset to the default name and the
            // stored preferences.
            String text = mText.getText().toString();
            int intervalIndex = mSpinner.getSelectedItemPosition();
            boolean recordVideo = mRecordVideo.isChecked();

            // Add the new session setup dialog
            ViewGroup container = (ViewGroup) getView();
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // The old content is removed first so that only one copy of the dialog layout is left
            // in the container.
            container.removeAllViewsInLayout();
            container.addView(onCreateView(inflater, container, null));

            // This restores what the user had entered. Without it, the name would go back to the
            // default and the choices to their stored values.
            mText.setText(text);
            mSpinner.setSelection(intervalIndex);
            mRecordVideo.setChecked(recordVideo);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
    }

    /* Called when the dialog should be drawn. */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get saved Preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The stored value is the spinner position, which later indexes IntervalOptions.values().
        // When nothing is stored it defaults to the ordinal of SEC_5.
        int intervalIndex = prefs.getInt(mActivity.getString
                (AppResources.StringResources.key_settings_logInterval), IntervalOptions.SEC_5.ordinal());
        boolean recordVideo = prefs.getBoolean(mActivity.getString
                (AppResources.StringResources.key_settings_recordVideo), VALUE_DEFAULT_RECORDING);

        // Inflate the Dialog's layout
        LinearLayout newView
                = (LinearLayout) LayoutInflater.from(mActivity).inflate(AppResources.LayoutIds.session_setup_dialog, container, false);

        // Setup the session Name
        mText = (EditText) newView.findViewById(AppResources.IdResources.sessionSetup_Name);
        // The name is never read from preferences. Every build of the view starts from the
        // logger's default name.
        mText.setText(NativeDatabaseLogger.getDefaultLogName());

        // Setup the logging Interval
        mSpinner = (Spinner) newView.findViewById(AppResources.IdResources.sessionSetup_intervalChooser);

        // Setup the video recording checkbox
        mRecordVideo = (CheckBox) newView.findViewById(AppResources.IdResources.sessionSetup_recordVideo);
        // This assumes the Application implements InstrumentManagingApplication, otherwise the
        // cast throws.
        InstrumentManager manager = ((InstrumentManagingApplication) mActivity.getApplication()).getInstrumentManager();
        if (manager != null) {
            CameraInstrument camera = manager.getConnectedCamera();
            BorescopeCamera scope = manager.getConnectedBorescope();
            // When a borescope is the only connected instrument, the interval label and spinner
            // are hidden. The spinner then stays at its layout default, and that position is what
            // gets saved.
            if (manager.getConnectedInstruments().size() == 1 && scope != null) {
                newView.findViewById(AppResources.IdResources.sessionSetup_intervalChooserLabel).setVisibility(View.GONE);
                mSpinner.setVisibility(View.GONE);
            } else {
                mSpinner.setSelection(intervalIndex);
            }
            // Because && binds tighter than ||, recording is disabled when neither a camera nor a
            // borescope is connected, or when the camera is a NetworkCamera that reports
            // isLinuxCamera.
            if (camera == null && scope == null || (camera instanceof NetworkCamera && camera.isLinuxCamera())) {
                mRecordVideo.setChecked(false);
                mRecordVideo.setEnabled(false);
            } else {
                // A lone borescope forces recording on and locks the checkbox.
                if ((manager.getConnectedInstruments().size() == 1 && scope != null)) {
                    mRecordVideo.setChecked(true);
                    mRecordVideo.setEnabled(false);
                } else {
                    mRecordVideo.setChecked(recordVideo);
                }
            }
        } else {
            // With no manager, the checkbox is only disabled. Its checked state stays as the
            // layout defines it.
            mRecordVideo.setEnabled(false);
        }

        // Setup the buttons
        newView.findViewById(AppResources.IdResources.sessionSetup_positiveButton).setOnClickListener(mSaveListener);
        newView.findViewById(AppResources.IdResources.sessionSetup_negativeButton).setOnClickListener(mCancelListener);

        return newView;
    }

    /** Called, when the user presses the save button. */
    @SuppressWarnings("resource")
    public final View.OnClickListener mSaveListener = new View.OnClickListener() {
        // This name is shared between onClick and the overwrite callback. It is set on each click
        // before the alert is created.
        private String mName;

        @Override
        public void onClick(View v) {
            // The save is abandoned whenever notifyIfNonWriteable returns true.
            if (new WorkingDirectoryButton(mActivity).notifyIfNonWriteable()) return;
            mName = mText.getEditableText().toString();
            String filePath = WorkingDirectoryButton.getWorkingDirectory(mActivity);
            // When no working directory is set, it falls back to DATABASE_PATH and stores that
            // directory. This makes later getWorkingDirectory calls in startLog and
            // setVideoRecorder resolve the same folder.
            if (filePath == null) {
                filePath = NativeDatabaseLogger.DATABASE_PATH;
                WorkingDirectoryButton.setWorkingDirectory(mActivity, filePath);
            }
            // For example, the name "run1" becomes "<dir>/run1.db", while "run1.db" is kept as it
            // is.
            filePath += File.separator + mName;
            if (!filePath.endsWith(".db")) {
                filePath += ".db";

            }
            // The rest of the save continues in mOverrideInterface once FileExistAlert reports a
            // decision for this path.
            new FileExistAlert(filePath, mActivity, mOverrideInterface);
        }

        private final FileExistAlert.OverrideFileInterface mOverrideInterface = new FileExistAlert.OverrideFileInterface() {

            @Override
            public void onOverrideExistingFile() {
                // The interval comes from the IntervalOptions entry at the spinner position. The
                // log is started before any video recording.
                startLog(mName.endsWith(".db") ? mName : mName + ".db", IntervalOptions.values()[mSpinner.getSelectedItemPosition()].getInterval());
                if (mRecordVideo.isChecked()) {
                    InstrumentManager manager = ((InstrumentManagingApplication) mActivity.getApplication()).getInstrumentManager();
                    if (manager != null) {
                        CameraInstrument camera = manager.getConnectedCamera();
                        // A connected camera takes priority, and the borescope is only used when
                        // there is no camera.
                        if (camera != null) {
                            setVideoRecorder(camera);
                        } else {
                            BorescopeCamera scope = manager.getConnectedBorescope();
                            if (scope != null) setVideoRecorder(scope);
                        }
                    }
                }
                // Preferences are written after starting, using the synchronous commit, so the
                // next dialog opens with these choices.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                prefs.edit()
                        .putInt(mActivity.getString(AppResources.StringResources.key_settings_logInterval), mSpinner.getSelectedItemPosition())
                        .putBoolean(mActivity.getString(AppResources.StringResources.key_settings_recordVideo), mRecordVideo.isChecked())
                        .commit();
                dismiss();
            }

            // Declining the overwrite leaves the dialog open so the name can be changed.
            @Override
            public void onCancelOverride() { }

            // startLog rebuilds the same path as onClick and deletes any existing file so the new
            // log starts empty. It then passes only the file name to the parent and refreshes the
            // options menu.
            private void startLog(String fileName, int interval) {
                String filePath = WorkingDirectoryButton.getWorkingDirectory(mActivity);
                filePath += File.separator + fileName;
                if (!filePath.endsWith(".db")) filePath += ".db";
                // Delete existing file if present
                File file = new File(filePath);
                if (file.exists()) file.delete();

                // This needs setParentLiveFragment to have been called, otherwise mParentFragment
                // is null.
                mParentFragment.startLog(fileName, interval);
                mActivity.invalidateOptionsMenu();
            }

            @SuppressWarnings("boxing")
            private void setVideoRecorder(Instrument instrument) {
                boolean isCamera = instrument instanceof CameraInstrument;
                VideoRecorder recorder;
                if (isCamera) {
                    recorder = ((CameraInstrument) instrument).getVideoRecorder();
                } else if (instrument instanceof BorescopeCamera) {
                    recorder = ((BorescopeCamera) instrument).getVideoRecorder();
                } else {
                    recorder = null;
                }
                if (recorder != null && recorder.isRecording())
                    return;
                String filePath = WorkingDirectoryButton.getWorkingDirectory(mActivity);
                filePath += File.separator + mName + ".mp4";
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
                String video_size = null;
                // SharedPreferences.getString throws ClassCastException when the key holds a
                // non-String value. In that case the preferred default is used.
                try {
                    video_size = preferences.getString(mActivity.getString(AppResources.StringResources.key_remote_video_size), VALUE_PREFERRED_SIZE);
                } catch (Exception e) {
                    video_size = VALUE_PREFERRED_SIZE;
                }
                // FlirOneCamera is checked before the generic camera branch. Its size depends only
                // on the display orientation and ignores the stored video size, and its recorder
                // locks the screen orientation.
                if (instrument instanceof FlirOneCamera) {
                    FlirOneCamera flirOne = ((FlirOneCamera) instrument);

                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    RotationCorrector corrector = RotationCorrector.getInstance(display);
                    if (corrector.isLandscape()) {
                        flirOne.setPreferredVideoSize(VideoSize.FLIR_ONE_LANDSCAPE);
                    } else {
                        flirOne.setPreferredVideoSize(VideoSize.FLIR_ONE);
                    }
                    recorder = flirOne.createVideoRecorder(filePath);
                    recorder.setLockOrientation(true, getActivity());
                    flirOne.setVideoRecorder(recorder);
                } else if (isCamera) {
                    CameraInstrument camera = (CameraInstrument) instrument;
                    // A stored value of "2" selects MEDIUM, and any other value selects LARGE.
                    VideoSize videoSize = video_size.equals("2") ? VideoSize.MEDIUM : VideoSize.LARGE;
                    camera.setPreferredVideoSize(videoSize);
                    recorder = camera.createVideoRecorder(filePath);
                    camera.setVideoRecorder(recorder);
                } else if (instrument instanceof BorescopeCamera) {
                    BorescopeCamera camera = (BorescopeCamera) instrument;
                    VideoSize videoSize = video_size.equals("2") ? VideoSize.MEDIUM : VideoSize.LARGE;
                    camera.setPreferredVideoSize(videoSize);
                    recorder = camera.createVideoRecorder(filePath);
                }
                // recorder is still null only when none of the branches above created one.
                if (recorder == null) return;
                recorder.start();

            }
        };
    };


    /** Called, when the user presses the cancel button. */
    public final View.OnClickListener mCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancel closes the dialog without starting a log or saving preferences.
            dismiss();
        }
    };

    /**
     * Sets the LiveFragment, that starts the logging sessions set up in this dialog.
     *
     * @param parent <code>LivePagerFragment</code> that should be notified
     */
    public void setParentLiveFragment(LivePagerFragment parent) {
        // This must be set before a save is confirmed, because startLog calls into it.
        mParentFragment = parent;
    }

}
