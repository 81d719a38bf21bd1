/*
 * Plays a CSQVideoFile by fetching frames on a worker thread and handing each bitmap, with a
 * progress value, to a CSQInternalStreamCallback. Callers set the data source and the callback,
 * then call prepare and start. Pause, stop, seek and frame stepping change the shared mState and
 * mCurrentFrame, mostly under this object's monitor, and the worker loop runs only while the state
 * is PLAYING. Seek, stop and stepping render one frame at once in single-frame mode. A null frame
 * from the file moves the player to ERROR and an OutOfMemoryError moves it to STOPPED, each after
 * reset and with a finish notice.
 */
package com.zentetor.viewer.csq;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.zentetor.flirsdk.tools.Log;

import java.io.IOException;

public class CSQMediaPlayer {
    private static final String TAG = CSQMediaPlayer.class.getSimpleName();
    public static final int FRAME_ID_UNDEFINED = -1;

    private Thread mWorkerThread;
    private CSQVideoFile mCSQVideoFile;
    private CSQInternalStreamCallback mCSQStreamCallback;
    /**
     * Index of the frame to render next: -1 after reset, 0 after prepare or stop.
     */
    private int mCurrentFrame = FRAME_ID_UNDEFINED;
    private State mState = State.UNINITIALIZED;;
    

    public void setDataSource(CSQVideoFile videoFile) {
        mCSQVideoFile = videoFile;
    }

    public void setStreamCallback(CSQInternalStreamCallback streamCallback) {
        mCSQStreamCallback = streamCallback;
    }

    /**
     * Returns the player to PREPARED at frame 0, which also clears an ERROR left by a failed frame
     * fetch.
     */
    public synchronized void prepare() throws IOException {
        if (mCSQVideoFile == null) {
            throw new IOException("CSQVideoFile not set!" +
                                  " Call CSQMediaPlayer#setDataSource() method first.");
        }

        if (mCSQVideoFile.getVideoLength() == 0) {
            throw new IOException("CSQVideoFile length == 0");
        }

        if (mCSQStreamCallback == null) {
            throw new IOException("CSQStreamCallback not set!" +
                                  " Call CSQMediaPlayer#setStreamCallback() method first.");
        }

        mCurrentFrame = 0;
        mState = State.PREPARED;
    }

