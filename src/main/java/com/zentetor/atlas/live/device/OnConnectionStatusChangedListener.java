package com.zentetor.atlas.live.device;

/**
 * Listener for connection status changes of a camera.
 */
public interface OnConnectionStatusChangedListener {
    /**
     * Receive status update for current <code>Camera</code> connection.
     * @param status the new {@link ConnectionStatus}.
     */
	void onConnectionStatusChanged(final ConnectionStatus status);
}
