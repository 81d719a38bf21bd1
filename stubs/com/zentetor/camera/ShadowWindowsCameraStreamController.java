package com.zentetor.camera;

import com.zentetor.flirsdk.instrument.CameraInstrument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for the native video receiver of a network camera (WindowsCameraStreamController), as
 * a Robolectric shadow: streaming from the stand-in Wi-Fi camera tells the camera instrument that
 * its setup is complete, then hands it a frame five times a second (CameraInstrument.frameReceived,
 * as the native receiver calls it back) until disconnect ends the session.
 */
@Implements(className = "com.zentetor.flirsdk.instrument.WindowsCameraStreamController")
public class ShadowWindowsCameraStreamController {

    @RealObject
    private Object mReal;

    private WifiCamera mCamera;
    private volatile boolean mPaused;

    /** @return 0 when streaming ended with the session, 0xfffa without a camera at the host */
    @Implementation
    protected int startStreaming(String hostname, int width) throws Exception {
        mCamera = WifiCamera.at(hostname);
        if (mCamera == null || !mCamera.inSession()) {
            return 0xfffa;
        }
        Field parent = mReal.getClass().getDeclaredField("mParent");
        parent.setAccessible(true);
        CameraInstrument camera = (CameraInstrument) parent.get(mReal);
        Method signalConnected = CameraInstrument.class.getDeclaredMethod("signalConnected");
        Method frameReceived = CameraInstrument.class.getDeclaredMethod("frameReceived", int.class, int.class);
        signalConnected.setAccessible(true);
        frameReceived.setAccessible(true);
        signalConnected.invoke(camera);
        while (mCamera.inSession()) {
            if (!mPaused) {
                frameReceived.invoke(camera, CameraResources.WIDTH, CameraResources.HEIGHT);
            }
            Thread.sleep(200);
        }
        return 0;
    }

    @Implementation
    protected void disconnect() {
        if (mCamera != null) {
            mCamera.closeSession();
        }
    }

    @Implementation
    protected void pauseStreaming() {
        mPaused = true;
    }

    @Implementation
    protected void resumeStreaming() {
        mPaused = false;
    }
}
