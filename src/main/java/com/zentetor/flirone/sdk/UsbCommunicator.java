/*
 * Owns one USB connection to the camera and splits its endpoints into three channels:
 * configuration, file I/O and frames. The constructor claims every interface, binds IN endpoints
 * to the three UsbRequest fields and OUT endpoints to the two write fields, and then stops both
 * streams. connect() starts file I/O and a background thread that waits on the connection and
 * hands each completed read to the Delegate, re-queueing it while its channel is expected. Writes
 * are blocking bulk transfers, and streams are started or stopped with a SET_INTERFACE control
 * transfer. The configReadRequest object locks every buffer and queue call shared with the poll
 * thread, and the connection object serialises outgoing transfers.
 */
package com.zentetor.flirone.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Wrapper for {@link UsbDeviceConnection} to keep USB specific code separated from the frame handling.
 * The connection is closed by {@link #close()}.
 *
 * This object can be used multiple times, so use {@link #stopFrames()} and {@link #startFrames()}
 * to pause incoming data
 */
public class UsbCommunicator implements Closeable {
    private static final String LOG_TAG = "UsbCommunicator";
    // Configuration commands are sent and received here
    static final int CONFIG_READ_ENDPOINT_ID = 1;
    static final int CONFIG_WRITE_ENDPOINT_ID = 2;
    static final int FILEIO_READ_ENDPOINT_ID = 3;
    static final int FILEIO_WRITE_ENDPOINT_ID = 4;
    // Incoming frames are streamed to this address
    static final int FRAME_READ_ENDPOINT_ID = 5;
    // SET_INTERFACE stops or (re)starts the stream
    private static final int SET_INTERFACE = 0x0B;
    /**
     * Timeout in milliseconds for each SET_INTERFACE control transfer.
     */
    private static final int CTRL_TRANSFER_TIMEOUT = 200;
    /**
     * Read lengths passed to queue() are 4096 bytes for configuration, 128*1024 = 131072 for
     * frames and 1024*1024 = 1048576 for file I/O; each equals the capacity of its buffer below.
     */
    final int CONFIG_BUFFER_SIZE = 4096; // Max buffer size configuration endpoints
    final int FRAME_BUFFER_SIZE = 128*1024;
    final int FILE_BUFFER_SIZE = 1024*1024;
    public enum ProtocolType{CONFIGURATION, FILEIO, FRAME}
    // Endpoints and associated USB objects
    private UsbDevice mDevice = null;
    private UsbDeviceConnection connection = null;
    private UsbEndpoint configWriteEndpoint = null, fileioWriteEndpoint = null;
    /**
     * Each read request is bound to its IN endpoint in the constructor; requestWait() hands back
     * these same objects, so the poll thread tells the channels apart by identity.
     */
    final UsbRequest frameReadRequest = new UsbRequest(), fileioReadRequest = new UsbRequest();
    final UsbRequest configReadRequest = new UsbRequest();
    /**
     * The caller's thread writes these and the poll thread reads them, hence volatile; connected
     * ends the poll loop, and the two expect flags decide whether frame and file reads are queued
     * again after each completion.
     */
    volatile boolean connected = false, expectFrameData = false, expectFileData = false;

    // Buffers for USB transfers
    final ByteBuffer configBuffer = ByteBuffer.allocate(CONFIG_BUFFER_SIZE);
    /**
     * Like configBuffer, each buffer is reused for every read on its channel and is cleared,
     * queued or read only while holding the configReadRequest lock, because both the poll thread
     * and the start/stop paths touch them.
     */
    final ByteBuffer frameBuffer = ByteBuffer.allocate(FRAME_BUFFER_SIZE);
    final ByteBuffer fileBuffer = ByteBuffer.allocate(FILE_BUFFER_SIZE);

    private Delegate mDelegate = null;

    /**
     * Set only by the delegate-only constructor; when true, toggleCommunication, sendDataToDevice
     * and close take their simulator branches instead of using USB.
     */
    private boolean mIsSimulated = false;

    /**
     * onDataReceived is called on the poll thread with a new array per non-empty transfer, tagged
     * with its channel; onCommunicationAvailabilityChange reports when the link becomes usable or
     * is lost.
     */
    public interface Delegate {
        void onDataReceived(byte[] data, ProtocolType protocolType);
        void onCommunicationAvailabilityChange(boolean enabled);
    }
    /**
     * Find the correct interfaces and endpoints for communication
     * @param device the USB device discovered by calling activity
     * @param connection a UsbDeviceConnection to the camera
     */
    public UsbCommunicator(UsbDevice device, UsbDeviceConnection connection, Delegate delegate) throws Exception {
        // The connection must already be open for this device; apart from the two stop signals,
        // nothing is sent until connect().
        mDelegate = delegate;
        mDevice = device;
        this.connection = connection;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface intf = device.getInterface(i);
            // With force set to false, a kernel driver is not detached, so an interface held
            // elsewhere makes the whole constructor fail after it tells the delegate the link is
            // unavailable.
            if (!this.connection.claimInterface(intf, false)) {
                Log.e(LOG_TAG, "Unable to claim interface " + intf.getId() + ", close connection and try again.");
                delegate.onCommunicationAvailabilityChange(false);
                throw new Exception("Unable to claim USB interface");
            }
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                final UsbEndpoint ep = intf.getEndpoint(j);
                // Endpoints are matched by endpoint number alone, whatever interface they sit on:
                // IN numbers 1, 3 and 5 and OUT numbers 2 and 4 each map to one channel.
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    switch(ep.getEndpointNumber()) {
                        case CONFIG_READ_ENDPOINT_ID:
                            configReadRequest.initialize(this.connection, ep);
                            break;
                        case FRAME_READ_ENDPOINT_ID:
                            frameReadRequest.initialize(this.connection, ep);
                            break;
                        case FILEIO_READ_ENDPOINT_ID:
                            fileioReadRequest.initialize(this.connection, ep);
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown USB_DIR_IN Endpoint on device!");
                    }
                } else {
                    // A later OUT endpoint with the same number replaces the one stored earlier.
                    switch(ep.getEndpointNumber()) {
                        case CONFIG_WRITE_ENDPOINT_ID:
                            configWriteEndpoint = ep;
                            break;
                        case FILEIO_WRITE_ENDPOINT_ID:
                            fileioWriteEndpoint = ep;
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown USB_DIR_OUT Endpoint on device! nr " + ep.getEndpointNumber());
                    }
                }
            }
        }
        // A missing file I/O write endpoint marks the device unusable: the delegate is told, but
        // no exception is thrown and no stop signals are sent.
        if (fileioWriteEndpoint == null) {
            delegate.onCommunicationAvailabilityChange(false);
        } else {
            // Make sure the frame and file streams are stopped until connect() is called
            stopCommunication(ProtocolType.FRAME);
            stopCommunication(ProtocolType.FILEIO);
        }


    }

    /**
     * Simulated device constructor
     */
    public UsbCommunicator(Delegate delegate) {
        // Leaves connection and every endpoint null; the paths that check mIsSimulated skip them,
        // and connectSimulatedDevice starts the native simulator instead.
        Log.i(LOG_TAG, "Simulated device constructor");
        mDelegate = delegate;
        mIsSimulated = true;
    }

    /**
     * A second call is ignored while connected. File I/O is started before the poll thread exists,
     * so its first read is already queued when the loop begins waiting; frames stay off until
     * startFrames().
     */
    public void connect() {
        if (!connected) {
            connected = true;
            mDelegate.onCommunicationAvailabilityChange(true);
            startCommunication(ProtocolType.FILEIO);
            pollEndpoints();
        }
    }

    /**
     * Starts a new thread each time connect() moves from disconnected to connected; that thread
     * runs the requestWait() loop and makes every delegate data callback.
     */
    private void pollEndpoints() {
        // Continuously poll while connected
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("configReadRequest", "Starting configReadRequest poll loop...");
                // Initialize the readRequest
                synchronized (configReadRequest) {
                    // The configuration channel is queued once here and then re-queued after every
                    // completion without condition, unlike frames and file I/O.
                    configBuffer.clear();
                    configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                }
                while (connected) {
                    // Block until a request is returned
                    UsbRequest readyRequest;
                    try {
                        // requestWait() blocks until any request queued on this connection
                        // completes; an exception counts as a lost device, so the connection is
                        // closed, the delegate is told and the thread ends.
                        readyRequest = connection.requestWait();
                    } catch (Exception e) {
                        connection.close();
                        connected = false;
                        mDelegate.onCommunicationAvailabilityChange(false);
                        return;
                    }
                    // Handling the result under the lock keeps pause() and toggleCommunication()
                    // from clearing or queueing a buffer mid-copy; the connected check discards a
                    // request returned after pause() ran while this thread was blocked.
                    synchronized (configReadRequest) {
                        if(!connected){
                            return;
                        } else if (readyRequest == configReadRequest) {
                            // The buffer position after completion is the received length: 37
                            // bytes leave position 37, flip() sets limit 37 and position 0, and
                            // get() copies exactly those 37 bytes.
                            byte[] data = new byte[configBuffer.position()];

                            configBuffer.flip();  // Set limit to current position, and position to 0
                            configBuffer.get(data);
                            // Empty completions are not passed on, but the request is still queued
                            // again below.
                            if (data.length > 0) {
                                Log.d(LOG_TAG, "Data: " + new String(data, Charset.defaultCharset()));
                                mDelegate.onDataReceived(data, ProtocolType.CONFIGURATION);
                            }

                            configBuffer.clear();
                            configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                        } else if (readyRequest == frameReadRequest) {
                            byte[] data = new byte[frameBuffer.position()];

                            frameBuffer.flip();
                            frameBuffer.get(data);
                            if (data.length > 0)
                                mDelegate.onDataReceived(data, ProtocolType.FRAME);
                            // Frame and file reads are re-queued only while their expect flag is
                            // set, so a stop takes effect once the outstanding read has completed.
                            if (expectFrameData)
                                frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE); // To keep queue full
                            frameBuffer.clear();
                        } else if (readyRequest == fileioReadRequest) {
                            byte[] data = new byte[fileBuffer.position()];

                            fileBuffer.flip();
                            fileBuffer.get(data);
                            if (data.length > 0)
                                mDelegate.onDataReceived(data, ProtocolType.FILEIO);
                            fileBuffer.clear();
                            if (expectFileData)
                                fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE); // To keep queue full
                        }
                    }
                }
            }
        }).start();
    }

    public void connectSimulatedDevice() {
        startSimulator();
    }

    /**
     * Interrupt the communication between the FLIR camera and the Android device
     */
    public void pause() {
        // Everything runs under the buffer lock so the poll thread cannot re-queue between the
        // stop signals and the cancels; the nested locks taken by toggleCommunication are the same
        // reentrant monitor. Clearing connected before cancelling lets the loop discard whatever
        // the cancels return.
        if (connected) {
            synchronized (configReadRequest) {
                stopFrames();
                stopCommunication(ProtocolType.FILEIO);
                connected = false;
                configReadRequest.cancel();
                configBuffer.clear();
                fileioReadRequest.cancel();
                frameReadRequest.cancel();
            }
            mDelegate.onCommunicationAvailabilityChange(false);
        }
    }

    /**
     * Stops the simulator, or pauses and closes the USB connection
     */
    public void close() {
        // For a real device, pause() stops the streams and cancels requests while the connection
        // is still open, and only then is the connection closed.
        if (mIsSimulated) {
            stopSimulator();
        } else if (connection != null) {
            pause();
            connection.close();
            mDelegate.onCommunicationAvailabilityChange(false);
            Log.d(LOG_TAG, "Connection closed.");
        }
    }

    void stopFrames() {
        stopCommunication(ProtocolType.FRAME);
    }
    void startFrames() {
        startCommunication(ProtocolType.FRAME);
    }


    public void stopCommunication(ProtocolType protocolType) {
        toggleCommunication(protocolType, false);
    }
    public void startCommunication(ProtocolType protocolType) {
        toggleCommunication(protocolType, true);
    }

    public void sendFileioData(byte[] data) {
        sendDataToDevice(data, ProtocolType.FILEIO);
    }
    public void sendConfigData(byte[] data) {
        sendDataToDevice(data, ProtocolType.CONFIGURATION);
    }
    /**
     * In simulated mode only configuration data reaches native code and file I/O data is dropped
     * silently; on hardware, FRAME has no write endpoint, so it is logged and ignored.
     */
    public void sendDataToDevice(byte[] data, ProtocolType protocolType) {
        if (mIsSimulated) {
            switch (protocolType) {
                case CONFIGURATION:
                    sendConfigDataToSimulatedDevice(data);
                    break;
                default:
                    break;
            }
            return;
        }
        UsbEndpoint ep;
        switch (protocolType) {
            case CONFIGURATION:
                ep = configWriteEndpoint;
                break;
            case FILEIO:
                ep = fileioWriteEndpoint;
                break;
            default:
                Log.w(LOG_TAG, "Attempted to send data on unsupported protocol!");
                return;
        }
        sendData(ep, data, data.length);
    }

    /*NATIVE CALLS*/
    private native void startSimulator();
    private native void stopSimulator();
    native void sendConfigDataToSimulatedDevice(byte[] data);

    /**
     * Send data on a specific USB endpoint. This does not fail gracefully if a USB endpoint cannot
     * be reached. Use this internally.
     * @param ep USB endpoint to send the data on
     * @param data bytes to send
     * @param length number of bytes from data to send
     */
    private void sendData(UsbEndpoint ep, byte[] data, int length) {
        Log.d(LOG_TAG, "Sending " + length + " bytes on EP" + ep.getEndpointNumber());
        // Loops until length bytes are accepted, resuming each bulkTransfer at offset bytesSent
        // with a 500 ms timeout; 10000 bytes taken as 4096 and then 5904 need two passes. A zero
        // or negative result stops with only a warning, and the caller is not told how much was
        // sent.
        int bytesSent = 0;
        // Holding the connection lock keeps bulk and control transfers from different threads from
        // interleaving.
        synchronized (connection) {
            while (bytesSent < length) {
                int result = connection.bulkTransfer(ep, data, bytesSent, length - bytesSent, 500);
                if (result > 0) {
                    Log.d(LOG_TAG, "Bulk transfer sent " + result + " bytes on Endpoint " + ep.getEndpointNumber());
                    bytesSent += result;
                } else {
                    Log.w(LOG_TAG, "Bulk Transfer Failed on Endpoint " + ep.getEndpointNumber());
                    break;
                }
            }
        }
    }
    /**
     * Specify the communication to start or stop
     * @param protocolType CONFIGURATION, FILEIO or FRAME
     * @param start Start the communication on the requested interface, or STOP it?
     */
    private void toggleCommunication(ProtocolType protocolType, boolean start) {
        // A simulated device has no interfaces to switch, so no flag changes and nothing is sent.
        if (mIsSimulated) {
            return;
        }
        // Send a "set interface" packet to indicate start or stop
        int interfaceId = -1;
        switch (protocolType) {
            case CONFIGURATION:
                Log.w(LOG_TAG, "Configuration Protocol cannot be started or stopped.");
                return;
            case FRAME:
                // The flag is set before queueing, and the poll thread reads it under the same
                // lock, so re-queueing begins from the first completion; a stop only clears the
                // flag and queues nothing.
                expectFrameData = start;
                synchronized (configReadRequest) {
                    if (expectFrameData) {
                        frameBuffer.clear();
                        frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                    }
                }
                // Interface 2 carries frames and interface 1 file I/O; the id goes into the index
                // field of the control request.
                interfaceId = 2;
                break;
            case FILEIO:
                expectFileData = start;
                synchronized (configReadRequest) {
                    if (expectFileData) {
                        fileBuffer.clear();
                        fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
                    }
                }
                interfaceId = 1;
                break;
            default:
                return;
        }
        synchronized(connection) {
            // Request type 0x01 is a standard host-to-device request addressed to an interface, so
            // SET_INTERFACE selects alternate setting 1 to start or 0 to stop interfaceId; the
            // result is only logged and is negative on failure.
            int res = connection.controlTransfer(0x01, SET_INTERFACE, start ? 1 : 0, interfaceId, null, 0, CTRL_TRANSFER_TIMEOUT);
            Log.d(LOG_TAG, "Result from control transfer: " + res);
        }
    }
}
