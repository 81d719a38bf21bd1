package com.zentetor.camera;

import com.zentetor.flirsdk.instrument.NetworkCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;

/**
 * Stand-in for the native resource client of a network camera (the natives of
 * CameraSubscriptionManager), as a Robolectric shadow: reads, writes and subscriptions go to the
 * resource tree of the stand-in Wi-Fi camera at the manager's camera's address. A subscription to
 * a path the camera lacks fails (-1), as a write to it does nothing.
 */
@Implements(className = "com.zentetor.flirsdk.instrument.CameraSubscriptionManager")
public class ShadowCameraSubscriptionManager {

    @RealObject
    private Object mReal;

    private CameraResources resources() {
        try {
            Field camera = mReal.getClass().getDeclaredField("mCamera");
            camera.setAccessible(true);
            WifiCamera wifiCamera = WifiCamera.at(((NetworkCamera) camera.get(mReal)).getAddress());
            return wifiCamera != null ? wifiCamera.resources : new CameraResources("", "", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected String getResourceValue(String path) {
        return resources().getString(path);
    }

    @Implementation
    protected double getResourceValueDouble(String path) {
        return resources().getDouble(path);
    }

    @Implementation
    protected int getResourceValueInt(String path) {
        return resources().getInt(path);
    }

    @Implementation
    protected boolean getResourceValueBool(String path) {
        return resources().getBool(path);
    }

    @Implementation
    protected byte[] getResourceValueTransparent(String path) {
        Object value = resources().get(path);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    @Implementation
    protected boolean resourceExists(String path) {
        return resources().exists(path);
    }

    @Implementation
    protected void setResourceValueInt(String path, int value) {
        resources().set(path, value);
    }

    @Implementation
    protected void setResourceValueBool(String path, boolean value) {
        resources().set(path, value);
    }

    @Implementation
    protected void setResourceValueDouble(String path, double value) {
        resources().set(path, value);
    }

    @Implementation
    protected void setResourceValueString(String path, String value) {
        resources().set(path, value);
    }

    @Implementation
    protected int subscribe(String path, String serverName) {
        CameraResources resources = resources();
        return resources.exists(path) ? resources.subscribe(path) : -1;
    }

    @Implementation
    protected int unsubscribe(String path, String serverName, int sid) {
        resources().unsubscribe(sid);
        return 0;
    }

    @Implementation
    protected void refreshSubscription(String path, String serverName, int sid) {
    }
}
