package com.zentetor.flirone.sdk.device;

import android.net.Uri;

/**
 * Told once when a photo capture has finished, with the Uri the photo was to be written to.
 */
public interface PhotoListener
{
    void onPhotoCaptured(CaptureStatus status, Uri uri);
}
