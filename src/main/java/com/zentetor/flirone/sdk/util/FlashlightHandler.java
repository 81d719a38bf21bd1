/*
 * Switches the phone's camera torch on or off through the legacy Camera API, holding one static
 * Camera shared by every call. The first call that finds no camera opens one and starts a preview
 * on a SurfaceTexture, then sets the flash mode. Turning the torch off, or any exception along the
 * way, stops the preview and releases the camera. release() frees a camera that is still held, for
 * example after the torch was left on.
 */
package com.zentetor.flirone.sdk.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

public class FlashlightHandler {
    private static Camera mCamera = null;

    public static boolean setFlashEnabled(Context context, boolean enabled) {
        if (!context.getPackageManager().hasSystemFeature("android.hardware.camera.flash"))
            return false;

        // A new texture is built on every call, but it only becomes the preview target when the
        // camera is opened in this call.
        SurfaceTexture st = new SurfaceTexture(0);
        Camera.Parameters params = null;
        boolean hadException = false;
        try {
            if (mCamera == null) {
                mCamera = Camera.open();

                mCamera.setPreviewTexture(st);
                mCamera.startPreview();
            }
            params = mCamera.getParameters();
            List<String> modes = params.getSupportedFlashModes();
            // If no modes are listed, or the wanted mode is missing, the parameters are written
            // back unchanged and the call still returns true.
            if (modes != null) {
                // we found modes, now try to set the desired mode
                if (enabled && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else if (!enabled && modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
            }
        } catch (IOException | RuntimeException e) {
            hadException = true;
        }


        try {
            // Skipped after an exception, because params may be null or the camera may not have
            // opened.
            if (!hadException)
                mCamera.setParameters(params);

        } catch (RuntimeException e) {
            hadException = true;
        }

        // Release camera if turning off, or if we got exceptions
        if ((!enabled || hadException) && mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        // True means no exception was caught, not that the torch actually changed state.
        return !hadException;

    }

    public static void release() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

}
