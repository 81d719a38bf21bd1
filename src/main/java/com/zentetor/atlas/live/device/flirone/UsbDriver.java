/*
 * Owns the raw USB link to the camera. connect opens the device and claims every interface. It
 * binds the IN endpoints numbered 1, 3 and 5 to three reusable UsbRequests and records the OUT
 * endpoints numbered 2 and 4. It then marks the link connected, watches for detach, enables the
 * file and frame channels and starts a poll thread. That thread waits on the connection, copies
 * each completed request's buffer to the callback, and requeues the request while its channel is
 * expected. transferLock guards the buffers, requests and connected flag across the poll thread,
 * disconnect and the detach receiver. connectionLock serializes outgoing bulk and control
 * transfers.
 */
package com.zentetor.atlas.live.device.flirone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.zentetor.atlas.log.AtlasLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class UsbDriver {

    private static final String TAG = UsbDriver.class.getSimpleName();

    /**
     * Used in bulk transfers
     */
    private static final int BULK_TRANSFER_TIMEOUT = 500;

    /**
     * Used in control transfers
     */
    private static final int CTRL_TRANSFER_TIMEOUT = 200;

    /**
     * Request code that toggleCommunication passes to controlTransfer, with value 1 to enable or 0
     * to disable and the protocol's interface number as index.
     */
    private static final int SET_INTERFACE_REQUEST = 0x0B;

    private static final int CONFIG_BUFFER_SIZE = 4 * 1024;

    /**
     * A single frame read delivers at most 131072 bytes per callback.
     */
    private static final int FRAME_BUFFER_SIZE = 128 * 1024;

    private static final int FILE_BUFFER_SIZE = 1024 * 1024;

    /**
     * Endpoint numbers as returned by getEndpointNumber, which excludes the direction bit. IN and
     * OUT endpoints are therefore told apart in connect by getDirection.
     */
    private static final int CONFIG_READ_ENDPOINT_ID = 0x01;

    private static final int CONFIG_WRITE_ENDPOINT_ID = 0x02;

    private static final int FILE_IO_READ_ENDPOINT_ID = 0x03;

    private static final int FILE_IO_WRITE_ENDPOINT_ID = 0x04;

    private static final int FRAME_READ_ENDPOINT_ID = 0x05;

    private final Object transferLock = new Object();
    private final ByteBuffer configBuffer = ByteBuffer.allocate(CONFIG_BUFFER_SIZE);

    private final ByteBuffer frameBuffer = ByteBuffer.allocate(FRAME_BUFFER_SIZE);

    private final ByteBuffer fileBuffer = ByteBuffer.allocate(FILE_BUFFER_SIZE);

    /**
     * Created once and bound to their endpoints by initialize in connect.
     */
    private final UsbRequest frameReadRequest = new UsbRequest();

    private final UsbRequest fileIoReadRequest = new UsbRequest();

    private final UsbRequest configReadRequest = new UsbRequest();

    private final Object connectionLock = new Object();

    private final Context context;

    private final UsbDevice device;

    private final InternalUsbTransportLayerCallback callback;

    private UsbDeviceDetachedReceiver usbDeviceDetachedReceiver;
    /**
     * Volatile because the poll thread reads it outside transferLock at the top of each loop,
     * while disconnect and the detach receiver clear it.
     */
    private volatile boolean connected = false;

    /**
     * Set by toggleCommunication. The poll thread requeues the frame request only while this is
     * true.
     */
    private volatile boolean expectFrameData = false;

    private volatile boolean expectFileData = false;

    private UsbDeviceConnection connection;

    private UsbEndpoint configWriteEndpoint;

    private UsbEndpoint fileIoWriteEndpoint;

    public UsbDriver(Context context, UsbDevice device, InternalUsbTransportLayerCallback callback) {
        this.callback = callback;
        this.context = context;
        this.device = device;
    }

    public void connect() {
        // A second connect while already connected does nothing. A failed connect leaves connected
        // false, so it can be called again.
        if (connected) {
            return;
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            AtlasLog.e(TAG, "Can't init SystemService (USB_SERVICE)");

            callback.onError("Can't init SystemService (USB_SERVICE)");
            return;
        }

        // openDevice can throw IllegalArgumentException as well as return null. Both cases end
        // with onError and an early return, before connected is set.
        try {
            connection = usbManager.openDevice(device);
        } catch (IllegalArgumentException e) {
            AtlasLog.e(TAG, "Can't open device: " + device.toString() + ", exception: " + e.getMessage());

            callback.onError("Can't open device: " + device.getDeviceName() + ", exception: " + e.getMessage());
            return;
        }

        if (connection == null) {
            AtlasLog.e(TAG, "Can't open device: " + device.toString());

            callback.onError("Can't open device: " + device.getDeviceName());
            return;
        }

        int interfaceCount = device.getInterfaceCount();

        for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++) {
            UsbInterface iface = device.getInterface(interfaceIndex);

            // With force false the claim does not take the interface from a kernel driver. Any
            // failed claim undoes the earlier ones.
            if (connection.claimInterface(iface, false)) {
                int endpointCount = iface.getEndpointCount();

                for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
                    UsbEndpoint endpoint = iface.getEndpoint(endpointIndex);
                    UsbRequest endpointRequest;

                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        switch (endpoint.getEndpointNumber()) {
                            case CONFIG_READ_ENDPOINT_ID:
                                endpointRequest = configReadRequest;
                                break;
                            case FILE_IO_READ_ENDPOINT_ID:
                                endpointRequest = fileIoReadRequest;
                                break;
                            case FRAME_READ_ENDPOINT_ID:
                                endpointRequest = frameReadRequest;
                                break;
                            default:
                                AtlasLog.w(TAG, "Unknown USB_DIR_IN Endpoint on device!");
                                // continue skips initialize, so an IN endpoint with any other
                                // number is logged and left unused.
                                continue;
                        }

                        endpointRequest.initialize(connection, endpoint);
                    } else {
                        switch (endpoint.getEndpointNumber()) {
                            case CONFIG_WRITE_ENDPOINT_ID:
                                configWriteEndpoint = endpoint;
                                break;
                            case FILE_IO_WRITE_ENDPOINT_ID:
                                fileIoWriteEndpoint = endpoint;
                                break;
                            default:
                                AtlasLog.w(TAG, "Unknown USB_DIR_OUT Endpoint on device! nr " + endpoint.getEndpointNumber());
                        }
                    }
                }
            } else {
                AtlasLog.e(TAG, "Unable to claim interface " + iface.getId() + ", close connection and try again.");
                callback.onError("Unable to claim interface " + iface.getId());
                // The claimed interfaces are 0 to interfaceIndex - 1, so only those are released.
                // For example, failing on index 2 releases 0 and 1 before the connection is
                // closed.
                for (int claimedIndex = 0; claimedIndex < interfaceIndex; claimedIndex++) {
                    connection.releaseInterface(device.getInterface(claimedIndex));
                }
                connection.close();
                return;
            }
        }

        // A missing file write endpoint is reported but does not stop the connection.
        // sendFileIoData then only logs and returns.
        if (fileIoWriteEndpoint == null) {
            callback.onError("File IO write endpoint not found.");
        }

        // connected is set before the channels are enabled and polling starts, because the poll
        // thread exits at once while it is false.
        connected = true;

        registerDeviceLostListener();

        callback.onCommunicationAvailabilityChange(true);

        // Enabling a channel queues its read request first and then sends the control transfer.
        toggleCommunication(ProtocolType.FILE_IO, true);

        toggleCommunication(ProtocolType.FRAME, true);

        pollEndpoints();
    }

    public void disconnect() {
        if (connected) {
            // The receiver is unregistered first, so a detach broadcast arriving during teardown
            // no longer closes the connection in parallel.
            unregisterDeviceLostListener();

            synchronized (transferLock) {
                //disable camera interfaces
                toggleCommunication(ProtocolType.FILE_IO, false);
                toggleCommunication(ProtocolType.FRAME, false);
                // connected is cleared inside transferLock after the channels are disabled. The
                // poll thread checks it under the same lock, so it drops any request that
                // completes after this point and leaves its loop.
                connected = false;

                //cancel pending requests
                configReadRequest.cancel();
                ((Buffer) configBuffer).clear();
                // Cancelling the pending reads lets a blocked requestWait return, so the poll
                // thread can reach its connected check.
                fileIoReadRequest.cancel();
                frameReadRequest.cancel();
            }

            callback.onCommunicationAvailabilityChange(false);

            connection.close();

            AtlasLog.d(TAG, "Connection closed.");
        }
    }

    public void sendConfigData(byte[] data) {
        sendDataToDevice(data, ProtocolType.CONFIGURATION);
    }

    public void sendFileIoData(byte[] data) {
        sendDataToDevice(data, ProtocolType.FILE_IO);
    }

    private void pollEndpoints() {
        // Runs until connected turns false or requestWait throws. A single thread serves all three
        // read requests and tells them apart by identity.
        Thread pollEndpointsThread = new Thread(() -> {
            AtlasLog.d("configReadRequest", "Starting configReadRequest poll loop...");

            // The configuration channel has no toggle, so its first read is queued here. The file
            // and frame reads were already queued by toggleCommunication.
            synchronized (transferLock) {
                ((Buffer) configBuffer).clear();
                configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
            }

            while (true) {
                if (!connected) {
                    break;
                }

                UsbRequest request;

                try {
                    // requestWait blocks outside transferLock, so disconnect and the detach
                    // receiver can take the lock meanwhile to cancel or close.
                    request = connection.requestWait();
                } catch (Exception e) {

                    // Any exception from requestWait is treated as a lost link: the connection is
                    // closed, then the owner gets the error followed by the unavailable state.
                    connection.close();
                    connected = false;
                    callback.onError(e.getMessage());
                    callback.onCommunicationAvailabilityChange(false);
                    return;
                }

                synchronized (transferLock) {
                    if (connected) {
                        byte[] data;

                        if (request == configReadRequest) {
                            // The buffer's position after completion is taken as the byte count,
                            // and flip then get copies exactly those bytes. For example, a 64-byte
                            // reply leaves position 64 and yields a 64-byte array.
                            data = new byte[configBuffer.position()];
                            ((Buffer) configBuffer).flip();
                            configBuffer.get(data);
                            // Empty completions are not forwarded, but the configuration read is
                            // still requeued.
                            if (data.length > 0) {
                                callback.onDataReceived(data, ProtocolType.CONFIGURATION);
                            }
                            ((Buffer) configBuffer).clear();
                            configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);

                        } else if (request == frameReadRequest) {
                            data = new byte[frameBuffer.position()];
                            ((Buffer) frameBuffer).flip();
                            frameBuffer.get(data);
                            if (data.length > 0) {
                                callback.onDataReceived(data, ProtocolType.FRAME);
                            }
                            // Once the frame channel is disabled, no new frame read is queued and
                            // frame completions stop.
                            if (expectFrameData) {
                                frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                            }
                            ((Buffer) frameBuffer).clear();

                        } else if (request == fileIoReadRequest) {
                            data = new byte[fileBuffer.position()];
                            ((Buffer) fileBuffer).flip();
                            fileBuffer.get(data);
                            if (data.length > 0) {
                                callback.onDataReceived(data, ProtocolType.FILE_IO);
                            }
                            ((Buffer) fileBuffer).clear();

                            if (expectFileData) {
                                fileIoReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
                            }
                        }
                    } else {
                        // A completion seen after disconnect ends the loop without delivering its
                        // data.
                        break;
                    }
                }
            }
        });

        pollEndpointsThread.start();
    }

    private void registerDeviceLostListener() {
        usbDeviceDetachedReceiver = new UsbDeviceDetachedReceiver();

        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbDeviceDetachedReceiver, filter);
    }

    private void unregisterDeviceLostListener() {
        if (usbDeviceDetachedReceiver != null) {
            context.unregisterReceiver(usbDeviceDetachedReceiver);
        }
    }

    private void sendDataToDevice(byte[] data, ProtocolType protocolType) {
        UsbEndpoint endpoint;

        switch (protocolType) {
            case CONFIGURATION:
                endpoint = configWriteEndpoint;
                break;
            case FILE_IO:
                endpoint = fileIoWriteEndpoint;
                break;
            default:
                AtlasLog.w(TAG, "Attempted to send data on unsupported protocol!");
                return;
        }

        if (endpoint == null) {
            AtlasLog.w(TAG, "No write endpoint for protocol " + protocolType);
            return;
        }

        // data.length covers the whole array, so callers send every byte they pass.
        sendData(endpoint, data, data.length);
    }

    private void sendData(UsbEndpoint endpoint, byte[] data, int length) {
        AtlasLog.d(TAG, "Sending " + length + " bytes on EP" + endpoint.getEndpointNumber());

        synchronized (connectionLock) {
            int bytesSent = 0;

            // partial transfers are continued until everything is sent, and a failed transfer ends the send
            while (bytesSent < length) {
                // Each pass sends the rest of the array from offset bytesSent. For example, 10000
                // bytes with a first transfer of 4096 continues with 5904 bytes from offset 4096.
                int result = connection.bulkTransfer(endpoint, data, bytesSent, length - bytesSent, BULK_TRANSFER_TIMEOUT);

                // A result of 0 or less, including a timeout after BULK_TRANSFER_TIMEOUT
                // milliseconds, ends the send. The caller learns nothing beyond the log.
                if (result > 0) {
                    AtlasLog.d(TAG, "Bulk transfer sent " + result + " bytes on Endpoint " + endpoint.getEndpointNumber());
                    bytesSent += result;
                } else {
                    AtlasLog.w(TAG, "Bulk Transfer Failed on Endpoint " + endpoint.getEndpointNumber());
                    return;
                }
            }
        }
    }

    /**
     * Sets the channel's expect flag, queues its read when enabling, then sends the interface
     * control transfer. Disabling only clears the flag, so a read already queued stays pending
     * until it is cancelled or completes.
     */
    private void toggleCommunication(ProtocolType protocolType, boolean activate) {
        int interfaceNumber = protocolType.getInterfaceNumber();

        switch (protocolType) {
            case CONFIGURATION:
                //configuration protocol should be enabled with device's default interface
                AtlasLog.w(TAG, "Configuration Protocol cannot be started or stopped.");
                return;
            case FILE_IO:
                expectFileData = activate;

                synchronized (transferLock) {
                    if (expectFileData) {
                        ((Buffer) fileBuffer).clear();
                        fileIoReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
                    }
                }
                break;
            case FRAME:
                expectFrameData = activate;

                synchronized (transferLock) {
                    if (expectFrameData) {
                        ((Buffer) frameBuffer).clear();
                        frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                    }
                }
                break;
            default:
                return;
        }

        synchronized (connectionLock) {
            // The control transfer's result is only logged. A failure leaves expectFileData and
            // expectFrameData as already set.
            int result = connection.controlTransfer(0x01, SET_INTERFACE_REQUEST, activate ? 1 : 0, interfaceNumber, null, 0, CTRL_TRANSFER_TIMEOUT);
            AtlasLog.d(TAG, "Result from control transfer: " + result);
        }
    }

    /**
     * Acts only on detach broadcasts for this driver's own device and ignores broadcasts for any
     * other device.
     */
    private final class UsbDeviceDetachedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (usbDevice != null && usbDevice.equals(device)) {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    unregisterDeviceLostListener();

                    // Clearing connected under transferLock makes the poll thread stop at its next
                    // check. The connection is closed without disabling the channels, because the
                    // device has been detached.
                    synchronized (transferLock) {
                        connected = false;
                        connection.close();
                    }

                    callback.onCommunicationAvailabilityChange(false);
                }
            }
        }
    }
}
