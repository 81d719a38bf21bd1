package com.zentetor.atlas.live.device;

import com.zentetor.atlas.live.discovery.deviceinfo.CameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;

/**
 * Base for all camera streams.
 * <p>A camera stream is used for obtaining image data from cameras.</p>
 */
abstract class CameraImageFrameStream extends ImageFrameStream {
	
	/**
	 * Creates a <code>CameraImageFrameStream</code> object with given <code>streamFormat</code> and <code>info</code>.
	 * 
	 * @param streamFormat
	 *            format of stream.
	 * @param info
	 *            camera information.
	 */
	public CameraImageFrameStream(final StreamFormat streamFormat, final CameraInfo info) {
		// Format and info are stored in ImageFrameStream. Subclasses narrow getDeviceInfo by
		// casting mDeviceInfo to their own info type.
		super(streamFormat, info);
	}
	
	/**
	 * Get more detailed information about current stream.
	 * 
	 * @return {@link CameraInfo} object with all relevant information about current stream.
	 */
	public abstract CameraInfo getDeviceInfo();
}
