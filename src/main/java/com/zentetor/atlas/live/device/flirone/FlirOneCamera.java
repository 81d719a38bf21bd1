/*
 * USB camera that drives a UsbDriver and hands its traffic to native code. connect initialises the
 * native side, stores the client callback and opens the driver with internalCallback.
 * internalCallback relays link changes and errors to the client as ConnectionStatus values, and
 * passes each received buffer to processFrameData together with its protocol's ordinal. disconnect
 * closes the driver if one exists and releases the native side. While SIMULATE is set, received
 * buffers are also counted to raise a data-less frame notification.
 */
package com.zentetor.atlas.live.device.flirone;

import android.content.Context;

import com.zentetor.atlas.live.device.ConnectionStatus;
import com.zentetor.atlas.live.device.UsbCamera;
import com.zentetor.atlas.live.discovery.deviceinfo.CameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.ConnectionInterface;
import com.zentetor.atlas.live.discovery.deviceinfo.UsbCameraInfo;
import com.zentetor.atlas.log.AtlasLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

/**
 * Implementation of FLIR ONE device support.
 */
public class FlirOneCamera extends UsbCamera {

    private static final String TAG = FlirOneCamera.class.getSimpleName();

    /**
     * Simulates reception of the frames.
     */
    private static final boolean SIMULATE = true;

    private UsbDriver driver;

    /**
     * Set by connect. The internal callback dereferences it, so connect must run before the driver
     * can report anything.
     */
    private UsbTransferCallback clientCallback;

    private final InternalUsbTransportLayerCallback internalCallback = new InternalUsbTransportLayerCallback() {

        @Override
        public void onCommunicationAvailabilityChange(boolean isConnected) {
            AtlasLog.d(TAG, "onCommunicationAvailabilityChange(): " + isConnected);
            // A normal drop has no reason, so one that onError left on the shared constant is
            // cleared first.
            if (!isConnected) {
                setReason(ConnectionStatus.DISCONNECTED, null, null);
            }
            clientCallback.onConnectionStatusChanged(isConnected ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED);
        }

        @Override
        public void onDataReceived(byte[] data, ProtocolType protocolType) {
            AtlasLog.d(TAG, "Data (" + protocolType.name() + "): " + new String(data, Charset.defaultCharset()));

            // The enum ordinal is what the native code receives, so reordering ProtocolType
            // changes the index it sees: CONFIGURATION 0, FILE_IO 1, FRAME 2.
            processFrameData(data, protocolType.ordinal());

            simulateReceivingFrames();
        }

        @Override
        public void onError(String message) {
            AtlasLog.d(TAG, "onError(): " + message);

            ConnectionStatus status = ConnectionStatus.DISCONNECTED;

            // If reflection fails, DISCONNECTED is still reported, only without a reason.
            setReason(status, ConnectionStatus.StatusDetails.FAILED_TO_CONNECT, message);

            clientCallback.onConnectionStatusChanged(status);
        }

        /**
         * setReason is package-private on ConnectionStatus, so it is reached by reflection.
         */
        private void setReason(ConnectionStatus status, ConnectionStatus.StatusDetails reason, String message) {
            try {
                // getDeclaredMethod finds only methods declared on status's own runtime class, not
                // inherited ones. setAccessible(true) lets invoke pass the package-private access.
                Method privateSetReasonMethod = status.getClass().getDeclaredMethod("setReason", ConnectionStatus.StatusDetails.class, String.class);
                privateSetReasonMethod.setAccessible(true);
                privateSetReasonMethod.invoke(status, reason, message);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Counts received buffers for the simulated frame signal. It is only touched when SIMULATE is
     * true.
     */
    private int framesCounter = 0;

    public FlirOneCamera(UsbCameraInfo cameraInfo, Context context) {
        super(cameraInfo, context);
    }

    /**
     * The native side is initialised and clientCallback is stored before the driver is built.
     * driver.connect reports errors and the connected state through internalCallback on this same
     * thread, and its poll thread then delivers data to processFrameData.
     */
    public void connect(UsbTransferCallback callback) {
        initNative();
        clientCallback = callback;

        driver = new UsbDriver(mContext, getDeviceInfo().getDevice(), internalCallback);
        driver.connect();
    }

    public void disconnect() {
        // driver is null if connect was never called. releaseNative still runs in that case.
        if (driver != null) {
            driver.disconnect();
        }

        releaseNative();
    }

    @Override
    protected void createStreams() {
        CameraInfo deviceInfo = getDeviceInfo();

        if (deviceInfo.connectionInterface == ConnectionInterface.USB) {
            UsbCameraInfo usbDeviceInfo = (UsbCameraInfo) deviceInfo;

            deviceInfo.getSupportedStreamFormats();
        }
    }

    private void simulateReceivingFrames() {
        if (SIMULATE) {
            framesCounter++;

            // The check comes after the increment, so the 11th buffer raises the counter to 11,
            // fires one notification and resets it to 0. That gives one signal per 11 buffers.
            if (framesCounter > 10) {
                framesCounter = 0;
                jFrameReceived(null);
            }
        }
    }

    /**
     * frameData is ignored, and the client always receives null.
     */
    private void jFrameReceived(byte[] frameData) {
        clientCallback.onDataReceived(null);
    }

    private native void initNative();

    private native void releaseNative();

    private native void processFrameData(byte[] data, int protocolTypeIndex);
}
