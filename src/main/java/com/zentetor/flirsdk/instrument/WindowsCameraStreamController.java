package com.zentetor.flirsdk.instrument;

import com.zentetor.flirsdk.instrument.interfaces.CameraStreamingInterface;

/**
 * Every streaming operation is native. The Java side only holds the parent NetworkCamera.
 */
class WindowsCameraStreamController implements CameraStreamingInterface {

    private final NetworkCamera mParent;

    /**
     * Create the CameraStreamController and associate it with the camera.
     *
     * @param parent
     *            - the NetworkCamera to associate the StreamController with.
     */
    WindowsCameraStreamController(NetworkCamera parent) {
        mParent = parent;
    }

    @Override
    public native int startStreaming(String hostname, int frameSize);

    @Override
    public native void disconnect();

    @Override
    public native void pauseStreaming();

    @Override
    public native void resumeStreaming();

}
