/*
 * Manages the USB link to a thermal camera and bridges it to a native layer. connect() registers a
 * detach receiver, picks the first attached device with the matching vendor id and, if permission
 * is already granted, opens it through UsbCommunicator; link changes and incoming bytes go to
 * native methods. The private j-prefixed methods take int ordinals and either hand out frame
 * buffers from a ring of ten frames or post device events to the main thread. jNativeReady creates
 * the device object and starts frames; disconnect bumps a generation counter so a ready callback
 * still queued is ignored.
 */
package com.zentetor.flirone.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;

import java.lang.reflect.Array;
import java.util.HashMap;

final class DeviceConnection implements UsbCommunicator.Delegate {
    /**
     * Codes for measurement shapes exchanged with the native layer; jGetMeasurement maps each code
     * to a measurement class, and codes outside 0 to 3 yield null.
     */
    private static final int NATIVE_BOX = 1;
    private static final int NATIVE_CIRCLE = 2;
    private static final int NATIVE_LINE = 3;
    private static final int NATIVE_SPOT = 0;
    private static final String TAG = DeviceConnection.class.getSimpleName();
    /**
     * The vendor id is the only test in isFlirOne, so any device from that vendor matches,
     * whatever its product id.
     */
    private static final int USB_VENDOR_ID = 2507;
    private UsbCommunicator mCommunicator;
    private Context mContext;
    private FlirOneDeviceImpl mDevice;
    private UsbDeviceConnectionReceiver mDeviceReceiver;
    private Handler mUiHandler;
    /**
     * Ring of recent frames. The current index starts at 0 while slot 0 is still null, and the
     * first jCreateFrame fills slot 1, so jCreateFrame must run before any buffer getter that
     * calls getCurrentFrame().
     */
    private MonarchFrameImpl[] mFrames = new MonarchFrameImpl[10];
    private int mCurrentFrameIndex = 0;
    /**
     * Volatile because callbacks from the USB and native side read it while the main thread writes
     * it in jNativeReady.
     */
    private volatile boolean mIsConnected = false;
    /**
     * Advanced on every disconnect, so that a ready callback posted earlier can tell it is stale.
     */
    private volatile int mConnectionGeneration = 0;

    private final class UsbDeviceConnectionReceiver extends BroadcastReceiver {
        private UsbDeviceConnectionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
            if (device == null) {
                return;
            }
            if (!DeviceConnection.this.isFlirOne(device)) {
                return;
            }
            // disconnect(false) leaves this receiver registered, so a later connect() does not
            // register a second one.
            if (TextUtils.equals(action, "android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                DeviceConnection.this.disconnect(false);
            }
        }
    }

    public DeviceConnection(Context context) {
        this.mContext = context.getApplicationContext();
        this.mUiHandler = new Handler(Looper.getMainLooper());
    }

