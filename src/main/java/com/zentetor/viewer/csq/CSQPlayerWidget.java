package com.zentetor.viewer.csq;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zentetor.resources.AppResources.DrawableIds;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.flirsdk.tools.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Connects a CSQMediaPlayer to the seek bar, time text and play button. Callbacks are posted to
 * the main looper before any view is touched.
 */
public class CSQPlayerWidget implements CSQInternalStreamCallback {
    private static final String TAG = CSQPlayerWidget.class.getSimpleName();

    /**
     * Milliseconds without interaction before the controls hide.
     */
    private static final int CONTROLS_FADEOUT_TIME = 4000;
    private static final int PROGRESS_PERCENTAGE_MAX = 100;

    private Animation mWidgetFadeInAnim;
    private Animation mWidgetFadeOutAnim;

    private CSQVideoFile mCsqFile;
    private CSQMediaCallback mParentCallback;
    private Activity mParentActivity;
    private CSQMediaPlayer mCsqPlayer;
    private long mCurrentVideoTimeMs;

    private SeekBar mTimelineSeekbar;
    private TextView mTimelineText;
    private ImageView mPlayButton;
    private LinearLayout mTimelineWrapper;

    private boolean mControlsVisible;
    private String mTotalVideoLenghtString;
    /**
     * A max of 100 means the seek bar is in percent of video length. A larger value means whole
     * seconds.
     */
    private int mVideoProgressMax = PROGRESS_PERCENTAGE_MAX;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * This is a separate handler because cancelControlsTimer clears everything pending on it, and
     * that must not drop posted frames or finish events.
     */
    private final Handler mAnimHandler = new Handler(Looper.getMainLooper());

    private LinearLayout mWidgetRootView;

