/*
 * Bridges a network camera's native frame grabber to the stream listeners. open stores both
 * listeners, creates the native device from the IP and MAC address, then starts grabbing into the
 * VisualImage held in mImage. close stops grabbing and then disposes of the device, the reverse
 * order. The native side calls back into jConnectionStatusChanged and jFrameReady, which forward
 * to the stored listeners.
 */
package com.zentetor.atlas.live.device;

import com.zentetor.atlas.image.VisualImage;
import com.zentetor.atlas.live.discovery.deviceinfo.NetworkCameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;

/**
 * Implementation of <seealso cref="com.zentetor.atlas.live.data.ImageFrameStream"/> class for Wi-Fi cameras.
 */
@SuppressWarnings("JniMissingFunction")
class WifiCameraImageFrameStream extends CameraImageFrameStream {

	public WifiCameraImageFrameStream(StreamFormat streamFormat, NetworkCameraInfo deviceInfo) {
		super(streamFormat, deviceInfo);
	}

	@Override
	public NetworkCameraInfo getDeviceInfo() {
		return (NetworkCameraInfo) mDeviceInfo;
	}

	@Override
	public synchronized void open(OnFrameDataReceivedListener frameDataReceivedListener, OnConnectionStatusChangedListener connectionStatusChangedListener) {
		// The listeners are set before any native call because the native callbacks read these
		// fields.
		mOnFrameDataReceivedListener = frameDataReceivedListener;
		mOnConnectionStatusChangedListener = connectionStatusChangedListener;

		// The native device is created first, as close disposes of it last.
		createDevice(getDeviceInfo().getIpAddress(), getDeviceInfo().getMacAddress());
		startGrabbingNative(getDeviceInfo().getIpAddress(), (VisualImage) mImage);
	}

	@Override
	public void close() {
		stopGrabbingNative(getDeviceInfo().getIpAddress());
		disposeDevice(getDeviceInfo().getIpAddress(), getDeviceInfo().getMacAddress());
	}

	@Override
	public boolean isGrabbing() {
		// The IP address selects which native device is asked.
		return isGrabbingNative(getDeviceInfo().getIpAddress());
	}

	private void jConnectionStatusChanged(ConnectionStatus connectionStatus) {
		mOnConnectionStatusChangedListener.onConnectionStatusChanged(connectionStatus);
	}

	/**
	 * No frame bytes are passed here: the first argument is always null, and listeners read the
	 * pixels from mImage, which the native grabber fills.
	 */
	private void jFrameReady() {
		mOnFrameDataReceivedListener.onDataReceived(null, mImage, getStreamFormat());
	}

	private native void startGrabbingNative(String ipAddress, VisualImage image);

	private native void stopGrabbingNative(String ipAddress);

	private native void createDevice(String ipAddress, String macAddress);

	private native void disposeDevice(String ipAddress, String macAddress);

	public native boolean isGrabbingNative(String ipAddress);
}
