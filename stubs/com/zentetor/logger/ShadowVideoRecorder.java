package com.zentetor.logger;

import android.graphics.Bitmap;

import com.zentetor.engine.RadiometricJpeg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the native video encoder behind VideoRecorder (its 3 native methods), as a
 * Robolectric shadow: the session's video file is a Motion JPEG stream, the frames it is given one
 * JPEG after the other (12 a second), each scaled to the size the recording started with.
 */
@Implements(className = "com.zentetor.flirsdk.instrument.VideoRecorder")
public class ShadowVideoRecorder {

    private OutputStream mOut;
    private int mWidth;
    private int mHeight;

    @Implementation
    protected void videoStartEncode(String encodePath, int encodeWidth, int encodeHeight) throws IOException {
        mOut = new FileOutputStream(encodePath);
        mWidth = encodeWidth;
        mHeight = encodeHeight;
    }

    @Implementation
    protected void videoEncodeFrame(Bitmap bmp) throws IOException {
        if (mOut != null && bmp != null) {
            Bitmap frame = Bitmap.createScaledBitmap(bmp, mWidth, mHeight, true);
            int[] argb = new int[mWidth * mHeight];
            frame.getPixels(argb, 0, mWidth, 0, 0, mWidth, mHeight);
            mOut.write(RadiometricJpeg.encodeJpeg(argb, mWidth, mHeight));
        }
    }

    @Implementation
    protected void videoStopEncode() throws IOException {
        if (mOut != null) {
            mOut.close();
            mOut = null;
        }
    }
}