    private void connect(UsbDevice device) {
        UsbManager usbManager = (UsbManager) this.mContext.getSystemService("usb");
        // openDevice yields null when the device cannot be opened; the method then returns
        // quietly, and connect() still reports true because a device was found.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            return;
        }
        try {
            this.mCommunicator = new UsbCommunicator(device, connection, this);
            this.mCommunicator.connect();
        } catch (Exception e) {
            e.printStackTrace();
            connection.close();
        }
    }

    private UsbDevice findDevice() {
        UsbManager usbManager = (UsbManager) this.mContext.getSystemService("usb");
        if (usbManager == null) {
            return null;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // HashMap order is unspecified, so with several matching devices attached, which one is
        // returned is not defined.
        for (UsbDevice usbDevice : deviceList.values()) {
            if (isFlirOne(usbDevice)) {
                return usbDevice;
            }
        }
        return null;
    }

    private int getFrameIndex(int i) {
        // The double modulo keeps negative inputs in range: with 10 slots, -1 gives (-1 + 10) % 10
        // = 9, and 10 gives 0.
        return (i % this.mFrames.length + this.mFrames.length) % this.mFrames.length;
    }

    private Object getOldFrameData(FrameFormat frameFormat) {
        // Reads the slot after the current one, the oldest in the ring, whose buffers are recycled
        // into the current frame. The older frame keeps a reference to the same buffer, so a frame
        // already delivered has its data overwritten about ten frames later.
        int frameIndex = getFrameIndex(this.mCurrentFrameIndex + 1);
        if (this.mFrames[frameIndex] == null) {
            return null;
        }
        return this.mFrames[frameIndex].getFrameData(frameFormat);
    }

    private boolean isFlirOne(UsbDevice usbDevice) {
        return usbDevice.getVendorId() == USB_VENDOR_ID;
    }

    private Bitmap jCreateBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private void jCreateFrame() {
        int frameIndex = getFrameIndex(this.mCurrentFrameIndex + 1);
        this.mFrames[frameIndex] = new MonarchFrameImpl();
        this.mCurrentFrameIndex = frameIndex;
    }

    private void jDidFinishCapturingPhoto(int status) {
        if (!isConnected()) {
            return;
        }
        // status must be a valid CaptureStatus ordinal in the same order as the native side, or
        // values()[status] throws ArrayIndexOutOfBoundsException.
        final CaptureStatus captureStatus = CaptureStatus.values()[status];
        this.mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceConnection.this.mDevice.onPhotoCaptured(captureStatus);
            }
        });
    }

    private void jDidReceiveFrame() {
        if (!isConnected()) {
            return;
        }
        final MonarchFrameImpl frame = getCurrentFrame();
        this.mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The current frame is taken when the runnable is posted, not when it runs, so a
                // frame created in between is not delivered here.
                DeviceConnection.this.mDevice.onFrameReceived(frame);
            }
        });
    }

    private void jForceFFCCallback(final boolean success) {
        if (!isConnected()) {
            return;
        }
        this.mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceConnection.this.mDevice.onCalibrationPerformed(success);
            }
        });
    }

    private void jFrameStreamControlRequest(boolean start) {
        // Unlike the other callbacks there is no connection check, so mCommunicator must already
        // be set.
        if (start) {
            this.mCommunicator.startFrames();
        } else {
            this.mCommunicator.stopFrames();
        }
    }

    private Bitmap jGetFrameBitmap(int format, int width, int height) {
        FrameFormat frameFormat = FrameFormat.values()[format];
        Bitmap bitmap = null;
        Object oldFrameData = getOldFrameData(frameFormat);
        if (oldFrameData != null) {
            Bitmap oldBitmap = (Bitmap) oldFrameData;
            // The old bitmap is reused only when its size matches exactly; otherwise a new
            // ARGB_8888 bitmap is created, and either way it is recorded on the current frame.
            if (oldBitmap.getWidth() == width && oldBitmap.getHeight() == height) {
                bitmap = oldBitmap;
            }
        }
        if (bitmap == null) {
            bitmap = jCreateBitmap(width, height);
        }
        getCurrentFrame().setFrameData(frameFormat, bitmap);
        return bitmap;
    }

    private Object jGetFrameData(int format, int length) {
        FrameFormat frameFormat = FrameFormat.values()[format];
        Object oldFrameData = getOldFrameData(frameFormat);
        // Array.getLength accepts any array type, primitive arrays included. When no reusable
        // array of exactly length elements exists, null is both stored on the current frame and
        // returned; no new array is created here.
        if (oldFrameData != null && Array.getLength(oldFrameData) != length) {
            oldFrameData = null;
        }
        getCurrentFrame().setFrameData(frameFormat, oldFrameData);
        return oldFrameData;
    }

    private Measurement jGetMeasurement(int type, int id) {
        Class cls;
        switch (type) {
            case NATIVE_SPOT:
                cls = SpotMeasurement.class;
                break;
            case NATIVE_BOX:
                cls = RectMeasurement.class;
                break;
            case NATIVE_CIRCLE:
                cls = CircleMeasurement.class;
                break;
            case NATIVE_LINE:
                cls = LineMeasurement.class;
                break;
            default:
                return null;
        }
        for (Measurement measurement : this.mDevice.getMeasurements()) {
            // Both the id and the class must match, so a spot and a rectangle sharing an id are
            // still told apart.
            if (measurement.getId() == id && cls.isInstance(measurement)) {
                return measurement;
            }
        }
        return null;
    }

    private Bitmap[] jGetPreviewArray(int length) {
        // An existing array is reused whatever its length. length sizes only a newly created one.
        Bitmap[] previewArray = (Bitmap[]) getOldFrameData(FrameFormat.PALETTE_PREVIEW);
        if (previewArray == null) {
            previewArray = new Bitmap[length];
        }
        getCurrentFrame().setFrameData(FrameFormat.PALETTE_PREVIEW, previewArray);
        return previewArray;
    }

    private void jNativeReady() {
        // The generation is captured when the runnable is posted. Example: it reads 3, disconnect
        // raises it to 4 before the runnable runs, and the runnable returns without creating a
        // device.
        final int generation = this.mConnectionGeneration;
        this.mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != DeviceConnection.this.mConnectionGeneration) {
                    return;
                }
                // mDevice is assigned before mIsConnected is set, so any callback that passes
                // isConnected() finds a device. A failed calibration load only shows a toast;
                // frames still start and the connection is announced.
                DeviceConnection.this.mDevice = new FlirOneDeviceImpl(DeviceConnection.this.mContext);
                DeviceConnection.this.mIsConnected = true;
                if (!DeviceConnection.this.readCalibrationData()) {
                    Toast.makeText(DeviceConnection.this.mContext, AppResources.StringResources.error_load_calib, Toast.LENGTH_SHORT).show();
                }
                DeviceConnection.this.startFrames();
                FlirOne.deviceDidConnect(DeviceConnection.this.mDevice);
            }
        });
    }

    private void jNotifyDisconnected() {
        // Unlike disconnect(), this neither bumps the generation nor closes the communicator.
        onDeviceLost();
    }

    private void jPanoramaCompleted(Bitmap bitmap) {
    }

    private void jPanoramaProgressUpdated(float progress) {
    }

    private void jPanoramaStatusUpdated(int i) {
    }

    private void jSendDataToDevice(byte[] data, int protocolType) {
        // mIsConnected turns true only once the ready runnable has run on the main thread, so data
        // sent before then is dropped.
        if (!isConnected()) {
            return;
        }
        this.mCommunicator.sendDataToDevice(data, UsbCommunicator.ProtocolType.values()[protocolType]);
    }

    private void jTuningStateDidChange(int state) {
        if (!isConnected()) {
            return;
        }
        final TuningState tuningState = TuningState.values()[state];
        this.mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceConnection.this.mDevice.onTuningStateChanged(tuningState);
            }
        });
    }

    private void onDeviceLost() {
        Logme.d(TAG, "onDeviceLost()");
        this.mIsConnected = false;
        // The device is released on the calling thread while the disconnect notice is posted to
        // the main thread. mDevice is not cleared, but getDevice() hides it once mIsConnected is
        // false.
        if (this.mDevice != null) {
            this.mDevice.release();
        }
        this.mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                FlirOne.deviceDidDisconnect();
            }
        });
    }

    private void registerConnectionReceiver() {
        this.mDeviceReceiver = new UsbDeviceConnectionReceiver();
        this.mContext.registerReceiver(this.mDeviceReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"));
    }

    /**
     * No permission is requested here: without an existing grant the device is only logged and
     * left unopened.
     */
    private void requestDevicePermission(UsbDevice usbDevice) {
        UsbManager usbManager = (UsbManager) this.mContext.getSystemService("usb");
        if (usbManager.hasPermission(usbDevice)) {
            connect(usbDevice);
            return;
        }
        Logme.e(TAG, "requestDevicePermission(): device has no permission! : " + usbDevice);
    }

    /**
     * Returns true whenever a matching device is attached, even if permission is missing or
     * opening fails.
     */
    public boolean connect() {
        if (this.mDeviceReceiver == null) {
            registerConnectionReceiver();
        }
        UsbDevice device = findDevice();
        if (device != null) {
            requestDevicePermission(device);
        }
        return device != null;
    }

    native void deviceConnectionDidChange(boolean available);

    public void disconnect(boolean stopListening) {
        Logme.d(TAG, "disconnect() stopListening=" + stopListening);
        // The generation is bumped first so that a ready runnable already queued is ignored.
        // Frames are stopped before the communicator is closed, and the receiver is removed only
        // when stopListening is true, so a detach keeps listening for later devices.
        this.mConnectionGeneration++;
        if (this.mCommunicator != null) {
            stopFrames();
            this.mCommunicator.close();
        }
        if (this.mIsConnected) {
            onDeviceLost();
        }
        if (this.mDeviceReceiver != null && stopListening) {
            this.mContext.unregisterReceiver(this.mDeviceReceiver);
            this.mDeviceReceiver = null;
        }
    }

    /**
     * Returns null until the first jCreateFrame, since slot 0 is empty at the start.
     */
    MonarchFrameImpl getCurrentFrame() {
        return this.mFrames[this.mCurrentFrameIndex];
    }

    public Device getDevice() {
        if (!isConnected()) {
            return null;
        }
        return this.mDevice;
    }

    protected boolean isConnected() {
        return this.mIsConnected;
    }

    @Override
    public void onCommunicationAvailabilityChange(boolean available) {
        deviceConnectionDidChange(available);
    }

    @Override
    public void onDataReceived(byte[] data, UsbCommunicator.ProtocolType protocolType) {
        // The ordinal is sent as an int. Native code must return the same ordering, because
        // jSendDataToDevice maps it back with values()[protocolType].
        receivedIncomingData(data, protocolType.ordinal());
    }

    native boolean readCalibrationData();

    native void receivedIncomingData(byte[] data, int protocolType);

    /**
     * Uses a communicator with no USB device and registers no detach receiver, so only
     * disconnect() ends a simulated session.
     */
    public void simulate() {
        this.mCommunicator = new UsbCommunicator(this);
        this.mCommunicator.connectSimulatedDevice();
    }

    native void startFrames();

    native void stopFrames();
}
