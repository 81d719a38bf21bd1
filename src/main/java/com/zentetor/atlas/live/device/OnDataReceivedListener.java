package com.zentetor.atlas.live.device;

/**
 * Interface for receiving raw data from a stream.
 */
public interface OnDataReceivedListener {

    /**
	 * Invoked when data has been received.
	 * @param rawBuffer	is the raw buffer at the time of the update
	 */
	void onDataReceived(final byte[] rawBuffer);
}
