/*
 * Records a video by pushing Bitmaps to a native encoder at a fixed rate. start() creates a
 * HandlerThread and starts native encoding, and addFrame() keeps only the latest bitmap. The first
 * frame posts mUpdateRunnable, which reposts itself every FRAMETIME and encodes whatever bitmap is
 * current. Frames that arrive faster are dropped, and slower ones are encoded repeatedly. stop()
 * ends encoding, quits the thread and nulls the handler, which ends the loop.
 */
package com.zentetor.flirsdk.instrument;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class VideoRecorder {

    static final private String TAG = VideoRecorder.class.getSimpleName();

    // Time between encoded frames in ms (about 12 fps)
    static final private int FRAMETIME = 1000 / 12;

    final private String mPath;
    final private int mWidth;
    final private int mHeight;
    private boolean mIsRecording = false;
    private boolean mLockOrientation = false;
    private Activity mParentActivity = null;

    private HandlerThread mHandlerThread;
    private Handler mUpdateHandler;
    private Bitmap mBitmap = null;

    public VideoRecorder(String path, int width, int height) {
        mPath = path;
        mWidth = width;
        mHeight = height;
    }
    private native void videoStartEncode(String encodePath, int encodeWidth, int encodeHeight);

    private native void videoStopEncode();

    private native void videoEncodeFrame(Bitmap bmp);

    /**
     * Unlocking sets full-sensor rotation rather than restoring the activity's earlier setting.
     */
    private void lockOrientation(boolean lock) {
        if (mParentActivity != null) {
            mParentActivity.setRequestedOrientation(lock ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * start() and stop() read these values, so this must be called before start() to take effect.
     */
    public void setLockOrientation(boolean lockOrientation, Activity parentActivity) {
        mLockOrientation = lockOrientation;
        mParentActivity = parentActivity;
    }

    public synchronized void start() {
        if (!mIsRecording) {
            if (mLockOrientation) {
                lockOrientation(true);
            }
            // Clearing the bitmap makes the first addFrame() after start() launch the encode loop.
            mBitmap = null;

            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
            mUpdateHandler = new Handler(mHandlerThread.getLooper());

            videoStartEncode(mPath, mWidth, mHeight);
            mIsRecording = true;
        }
    }

    public synchronized void stop() {
        if (mIsRecording) {
            videoStopEncode();
            mIsRecording = false;

            // quit() discards any pending delayed run of mUpdateRunnable.
            mHandlerThread.quit();
            mHandlerThread = null;
            mUpdateHandler = null;
            mBitmap = null;

            if (mLockOrientation) {
                lockOrientation(false);
            }
        }
    }

    public synchronized void addFrame(Bitmap bitmap) {
        if (mIsRecording) {
            // The encode loop is started with the first frame
            boolean needStartUpdate = mBitmap == null;
            mBitmap = bitmap;
            if (needStartUpdate && mUpdateHandler != null) {
                mUpdateHandler.post(mUpdateRunnable);
            }
        }
    }

    public boolean isRecording() {
        return (mIsRecording);
    }

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (VideoRecorder.this) {
                // The loop only reschedules while a handler on this same looper exists. After
                // stop() the handler is null, so the chain ends.
                if (mUpdateHandler != null && mUpdateHandler.getLooper() == Looper.myLooper()) {
                    // The next run is posted before encoding, so the period stays near 1000/12 =
                    // 83 ms unless encoding itself takes longer.
                    mUpdateHandler.postDelayed(this, FRAMETIME);
                }
            }

            // stop() may run between the two locks, and this check keeps a frame from being
            // encoded after videoStopEncode().
            synchronized (VideoRecorder.this) {
                if (mIsRecording)
                    videoEncodeFrame(mBitmap);
            }
        }
    };
}
