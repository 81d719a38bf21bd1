package com.zentetor.camera;

import android.hardware.usb.UsbDevice;

import com.zentetor.flirsdk.instrument.UsbCamera;
import com.zentetor.flirsdk.instrument.interfaces.CameraInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Part of the stand-in USB cameras: a Robolectric shadow of the natives of UsbCamera (the USB
 * camera library over libusb/libuvc) for a stand-in USB device (UsbStandIn).
 */
@Implements(UsbCamera.class)
public class ShadowUsbCamera {

    @RealObject
    private UsbCamera mRealCamera;

    /** The camera's name is the device's product name. */
    @Implementation
    protected boolean getCameraInfo(CameraInfo info, int vendorId, int productId, int fd, String usbfs) {
        UsbDevice device = mRealCamera.getDevice();
        if (UsbStandIn.of(device) == null) {
            return false;
        }
        info.name = device.getProductName();
        return true;
    }
}
