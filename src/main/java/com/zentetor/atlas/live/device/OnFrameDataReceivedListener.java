package com.zentetor.atlas.live.device;

import com.zentetor.atlas.image.ImageBase;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;

/**
 * Interface for receiving frames from a camera stream together with the image they were loaded into.
 * @see ImageFrameStream#open(OnFrameDataReceivedListener, OnConnectionStatusChangedListener)
 */
public interface OnFrameDataReceivedListener extends OnDataReceivedListener{
	
	  /**
     * Frame buffer length, 1 MB.
     */
    public static final int BUFFER_LENGTH = 1048576;

    /**
	 * Invoked when a full frame has been received and decoded into the image.
	 * @param rawBuffer	is the raw buffer at the time of the update, may be null
	 * @param image the current image reference (this instance is usually unchanged, but the image data will be replaced with the newest frame).
	 * @param streamFormat 
	 * 			is the current format/stream for the received data.
	 * @see com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat
	 */
	void onDataReceived(final byte[] rawBuffer, final ImageBase image, final StreamFormat streamFormat);
}
