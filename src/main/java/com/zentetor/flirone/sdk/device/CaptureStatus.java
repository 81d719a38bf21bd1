package com.zentetor.flirone.sdk.device;

/**
 * Result of a photo capture. The native side sends the position, so the order must match it.
 */
public enum CaptureStatus
{
    SUCCEEDED,
    FAILED;

    public boolean isSuccess()
    {
        return this == SUCCEEDED;
    }
}