    /**
     * PREPARED, PAUSED and STOPPED may all start. A worker thread that still exists, one that has
     * not yet seen a pause or stop, plays on.
     */
    public synchronized void start() throws IOException {
        if(mState == State.UNINITIALIZED) {
            throw new IOException("CSQMediaPlayer is not prepared!" +
                    " Call CSQMediaPlayer#prepare() method first.");
        } else if(mState == State.ERROR) {
            throw new IOException("CSQMediaPlayer is in error state.");
        } else if (mWorkerThread != null) {
            mState = State.PLAYING;
            return;
        }

        mState = State.PLAYING;

        mWorkerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The rate is read once; if it is 0 it is read again after each frame until it
                // becomes positive.
                int frameRate = mCSQVideoFile.getFrameRate();
                long timestampBeforeSend = SystemClock.elapsedRealtime();
                long timestampAfterSend = timestampBeforeSend;
                long timestampMargin = 0;
                int frameStep = 0;

                // On the first pass frameStep is 0, so the first frame is sent with no wait.
                while (mState == State.PLAYING){
                    if(!isFrameInRange()) {
                        Log.d(CSQMediaPlayer.TAG,
                                "Reached last frame, index = " + mCurrentFrame +
                                        ", total frames = " + mCSQVideoFile.getNumOfFrames());
                        // At the end of the file the listener is told first, then stop() rewinds
                        // to frame 0 and shows it.
                        mCSQStreamCallback.onPlaybackFinished(null, true);
                        CSQMediaPlayer.this.stop();
                        break;
                    }
                    // Sleeps for the rest of the frame interval less the time the last render
                    // took: at 25 fps with step 1 the interval is 40 ms, so a 10 ms render leaves
                    // 30 ms. Integer division truncates the interval, so 30 fps gives 33 ms. An
                    // interrupt only ends the sleep early.
                    try {
                        timestampMargin = (frameRate > 0 ? 1000L / frameRate * frameStep : 0) - (timestampAfterSend - timestampBeforeSend);
                        if (timestampMargin > 0) {
                            Thread.sleep(timestampMargin);
                        }
                    } catch (InterruptedException e) {}
                    // The state is checked again under the lock because pause or stop may have run
                    // during the sleep.
                    synchronized (CSQMediaPlayer.this) {
                        if (mState == State.PLAYING) {
                            timestampBeforeSend = SystemClock.elapsedRealtime();
                            sendFrame(false);
                            if (frameRate <= 0) {
                                frameRate = mCSQVideoFile.getFrameRate();
                            }
                            timestampAfterSend = SystemClock.elapsedRealtime();
                            if (frameRate > 0) {
                                // Skips frames to catch up with slow renders: 90 ms at rate 25
                                // gives ceil(2.25) = 3. The minimum is 1, so playback always
                                // advances.
                                frameStep = (int) Math.ceil((timestampAfterSend - timestampBeforeSend) * frameRate / 1000.0);
                                if (frameStep == 0) {
                                    frameStep++;
                                }
                                // sendFrame may have reset the player after a failed fetch; this
                                // check keeps the reset index from being advanced.
                                if (mState == State.PLAYING) {
                                    mCurrentFrame += frameStep;
                                }
                            } else {
                                // Without a positive rate the index does not advance, so the same
                                // frame is sent again until the rate becomes positive.
                                frameStep = 0;
                            }
                        }
                    }
                }
                // Cleared so that the next start() builds a new thread instead of only setting
                // PLAYING.
                mWorkerThread = null;
            }
        });
        mWorkerThread.start();
    }

    public void release() {
        reset();
    }

    /**
     * pause() runs first so a running loop stops advancing. Then, from any state, the player
     * becomes STOPPED and frame 0 is rendered in single-frame mode.
     */
    public void stop() {
        pause();
        synchronized (this) {
            mState = State.STOPPED;
            mCurrentFrame = 0;
            sendFrame(true);
        }
    }

    private synchronized void sendFrame(boolean singleFrameMode){
        if  ( isFrameInRange()) {

            // Progress is a percentage for files of 100 s or less and seconds for longer ones,
            // because videoSec is floored at 100. For example, 250 frames at 25 fps give 10,
            // raised to 100, so frame 125 reports 50; 3000 frames give 120, so frame 1500 reports
            // 60.
            int videoSec = mCSQVideoFile.getNumOfFrames() / mCSQVideoFile.getFrameRate();
            videoSec = videoSec <= 100 ? 100 : videoSec;
            int progress = (int) (mCurrentFrame / (float) mCSQVideoFile.getNumOfFrames() * videoSec);
            try {
                // A null bitmap is treated as a native failure and leads to ERROR.
                Bitmap bmp = mCSQVideoFile.nativeGetFrame(mCurrentFrame, singleFrameMode);
                if (bmp != null) {
                    mCSQStreamCallback.onReceiveFrame(bmp, progress);
                } else {
                    setErrorState();
                }
            } catch (OutOfMemoryError err) {
                Log.w(TAG, "OutOfMemoryError when getting new frame - setting the error state in player");
                // Unlike a null frame, this ends in STOPPED rather than ERROR, with frame index -1
                // and notifyParent false.
                reset();
                mState = State.STOPPED;
                mCSQStreamCallback.onPlaybackFinished(null, false);
            }
        } else if (Log.WARN) {
            Log.w(TAG, "sendFrame(): Frame out of range! frame ID = " +
                    mCurrentFrame + ", total frames = " + mCSQVideoFile.getNumOfFrames());
        }
    }

    private synchronized boolean isFrameInRange(){
        return mCurrentFrame>=0 && mCurrentFrame < mCSQVideoFile.getNumOfFrames();
    }

    private void setErrorState(){
        reset();
        mState = State.ERROR;
        mCSQStreamCallback.onPlaybackFinished("Error in native layer while getting next frame", true);
    }

    /**
     * Only PLAYING becomes PAUSED; other states are left as they are. This method is not
     * synchronized, so the worker checks the state again under the lock before each frame.
     */
    public void pause() {
        Log.entry(TAG, "pause()");
        if(mState == State.PLAYING) {
            mState = State.PAUSED;
        }
    }

    /**
     * After this call, start() throws until prepare() runs again.
     */
    public synchronized void reset(){
        mState = State.UNINITIALIZED;
        mCurrentFrame = FRAME_ID_UNDEFINED;
    }

    /**
     * Maps the position, as a fraction of getVideoLength(), onto frame indices and clamps it to
     * the last frame: 4000 of 10000 over 250 frames gives frame 100. For a file with no frames the
     * clamp leaves -1, and sendFrame only logs a warning.
     */
    public synchronized void seekTo(long positionMillis){
        int numOfFrames = mCSQVideoFile.getNumOfFrames();
        mCurrentFrame = (int) (positionMillis / (float) mCSQVideoFile.getVideoLength() * numOfFrames);
        if(mCurrentFrame<0){
            mCurrentFrame=0;
        }
        if(mCurrentFrame>=numOfFrames){
            mCurrentFrame=numOfFrames-1;
        }
        sendFrame(true);
    }

    /**
     * Steps one frame and stays on the last frame at the end; it works in any state and renders at
     * once.
     */
    public synchronized void frameForward(){
        mCurrentFrame++;
        int numOfFrames = mCSQVideoFile.getNumOfFrames();
        if(mCurrentFrame>=numOfFrames){
            mCurrentFrame=numOfFrames-1;
        }
        sendFrame(true);
    }

    public synchronized void frameBackward(){
        mCurrentFrame--;
        if(mCurrentFrame<0){
            mCurrentFrame=0;
        }
        sendFrame(true);
    }

    public boolean isPlaying(){
        return mState == State.PLAYING;
    }

    public boolean isError(){
        return mState == State.ERROR;
    }

    /**
     * Saves the frame at the current index; an IllegalArgumentException from the file is only
     * logged.
     */
    public synchronized void saveCurrentFrame(String filename){
        try {
            mCSQVideoFile.saveFrame(mCurrentFrame, filename);
        } catch(IllegalArgumentException e) {
            if(Log.WARN) {
                Log.w(TAG, "Cannot store frame : " + e.getMessage());
            }
        }
    }

    /**
     * Move player to selected frame
     * @param frameId selected frame
     */
    public synchronized void moveToFrame(int frameId) {
        // Clamps frameId to the range 0 to numOfFrames-1 before rendering it.
        mCurrentFrame = frameId;
        if(mCurrentFrame<0){
            mCurrentFrame=0;
        }
        int numOfFrames = mCSQVideoFile.getNumOfFrames();
        if(mCurrentFrame>=numOfFrames){
            mCurrentFrame=numOfFrames-1;
        }
        sendFrame(true);
    }

    public int getCurrentFrame(){
        return mCurrentFrame;
    }

    private enum State {
        UNINITIALIZED, PREPARED, STOPPED, PAUSED, PLAYING, ERROR;
    }
}
