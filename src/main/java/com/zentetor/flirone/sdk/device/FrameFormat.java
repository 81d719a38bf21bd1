package com.zentetor.flirone.sdk.device;

/**
 * Formats a frame's data can come in. The native side sends the position, so the order must match
 * it.
 */
public enum FrameFormat
{
    COLORIZED_MSX,
    PALETTE_PREVIEW
}
