package com.zentetor.camera;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the stand-in USB cameras: a read queued on an IN endpoint of a stand-in USB device, a
 * Robolectric shadow of UsbRequest. The device fills the buffer on a thread of its own; the
 * request is then returned by the connection's requestWait, as it is when cancelled.
 */
@Implements(UsbRequest.class)
public class ShadowUsbTransfer {

    @RealObject
    private UsbRequest mRealRequest;

    private UsbDeviceConnection mConnection;
    private Thread mReader;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        mConnection = connection;
        ReflectionHelpers.setField(mRealRequest, "mEndpoint", endpoint);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return queue(buffer, buffer.remaining());
    }

    @Implementation
    protected synchronized boolean queue(final ByteBuffer buffer, final int length) {
        final ShadowUsbConnection connection = Shadow.extract(mConnection);
        final UsbStandIn device = connection.device();
        if (device == null) {
            return false;
        }
        final int endpoint = mRealRequest.getEndpoint().getAddress();
        mReader = new Thread("usb read " + Integer.toHexString(endpoint)) {
            @Override
            public void run() {
                try {
                    device.read(endpoint, buffer, length);
                } catch (InterruptedException e) {
                    // cancelled: returned with what it has
                }
                connection.mCompleted.add(mRealRequest);
            }
        };
        mReader.setDaemon(true);
        mReader.start();
        return true;
    }

    @Implementation
    protected synchronized boolean cancel() {
        if (mReader != null) {
            mReader.interrupt();
        }
        return true;
    }

    @Implementation
    protected void close() {
        cancel();
    }
}
