package com.zentetor.atlas.live.device;

import com.zentetor.atlas.live.discovery.deviceinfo.DeviceInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceType;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;

/**
 * Devices are discovered on the local network or using USB and a number
 * of operations can be performed upon these devices.
 * 
 */
public abstract class Device {

    /** Device Information. */
    private final DeviceInfo mDeviceInfo;

    /** Current device status. */
    protected ConnectionStatus mStatus = ConnectionStatus.DISCONNECTED;

    /**
     * Only CONNECTED counts. A device that is STREAMING or IMPORTING returns false.
     */
    boolean isConnected() {
		return ConnectionStatus.CONNECTED.equals(getConnectionStatus());
	}
    
    /**
     * Information regarding lost frames.
     */
    protected Diagnostics mDiagnostics;

    /**
     * Callback interface for connection notification to the client.
     */
    protected OnConnectionStatusChangedListener mOnConnectionStatusChangedListener;

    /**
     * Calls <code>onConnectionStatusChanged(status)</code> on
     * <code>listener</code> given later, but also sets internal status.
     */
    private OnConnectionStatusChangedListener mInternalListener = new OnConnectionStatusChangedListener() {

        @Override
        public void onConnectionStatusChanged(final ConnectionStatus status) {
            Device.this.mStatus = status;

            if (null != mOnConnectionStatusChangedListener) {
                mOnConnectionStatusChangedListener.onConnectionStatusChanged(status);
            }
        }
    };

    /**
     * Creates a <code>Device</code> with given device information.
     * 
     * @param deviceInfo
     *            information used to create the device.
     */
    Device(final DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    /**
     * Check implementation of this method in the subclass.
     * 
     * @return true if devices is check ok.
     */
    protected abstract boolean checkDevice();

    /**
     * Establish connection to camera.
     * 
     * @param listener
     *            gets notified on camera connection events.
     */
    void connect(final OnConnectionStatusChangedListener listener) {
        // This only stores the listener. Subclasses call it first because their later
        // notifications read this field.
        mOnConnectionStatusChangedListener = listener;
    }

    /**
     * Disconnect from camera.
     */
    abstract void disconnect();

    /**
     * Get active stream object defining stream format.
     * 
     * @return active stream or <code>null</code> if none is set.
     */
    abstract Stream getActiveStream();

    /**
     * Returns connection status for camera.
     * 
     * @return status of the camera.
     */
    ConnectionStatus getConnectionStatus() {
        return mStatus;
    }

    /**
     * Get device meta information.
     * 
     * @return meta information about device.
     */
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * Return device type.
     * 
     * @return the device type id.
     */
    public DeviceType getDeviceType() {
        // This reads the field directly. DeviceFactory may have rewritten it to UNSUPPORTED_DEVICE
        // for unknown types.
        return mDeviceInfo.deviceType;
    }

    /**
     * Return statistics for devices currently streaming data.
     * 
     * @return the Diagnostics object (only relevant when handling streams).
     */
    Diagnostics getDiagnostics() {
        return mDiagnostics;
    }

    /**
     * @return <code>true</code> if auto-reconnect is enabled.
     */
    boolean isAutoReconnect() {
        // Always false. setAutoReconnect below ignores its argument, so enabling has no effect
        // here.
        return false;
    }

    /**
     * Set current data/stream format.
     * 
     * @param streamFormat the format to set.
     */
    abstract void setActiveStream(final StreamFormat streamFormat) throws StreamingException;

    /**
     * Enables/disables auto-reconnect.
     * 
     * @param autoReconnect
     *            is used for setting auto-reconnect.
     */
    void setAutoReconnect(final boolean autoReconnect) {
    }

    /**
     * Sets the status of this {@link Device} and notifies the listener.
     * 
     * @param status
     *            the new status of this {@link Device}.
     */
    protected synchronized void setConnectionStatus(final ConnectionStatus status) {

        // A null status is stored as DISCONNECTED, and the listener below receives the
        // stored status.
        if (null == status) {
            mStatus = ConnectionStatus.DISCONNECTED;
        } else {
            mStatus = status;
        }

        // Unlike Camera's direct calls, this path tolerates a missing listener.
        if (null != mOnConnectionStatusChangedListener) {
            mOnConnectionStatusChangedListener.onConnectionStatusChanged(mStatus);
        }
    }

    /**
     * Record data processing statistics.
     * 
     * @param diagnostics
     *            contains information about lost frames.
     */
    protected void setDiagnostics(final Diagnostics diagnostics) {
        mDiagnostics = diagnostics;
    }

    /**
     * Returns a textual representation of the state of this object.
     * 
     * @return Information about this object in textual form - useful when debugging.
     */
    @Override
    public String toString() {
        return "Device [mDeviceInfo=" + mDeviceInfo + ", mStatus=" + mStatus + "]";
    }
}
