package com.zentetor.atlas.live.device;

/**
 * Base type holding only the raw-data listener. Frame streams add their own frame and status
 * listeners.
 */
abstract class Stream {

	/**
	 * Listener for data received on this stream.
	 */
	protected OnDataReceivedListener mOnDataReceivedListener;

}
