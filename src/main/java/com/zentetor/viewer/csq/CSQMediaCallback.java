/*
 * Callback for decoded frames, error text and the end of playback.
 */
package com.zentetor.viewer.csq;

import android.graphics.Bitmap;

public interface CSQMediaCallback {
    void onReceiveFrame(Bitmap frame);

    /**
	 * Handle error
	 */
    void onError(String error);
    
    void onPlaybackFinished();
}
