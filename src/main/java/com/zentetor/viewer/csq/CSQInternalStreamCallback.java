/*
 * Receives rendered frames with a progress value, and end-of-playback notices.
 */
package com.zentetor.viewer.csq;

import android.graphics.Bitmap;

public interface CSQInternalStreamCallback {
    public void onReceiveFrame(Bitmap bitmap, int progress);

    void onPlaybackFinished(String message, boolean notifyParent);
}
