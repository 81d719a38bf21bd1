/*
 * Plays one CSQ file. onActivityCreated reads the file path from the arguments and starts a
 * background thread. That thread opens the file, builds a CSQPlayerWidget and waits while the
 * widget's init runs on the UI thread. On success the UI thread shows the surface and controls,
 * then either starts playing or pauses on the saved frame; on failure it shows a toast and
 * finishes the activity. The widget reports frames, errors and the end of playback back through
 * the CSQMediaCallback methods. Because the instance is retained, a later launch reuses the
 * existing widget and only rebinds it to the new root view, while mInLastFrame and mInStatePlay
 * carry the position and play state across pause, save and relaunch.
 */
package com.zentetor.viewer.csq;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.tools.Log;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Implements functionalities for CSQ playback (play, pause, previous frame etc...)
 */
public class CSQPlayerFragment extends Fragment implements CSQMediaCallback {
    private static final String TAG = CSQPlayerFragment.class.getSimpleName();
    private static final String STATE_LAST_FRAME = "com.zentetor.viewer.csq.CSQPlayerFragment.lastFrame";
    private static final String STATE_PLAYBACK = "com.zentetor.viewer.csq.CSQPlayerFragment.playback";

    private CSQPlayerWidget mCsqPlayerWidget;
    private CSQLiveViewSurface mLiveView;
    private View mRootView;
    private String mFileName;
    private boolean mIsFileValid = false;
    /**
     * Starts true and is cleared only on the UI thread after a successful launch, so isError
     * reports true while loading.
     */
    private boolean mIsError = true;
    /**
     * -1 means there is no frame to restore.
     */
    private int mInLastFrame = -1;
    private boolean mInStatePlay = false;

