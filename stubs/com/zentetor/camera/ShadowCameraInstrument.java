package com.zentetor.camera;

import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.NetworkCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Stand-in for the native event loop of a connected camera (CameraInstrument.listen), as a
 * Robolectric shadow: while the session with the stand-in Wi-Fi camera is open, the camera looks
 * at the scene five times a second and each subscribed resource that changed is handed to the
 * subscription manager's jNotifySubscription, as the native library calls it back.
 */
@Implements(className = "com.zentetor.flirsdk.instrument.CameraInstrument")
public class ShadowCameraInstrument {

    @RealObject
    private CameraInstrument mReal;

    @Implementation
    protected void listen() throws Exception {
        WifiCamera camera = mReal instanceof NetworkCamera ? WifiCamera.at(((NetworkCamera) mReal).getAddress()) : null;
        while (camera != null && camera.inSession()) {
            camera.resources.tick(System.currentTimeMillis());
            Object manager = mReal.getSubscriptionManager();
            for (Map.Entry<Integer, String> change : camera.resources.changed().entrySet()) {
                if (manager != null && change.getValue() != null) {
                    notify(manager, change.getKey(), camera.resources.get(change.getValue()));
                }
            }
            Thread.sleep(200);
        }
    }

    /** Hands a value over as the native library does: a boolean as valid, a number as int and double. */
    private static void notify(Object manager, int id, Object value) throws Exception {
        Method notify = manager.getClass().getDeclaredMethod("jNotifySubscription", int.class, boolean.class, int.class, double.class, String.class);
        notify.setAccessible(true);
        double number = value instanceof Number ? ((Number) value).doubleValue() : value instanceof Boolean && (Boolean) value ? 1 : 0;
        notify.invoke(manager, id, !Boolean.FALSE.equals(value), (int) Math.round(number), number,
                value instanceof byte[] ? null : String.valueOf(value));
    }
}
