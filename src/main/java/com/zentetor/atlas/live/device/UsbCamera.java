package com.zentetor.atlas.live.device;

import android.content.Context;

import com.zentetor.atlas.live.discovery.deviceinfo.CameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;
import com.zentetor.atlas.live.discovery.deviceinfo.UsbCameraInfo;

import java.util.HashMap;

/**
 * A camera connected over USB.
 */
public class UsbCamera extends Camera {

	/**
	 * Creates a <code>UsbCamera</code> based on supplied <code>deviceInfo</code> and <code>context</code>.
	 * 
	 * @param deviceInfo
	 *            information about the camera.
	 * @param context
	 *            the Android project context, see Android SDK components.
	 * 
	 */
	public UsbCamera(final UsbCameraInfo deviceInfo, final Context context) {
		super(deviceInfo, context);
	}
	
	/**
	 * @see com.zentetor.atlas.live.device.Camera#createStreams()
	 */
	@Override
	protected void createStreams() {

		// The device info here is always the UsbCameraInfo passed to the constructor, so the casts
		// below hold.
		final CameraInfo usbCameraInfo = getDeviceInfo();

		// Formats other than VIDEO and FLIR_FILE_FORMAT get no stream. A repeated format replaces
		// the earlier entry.
		for (final StreamFormat streamFormat : usbCameraInfo.getSupportedStreamFormats()) {

			switch (streamFormat) {
    			case VIDEO:	
    				mSupportedStreams.put(streamFormat, new UsbCameraImageFrameStream(streamFormat, (UsbCameraInfo)usbCameraInfo, mContext));	
    			   	break;
    			case FLIR_FILE_FORMAT:
    				mSupportedStreams.put(streamFormat, new UsbThermalImageFrameStream(streamFormat, (UsbCameraInfo)usbCameraInfo, mContext));
    				break;
    			default:
    				break;
			}
		}
	}

	/**
	 * @see com.zentetor.atlas.live.device.Camera#getAvailableStreamFormats()
	 */
	@Override
    protected HashMap<StreamFormat, CameraImageFrameStream> getAvailableStreamFormats() {		
        // Returns the live map, not a copy, so changes affect the lookup done in Camera.connect.
        return mSupportedStreams;
	}
    
    /**
     * @see com.zentetor.atlas.live.device.Camera#getDeviceInfo()
     */
	@Override
    public UsbCameraInfo getDeviceInfo() {
        return (UsbCameraInfo) super.getDeviceInfo();
    }
}
