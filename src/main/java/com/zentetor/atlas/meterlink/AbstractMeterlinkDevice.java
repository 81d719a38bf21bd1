package com.zentetor.atlas.meterlink;

import android.bluetooth.BluetoothDevice;

/**
 * Base of the Meterlink capable Bluetooth devices. Received packets go to the native parser,
 * which reports readings, logs and images to the transfer listener.
 */
public abstract class AbstractMeterlinkDevice {

    protected BluetoothDevice mDevice;
    protected OnMeterlinkTransferEventListener mOnMeterlinkTransferEventListener;
    protected MeterlinkRawPacketListener mMeterlinkRawPacketListener;
    protected boolean mIsConnecting;
    protected boolean mIsConnected;
    // Handle of the native parser, which sets it on the first frame; 0 while none exists.
    protected long mNativeObjectReference;

    AbstractMeterlinkDevice(BluetoothDevice device) {
        mDevice = device;
    }

    /**
     * Stores the listener and marks the device as connecting. Subclasses call this first and then
     * open the connection.
     */
    public void connect(OnMeterlinkTransferEventListener listener) {
        mOnMeterlinkTransferEventListener = listener;
        mIsConnecting = true;
    }

    public abstract void disconnect();

    public abstract boolean isBleDevice();

    public boolean isConnecting() {
        return mIsConnecting;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public String getDefaultName() {
        return mDevice.getName();
    }

    public void setRawPacketListener(MeterlinkRawPacketListener listener) {
        mMeterlinkRawPacketListener = listener;
    }

    protected native void parseFrame(long nativeObjectReference, byte[] data, int length);

    protected native void doNativeCleanup(long nativeObjectReference);
}
