package com.zentetor.camera;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.IBinder;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in USB cameras (the USB camera and the add-on camera): a USB device of the
 * cameras' vendor (2507) for Robolectric's UsbManager to list (the start command or a test plugs
 * it in, with the app's permission). The transfers on a connection to it (ShadowUsbConnection,
 * ShadowUsbTransfer) are answered here.
 */
public abstract class UsbStandIn {

    private static final Map<String, UsbStandIn> DEVICES = new ConcurrentHashMap<>();

    protected final UsbDevice device;
    private final String mSerial;

    protected UsbStandIn(String name, int product, String productName, String serial, UsbInterface... interfaces) {
        mSerial = serial;
        UsbConfiguration configuration = new UsbConfiguration(1, productName, 0x80, 250);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder(name, 2507, product, 0xEF, 2, 1, "Zentetor", productName, "1.0",
                new UsbConfiguration[] { configuration }, serial, false, false, false, false, false).build(new IUsbSerialReader() {
                    @Override
                    public String getSerial(String packageName) {
                        return mSerial;
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
    }

    /** An interface with bulk endpoints at the given addresses (0x80 set: device to host). */
    protected static UsbInterface bulkInterface(int id, int... addresses) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, 0xFF, 0, 0);
        UsbEndpoint[] endpoints = new UsbEndpoint[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            endpoints[i] = new UsbEndpoint(addresses[i], 2, 512, 0);
        }
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    public static UsbStandIn of(UsbDevice device) {
        return device == null ? null : DEVICES.get(device.getDeviceName());
    }

    public UsbDevice getDevice() {
        return device;
    }

    public String getSerial() {
        return mSerial;
    }

    /**
     * Makes the device answer a connection to it; the start command or a test then plugs it in
     * (Robolectric's UsbManager lists it).
     */
    public void register() {
        DEVICES.put(device.getDeviceName(), this);
    }

    public void unregister() {
        DEVICES.remove(device.getDeviceName());
    }

    /** A control transfer; @return the bytes transferred, or -1 for a request the device refuses */
    protected int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        return length;
    }

    /** Data the host sends on an OUT endpoint; @return the bytes taken */
    protected int bulkOut(int endpoint, byte[] data, int offset, int length) {
        return length;
    }

    /**
     * A read the host queued on an IN endpoint: puts at most length bytes into buffer, blocking
     * until the device has some (an interrupt is the host cancelling it).
     */
    protected abstract void read(int endpoint, ByteBuffer buffer, int length) throws InterruptedException;
}
