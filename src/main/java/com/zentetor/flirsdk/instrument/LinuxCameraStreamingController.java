/*
 * Plays a network camera's RTSP stream in an Android MediaPlayer drawn on a SurfaceHolder, while
 * startStreaming holds the calling thread on a lock until disconnect wakes it. surfaceCreated
 * builds the player, points it at the camera address and prepares it asynchronously, and the
 * prepared listener starts playback. surfaceDestroyed stops and resets a playing player, or
 * disconnects otherwise. The error listener either fails the stream and disconnects, or marks an
 * error state so the next surfaceCreated resets and re-prepares the player after a delay. The
 * flags and the player field are shared between the surface callbacks, the listeners and the
 * release thread started by disconnect.
 */
package com.zentetor.flirsdk.instrument;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zentetor.flirsdk.instrument.interfaces.CameraConnectionStatus;
import com.zentetor.flirsdk.instrument.interfaces.CameraStreamingInterface;
import com.zentetor.flirsdk.tools.Log;

import java.io.IOException;

class LinuxCameraStreamingController implements SurfaceHolder.Callback, CameraStreamingInterface {
    private static final String TAG = LinuxCameraStreamingController.class.getSimpleName();
    private static final String STREAM_ADDRESS = "rtsp://%s/mpeg4/";
    private static final String MANUFACTURER_SAMSUNG = "samsung";

    //  non-UI thread synchronization lock:
    private final Object mSyncObject = new Object();

    private final NetworkCamera mCamera;

    /**
     * True once setDataSource has succeeded on the current player; surfaceDestroyed clears it
     * after reset, because a reset player is idle and needs its data source set again.
     */
    private boolean mIsPlayerDataSourceSet;
    /**
     * Set by surfaceDestroyed and cleared by surfaceCreated; the error listener reads it to decide
     * whether an error can be tolerated.
     */
    private boolean mWasSurfaceDestroyed;
    /**
     * Set only on the tolerated path of the error listener; makes the next surfaceCreated schedule
     * a delayed reset instead of preparing at once.
     */
    private boolean mIsInErrorState;

    /**
     * Value whose ordinal startStreaming returns once its wait ends; error paths overwrite SUCCESS
     * with OPERATION_FAILED before calling disconnect, so a failure during streaming shows in that
     * result.
     */
    private CameraConnectionStatus mStreamResult;

    private MediaPlayer mPlayer;


