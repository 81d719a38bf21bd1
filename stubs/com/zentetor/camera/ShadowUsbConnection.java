package com.zentetor.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the stand-in USB cameras: the connection to a stand-in USB device (UsbStandIn), a
 * Robolectric shadow of UsbDeviceConnection. Control and bulk transfers go to the device;
 * requestWait returns the queued reads (ShadowUsbTransfer) as the device completes them.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {

    @RealObject
    private UsbDeviceConnection mRealConnection;

    final LinkedBlockingQueue<UsbRequest> mCompleted = new LinkedBlockingQueue<>();

    UsbStandIn device() {
        return UsbStandIn.of((UsbDevice) ReflectionHelpers.getField(mRealConnection, "mDevice"));
    }

    @Implementation
    protected int getFileDescriptor() {
        return device() != null ? 3 : -1;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return device() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return device() != null;
    }

    @Implementation
    protected boolean setInterface(UsbInterface usbInterface) {
        return device() != null;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        UsbStandIn device = device();
        // Here this and bulkTransfer ignore the timeout, unlike Android, which gives up on a
        // transfer after that many milliseconds.
        return device == null ? -1 : device.control(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbStandIn device = device();
        return device == null ? -1 : device.bulkOut(endpoint.getAddress(), buffer, offset, length);
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            return mCompleted.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        try {
            UsbRequest request = timeout < 0 ? mCompleted.take() : mCompleted.poll(timeout, TimeUnit.MILLISECONDS);
            if (request == null) {
                throw new TimeoutException();
            }
            return request;
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Empty here, unlike Android, where close releases the connection.
     */
    @Implementation
    protected void close() {
    }
}
