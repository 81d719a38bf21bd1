/*
 * Camera subclass for network cameras. It narrows the device info to NetworkCameraInfo, and
 * createStreams fills the inherited mSupportedStreams map with one WifiCameraImageFrameStream per
 * usable format. getAvailableStreamFormats returns that same map.
 */
package com.zentetor.atlas.live.device;

import android.content.Context;

import com.zentetor.atlas.live.discovery.deviceinfo.CameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.NetworkCameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;

import java.util.HashMap;

/**
 * Implementation of camera enabled for WiFi connection.
 */
public class WifiCamera extends Camera {

	public WifiCamera(NetworkCameraInfo deviceInfo, Context context) {
		super(deviceInfo, context);
	}

	@Override
	public NetworkCameraInfo getDeviceInfo() {
		return (NetworkCameraInfo) super.getDeviceInfo();
	}

	@Override
	protected HashMap<StreamFormat, CameraImageFrameStream> getAvailableStreamFormats() {
		return mSupportedStreams;
	}

	@Override
	protected void createStreams() {
		CameraInfo deviceInfo = getDeviceInfo();

		for (StreamFormat streamFormat : deviceInfo.getSupportedStreamFormats()) {
			// Only VIDEO gets a stream. Any other supported format is skipped and stays absent
			// from mSupportedStreams.
			switch (streamFormat) {
				case VIDEO:
					mSupportedStreams.put(streamFormat, new WifiCameraImageFrameStream(streamFormat, (NetworkCameraInfo) deviceInfo));
					break;
			}
		}
	}
}