    /**
     * Non-null while a launch is running; onResume checks it so it does not toggle playback that
     * the launch will restore itself.
     */
    private Thread mLaunchThread = null;
    private final Runnable mCsqInitRunnable = new Runnable () {
        @Override
        public void run() {
            // Marks the fragment as not ready and refreshes the options menu before the slow file
            // work begins.
            mIsError = true;
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.supportInvalidateOptionsMenu();
                    }
                });
            }

            int lastFrame = mInLastFrame;
            CSQVideoFile file;
            // With a retained widget, the position comes from its player rather than the saved
            // value, and its already opened file is reused.
            if (mCsqPlayerWidget != null) {
                lastFrame = mCsqPlayerWidget.getCsqPlayer().getCurrentFrame();
                file = mCsqPlayerWidget.getVideoFile();
            } else {
                file = openCsqFile();
            }

            if (mCsqPlayerWidget == null) {
                prepareWidget(activity, file);
            } else {
                // setRootView re-runs the widget's view lookup and seek bar setup against the
                // newly inflated hierarchy.
                mCsqPlayerWidget.setRootView((LinearLayout) mRootView.findViewById(IdResources.csq_timeline_wrapper));
            }

            if (activity != null) {
                final int lastVisibleFrameIndex = lastFrame;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsFileValid) {
                            mIsError = false;
                            prepareUI();
                            mCsqPlayerWidget.showPlayControls();

                            // With no saved frame (-1), playback starts from where the player is.
                            // If play state was saved, it seeks first and then starts. Otherwise
                            // it pauses on the frame; for example, frame 37 with mInStatePlay
                            // false pauses and moves to frame 37.
                            if (lastVisibleFrameIndex == -1 || mInStatePlay) {
                                if (mInStatePlay) {
                                    mCsqPlayerWidget.getCsqPlayer().moveToFrame(lastVisibleFrameIndex);
                                }

                                mCsqPlayerWidget.start();
                            } else {
                                mCsqPlayerWidget.pause();
                                mCsqPlayerWidget.getCsqPlayer().moveToFrame(lastVisibleFrameIndex);
                            }

                            // Clears the restore state so a later onResume does not toggle
                            // playback a second time.
                            mInLastFrame = -1;
                            mInStatePlay = false;
                        } else {
                            Toast.makeText(activity, getText(StringResources.Gallery_cannotPlayFile),
                                    Toast.LENGTH_LONG).show();
                            activity.finish();
                        }

                        // Cleared on the UI thread only after the result is applied, so onResume
                        // cannot act on a half-finished launch.
                        mLaunchThread = null;
                    }
                });
            } else {
                mLaunchThread = null;
            }
        }

        // Returns early when the file could not be opened or the view is gone, leaving
        // mIsFileValid as it is. The first frame is read before the widget is built; an
        // OutOfMemoryError there marks the file invalid instead of crashing.
        private void prepareWidget(FragmentActivity activity, CSQVideoFile file) {
            try {
                if (file == null || mRootView == null) {
                    return;
                }

                file.nativeGetFrame(CSQVideoFile.FRAME_FIRST, false);
                mCsqPlayerWidget = new CSQPlayerWidget(file, CSQPlayerFragment.this,
                        (LinearLayout) mRootView.findViewById(IdResources.csq_timeline_wrapper), getActivity());
                initilizeWidget(activity);
            } catch (OutOfMemoryError e) {
                mIsFileValid = false;
            }
        }

        // Returns null on IOException, which prepareWidget treats as nothing to play.
        private CSQVideoFile openCsqFile() {
            Log.d(TAG, "openCsqFile(): " + mFileName);
            CSQVideoFile file = null;
            try {
                file = new CSQVideoFile(mFileName, getActivity());
                file.openFile();
                return file;
            } catch (IOException e) {
                Log.e(TAG, "CSQ file error: " + e.getMessage());
                return null;
            }
        }

        // Widget init touches views, so it runs on the UI thread. The semaphore starts at zero, so
        // acquire blocks this background thread until release, which guarantees mIsFileValid is
        // set before the launch runnable reads it. An interrupt ends the wait early.
        private void initilizeWidget(FragmentActivity activity) {
            if (activity != null) {
                final Semaphore sem = new Semaphore(0);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsFileValid = mCsqPlayerWidget.init();
                        sem.release();
                    }
                });
                try {
                    sem.acquire();
                } catch (InterruptedException e) {
                    // Do nothing
                }
            } else {
                mIsFileValid = false;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The key must match the one written in newInstance.
        mFileName = getArguments().getString("com.zentetor.viewer.fragment.ImageGalleryActivity.Extra.file");
        // Keep this fragment instance across configuration changes
        setRetainInstance(true);
        // Restores the values written by onSaveInstanceState.
        if (savedInstanceState != null) {
            mInLastFrame = savedInstanceState.getInt(STATE_LAST_FRAME);
            mInStatePlay = savedInstanceState.getBoolean(STATE_PLAYBACK);
        }

        mLaunchThread = new Thread(mCsqInitRunnable);
        mLaunchThread.start();
    }

    @Override
    public void onAttach(Activity activity) {
        // super.onAttach is called only for CSQPlayerActivity; any other host gets an exception.
        if(activity instanceof CSQPlayerActivity) {
            super.onAttach(activity);
        } else {
            throw new IllegalArgumentException("CSQPlayerFragment can only be attached to CSQPlayerActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(LayoutIds.csq_fragment, container, false);
        // Controls stay disabled until prepareUI enables them after a successful launch.
        setButtonsEnabled(false);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        // The retained widget outlives view recreation, so its player is released only when the
        // fragment itself is destroyed.
        if (mCsqPlayerWidget != null) {
            mCsqPlayerWidget.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Make sure there is no dangling view reference
        mRootView = null;
        // Drops the widget's view references; a later launch rebinds them through setRootView.
        if (mCsqPlayerWidget != null) {
            mCsqPlayerWidget.destroyUIreferences();
        }
        super.onDestroyView();
    }

    /* (non-Javadoc)
     * @see com.zentetor.viewer.csq.CSQMediaCallback#onError(java.lang.String)
     */
    @Override
    public void onError(String errorMsg) {
        // Shows a toast, hides the controls, flags the error for the menu and clears the surface
        // so no stale frame stays visible.
        Toast.makeText(getActivity(), getText(StringResources.Gallery_cannotPlayFile), Toast.LENGTH_LONG).show();
        mCsqPlayerWidget.deactivateControls();
        mIsError = true;
        getActivity().supportInvalidateOptionsMenu();
        mLiveView.setBitmap(null);
        mLiveView.invalidate();
    }

    /* (non-Javadoc)
     * @see com.zentetor.viewer.csq.CSQMediaCallback#onPlaybackFinished()
     */
    @Override
    public void onPlaybackFinished() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /* (non-Javadoc)
     * @see com.zentetor.viewer.csq.CSQMediaCallback#onReceiveFrame(android.graphics.Bitmap)
     */
    @Override
    public void onReceiveFrame(Bitmap frame) {
        // The widget posts this on the main looper, so the surface is updated on the UI thread.
        mLiveView.setBitmap(frame);
        mLiveView.invalidate();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // Restores playback that onPause stopped, but only when no launch is running.
        // onPlayBtnClicked toggles, and the player was paused, so this starts it again.
        if (mInStatePlay && mLaunchThread == null) {
            onPlayBtnClicked();
            mInStatePlay = false;
            mInLastFrame = -1;
        }
    }

    @Override
    public void onPause() {
        CSQMediaPlayer player = getCsqPlayer();
        if (player != null) {
            // Records the position and play state before pausing, for onResume,
            // onSaveInstanceState or a relaunch to use. Because startOrPause toggles, it is called
            // only while playing.
            mInLastFrame = player.getCurrentFrame();
            mInStatePlay = player.isPlaying();
            if (mInStatePlay) {
                onPlayBtnClicked();
            }
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onActivityCreated when the fragment is recreated.
        outState.putInt(STATE_LAST_FRAME, mInLastFrame);
        outState.putBoolean(STATE_PLAYBACK, mInStatePlay);
        super.onSaveInstanceState(outState);
    }

    // UI listeners


    public void onStopBtnClicked() {
        if (mCsqPlayerWidget != null) {
            mCsqPlayerWidget.stop();
        }
    }

    public void onPrevBtnClicked() {
        if (mCsqPlayerWidget != null) {
            mCsqPlayerWidget.frameBackward();
        }
    }

    /**
     * Toggles through startOrPause, so it is also used by onPause and onResume to stop and resume
     * playback.
     */
    public void onPlayBtnClicked() {
        if (mCsqPlayerWidget != null) {
            mCsqPlayerWidget.startOrPause();
        }
    }

    public void onNextBtnClicked() {
        if (mCsqPlayerWidget != null) {
            mCsqPlayerWidget.frameForward();
        }
    }

    /**
     * Creates and returns a new fragment which plays a particular CSQ file
     * @param filePath String representing path of the file
     * @return the new fragment
     */
    public static CSQPlayerFragment newInstance(String filePath) {
        // The file path travels in the arguments so it can be read again in onActivityCreated.
        final CSQPlayerFragment fragment = new CSQPlayerFragment();
        final Bundle args = new Bundle();
        args.putString("com.zentetor.viewer.fragment.ImageGalleryActivity.Extra.file", filePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Refreshes the options menu, then enables or disables the seek bar and the four playback
     * buttons. View changes are skipped when there is no root view.
     */
    private void setButtonsEnabled(boolean enable) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }

        if (mRootView != null) {
            mRootView.findViewById(IdResources.csq_timeline_seek_bar).setEnabled(enable);
            mRootView.findViewById(IdResources.csq_previous_button).setEnabled(enable);
            mRootView.findViewById(IdResources.csq_start_button).setEnabled(enable);
            mRootView.findViewById(IdResources.csq_stop_button).setEnabled(enable);
            mRootView.findViewById(IdResources.csq_next_button).setEnabled(enable);
        }
    }

    /**
     * Called on the UI thread only after a successful widget init. Clicks on the surface toggle
     * the controls only while the file is valid and the player reports no error; otherwise they
     * show the cannot-play toast.
     */
    private void prepareUI() {
        mLiveView = (CSQLiveViewSurface) mRootView.findViewById(IdResources.csq_live_view_surface);
        mLiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsFileValid && !mCsqPlayerWidget.getCsqPlayer().isError()) {
                    mCsqPlayerWidget.togglePlayControls();
                } else {
                    Toast.makeText(getActivity(), getText(StringResources.Gallery_cannotPlayFile),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        ((TextView) mRootView.findViewById(IdResources.csq_filename_header)).setText(StringResources.VideoScreen_nowPlayingFile);
        ((TextView) mRootView.findViewById(IdResources.csq_filename_text)).setText(mFileName);

        // hide progress bar
        mRootView.findViewById(IdResources.csq_loading_progress).setVisibility(View.GONE);
        // display surface view
        mRootView.findViewById(IdResources.csq_live_view_surface).setVisibility(View.VISIBLE);
        // Enabling the buttons also refreshes the menu, which now sees mIsError cleared.
        setButtonsEnabled(true);
    }

    /**
     * @return the CSQ player instance
     */
    public CSQMediaPlayer getCsqPlayer() {
        // Returns null until the launch thread has created the widget.
        if (mCsqPlayerWidget != null) {
            return mCsqPlayerWidget.getCsqPlayer();
        } else {
            return null;
        }
    }

    public boolean isError() {
        return mIsError;
    }

    public boolean isFileValid() {
        return mIsFileValid;
    }
}
