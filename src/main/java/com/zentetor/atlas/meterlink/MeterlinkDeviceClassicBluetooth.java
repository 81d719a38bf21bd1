/*
 * Connects to a Meterlink device over a Bluetooth RFCOMM socket and streams its bytes to the
 * native frame parser. connect opens the socket on the calling thread, where
 * BluetoothSocket.connect blocks, then reports success and starts a reader thread. That thread
 * reads up to 64 bytes at a time into parseFrame and the raw packet listener. It stops when
 * disconnect sets mDisconnect and closes the socket, or when a read fails. The thread then frees
 * the socket and native object and reports the disconnect, so mSocket and mDisconnect are shared
 * across threads.
 */
package com.zentetor.atlas.meterlink;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;
import android.os.Parcelable;

import com.zentetor.atlas.log.AtlasLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * This represents a Meterlink capable Bluetooth Classic device.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MeterlinkDeviceClassicBluetooth extends AbstractMeterlinkDevice implements Parcelable {

    private static final String TAG = MeterlinkDeviceClassicBluetooth.class.getSimpleName();

    // Service record UUID used to open the insecure RFCOMM socket.
    private static final UUID SP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Set by connect and set to null by closeConnection. Both the caller's thread and the reader
    // thread use it.
    private BluetoothSocket mSocket;

    // Volatile so the reader thread sees a stop that disconnect requests from another thread.
    private volatile boolean mDisconnect;

    MeterlinkDeviceClassicBluetooth(BluetoothDevice device) {
        super(device);
    }

    @SuppressWarnings("unused")
    public MeterlinkDeviceClassicBluetooth(Parcel in) {
        super(in.<BluetoothDevice>readParcelable(BluetoothDevice.class.getClassLoader()));
    }

    // Builds an instance with no device and only passes the listener to the base connect.
    private MeterlinkDeviceClassicBluetooth(OnMeterlinkTransferEventListener onMeterlinkTransferEventListener) {
        super(null);
        super.connect(onMeterlinkTransferEventListener);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public MeterlinkDeviceClassicBluetooth createFromParcel(Parcel in) {
            return new MeterlinkDeviceClassicBluetooth(in);
        }

        @Override
        public MeterlinkDeviceClassicBluetooth[] newArray(int size) {
            return new MeterlinkDeviceClassicBluetooth[size];
        }
    };

    @Override
    public boolean isBleDevice() {
        return false;
    }

    @Override
    public void connect(final OnMeterlinkTransferEventListener onMeterlinkTransferEventListener) {
        super.connect(onMeterlinkTransferEventListener);
        // Reset so that a connect after disconnect runs the read loop again.
        mDisconnect = false;

        try {
            mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(SP_UUID);
        } catch (IOException e) {
            AtlasLog.w(TAG, "FLIR: Failed to create BT socket : " + e.getMessage());
            mIsConnecting = false;
            // closeConnection also frees the native parser object before the error is reported.
            closeConnection();
            onMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.SOCKET_CREATION_ERROR, e.getMessage()));
            return;
        }

        if (mSocket != null) {
            try {
                mSocket.connect();
            } catch (IOException e) {
                AtlasLog.w(TAG, "FLIR: Socket connection failed : " + e.getMessage());
                mIsConnecting = false;
                closeConnection();
                onMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.SOCKET_CONNECTION_ERROR, e.getMessage()));
                // This second close only acts when the close inside closeConnection threw and left
                // mSocket set.
                try {
                    if (mSocket != null) {
                        mSocket.close();
                        mSocket = null;
                    }
                } catch (IOException e1) {
                    AtlasLog.w(TAG, "Cannot close socket " + e1.getMessage());
                }
                return;
            }
        } else {
            mIsConnecting = false;
            closeConnection();
            onMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.SOCKET_CREATION_ERROR, "Cannot read data from NULL socket"));
            return;
        }

        // State and the connected callback are set before the reader thread starts, so the
        // listener sees connected before any data.
        mIsConnected = true;
        mIsConnecting = false;
        onMeterlinkTransferEventListener.onMeterlinkConnected(this);

        startSocketDataTransfer();
    }

    private void startSocketDataTransfer() {
        new Thread(() -> {
            while (!mDisconnect) {
                // Each read takes at most 64 bytes, so one read may hold part of a frame;
                // parseFrame receives the actual byte count.
                byte[] rawPacketData = new byte[64];

                if (mSocket != null) {
                    try {
                        // Blocks until data arrives, returning -1 at end of stream or throwing
                        // once the socket is closed.
                        int size = mSocket.getInputStream().read(rawPacketData);
                        AtlasLog.d(TAG, "Sending frame to native layer. (" + size + " bytes)");
                        AtlasLog.d(TAG, AtlasLog.bytesToHex(rawPacketData));
                        parseFrame(mNativeObjectReference, rawPacketData, size);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {
                        }
                        if (mMeterlinkRawPacketListener != null) {
                            // Math.max turns a -1 end-of-stream result into an empty copy, since
                            // Arrays.copyOf throws on a negative length.
                            mMeterlinkRawPacketListener.onPacketReceived(Arrays.copyOf(rawPacketData, Math.max(size, 0)));
                        }
                    } catch (IOException e) {
                        // An exception caused by disconnect() closing the socket is expected, so
                        // it is reported as an error only when no stop was requested.
                        if (!mDisconnect) {
                            AtlasLog.w(TAG, "Cannot read data : " + e.getMessage());
                            mOnMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.SOCKET_READ_ERROR, e.getMessage()));
                        }
                        break;
                    }
                } else {
                    AtlasLog.w(TAG, "Cannot read data from NULL socket");
                    mOnMeterlinkTransferEventListener.onConnectionError(new MeterlinkException(MeterlinkExceptionType.SOCKET_READ_ERROR, "Cannot read data from NULL socket"));
                    break;
                }
            }
            // Runs after every loop exit, including errors, so the listener always ends with
            // onMeterlinkDisconnected.
            closeConnection();
            mIsConnected = false;
            mIsConnecting = false;
            mOnMeterlinkTransferEventListener.onMeterlinkDisconnected(MeterlinkDeviceClassicBluetooth.this);
        }).start();
    }

    private void closeConnection() {
        if (mSocket != null) {
            try {
                mSocket.close();
                mSocket = null;
            } catch (IOException e) {
                AtlasLog.w(TAG, "Cannot close socket.");
            }

        }
        // Zeroing the reference after cleanup keeps a later closeConnection call from freeing it
        // twice.
        if (mNativeObjectReference != 0L) {
            doNativeCleanup(mNativeObjectReference);
        }
        mNativeObjectReference = 0L;
    }

    @Override
    public void disconnect() {
        // Requests a stop and closes the socket so that a blocked read returns; the thread then
        // finishes the cleanup.
        mDisconnect = true;
        // A local copy is taken because the reader thread may set mSocket to null at the same
        // time.
        BluetoothSocket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                AtlasLog.w(TAG, "Cannot close socket.");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the device, matching what the Parcel constructor reads.
        dest.writeParcelable(mDevice, flags);
    }
}