    // Listener for seekbar.
    private final SeekBar.OnSeekBarChangeListener mSeekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int seekBarProgress, boolean fromUser) {
            // In percent mode, progress 25 of a 60 000 ms video gives 15 000 ms. In seconds mode,
            // progress 150 gives 150 000 ms.
            if (mVideoProgressMax == PROGRESS_PERCENTAGE_MAX) {
                mCurrentVideoTimeMs = (long) ((((float) seekBarProgress / PROGRESS_PERCENTAGE_MAX) * mCsqFile.getVideoLength()));
            } else {
                mCurrentVideoTimeMs = seekBarProgress * 1000L;
            }

            String currentTimeText = convertMillisecondsToTime(mCurrentVideoTimeMs);
            mTimelineText.setText(currentTimeText + " / " + mTotalVideoLenghtString);

            // Only a user drag seeks. Programmatic setProgress calls from incoming frames just
            // refresh the text.
            if (fromUser) {
                Log.d(TAG, "user seekTo(): " + mCurrentVideoTimeMs);
                mCsqPlayer.seekTo(mCurrentVideoTimeMs);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pause playback while the user drags the seek bar
            pausePlayerIfPlaying();
            cancelControlsTimer();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Playback stays paused after the drag. Only the hide timer restarts.
            restartControlsTimer();
        }
    };

    public CSQPlayerWidget(CSQVideoFile file, CSQMediaCallback callback, LinearLayout rootView, Activity parentActivity) {
        mCsqFile = file;
        mParentCallback = callback;
        mParentActivity = parentActivity;
        mWidgetRootView = rootView;
    }

    /**
     * Initialize the widget, configure UI and create media player instance.
     * @return true if initialization was successful, false otherwise.
     */
    public boolean init() {
        mCsqPlayer = new CSQMediaPlayer();
        mCsqPlayer.setDataSource(mCsqFile);
        mCsqPlayer.setStreamCallback(this);

        try {
            mCsqPlayer.prepare();
            prepareUI();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "CsqPlayer preparation failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Shows or hides the Video controls with animation
     * @param visibility View.VISIBLE to show the controls, View.INVISIBLE (or View.GONE) to hide them
     */
    private void animateVideoControls(int visibility) {
        if (mTimelineWrapper != null) {
            LinearLayout timelineLayout = mTimelineWrapper;
            Animation anim = mWidgetFadeInAnim;
            // Anything other than VISIBLE, including GONE, uses the fade-out.
            if (visibility != View.VISIBLE) {
                anim = mWidgetFadeOutAnim;
            }

            timelineLayout.startAnimation(anim);
            timelineLayout.setVisibility(visibility);
        }
    }

    private void cancelControlsTimer() {
        // A null token removes every pending runnable on this handler, which is only ever the hide
        // timer.
        mAnimHandler.removeCallbacksAndMessages(null);
        if (mTimelineWrapper != null) {
            // Any fade-out in progress is stopped and the controls are forced visible.
            mTimelineWrapper.clearAnimation();
            mTimelineWrapper.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("DefaultLocale")
    private String convertMillisecondsToTime(long millis) {
        // Example: 3 725 000 ms gives "01:02:05". Hours do not wrap at 24.
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - 
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - 
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                );
    }

    public CSQMediaPlayer getCsqPlayer() {
        return mCsqPlayer;
    }

    public CSQVideoFile getVideoFile() {
        return mCsqFile;
    }

    /* (non-Javadoc)
     * @see com.zentetor.viewer.csq.CSQInternalStreamCallback#onPlaybackFinished(java.lang.String, boolean)
     */
    @Override
    public void onPlaybackFinished(final String errorMsg, final boolean notifyParent) {
        if(Log.ENTRY){
            Log.entry(TAG, "onPlaybackFinished( errorMsg =  "+errorMsg+" )");
        }
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // An error goes to the parent. A normal end restores the play icon, shows the
                // controls and rewinds the seek bar.
                if (errorMsg != null) {
                    mParentCallback.onError(errorMsg);
                } else if (mTimelineSeekbar != null) {
                    mPlayButton.setImageResource(DrawableIds.ic_player_play);
                    if (!mControlsVisible) {
                        animateVideoControls(View.VISIBLE);
                    }

                    restartControlsTimer();
                    // after playback finished, reset seekbar to 0 to restart.
                    mTimelineSeekbar.setProgress(0);
                }
                if (notifyParent) {
                    mParentCallback.onPlaybackFinished();
                }
            }
        });


    }

    /**
     * Sends video frame to UI
     * @param frame bitmap containing frame image
     */
    @Override
    public void onReceiveFrame(final Bitmap frame, final int progress) {
        // update seekbar on UI thread
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Views may have been released by destroyUIreferences. The frame is then not
                // forwarded to the parent.
                if (mTimelineSeekbar != null) {
                    // Updating the seek bar position according to the current frame.
                    int newProgress = mTimelineSeekbar.getProgress();
                    // Progress at or beyond the bar's max pins it at max. While playing, the bar
                    // is never moved backward by a lower progress.
                    if (progress < mTimelineSeekbar.getMax()) {
                        if (mCsqPlayer.isPlaying() && newProgress >= progress) {
                            newProgress = mTimelineSeekbar.getProgress();
                        } else {
                            newProgress = progress;
                        }
                    } else {
                        newProgress = mTimelineSeekbar.getMax();
                    }

                    // Set an intermediate value before the new progress
                    mTimelineSeekbar.setProgress(0);
                    mTimelineSeekbar.setProgress(newProgress);

                    mParentCallback.onReceiveFrame(frame);
                }
            }
        });
    }

    /**
     * The player keeps running. Only view references are released, until setRootView binds new
     * ones.
     */
    public void destroyUIreferences() {
        mTimelineWrapper = null;
        mTimelineSeekbar = null;
        mTimelineText = null;
        mPlayButton = null;
        mWidgetRootView = null;
    }

    /**
     * Configures UI elements, called after player initialization
     */
    private void prepareUI() {
        mTimelineWrapper = (LinearLayout) mWidgetRootView.findViewById(IdResources.csq_timeline_wrapper);
        mTimelineSeekbar = (SeekBar) mWidgetRootView.findViewById(IdResources.csq_timeline_seek_bar);
        mTimelineText = (TextView) mWidgetRootView.findViewById(IdResources.csq_timeline_text);
        mPlayButton = (ImageView) mWidgetRootView.findViewById(IdResources.csq_start_button);

        // Integer division. 3000 frames at 30 fps gives 100 s, which stays in percent mode. 3030
        // frames gives 101 s, which switches to seconds mode. A frame rate of 0 throws
        // ArithmeticException.
        int totalVideoLengthSeconds = mCsqFile.getNumOfFrames() / mCsqFile.getFrameRate();

        // Timeline seekbar is adjustable to minute and second. Milliseconds are ignored.
        // Percentage is used for 0 to 100 second video and seekbar max is set to PROGRESS_PERCENTAGE_MAX(100)
        // For anything above 100, the second value is used.
        if (totalVideoLengthSeconds > PROGRESS_PERCENTAGE_MAX) {
            mVideoProgressMax = totalVideoLengthSeconds;
        }

        // Max is set before the listener, so setting it causes no time update.
        mTimelineSeekbar.setMax(mVideoProgressMax);
        mTimelineSeekbar.setOnSeekBarChangeListener(mSeekbarChangeListener);

        // Note: here the first part of the string display start time, which is 0. total lenght of video is got from
        // the actual file length
        mTotalVideoLenghtString = convertMillisecondsToTime(mCsqFile.getVideoLength());
        String startPoint = convertMillisecondsToTime(0);
        mTimelineText.setText(startPoint + " / " + mTotalVideoLenghtString);

        // Both fades last 500 ms. Fade-in decelerates and fade-out accelerates.
        mWidgetFadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        mWidgetFadeInAnim.setInterpolator(new DecelerateInterpolator());
        mWidgetFadeInAnim.setDuration(500);

        mWidgetFadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        mWidgetFadeOutAnim.setInterpolator(new AccelerateInterpolator());
        mWidgetFadeOutAnim.setDuration(500);
    }

    // Pause video only when it's playing
    private void pausePlayerIfPlaying() {
        // The icon changes only when a pause really happens.
        if (mCsqPlayer.isPlaying()) {
            Log.d(TAG, "Pause player before change frame");
            mPlayButton.setImageResource(DrawableIds.ic_player_play);
            mCsqPlayer.pause();
        }
    }

    /**
     * Sets up controls visibility auto-hide timer. The timer will hide controls after a certain time elapses without user
     * interaction in order to show better the video content.
     */
    private void restartControlsTimer() {
        cancelControlsTimer();
        mAnimHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The timer just toggles. It hides the controls only if mControlsVisible is true
                // when it fires.
                togglePlayControls();
            }
        }, CONTROLS_FADEOUT_TIME);
    }

    public void deactivateControls() {
        cancelControlsTimer();
        // INVISIBLE keeps the timeline's layout space.
        mTimelineWrapper.setVisibility(View.INVISIBLE);
    }


    /**
     * Plays video backward one frame, as a result of clicking the Previous buttons
     */
    public void frameBackward() {
        Log.d(TAG, "Prev frame");
        // The controls stay shown, and playback is paused first so the step starts from a still
        // frame.
        restartControlsTimer();
        pausePlayerIfPlaying();
        mCsqPlayer.frameBackward();
    }

    /**
     * Plays video forward one frame, as a result of clicking the Next buttons
     */
    public void frameForward() {
        Log.d(TAG, "Next frame");
        restartControlsTimer();
        pausePlayerIfPlaying();
        mCsqPlayer.frameForward();
    }

    public void pause() {
        Log.d(TAG, "Pause player");
        restartControlsTimer();
        mPlayButton.setImageResource(DrawableIds.ic_player_play);
        mCsqPlayer.pause();
    }

    public void release() {
        Log.d(TAG, "Release player");
        cancelControlsTimer();
        mCsqPlayer.release();
    }

    public void setRootView(LinearLayout layout) {
        mWidgetRootView = layout;
        // Rereads the views and rebuilds the animations for the new layout.
        prepareUI();
    }

    public void showPlayControls() {
        restartControlsTimer();
        if (!mControlsVisible) {
            animateVideoControls(View.VISIBLE);
        }
        mControlsVisible = true;
    }

    public void start() {
        Log.d(TAG, "Start player");
        try {
            restartControlsTimer();
            mCsqPlayer.start();
            mPlayButton.setImageResource(DrawableIds.ic_player_pause);
        } catch (final IOException e) {
            Log.e(TAG, "Error starting CSQ player: " + e.getMessage());
            // onError touches views, so it is posted to the UI thread.
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mParentCallback.onError(e.getMessage());
                }
            });
        }
    }

    /**
     * Start video playback or pause it as a result of clicking the play/pause button
     */
    public void startOrPause() {
        if (mCsqPlayer.isPlaying()) {
            pause();
        } else {
            start();
        }

        restartControlsTimer();
    }

    public void stop() {
        Log.d(TAG, "Stop player");
        restartControlsTimer();
        // The seek bar is rewound before the player stops.
        mTimelineSeekbar.setProgress(0);
        mPlayButton.setImageResource(DrawableIds.ic_player_play);
        mCsqPlayer.stop();
    }

    public void togglePlayControls() {
        if (mControlsVisible == true) {
            cancelControlsTimer();
            // Hide controls
            animateVideoControls(View.INVISIBLE);
        } else {
            // Show controls
            animateVideoControls(View.VISIBLE);
            restartControlsTimer();
        }

        // Flipped after the animation, so the branch above sees the state it is leaving.
        mControlsVisible = !mControlsVisible;
    }
}
