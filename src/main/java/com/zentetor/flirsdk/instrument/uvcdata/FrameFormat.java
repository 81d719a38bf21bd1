package com.zentetor.flirsdk.instrument.uvcdata;

/**
 * The format for a UVC frame.
 */
public enum FrameFormat {
    ANY,
    UNCOMPRESSED,
    COMPRESSED,
    YUYV,
    UYVY,
    RGB565,
    RGB,
    BGR,
    RGBX,
    MJPEG,
    GRAY8,
    BY8,
    RADIOMETRIC,
    RADIOMETRIC_LS,
    /**
     * COUNT's ordinal, 14, equals the number of formats declared before it.
     */
    COUNT
}
