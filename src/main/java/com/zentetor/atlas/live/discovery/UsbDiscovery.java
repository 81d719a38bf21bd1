/*
 * Looks once, synchronously, through the USB devices attached right now and reports each one from
 * the FLIR vendor that the app holds permission for and can open. start() does all the work in one
 * pass and then calls stop(), so the listener hears every found device and then the finish before
 * start() returns. Opened connections are kept by device name across runs, so a later start()
 * reuses a connection instead of opening the device again. The camera type follows from the
 * product id.
 */
package com.zentetor.atlas.live.discovery;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

import com.zentetor.atlas.live.discovery.deviceinfo.ConnectionInterface;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceType;
import com.zentetor.atlas.live.discovery.deviceinfo.UsbCameraInfo;
import com.zentetor.atlas.log.AtlasLog;
import com.zentetor.flirsdk.instrument.FlirOneCamera;
import com.zentetor.flirsdk.instrument.UsbCamera;

/**
 * Discovery of FLIR cameras attached over USB. A run looks once at the attached devices and
 * reports those it may open.
 */
class UsbDiscovery extends Discovery {
    private static final String TAG = UsbDiscovery.class.getSimpleName();

    private final Context mContext;
    /**
     * Keyed by UsbDevice.getDeviceName(); an entry is put only after a non-null connection was
     * obtained, so stored values are never null.
     */
    private final Map<String, UsbDeviceConnection> mConnections = new HashMap<>();

    UsbDiscovery(Context context, OnDiscoveryEventListener listener, long timeoutMillis) {
        super(listener);
        mContext = context;
    }

    @Override
    public ConnectionInterface getConnectionInterface() {
        return ConnectionInterface.USB;
    }

    @Override
    public void start() {
        setStarted(true);
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // getDeviceList() is a snapshot, so a device attached after this loop is seen only by the
        // next start().
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() != UsbCamera.FLIR_USB_VENDOR_ID) {
                continue;
            }
            // This method never asks for permission; a device without it is logged and skipped.
            if (!usbManager.hasPermission(device)) {
                AtlasLog.w(TAG, "No permission for " + device.getDeviceName());
                continue;
            }
            UsbDeviceConnection connection = mConnections.containsKey(device.getDeviceName()) ? mConnections.get(device.getDeviceName()) : usbManager.openDevice(device);
            if (connection == null) {
                AtlasLog.w(TAG, "Cannot open " + device.getDeviceName());
                continue;
            }
            mConnections.put(device.getDeviceName(), connection);
            // Only the FLIR ONE product id gives FLIR_ONE_CAMERA; any other product id under the
            // FLIR vendor is taken as a generic USB IR camera.
            DeviceType deviceType = device.getProductId() == FlirOneCamera.FLIR_ONE_USB_PRODUCT_ID ? DeviceType.FLIR_ONE_CAMERA : DeviceType.IR_CAMERA_USB;
            // The first supported format becomes the default, and the descriptor carries the open
            // connection's file descriptor rather than the connection itself.
            onDeviceFound(new UsbCameraInfo(deviceType, device, connection.getFileDescriptor(), deviceType.getSupportedFormats()[0], deviceType.getSupportedFormats()));
        }
        // Nothing asynchronous is left, so the run ends here and the listener hears finished.
        stop();
    }

    @Override
    public void stop() {
        setStarted(false);
        onDiscoveryFinished();
    }
}
