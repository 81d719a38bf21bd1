package com.zentetor.flirone.sdk.device;

/**
 * Receives the preview frames.
 */
public interface PreviewCallback
{
    void onReceivedFrame(Frame frame);
}