    /**
     * Only logs buffering start and end; it returns false in every case, so no info event is
     * reported as handled.
     */
    private final MediaPlayer.OnInfoListener mPlayerInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int info, int extra) {
            switch (info) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    Log.v(TAG, ">>> buffering data");
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                    Log.v(TAG, "<<< buffering finished");
                    break;
                }
                default:
                    return false;
            }
            return false;
        }
    };

    /**
     * Runs when prepareAsync completes and is the only place playback is started.
     */
    private final MediaPlayer.OnPreparedListener mPlayerPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.entry(TAG, "onPrepared()");
            mp.start();
        }
    };

    private final MediaPlayer.OnErrorListener mPlayerErrorListener = new MediaPlayer.OnErrorListener() {
        @SuppressLint("DefaultLocale")
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (Log.ENTRY) Log.entry(TAG, "onError( what = " + what + " , extra = " + extra + " )");

            // The error is tolerated only when all three hold: the surface was destroyed, the
            // error is MEDIA_ERROR_UNKNOWN, and the lower-cased manufacturer contains
            // MANUFACTURER_SAMSUNG; any other error fails the stream, disconnects and returns
            // false (not handled).
            if (!mWasSurfaceDestroyed || what != MediaPlayer.MEDIA_ERROR_UNKNOWN || !Build.MANUFACTURER.toLowerCase().contains(MANUFACTURER_SAMSUNG)) {
                mStreamResult = CameraConnectionStatus.OPERATION_FAILED;
                disconnect();
                return false;
            } else {
                // on Samsung devices an error after the surface was destroyed is remembered,
                // and the player is reset when the surface is created again
                mIsInErrorState = true;
            }

            // Returning true tells MediaPlayer the error was handled.
            return true;
        }
    };


    private native void nativeDisconnect();

    LinuxCameraStreamingController(NetworkCamera camera) {
        mCamera = camera;
    }

    /**
     * Wakes the thread waiting in startStreaming, then releases the player and calls the native
     * disconnect; a notify sent while nobody waits is not remembered.
     */
    @Override
    public void disconnect() {
        Log.entry(TAG, "disconnect()");

        synchronized (mSyncObject) {
            mSyncObject.notify();
        }

        // stop is attempted only while playing, and any IllegalStateException is swallowed so that
        // release still runs; setting the field to null makes the next surfaceCreated build a new
        // player.
        Thread t = new Thread() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    try {
                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();
                        }
                    }
                    catch (IllegalStateException ignored) {
                        // the exception has been triggered; lets ignore it and continue...
                    }
                    mPlayer.release();
                    mPlayer = null;
                }
            }
        };

        // the player is stopped and released on a separate thread
        t.start();

        // Runs on the caller's thread right after the release thread starts, so it does not wait
        // for the player to be released.
        nativeDisconnect();

        Log.exit(TAG, "disconnect()");
    }

    @Override
    public void pauseStreaming() {
        // Empty implementation;
    }

    @Override
    public void resumeStreaming() {
        // Empty implementation;
    }

    /**
     * address and frameSize are not used; the method marks the camera connected, records SUCCESS
     * and blocks until disconnect notifies. Any exception, including an interrupt, ends the wait,
     * and if signalConnected throws the result stays OPERATION_FAILED.
     */
    @Override
    public int startStreaming(String address, int frameSize) {
        Log.entry(TAG, "startStreaming(...)");

        // the value that we want to return..
        mStreamResult = CameraConnectionStatus.OPERATION_FAILED;

        try {
            // set the flag indicating the engine is connected
            synchronized (mSyncObject) {
                // Called while holding the lock, so a disconnect on another thread cannot notify
                // between this signal and the wait; its notify has to wait until wait() releases
                // the lock.
                mCamera.signalConnected();

                mStreamResult = CameraConnectionStatus.SUCCESS;

                // wait until disconnect() is called
                mSyncObject.wait();
            }
        } catch (Exception ignored) {
            //  we just stop this method
        }

        if (Log.EXIT) Log.exit(TAG, "startStreaming(...) : " + mStreamResult);

        // The status is returned as its ordinal; NetworkCamera maps it back with getCodeByStatus.
        return mStreamResult.ordinal();
    }

    /**
     * Three steps: create a player if none exists, set the data source if it is missing, then
     * either prepare at once or, after a tolerated error, reset and prepare after 2000 ms.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.entry(TAG, "surfaceCreated()");

        mWasSurfaceDestroyed = false;

        // The player is null on first use and after disconnect has released it.
        if (mPlayer == null) {
            Log.v(TAG, "start media player streaming");

            mPlayer = new MediaPlayer();

            mPlayer.setOnInfoListener(mPlayerInfoListener);
            mPlayer.setOnPreparedListener(mPlayerPreparedListener);
            mPlayer.setOnErrorListener(mPlayerErrorListener);

            try {
                mPlayer.setDataSource(String.format(STREAM_ADDRESS, mCamera.getAddress()));
                mIsPlayerDataSourceSet = true;
            }
            catch (Exception e) {
                if (Log.WARN) Log.w(TAG, "Cannot set stream source", e);
                mStreamResult = CameraConnectionStatus.OPERATION_FAILED;
                disconnect();
                return;
            }
        }

        // Reached with a surviving player after surfaceDestroyed reset it and cleared the flag.
        if (!mIsPlayerDataSourceSet) {
            try {
                mPlayer.setDataSource(String.format(STREAM_ADDRESS, mCamera.getAddress()));
                mIsPlayerDataSourceSet = true;
            }
            catch (IOException e) {
                if (Log.WARN) e.printStackTrace();
                mStreamResult = CameraConnectionStatus.OPERATION_FAILED;
                disconnect();
                return;
            }
        }

        // The Handler is bound to the thread running this callback, and the Runnable uses the
        // holder passed to this call.
        if (mIsInErrorState) {
            Log.v(TAG, "Schedule reset media player streaming after error state occurence");

            // In case we have returned from a state, where surfaceDestroyed was called, we need to reset and prepare the player...
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "Resetting player after error state occurrence");

                    try {
                        mPlayer.reset();
                        if (!mIsPlayerDataSourceSet) {
                            mPlayer.setDataSource(String.format(STREAM_ADDRESS, mCamera.getAddress()));
                            mIsPlayerDataSourceSet = true;
                        }
                        mPlayer.setDisplay(holder);
                        mPlayer.prepareAsync();

                        // Cleared only when the reset and prepareAsync went through without an
                        // exception; otherwise the stream fails and disconnects.
                        mIsInErrorState = false;
                    }
                    catch (Exception e) {
                        if (Log.WARN) Log.w(TAG, "Cannot set stream source", e);
                        mStreamResult = CameraConnectionStatus.OPERATION_FAILED;
                        disconnect();
                    }
                }
            }, 2000);
        }
        else {
            // On this path an IllegalStateException is only logged; the stream is not failed and
            // disconnect is not called.
            try {
                mPlayer.setDisplay(holder);
                mPlayer.prepareAsync();
            }
            catch (IllegalStateException e) {
                if (Log.WARN) Log.w(TAG, "IllegalStateException in mPlayer.setDisplay() or mPlayer.prepareAsync()", e);
                if (Log.WARN) e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing to do
    }

    /**
     * A playing player is stopped and reset but kept, so surfaceCreated can set the source and
     * prepare it again; a player that is not playing is released through disconnect, as it is when
     * isPlaying, stop or reset throws IllegalStateException.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.entry(TAG, "surfaceDestroyed()");

        // Set first so that an error raised while the player is being stopped is judged by the
        // error listener's tolerated case.
        mWasSurfaceDestroyed = true;

        if (mPlayer != null) {
            try {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();

                    // In case we need to return from the state, where surfaceCreated will be called, we do this:
                    mPlayer.reset();

                    // we also allow the datasource and preparation to be set in the surfaceCreated method again...
                    mIsPlayerDataSourceSet = false;
                }
                else {
                    disconnect();
                }
            }
            catch (IllegalStateException e) {
                // the media player is in a bad state, so we just disconnect it
                if (Log.WARN) Log.w(TAG, "IllegalStateException in surfaceDestroyed()", e);
                disconnect();
            }
        }
    }
}
