package com.zentetor.camera;

import android.graphics.Bitmap;

import com.zentetor.flirsdk.instrument.interfaces.CameraInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native camera library behind NetworkCamera (its natives connect,
 * getCameraInfo, getFrame, getRemoteImageWidth/Height), as a Robolectric shadow: it opens the
 * session of the stand-in Wi-Fi camera (WifiCamera) at the address and copies the image that
 * camera shows.
 */
@Implements(className = "com.zentetor.flirsdk.instrument.NetworkCamera")
public class ShadowNetworkCamera extends ShadowCameraInstrument {

    private WifiCamera mCamera;

    /** @return 0 for connected, 0xfffe for a camera in use, 0xfffb for no camera there */
    @Implementation
    protected int connect(String address) {
        mCamera = WifiCamera.at(address);
        return mCamera == null ? 0xfffb : mCamera.openSession();
    }

    @Implementation
    protected boolean getCameraInfo(String address, CameraInfo info) {
        WifiCamera camera = WifiCamera.at(address);
        if (camera == null) {
            return false;
        }
        info.name = camera.name;
        info.osImageName = camera.resources.getString(".version.kits.osimgkit.name");
        info.storagePath = WifiCamera.IMAGES;
        info.rootDirectory = "/";
        // no image database on this camera
        info.databaseFile = null;
        return true;
    }

    @Implementation
    protected void getFrame(Bitmap bitmap) {
        if (mCamera != null) {
            bitmap.setPixels(mCamera.resources.render(bitmap.getWidth(), bitmap.getHeight()), 0, bitmap.getWidth(), 0, 0,
                    bitmap.getWidth(), bitmap.getHeight());
        }
    }

    @Implementation
    protected int getRemoteImageWidth() {
        return CameraResources.WIDTH;
    }

    @Implementation
    protected int getRemoteImageHeight() {
        return CameraResources.HEIGHT;
    }
}
