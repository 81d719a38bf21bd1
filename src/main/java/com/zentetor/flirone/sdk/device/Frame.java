package com.zentetor.flirone.sdk.device;

/**
 * One frame from the camera, holding its data in one or more formats.
 */
public interface Frame
{
    /**
     * Returns null when the frame has no data in that format.
     */
    Object getFrameData(FrameFormat format);
}
