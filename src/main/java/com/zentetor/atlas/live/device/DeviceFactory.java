package com.zentetor.atlas.live.device;

import android.content.Context;

import com.zentetor.atlas.live.device.flirone.FlirOneCamera;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceType;
import com.zentetor.atlas.live.discovery.deviceinfo.NetworkCameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.UsbCameraInfo;

/**
 * Returns a {@link Device} given the correct parameters. Returns an
 * {@link UnsupportedDevice} when the device type is unknown.
 * 
 */
public class DeviceFactory {

	private static DeviceFactory mInstance;

	private DeviceFactory() {

	}

	/**
	 * <p>
	 * Device Factory is a singleton in order to make sure that we can only have
	 * one of its kind in the Application</p>.
	 * 
	 * @return the single {@link DeviceFactory} instance.
	 */
	public static DeviceFactory getInstance() {
		if (mInstance == null) {
			mInstance = new DeviceFactory();
		}
		return mInstance;
	}

	/**
	 * Return an {@link Device} or appropriate subtype given its parameter.
	 * 
	 * @param deviceInfo
	 *            Device information supporting subtype discrimination.
	 * @return {@link Device} or appropriate sub type.
	 */
	public Device createDevice(final DeviceInfo deviceInfo, final Context context) {
	    Device device;

	    // A null deviceInfo or a null deviceType throws NullPointerException here.
	    switch(deviceInfo.deviceType){
	    case IR_CAMERA_WIFI:
	        // Each cast assumes the info class matches the type. A mismatch throws
	        // ClassCastException.
	        device = new WifiCamera((NetworkCameraInfo)deviceInfo, context);
	        break;
	    case IR_CAMERA_USB:
	        device = new UsbCamera((UsbCameraInfo)deviceInfo, context);
	        break;
	    case FLIR_ONE_CAMERA:
	        // FLIR_ONE_CAMERA devices are also described by UsbCameraInfo.
	        device = new FlirOneCamera((UsbCameraInfo)deviceInfo, context);
	        break;
        default:
            // This mutates the caller's info object, so it reports UNSUPPORTED_DEVICE from then
            // on.
            deviceInfo.deviceType = DeviceType.UNSUPPORTED_DEVICE;
            device = new UnsupportedDevice(deviceInfo);
	    }

		return device;
	}
}
