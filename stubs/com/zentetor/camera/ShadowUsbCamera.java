package com.zentetor.camera;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.zentetor.engine.Palettes;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.UsbCamera;
import com.zentetor.flirsdk.instrument.interfaces.CameraInfo;

import java.io.File;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the stand-in USB cameras: a Robolectric shadow of the natives of UsbCamera (the USB
 * camera library over libusb/libuvc) for a stand-in USB device (UsbStandIn): the camera's name,
 * and for the USB camera (UvcCamera) its extension unit, the stream (about nine frames a second,
 * each drawn from its resource tree as the camera shows it; after a switch to radiometric frames,
 * the next one's temperatures go to the snapshot manager) and its palette files.
 */
@Implements(UsbCamera.class)
public class ShadowUsbCamera extends ShadowCameraInstrument {

    @RealObject
    private UsbCamera mRealCamera;

    private volatile boolean mStreaming;
    private volatile boolean mRadiometric;

    private UvcCamera camera() {
        UsbStandIn device = UsbStandIn.of(mRealCamera.getDevice());
        return device instanceof UvcCamera ? (UvcCamera) device : null;
    }

    /** The camera's name is the device's product name; the USB camera tells its extension unit. */
    @Implementation
    protected boolean getCameraInfo(CameraInfo info, int vendorId, int productId, int fd, String usbfs) {
        UsbDevice device = mRealCamera.getDevice();
        if (UsbStandIn.of(device) == null) {
            return false;
        }
        info.name = device.getProductName();
        if (camera() != null) {
            info.osImageName = Integer.toString(UvcCamera.UNIT_ID);
        }
        return true;
    }

    @Implementation
    protected int connect(int vendorId, int productId, int fd, String usbfs, int format) {
        return camera() != null ? 0 : -1;
    }

    @Implementation
    protected int streamNative(boolean isLinuxCamera) {
        final UvcCamera camera = camera();
        if (camera == null) {
            return -1;
        }
        mStreaming = true;
        new Thread("usb camera stream") {
            @Override
            public void run() {
                while (mStreaming) {
                    camera.resources.tick(System.currentTimeMillis());
                    ReflectionHelpers.callInstanceMethod(CameraInstrument.class, mRealCamera, "frameReceived",
                            from(int.class, CameraResources.WIDTH), from(int.class, CameraResources.HEIGHT));
                    Object snapshots = ReflectionHelpers.getField(mRealCamera, "mSnapshotManager");
                    if (mRadiometric && snapshots != null) {
                        // a radiometric frame: the temperatures in Kelvin, row by row, as floats
                        mRadiometric = false;
                        float[] kelvin = camera.resources.kelvin();
                        ByteBuffer frame = ByteBuffer.allocateDirect(4 * kelvin.length);
                        frame.asFloatBuffer().put(kelvin);
                        ReflectionHelpers.callInstanceMethod(snapshots, "radiometricDataReceived", from(ByteBuffer.class, frame));
                    }
                    try {
                        Thread.sleep(111);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
        return 0;
    }

    @Implementation
    protected void getFrameNative(Bitmap bitmap) {
        UvcCamera camera = camera();
        if (camera != null) {
            bitmap.setPixels(camera.resources.render(bitmap.getWidth(), bitmap.getHeight()), 0, bitmap.getWidth(), 0, 0,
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

    /** @return the palette file's colours as the camera sends them (CameraResources.yuv) */
    @Implementation
    protected byte[] getPaletteData(String filePath) {
        int[] palette = Palettes.read(new File(filePath));
        return palette == null ? null : CameraResources.yuv(palette);
    }

    @Implementation
    protected void switchToRadiometricNative() {
        mRadiometric = true;
    }

    @Implementation
    protected void switchToVisualNative() {
        mRadiometric = false;
    }

    @Implementation
    protected void disconnect() {
        mStreaming = false;
    }
}
