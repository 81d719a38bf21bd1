package com.zentetor.atlas.live.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.zentetor.atlas.image.ThermalImage;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;
import com.zentetor.atlas.live.discovery.deviceinfo.UsbCameraInfo;

	/**
	 * Implementation of <seealso cref="com.zentetor.atlas.live.data.ImageFrameStream"/> class for USB thermal cameras.
	 */
	@SuppressWarnings("JniMissingFunction")
	class UsbThermalImageFrameStream extends CameraImageFrameStream {

		private final Context mContext;

		public UsbThermalImageFrameStream(StreamFormat streamFormat, UsbCameraInfo deviceInfo, Context context) {
			super(streamFormat, deviceInfo);
			mContext = context;
		}

		@Override
		public UsbCameraInfo getDeviceInfo() {
			return (UsbCameraInfo) mDeviceInfo;
		}

		/**
		 * Listeners are stored before the native calls because the native side reports back
		 * through jConnectionStatusChanged and jFrameReady, which read them. The device is
		 * addressed by vendor and product id; it is created, connected, then grabbed from.
		 */
		@Override
		public synchronized void open(OnFrameDataReceivedListener receivedListener, OnConnectionStatusChangedListener statusChangedListener) {
			mOnFrameDataReceivedListener = receivedListener;
			mOnConnectionStatusChangedListener = statusChangedListener;

			UsbDevice device = getDeviceInfo().getDevice();

			// The native device is created first, as close disposes of it last.
			createDevice(device.getVendorId(), device.getProductId(), device.getDeviceName(), device.getProductName(), getDeviceInfo().getFileDescriptor());
			connectNative(device.getVendorId(), device.getProductId());
			startGrabbingNative((ThermalImage) mImage, device.getVendorId(), device.getProductId());
		}

		/**
		 * Teardown runs in the reverse order of open. Grabbing stops, then the device disconnects,
		 * then it is disposed using vendor id, product id and device name.
		 */
		@Override
		public void close() {
			UsbDevice device = getDeviceInfo().getDevice();

			stopGrabbingNative(device.getVendorId(), device.getProductId());
			disconnectNative(device.getVendorId(), device.getProductId());
			disposeDevice(device.getVendorId(), device.getProductId(), device.getDeviceName());
		}

		@Override
		public boolean isGrabbing() {
			return isGrabbingNative();
		}

		/**
		 * Nothing in the Java code here calls this method. The native side reaches it by name, so
		 * it must keep its name and signature.
		 */
		private void jConnectionStatusChanged(ConnectionStatus status) {
			mOnConnectionStatusChangedListener.onConnectionStatusChanged(status);
		}

		/**
		 * Every frame arrives in the same mImage instance that open passed to startGrabbingNative,
		 * with null as the first argument.
		 */
		private void jFrameReady() {
			mOnFrameDataReceivedListener.onDataReceived(null, mImage, getStreamFormat());
		}

		private native void startGrabbingNative(ThermalImage image, int vid, int pid);

		private native void stopGrabbingNative(int vid, int pid);

		private native void createDevice(int vid, int pid, String deviceName, String deviceProductName, int deviceSerial);

		private native void connectNative(int vid, int pid);

		private native void disconnectNative(int vid, int pid);

		private native void disposeDevice(int vid, int pid, String uniqueID);

		public native boolean isGrabbingNative();

	}
