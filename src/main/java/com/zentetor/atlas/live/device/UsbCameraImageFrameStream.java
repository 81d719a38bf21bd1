package com.zentetor.atlas.live.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.zentetor.atlas.image.VisualImage;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;
import com.zentetor.atlas.live.discovery.deviceinfo.UsbCameraInfo;

/**
 * Stream for image data using the USB controller.
 */
class UsbCameraImageFrameStream  extends CameraImageFrameStream {
	
	/**
	 * Android context.
	 */
	private final Context mContext;

	/**
     * Initializes the stream with given streamFormat, deviceInfo and context.
	 * 
	 * @param streamFormat
	 *            format of stream.
	 * @param deviceInfo
	 *            device information.
	 * @param context
	 *            context of application.
	 */
	public UsbCameraImageFrameStream(final StreamFormat streamFormat, final UsbCameraInfo deviceInfo, final Context context) {
		super(streamFormat, deviceInfo);
		
		mContext = context;

	}
	
	/**
	 * Connect to the camera.
	 */
	private native void connectNative(final int vendorId, final int productId);

	/**
	 * Create device instance in native layer.
	 */
	private native void createDevice(final int vendorId, final int productId, final String deviceName, final String manufactureName, int fileDescriptor);
	
	/**
	 * Disconnect camera.
	 */
	private native void disconnectNative(final int vendorId, final int productId);

	/**
	 * Dispose of device instance in native layer.
	 */
	private native void disposeDevice(final int vendorId, final int productId, final String deviceName);
	
	/**
	 * Forward camera status from the native layer to the listener.
	 */
	@SuppressWarnings("unused")
	private void jConnectionStatusChanged(final ConnectionStatus status) {
		// Invoked from native code. The listener is null until open has run.
		mOnConnectionStatusChangedListener.onConnectionStatusChanged(status);
	}

	/**
	 * Notify listener that a frame has been grabbed into the image.
	 * <p>This method gets invoked from native JNI layer.</p>
	 */
	@SuppressWarnings("unused")
	private void jFrameReady() {
		// rawBuffer is always null on this path. The image is the same mImage instance whose data
		// native code refreshed.
		mOnFrameDataReceivedListener.onDataReceived(null, mImage, getStreamFormat());
	}
	
    /**
     * @see com.zentetor.atlas.live.device.ImageFrameStream#close()
     */
	@Override
    public void close() {
    	// Teardown runs in the reverse order of open: stop grabbing, disconnect, then dispose the
    	// native instance. Native calls are keyed by vendor and product ID.
    	final UsbDevice usbDevice = getDeviceInfo().getDevice();
        stopGrabbingNative(usbDevice.getVendorId(), usbDevice.getProductId());
        disconnectNative(usbDevice.getVendorId(), usbDevice.getProductId());
        disposeDevice(usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getDeviceName());
	}
	
    /**
     * @see com.zentetor.atlas.live.device.CameraImageFrameStream#getDeviceInfo()
     */
	@Override
    public UsbCameraInfo getDeviceInfo() {
        return (UsbCameraInfo) mDeviceInfo;
    }

    /**
     * @see com.zentetor.atlas.live.device.ImageFrameStream#isGrabbing()
     */
	@Override
    public boolean isGrabbing() {
        return isGrabbingNative();
    }

    /**
     * Check that native code is currently grabbing images.
     * 
     * @return true if native code is grabbing image.
     */
    public native boolean isGrabbingNative();

    /**
     * @see com.zentetor.atlas.live.device.ImageFrameStream#open(OnFrameDataReceivedListener, OnConnectionStatusChangedListener)
     */
	@Override
    public synchronized void open(final OnFrameDataReceivedListener eventListener, final OnConnectionStatusChangedListener connectionStatusListener) {

		// Listeners are stored before the native calls so that callbacks fired once grabbing
		// starts find them set.
		mOnFrameDataReceivedListener = eventListener;
		mOnConnectionStatusChangedListener = connectionStatusListener;
		
		final UsbDevice usbDevice = getDeviceInfo().getDevice();
		createDevice(usbDevice.getVendorId(), usbDevice.getProductId(), usbDevice.getDeviceName(),
				usbDevice.getManufacturerName(), getDeviceInfo().getFileDescriptor());
		// The native connection must exist before grabbing is started below.
		connectNative(usbDevice.getVendorId(), usbDevice.getProductId());
		
		// mImage must be a VisualImage, or the cast throws ClassCastException. Native code writes
		// each frame into this image.
		startGrabbingNative((VisualImage)mImage, usbDevice.getVendorId(), usbDevice.getProductId());
	}
	
	/**
	 * Tell camera to start grabbing actual images.
	 */
	private native void startGrabbingNative(final VisualImage image,  final int vendorId, final int productId);
	
	/**
	 * Tell camera to stop grabbing images.
	 */
	private native void stopGrabbingNative(final int vendorId, final int productId);
}
