package com.zentetor.flirsdk.instrument.interfaces;

/**
 * Interface specification for camera streaming feature.
 * <p/>
 * startStreaming() start receiving frames from camera
 * pauseStreaming() pause receiving data from camera
 * resumeStreaming() resume receiving data from camera
 */
public interface CameraStreamingInterface {
    /**
     * The int result is the only feedback; pause, resume and disconnect report nothing back.
     */
    int startStreaming(String host, int frameSize);
    void pauseStreaming();
    void resumeStreaming();
    void disconnect();
}
